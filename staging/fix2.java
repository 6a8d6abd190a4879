    // ---- fix2: methods called in CityRules.java 4933..5863 that nobody wrote ----

    // The focus (root.slots[4]) has moved from previous to current (linkNeighbours); depthDiff is
    // current's depth minus previous's depth, both counted up to the top. The deeper chain is
    // first brought to the other's depth, then both are walked up together to their common
    // ancestor (null when they share none). Every ancestor of the new focus up to and including
    // that one gets -124 from it, so a list on the way selects the row that holds the focus
    // (handleMessage/handleKey -124); the old and the new focus are repainted.
    public static void insertAt(Node previous, Node current, int depthDiff) {
        Node oldNode = previous;
        Node newNode = current;
        for (int i = depthDiff; i > 0 && newNode != null; i--) {
            newNode = newNode.getParent();
        }
        for (int i = depthDiff; i < 0 && oldNode != null; i++) {
            oldNode = oldNode.getParent();
        }
        while (oldNode != newNode) {
            oldNode = oldNode.getParent();
            newNode = newNode.getParent();
        }
        Node common = oldNode;
        if (previous != null) {
            invalidate(previous);
        }
        if (current == null) {
            return;
        }
        invalidate(current);
        for (Node node = current; node != common; node = node.getParent()) {
            Node parent = node.getParent();
            if (parent == null) {
                break;
            }
            sendMessage(current, -124, 0, parent);
        }
    }

    // updateTile, kind 129: a locked building went while the task is of kind 14. The task's owner
    // (the kind-129 task node) is set running (active), so advanceTask ticks its child again and
    // does not pause it at the next month.
    public static void activateItem(Item item) {
        if (item != null && item.owner != null) {
            item.owner.active = 1;
        }
    }

    // createItem -27/-28: key is the property name "MG_BUYURI_<x>" / "MG_CATURI_<x>". Its value
    // is the link; without one nothing happens and false is returned (the caller then gives the
    // -53 message). The link is kept in the MIDlet's url/hasUrl, which quitApp opens with
    // platformRequest before notifyDestroyed; with quit the game quits at once. root is the app
    // root that quitApp also works on (CityRules.root).
    public static boolean requestPlatform(Resource key, boolean quit, Node root) {
        Resource link = getAppProperty(key);
        if (!isNonEmptyString(link) || city == null) {
            return false;
        }
        city.url = toAsciiString(link);
        city.hasUrl = true;
        if (quit) {
            quitApp(city);
        }
        return true;
    }

    // createItem: the link could not be opened. The message id (-53) is raised on the app's
    // action object, like the other events -47..-55 (post); no item node is built here, so the
    // caller gets none (null), as for ids it does not handle.
    public static Node createMessage(int id, Action action) {
        post(id, action);
        return null;
    }

    // refreshLayout: the first row of a list (rows in slots[4], count counters[1] > 0). The bar
    // is aligned to its position, and the span from its top to the last row's far edge is what
    // must fit in the bar.
    public static Node getViewport(Node list) {
        return getItemAt(0, list);
    }

    // computeScore stats 5 and 6 of a view (kind 193): the stat summed over the three planet
    // entries (slots[3]); the planet whose index is that of the current entry (slots[2]) is read
    // from the current entry instead, as computeScore does for stats 7 and 8.
    public static int getStatTotal(byte stat, Node view) {
        int total = 0;
        Node current = (Node) view.slots[2];
        for (int i = 0; i < 3; i++) {
            Node planet;
            if (current != null && i == getIndex(current)) {
                planet = current;
            } else {
                planet = ((Node[]) view.slots[3])[i];
            }
            total += getStat(stat, planet);
        }
        return total;
    }
