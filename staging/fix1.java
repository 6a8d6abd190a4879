    // ---- fix1: methods the callers in CityRules.java lines 1-4505 need ----

    // Kind 56 entry row: an entry (kind 155) is shown with its quantity row when it still has
    // some of its limit left (the kind-142 counter that getQuantity reads).
    public static boolean isEntryAvailable(Node entry) {
        return entry != null && getQuantity(entry) > 0;
    }

    // An iterator over every cell of a kind-42 list: the list's own iterator node (slots[0]) is
    // reset with its unfiltered Condition (slots[4], code 0, kind 0 takes every cell), as
    // computeScore does; hasMore/nextItem then walk it.
    public static Node allCells(Node list) {
        attachView((Condition) list.slots[4], list, (Node) list.slots[0]);
        return (Node) list.slots[0];
    }

    // The second Block of a kind-129 task (slots[2], Block(0)); blockOf gives the first.
    public static Block secondBlock(Node task) {
        return (Block) task.slots[2];
    }

    // The item a menu condition offers for a code: the row of its action list (rows in slots[4],
    // count in counters[1]) whose code (states[10]) matches, or null when it has none.
    public static Node getChildOf(int code, Condition owner) {
        Node list = owner.action;
        if (list == null || list.slots.length <= 4 || !(list.slots[4] instanceof Node[])) {
            return null;
        }
        int index = findIndexOf(list, code);
        if (index < 0) {
            return null;
        }
        return getItemAt(index, list);
    }

    // A menu condition's list is laid out again after rows were linked into it, and its action
    // node is repainted.
    public static void refreshLayout(Node list, Node action) {
        if (list != null) {
            refreshLayout(list);
        }
        if (action != null) {
            invalidate(action);
        }
    }

    // The status step of the unit display (every 75 time units, updateInfoPanel(int, Node)):
    // each moving unit of a kind-159 node advances one step of progress, which the display turns
    // into its position; after getSpeed steps it stands on its target tile and stops.
    public static void updateStatus(Node units) {
        Building[] list = (Building[]) units.slots[0];
        for (int i = 0; i < units.counters[3]; i++) {
            Building unit = list[i];
            if (unit == null || !unit.moving) {
                continue;
            }
            if (unit.progress < getSpeed(unit)) {
                unit.progress++;
            } else {
                unit.progress = 0;
                unit.x = unit.targetX;
                unit.y = unit.targetY;
                unit.moving = false;
            }
        }
    }

    // A unit's overlay widget (building.overlay) follows the unit's drawn position; kind-2 groups
    // drop theirs instead (releaseWidget).
    public static void updateCounter(Group group) {
        Node overlay = group.building.overlay;
        if (overlay == null) {
            return;
        }
        setPosition((short) group.drawX, (short) group.drawY, overlay);
    }

    // Whether an item (a shop record) states a requirement of the shop type, read the way canPlace
    // checks it: type 11 the units it needs, type 10 a price once the item is ready, types 0..4
    // the base stat, other types the record byte; -127 means none.
    public static boolean hasRequirement(byte type, Node item) {
        if (type == 11) {
            return isNotMarker(item);
        }
        if (type == 10) {
            return isReady(item) && getTileByte(23, item) != -127;
        }
        if (type >= 0 && type <= 4) {
            return getBaseStat(type, item) != -127;
        }
        return getStatValue(type, item) != -127;
    }
