import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Building on the city map, as the player does it: a kind chosen on the toolbar's catalogue, the
 * cursor moved to a free square, select; and the rules a placement and the catalogue rest on.
 * The tests share one new city (a city entered a second time does not open yet), each leaving
 * its toolbar closed on the first tab.
 */
public class BuildTest
{
    /**
     * Shared by every test here; each test leaves the toolbar closed so the next one starts from
     * the bare city screen.
     */
    private static Node screen;

    // Main menu, Play, the first site: the city screen of a new city.
    @BeforeClass
    public static void city() throws Exception
    {
        screen = Emulator.city();
    }

    // The right soft key goes back to the main menu.
    @AfterClass
    public static void leave() throws Exception
    {
        // Key 13 is sent as the right soft key, -7 (see Emulator.press).
        Emulator.press(13);
        Emulator.waitForScreen(92);
    }

    private static Node cells()
    {
        // The entry's list of standing cells; its flag is their count, so a new cell lands at
        // index flag.
        return (Node) CityRules.getEntry().slots[2];
    }

    @Test
    public void aKindChosenOnTheToolbarIsBuiltOnAFreeSquareAndPaidAndRefusedOnATakenOne() throws Exception
    {
        Node task = CityRules.getTask(CityRules.getCity());
        Palette board = CityRules.getActivePalette();
        int funds = task.counters[0];
        // Read before building, so the checks below hold however many cells earlier tests left.
        int built = cells().flag;
        // Key 1 opens the first tab, the zones: homes, shops and industry. Select takes the first
        // to the map's board, clear puts it back.
        Emulator.press(8);
        assertTrue(CityRules.isExpanded((Node) screen.slots[8]));
        Emulator.press(5);
        assertEquals(1, board.mode);
        Emulator.press(6);
        assertEquals(0, board.mode);
        assertSame(screen, CityRules.getScreen());
        // Right chooses shops, which go two squares down.
        Emulator.press(8);
        Emulator.press(4);
        assertEquals(2, CityRules.getTileByte(CityRules.getSession()));
        Emulator.press(5);
        // Two presses of key 2 move the cursor two squares down. The square is read after the move
        // and before select, because select builds at the cursor.
        Emulator.press(2);
        Emulator.press(2);
        int x = board.x;
        int y = board.y;
        Emulator.press(5);
        // Shops cost 150, paid only on a placement that succeeds.
        assertEquals(funds - 150, task.counters[0]);
        assertEquals(built + 1, cells().flag);
        // The new cell is the one at the old count.
        Cell cell = ((Cell[]) cells().slots[1])[built];
        assertEquals(2, cell.kind);
        assertEquals(x, cell.x);
        assertEquals(y, cell.y);
        assertFalse(CityRules.isAreaClear(x, y, 1, CityRules.getCity()));
        // A placement returns the board to its idle mode.
        assertEquals(0, board.mode);
        // Again on the same square: refused, the cursor shows it, and nothing is paid.
        Emulator.press(8);
        Emulator.press(5);
        Emulator.press(5);
        assertEquals(funds - 150, task.counters[0]);
        assertEquals(built + 1, cells().flag);
        assertEquals(2, ((Node) ((Node) screen.slots[10]).slots[7]).counters[1]);
        // Clear closes the toolbar, as the class rule asks.
        Emulator.press(6);
    }

    // While an event runs (the quarterly one, queued here) a placement is refused (canBuild);
    // the play task that its accept key brings back builds again.
    @Test
    public void nothingIsBuiltWhileAnEventRuns() throws Exception
    {
        Node task = CityRules.getTask(CityRules.getCity());
        int funds = task.counters[0];
        int built = cells().flag;
        // The queued code takes effect on the game loop, so the test sleeps before pressing.
        CityRules.queueTaskCode((byte) 9, task);
        Thread.sleep(300);
        Emulator.press(8);
        Emulator.press(5);
        Emulator.press(5);
        assertEquals(funds, task.counters[0]);
        assertEquals(built, cells().flag);
        assertFalse(CityRules.canBuild(task));
        Emulator.press(6);
        // The left soft key accepts the event and brings the play task back.
        Emulator.press(11);
        assertTrue(CityRules.canBuild(task));
    }

