/**
 * One of the two blocks of a kind-129 node: Block(1) in slots[1] (the task's source) and Block(0)
 * in slots[2] (its target).
 */
public class Block
{
    // The constructor code: 1 for the first block, 0 for the second. The first resolves only
    // its primary text, has no next cell and is freed directly on dispose.
    public byte mode;
    public byte kind;
    public int state;
    public int index;
    public int count;
    public int[] values;
    public Palette board;
    public Resource primary;
    public Resource secondary;
    public Node owner;
    public Node parent;
    public Cell next;
    public Group link;
    public Object content;
    public Object buffer;

    public Block(int code)
    {
        mode = (byte) code;
    }
}
