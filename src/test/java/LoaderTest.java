import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The loader's rules, on the shipped data. The game loop is paused meanwhile, so that only the
 * test drains the load queue.
 */
public class LoaderTest
{
    private Node registry;

    @Before
    public void pauseTheLoop() throws Exception
    {
        Emulator.start();
        // While paused the loop does not drain the queue. The sleep gives it time to notice the
        // pause before the test starts.
        CityRules.midlet.paused = true;
        Thread.sleep(150);
        registry = (Node) CityRules.getAppState().slots[4];
    }

    @After
    public void resumeTheLoop()
    {
        CityRules.midlet.paused = false;
    }

    // A group as findOrCreate makes it: read from the registry's source at its number.
    private Node group(int number, Node[] needs)
    {
        Node group = new Node(133);
        group.slots[0] = registry.slots[0];
        // active holds the group number, here read from the registry's source.
        group.active = (short) number;
        group.slots[2] = needs;
        // Flag 1 is the waiting state that isQueued reports. It is added to the load queue that
        // loadQueued drains.
        group.flag = 1;
        ((Vector) CityRules.global.slots[4]).addElement(group);
        return group;
    }

    @Test
    public void aGroupWaitsUntilTheGroupsItNeedsAreLoaded()
    {
        Node need = new Node(133);
        // The needed group stays at flag 1, so the group must wait for it.
        need.flag = 1;
        Node group = group(1, new Node[] { need });
        CityRules.loadQueued();
        assertFalse(CityRules.isLoaded(group));
        assertTrue(CityRules.isQueued(group));
        // Flag 6 counts as loaded for a group that needs it.
        need.flag = 6;
        CityRules.loadQueued();
        assertTrue(CityRules.isLoaded(group));
        assertFalse(CityRules.isQueued(group));
        // Entry 0 of group 1 is the product name list.
        assertEquals("harbour,railway,orchard,skyline", CityRules.toAsciiString((Resource) CityRules.getEntry(0, group)));
    }

    @Test
    public void aGroupThatCrossesAChunkEndIsReadWhole()
    {
        int[] table = (int[]) ((Node) registry.slots[0]).slots[2];
        int chunk = ((Node) ((Node) registry.slots[0]).slots[1]).counters[3];
        int crossing = -1;
        // next is the smallest offset above group g's own, where g's data ends. If g and next fall
        // in different chunks, g crosses a chunk end.
        for (int g = 0, next; g < table.length && crossing < 0; g++)
        {
            next = Integer.MAX_VALUE;
            for (int h = 0; h < table.length; h++)
            {
                if (table[h] > table[g] && table[h] < next)
                {
                    next = table[h];
                }
            }
            // The first group over a chunk end whose plain id (group * 32769) asks for it.
            if (g < 225 && table[g] != 0 && next != Integer.MAX_VALUE && table[g] / chunk != next / chunk)
            {
                crossing = g;
            }
        }
        assertTrue(crossing >= 0);
        // Asked for as the game asks, with the groups it needs.
        Node entry = CityRules.lookupSlot(crossing * 32769);
        Node group = (Node) entry.slots[0];
        // Several passes let the needed groups load first, then the group itself.
        for (int i = 0; i < 5; i++)
        {
            CityRules.loadQueued();
        }
        assertTrue(CityRules.isLoaded(group));
        Object[] entries = (Object[]) group.slots[1];
        for (int i = 0; i < entries.length; i++)
        {
            assertNotNull(entries[i]);
        }
        CityRules.releaseEntry(entry);
    }

    @Test
    public void aLanguageGroupIsTheOneOfTheChosenLanguage()
    {
        Node languages = (Node) CityRules.getAppState().slots[8];
        short chosen = languages.flag;
        // 9 is one of the five language codes. The finally block restores the player's choice.
        languages.flag = 9;
        try
        {
            // Group 246 of each language, 246 + the place of the language in {5, 6, 7, 9, 11}.
            Node entry = CityRules.lookupSlot(-2139422553);
            // 9 is fourth in {5, 6, 7, 9, 11}, at place 3, so 246 + 3 = 249.
            assertEquals(249, ((Node) entry.slots[0]).active);
            CityRules.releaseEntry(entry);
        }
        finally
        {
            languages.flag = chosen;
        }
    }
}
