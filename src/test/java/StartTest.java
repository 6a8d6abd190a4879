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
        assertEquals(33, CityRules.currentNode.kind);
        assertSame(CityRules.city, CityRules.currentNode.slots[5]);
        // The root is the main view, and the view's rectangle is the screen's.
        assertSame(root, CityRules.currentNode.slots[0]);
        assertEquals(CityRules.surface.image.getWidth(), Cell.defaultRect[2]);
        assertEquals(CityRules.surface.image.getWidth(), root.states[2]);
    }

    @Test
    public void startScriptStepsComeInAscendingOrder()
    {
        Node script = new Node(160);
        int[] steps = (int[]) script.slots[0];
        assertEquals(2, steps[script.counters[0]]);
        assertEquals(4, CityRules.nextStep(script));
        assertEquals(5, CityRules.nextStep(script));
        assertEquals(6, CityRules.nextStep(script));
        assertEquals(7, CityRules.nextStep(script));
        assertEquals(8, CityRules.nextStep(script));
    }
}
