/*
 * Drives the language choice through the menus and checks the labels and number format that
 * follow, then calls the start script's language step and the locale helpers directly. Every test
 * shares one running MIDlet, so tests that switch the language choose English again in a finally
 * block, and those that force a locale reset the descriptor value, the device property and
 * CityRules.locale afterwards.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The language: the menu's choice changes the labels and the number format; the start takes the
 * descriptor's Force-Locale, else the device's locale; how locale names read.
 */
public class LanguageTest
{
    private static Node chooseLanguage(int row) throws Exception
    {
        // Row 2 of the options opens the language menu (screen 172); choosing a row there returns
        // to the main menu (screen 92).
        Emulator.choose(2, Emulator.options());
        Emulator.choose(row, Emulator.waitForScreen(172));
        return Emulator.waitForScreen(92);
    }

    private static String firstRow(Node menu)
    {
        Node row = CityRules.getItemAt(0, (Node) menu.slots[8]);
        // The first row's first child holds its label text in slot 2.
        return CityRules.toAsciiString((Resource) CityRules.getChild(0, row).slots[2]);
    }

    @Test
    public void theLanguageMenuChangesTheLabelsAndTheNumbers() throws Exception
    {
        try
        {
            Node menu = chooseLanguage(3);
            assertEquals("Continuer", firstRow(menu));
            // French also switches the decimal separator: 12345 reads 12,3K rather than 12.3K.
            assertEquals("12,3K", CityRules.toAsciiString(CityRules.formatNumber(12345)));
        }
        finally
        {
            assertEquals("Continue", firstRow(chooseLanguage(1)));
        }
        assertEquals("12.3K", CityRules.toAsciiString(CityRules.formatNumber(12345)));
    }

    // A city played and left, continued and left: the city screen gives back the groups of the
    // old language, so the choice changes the main menu and the words every screen shares.
    @Test
    public void aContinuedCityLeftKeepsNoWordsOfTheOldLanguage() throws Exception
    {
        Node menu = Emulator.mainMenu();
        Emulator.choose(CityRules.findIndexOf((Node) menu.slots[8], -49), menu);
        Emulator.waitForScreen(188);
        Emulator.press(5);
        Emulator.waitForScreen(158);
        Emulator.press(13);
        Emulator.choose(0, Emulator.waitForScreen(92));
        Emulator.waitForScreen(158);
        Emulator.press(13);
        Emulator.waitForScreen(92);
        try
        {
            assertEquals("Weiterspielen", firstRow(chooseLanguage(0)));
            // Read while the options are on show, before the right soft key leaves them.
            String sound = firstRow(Emulator.options());
            Emulator.press(13);
            assertEquals("Ton", sound);
        }
        finally
        {
            assertEquals("Continue", firstRow(chooseLanguage(1)));
        }
    }

    @Test
    public void theStartTakesTheLanguageThatForceLocaleNames() throws Exception
    {
        Emulator.mainMenu();
        Node state = CityRules.getAppState();
        Node languages = (Node) state.slots[8];
        short chosen = languages.active;
        short index = CityRules.locale;
        Emulator.forceLocale("it");
        try
        {
            // Step 5 of the start script, with no language chosen yet.
            CityRules.locale = 0;
            languages.active = 2;
            Emulator.startStep(5);
            assertEquals(11, languages.active);
            assertEquals(11, CityRules.getCurrentValue());
        }
        finally
        {
            Emulator.forceLocale(null);
            CityRules.locale = index;
            // applyLanguage puts back the language the menu had before the test.
            CityRules.applyLanguage(chosen);
        }
    }

    @Test
    public void theDescriptorComesBeforeTheDeviceAndAutoOnlyWhenTheDeviceNamesNone() throws Exception
    {
        Emulator.start();
        short index = CityRules.locale;
        // Each case is descriptor, device locale and expected index: fr beats de (9), the unknown
        // xx falls back to de-DE (5), auto-es gives way to it (11) but decides (7) when the device
        // names none, no value at all gives 2, and the number 2 is taken as it stands.
        String[][] cases = { { "fr", "de", "9" }, { "xx", "de-DE", "5" }, { "auto-es", null, "7" }, { "auto-es", "it", "11" },
                { null, null, "2" }, { "2", "de", "2" } };
        try
        {
            for (String[] c : cases)
            {
                Emulator.forceLocale(c[0]);
                if (c[1] == null)
                    System.clearProperty("microedition.locale");
                else
                    System.setProperty("microedition.locale", c[1]);
                CityRules.locale = 0;
                assertEquals(c[0] + " " + c[1], Short.parseShort(c[2]), CityRules.getLocale());
                // Only a descriptor that names a language keeps the player from choosing one.
                assertEquals(CityRules.canChooseLocale(), c[0] == null || c[0].equals("xx") || c[0].startsWith("auto"));
            }
        }
        finally
        {
            Emulator.forceLocale(null);
            System.clearProperty("microedition.locale");
            CityRules.locale = index;
        }
    }

    @Test
    public void aLocaleNameIsItsLanguageInAnyCaseWithOrWithoutACountry()
    {
        String[] names = { "de", "EN-gb", "es_ES", "fr", "It", "9", "pt", "e", "english", "", "NULL", "1", "999" };
        // Case and a country after - or _ are ignored and a known index such as 9 is kept as it
        // is; names not matched, such as pt, english or 999, come to 1.
        int[] codes = { 5, 6, 7, 9, 11, 9, 1, 1, 1, 1, 1, 1, 1 };
        for (int i = 0; i < names.length; i++)
        {
            assertEquals(names[i], codes[i], CityRules.normalizeLocale(CityRules.parseLocale(CityRules.toBytes(names[i]))));
        }
        // normalizeLocale alone also maps 8 to 1 but keeps 2.
        assertEquals(1, CityRules.normalizeLocale((short) 8));
        assertEquals(2, CityRules.normalizeLocale((short) 2));
    }
}
