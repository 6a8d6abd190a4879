/*
 * Checks the start. Emulator.start() builds the root view, its app state and the global node that
 * holds the MIDlet and the main view. The start script runs until it clears itself from the app
 * state, loading the dialog and product list groups. The script's steps advance in ascending
 * order.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startBuildsTheRootTheAppStateAndTheScreen() throws Exception
    {
        Emulator.start();
        Node root = CityRules.getRoot();
        assertEquals(50, root.kind);
        Node app = (Node) root.slots[10];
        assertEquals(37, app.kind);
        assertEquals(33, CityRules.global.kind);
        assertSame(CityRules.midlet, CityRules.global.slots[5]);
        // The root is the main view, and the view's rectangle is the screen's.
        assertSame(root, CityRules.global.slots[0]);
        // The default rectangle's width and the root's state 2 both equal the surface width.
        assertEquals(CityRules.surface.image.getWidth(), Cell.defaultRect[2]);
        assertEquals(CityRules.surface.image.getWidth(), root.states[2]);
    }

    @Test
    public void startLoadsTheDialogAndTheProductListAndRunsItsScriptToTheEnd() throws Exception
    {
        Emulator.start();
        Node app = (Node) CityRules.getRoot().slots[10];
        // Step 8 clears the script from the app state.
        for (int i = 0; i < 100 && app.slots[0] != null; i++)
        {
            Thread.sleep(100);
        }
        assertNull(app.slots[0]);
        Node dialog = (Node) app.slots[6];
        assertTrue(CityRules.isLoaded(dialog));
        Node group = (Node) ((Node) dialog.slots[0]).slots[0];
        assertEquals(0, group.active);
        assertEquals(106, ((Node) CityRules.getItem(0, group)).kind);
        Node products = (Node) app.slots[13];
        assertTrue(CityRules.isLoaded(products));
        assertEquals("harbour,railway,orchard,skyline",
                CityRules.toAsciiString((Resource) CityRules.getItem(0, (Node) ((Node) products.slots[3]).slots[0])));
    }

    @Test
    public void startScriptStepsComeInAscendingOrder()
    {
        Node script = new Node(160);
        int[] steps = (int[]) script.slots[0];
        // A new kind-160 node starts at step 2, and each nextStep call returns the next larger
        // step, passing over 3.
        assertEquals(2, steps[script.counters[0]]);
        assertEquals(4, CityRules.nextStep(script));
        assertEquals(5, CityRules.nextStep(script));
        assertEquals(6, CityRules.nextStep(script));
        assertEquals(7, CityRules.nextStep(script));
        assertEquals(8, CityRules.nextStep(script));
    }
}
