/**
 * The task of a kind-129 node (its slots[3]). The constructor code is the task kind, 0..30; the
 * node's CityRules.setTask then links the owner, the two blocks and the child.
 */
public class Item
{
    public byte kind;
    public int timer;
    public Node owner;
    public Block source;
    public Block target;
    public Node child;

    public Item(int code)
    {
        // Kinds 0..30 fit in a byte without changing sign.
        kind = (byte) code;
    }
}
