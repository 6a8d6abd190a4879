/*
 * Checks drawing on a Surface: drawClipped keeps a copied region inside the target's clip and
 * shifts it by the target's offset, a region wholly outside the clip changes nothing, and drawNode
 * draws a live page's soft key label in its bottom right corner. Freshly created mutable images
 * start white, so white is the untouched colour.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DrawTest
{
    private static int pixel(Surface surface, int x, int y)
    {
        int[] argb = new int[1];
        surface.image.getRGB(argb, 0, 1, x, y, 1, 1);
        // Masks off alpha so the checks compare plain RGB values such as 0xFF0000 and the blank
        // 0xFFFFFF.
        return argb[0] & 0xFFFFFF;
    }

    @Test
    public void drawClippedKeepsToTheClipAndTheOffset() throws Exception
    {
        Emulator.start();
        Surface screen = new Surface(Image.createImage(20, 20));
        Image red = Image.createImage(20, 20);
        Graphics g = red.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 20, 20);
        Surface sprite = new Surface(red);
        screen.clipX = 5;
        screen.clipY = 5;
        screen.clipWidth = 10;
        screen.clipHeight = 10;
        screen.offsetX = 8;
        CityRules.drawClipped(sprite, (short) 0, (short) 0, (short) 0, (short) 0, (short) 20, (short) 20, screen);
        // With offsetX 8 the red starts at column 8, while the clip (columns 5 to 14, rows 5 to
        // 14) keeps column 7, column 15 and row 4 white.
        assertEquals(0xFF0000, pixel(screen, 8, 5));
        assertEquals(0xFF0000, pixel(screen, 14, 14));
        assertEquals(0xFFFFFF, pixel(screen, 7, 10));
        assertEquals(0xFFFFFF, pixel(screen, 15, 10));
        assertEquals(0xFFFFFF, pixel(screen, 10, 4));
    }

    @Test
    public void fullyClippedRegionDrawsNothing() throws Exception
    {
        Emulator.start();
        Surface screen = new Surface(Image.createImage(20, 20));
        Image black = Image.createImage(4, 4);
        black.getGraphics().fillRect(0, 0, 4, 4);
        screen.clipWidth = 5;
        screen.clipHeight = 5;
        CityRules.drawClipped(new Surface(black), (short) 8, (short) 0, (short) 0, (short) 0, (short) 4, (short) 4, screen);
        // Nothing of the black region passes the 5×5 clip, so this pixel keeps the blank white.
        assertEquals(0xFFFFFF, pixel(screen, 9, 1));
    }

    // The help page's secondary soft key ("Back") shows at the bottom right: the page drawn with
    // its label and without it differ there.
    @Test
    public void aScreenShowsItsSoftKeyLabel() throws Exception
    {
        Emulator.choose(3, Emulator.mainMenu());
        Node page = Emulator.waitForScreen(183);
        Node key = (Node) page.slots[5];
        Surface[] drawn = new Surface[2];
        for (int i = 0; i < 2; i++)
        {
            drawn[i] = new Surface(Image.createImage(176, 220));
            drawn[i].fill(0, 0, 176, 220, 0x203060);
            Object text = key.slots[0];
            // Pass 0 draws the label as it stands and pass 1 draws with it removed; it is put back
            // each time so the page on show keeps its label.
            key.slots[0] = i == 0 ? text : null;
            CityRules.drawNode(drawn[i], page.getOwner());
            key.slots[0] = text;
        }
        Emulator.press(13);
        int differ = 0;
        // Only the bottom right 60×20 corner, where the key's label sits, is compared; one
        // differing pixel there is enough to show the label was drawn.
        for (int x = 116; x < 176; x++)
        {
            for (int y = 200; y < 220; y++)
            {
                differ += pixel(drawn[0], x, y) != pixel(drawn[1], x, y) ? 1 : 0;
            }
        }
        assertTrue(differ > 0);
    }
}
