/**
 * A status indicator of the screen header (Indicator[7] at the root's slots[10].slots[12]; only
 * entries 2, 3 and 4 exist, with codes 3, 2 and 1). The header disposes them when its buttons
 * are rebuilt, loads them with the new buttons and executes them once a screen has opened.
 */
public class Indicator
{
    public int code;
    // Loaded and not yet disposed.
    public boolean loaded;
    // Executed since it was last loaded.
    public boolean shown;

    public Indicator(int code)
    {
        this.code = code;
    }

    public void dispose()
    {
        // Disposing also clears shown, so execute does nothing until the next load.
        loaded = false;
        shown = false;
    }

    public void load()
    {
        // Loading resets shown, so every load needs its own execute before it counts as shown.
        loaded = true;
        shown = false;
    }

    // Shows the indicator; one that is not loaded has nothing to show.
    public void execute()
    {
        if (loaded)
        {
            shown = true;
        }
    }
}
