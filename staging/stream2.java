    // ---- save writer helpers ----

    // One boolean as a byte, 1 or 0 (readBoolean and the readState flag loops read it back).
    public static void setFlag(boolean value, Node out) {
        CityRules.writeByte((byte) (value ? 1 : 0), out);
    }

    // writeRecord: a block without a board is written through a stand-in board of kind code, on
    // no cell; readPart reads such a record back into the same kind of board and drops it.
    public static Palette getEntry(int code, Block block) {
        Palette board = new Palette(block.owner, code);
        board.id = -1;
        board.column = -1;
        board.row = -1;
        return board;
    }

    // ---- commands of a screen ----

    // Registers a command with the screen's listener list, the mirror of removeListener: any
    // other kind passes it on to slots[17] until the kind-39 list is reached, which keeps its
    // commands in slots[0] and their count in counters[0].
    public static void addListener(Command command, Node screen) {
        if (screen.kind != 39) {
            addListener(command, (Node) screen.slots[17]);
            return;
        }
        Command[] commands = (Command[]) screen.slots[0];
        for (int i = 0; i < screen.counters[0]; i++) {
            if (commands[i] == command) {
                return;
            }
        }
        if (screen.counters[0] == commands.length) {
            Command[] grown = new Command[commands.length + 5];
            System.arraycopy(commands, 0, grown, 0, commands.length);
            commands = grown;
            screen.slots[0] = grown;
        }
        commands[screen.counters[0]] = command;
        screen.counters[0]++;
    }

    // Ends the placement that key 5 of the game screen (kind 158) began: that key puts the map's
    // palette (slots[9] game, its slots[4] map) in state 2 and opens dialog 0.
    public static void close(Node screen) {
        closeDialog(screen);
        Palette palette = getPalette((Node) ((Node) screen.slots[9]).slots[4]);
        palette.state = 0;
    }

    // ---- level selection screen (kind 188) ----

    /**
     * The marker has reached entry index (message 1, param 1 of the move timer in slots[22]):
     * it is put on the entry's point (slots[27]/[28]) and the hidden slots[13] is shown again.
     * The 800 ms timer in slots[24] then sends param 2, which ends the move (states[0] = 0).
     */
    public static void openEntry(int index, Node screen) {
        setPosition((short) ((int[]) screen.slots[27])[index], (short) ((int[]) screen.slots[28])[index],
                (Node) screen.slots[25]);
        setVisible(true, (Node) screen.slots[13]);
        Node timer = (Node) screen.slots[24];
        timer.counters[1] = 800;
        timer.slots[0] = (Node) screen.slots[1];
        timer.counters[0] = 2;
        startTimer(timer);
    }

    // ---- rating panel (kind 171) ----

    // prepareAndRate has just rebuilt the panel's view: the cached values (slots[2]) and the cached
    // rating (counters[0]) are made to match nothing, so updateRating pushes every value again.
    public static void prepare(Node panel) {
        int[] cache = (int[]) panel.slots[2];
        for (int i = 0; i < cache.length; i++) {
            cache[i] = Integer.MIN_VALUE;
        }
        panel.counters[0] = Integer.MIN_VALUE;
    }
