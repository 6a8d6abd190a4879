/**
 * A key and command handler of a screen node: Command[5] in a kind-39 listener list, and single
 * ones in a kind-158 screen's slots[11..15]. kind is the constructor code, 0..9; owner and target
 * are the node that made it, which the command's keys act on (CityRules.handleKey,
 * CityRules.applyCommand). state 3 means finished (CityRules.resetCommand).
 */
public class Command
{
    public byte kind;
    public Node owner;
    public Node target;
    public boolean enabled;
    public byte state;
    public byte mode;
    public byte selection;
    public byte level;
    public int phase;
    public int choice;

    // Code 0: a command on a map cell, with a mode byte. The cell is not kept.
    public Command(Node owner, byte mode, Cell cell, int code)
    {
        this(owner, code);
        this.mode = mode;
    }

    // Code 2: the city screen's tool (runCommand 0); mode 1 when the board was placing
    // (CityRules.isOpenFor).
    public Command(Node owner, boolean open, int code)
    {
        this(owner, code);
        mode = (byte) (open ? 1 : 0);
    }

    // Code 3: a command in the given mode.
    public Command(Node owner, int mode, int code)
    {
        this(owner, code);
        this.mode = (byte) mode;
    }

    // Code 5: the command for action id selection; the flag sets mode 1.
    public Command(Node owner, byte selection, boolean flag, int code)
    {
        this(owner, code);
        this.selection = selection;
        mode = (byte) (flag ? 1 : 0);
    }

    // Codes 1, 4, 7, 8 and 9: a command for an event of the city's task (its owner is the city screen).
    public Command(Node owner, int code)
    {
        kind = (byte) code;
        this.owner = owner;
        target = owner;
        enabled = true;
    }

    // A key released: no command acts on it.
    public boolean handleKeyRelease(int key)
    {
        return false;
    }

    // Code 2, the tool: on the expanded catalogue, left and right move the choice along the kinds
    // it lists (the session's list), select has the map's board place the chosen kind and closes
    // the toolbar, clear closes it; while the board places, clear ends the placing. Other keys go
    // on to the screen, as all keys of the other commands do.
    public boolean handleKeyPress(int key)
    {
        if (kind == 2 && isActive())
        {
            Node toolbar = (Node) owner.slots[8];
            Node session = CityRules.getSession();
            int count = ((Node) session.slots[0]).counters[1];
            int[] chosen = (int[]) session.slots[8];
            Palette board = CityRules.getActivePalette();
            if (!CityRules.isExpanded(toolbar))
            {
                if (key != 6 || !CityRules.isOpenFor(board))
                {
                    return false;
                }
                board.mode = 0;
                CityRules.runCommand((byte) 3, owner);
            }
            else if ((key == 3 || key == 4) && count > 0)
            {
                chosen[session.states[2]] = (chosen[session.states[2]] + (key == 3 ? count - 1 : 1)) % count;
                CityRules.invalidate((Node) toolbar.slots[0]);
            }
            else if (key == 5 && count > 0)
            {
                board.mode = 1;
                CityRules.setExpanded(false, toolbar);
            }
            else if (key == 6)
            {
                CityRules.setExpanded(false, toolbar);
            }
            else
            {
                return false;
            }
            return true;
        }
        return false;
    }

    // An id sent to the screen (a soft key's, CityRules.pressKey): an active event command takes
    // the accept key (-59, CityRules.updateSoftKeys), which CityRules.handleKey runs as its key 6.
    public boolean handleCommand(int id)
    {
        if (!isActive() || !isEvent() || id != -59)
        {
            return false;
        }
        return CityRules.handleKey(6, this);
    }

    // Codes 1, 4, 7, 8 and 9: the city screen's event commands (its slots[14]).
    boolean isEvent()
    {
        return kind == 1 || kind == 4 || kind == 7 || kind == 8 || kind == 9;
    }

    public boolean isActive()
    {
        return enabled && state != 3;
    }

    public boolean isFinished()
    {
        return state == 3;
    }

    // An active command holds the frame: its screen pauses (kind 158) or skips its update
    // (kind 79) while it runs; the tool (code 2) and a cell's command (code 0, the building the
    // overview map's first select takes) hold none, the screen runs on. An event command
    // that is closing (phase 4, CityRules.setEnabledState) ends: the screen lets it go
    // (CityRules.runCommand 6).
    public boolean advance(int tick, int dt)
    {
        if (isEvent() && phase == 4 && isActive())
        {
            CityRules.runCommand((byte) 6, owner);
            return false;
        }
        if (isEvent() && phase == 0 && isActive() && CityRules.isLoaded((Node) owner.slots[7]))
        {
            openPanel((Node) owner.slots[7]);
            phase = 1;
        }
        return kind != 0 && kind != 2 && isActive();
    }

    // The event's panel (CityRules.start) shows the title of the city's task (its group's entry
    // 1, a label of its frame) over the city screen's window.
    private void openPanel(Node panel)
    {
        CityRules.fetchParts(panel);
        CityRules.setText(CityRules.titleOf(owner), (Node) CityRules.getEntry(1, (Node) ((Node) panel.slots[7]).slots[0]));
        CityRules.placePanel((Node) owner.slots[1], panel);
        CityRules.activate(panel);
    }

    // Called when the listener list that holds the command is torn down.
    public void release()
    {
        dispose();
    }

    // An event command takes its panel off its screen.
    public void dispose()
    {
        if (isEvent() && owner != null && owner.slots[7] != null)
        {
            Node panel = (Node) owner.slots[7];
            CityRules.setContainer(null, panel);
            CityRules.setSlotTarget(null, owner);
            panel.dispose();
        }
        enabled = false;
        state = 3;
        owner = null;
        target = null;
    }

    // Redraws the target after its enabled state changed (CityRules.setEnabledState).
    public void refresh()
    {
        if (target != null)
        {
            CityRules.invalidate(target);
        }
    }

    // Back to the state of a new command, keeping its kind, mode and target.
    public void reset()
    {
        state = 0;
        selection = 0;
        level = 0;
    }
}
