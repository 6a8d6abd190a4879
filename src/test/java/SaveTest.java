/*
 * Checks the save stores through the record store. A section's bytes written by loadOrSave(1, ...)
 * come back with loadOrSave(0, ...), along with the save's version. A record with a spoiled
 * checksum or marker loads nothing. A city left through the back key returns after a restart.
 * Saves alternate between two stores, and the start keeps the newer valid one.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveTest
{
    /**
     * Starts the emulator and returns the app state's array of save nodes; index 0 is the save the
     * tests write through.
     */
    private static Node[] saves() throws Exception
    {
        Emulator.start();
        return (Node[]) ((Node) CityRules.getRoot().slots[10]).slots[3];
    }

    @Test
    public void aSavedSectionComesBackWithTheVersion() throws Exception
    {
        Node[] saves = saves();
        Node save = saves[0];
        Node section = CityRules.entryAt(3, saves);
        // The load fills this same array in place, which is why the loop further down can check it
        // directly; the clone keeps the earlier contents for the cleanup.
        byte[] bytes = (byte[]) section.slots[0];
        byte[] settings = bytes.clone();
        boolean saved = CityRules.hasData(section);
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i + 1);
        CityRules.closeSection(true, section);
        // Saving raises the version by one, so a save found at 5 is expected at 6 afterwards.
        int version = save.counters[1] + 1;
        assertTrue(CityRules.loadOrSave(1, save));
        assertEquals(version, save.counters[1]);

        // Clearing section 3 and zeroing the version leaves the load as the only way either value
        // can come back.
        CityRules.clearSection(3, saves);
        save.counters[1] = 0;
        assertTrue(CityRules.loadOrSave(0, save));
        assertEquals(version, save.counters[1]);
        assertTrue(CityRules.hasData(section));
        for (int i = 0; i < bytes.length; i++)
            assertEquals((byte) (i + 1), bytes[i]);
        // The settings go back, as a later start reads them.
        System.arraycopy(settings, 0, bytes, 0, bytes.length);
        // Closing with the earlier data flag and saving again leaves the store as the test found
        // it.
        CityRules.closeSection(saved, section);
        CityRules.loadOrSave(1, save);
    }

    @Test
    public void aRecordWithAWrongChecksumOrMarkerLoadsNothing() throws Exception
    {
        Node save = saves()[0];
        Node section = CityRules.section(4, save);
        CityRules.closeSection(true, section);
        CityRules.loadOrSave(1, save);
        int version = save.counters[1];
        byte[] good = store(save, null);
        byte[] badSum = good.clone();
        // Raising byte 3 spoils only the checksum.
        badSum[3]++;
        // Swapping the marker's first two bytes keeps the byte-sum checksum right.
        byte[] badMarker = good.clone();
        badMarker[4] = good[5];
        badMarker[5] = good[4];
        for (byte[] bad : Arrays.asList(badSum, badMarker))
        {
            store(save, bad);
            // A version of -1 changes only if the load accepts the record, so it staying at -1
            // shows nothing was read; the section also ends up without data.
            save.counters[1] = -1;
            CityRules.loadOrSave(0, save);
            assertEquals(-1, save.counters[1]);
            assertFalse(CityRules.hasData(section));
        }
        store(save, good);
        CityRules.loadOrSave(0, save);
        assertEquals(version, save.counters[1]);
        assertTrue(CityRules.hasData(section));
    }

    // A city played on the first site, its task at funds and month and one building on its map,
    // left through the city screen's back key: the game saves it.
    private static Node playAndLeave(int funds, int month) throws Exception
    {
        // Opens main menu row -49, selects on screen 188 and waits for the city screen 158.
        Node list = (Node) Emulator.mainMenu().slots[8];
        Emulator.choose(CityRules.findIndexOf(list, -49), Emulator.mainMenu());
        Emulator.waitForScreen(188);
        Emulator.press(5);
        Emulator.waitForScreen(158);
        Node city = CityRules.getCity();
        Node task = (Node) city.slots[3];
        task.counters[0] = funds;
        task.counters[2] = month;
        // One kind-7 cell of size 2 at (12, 34) in the map's first place, with the map's flag at
        // 1, is the building the reload must bring back.
        Node map = (Node) ((Node) ((Node) city.slots[1]).slots[2]).slots[2];
        ((Cell[]) map.slots[1])[0] = new Cell(null, (byte) 7, 12, 34, 2);
        map.flag = 1;
        // Key 13 leaves the city, which saves it, and returns to the main menu (screen 92).
        Emulator.press(13);
        Emulator.waitForScreen(92);
        return city;
    }

    @Test
    public void aCityLeftAndContinuedAfterARestartHasItsBuildingsFundsAndMonthBack() throws Exception
    {
        Node city = playAndLeave(4321, 17);
        Emulator.restart();
        Node old = (Node) city.slots[3];
        // The old task is set to 1 and 1, so the values checked below can only come from the
        // store; assertNotSame shows a new task node was loaded.
        old.counters[0] = 1;
        old.counters[2] = 1;
        Emulator.choose(0, Emulator.mainMenu());
        Emulator.waitForScreen(158);
        Node task = (Node) city.slots[3];
        assertNotSame(old, task);
        assertEquals(4321, task.counters[0]);
        assertEquals(17, task.counters[2]);
        assertEquals(0, city.counters[0]);
        Node map = (Node) ((Node) ((Node) city.slots[1]).slots[2]).slots[2];
        assertEquals(1, map.flag);
        Cell cell = ((Cell[]) map.slots[1])[0];
        assertEquals(7, cell.kind);
        assertEquals(12, cell.x);
        assertEquals(34, cell.y);
        // It stands again as built: a zone the month's end counts, on its 2-by-2 square.
        assertTrue(CityRules.isBuildingType(cell));
        assertEquals(2, CityRules.getSize(cell));
        Emulator.press(13);
        Emulator.waitForScreen(92);
    }

    @Test
    public void theSiteMapResumesTheSavedCityAtItsSite() throws Exception
    {
        Node city = playAndLeave(5555, 3);
        Emulator.restart();
        // Entering the same site again, instead of main menu row 0, must also load the saved city.
        Emulator.choose(CityRules.findIndexOf((Node) Emulator.mainMenu().slots[8], -49), Emulator.mainMenu());
        Emulator.waitForScreen(188);
        Emulator.press(5);
        Emulator.waitForScreen(158);
        assertEquals(5555, ((Node) city.slots[3]).counters[0]);
        Emulator.press(13);
        Emulator.waitForScreen(92);
    }

    @Test
    public void theStartKeepsTheNewerStoreAndTheNextSaveGoesToTheOther() throws Exception
    {
        Emulator.mainMenu();
        Node[] saves = Emulator.restart();
        String first = CityRules.toAsciiString((Resource) saves[0].slots[1]);
        CityRules.closeSection(true, CityRules.section(4, saves[0]));
        CityRules.loadOrSave(1, saves[0]);
        int version = saves[0].counters[1];
        // The version just saved is the one in the first store's last record.
        assertEquals(version, version(first));
        saves = Emulator.restart();
        assertEquals(version, saves[0].counters[1]);
        // After the restart there is a single save. It now names the other store, which is where
        // the next save goes.
        assertNull(saves[1]);
        String second = CityRules.toAsciiString((Resource) saves[0].slots[1]);
        assertNotEquals(first, second);
        CityRules.closeSection(true, CityRules.section(4, saves[0]));
        CityRules.loadOrSave(1, saves[0]);
        // That save carries the next version while the first store keeps the older one.
        assertEquals(version + 1, version(second));
        assertEquals(version, version(first));
        // A newer store whose checksum is spoiled loses to the older one.
        byte[] good = store(saves[0], null);
        byte[] bad = good.clone();
        bad[3]++;
        store(saves[0], bad);
        // With the newer record spoiled, the restart falls back to the first store's version;
        // putting it back makes the newer one win again.
        assertEquals(version, Emulator.restart()[0].counters[1]);
        store(saves[0], good);
        assertEquals(version + 1, Emulator.restart()[0].counters[1]);
    }

    // The version in the last record of a store (after its checksum and marker).
    private static int version(String name) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] record = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        // ByteBuffer reads big-endian, so the version is the four bytes at offsets 8 to 11.
        return java.nio.ByteBuffer.wrap(record, 8, 4).getInt();
    }

    // The save's last record, replaced by record when one is given.
    private static byte[] store(Node save, byte[] record) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(CityRules.toAsciiString((Resource) save.slots[1]), false);
        // The newest record's id is taken as one below the id the store would give next.
        int id = store.getNextRecordID() - 1;
        if (record != null)
            store.setRecord(id, record, 0, record.length);
        byte[] last = store.getRecord(id);
        store.closeRecordStore();
        return last;
    }
}
