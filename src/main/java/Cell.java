/**
 * A building or zone on the map (Cell[300] in a kind-42 node's slots[1]), also used as a building
 * template (kind 40 and 117 slots[1]) and as a footprint.
 */
public class Cell
{
    // {x, y, w, h} of the main view, used by CityRules.initMainView. It must be filled with the
    // screen rectangle when the Canvas is made, before initMainView runs.
    public static short[] defaultRect;

    public short x;
    public short y;
    // The building kind code: CityRules.getKind returns it, and the save holds it.
    public byte kind;
    // The category: 0 none, 1 primary, 2 footprint from CityRules.getFootprintSize, 5 and 6
    // timed templates.
    public byte type;
    public short level;
    public byte variant;
    // The owner passed to the constructor (the city's stats node): the catalog that isLocked,
    // isOpen, getLevel and getRank look the cell's kind up in.
    public Node owner;
    public byte count;
    public byte slot;
    public int timer;
    public byte state;
    public int progress;
    public short allocated;
    public int cost;
    public short width;
    public short height;

    /**
     * A cell of the given kind at (x, y). Code 2 is the only one used. The owner (the city's
     * stats node, or the world) is kept; the loaders and CityRules fill the other fields.
     */
    public Cell(Node owner, byte kind, int x, int y, int code)
    {
        this.owner = owner;
        this.kind = kind;
        this.x = (short) x;
        this.y = (short) y;
    }

    // A copy of source (code 2, when a kind-42 node copies its cells).
    public Cell(Cell source, int code)
    {
        x = source.x;
        y = source.y;
        kind = source.kind;
        type = source.type;
        level = source.level;
        variant = source.variant;
        owner = source.owner;
        count = source.count;
        slot = source.slot;
        timer = source.timer;
        state = source.state;
        progress = source.progress;
        allocated = source.allocated;
        cost = source.cost;
        width = source.width;
        height = source.height;
    }
}
