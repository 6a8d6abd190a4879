import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Quitting, and the product links with their buy and catalogue pages. The host is a stand-in
 * (Emulator.host) that ends the job where the MIDlet asks to be destroyed, and the MIDlet that
 * quits is one of the test's own, so the shared game runs on.
 */
public class LinksTest
{
    @Test
    public void quitFromTheMainMenuEndsTheMIDlet() throws Exception
    {
        Node menu = Emulator.mainMenu();
        Node list = (Node) menu.slots[8];
        simcitymetropolis game = CityRules.activeMidlet;
        simcitymetropolis quitting = new simcitymetropolis();
        // The quit acts on activeMidlet, so a fresh MIDlet takes its place until the finally block
        // puts the shared game back.
        CityRules.activeMidlet = quitting;
        try
        {
            // Key 2 moves the cursor down one row until it reaches the quit row (-46). The finally
            // block presses 1 back to row 0, so later tests find the menu as it was.
            while (list.counters[2] < CityRules.findIndexOf(list, -46))
            {
                Emulator.press(2);
            }
            // An empty descriptor means no product links, so quitting asks the host for nothing
            // before the MIDlet ends.
            List<String> asked = Emulator.host(Collections.<String, String> emptyMap(), () -> CityRules.pressKey(5));
            // Without a link the host is only told that the MIDlet ends.
            assertEquals(Arrays.asList("notifyDestroyed"), asked);
            assertTrue(quitting.quitting);
        }
        finally
        {
            CityRules.activeMidlet = game;
            while (list.counters[2] > 0)
            {
                Emulator.press(1);
            }
        }
        // With the cursor back on row 0, the main menu must still be the current screen.
        assertSame(menu, CityRules.getScreen());
    }

    @Test
    public void aProductsBuyLinkFromTheProductListAndItsConfirmBoxOpensWhenTheGameQuits() throws Exception
    {
        Emulator.mainMenu();
        final Node links = (Node) ((Node) CityRules.getRoot().slots[10]).slots[13];
        final Action action = (Action) CityRules.getAppState().slots[11];
        // The shared links node is copied here, because execute rewrites it from this jad. The
        // finally block restores it for the tests after.
        int[] counters = links.counters.clone();
        Object[] slots = links.slots.clone();
        Map<String, String> jad = new HashMap<String, String>();
        jad.put("MG_Impl", "wap");
        jad.put("MG_PRODUCTS", "skyline,railway");
        jad.put("MG_BUYURI_railway", "http://example.com/buy/railway");
        simcitymetropolis game = CityRules.midlet;
        final simcitymetropolis quitting = new simcitymetropolis();
        try
        {
            List<String> asked = Emulator.host(jad, () -> {
                links.execute();
                assertTrue(CityRules.isActivated(links));
                // The main menu's More games row (-20) leads to the product list.
                CityRules.navigate(-20, action);
                Node products = Emulator.waitForScreen(131);
                // Skyline has no link: only railway is listed, and buy is chosen.
                assertEquals(1, ((Node) products.slots[13]).counters[1]);
                Emulator.press(5);
                Emulator.waitForScreen(26);
                // The swap comes only at the confirm box, so the steps before it still run on the
                // game's own MIDlet.
                CityRules.midlet = quitting;
                CityRules.pressKey(5);
            });
            // The buy link is opened first, and the MIDlet ends after it, in that order.
            assertEquals(Arrays.asList("platformRequest http://example.com/buy/railway", "notifyDestroyed"), asked);
            assertTrue(quitting.quitting);
        }
        finally
        {
            CityRules.midlet = game;
            links.counters = counters;
            links.slots = slots;
            // Back (-45) from the product list returns to the main menu (92), as the other tests
            // expect.
            CityRules.navigate(-45, action);
            Emulator.waitForScreen(92);
        }
    }

    @Test
    public void mode2KeepsAProductOnlyWithItsLinkAndTheLinksStayOffWithoutAKnownProduct() throws Exception
    {
        Emulator.mainMenu();
        Map<String, String> jad = new HashMap<String, String>();
        // The spaces and capital letter show that the mode name is still read as mode 2.
        jad.put("MG_Impl", " Wap ");
        jad.put("MG_PRODUCTS", "harbour,railway,orchard,skyline");
        jad.put("MG_CATURI_railway", "http://example.com/catalogue");
        jad.put("MG_BUYURI_skyline", "http://example.com/buy/skyline");
        Node wap = links(jad);
        assertTrue(CityRules.isActivated(wap));
        // counters[2] counts the kept products. Harbour and orchard have no link, so they drop
        // out, and the listed order stays.
        assertEquals(2, wap.counters[2]);
        Resource[] kept = (Resource[]) wap.slots[1];
        assertEquals("railway", CityRules.toAsciiString(kept[0]));
        assertEquals("skyline", CityRules.toAsciiString(kept[1]));
        // The kept array is longer than the count, and its unused places stay null.
        assertNull(kept[2]);
        // Mode 1 (static) keeps every listed product.
        jad.put("MG_Impl", "static");
        assertEquals(4, links(jad).counters[2]);
        // Mode 2 with no product's link, or no product that group 1 names: the links stay off.
        jad.put("MG_Impl", "wap");
        jad.remove("MG_CATURI_railway");
        jad.remove("MG_BUYURI_skyline");
        assertFalse(CityRules.isActivated(links(jad)));
        jad.put("MG_Impl", "static");
        jad.put("MG_PRODUCTS", "chess");
        assertFalse(CityRules.isActivated(links(jad)));
    }

    // A product links node (kind 36) of its own on the names the game loaded (group 1), run as
    // the start script runs it, with the descriptor properties of jad.
    private static Node links(Map<String, String> jad) throws Exception
    {
        final Node links = new Node(36);
        // This shares the loaded names of group 1 with the game's node, so the shared node itself
        // is left untouched.
        links.slots[3] = ((Node) ((Node) CityRules.getRoot().slots[10]).slots[13]).slots[3];
        Emulator.host(jad, () -> links.execute());
        return links;
    }
}
