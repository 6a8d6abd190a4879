import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's Canvas. Key presses and releases, hiding and showing go in through
 * CityRules.queueEvent (event types 0, 1, 2 and 3); paint shows the screen Surface that
 * CityRules.paintClipped draws on.
 */
public class MainCanvas extends Canvas
{
    private final simcitymetropolis midlet;

    public MainCanvas(simcitymetropolis midlet)
    {
        this.midlet = midlet;
        // Set before startApp reads the size, so the screen Surface built from getWidth and
        // getHeight covers the whole display.
        setFullScreenMode(true);
    }

    protected void keyPressed(int keyCode)
    {
        CityRules.queueEvent(keyCode, 0, midlet);
    }

    protected void keyReleased(int keyCode)
    {
        CityRules.queueEvent(keyCode, 1, midlet);
    }

    protected void hideNotify()
    {
        CityRules.queueEvent(0, 2, midlet);
    }

    protected void showNotify()
    {
        // A pause only lets type 4 through, so the pause ends here; the first key release
        // after it belongs to a key pressed before and is dropped.
        if (midlet.paused)
        {
            midlet.paused = false;
            midlet.ignoreInput = true;
        }
        CityRules.queueEvent(0, 3, midlet);
    }

    protected void paint(Graphics g)
    {
        Surface screen = CityRules.surface;
        if (screen != null && screen.image != null)
        {
            g.drawImage(screen.image, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // The game's own key codes: 1..4 up, down, left, right, 5 select, 6 cancel (the clear key),
    // 8..10 the keys 1..3 (the toolbar's), 11 and 13 the primary and secondary soft keys, 17 the
    // star key (rotate), 18 the pound key (marker); the other digits count as the game action the
    // phone gives them, if any; 0 for a key the game does not use.
    int toGameKey(int keyCode)
    {
        switch (keyCode)
        {
        // These negative codes are handset key codes, not MIDP constants; they are matched before
        // getGameAction so they never fall through to a game action.
        case -6:
            return 11;
        case -7:
            return 13;
        case -8:
            return 6;
        case KEY_STAR:
            return 17;
        case KEY_POUND:
            return 18;
        }
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM3)
        {
            // KEY_NUM1..KEY_NUM3 become 8..10: KEY_NUM1 - KEY_NUM0 is 1, and 7 + 1 gives 8.
            return 7 + keyCode - KEY_NUM0;
        }
        int action = 0;
        try
        {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // action then stays 0 and the key maps to 0.
            action = getGameAction(keyCode);
        }
        catch (IllegalArgumentException e)
        {
        }
        switch (action)
        {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 3;
        case RIGHT:
            return 4;
        case FIRE:
            return 5;
        }
        return 0;
    }
}
