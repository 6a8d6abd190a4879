    // ---- sound and vibration ----

    // Reentrant lock around Player/Config access (the game thread and the event thread both touch
    // the players); every acquireLock() is paired with one decrementCounter().
    public static void acquireLock() {
        synchronized (lock) {
            Thread self = Thread.currentThread();
            while (Config.lockOwner != null && Config.lockOwner != self) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
            Config.lockOwner = self;
            Config.lockDepth++;
        }
    }

    public static void decrementCounter() {
        synchronized (lock) {
            if (Config.lockDepth > 0 && Config.lockOwner == Thread.currentThread()) {
                Config.lockDepth--;
                if (Config.lockDepth == 0) {
                    Config.lockOwner = null;
                    lock.notifyAll();
                }
            }
        }
    }

    // Kind 158, before a built-in key action (keys 2, 4, 5, 7): the screen's clock stops while
    // the action runs.
    public static void acquireLock(Node screen) {
        setPaused(true, screen);
    }

    // Kind 158 key 2: one use of the allowance in counters[4] or counters[5] is spent.
    public static void decrementCounter(int counter, Node screen) {
        if (screen.counters[counter] > 0) {
            screen.counters[counter]--;
        }
    }

    // Format id of a sound entry: the byte that precedes its data.
    public static int getFormat(Node source) {
        return readByte(source);
    }

    // Kind-16 sound node: slots[0] the data, slots[1] the MIME type, slots[2] the Player. The data
    // is read as in readFields (int length, then the bytes); the Player is made at once.
    public static void prepareSound(Node source, Node sound) {
        sound.slots[0] = readBytes(readInt(source), source);
        startPlayer(sound);
    }

    // Creates and realizes the Player of a kind-16 sound node; false when the device refuses it.
    public static boolean startPlayer(Node sound) {
        try {
            byte[] data = (byte[]) sound.slots[0];
            if (data == null) {
                return false;
            }
            javax.microedition.media.Player player = javax.microedition.media.Manager.createPlayer(
                    new java.io.ByteArrayInputStream(data), (String) sound.slots[1]);
            player.realize();
            sound.slots[2] = player;
            return true;
        } catch (Throwable t) {
            sound.slots[2] = null;
            return false;
        }
    }

    // State of the sound's Player (Player.REALIZED 200, PREFETCHED 300, STARTED 400). With no
    // Player yet it reads 200, so the caller creates and prefetches one.
    public static int getPlayerState(Node sound) {
        Player player = (Player) sound.slots[2];
        if (player == null) {
            return 200;
        }
        return player.getState();
    }

    // Sound switched off in the settings (kind 189, flag 0 = off): no player is started.
    public static boolean isActiveState(Node settings) {
        return getSettings().flag == 0;
    }

    // The kind-189 settings node of this sound node is playing: its current sound's Player runs.
    public static boolean isPlaying(Node node) {
        Node sound = (Node) node.slots[0];
        if (sound == null || sound.kind != 16 || sound.slots[2] == null) {
            return false;
        }
        return ((Player) sound.slots[2]).getState() == 400;
    }

    // Stops the playing sound of a node and rewinds it.
    public static void stopSound(Node node) {
        acquireLock();
        stopPlayer(node);
        decrementCounter();
    }

    // Stops the Player of a sound handle (a channel node whose slots[0] is the kind-16 sound, or the
    // sound node itself) and rewinds it to the start.
    public static void stopPlayer(Object handle) {
        if (!(handle instanceof Node)) {
            return;
        }
        Node node = (Node) handle;
        Node sound = node.kind == 16 ? node : (node.slots.length > 0 && node.slots[0] instanceof Node ? (Node) node.slots[0] : null);
        if (sound == null || sound.kind != 16 || sound.slots[2] == null) {
            return;
        }
        try {
            Player player = (Player) sound.slots[2];
            if (player.getState() == 400) {
                player.stop();
            }
            player.setMediaTime(0);
        } catch (Throwable t) {
        }
    }

    // Binds the sound chosen from a group to a channel handle: slots[0] its kind-16 sound node,
    // slots[1] the Config; the old sound is stopped first.
    public static void applyConfig(Config sound, Node handle) {
        if (handle == null || sound == null) {
            return;
        }
        if (handle.slots[0] != sound.node) {
            stopPlayer(handle);
            handle.slots[0] = sound.node;
        }
        // updatePlayer finds the bound Config again in slots[1] when it evicts a channel.
        if (handle.slots.length > 1) {
            handle.slots[1] = sound;
        }
    }

    // Loop flag of a channel handle, kept in its flag.
    public static void setHandleFlag(boolean loop, Node handle) {
        if (handle != null) {
            handle.flag = (short) (loop ? 1 : 0);
        }
    }

    // Requests a (re)start of the handle's sound (states[0], cleared by updatePlayer on start) and
    // runs the player update at once.
    public static void refreshHandle(Node handle) {
        if (handle == null || handle.slots[0] == null) {
            return;
        }
        handle.states[0] = 1;
        try {
            Player player = (Player) ((Node) handle.slots[0]).slots[2];
            if (player != null) {
                player.setLoopCount(handle.flag != 0 ? -1 : 1);
            }
        } catch (Throwable t) {
        }
        updatePlayer(handle);
    }

    // A channel handle holds a sound whose Player exists.
    public static boolean isReadyOne(Node handle) {
        return handle != null && handle.slots[0] != null && ((Node) handle.slots[0]).slots[2] != null;
    }

    // Removes a sound node from the channel table of the settings' kind-9 node (slots[0] Node[4],
    // slots[1] the int stamps).
    public static void unlinkFrom(Node sound, Node channels) {
        Node[] table = (Node[]) channels.slots[0];
        for (int i = 0; i < table.length; i++) {
            if (table[i] == sound) {
                table[i] = null;
                ((int[]) channels.slots[1])[i] = 0;
            }
        }
    }

    // Disposes the sound channel of a kind-129 block: its Player is stopped and closed, the block's
    // sound node leaves the channel table, and the block keeps nothing.
    public static void freeChannel(Block block) {
        Object content = block.content;
        if (content instanceof Node && ((Node) content).kind == 16) {
            Node sound = (Node) content;
            acquireLock();
            try {
                unlinkFrom(sound, (Node) getSettings().slots[0]);
                if (sound.slots[2] != null) {
                    ((Player) sound.slots[2]).close();
                }
            } catch (Throwable t) {
            }
            sound.slots[2] = null;
            decrementCounter();
        }
        block.content = null;
        block.buffer = null;
        block.owner = null;
        block.mode = 0;
    }

    // ---- resources and registry ----

    // Shared resource node (kind 152) for a packed id, loaded and registered on first use in the
    // app's registry (kind 29 at root.slots[10].slots[4]); each call adds a reference (counters[1]),
    // which updateAnimation gives back. The language id is the current locale (index).
    public static Node lookupSlot(int id) {
        return findOrCreate(id, index, 0, (Node) ((Node) getRoot().slots[10]).slots[4]);
    }

    public static Node createItem(int id) {
        return lookupSlot(id);
    }

    // Id of the entry that lies count entries after first: an id is entry * 32769 (the same index
    // in bits 15-29 and in the low 15 bits), so the next entry adds 32769.
    public static int lookupSlotAt(int first, int count) {
        return first + count * 32769;
    }

    // Loaded state of a registry entry: a kind-152 entry whose group is present.
    public static boolean hasSettings(Node entry) {
        return entry.slots[0] != null;
    }

    // Registry lock (kind 29): with flag 1 new groups register at once instead of queuing on
    // currentNode. Returns the previous state so the caller can restore it.
    public static boolean setLocked(boolean locked, Node registry) {
        boolean was = registry.flag != 0;
        registry.flag = (short) (locked ? 1 : 0);
        return was;
    }

    // ---- global accessors ----

    // The current player's game: the city progress node of the app state.
    public static Node player() {
        return getCity();
    }

    // The session node (kind 164, app state slots[17]): viewport in slots[6], selection in
    // counters[1..2], category in counters[0].
    public static Node getSession() {
        return (Node) ((Node) getRoot().slots[10]).slots[17];
    }

    // The view node (kind 193) of the current city of a root; its slots[2] is the current entry.
    public static Node getSession(Node root) {
        return (Node) ((Node) ((Node) root.slots[10]).slots[5]).slots[1];
    }

    // The active slot is the session node: tile index table in slots[8], selected index states[2].
    public static Node getActiveSlot() {
        return getSession();
    }

    // The kind-155 entry of the current city (the one holding the stats and the flags).
    public static Node getEntry() {
        return getParentNode(getCity());
    }

    public static Node currentEntry() {
        return getEntry();
    }

    // Index of an entry in its city's list (its id).
    public static int getEntryIndex(Node entry) {
        return entry.counters[0];
    }

    // The app-state node of the root (kind 37): its slots[4] is the registry, slots[9] the option
    // list, slots[15] the screen manager.
    public static Node getHandler() {
        return (Node) getRoot().slots[10];
    }

    // The dialog (kind 61, app state slots[6]).
    public static Node getDialogNode() {
        return (Node) ((Node) getRoot().slots[10]).slots[6];
    }

    // The current screen: the one the screen manager (kind 87, app state slots[15]) shows.
    public static Node getScreen() {
        return (Node) ((Node) ((Node) getRoot().slots[10]).slots[15]).slots[0];
    }

    // The focused widget: the head of the root's focus chain (slots[4]).
    public static Node getFocus() {
        return (Node) getRoot().slots[4];
    }

    // The global selection index kept by the session.
    public static int getCurrentSlot() {
        return getSession().counters[2];
    }

    public static Node getRoot2() {
        return currentNode;
    }

    // Text for a message id: the text table of the app's locale node.
    public static Resource getMessage(byte id) {
        return getLabel(getTextTable(), id);
    }

    // ---- tasks and items ----

    public static Item getItem(Node task) {
        return (Item) task.slots[3];
    }

    public static byte getItemType(Item item) {
        return item.kind;
    }

    public static byte typeOf(Item place) {
        return (byte) place.kind;
    }

    // Item of a collection node; -1 takes the item at the node's cursor (counters[1]).
    public static Object getItem(int index, Node list) {
        if (index < 0) {
            index = list.counters.length > 1 ? list.counters[1] : 0;
        }
        return getChildAt(index, list);
    }

    // Row i of a list node (Node[] in slots[4]).
    public static Node getItemAt(int index, Node list) {
        return ((Node[]) list.slots[4])[index];
    }

    // Registers a command with its node: the command acts for it (isRegistered tests the owner).
    public static void addItem(Command command, Node node) {
        command.owner = node;
        command.target = node;
        command.state = 0;
    }

    // Links a new key handler of the map screen (its slots[11]) to the cursor node in slots[14]:
    // the handler's keys act on the cursor.
    public static void attachHandler(Command command, Node cursor) {
        command.target = cursor;
        if (command.owner == null) {
            command.owner = cursor;
        }
        invalidate(cursor);
    }

    // The command in slot 13 may use its icon: it is still running (not finished, state 3).
    public static boolean isAllowed(Command command) {
        return command.state != 3;
    }

    // Key 6 on the scores node: the command's owner screen runs its confirm command.
    public static void applyCommand(Command command) {
        applyCommand((byte) 0, command);
    }

    // ---- screens: state, flags and refresh ----

    // State of a screen in the screen manager's open/close sequence (0..6), kept in counters[3].
    public static int stateOf(Node screen) {
        return screen.counters[3];
    }

    public static void setState(int state, Node screen) {
        screen.counters[3] = state;
    }

    // The screen's transition (0 opening, 1 closing) is over: its kind-19 node in slots[5] (open)
    // or slots[6] (close) has no running animation left.
    public static boolean transitionDone(int which, Node screen) {
        Node transition = (Node) screen.slots[which == 0 ? 5 : 6];
        if (transition == null || transition.slots[0] == null) {
            return true;
        }
        Node animation = (Node) transition.slots[0];
        return animation.kind != 176 || isActive(animation);
    }

    // The opened screen has its owner and is visible.
    public static boolean isOpened(Node screen) {
        return screen.getOwner() != null && isSelected(screen);
    }

    // Gives the opened screen the focus: it becomes the head of the root's focus chain.
    public static void focus(Node screen) {
        Node root = getRoot();
        if (root.slots[4] != screen) {
            screen.slots[4] = root.slots[4];
            root.slots[4] = screen;
        }
        activate(screen);
    }

    // Page shown by a screen (counters[4]).
    public static void setPage(int page, Node screen) {
        screen.counters[4] = page;
    }

    public static void setPageIndex(int page, Node node) {
        node.counters[0] = page;
        invalidate(node);
    }

    public static void refresh(Node node) {
        node.refresh();
    }

    public static void releaseSlots(Node node) {
        node.releaseSlots();
    }

    // Default of update(): the node's area is drawn again.
    public static void refreshState(Node node) {
        if (node.states.length >= 3 && node.slots.length > 1 && node.slots[1] instanceof Node) {
            invalidate(node);
        } else if (node.slots.length > 2 && node.slots[2] instanceof Node) {
            refreshState((Node) node.slots[2]);
        }
    }

    // A screen's own view update (the per-key refresh of the game screen and the map views).
    public static void refreshView(Node node) {
        invalidate(node);
        for (Node child = (Node) node.slots[3]; child != null && child != node; child = (Node) child.slots[0]) {
            if (isSelected(child)) {
                invalidate(child);
            }
        }
    }

    public static void refreshNode(Node node) {
        invalidate(node);
    }

    // First step of a screen's execute: its children and links are brought up to date.
    public static void refreshLinks(Node screen) {
        Node entry = (Node) screen.slots[3];
        if (entry != null && entry.kind == 152 && entry.slots[0] != null) {
            screen.slots[4] = entry.slots[0];
        }
        Node[] children = (Node[]) screen.slots[2];
        for (int i = 0; i < screen.counters[0]; i++) {
            if (children[i] != null) {
                children[i].refresh();
            }
        }
        invalidate(screen);
    }

    public static void refreshTitle(Node screen) {
        invalidate((Node) screen.slots[10]);
    }

    public static void refreshNormal(Node screen) {
        refreshView(screen);
    }

    public static void refreshSpecial(Node screen) {
        refreshView(screen);
    }

    public static void refreshProperties(Node screen) {
        refreshView(screen);
    }

    public static void refreshButtons(Node node) {
        refreshView(node);
    }

    // Kind 115 changed its selection: the screen tells its parent.
    public static void notifyChanged(Node screen) {
        sendMessage(screen, -111, 0, screen);
    }

    // The app's hint row changed: every widget under the root is drawn again.
    public static void refreshApp(Node root) {
        refreshView((Node) root.slots[6]);
    }

    // The option list (app state slots[9]) is reloaded from its source.
    public static void refreshSource(Node list) {
        list.refresh();
        invalidate(list);
    }

    // Three display flags of the game screen (kind 158): counters[6], counters[7] and counters[8]
    // hold them; all false clears any pending panel.
    public static void setFlags(boolean first, boolean second, boolean third, Node screen) {
        screen.counters[6] = first ? 1 : 0;
        screen.counters[7] = second ? 1 : -1;
        screen.counters[8] = third ? 1 : -1;
        invalidate(screen);
    }

    // Kind 158: the event of this tick has been dealt with.
    public static void markHandled(Node screen) {
        screen.active = 0;
    }

    // Kind 158: hint of the current cell state.
    public static void setHint(int hint, Node screen) {
        showHint(hint, screen);
    }

    // Shows hint id on a node: small ids (0..2) are frames of a hint widget, larger ones the icon
    // of a screen (as its update does with 24 and 33).
    public static void showHint(int id, Node node) {
        if (id >= 3) {
            setIcon(id, node);
            return;
        }
        loadSprite(id, node);
        activate(node);
    }

    public static boolean isEvent(Node node) {
        return (byte) node.flag == 1;
    }

    // ---- messages ----

    // Delivers a message to a node: kinds 47, 86, 93 and 120 answer through handleKey, every other
    // kind through its own handleMessage. True when the target took it.
    public static boolean sendMessage(Node sender, int message, int param, Node target) {
        if (target == null) {
            return false;
        }
        switch (target.kind) {
            case 47:
            case 86:
            case 93:
            case 120:
                return handleKey(sender, message, param, target);
            default:
                return target.handleMessage(sender, message, param);
        }
    }

    // Generic handling shared by list panels and screens. -124: a widget inside a list asks to be
    // selected; -109: close request; -126/-127/-128 from a child toggle refresh the node.
    public static boolean handleMessage(Node sender, int message, int param, Node node) {
        switch (message) {
            case -124:
                if (node.slots.length > 4 && node.slots[4] instanceof Node[] && node.counters.length > 3) {
                    Node[] items = (Node[]) node.slots[4];
                    for (int i = 0; i < node.counters[1] && i < items.length; i++) {
                        if (items[i] != null && isInChain(sender, items[i])) {
                            if (node.counters[2] != i) {
                                selectIndex(i, true, node);
                            }
                            return true;
                        }
                    }
                }
                return false;
            case -109:
                if (sender == node) {
                    return false;
                }
                dismiss(node);
                return true;
            case -126:
            case -127:
            case -128:
                if (sender != node && sender.getParent() == node) {
                    invalidate(node);
                }
                return false;
            default:
                return false;
        }
    }

    // Screens (kinds 79, 91, 94, 105, 116, 124, 158, 174): their commands see the message first
    // (a command's checkKey takes message ids as well as keys), then the generic handling.
    public static boolean processMessage(Node sender, int message, int param, Node screen) {
        for (int i = 11; i <= 15 && i < screen.slots.length; i++) {
            if (screen.slots[i] instanceof Command) {
                Command command = (Command) screen.slots[i];
                if (command.target == sender && command.checkKey(message)) {
                    return true;
                }
            }
        }
        return handleMessage(sender, message, param, screen);
    }

    // Kind 50 on -109: the popup closes (its owner shows again).
    public static void dismiss(Node popup) {
        setVisible(false, popup);
        remove(popup);
    }

    // Packs an event for the city's log and the notice: bit 24 marks a shown event, bits 16..23 the
    // code, the low 16 bits the cell data; a negative extra keeps only the code and data.
    public static int encodeEvent(byte code, int data, int extra, boolean shown) {
        int value = (code & 0xFF) << 16 | data & 0xFFFF;
        if (shown) {
            value |= 0x1000000;
        }
        if (extra >= 0) {
            value |= (extra & 0x7F) << 25;
        }
        return value;
    }

    // Shows an event notice: the code goes to the app's event queue (root2 counters) for the HUD.
    public static void postEvent(int event) {
        post((byte) (event >> 16), (Action) ((Node) getRoot().slots[10]).slots[11]);
    }

    // Raises an event for the app's action object (events -47..-55 and the codes of postEvent); a
    // raised event is a bit of count, which testFlag reads and clears.
    public static void post(int event, Action action) {
        action.count |= 1 << (-event & 31);
    }

    public static boolean testFlag(int event, Action action) {
        int bit = 1 << (-event & 31);
        boolean set = (action.count & bit) != 0;
        action.count &= ~bit;
        return set;
    }

    // ---- lists and selection ----

    // Selects row i of a list node (counters[2] current, counters[3] committed); with notify the
    // list's parent gets -111 with param 1.
    public static void selectIndex(int index, boolean notify, Node list) {
        list.counters[2] = index;
        if (list.counters.length > 3) {
            list.counters[3] = index;
        }
        invalidate(list);
        if (notify) {
            sendMessage(list, -111, 1, list.getParent());
        }
    }

    // The session's selection (the slot the player picked).
    public static void selectIndex(int index) {
        getSession().counters[2] = index;
    }

    // moveSelection (carousel): row index becomes current; commit keeps it as counters[3];
    // notify tells the list's parent, scroll brings the row into view first.
    public static void selectItem(int index, boolean commit, boolean notify, boolean scroll, Node list) {
        boolean changed = list.counters[2] != index;
        if (scroll) {
            moveToward(((Node[]) list.slots[4])[index], index >= list.counters[2], (Node) list.slots[7]);
        }
        list.counters[2] = index;
        if (commit) {
            list.counters[3] = index;
        }
        invalidate(list);
        if (notify && changed) {
            sendMessage(list, -111, 1, list.getParent());
        }
    }

    // An item may take the focus: it is shown (states[7]) and not disabled (states[4] != -1 marks a
    // separator).
    public static boolean isSelectable(Node item) {
        return item != null && item.states.length > 7 && item.states[7] != 0 && item.flag != 0;
    }

    // Last selectable item of a list (the one the forward arrow leads to).
    public static Node findSelectable(Node list) {
        Node[] items = (Node[]) list.slots[4];
        for (int i = list.counters[1] - 1; i >= 0; i--) {
            if (isSelectable(items[i])) {
                return items[i];
            }
        }
        return list.counters[1] > 0 ? items[list.counters[1] - 1] : null;
    }

    // Kind 131 hands the focus of its panel list (slots[9].slots[2]) to an item; null clears it.
    public static void setFocusedItem(Node item, Node list) {
        list.slots[0] = item;
        invalidate(list);
    }

    public static void setSelectedIndex(int index, Node menu) {
        menu.counters[0] = index;
        invalidate(menu);
    }

    // The city remembers the menu entry last chosen (counters[6]).
    public static void storeSelectedIndex(int index, Node city) {
        city.counters[6] = index;
    }

    // Expanded state of a drop-down menu (states[8]).
    public static boolean isExpanded(Node menu) {
        return menu.states[8] != 0;
    }

    public static void setExpanded(boolean expanded, Node menu) {
        if (isExpanded(menu) != expanded) {
            menu.states[8] = (short) (expanded ? 1 : 0);
            invalidate(menu);
        }
    }

    // Kind 131 list: selection of row i (counters[8]); with apply the choice also becomes the
    // committed one (counters[7]).
    public static void setSelection(int index, boolean apply, Node node) {
        node.counters[8] = index;
        if (apply) {
            node.counters[7] = index;
        }
        invalidate(node);
    }

    // Kind 131 message -127: the chosen row of slots[13] becomes the screen's answer.
    public static void applyChoice(int index, boolean apply, Node screen) {
        setSelection(index, apply, screen);
        screen.states[0] = 0;
        sendMessage(screen, -111, 1, screen.getParent());
    }

    // Kinds 22 and 78 start with nothing selected.
    public static void markSelected(Node node) {
        node.counters[2] = -1;
        node.counters[3] = -1;
    }

    // Kind 171 list: starts empty, on its first row.
    public static void initList(Node list) {
        list.counters[0] = 0;
        list.counters[1] = 0;
        int[] values = (int[]) list.slots[2];
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
    }

    // First step of initCache: the city's cached list (slots[7].slots[0]) starts at its first row.
    public static void prepareList(Node city) {
        Node list = (Node) ((Node) city.slots[7]).slots[0];
        list.counters[1] = 0;
        city.slots[8] = null;
    }

    // The session's selection index (counters[2], -1 when nothing is selected).
    public static int getSelection(Node root) {
        return ((Node) ((Node) root.slots[10]).slots[17]).counters[2];
    }

    public static boolean hasSelection(Node root) {
        return getSelection(root) >= 0;
    }

    // The item shown on top of the current city view.
    public static Node getSelection() {
        return getCurrentTop();
    }

    // The source block of the current city's task.
    public static Block selection() {
        return blockOf(getFirstChild(getCity()));
    }

    // Tutorial hints option (flag 18 of the app's options).
    public static boolean hasHints() {
        return ((Flag[]) ((Node) getRoot().slots[10]).slots[10])[18].active;
    }

    // ---- toggles and check boxes ----

    // Checked state of a toggle (kind 173: states[5]; other kinds: flag).
    public static void setChecked(boolean checked, Node toggle) {
        if (toggle.kind == 173) {
            toggle.states[5] = (short) (checked ? 1 : 0);
        } else {
            toggle.flag = (short) (checked ? 1 : 0);
        }
        if (toggle.states.length >= 3 && toggle.slots.length > 1 && toggle.slots[1] instanceof Node) {
            invalidate(toggle);
        }
    }

    public static boolean isChecked(Node toggle) {
        if (toggle.kind == 173) {
            return toggle.states[5] != 0;
        }
        return toggle.flag != 0;
    }

    // Kind 112 (a check box with 11 states) starts enabled or not; states[7] shown, states[8] on.
    public static void setOptions(boolean enabled, Node box) {
        box.states[7] = 1;
        box.states[8] = (short) (enabled ? 1 : 0);
        activate(box);
    }

    public static void setupToggle(boolean enabled, Node box) {
        setOptions(enabled, box);
    }

    // On/off state of a toggle (states[8]); the toggle is drawn again with it.
    public static void setPlaying(boolean on, Node toggle) {
        toggle.states[8] = (short) (on ? 1 : 0);
        invalidate(toggle);
    }

    // ---- options, flags and settings ----

    // Flags of the kind-155 entry (boolean[45] in slots[0]); other nodes ask their entry
    // (mirrors markFlag).
    public static boolean hasFlag(byte flag, Node node) {
        if (node.kind != 155) {
            return hasFlag(flag, getParentNode(node));
        }
        return ((boolean[]) node.slots[0])[flag];
    }

    // The three flags of a group (3g .. 3g+2) are all set.
    public static boolean allFlagsSetForGroup(int group, Node node) {
        for (int i = 0; i < 3; i++) {
            if (!hasFlag((byte) (group * 3 + i), node)) {
                return false;
            }
        }
        return true;
    }

    // Any flag of the node's entry is set.
    public static boolean anyFlagSet(Node node) {
        Node entry = node.kind == 155 ? node : getParentNode(node);
        boolean[] flags = (boolean[]) entry.slots[0];
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                return true;
            }
        }
        return false;
    }

    // The city's task has an event waiting (its flag).
    public static boolean hasPendingFlag(Node task) {
        return task.flag != 0;
    }

    // A closed building's cursor may act again (its mode is not 0).
    public static boolean isEnabled(Palette palette) {
        return palette.mode != 0;
    }

    // Raises an option/hint flag (counterpart of updateStatus(Flag)).
    public static void applyFlag(Flag flag) {
        if (!flag.active) {
            flag.active = true;
            if (flag.mode == 1) {
                updateIndicator(true, flag);
            }
        }
    }

    // Kind 188: entry index is already taken (its progress flag is set).
    public static boolean canUse(int index, Node node) {
        boolean[] taken = (boolean[]) getGameState(getRoot()).slots[0];
        return index >= 0 && index < taken.length && taken[index];
    }

    // A building type may be chosen: types outside the progress table always, others once unlocked.
    public static boolean isAllowedType(byte type, Node progress) {
        boolean[] unlocked = (boolean[]) progress.slots[0];
        return type < 0 || type >= unlocked.length || unlocked[type];
    }

    // Display mode (language/screen variant) of the app: kept by the kind-68 node (app state
    // slots[8]); getCurrentValue reads it back.
    public static void applySetting(short mode) {
        setValue(mode, (Node) ((Node) getRoot().slots[10]).slots[8]);
    }

    // Mode taken when the stored one is "auto" (2): the first of the kind-68 node's modes.
    public static short defaultMode() {
        return ((short[]) ((Node) ((Node) getRoot().slots[10]).slots[8]).slots[0])[0];
    }

    // Second saved setting: the sound volume (0..255) of the settings node.
    public static void applyOption(short volume) {
        if (volume >= 0 && volume <= 255) {
            getSettings().states[1] = volume;
        }
    }

    // Category shown by a kind-134 list (counters[0]).
    public static void setCategory(int category, Node node) {
        if (node.counters[0] != category) {
            node.counters[0] = category;
            invalidate(node);
        }
    }

    // Kind 35 section (-51): its offset and page are cleared.
    public static void resetSectionState(Node node) {
        node.flag = 0;
        node.counters[0] = 0;
    }

    // The session must be rebuilt when it still refers to another map than the current city's.
    public static boolean needsRefresh(Node session) {
        return session.slots[5] != getCity().slots[4];
    }

    public static void resetSession(Node root) {
        Node session = (Node) ((Node) root.slots[10]).slots[17];
        session.slots[5] = ((Node) ((Node) root.slots[10]).slots[5]).slots[4];
        session.slots[1] = null;
        clearSelection(session);
        session.states[0] = 0;
    }

    // Kind 158: the saved selection of the game state (slots[2]) is selected again in the list
    // (slots[8]); apply also clears it.
    public static void restoreSelection(boolean apply, Node screen) {
        Node state = getGameState(getRoot());
        Node saved = (Node) state.slots[2];
        Node list = (Node) screen.slots[8];
        if (list.slots.length > 4 && list.slots[4] instanceof Node[]) {
            Node[] items = (Node[]) list.slots[4];
            for (int i = 0; i < list.counters[1] && i < items.length; i++) {
                if (items[i] == saved) {
                    selectIndex(i, false, list);
                    break;
                }
            }
        }
        if (apply) {
            state.slots[2] = null;
        }
    }

    // Shows a node again and draws it.
    public static void select(Node node) {
        activate(node);
    }

    // Kind 158 after a key: the hover label (slots[10]) follows the cursor.
    public static void updateHover(Node screen) {
        invalidate((Node) screen.slots[10]);
    }

    // Shown item of a cycling panel (counters[6]).
    public static void updateItem(int item, Node node) {
        node.counters[6] = item;
        invalidate(node);
    }

    // The busy node's flag widgets (Node[] in slots[10]) are all hidden (counterpart of
    // updateFlags).
    public static void resetFlags(Node node) {
        Node[] widgets = (Node[]) node.slots[10];
        for (int i = 0; i < widgets.length; i++) {
            if (widgets[i] != null) {
                setVisible(false, widgets[i]);
            }
        }
    }

    // Sets a boolean on a node and its children (the scroll arrows of kind 95 show when the list
    // overflows).
    public static void setFlagRecursive(boolean on, Node node) {
        node.active = (short) (on ? 1 : 0);
        if (node.kind == 95 && node.slots[1] != null) {
            setVisible(on, node);
        }
        for (Node child = node.slots.length > 3 && node.slots[3] instanceof Node ? (Node) node.slots[3] : null;
                child != null && child != node; child = child.slots[0] instanceof Node ? (Node) child.slots[0] : null) {
            setFlagRecursive(on, child);
        }
        if (node.states.length >= 3 && node.slots.length > 1 && node.slots[1] instanceof Node) {
            invalidate(node);
        }
    }

    // Kind 126: stat row slot shows stat index's icon (slots[17]) and value (slots[16]); -1 hides it.
    public static void setSlotValue(int slot, byte stat, int value, Node panel) {
        Node icon = ((Node[]) panel.slots[17])[slot];
        Node label = ((Node[]) panel.slots[16])[slot];
        if (stat < 0) {
            setActive(false, icon);
            setActive(false, label);
            return;
        }
        loadSprite(stat, icon);
        setText(new Resource(value, 0), label);
        setActive(true, icon);
        setActive(true, label);
    }

    // ---- header buttons ----

    // Releases the header's extra buttons (Node[] in slots[1]); they are looked up again when
    // needed.
    public static void clearSlots(Node header) {
        Node[] extras = (Node[]) header.slots[1];
        fillSlots(extras, extras.length, header);
    }

    // Releases count entries of a button array and leaves them empty.
    public static void fillSlots(Node[] buttons, int count, Node header) {
        for (int i = 0; i < count && i < buttons.length; i++) {
            if (buttons[i] != null) {
                updateAnimation(buttons[i]);
                buttons[i] = null;
            }
        }
    }

    // ---- soft keys and cancel ----

    // Soft keys reach the target as message 1: param 1 for the primary (left) key, 2 for the
    // secondary (right) key.
    public static void handlePrimarySoftKey(Node target) {
        sendMessage(target, 1, 1, target);
    }

    public static void handleSecondarySoftKey(Node target) {
        sendMessage(target, 1, 2, target);
    }

    // Kind 69 keeps its command panel in slots[10], which gets the soft keys first.
    public static void onPrimarySoftKey(Node screen) {
        if (screen.slots[10] == null || !sendMessage(screen, 1, 1, (Node) screen.slots[10])) {
            sendMessage(screen, 1, 1, screen);
        }
    }

    public static void onSecondarySoftKey(Node screen) {
        if (screen.slots[10] == null || !sendMessage(screen, 1, 2, (Node) screen.slots[10])) {
            sendMessage(screen, 1, 2, screen);
        }
    }

    // Kind 158 cancel key: a running command (slots[12]) is dropped; true when there was one.
    public static boolean handleCancel(Node screen) {
        Command command = (Command) screen.slots[12];
        if (command == null) {
            return false;
        }
        command.dispose();
        screen.slots[12] = null;
        return true;
    }

    // Keys 1..4 (up, down, left, right) to the board's directions (0 up, 1 right, 2 down, 3 left).
    public static int directionFor(int key) {
        switch (key) {
            case 1:
                return 0;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return 1;
        }
    }

    // ---- timers ----

    // Starts the game screen's clock node again.
    public static void play(Node timer) {
        timer.active = 1;
    }

    // Kind 171: the countdown restarts from its full time (counters[0]).
    public static void replay(Node timer) {
        timer.counters[1] = timer.counters[0];
        timer.active = 1;
    }

    // ---- other ----

    public static short[] makeShortArray(short a, short b, short c, short d) {
        short[] values = new short[4];
        values[0] = a;
        values[1] = b;
        values[2] = c;
        values[3] = d;
        return values;
    }

    // Attribute index of an id byte: the id itself (unsigned).
    public static int codeOf(byte id) {
        return id & 0xFF;
    }

    // Fresh cursor state for a kind-62 view.
    public static Palette createSettings() {
        return new Palette(1);
    }

    // Hash table slot of a key: in [0, count).
    public static int scaleCoord(int count, int key) {
        return (key & Integer.MAX_VALUE) % count;
    }

    // Highest prebuilt tile code a level may place: the level's entry of levelIds.
    public static int limitFor(int level) {
        if (level < 0 || level >= levelIds.length) {
            return 0;
        }
        return levelIds[level];
    }

    // Kind-187 stats: the panel code is the number of its texts (slots[1]), and a code stands for
    // that many entries after the title.
    public static int getPanelCode(Node stats) {
        return ((Resource[]) stats.slots[1]).length;
    }

    public static int codeForKind(int code) {
        return code;
    }

    // The node whose entry count sizes a kind-187 text array: its text group, looked up for its
    // variant like update() does.
    public static Node countSlots(Node stats) {
        if (stats.slots[2] == null) {
            int id;
            switch (getVariant(stats)) {
                case 0:
                    id = 458766;
                    break;
                case 1:
                    id = 524304;
                    break;
                default:
                    id = 491535;
                    break;
            }
            stats.slots[2] = lookupSlot(id);
        }
        return (Node) stats.slots[2];
    }

    // Category that follows the slot's current one (counters via active), or -1 after the last.
    public static byte nextCategory(Node slot) {
        int next = (byte) slot.active + 1;
        if (next < 0 || next > 11) {
            return -1;
        }
        return (byte) next;
    }

    // A city (kind 108, slots[9] of the game screen) has its parts present: stats, view, task, map
    // and progress.
    public static boolean hasAllSlots(Node city) {
        return city.slots[0] != null && city.slots[1] != null && city.slots[3] != null
                && city.slots[4] != null && city.slots[5] != null;
    }

    // Kinds 153, 64, 85, 58, 144, 184: a widget built from a loaded template of its kind (data) and
    // the sheet it draws from (slots[3]).
    public static void initFromTable(Node data, Surface table, Node node) {
        if (data != null) {
            int n = Math.min(data.states.length, node.states.length);
            for (int i = 0; i < n; i++) {
                node.states[i] = data.states[i];
            }
            node.active = data.active;
            node.slots[2] = data;
        }
        node.slots[3] = table;
        activate(node);
    }

    // Binds (or with null unbinds) a link object to its handle node.
    public static void attachHandle(Object link, Node handle) {
        if (handle != null) {
            handle.slots[0] = link;
        }
    }

