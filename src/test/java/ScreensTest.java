import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The screens, as the player reaches them with keys from the start: the title screen, the
 * language menu while no language is known, the main menu, a screen a menu entry opens, and back.
 */
public class ScreensTest
{
    @Test
    public void theStartReachesTheMainMenuWhereAnEntryOpensItsScreenAndBackReturns() throws Exception
    {
        Node menu = Emulator.mainMenu();
        Node list = (Node) menu.slots[8];
        // Without the product links (no MG_Impl), the "more games" row (-20) is left out.
        assertEquals(-1, CityRules.findIndexOf(list, -20));
        // Three presses down reach the help row (-21), whose id sits as a byte in states[10].
        Emulator.press(2);
        Emulator.press(2);
        Emulator.press(2);
        assertEquals(-21, (byte) CityRules.getItemAt(list.counters[2], list).states[10]);
        Emulator.press(5);
        Node page = Emulator.waitForScreen(183);
        assertEquals("Help", CityRules.toAsciiString((Resource) CityRules.getEntry(20, (Node) page.slots[4])));
        // Key 13 is back and returns to the main menu (92).
        Emulator.press(13);
        Emulator.waitForScreen(92);
    }

    // A menu's soft keys show its group's entries 1 and 2: select on the left, back on the right.
    @Test
    public void aMenuLabelsItsSoftKeys() throws Exception
    {
        // The soft key labels sit in slot 6 (left) and slot 5 (right).
        Node options = Emulator.options();
        assertEquals("Select", CityRules.toAsciiString((Resource) ((Node) options.slots[6]).slots[0]));
        assertEquals("Back", CityRules.toAsciiString((Resource) ((Node) options.slots[5]).slots[0]));
        Emulator.press(13);
        Emulator.waitForScreen(92);
    }

    @Test
    public void theControllerTakesOnlyTheIdsThatLeadSomewhere() throws Exception
    {
        Node menu = Emulator.mainMenu();
        Action action = (Action) CityRules.getAppState().slots[11];
        // Back on the main menu leads nowhere, nor does an id no screen stands for.
        assertFalse(CityRules.navigate(-45, action));
        assertFalse(CityRules.navigate(-99, action));
        assertSame(menu, CityRules.getScreen());
        // A refused id leaves nothing pending in slot 2 of the screen manager.
        assertNull(action.screenManager.slots[2]);
    }
}
