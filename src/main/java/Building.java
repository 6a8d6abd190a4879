/**
 * A unit of a kind-159 node (Building[40] in its slots[0]): a moving or animated building or
 * agent on the map, and its display record in group.
 */
public class Building
{
    public short x;
    public short y;
    // The second tile of a wide unit.
    public short x2;
    public short y2;
    public boolean wide;
    public int level;
    public int slot;

    public Group group;
    public byte frame;
    public Node overlay;
    public boolean animated;
    public boolean hasCounter;
    public boolean moving;
    public int progress;

    // Movement towards target (CityRules.updateProgress): mode 0 only marks it done, 1 takes the
    // target's place at once, other modes check that the cells are free.
    public byte mode;
    public Node target;
    public int attempts;
    public short targetX;
    public short targetY;
    public byte direction;
    public int step;
    public boolean found;
    public boolean done;
}
