/**
 * An option flag of the app state (Flag[21] at the root's slots[10].slots[10]). CityRules.applyValue
 * gives it its index in that table; active is the option's on/off state.
 */
public class Flag
{
    public int index;
    public boolean active;
    // The kind of option, 0..7: the constructor code (CityRules.updateStatus switches on 1 and 7).
    public byte mode;
    // Set by CityRules.applyValue: the option's four values and its display style (0..3).
    public int[] values;
    public int style;

    public Flag(int code)
    {
        // The cast keeps the low byte, so codes 0..7 are stored unchanged.
        mode = (byte) code;
    }
}
