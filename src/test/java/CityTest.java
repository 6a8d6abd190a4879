import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The city, as the player reaches it: Play, a site on the site map, the city screen with the
 * site's map; the cursor moves with the arrow keys and the view follows it.
 */
public class CityTest
{
    @Test
    public void aNewCityOpensOnItsMapWhereTheArrowKeysMoveTheCursor() throws Exception
    {
        Emulator.mainMenu();
        // Down one row to Play, then select.
        Emulator.press(2);
        Emulator.press(5);
        Node sites = Emulator.waitForScreen(188);
        Emulator.press(5);
        Node screen = Emulator.waitForScreen(158);
        try
        {
            Node map = (Node) CityRules.getCity().slots[4];
            // The first site's map (group 66): water at the corner, ground in the middle.
            assertEquals(66, ((Node) ((Node) map.slots[1]).slots[0]).active);
            assertEquals(0x2700, CityRules.getCell(0, 0, map) & 0xff00);
            Palette board = CityRules.getActivePalette();
            assertEquals(70, board.x);
            assertEquals(51, board.y);
            // Right then down moves the cursor from 70,51 to 71,52.
            Emulator.press(4);
            Emulator.press(2);
            assertEquals(71, board.x);
            assertEquals(52, board.y);
        }
        finally
        {
            Emulator.press(13);
            Emulator.waitForScreen(92);
        }
    }

    // The play task runs on the game loop: at the end of the third month the city's task turns to
    // the quarterly event (task code 9, command 8), which holds the city's time until the player
    // accepts it with the left soft key; then the months run on.
    @Test
    public void theQuarterlyEventHoldsTimeUntilTheLeftSoftKeyAcceptsIt() throws Exception
    {
        Node screen = Emulator.city();
        try
        {
            Node task = CityRules.getTask(CityRules.getCity());
            // counters[2] is set to 2 so the third month is the next one to end.
            task.counters[1] = 9;
            task.counters[2] = 2;
            // This waits up to six seconds for the month to turn to 3, then gives the event 2.5
            // seconds to open.
            for (int i = 0; i < 60 && task.counters[2] != 3; i++)
            {
                Thread.sleep(100);
            }
            Thread.sleep(2500);
            assertEquals(27, CityRules.getItem(task).kind);
            assertEquals(8, ((Command) screen.slots[14]).kind);
            // counters[1] at 0 shows that time is held.
            assertEquals(0, task.counters[1]);
            Emulator.press(11);
            // This waits up to four seconds for time to run again.
            for (int i = 0; i < 40 && task.counters[1] == 0; i++)
            {
                Thread.sleep(100);
            }
            assertEquals(21, CityRules.getItem(task).kind);
            assertNull(screen.slots[14]);
            assertEquals(1, task.counters[1]);
        }
        finally
        {
            Emulator.press(13);
            Emulator.waitForScreen(92);
        }
    }

    // The city screen picks its event command by the type of the city's task (mapFaceIndex): a
    // timed task is no event; types 10-17 give command 1, 3 command 7, 9 command 8 and 22 command
    // 9; the types 2, 8 and 25 (tasks 20, 15 and 17) start none. Each event ends with its accept
    // key.
    @Test
    public void theTaskTypePicksTheEventCommandAndTheClosingTypesStartNone() throws Exception
    {
        Node screen = Emulator.city();
        Node task = CityRules.getTask(CityRules.getCity());
        try
        {
            assertFalse(CityRules.isEvent(task));
            int[][] events = { { 10, 1 }, { 3, 7 }, { 9, 8 }, { 22, 9 }, { 2, 0 }, { 8, 0 }, { 25, 0 } };
            for (int[] event : events)
            {
                CityRules.queueTaskCode((byte) event[0], task);
                // Each queued code gets 400 ms on the game loop before its command is read.
                Thread.sleep(400);
                Command command = (Command) screen.slots[14];
                assertEquals(event[1], command == null ? 0 : command.kind);
                if (command != null)
                {
                    assertTrue(CityRules.isEvent(task));
                    Emulator.press(11);
                }
                // Code 0 restores the play task (item 21) before the next case, so the cases do
                // not mix.
                CityRules.queueTaskCode((byte) 0, task);
                Thread.sleep(300);
                assertEquals(21, CityRules.getItem(task).kind);
            }
        }
        finally
        {
            Emulator.press(13);
            Emulator.waitForScreen(92);
        }
    }

