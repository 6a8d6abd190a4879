import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The host's pause (pauseApp, or the Canvas hidden) stops the game and holds its sound; the
 * resume (startApp again, or the Canvas shown) gives both back.
 */
public class PauseTest
{
    @Test
    public void thePauseStopsTheGameAndHoldsTheSoundUntilTheResume() throws Exception
    {
        Emulator.mainMenu();
        simcitymetropolis midlet = CityRules.midlet;
        midlet.pauseApp();
        try
        {
            assertTrue(midlet.paused);
            assertTrue(CityRules.isSoundHeld(CityRules.getSettings()));
            // A key pressed meanwhile is not kept.
            int queued = midlet.eventCount;
            CityRules.queueEvent(-2, 0, midlet);
            assertEquals(queued, midlet.eventCount);
        }
        finally
        {
            // Resumed in finally, so a failed check does not leave the shared game paused.
            midlet.startApp();
        }
        assertFalse(midlet.paused);
        assertFalse(CityRules.isSoundHeld(CityRules.getSettings()));
        // After the resume the game runs again and shows the main menu (92).
        Emulator.waitForScreen(92);
    }
}
