/**
 * A scrolling, zooming view: kind-143 slots[11] (Viewport(0)), kind-164 slots[6] and kind-49
 * slots[9] (Viewport(node, 2)).
 */
public class Viewport
{
    // The constructor code: 0 for a plain view, 2 for a view that follows target.
    public byte type;
    // The node the view belongs to or follows.
    public Node target;

    public byte zoom;
    // Scroll position in 16.16 fixed point.
    public int scrollX;
    /**
     * In 16.16, 65536 is one pixel, so 0x18000 is 1.5 pixels.
     */
    public int scrollY;

    // A scroll in progress (CityRules.stepMover): from start towards target at speed per time
    // unit, active while active is not 0.
    public int active;
    public int startX;
    public int startY;
    public int currentX;
    public int currentY;
    public int targetX;
    public int targetY;
    public int speedX;
    public int speedY;
    public int elapsed;
    public int position;
    public int origin;
    public int limit;

    // Angles on a 65536-step circle.
    public int angleX;
    /**
     * A full turn is 65536, so a quarter turn is 16384.
     */
    public int angleY;
    public int originX;
    public int originY;
    // Scale in 16.16 fixed point.
    public int scaleX;
    /**
     * 65536 is a scale of 1.
     */
    public int scaleY;

    public Viewport(int code)
    {
        // This form leaves target null.
        type = (byte) code;
    }

    public Viewport(Node target, int code)
    {
        type = (byte) code;
        this.target = target;
    }
}