    // The type table's row of a kind (level data, kind 187).
    private static int[] row(int kind)
    {
        return ((Resource[]) CityRules.getStats(CityRules.getCity()).slots[1])[kind].values;
    }

    @Test
    public void aPlacementIsRefusedOnWaterWithTooLittleMoneyAndForAKindAboveTheCitysLevel() throws Exception
    {
        Node city = CityRules.getCity();
        Node task = CityRules.getTask(city);
        Flag all = ((Flag[]) ((Node) CityRules.getRoot().slots[10]).slots[10])[20];
        int funds = task.counters[0];
        // Homes (100), chosen on the first tab.
        Emulator.press(8);
        // The rest of the tests share this city, so funds, the flag and the level row are put back
        // whatever fails.
        try
        {
            assertTrue(CityRules.canPlaceAt(40, 60, 2, city));
            // The water round the land (columns up to 29).
            assertFalse(CityRules.canPlaceAt(30, 60, 2, city));
            task.counters[0] = 99;
            // Homes cost 100: 99 refuses the placement and exactly 100 allows it.
            assertFalse(CityRules.canPlaceAt(40, 60, 2, city));
            task.counters[0] = 100;
            assertTrue(CityRules.canPlaceAt(40, 60, 2, city));
            // A kind that needs level 1 in a city of level 0, unless flag 20 opens every kind.
            row(1)[2] = 1;
            assertFalse(CityRules.canPlaceAt(40, 60, 2, city));
            all.active = true;
            assertTrue(CityRules.canPlaceAt(40, 60, 2, city));
        }
        finally
        {
            all.active = false;
            row(1)[2] = 0;
            task.counters[0] = funds;
        }
        Emulator.press(6);
    }

    @Test
    public void theCatalogueListsItsTabsKindsWhileFewerStandThanTheLevelAllowsAndLockedOnesOnceUnlocked() throws Exception
    {
        Node entry = CityRules.getEntry();
        Object cells = entry.slots[2];
        Node list = (Node) CityRules.getSession().slots[0];
        boolean[] unlocked = (boolean[]) entry.slots[0];
        // Cells, the level row and the unlock are put back in finally, since the city is shared.
        try
        {
            // The third tab (key 3, chosen, then opened): the park.
            Emulator.press(10);
            // The first press chooses the tab and the second opens it.
            Emulator.press(10);
            // counters[1] counts the listed kinds, and slots[0] holds them in order.
            assertEquals(1, list.counters[1]);
            assertEquals(6, ((byte[]) list.slots[0])[0]);
            // Three homes stand, as many as level 0 allows (3): the first tab lists shops and
            // industry.
            Node three = new Node(42);
            entry.slots[2] = three;
            for (int i = 0; i < 3; i++)
            {
                ((Cell[]) three.slots[1])[three.flag++] = new Cell(CityRules.getCity(), (byte) 1, 40, 40 + 2 * i, 2);
            }
            Emulator.press(8);
            Emulator.press(8);
            // With homes at the level's limit only shops (2) and industry are left.
            assertEquals(2, list.counters[1]);
            assertEquals(2, ((byte[]) list.slots[0])[0]);
            // With none, homes that must be unlocked first are listed once the city has them.
            entry.slots[2] = new Node(42);
            row(1)[4] = 1;
            Emulator.press(8);
            Emulator.press(8);
            assertEquals(2, list.counters[1]);
            unlocked[1] = true;
            Emulator.press(8);
            Emulator.press(8);
            // Unlocked homes are listed first, making three kinds.
            assertEquals(3, list.counters[1]);
            assertEquals(1, ((byte[]) list.slots[0])[0]);
        }
        finally
        {
            entry.slots[2] = cells;
            row(1)[4] = 0;
            unlocked[1] = false;
        }
        Emulator.press(6);
    }
}
