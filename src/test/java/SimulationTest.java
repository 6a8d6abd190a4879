import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SimulationTest
{
    private Node city;
    private Object[] saved;
    private Node task;

    // The started city has no stats or view yet (its load runs when a game is played, and the
    // kind-193 view cannot be built yet: its constructor casts the board to Cell). The stats come from the load's own
    // constructor, and one entry (155) stands in the view slot, where getStat, getEntry and
    // adjustAmount read it as they read the view's current entry.
    @Before
    public void putStatsAndAnEntryInTheCity() throws Exception
    {
        Emulator.start();
        Node app = (Node) CityRules.getRoot().slots[10];
        // Waits up to 5 seconds (50 × 100 ms) for slot 5 of the app to be set.
        for (int i = 0; i < 50 && app.slots[5] == null; i++)
        {
            Thread.sleep(100);
        }
        city = CityRules.getCity();
        // A copy of the slots, which the restore puts back so later tests see the city as started.
        saved = city.slots.clone();
        Node stats = new Node(0, 187);
        Node entry = new Node(0, stats, null, false);
        entry.slots[2] = new Node(42);
        // Stat 5 at 50 and stat 8 at 40 make up the pay in each step below.
        CityRules.setValueAt((byte) 5, 50, entry);
        CityRules.setValueAt((byte) 8, 40, entry);
        city.slots[0] = stats;
        city.slots[1] = entry;
        task = new Node(129);
        city.slots[3] = task;
    }

    @After
    public void restoreTheCity()
    {
        System.arraycopy(saved, 0, city.slots, 0, saved.length);
    }

    @Test
    public void theScreenTickRunsTheQueuedPlayTaskAndPaysEachStep()
    {
        int funds = task.counters[0];
        // Tasks are queued on the task node; the first tick turns the play code (0) into its Item.
        CityRules.queueTaskCode((byte) 0, task);
        // The first tick only makes the Item and returns false.
        assertFalse(CityRules.tick(0, task));
        Item play = (Item) task.slots[3];
        assertEquals(21, play.kind);
        assertSame(task, play.owner);
        // One interval per tick is one step, and ten steps make a month.
        for (int i = 0; i < 10; i++)
        {
            assertTrue(CityRules.tick(CityRules.BUILDING_SIM_INTERVAL, task));
        }
        // 50 * (40 * 50 / 100) * 100 / 10000 = 10 a step; the tenth step starts the next month.
        assertEquals(funds + 100, task.counters[0]);
        assertEquals(0, task.counters[1]);
        assertEquals(1, task.counters[2]);
        // Step 9 of month 119, so one more step ends the month and the month wraps to 0.
        task.counters[1] = 9;
        task.counters[2] = 119;
        CityRules.tick(CityRules.BUILDING_SIM_INTERVAL, task);
        assertEquals(0, task.counters[2]);
    }

    @Test
    public void aTimedTaskKeepsTheLeftoverAndStepsOncePerCall()
    {
        CityRules.setTask((byte) 0, task);
        Item play = (Item) task.slots[3];
        // 1500 falls short of a step. Then 3000 makes one 2000 step and leaves 1000.
        assertFalse(CityRules.advanceTask(1500, task));
        assertTrue(CityRules.advanceTask(1500, task));
        assertEquals(1000, play.timer);
        // 1000 + 10000 = 11000 still makes only one step, leaving 9000.
        assertTrue(CityRules.advanceTask(10000, task));
        assertEquals(9000, play.timer);
        assertEquals(2, task.counters[1]);
        // The waiting task (code 22, kind 11) has no timed step.
        CityRules.setTask((byte) 22, task);
        assertTrue(CityRules.advanceTask(0, task));
        assertEquals(2, task.counters[1]);
    }

    @Test
    public void aMonthEndCreditsTheBuildingsAndTheThirdEraTakesItsShare()
    {
        Node entry = (Node) city.slots[1];
        Node cells = (Node) entry.slots[2];
        Cell zone = new Cell(null, (byte) 1, 5, 5, 2);
        // Type 1 makes it a zone that the month's end counts.
        zone.type = 1;
        ((Cell[]) cells.slots[1])[0] = zone;
        cells.flag = 1;
        CityRules.setValueAt((byte) 8, 0, entry);
        CityRules.setTask((byte) 0, task);
        // At step 9 the next advance ends the month.
        task.counters[1] = 9;
        int funds = task.counters[0];
        CityRules.advanceTask(CityRules.BUILDING_SIM_INTERVAL, task);
        // No income (stat 8 is 0); the zone's 10 at the month's end.
        assertEquals(funds + 10, task.counters[0]);
        // The third era (the level data's level 2) pays the session board's share of it: the
        // board a saved task's block holds.
        ((Node) city.slots[0]).counters[0] = 2;
        Block block = CityRules.getData(task);
        block.board = CityRules.newBlankBoard(0, block);
        // A board value of 50 takes half the zone's 10, so the second month adds 5 (10 + 5 = 15).
        block.board.value = 50;
        task.counters[1] = 9;
        CityRules.advanceTask(CityRules.BUILDING_SIM_INTERVAL, task);
        assertEquals(funds + 15, task.counters[0]);
    }
}
