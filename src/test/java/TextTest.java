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
        assertEquals("cdab", CityRules.toAsciiString(CityRules.duplicate(text("ab"), text("cd"))));
    }

    @Test
    public void appendNumberFillsThePlaceholder()
    {
        Resource line = new Resource(text("x%y"), 0);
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
            assertEquals("12.3K", CityRules.toAsciiString(CityRules.formatNumber(12345)));
            assertEquals("9999", CityRules.toAsciiString(CityRules.formatNumber(9999)));
        }
        finally
        {
            locale.active = saved;
        }
    }
}
