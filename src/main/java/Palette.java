/**
 * Board and cursor state: the map's board (kind-71 slots[0], Palette(map, 0)) and the cursor of
 * the map view (kind-143 slots[13], Palette(1)).
 */
public class Palette
{
    // The constructor code: 0 for a board that stores a value and status, otherwise one that
    // stores a column and row (CityRules.writeRecord).
    public byte kind;
    public int id;
    public int code;
    public int value;
    public byte status;
    public byte state;
    public byte variant;
    public int count;
    public int level;
    public byte override;

    public byte mode;
    public byte prevMode;
    public byte pending;
    public int timer;

    public int column;
    public int row;
    public int x;
    public int y;
    public int offset;
    public int targetX;
    public int targetY;
    /**
     * Shorts: sizes above 32767 would wrap.
     */
    public short width;
    public short height;

    public Node owner;
    public Node node;
    public Node source;
    public Node anchor;
    /**
     * Typed Object, so readers must cast it to what they stored.
     */
    public Object path;
    public Cell cell;
    public Cell selection;
    public Cell template;
    public Cell building;

    public Palette(int code)
    {
        // This form leaves owner null; only the two-argument form sets it.
        kind = (byte) code;
    }

    public Palette(Node owner, int code)
    {
        this.owner = owner;
        kind = (byte) code;
    }
}
