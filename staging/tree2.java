    // Kind 162 timer: slots[0] listener, slots[1] source data, slots[2] the clock or animation that
    // update() advances, counters[0] message id (-1 = none), counters[1] duration (-1 = never ends).
    public static void initNode(Node data, int duration, Node node) {
        node.slots[0] = null;
        node.slots[1] = data;
        node.slots[2] = data;
        node.counters[0] = -1;
        node.counters[1] = duration;
    }

    // Common set-up of the screen roots (kinds 50 and 67): no parent, no children, empty
    // rectangle, shown. The node becomes the root at once: kind 50 builds the app state right
    // after this, and its parts already reach the root (kind 29 writes getRoot().slots[9]).
    public static void initObject(Node node) {
        root = node;
        for (int i = 0; i < node.slots.length; i++) {
            node.slots[i] = null;
        }
        for (int i = 0; i < node.states.length; i++) {
            node.states[i] = 0;
        }
        for (int i = 0; i < node.counters.length; i++) {
            node.counters[i] = 0;
        }
        node.flag = 1;
        node.active = 0;
    }

    public static boolean isActivated(Node node) {
        return node != null && node.active != 0;
    }

    // A group is past drawing once its building has no frame left to show.
    public static boolean isAdvanced(Group group) {
        return group.building == null || group.building.frame < 0;
    }

    // The id a cached item or entry was created for (kind 155 copies it from its data node).
    public static int isAffordable(Node node) {
        return node.counters[0];
    }

    public static boolean isBlocked(Palette board) {
        return board.state != 0;
    }

    // Tall screens (240 lines or more) get the two-line layout.
    public static boolean isExtended() {
        return surface != null && surface.clipHeight >= 240;
    }

    public static boolean isFull(Node node) {
        int used = 0;
        for (int slot = 0; slot < 12; slot++) {
            if (isUsed((byte) slot, node)) {
                if (!isSatisfied((byte) slot, node)) {
                    return false;
                }
                used++;
            }
        }
        return used > 0;
    }

    // Kind 61: the held item is the first entry of the item list in slots[0].slots[0].
    public static boolean isHeld(Node node) {
        Node list = (Node) node.slots[0];
        return list != null && (Node) list.slots[0] != null && node.flag != 0;
    }

    // Allowed when the world has unlocked this building type (kind 155 boolean[45] in slots[0]).
    public static boolean isIdAllowed(byte type, Node world) {
        boolean[] allowed = (boolean[]) world.slots[0];
        return allowed != null && type >= 0 && type < allowed.length && allowed[type];
    }

    // Default key acceptance: a key or message id is taken when it is in the global id set.
    public static boolean isIdAllowed(int key) {
        return hasFlag(key);
    }

    // Walks up from node through the parent links (slots[1]) looking for head.
    public static boolean isInChain(Node head, Node node) {
        for (Node current = node; current != null; current = current.getParent()) {
            if (current == head) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInRange(int index, Node board) {
        return index >= 0 && (boolean[]) board.slots[1] != null && index < ((boolean[]) board.slots[1]).length;
    }

    // Kind families: list rows (106) include the scroll lines 30/84/130/134, event sources (93)
    // include the buttons 2/14/20, resource tables (80) include the font table 3.
    public static boolean isKindOf(short kind, short base) {
        if (kind == base) {
            return true;
        }
        switch (base) {
            case 106:
                return kind == 30 || kind == 84 || kind == 130 || kind == 134;
            case 93:
                return kind == 2 || kind == 14 || kind == 20 || kind == 86;
            case 80:
                return kind == 3;
            default:
                return false;
        }
    }

    public static boolean isLarge(Node node) {
        return getSize((Cell) node.slots[3]) > 1;
    }

    // The node's own part is loaded unless it still waits in the load queue (register).
    public static boolean isNodeActive(Node node) {
        return !((java.util.Vector) currentNode.slots[4]).contains(node);
    }

    public static boolean isNotMarker(Node node) {
        return (byte) node.flag != 0 && (byte) node.flag != 2;
    }

    public static boolean isOpenFor(Palette palette) {
        return palette != null && palette.mode != 0;
    }

    public static boolean isOrphan(Node node) {
        return node.getParent() == null;
    }

    public static boolean isPositive(Palette palette) {
        return palette.value > 0;
    }

    public static boolean isZero(Palette board) {
        return board.value == 0;
    }

    // Command.dispose() drops the owner, so a command with an owner is still registered.
    public static boolean isRegistered(Command command) {
        return command.owner != null;
    }

    public static boolean isRoot(Node node) {
        return node != null && node == CityRules.getRoot();
    }

    public static boolean isSix(Node node) {
        return node != null && (byte) node.flag == 6;
    }

    public static boolean isThree(Node node) {
        return (byte) node.flag == 3;
    }

    public static boolean isToolActive(Node tool) {
        return tool != null && tool.active != 0;
    }

    public static boolean isUnlocked(Node progress) {
        return ((boolean[]) progress.slots[0])[indexOf(progress)];
    }

    // update() refills a node's slots from lookupSlot; once they are loaded it is up to date.
    public static boolean isUpToDate(Node node) {
        return isPure(node);
    }

    // The requirement pairs {current, required} of an entity are in slots[3].slots[3] (as in
    // isOverLimit).
    public static boolean isUsed(byte slot, Node node) {
        int[] pair = ((int[][]) ((Node) node.slots[3]).slots[3])[slot];
        return pair != null && pair[1] > 0;
    }

    public static boolean isSatisfied(byte slot, Node node) {
        int[] pair = ((int[][]) ((Node) node.slots[3]).slots[3])[slot];
        return pair[0] >= pair[1];
    }

    // The mask is tested against the building's level bits.
    public static boolean isSet(byte mask, Building building) {
        return (building.level & mask) != 0;
    }

    public static boolean isWaiting(Node node) {
        return (byte) node.flag == 4;
    }

    public static boolean isBusy(Node node) {
        return (byte) node.flag == 5;
    }

    // A group node (kinds 7, 41, 100) goes into the container as a whole; its children in
    // slots[6] (counters[0] of them) are laid out again inside it. A null container detaches it.
    public static void linkChildren(Node container, Node node) {
        setContainer(container, node);
        if (container == null) {
            return;
        }
        for (int i = 0; i < node.counters[0]; i++) {
            ((Node[]) node.slots[6])[i].execute();
        }
    }

    // Puts child into the holder's display list (menus get their rows this way).
    public static void linkNodes(Node child, Node holder) {
        if (child == null || holder == null) {
            return;
        }
        setContainer(holder, child);
    }

    // Moves the active slot node to a board cell: states[0..1] hold its column and row.
    public static void moveTo(int column, int row, boolean animate, Node slot) {
        if (slot == null) {
            return;
        }
        if (!animate) {
            computeBounds(slot);
        }
        slot.states[0] = (short) column;
        slot.states[1] = (short) row;
        computeBounds(slot);
    }

    // Re-inserts the node at the head of the container's child chain (see addChild).
    public static void moveToFront(Node node, Node container) {
        if (node.getParent() == container) {
            addChild(null, node);
        }
        addChild(container, node);
    }

    // Undoes pushFront: takes the node out of the front layer (root slots[6]).
    public static void pullFront(Node node) {
        if (node == null) {
            return;
        }
        if (node.getParent() == (Node) CityRules.getRoot().slots[6]) {
            addChild(null, node);
        }
    }

    // Puts child under parent in the display tree (the child chain of addChild); a null parent
    // only detaches it.
    public static void setContainer(Node parent, Node child) {
        if (child == null) {
            return;
        }
        addChild(parent, child);
    }

    // Replaces the node attached in slots[6] (kind 22 spawners attach their node there): the old
    // one leaves the display first.
    public static void unlink(Node link, Node node) {
        if (node == null || node.slots.length <= 6) {
            return;
        }
        Node old = (Node) node.slots[6];
        if (old != null && old != link) {
            pullFront(old);
            addChild(null, old);
        }
        node.slots[6] = link;
    }

    // The board palette of a map-view node (kind 143 keeps it in slots[13]).
    public static Palette paletteOf(Node node) {
        if (node.kind != 143 && node.slots.length > 1 && node.slots[1] instanceof Node) {
            return paletteOf((Node) node.slots[1]);
        }
        return (Palette) node.slots[13];
    }

    // Screen style given as x to the grouped constructor (initChildren keeps it in counters[1]);
    // style 12 screens get the extra box.
    public static int planReservation(Node node) {
        return node.counters[1];
    }

    // Kind 160 free-index stack: int[9] in slots[0], counters[0] the top index (-1 = empty).
    public static void pushIndex(int index, Node node) {
        node.counters[0]++;
        ((int[]) node.slots[0])[node.counters[0]] = index;
    }

    // Kind 23 keeps its three parts in the Node[] of slots[0]; they follow its shown state.
    public static void prepareGroup(Node node) {
        Node[] parts = (Node[]) node.slots[0];
        for (int i = 0; i < 3; i++) {
            if (parts[i].flag != node.flag) {
                setDescriptor(node.flag != 0, parts[i]);
            }
        }
    }

    // Makes a node that was just put in its container visible and marks its area for redraw.
    public static void prepareNode(Node node) {
        node.flag = 1;
        if (node.states.length >= 3) {
            computeBounds(node);
        }
    }

    // First step of initView: the city's view is detached and its item and link slots cleared
    // before they are looked up again.
    public static void prepareView(Node city) {
        if ((Node) city.slots[8] != null) {
            addChild(null, (Node) city.slots[8]);
        }
        city.slots[8] = null;
        if ((Node) city.slots[9] != null) {
            ((Node) city.slots[9]).slots[1] = null;
        }
    }

    // Queues a node for loading (flag 1 = queued, 6 = loaded). The deferred path in the caller
    // appends to the same queue, the direct path puts the node first.
    public static void register(Node node) {
        node.flag = 1;
        java.util.Vector queue = (java.util.Vector) currentNode.slots[4];
        if (!queue.contains(node)) {
            queue.insertElementAt(node, 0);
        }
    }

    // Group kinds release through release(); a kind 162 timer leaves its clock's list.
    public static void releaseAll(Node node) {
        if (node == null) {
            return;
        }
        switch (node.kind) {
            case 162: {
                Node clock = (Node) node.slots[2];
                if (clock != null && clock.kind == 176) {
                    ((java.util.Vector) clock.slots[0]).removeElement(node);
                }
                return;
            }
            default:
                release(node);
                return;
        }
    }

    // Last step of disposeBlock: the block's links are dropped so nothing keeps it alive.
    public static void releaseBlock(Block block) {
        block.next = null;
        block.link = null;
        block.owner = null;
        block.board = null;
        block.primary = null;
        block.secondary = null;
        block.count = 0;
    }

    // Takes a child subtree off the screen and disposes it (the caller clears its slot).
    public static void releaseSubtree(Node node) {
        pullFront(node);
        addChild(null, node);
        node.dispose();
    }

    // A kind 2 group's overlay is done: it leaves the screen and the building shows no overlay.
    public static void releaseWidget(Group group) {
        if (group.node != null) {
            addChild(null, group.node);
        }
        group.building.overlay = null;
    }

    // A list is shown from its first row again.
    public static void reload(Node list) {
        list.counters[2] = 0;
        refreshLayout(list);
    }

    // Kind 155 entries keep their copy of the city in slots[1]; the map view searches it.
    public static Node reloadFrom(Node handler) {
        return (Node) handler.slots[1];
    }

    // Takes a node off the screen; it keeps its own slots.
    public static void remove(Node node) {
        if (node == null) {
            return;
        }
        pullFront(node);
        addChild(null, node);
    }

    // List rows are the container's children (getItemAt); counters[1] is the row count and
    // counters[2] the selected row.
    public static void removeChildAt(Node list, int index) {
        Node row = getItemAt(index, list);
        if (row == null) {
            return;
        }
        addChild(null, row);
        list.counters[1]--;
        if (list.counters[2] >= list.counters[1] && list.counters[2] > 0) {
            list.counters[2] = list.counters[1] - 1;
        }
    }

    // Removes values[index] of an int table, keeping the order.
    public static void removeChildAt(int index, Resource pool) {
        for (int i = index; i < pool.length - 1; i++) {
            pool.values[i] = pool.values[i + 1];
        }
        pool.length--;
    }

    // The "103 group" (kinds 7, 103, 126, 149, ...): no children yet, the resource node for id in
    // slots[7], no frame. A kind 24 byte buffer only moves its read cursor.
    public static void resetBuffer(int id, Node node) {
        if (node.kind == 24) {
            node.counters[1] = id;
            return;
        }
        node.counters[0] = 0;
        node.slots[6] = null;
        node.slots[7] = id != 0 ? lookupSlot(id) : null;
        node.slots[8] = null;
    }

    // Clocks (kind 176) keep running; any other frame node goes back to its first frame.
    public static void resetIfNot176(Node node) {
        if (node.kind == 176) {
            return;
        }
        node.counters[0] = 0;
        if (node.states.length > 2) {
            computeBounds(node);
        }
    }

    // Kind 162 timers go back to unset; other nodes lose the children in their child chain.
    public static void resetNode(Node node) {
        if (node.kind == 162) {
            resetNode(true, node);
            return;
        }
        if (node.states.length < 3 || node.slots.length <= 3) {
            return;
        }
        Node child = (Node) node.slots[3];
        while (child != null) {
            Node next = (Node) child.slots[0];
            addChild(null, child);
            child = next;
        }
        node.slots[3] = null;
        node.slots[2] = null;
    }

    // Root (kind 50): the pending dialog chain and the region mode go back to none.
    public static void resetRoot(Node node) {
        Node root = CityRules.getRoot();
        root.slots[5] = null;
        root.states[10] = 0;
        root.counters[1] = 0;
    }

    // Cost of the session's building (the lookup table picked by count, as getBaseValue).
    public static int resolveNode(Palette session) {
        return getBaseValue(session);
    }

    // Cost kept by the active slot node.
    public static int resolveNode(Node slot) {
        return slot.counters[slot.counters.length - 1];
    }

    public static int storeAt(Palette session) {
        return session.value;
    }

    public static int storeAt(Node slot) {
        return slot.counters[0];
    }

    // The text entry for a cell or place type in a looked-up resource node (getEntry).
    public static Resource resourceFor(Node texts, byte type) {
        if (texts == null || type < 0) {
            return null;
        }
        return (Resource) (Object) getEntry(type, texts);
    }

    // A screen is opened again from the top: first row, nothing scrolled.
    public static void restart(Node screen) {
        if (screen.counters.length > 6) {
            screen.counters[6] = 0;
        }
        if (screen.counters.length > 4) {
            screen.counters[3] = 0;
            screen.counters[4] = 0;
        }
        if ((Node) screen.slots[8] != null) {
            reload((Node) screen.slots[8]);
        }
    }

    // Kind 188 shows page index again; a city reads back the save with that index into its task.
    public static void restore(int index, Node node) {
        if (node.kind == 188) {
            node.counters[7] = index;
            computeBounds(node);
            return;
        }
        Node save = entryAt(index, (Node[]) ((Node) CityRules.getRoot().slots[10]).slots[3]);
        if (hasData(save)) {
            readState(save, (Node) node.slots[3]);
        }
    }

    public static void setBits(int bits, Node node) {
        node.counters[0] = node.counters[0] | bits;
    }

    // Timer nodes: counters[2] is the period, counters[3] the time left.
    public static void setDelay(int delay, Node node) {
        node.counters[2] = delay;
        node.counters[3] = delay;
    }

    public static void setDescriptor(boolean shown, Node node) {
        node.flag = (short) (shown ? 1 : 0);
        if (node.states.length >= 3) {
            computeBounds(node);
        }
    }

    // The pending task code drained by advanceTask (states[0], -1 = none).
    public static void setDirection(byte code, Node node) {
        node.states[0] = code;
    }

    public static void setDirection(byte code, Item task) {
        task.owner.states[0] = code;
    }

    // Kind 106: the style value after the four bounds states.
    public static void setGender(byte gender, Node node) {
        node.states[8] = gender;
    }

    // Kind 158: the link code for the next command (slots[11] was just disposed).
    public static void setLinkAt(int code, Node node) {
        node.counters[0] = code;
        node.slots[11] = null;
    }

    // The node a row or panel scrolls with (slots[5]); null unlinks it.
    public static void setLinkedNode(Node target, Node node) {
        node.slots[5] = target;
    }

    public static void setRemaining(int flag, Action action) {
        action.count = flag;
    }

    // The board target: setTarget(Palette) aims it at that palette's cell, the Node[] form
    // (the save entries, or defaultTarget) clears it.
    public static void setTarget(Palette palette) {
        Palette target = target();
        if (target != palette) {
            target.column = palette.column;
            target.row = palette.row;
        }
    }

    public static void setTarget(Node[] nodes) {
        Palette target = target();
        target.column = -1;
        target.row = -1;
    }

    public static Palette target() {
        return getActivePalette();
    }

    // Windows (kinds 26, 154): the grouped set-up with the message ids and the text entry;
    // boxes (kinds 119, 132, 181): a rectangle and a style.
    public static void setup(int x, int y, int width, int height, int style, Node node) {
        switch (node.kind) {
            case 26:
            case 154:
                initChildren(x, y, node);
                node.counters[6] = 0;
                node.counters[7] = width;
                node.counters[8] = style;
                node.counters[9] = 0;
                node.counters[10] = height;
                return;
            default:
                node.states[0] = (short) x;
                node.states[1] = (short) y;
                node.states[2] = (short) width;
                node.active = (short) height;
                node.counters[0] = 0;
                node.counters[1] = style;
                return;
        }
    }

    // Kind 118 box: shown or not, nothing inside yet.
    public static void setupBox(boolean enabled, Node node) {
        for (int i = 0; i < node.slots.length; i++) {
            node.slots[i] = null;
        }
        node.flag = (short) (enabled ? 1 : 0);
    }

    public static int slotIndex(Node entry) {
        return entry.counters[0];
    }

    // The command is handed to its screen and runs (isActive) until it finishes (state 3).
    public static void start(Command command, Node owner) {
        command.owner = owner;
        command.enabled = true;
        if (command.state == 3) {
            command.state = 0;
        }
    }

    // A list set up by setup(records, ...) starts on its first row.
    public static void start(Node list) {
        if (list.counters.length > 2) {
            list.counters[2] = 0;
        }
        list.flag = 1;
    }

    // A spawned node is shown once it is attached.
    public static void startNode(Node node) {
        node.flag = 1;
        if (node.states.length >= 3) {
            computeBounds(node);
        }
    }

    // Stops a moving or timed node; with hide it also leaves the screen.
    public static void stop(boolean hide, Node node) {
        if (node.counters.length > 1) {
            node.counters[1] = 0;
        }
        node.active = 0;
        if (hide) {
            remove(node);
        }
    }

    // The group kinds refresh their members (slots[6], counters[0] of them).
    public static void takeMember(Node node) {
        for (int i = 0; i < node.counters[0]; i++) {
            ((Node[]) node.slots[6])[i].update();
        }
    }

    // Title of the city screen (kind 158): the entry of its resource node (slots[4]) for the
    // type of the place the calendar is at.
    public static Resource titleOf(Node screen) {
        return resourceFor((Node) screen.slots[4], typeOf(placeOf(getCalendar(getCity()))));
    }

    public static void toggleMarker(Node marker) {
        marker.states[8] = (short) (marker.states[8] != 0 ? 0 : 1);
    }

    // Marks the game state changed (the static dirty flag), so it is saved and redrawn.
    public static void touch(Node city) {
        active = true;
    }

    // The screen kept in the manager's slots[2] hands its saved position (states and counters)
    // to the screen being opened, in place of the per-kind reset.
    public static void transfer(Node saved, Node opening, Node manager) {
        int n = Math.min(saved.states.length, opening.states.length);
        for (int i = 0; i < n; i++) {
            opening.states[i] = saved.states[i];
        }
        n = Math.min(saved.counters.length, opening.counters.length);
        for (int i = 0; i < n; i++) {
            opening.counters[i] = saved.counters[i];
        }
        if (opening.states.length >= 3) {
            computeBounds(opening);
        }
    }

    // Rotates the board cursor by a quarter turn when the selected template can turn.
    public static boolean tryRotate(Node node) {
        Palette cursor = getActiveCursor();
        if (cursor == null || cursor.template == null || cursor.template.width == cursor.template.height) {
            return false;
        }
        short width = cursor.width;
        cursor.width = cursor.height;
        cursor.height = width;
        return true;
    }

    public static void update(Node node) {
        node.update();
    }

    // Kind 171: the summary counts the members that are loaded.
    public static void updateSummary(Node node) {
        int ready = 0;
        for (int i = 0; i < node.counters[0]; i++) {
            if (isPure(((Node[]) node.slots[6])[i])) {
                ready++;
            }
        }
        node.counters[1] = ready;
    }

    public static void updateTarget(Node node) {
        node.active = 0;
        update(node);
    }

    // The node and the children in its display chain are brought up to date.
    public static void updateTree(Node node) {
        if (node == null) {
            return;
        }
        node.update();
        if (node.slots.length <= 3 || !(node.slots[3] instanceof Node)) {
            return;
        }
        for (Node child = (Node) node.slots[3]; child != null; ) {
            if (child.getParent() == node) {
                updateTree(child);
            }
            child = child.slots[0] instanceof Node ? (Node) child.slots[0] : null;
        }
    }

    // The city's task node is ready once it and its blocks are loaded.
    public static boolean isReadyNode(Node node) {
        return node != null && isPure(node);
    }

    // Group kinds link an inner node in slots[5] (linkNeighbours).
    public static boolean isNeighbourLinked(Node node) {
        return node != null && (Node) node.slots[5] != null;
    }

    // An entry in state 2 has its upgrade built (advanceTask resets the site of such entries).
    public static boolean isUpgraded(Node entry) {
        return entry != null && (byte) entry.flag == 2;
    }

    // A task started in automatic mode (settings 2) has its owner queued like a loading node.
    public static void register(Item task) {
        java.util.Vector queue = (java.util.Vector) currentNode.slots[4];
        if (!queue.contains(task.owner)) {
            queue.addElement(task.owner);
        }
    }

    // writeRecord borrowed a board entry for the block; it is given back.
    public static void releaseWidget(Block block) {
        block.board = null;
    }

    // Kind 164 stages its set-up in states[1] (1..4); stage 5 holds it while a placement dialog
    // is open.
    public static void setTarget(byte stage, Node node) {
        node.states[1] = stage;
    }

    // A board target is set when it has a cell (setTarget(Node[]) clears it to -1, -1).
    public static boolean isValid(Palette target) {
        return target != null && target.column != -1 && target.row != -1;
    }
