/*
 * Checks how queueEvent fills a MIDlet's event queue: its cap on presses, the release dropped
 * after a resume, and how pause and exit events clear and close the queue.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InputTest
{
    @Test
    public void keyPressesQueueUpToFiveWithTheirType() throws Exception
    {
        Emulator.start();
        simcitymetropolis game = new simcitymetropolis();
        for (int i = 0; i < 7; i++)
        {
            // Seven presses (-6 down to -12) are offered; only the first five are kept.
            CityRules.queueEvent(-6 - i, 0, game);
        }
        assertEquals(5, game.eventCount);
        assertEquals(-6, (int) game.eventQueue[0]);
        // Each entry packs the key code in the low 32 bits and the event type in the high 32.
        assertEquals(0, (int) (game.eventQueue[0] >> 32));
        // A release still fits until six are queued.
        CityRules.queueEvent(-6, 1, game);
        assertEquals(6, game.eventCount);
        assertEquals(1, (int) (game.eventQueue[5] >> 32));
    }

    @Test
    public void firstReleaseAfterResumeIsDroppedUnlessAPressCameFirst() throws Exception
    {
        Emulator.start();
        simcitymetropolis game = new simcitymetropolis();
        game.ignoreInput = true;
        // Type 2 is the pause event, as the last test shows; with ignoreInput set the stray
        // release is swallowed and the flag cleared, so the next release is queued.
        game.lastEventType = 2;
        CityRules.queueEvent(53, 1, game);
        assertEquals(0, game.eventCount);
        assertFalse(game.ignoreInput);
        CityRules.queueEvent(53, 1, game);
        assertEquals(1, game.eventCount);
    }

    @Test
    public void pauseEmptiesTheQueueAndOnlyExitPassesWhilePaused() throws Exception
    {
        Emulator.start();
        simcitymetropolis game = new simcitymetropolis();
        CityRules.queueEvent(53, 0, game);
        CityRules.queueEvent(0, 2, game);
        assertTrue(game.paused);
        // The pause itself is the only event left.
        assertEquals(1, game.eventCount);
        CityRules.queueEvent(53, 0, game);
        assertEquals(1, game.eventCount);
        CityRules.queueEvent(0, 4, game);
        assertTrue(game.destroyed);
        assertEquals(2, game.eventCount);
        CityRules.queueEvent(0, 4, game);
        assertEquals(2, game.eventCount);
    }
}
