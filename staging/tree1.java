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
