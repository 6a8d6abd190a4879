/**
 * The single action object of the app state (the root's slots[10].slots[11]). Its two nodes are
 * set by the app-state constructor right after it is made; eventId is read by CityRules.checkFlag.
 */
public class Action
{
    public Node screenManager;
    public Node slot1;
    public int eventId;

    // Code 0 is the only one used; it leaves every field to the caller.
    public Action(int code)
    {
    }
}
