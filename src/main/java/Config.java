/**
 * A sound channel entry (Config[1] in a kind-189 node's slots[1]), a sound or a font.
 * As a channel, handle is the node the sound is bound to (CityRules.applyConfig); as a sound,
 * node is its kind-16 node (setMimeType). As a font, source is the font data node (kind 80) and
 * sheet the glyph sheet, whose frame table CityRules.readFontInto takes from source.
 */
public class Config
{
    public Node handle;
    public Node node;
    public Node source;
    public Surface sheet;

    // Lock state of CityRules.acquireLock/releaseLock: the thread holding it and its depth.
    public static Thread lockOwner;
    /**
     * Static, so there is one lock for the whole program, shared by every Config and every thread.
     */
    public static int lockDepth;

    // Code 3 is a sound channel (kind 189 makes its channels so): its handle is a kind-114 node
    // (slots[0] the sound bound to it, slots[1] its Config, states[0] a start asked for,
    // states[1] its level, flag looping), which gets its sound later. Sounds and fonts pass 0.
    public Config(int code)
    {
        // Any other code leaves handle null, so only code-3 entries have a node to bind to.
        if (code == 3)
        {
            handle = new Node(114);
        }
    }
}
