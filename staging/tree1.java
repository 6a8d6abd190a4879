    public static Node getRoot() {
        return root;
    }

    // The current city is the kind-108 progress node of the app state (root.slots[10].slots[5]):
    // slots[0] stats (187), [1] view (193), [3] task (129), [4] map (71), [5] Node(35), [6] Node(164).
    public static Node getCity() {
        return (Node) ((Node) getRoot().slots[10]).slots[5];
    }

    // The kind-129 task node of a city: counters[2] is the turn counter, it can be paused.
    public static Node getCity(Node city) {
        return (Node) city.slots[3];
    }

    // The kind-129 task node of the current city of this root (counters[0] money, counters[2] tier,
    // slots[3] the stored Item).
    public static Node getCityData(Node root) {
        return (Node) ((Node) ((Node) root.slots[10]).slots[5]).slots[3];
    }

    // The stats node (kind 187) of the current city of this root; it owns the map objects.
    public static Node getWorld(Node root) {
        return (Node) ((Node) ((Node) root.slots[10]).slots[5]).slots[0];
    }

    // The screen the player works on is the current city node.
    public static Node getActiveRoot() {
        return getCity();
    }

    // First child of a container (sibling chain through slots[0]); for a city, its task node.
    public static Node getFirstChild(Node node) {
        return (Node) node.slots[3];
    }

    // Kind 129 keeps its info node (kind 27) in slots[0].
    public static Node getInfo(Node task) {
        return (Node) task.slots[0];
    }

    public static Node getParent(Node node) {
        return node.getParent();
    }

    // The city's view node (kind 193): its slots[2] is the current kind-155 entry.
    public static Node getStack(Node city) {
        return (Node) city.slots[1];
    }

    // The widget added under the city (kind 108 slots[2]).
    public static Node getHeader(Node city) {
        return (Node) city.slots[2];
    }

    // The two Blocks of a kind-129 task are slots[1] (first) and slots[2].
    public static Block blockOf(Node task) {
        return (Block) task.slots[1];
    }

    // The kind-155 entry that holds the stats and flags.
    public static Node getParentNode(Node node) {
        switch (node.kind) {
            case 155:
                return node;
            case 193:
                return (Node) node.slots[2];
            case 108:
                return getParentNode((Node) node.slots[1]);
            case 86:
            case 120:
                // A scrolling list: its content is the first child.
                return getFirstChild(node);
            default:
                // Anything else (the player, a task, a building) belongs to the current city's entry.
                return getParentNode(getCity());
        }
    }

    // Widget containers keep their children in a chain: slots[3] is the last added (drawn first),
    // each child's slots[0] points to the one added before it, slots[2] is the first added, and a
    // child's slots[1] is its parent. A null parent only takes the child out of its old parent.
    public static void addChild(Node parent, Node child) {
        Node old = child.getParent();
        if (old != null && old != parent && hasChildChain(old)) {
            unlinkNode(child, old);
        }
        child.slots[1] = parent;
        if (parent != null && old != parent && hasChildChain(parent)) {
            child.slots[0] = (Node) parent.slots[3];
            parent.slots[3] = child;
            if ((Node) parent.slots[2] == null) {
                parent.slots[2] = child;
            }
            computeBounds(child);
        }
    }

    // A widget container has a position (states[0..2]) and the child chain in slots[2..3].
    private static boolean hasChildChain(Node node) {
        return node.states.length >= 3 && node.slots.length > 3;
    }

    // The child whose slots[0] link points at node (the one added right after it), or null.
    public static Node getNeighbor(Node node, Node parent) {
        for (Node child = (Node) parent.slots[3]; child != null; child = (Node) child.slots[0]) {
            if ((Node) child.slots[0] == node) {
                return child;
            }
        }
        return null;
    }

    // Takes the node out of its parent's child chain.
    public static void detach(Node node) {
        addChild(null, node);
    }

    // Takes child out from under owner, if it is still there.
    public static void detach(Node owner, Node child) {
        if (child.getParent() == owner) {
            addChild(null, child);
        }
    }

    // Removes the cell from the depth-sorted list in list.slots[0] (the inverse of insertSorted).
    public static void detach(Cell cell, Node list) {
        ListNode prev = null;
        for (ListNode entry = (ListNode) list.slots[0]; entry != null; entry = entry.next) {
            if (entry.cell == cell) {
                if (prev == null) {
                    list.slots[0] = entry.next;
                } else {
                    prev.next = entry.next;
                }
                return;
            }
            prev = entry;
        }
    }

    // Puts the content part of a scrolling list under the list.
    public static void attachContent(Node content, Node list) {
        if (content.getParent() != list) {
            addChild(list, content);
        }
    }

    // Puts node under parent and parent under container (a label and its row).
    public static void attachNode(Node parent, Node node, Node container) {
        if (node.getParent() != parent) {
            addChild(parent, node);
        }
        if (parent.getParent() != container) {
            addChild(container, parent);
        }
        computeBounds(parent);
    }

    // Shows a spawned node on the root widget.
    public static void attachNode(Node node) {
        addChild((Node) getRoot().slots[6], node);
    }

    // Links target to its source; a null source unlinks it.
    public static void bind(Node source, Node target) {
        target.slots[1] = source;
    }

    // Links a child view or overlay to its owner.
    public static void bindAction(Node owner, Node child) {
        addChild(owner, child);
    }

    // Header buttons: the list node they page through goes in the button's slots[2].
    public static void bindNext(Node button, Node list) {
        button.slots[2] = list;
        button.counters[0] = 1;
    }

    public static void bindPrevious(Node button, Node list) {
        button.slots[2] = list;
        button.counters[0] = -1;
    }

    public static void disposeNode(Node node) {
        node.dispose();
    }

    // Base set-up of a widget (and re-showing it later): visible, and its area marked for redraw
    // once it hangs in the tree. Only slots[0..1] and states[0..2] exist on every widget kind.
    public static void activate(Node node) {
        node.flag = 1;
        if (node.slots.length > 1 && node.slots[1] instanceof Node && node.states.length >= 3) {
            computeBounds(node);
        }
    }

    // A kind-155 entry's id, and for a planet node its index.
    public static int getIndex(Node node) {
        return node.counters[0];
    }

    // The node whose stats seed a new entry: the player.
    public static Node getCreator() {
        return player();
    }

    // Kind 193 runs its current entry (slots[2]).
    public static Node getBar(Node view) {
        return (Node) view.slots[2];
    }

    public static int getVariant(Node node) {
        return node.flag;
    }

    // Deferred groups wait in the Vector of currentNode.slots[4] until they are registered.
    public static boolean hasLink(Node node) {
        return ((java.util.Vector) currentNode.slots[4]).contains(node);
    }

    public static Object elementAt(int index, Node list) {
        return ((java.util.Vector) list.slots[0]).elementAt(index);
    }

    // Element i of a collection node: a Vector or an array in slots[0] (or an array in slots[1]),
    // else the i-th child widget.
    public static Object getChildAt(int index, Node node) {
        if (node.slots.length > 0 && node.slots[0] instanceof java.util.Vector) {
            return ((java.util.Vector) node.slots[0]).elementAt(index);
        }
        if (node.slots.length > 0 && node.slots[0] instanceof Object[]) {
            return ((Object[]) node.slots[0])[index];
        }
        if (node.slots.length > 1 && node.slots[1] instanceof Object[]) {
            return ((Object[]) node.slots[1])[index];
        }
        return getChild(index, node);
    }

    // The slot of a progress node's unlock flags that belongs to its current level.
    public static int indexOf(Node progress) {
        return progress.counters[0];
    }

    // Planet number -> index into the unlock flags of progress.slots[0].
    public static int indexOfPlanet(int planet, Node progress) {
        return planet % ((boolean[]) progress.slots[0]).length;
    }

    // The active node is the shared global node (static position 16).
    public static Node getActiveNode() {
        return currentNode;
    }

    // The widget on top of the current screen stack.
    public static Node getCurrentWidget() {
        return getCurrentTop();
    }

    // The city is shared, not cloned, by the nodes that keep it.
    public static Node copyNode(Node node) {
        return node;
    }

    // Moves the kind-18 node of a kind-49 view on by dt.
    public static void advanceNode(int dt, Node node) {
        node.update(0, dt);
    }

    // The inventory of a city is its task node.
    public static Node getInventory(Node city) {
        return getFirstChild(city);
    }

    // Iterator nodes: slots[0] the kind-42 map (Cell[] in slots[1], count in flag), slots[1] the
    // filter, counters[0] the position.
    public static boolean hasMore(Node iterator) {
        return iterator.counters[0] < ((Node) iterator.slots[0]).flag;
    }

    public static void advanceUntilMatch(Node iterator) {
        Node map = (Node) iterator.slots[0];
        Cell[] cells = (Cell[]) map.slots[1];
        do {
            iterator.counters[0]++;
        } while (iterator.counters[0] < map.flag && !cellPassesFilter(iterator.slots[1], cells[iterator.counters[0]]));
    }

    // A Condition filter selects cells of its type (kind 0 takes every cell).
    private static boolean cellPassesFilter(Object filter, Cell cell) {
        if (cell == null) {
            return false;
        }
        if (filter instanceof Condition) {
            Condition condition = (Condition) filter;
            return condition.kind == 0 || cell.type == condition.kind;
        }
        return true;
    }

    // Kind 23: empties its container (slots[1]) and shows the three new toggles of slots[2],
    // which are put into the container afterwards.
    public static void initChildren(Node group) {
        Node container = (Node) group.slots[1];
        if (container != null) {
            while ((Node) container.slots[3] != null) {
                addChild(null, (Node) container.slots[3]);
            }
        }
        Node[] toggles = (Node[]) group.slots[2];
        for (int i = 0; i < toggles.length; i++) {
            if (toggles[i] != null) {
                activate(toggles[i]);
            }
        }
    }

    // Kind 95: enables the toggles and commands of its kind-23 group.
    public static void enableAllAts(Node node) {
        Node group = (Node) node.slots[1];
        Node[] commands = (Node[]) group.slots[0];
        Node[] toggles = (Node[]) group.slots[2];
        for (int i = 0; i < 3; i++) {
            if (toggles[i] != null) {
                toggles[i].setEnabled(true);
            }
            if (commands[i] != null) {
                commands[i].setEnabled(true);
            }
        }
    }

    // Kind 113 keeps an int list in slots[1] with its length in counters[2]: make room for more.
    public static void expandNode(Node node) {
        int[] old = (int[]) node.slots[1];
        if (node.counters[2] >= old.length) {
            int[] grown = new int[old.length * 2 + 1];
            System.arraycopy(old, 0, grown, 0, old.length);
            node.slots[1] = grown;
        }
    }

    // ---- part 2 (second helper) ----

    // Kind 129's box at root.slots[10].slots[2] (kind 31) is the tool in use: flag is the tool
    // (action) id, 10 = none, and slots[0] marks the actions already started (tryStartAction).
    public static Node getCurrentTool() {
        return (Node) ((Node) getRoot().slots[10]).slots[2];
    }

    // The city node that attachEffect tests a type against: its stats (slots[0], the per-type
    // tables) and, through getLocale, its entry's unlock flags.
    public static Node getTarget() {
        return getCity();
    }

    // The id list of a type table node (a Resource int list in slots[0]); attachEffect counts it
    // and then reads its values one by one.
    public static Object getEntries(Node node) {
        return node.slots[0];
    }

    // The pool of ids that countMatches consumes: the city's id list (stats slots[0]).
    public static Resource getAction(Node city) {
        return (Resource) getEntries(getStats(city));
    }

    // The saves of the app state (root.slots[10].slots[3], the two kind-98 containers), as
    // checkTrigger passes them to setTarget.
    public static Node[] defaultTarget() {
        return (Node[]) ((Node) getRoot().slots[10]).slots[3];
    }

    // Element i of a container's child array (slots[0]); for a kind-98 save, its section i.
    public static Node getChildFrom(int index, Node node) {
        Node[] children = (Node[]) node.slots[0];
        if (index < 0 || index >= children.length) {
            return null;
        }
        return children[index];
    }

    // The entry's level index (0..2, counters[0]) is the class the screens pick their ids by.
    public static int classifyTarget(Node entry) {
        return entry.counters[0];
    }

    // The session values that getOpcodeValue returns for opcodes 0 (the board) and 19 (the slot).
    public static int getCode(Palette session) {
        return session.code;
    }

    public static int getCode(Node slot) {
        return slot.counters[2];
    }

    // Kind 63 keeps its id in states[0]; other nodes answer with the first child of slots[5].
    public static short getId(Node node) {
        return getFirstValue(node);
    }

    // Index of a tile widget's item into a progress node's done flags (slots[1], 9 = 3 levels
    // x 3 items): the level is counters[0].
    public static int getIndexOf(int item, Node progress) {
        return progress.counters[0] * 3 + item;
    }

    // The level count of an entry: its kind-142 node (slots[6]) is seeded from the creator's
    // stat 2, 8 once the creator is complete.
    public static int getQuantity(Node entry) {
        return ((Node) entry.slots[6]).counters[0];
    }

    // An entry shows the extra row when one of its four effect slots (slots[10]) is set.
    public static boolean hasExtra(Node entry) {
        int[] effects = (int[]) entry.slots[10];
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != 0) {
                return true;
            }
        }
        return false;
    }

    // The older sibling of a widget in its parent's chain (slots[0]), or null.
    public static Node getSibling(Node node) {
        if (node == null || node.slots.length == 0 || !(node.slots[0] instanceof Node)) {
            return null;
        }
        return (Node) node.slots[0];
    }

    // The event log of a task (kind 129 slots[4], the kind-81 node addEntry fills) is what the
    // status label of kind 158 shows.
    public static Object getSummary(Node calendar) {
        return calendar.slots[4];
    }

    // The first selectable item of a list (items in slots[4], count in counters[1]); the mirror of
    // findSelectable, which looks from the end.
    public static Node findActive(Node list) {
        Node[] items = (Node[]) list.slots[4];
        for (int i = 0; i < list.counters[1]; i++) {
            if (isSelectable(items[i])) {
                return items[i];
            }
        }
        return list.counters[1] > 0 ? items[0] : null;
    }

    // The flag read after a track's target and property (kinds 170, 186) switches the track on.
    public static void findMatching(boolean enabled, Node track) {
        track.flag = (short) (enabled ? 1 : 0);
    }

    // Field id of the node's current record (the attribute table that getSizeAttribute and
    // getCodeAttribute read).
    public static int getAttribute(int id, Node node) {
        return getTileByte(id, node);
    }

    // Kind 172: a slot number is clamped to the rows of its list (slots[8], count counters[1]).
    public static int clampIndex(int index, Node screen) {
        int count = ((Node) screen.slots[8]).counters[1];
        if (index >= count) {
            index = count - 1;
        }
        if (index < 0) {
            index = 0;
        }
        return index;
    }

    // A screen's children are built once every node attached to it (slots[2], counters[0] of
    // them, see attachChild2) is loaded.
    public static boolean areChildrenBuilt(Node node) {
        Node[] children = (Node[]) node.slots[2];
        for (int i = 0; i < node.counters[0]; i++) {
            if (children[i] != null && !isPure(children[i])) {
                return false;
            }
        }
        return true;
    }

    // The city answers a select key once it has finished loading (active 3) and its task clock
    // is not paused.
    public static boolean canDo(Node city) {
        return (byte) city.active == 3 && !isPaused(getCity(city));
    }

    // A cell of the entry covers the tile; an empty tile is selected instead (command -45).
    public static boolean canInteractAt(int x, int y, Node entry) {
        return isInBounds(x, y) && findItem(x, y, entry) != null;
    }

    // The building of the entry (the kind-155 cell node) whose anchor is exactly (x, y).
    public static Cell buildingAt(int x, int y, Node entry) {
        for (ListNode slot = (ListNode) ((Node) entry.slots[8]).slots[0]; slot != null; slot = slot.next) {
            if (slot.cell.x == x && slot.cell.y == y) {
                return slot.cell;
            }
        }
        return null;
    }

    // Takes the cell covering (x, y) off the entry (the inverse of createEntry/updateArea): out of
    // the bucket (slots[2]), the locked list (slots[7]) and the map list (slots[8]); updateTile
    // then frees its size-by-size square on the map. size is that cell's size, as the callers pass.
    public static void applyPair(int x, int y, int size, Node entry) {
        Cell cell = findItem(x, y, entry);
        if (cell == null) {
            return;
        }
        // removeItem and detach leave a list alone when the cell is not in it.
        Node bucket = (Node) entry.slots[2];
        if (bucket != null && bucket.kind == 42) {
            removeItem(cell, bucket);
        }
        detach(cell, (Node) entry.slots[7]);
        detach(cell, (Node) entry.slots[8]);
        updateTile(cell, entry);
        ((Node) entry.slots[4]).flag = 1;
    }

    // Places a cell of the tool's kind at (x, y) of the city: into the entry's lists and bucket
    // (createEntry), its square into the map's occupancy bits and its tile into the map, as the
    // kind-164 set-up places the pre-built cells.
    public static void applyMove(byte kind, int x, int y, Node city) {
        Node entry = getParentNode(city);
        Node map = (Node) city.slots[4];
        Cell cell = createEntry(kind, x, y, true, entry);
        addCellTo(cell, map);
        setTile(x, y, tileOf(cell), map);
    }

    // After a move the city's map view (kind 164 in slots[6]) is marked to be brought up to date,
    // as kind 175 marks it when its scroll ends.
    public static void getHalfDiff(Node city) {
        ((Node) city.slots[6]).flag = 1;
    }

    // Kind 158: ends the command of code 0 (slots[11]), as codes 3/11 of other kinds do.
    public static void cleanupNode(Node screen) {
        Command command = (Command) screen.slots[11];
        if (command != null) {
            removeListener(command, screen);
            command.dispose();
            screen.slots[11] = null;
        }
    }

    // Dispose of kind 158, step 1: its commands of slots[11], [13] and [15] (slots[12] and [14]
    // are released by the later steps). slots[9] is the shared city and stays.
    public static void clearRefs(Node screen) {
        for (int i = 11; i <= 15; i += 2) {
            Command command = (Command) screen.slots[i];
            if (command != null) {
                removeListener(command, screen);
                command.dispose();
                screen.slots[i] = null;
            }
        }
    }

    // Dispose of kind 158, step 2: the tool shown and the cached soft-key text ids go back to
    // their start values, so a reopened screen builds them again.
    public static void clearSpecial(Node screen) {
        screen.states[1] = 0;
        screen.counters[7] = -1;
        screen.counters[8] = -1;
    }

    // Empties a kind-129 block before resetBlock sets it up again: its state and values, its
    // texts, content and cell. The board, owner and parent stay.
    public static void clearBlock(Block block) {
        block.kind = 0;
        block.state = 0;
        block.index = 0;
        if (block.values != null) {
            for (int i = 0; i < block.values.length; i++) {
                block.values[i] = 0;
            }
        }
        block.primary = null;
        block.secondary = null;
        block.content = null;
        block.next = null;
    }

    // Kind 95: the active and flag states set on it since its group (slots[1], kind 23) was built
    // go into the group and its first two toggles, as the kind-95 build does.
    public static void applyPending(Node node) {
        Node group = (Node) node.slots[1];
        if (group == null) {
            return;
        }
        group.active = node.active;
        group.flag = node.flag;
        Node[] toggles = (Node[]) group.slots[2];
        if (toggles[0] != null) {
            setChecked(node.active != 0, toggles[0]);
        }
        if (toggles[1] != null) {
            setChecked(node.flag != 0, toggles[1]);
        }
    }

    // Sound settings (kind 189): the stored level (states[0]) becomes the level in use
    // (states[1]) and is set on the players of the channels (Config.handle is the sound node,
    // its slots[0].slots[2] the Player, its states[1] its own level, as updatePlayer uses them).
    public static void applySettings(Node settings) {
        settings.states[1] = settings.states[0];
        Config[] channels = (Config[]) settings.slots[1];
        acquireLock();
        for (int i = 0; i < channels.length; i++) {
            Node sound = channels[i] != null ? channels[i].handle : null;
            if (sound == null || (Node) sound.slots[0] == null) {
                continue;
            }
            try {
                javax.microedition.media.Player player = (javax.microedition.media.Player) ((Node) sound.slots[0]).slots[2];
                if (player != null) {
                    javax.microedition.media.control.VolumeControl volume =
                            (javax.microedition.media.control.VolumeControl) player.getControl("VolumeControl");
                    if (volume != null) {
                        volume.setLevel(sound.states[1] * 100 * settings.states[1] / 65025);
                    }
                }
            } catch (Throwable t) {
            }
        }
        decrementCounter();
    }

    // Kind 106 label: lays its text (slots[2]) out in lines at its width (states[2]) with its
    // font (slots[3]); the line count goes to counters[0] (readState puts a count from the text
    // there too), and the label is repainted.
    public static void buildChildren(Node label) {
        Resource text = (Resource) label.slots[2];
        Config font = (Config) label.slots[3];
        int lines = 1;
        if (text != null && text.bytes != null) {
            int length = stringLength(text.bytes);
            int width = label.states[2];
            int start = 0;
            for (int i = 0; i < length; i++) {
                if (text.bytes[i] == '\n') {
                    lines++;
                    start = i + 1;
                } else if (font != null && width > 0 && i > start
                        && measure(text, start, i + 1 - start, true, font) > width) {
                    // The character that does not fit starts the next line.
                    lines++;
                    start = i;
                }
            }
        }
        label.counters[0] = lines;
        computeBounds(label);
    }

    // One step of applyRecursive (which has no caller yet): target is moved into the space of the
    // view node, by the node's position less its scroll offset, as paintClipped translates.
    public static void apply(Node target, Node node) {
        if (node.states.length < 7 || target.states.length < 2) {
            return;
        }
        target.states[0] = (short) (target.states[0] + node.states[0] - node.states[5]);
        target.states[1] = (short) (target.states[1] + node.states[1] - node.states[6]);
    }

    // Action 2 of handleAction (no caller yet): the pending action of the node is dropped.
    public static void cancel(Node node) {
        if (node == null) {
            return;
        }
        node.active = 0;
        invalidate(node);
    }

    // Rates the current footprint at the cursor of a map node (evaluate(boolean, Node), which has
    // no caller yet): 1 when the shape fits there, 0 when it does not. Rotation and flag do not
    // change the test.
    public static byte evaluate(int shape, int rotation, boolean flag, Node map) {
        Palette board = boardOf(map);
        return (byte) (canFit((byte) shape, column(board), row(board), map) ? 1 : 0);
    }

    // Kind 158 dispose: its city (slots[9]) has changed when it is being loaded again (its load
    // stage in active is not yet 3, the done stage of kind 108).
    public static boolean hasChanged(Node city) {
        return (byte) city.active != 3;
    }

    // Ticks a unit takes for one move: its display travels from start to target at 4 pixels per
    // status tick (the longer axis counts), at least 1 so the caller can divide by it.
    public static int getSpeed(Building building) {
        Group group = building.group;
        int dx = group.targetX - group.startX;
        int dy = group.targetY - group.startY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int ticks = (dx > dy ? dx : dy) / 4;
        return ticks > 0 ? ticks : 1;
    }
