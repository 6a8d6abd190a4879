/**
 * A sound channel entry (Config[1] in a kind-189 node's slots[1]) or a font.
 * As a channel, handle is the node of the sound bound to it (CityRules.applyConfig) and node the
 * player node (kind 16) made for a sound. As a font, source is the font data node (kind 80) and
 * table the glyph sheet, whose frame table CityRules.fillSlotIndex takes from source.
 */
public class Config
{
    public Node handle;
    public Node node;
    public Node source;
    public Surface table;

    // Lock state of CityRules.acquireLock/decrementCounter: the thread holding it and its depth.
    public static Thread lockOwner;
    public static int lockDepth;

    // Code 3 (a sound channel) is the only one used; the channel gets its sound later.
    public Config(int code)
    {
    }
}
