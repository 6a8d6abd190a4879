import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The options: the sound row switches the sound, which the refusal follows (the language row
 * refuses while Force-Locale fixes the language), the sound-set row picks the refusal's group,
 * and both come back when the start script reads the save again.
 */
public class SettingsTest
{
    @Test
    public void theSoundRowSwitchesTheSoundAndTheRefusalPlaysOnlyWhileItIsOn() throws Exception
    {
        Node screen = Emulator.options();
        Node player = (Node) CityRules.getAppState().slots[9];
        // The first config's handle is the sound channel that the refusal plays on.
        Node channel = ((Config[]) CityRules.getSettings().slots[1])[0].handle;
        Node refusals = (Node) ((Node) ((Node) player.slots[1]).slots[2]).slots[0];
        assertTrue(CityRules.isChecked(player));
        // With Force-Locale set, the language row (2) refuses instead of opening the language
        // menu.
        Emulator.forceLocale("fr");
        try
        {
            // Cleared so that any sound the next choice binds can be seen.
            channel.slots[0] = null;
            Emulator.choose(2, screen);
            // The refusal's sound is bound to the channel and asked to start; no language menu.
            assertSame(((Config) CityRules.getEntry(0, refusals)).node, channel.slots[0]);
            assertEquals(1, channel.states[0]);
            assertSame(screen, CityRules.getScreen());

            // Row 0 switches the sound off, and the row then shows 0.
            Emulator.choose(0, screen);
            assertFalse(CityRules.isChecked(player));
            assertEquals(0, ((Node) CityRules.getEntry(5, (Node) screen.slots[4])).counters[2]);
            channel.slots[0] = null;
            Emulator.choose(2, screen);
            // With the sound off the refusal binds nothing to the channel.
            assertNull(channel.slots[0]);
        }
        finally
        {
            Emulator.forceLocale(null);
            // Row 0 again turns the sound back on before the screen is left.
            Emulator.choose(0, screen);
            Emulator.press(13);
        }
        assertTrue(CityRules.isChecked(player));
        Emulator.waitForScreen(92);
    }

    @Test
    public void theSettingsComeBackWhenTheStartReadsTheSaveAgain() throws Exception
    {
        Node screen = Emulator.options();
        Node state = CityRules.getAppState();
        Node player = (Node) state.slots[9];
        Node set = (Node) state.slots[2];
        // Row 1 moves the sound set to 1, then row 0 switches the sound off.
        Emulator.choose(1, screen);
        Emulator.choose(0, screen);
        assertEquals(1, set.active);
        // The sound set's group (82 + the set) is the one the refusal's group 85 now needs.
        assertEquals(83, ((Node[]) ((Node) ((Node) ((Node) player.slots[1]).slots[2]).slots[0]).slots[2])[0].active);
        Node[] saves = (Node[]) state.slots[3];
        try
        {
            // A start again (the saves and step 4 of the start script).
            CityRules.setChecked(true, player);
            set.active = 0;
            Emulator.restart();
            assertFalse(CityRules.isChecked(player));
            assertEquals(1, set.active);
        }
        finally
        {
            // The restart replaced the saves in slot 3, so the array the game shares goes back.
            state.slots[3] = saves;
            Emulator.choose(0, screen);
            // Sound on, then the set row twice, which brings the set back to 0.
            Emulator.choose(1, screen);
            Emulator.choose(1, screen);
            Emulator.press(13);
        }
        assertEquals(0, set.active);
        Emulator.waitForScreen(92);
    }
}
