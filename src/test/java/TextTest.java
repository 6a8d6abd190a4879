/*
 * Checks text helpers on byte Resources made by toBytes: joining, filling a number placeholder,
 * the short form of large amounts, and a drawing run that starts at the end of its text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TextTest
{
    private static Resource text(String s)
    {
        return CityRules.toBytes(s);
    }

    @Test
    public void duplicatePutsTheSecondTextFirst()
    {
        // appendedTo(a, b) gives b's bytes followed by a's.
        assertEquals("cdab", CityRules.toAsciiString(CityRules.appendedTo(text("ab"), text("cd"))));
    }

    @Test
    public void appendNumberFillsThePlaceholder()
    {
        Resource line = new Resource(text("x%y"), 0);
        // The '%' byte is replaced in place by the decimal digits of 42.
        CityRules.appendNumber(line, (byte) '%', 42);
        assertEquals("x42y", CityRules.toAsciiString(line));
    }

    @Test
    public void largeAmountsKeepOneDecimalAndTheSuffix() throws Exception
    {
        Emulator.start();
        Node locale = (Node) ((Node) CityRules.getRoot().slots[10]).slots[8];
        short saved = locale.active;
        locale.active = 6;
        try
        {
            // 12345 shows in thousands cut to one decimal, 12.3K, while 9999 stays whole.
            assertEquals("12.3K", CityRules.toAsciiString(CityRules.formatNumber(12345)));
            assertEquals("9999", CityRules.toAsciiString(CityRules.formatNumber(9999)));
        }
        finally
        {
            locale.active = saved;
        }
    }

    // A run to the end of the text (a negative count) that starts at the text's end, in the
    // screens' font, which has no kerning, ends there without reading past the text.
    @Test
    public void aRunToTheEndThatStartsAtTheEndStops() throws Exception
    {
        Emulator.mainMenu();
        Node fonts = ((Node[]) ((Node) ((Node) CityRules.getAppState().slots[15]).slots[5]).slots[0])[1];
        Config font = (Config) CityRules.getEntry(11, (Node) fonts.slots[0]);
        Surface surface = new Surface(javax.microedition.lcdui.Image.createImage(20, 20));
        // The start of 2 equals the length of "ab"; the test passes if the call returns without
        // throwing.
        CityRules.drawTileRun(surface, text("ab"), (short) 0, (short) 0, 2, -1, font);
    }
}
