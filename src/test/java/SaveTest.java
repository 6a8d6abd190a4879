import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveTest
{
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
        byte[] bytes = (byte[]) section.slots[0];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i + 1);
        CityRules.closeBlock(true, section);
        int version = save.counters[1] + 1;
        assertTrue(CityRules.loadOrSave(1, save));
        assertEquals(version, save.counters[1]);

        CityRules.resetRange(3, saves);
        save.counters[1] = 0;
        assertTrue(CityRules.loadOrSave(0, save));
        assertEquals(version, save.counters[1]);
        assertTrue(CityRules.getFlag(section));
        for (int i = 0; i < bytes.length; i++)
            assertEquals((byte) (i + 1), bytes[i]);
    }

    @Test
    public void aRecordWithAWrongChecksumOrMarkerLoadsNothing() throws Exception
    {
        Node save = saves()[0];
        Node section = CityRules.section(4, save);
        CityRules.closeBlock(true, section);
        CityRules.loadOrSave(1, save);
        int version = save.counters[1];
        byte[] good = store(save, null);
        byte[] badSum = good.clone();
        badSum[3]++;
        // Swapping the marker's first two bytes keeps the byte-sum checksum right.
        byte[] badMarker = good.clone();
        badMarker[4] = good[5];
        badMarker[5] = good[4];
        for (byte[] bad : Arrays.asList(badSum, badMarker))
        {
            store(save, bad);
            save.counters[1] = -1;
            CityRules.loadOrSave(0, save);
            assertEquals(-1, save.counters[1]);
            assertFalse(CityRules.getFlag(section));
        }
        store(save, good);
        CityRules.loadOrSave(0, save);
        assertEquals(version, save.counters[1]);
        assertTrue(CityRules.getFlag(section));
    }

    // The save's last record, replaced by record when one is given.
    private static byte[] store(Node save, byte[] record) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(CityRules.toAsciiString((Resource) save.slots[1]), false);
        int id = store.getNextRecordID() - 1;
        if (record != null)
            store.setRecord(id, record, 0, record.length);
        byte[] last = store.getRecord(id);
        store.closeRecordStore();
        return last;
    }
}