    // The left soft key opens the overview map, whose cursor starts on the city's and moves with
    // the arrows. Its soft keys send back (-45), which shows the city screen again, not the main
    // menu; select on a free square goes back with the city's cursor on the chosen square.
    @Test
    public void theOverviewMapsSelectPutsTheCitysCursorOnTheChosenSquare() throws Exception
    {
        Emulator.city();
        try
        {
            Palette board = CityRules.getActivePalette();
            int x = board.x;
            int y = board.y;
            Emulator.press(11);
            Emulator.waitForScreen(79);
            Emulator.press(4);
            // The right soft key on the overview returns to the city screen (158), not the menu,
            // and leaves the cursor where it was.
            Emulator.press(13);
            Emulator.waitForScreen(158);
            assertEquals(x, board.x);
            Emulator.press(11);
            Node overview = Emulator.waitForScreen(79);
            Palette cursor = CityRules.boardOf((Node) overview.slots[13]);
            assertEquals(x, cursor.x);
            assertEquals(y, cursor.y);
            // Right twice and down once, then select: the city's cursor lands at x + 2, y + 1.
            Emulator.press(4);
            Emulator.press(4);
            Emulator.press(2);
            Emulator.press(5);
            Emulator.waitForScreen(158);
            assertEquals(x + 2, board.x);
            assertEquals(y + 1, board.y);
        }
        finally
        {
            Emulator.press(13);
            Emulator.waitForScreen(92);
        }
    }

    // The overview map runs on the clock while it shows: its tip names the type of the building
    // under its cursor and goes off it with the cursor, and its left soft key reads done; the first
    // select on the building takes it and holds nothing, the second goes back with the city's
    // cursor there.
    @Test
    public void theOverviewMapsTipNamesTheBuildingUnderItsCursor() throws Exception
    {
        Emulator.city();
        try
        {
            Palette board = CityRules.getActivePalette();
            int x = board.x;
            // Homes are built at the cursor (key 1, select, select), then the cursor moves two
            // squares right, off the building.
            Emulator.press(8);
            Emulator.press(5);
            Emulator.press(5);
            Emulator.press(4);
            Emulator.press(4);
            Emulator.press(11);
            Node overview = Emulator.waitForScreen(79);
            Node tip = (Node) ((Node) overview.slots[13]).slots[16];
            // Left twice brings the overview's cursor back onto the building.
            Emulator.press(3);
            Emulator.press(3);
            Thread.sleep(300);
            assertTrue(CityRules.isSelected(tip));
            assertTrue(CityRules.toAsciiString((Resource) tip.slots[2]).startsWith("Homes\n"));
            assertEquals("Done", CityRules.toAsciiString((Resource) ((Node) overview.slots[6]).slots[0]));
            // The first select only takes the building. The right move takes the cursor off it,
            // and the tip goes with it.
            Emulator.press(5);
            Emulator.press(4);
            Thread.sleep(300);
            assertFalse(CityRules.isSelected(tip));
            Emulator.press(3);
            // The second select on the building goes back with the city's cursor at the building's
            // x.
            Emulator.press(5);
            Emulator.waitForScreen(158);
            assertEquals(x, board.x);
        }
        finally
        {
            Emulator.press(13);
            Emulator.waitForScreen(92);
        }
    }

    @Test
    public void theCursorStaysOnTheMapAndTheViewFollowsIt() throws Exception
    {
        Emulator.start();
        // A bare board moved through CityRules directly, without the running screen.
        Palette board = new Palette(0);
        // The cursor covers two tiles each way up and left of its place (getSize).
        board.x = 140;
        board.y = 1;
        // At x 140 a move right is refused, and at y 1 a move up is refused.
        CityRules.moveCursor(CityRules.directionFor(4), board);
        CityRules.moveCursor(CityRules.directionFor(1), board);
        assertEquals(140, board.x);
        assertEquals(1, board.y);
        // A move left is still allowed and gives 139.
        CityRules.moveCursor(CityRules.directionFor(3), board);
        assertEquals(139, board.x);
    }
}
