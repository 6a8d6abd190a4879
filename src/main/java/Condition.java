/**
 * A filter of a kind-42 node (its slots[2..8]), used by the iterators that CityRules.attachView
 * resets. The constructor code is the kind of test, kept in code; kind and group are the values
 * the test compares with, set by CityRules.selectChild and CityRules.applyFilter.
 */
public class Condition
{
    public byte code;
    public byte kind;
    public byte group;
    // The nodes a menu condition acts on (CityRules.applyCondition).
    public Node node;
    public Node action;

    public Condition(int code)
    {
        // The cast keeps only the low byte of code, so codes above 127 read back negative.
        this.code = (byte) code;
    }
}
