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
        assertEquals(0xFFFFFF, pixel(screen, 9, 1));
    }
}
