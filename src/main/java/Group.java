/**
 * The display record of a kind-159 Building: screen position, movement and animation.
 */
public class Group
{
    /**
     * There is no constructor: every field starts as null or 0 until the creator fills in the
     * building, node and positions.
     */
    public Building building;
    public Node node;
    public byte kind;
    public byte mode;

    // Position between startX/startY and targetX/targetY, set from the building's progress.
    public int x;
    public int y;
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;

    // Isometric screen position, the position drawn and the one drawn before.
    public int screenX;
    public int screenY;
    public int drawX;
    public int drawY;
    public int lastX;
    public int lastY;

    // Advanced with the elapsed time each frame while set.
    public Node animation;
    public int elapsed;
}
