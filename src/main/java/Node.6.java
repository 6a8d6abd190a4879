import java.io.InputStream;

// A node whose behaviour is picked by its kind: key handling, slot setup and
// release, and the constructors for the different kinds.
public class Node {
    public short flag;
    public int[] counters;
    public short active;
    public short[] states;
    public short kind;
    public Object[] slots;

    public boolean checkKey(int key) {
        switch (kind) {
            case 59:
                {
                    int shouldClose = 0;
                    // Key -35 only asks for the panel to close when the locale cannot be resolved;
                    // other keys never close it.
                    if (key == -35) {
                        if (!CityRules.resolveLocale()) {
                            shouldClose = 1;
                        } else {
                            shouldClose = 0;
                        }
                    }
                    boolean handled;
                    if (CityRules.isIdAllowed(key)) {
                        handled = true;
                    } else {
                        handled = false;
                    }
                    // The panel is looked up even when nothing will be closed, so slots[10] and
                    // its slots[9] on the root must exist whenever this kind gets a key.
                    Node panel = (Node) ((Node) CityRules.getRoot().slots[10]).slots[9];
                    if (shouldClose != 0) {
                        CityRules.closePanel(1, false, panel);
                    }
                    return handled;
                }
            case 79:
                {
                    int commandHandled;
                    if ((Command) slots[11] != null && ((Command) slots[11]).checkKey(key)) {
                        commandHandled = 1;
                    } else {
                        commandHandled = 0;
                    }
                    // A key counts as handled when either the command in slots[11] or the id check
                    // accepts it.
                    if (commandHandled == 0 && !CityRules.isIdAllowed(key)) {
                        return false;
                    }
                    return true;
                }
            case 91:
            case 94:
            case 105:
            case 116:
            case 124:
                return CityRules.isIdAllowed(key);
            case 131:
                {
                    boolean handled = false;
                    Node first = (Node) CityRules.getEntry(5, (Node) slots[4]);
                    Node second = (Node) CityRules.getEntry(6, (Node) slots[4]);
                    // A key of 0 never takes this branch, even when a child's params[10] byte is
                    // also 0, so an unset code cannot fire the event.
                    if (key != 0 && (key == -32 || key == (byte) first.states[10] || key == (byte) second.states[10])) {
                        Resource target = (Resource) ((Node) ((Node) CityRules.getRoot().slots[10]).slots[13]).slots[0];
                        // slots[11] holds a Node array here, and the index comes from values[2] of
                        // the node in slots[13], so that value must stay within the array.
                        CityRules.copyResource((Resource) ((Node[]) slots[11])[((Node) slots[13]).counters[2]].slots[1], target);
                        // The follow-up check only runs while slots[12] reports a positive count
                        // in values[1]; otherwise handled stays false after the event.
                        if (((Node) slots[12]).counters[1] > 0) {
                            // The child's params[10] is truncated to a byte before the check,
                            // matching how the keys were compared above.
                            if (CityRules.isIdAllowed((byte) CityRules.getChildAt(((Node) slots[12]).counters[2], (Node) slots[12]).states[10])) {
                                handled = true;
                            } else {
                                handled = false;
                            }
                        }
                    } else if (CityRules.isIdAllowed(key)) {
                        handled = true;
                    } else {
                        handled = false;
                    }
                    return handled;
                }
            case 154:
                {
                    boolean handled;
                    if (CityRules.isIdAllowed(key)) {
                        handled = true;
                    } else {
                        handled = false;
                    }
                    // For keys -35 and -36 the answer comes from key -56 alone, overriding the
                    // check on the key itself.
                    if (key == -35 || key == -36) {
                        if (CityRules.isIdAllowed(-56)) {
                            handled = true;
                        } else {
                            handled = false;
                        }
                    }
                    return handled;
                }
            case 158:
                {
                    int firstHandled;
                    if ((Command) slots[13] != null && ((Command) slots[13]).checkKey(key)) {
                        firstHandled = 1;
                    } else {
                        firstHandled = 0;
                    }
                    int secondHandled;
                    // The three commands in slots 13, 14 and 15 are tried in order; a later one
                    // gets the key only if every earlier one declined it or is null.
                    if (firstHandled == 0 && ((Command) slots[14] == null || !((Command) slots[14]).checkKey(key))) {
                        secondHandled = 0;
                    } else {
                        secondHandled = 1;
                    }
                    boolean handled;
                    if (secondHandled == 0 && ((Command) slots[15] == null || !((Command) slots[15]).checkKey(key))) {
                        handled = false;
                    } else {
                        handled = true;
                    }
                    boolean result = handled;
                    // The built-in key actions 2 and 4 through 7 only run when no command took the
                    // key.
                    if (!handled) {
                        switch (key) {
                            case 2:
                                {
                                    CityRules.acquireLock(this);
                                    byte level = CityRules.getNextLevel(false, (Node) slots[9]);
                                    // Level 2 skips the counter decrement. Level 0 decrements
                                    // counter 5, and every other level decrements counter 4.
                                    if (level != 2) {
                                        int counter;
                                        if (level == 0) {
                                            counter = 5;
                                        } else {
                                            counter = 4;
                                        }
                                        CityRules.decrementCounter(counter, this);
                                    }
                                    CityRules.setFlags(false, false, false, this);
                                    break;
                                }
                            case 4:
                                CityRules.acquireLock(this);
                                CityRules.accumulateCost((byte) 0, this);
                                break;
                            case 5:
                                {
                                    CityRules.acquireLock(this);
                                    Node owner = (Node) slots[9];
                                    Palette palette = CityRules.getPalette((Node) owner.slots[4]);
                                    Cell template = palette.template;
                                    // The template is written back unchanged, and the palette's
                                    // size is copied from it before the state becomes 2.
                                    palette.template = template;
                                    palette.width = template.width;
                                    palette.height = template.height;
                                    palette.state = 2;
                                    CityRules.setTarget((byte) 5, (Node) owner.slots[6]);
                                    CityRules.openDialog((byte) 0, null, this);
                                    break;
                                }
                            case 6:
                                {
                                    Node task = (Node) ((Node) slots[9]).slots[3];
                                    // The task is marked inactive while it is advanced in 2000
                                    // steps until it has a value, and then marked active again. If
                                    // hasValue never turns true, this loop never ends.
                                    task.active = 0;
                                    CityRules.resetCounter(false, task);
                                    while (!CityRules.hasValue(task)) {
                                        CityRules.advanceTask(2000, task);
                                    }
                                    task.active = 1;
                                    break;
                                }
                            case 7:
                                CityRules.acquireLock(this);
                                // Slot 1 is released unless values[1] is 24, and values[3] becomes
                                // 6 in either case.
                                if (24 != counters[1]) {
                                    CityRules.release((Node) slots[1]);
                                }
                                counters[3] = 6;
                                CityRules.setActive(true, (Node) ((Node) CityRules.getRoot().slots[10]).slots[6]);
                                flag = 1;
                                break;
                            default:
                                // Any other key falls back to the node's own readiness. This
                                // result, not the command result, then decides what happens.
                                result = CityRules.isBusy(this);
                                break;
                        }
                    }
                    // The view is refreshed for every key, whether handled or not, before the
                    // return value is worked out.
                    CityRules.refreshView(this);
                    if (!result && !CityRules.isIdAllowed(key)) {
                        return false;
                    }
                    return true;
                }
            case 172:
                {
                    boolean handled;
                    if (CityRules.isIdAllowed(key)) {
                        handled = true;
                    } else {
                        handled = false;
                    }
                    // Keys from -90 to -64 inclusive that nothing else took reset the root and set
                    // the preview height from the key's mapped code.
                    if (!handled && key <= -64 && key >= -90) {
                        Node root = CityRules.getRoot();
                        CityRules.resetAll(root);
                        short height = (short) CityRules.mapCode(key);
                        CityRules.setPreviewHeight(height);
                        CityRules.setPreviewHeight(height);
                        if (CityRules.isIdAllowed(-56)) {
                            handled = true;
                        } else {
                            handled = false;
                        }
                    }
                    return handled;
                }
            case 188:
                {
                    int handled = 0;
                    // Key 11 picks the tile under the cursor and answers with a key code for the action.
                    if (key == 11) {
                        Node widget = CityRules.getCurrentWidget();
                        Node board = CityRules.getTileX(CityRules.getCurrentWidget());
                        Action action = (Action) ((Node) CityRules.getRoot().slots[10]).slots[11];
                        int refresh = 1;
                        handled = 1;
                        int index = CityRules.getIndexOf(counters[7], board);
                        // A board for which isSix holds always answers -48 without the range or
                        // occupancy checks.
                        if (CityRules.isSix(board)) {
                            widget.counters[0] = index;
                            CityRules.handleKey(-48, action);
                        } else if (CityRules.isInRange(index, board) && !((boolean[]) board.slots[1])[index]) {
                            widget.counters[0] = index;
                            int status = CityRules.getStatusCode(widget);
                            if (CityRules.isReady()) {
                                // -50 is sent when the status is this tile and slots[0] has no
                                // flag for it. Any other unflagged status except 9 sends 8, and
                                // everything else sends -48.
                                if (status == index && !((boolean[]) board.slots[0])[status]) {
                                    CityRules.handleKey(-50, action);
                                } else if (status != 9 && !((boolean[]) board.slots[0])[status]) {
                                    CityRules.handleKey(8, action);
                                } else {
                                    CityRules.handleKey(-48, action);
                                }
                            } else {
                                CityRules.handleKey(-48, action);
                            }
                        } else {
                            CityRules.closePanel(1, false, (Node) ((Node) CityRules.getRoot().slots[10]).slots[9]);
                            refresh = 0;
                        }
                        if (refresh != 0) {
                            CityRules.resetAll(CityRules.getRoot());
                        }
                    }
                    if (handled == 0 && !CityRules.isIdAllowed(key)) {
                        return false;
                    }
                    return true;
                }
            default:
                if (CityRules.isIdAllowed(key)) {
                    return true;
                }
                return false;
        }
    }

    public void releaseSlots() {
        switch (kind) {
            case 7:
            case 41:
            case 100:
            case 103:
            case 126:
            case 128:
            case 149:
                // These kinds hold nothing to release and return straight away.
                return;
            case 26:
            case 154:
                CityRules.resetSize(this);
                CityRules.setActive(false, (Node) slots[12]);
                return;
            case 56:
            case 90:
            case 119:
            case 132:
            case 157:
            case 181:
                {
                    Node child = (Node) slots[9];
                    // Only a child of kind 118 gets its subviews updated; these kinds skip
                    // resetSize altogether.
                    if (child.kind != 118) {
                        return;
                    }
                    CityRules.updateSubviews(child);
                    return;
                }
            case 131:
                CityRules.resetSize(this);
                CityRules.setFocusedItem(null, (Node) ((Node) slots[9]).slots[2]);
                return;
            case 188:
                // Each of slots 22, 24 and 23 is unlinked by clearing its slot 0 and setting
                // values[0] to -1 before the size reset, so a stale link cannot remain.
                if ((Node) slots[22] != null) {
                    Node slot = (Node) slots[22];
                    slot.slots[0] = null;
                    slot.counters[0] = -1;
                }
                if ((Node) slots[24] != null) {
                    Node slot = (Node) slots[24];
                    slot.slots[0] = null;
                    slot.counters[0] = -1;
                }
                if ((Node) slots[23] != null) {
                    Node slot = (Node) slots[23];
                    slot.slots[0] = null;
                    slot.counters[0] = -1;
                }
                CityRules.resetSize(this);
                return;
            default:
                CityRules.resetSize(this);
                return;
        }
    }

    public void prepareSlot() {
        switch(this.kind) {
            case 79:
            case 91:
            case 94:
            case 105:
            case 116:
            case 124:
            case 158:
            case 174:
                this.slots[1] = new Node(30);
                break;
            case 146:
                this.slots[1] = new Node((Node)this.slots[11], 175);
                break;
            case 154:
                this.slots[1] = new Node(84);
                break;
            default:
                this.slots[1] = new Node(147);
        }

    }

    public boolean isActive() {
        switch (kind) {
            case 39:
                {
                    int hasCommands;
                    if (counters[0] > 0) {
                        hasCommands = 1;
                    } else {
                        hasCommands = 0;
                    }
                    boolean empty;
                    if (hasCommands == 0) {
                        empty = true;
                    } else {
                        empty = false;
                    }
                    boolean result = empty;
                    // A node with no commands counts as active. Otherwise it is active if any
                    // command in the first values[0] entries is active.
                    for (int index = 0; index < counters[0]; index++) {
                        result |= ((Command[]) slots[0])[index].isActive();
                    }
                    return result;
                }
            case 49:
                // Kind 49 is inactive only when params 8 and 9 are both 0 and the child in
                // slots[4] is inactive too.
                if (states[9] == 0 && states[8] == 0 && !((Node) slots[4]).isActive()) {
                    return false;
                }
                return true;
            case 79:
            case 87:
            case 91:
            case 94:
            case 105:
            case 108:
            case 113:
            case 116:
            case 122:
            case 124:
            case 125:
            case 138:
            case 162:
            case 164:
            case 171:
            case 174:
                return true;
            case 158:
                // Kind 158 is active only while slots[12] is null and the node in slots[17] is
                // active.
                if ((Command) slots[12] == null && ((Node) slots[17]).isActive()) {
                    return true;
                }
                return false;
            default:
                // By default a node is active when its flag is set and its level is not 5.
                if (active != 0 && CityRules.getLevel(this) != 5) {
                    return true;
                }
                return false;
        }
    }

    public void pause() {}

    public void setEnabled(boolean enabled) {
        CityRules.setDescriptor(enabled, (Node) slots[0]);
        CityRules.setActive(enabled, (Node) slots[0]);
    }

    public void updateRating() {
        // Rating slots 0 through 4 inclusive are compared with the cached copy in slots[2], so
        // that int array needs at least five entries.
        for (int slot = 0; slot <= 4; slot++) {
            int value = CityRules.lookupIndex((byte) slot, CityRules.getLocale(CityRules.getCurrentWidget()));
            // Only changed entries are pushed to the view and written back into the cache, so an
            // unchanged map costs no redraw.
            if (value != ((int[]) slots[2])[slot]) {
                Node view = (Node) slots[0];
                CityRules.setValue((Node[]) view.slots[8], (byte) slot, CityRules.lowerBound((Resource) view.slots[9], value));
                ((int[]) slots[2])[slot] = value;
            }
        }
        // Kind 171 shows a summary instead of the statistics, and the other kinds always show the
        // statistics.
        if (kind != 171) {
            CityRules.updateStatistics(this);
        } else {
            CityRules.updateSummary(this);
        }
        Node focus = CityRules.getFocus();
        // Parts are summed as 16.16 fixed point and rounded back to an integer.
        int base = (100 * CityRules.getCategoryWidth(CityRules.getOwner()) << 16) / 9;
        // Bonus is the focus bonus divided by 6, also kept in 16.16 so fractions survive until the
        // final rounding.
        int bonus = (CityRules.getBonus(focus) << 16) / 6;
        int adjusted = bonus;
        if (CityRules.hasBonus(focus) || CityRules.isRoot(focus)) {
            // 1092266 is about 16.667 in 16.16 (16.667 * 65536), so the extra adds roughly one
            // sixth of 100 to the rating.
            adjusted = bonus + 1092266;
        }
        // Adding 32768 (0.5 in 16.16) before shifting right by 16 rounds to the nearest integer;
        // the << 16 >> 16 pair then keeps only the low 16 bits, sign-extended, so the result fits
        // a short.
        int rating = base + adjusted + 32768 >> 16 << 16 >> 16;
        // The rating is capped at 100 from above only; a negative sum is not raised.
        if (rating > 100) {
            rating = 100;
        }
        // The progress view is only touched when the rounded rating changes, and values[0] caches
        // the last value sent.
        if (rating != counters[0]) {
            CityRules.setProgress(rating, (Node) slots[0]);
            counters[0] = rating;
        }
    }

    public Node(int x, int y, int width, int height, int style, int type) {
        switch(type) {
            case 132:
                CityRules.initType((short)132, 24, 8, 12, this);
                CityRules.setup(x, y, width, height, style, this);
                break;
            case 26:
                CityRules.initType((short)26, 13, 0, 11, this);
                CityRules.setup(x, y, width, height, style, this);
                break;
            case 181:
                CityRules.initType((short)181, 24, 8, 11, this);
                CityRules.setup(x, y, width, height, style, this);
                break;
            case 119:
                CityRules.initType((short)119, 29, 8, 11, this);
                CityRules.setup(x, y, width, height, style, this);
                break;
            // Any type not listed becomes kind 154 and starts inactive.
            default:
                CityRules.initType((short)154, 13, 0, 11, this);
                CityRules.setup(x, y, width, height, style, this);
                this.active = 0;
                break;
        }
    }

    public void applyToChild() {
        ((Node) slots[0]).update();
    }

    public void tickChildren() {
        if (kind != 39) {
            ((Node) slots[0]).tickChildren();
            return;
        }
        // Kind 39 forwards the tick to each of its values[0] commands; every other kind ticks the
        // single child in slots[0].
        for (int index = 0; index < counters[0]; index++) {
            ((Command[]) slots[0])[index].tickChildren();
        }
    }

    public void prepareAndRate() {
        ((Node) slots[0]).execute();
        CityRules.setVisible(false, this);
        counters[1] = 3000;
        CityRules.prepare(this);
        updateRating();
    }

    public boolean acceptsPair(int first, int second) {
        int index = 0;

        while(true) {
            // Only the first values[0] commands are asked; the first one that accepts the pair
            // ends the search, and none gives false.
            if (index >= counters[0]) {
                return false;
            }

            if (((Command[]) slots[0])[index].advance(first, second)) {
                return true;
            }

            ++index;
        }
    }

    public boolean isReady() {
        // A null slot 0 is treated as not ready, so the drawable check is never reached with null.
        return (Node) slots[0] != null && CityRules.isDrawable((Node) slots[0]);
    }

    public void refresh() {
        CityRules.redraw((Node) slots[0]);
    }

    public Node(byte size, boolean flag, int type) {
        switch(type) {
            default: {
                CityRules.initType((short) 41, 14, 9, 2, this);
                CityRules.setupGrid(size, flag, 4948119, this);
                break;
            }
            case 100: {
                CityRules.initType((short) 100, 20, 9, 3, this);
                CityRules.setupGrid(size, flag, 4980888, this);
                // Kind 100 replaces its slots 14, 17 and 19 with new ten-entry Node arrays after
                // the grid setup.
                slots[14] = null;
                slots[19] = null;
                slots[17] = null;
                slots[14] = new Node[10];
                slots[19] = new Node[10];
                slots[17] = new Node[10];
                counters[2] = 5;
            }
        }
    }

    public Node(Resource source, int type) {
        switch(type) {
            default: {
                CityRules.initType((short) 0, 3, 0, 0, this);
                slots[2] = null;
                Resource copy = new Resource(source, 0);
                slots[1] = copy;
                CityRules.register(this);
                break;
            }
            case 38: {
                CityRules.initType((short) 38, 3, 0, 5, this);
                slots[0] = new byte[4];
                Resource path = new Resource(0);
                slots[1] = path;
                Resource target = (Resource) slots[1];
                // The path is built as "." + source + "/", using byte codes 46 and 47.
                Resource joined = CityRules.duplicate(source, CityRules.appendBytes((byte) 47));
                CityRules.copyResource(CityRules.duplicate(CityRules.appendBytes((byte) 46), joined), target);
                CityRules.openResource(0, this);
                if ((InputStream) slots[2] != null) {
                    // 4096 is a default in values[1] and values[4], used until the two header ints
                    // have been read.
                    counters[1] = 4096;
                    counters[4] = counters[1];
                    int first = CityRules.readInt(this);
                    int second = CityRules.readInt(this);
                    // The two header ints take 8 bytes, so the read position in values[2] moves
                    // forward by 8.
                    counters[2] = counters[2] + 8;
                    // If the first header value is 0 or larger than the second, the second is used
                    // for both.
                    if (first == 0 || second < first) {
                        first = second;
                    }
                    counters[4] = first;
                    counters[1] = second;
                    counters[3] = first;
                    // After the header has been read, the stream is moved back to position 0.
                    CityRules.seekStream(0, this);
                }
            }
        }
    }

    public Node(int x, int y, int limit, int type) {
        // Types 91 and 105 keep their own kind; any other type becomes kind 94. All three store
        // the limit in values[6] and set values[5] to 1.
        if (type != 91) {
            if (type != 105) {
                CityRules.initType((short) 94, 8, 0, 8, this);
                CityRules.placeAt(x, y, this);
                counters[6] = limit;
                counters[5] = 1;
                return;
            }
            CityRules.initType((short) 105, 8, 0, 8, this);
            CityRules.placeAt(x, y, this);
            counters[6] = limit;
            counters[5] = 1;
            return;
        }
        CityRules.initType((short) 91, 8, 0, 8, this);
        CityRules.placeAt(x, y, this);
        counters[6] = limit;
        counters[5] = 1;
    }

    public Node(int x, int y, int limit, int minimum, int maximum, int current, int offset, int step) {
        CityRules.initType((short) 183, 11, 0, 12, this);
        CityRules.setSize(x, y, this);
        active = 1;
        counters[11] = limit;
        counters[8] = minimum;
        counters[9] = maximum;
        counters[6] = offset;
        counters[10] = current;
        counters[7] = step;
        Node toggle = new Node(true, true);
        slots[10] = toggle;
        CityRules.attach((Node) slots[10], this);
        Node box = new Node(false, 118);
        slots[9] = box;
        CityRules.attach((Node) slots[9], this);
    }

    public Node(boolean first, boolean second, boolean third) {
        CityRules.initType((short) 128, 12, 10, 2, this);
        CityRules.setStyle(4718736, this);
        slots[10] = null;
        slots[10] = new Node[8];
        states[7] = (short) (first ? 1 : 0);
        states[8] = (short) (second ? 1 : 0);
        states[9] = (short) (third ? 1 : 0);
    }

    public Node(int x, int y, boolean flag) {
        CityRules.initType((short) 188, 30, 4, 8, this);
        CityRules.setPosition(x, y, this);
        slots[16] = null;
        slots[15] = null;
        slots[10] = null;
        slots[27] = null;
        slots[28] = null;
        slots[17] = null;
        Node box = new Node(false, 118);
        slots[11] = box;
        Node child = new Node(190);
        slots[12] = child;
        Node toggle = new Node(true, true);
        slots[19] = toggle;
        slots[16] = new Resource[3];
        slots[15] = new Picture[3];
        slots[10] = new byte[12][];
        slots[27] = new int[3];
        slots[28] = new int[3];
        states[1] = (short) (flag ? 1 : 0);
        states[2] = 1;
        counters[7] = 0;
        slots[17] = new Resource[3];
        CityRules.attach((Node) slots[19], this);
        CityRules.attach((Node) slots[11], this);
        CityRules.attach((Node) slots[12], this);
    }

    public Node(int column, int row, Cell template) {
        CityRules.initType((short) 117, 4, 0, 6, this);
        slots[3] = null;
        counters[3] = column;
        counters[4] = row;
        counters[1] = -1;
        counters[2] = -1;
        // The cell array holds two ints per tile of a size-by-size template.
        int[] cells = new int[CityRules.getSize(template) * CityRules.getSize(template) * 2];
        slots[3] = cells;
        slots[1] = template;
    }

    public Node(short first, short second, byte modeValue, byte activeValue) {
        CityRules.initType((short) 63, 1, 2, 0, this);
        states[0] = first;
        states[1] = second;
        flag = modeValue;
        this.active = activeValue;
    }

    public Node(boolean enabled, int type) {
        if (type != 112) {
            CityRules.initType((short) 118, 7, 0, 0, this);
            CityRules.setupBox(enabled, this);
            return;
        }
        CityRules.initType((short) 112, 7, 11, 4, this);
        CityRules.setupToggle(enabled, this);
    }

    public Node(Surface surface, int type) {
        CityRules.initType((short) 62, 4, 7, 1, this);
        slots[2] = null;
        slots[3] = null;
        Palette palette = CityRules.createSettings();
        slots[1] = palette;
        slots[0] = surface;
        slots[2] = new short[64];
        slots[3] = new short[64];

        for (int row = 0; row < 8; row++) {
            for (int column = 0; column < 8; column++) {
                short[] xOffsets = (short[]) slots[2];
                // Cells are stored row by row, eight to a row, so row 1, column 2 is cell 10.
                int cell = row * 8 + column;
                // The offsets come from row * -8 + column * 4 for x and row * -2 + column * -8 for
                // y. For example, row 1, column 2 gives x = 0 and y = -18.
                xOffsets[cell] = (short) (-row * 8 - -column * 4);
                ((short[]) slots[3])[cell] = (short) (-row * 2 + -column * 8);
            }
        }

        states[4] = 0;
        states[5] = 0;
        states[6] = 0;
        states[3] = 0;
        states[0] = 0;
        states[1] = 0;
        states[2] = 0;
        active = 0;
    }

    public Node(boolean enabled, boolean modeFlag) {
        CityRules.initType((short) 95, 9, 0, 2, this);
        slots[3] = null;
        active = (short) (enabled ? 1 : 0);
        flag = (short) (modeFlag ? 1 : 0);
        counters[1] = 0;
    }

    public Node(int value, byte modeValue) {
        CityRules.initType((short) 57, 2, 0, 2, this);
        flag = modeValue;
        counters[1] = value;
    }

    public Node(Resource title, Resource subtitle, Resource caption, Resource label, Resource detail, Surface surface, int type) {
        CityRules.initType((short) 77, 4, 0, 0, this);
        Resource titleCopy = new Resource(title, 0);
        slots[1] = titleCopy;
        // The subtitle and label copies are made but not kept; only the title, detail and caption
        // copies are stored.
        new Resource(subtitle, 0);
        Resource detailCopy = new Resource(detail, 0);
        slots[2] = detailCopy;
        new Resource(label, 0);
        Resource captionCopy = new Resource(caption, 0);
        slots[3] = captionCopy;
        slots[0] = surface;
    }

    public Node(Resource first, Resource second, int type) {
        CityRules.initType((short) 76, 2, 0, 1, this);
        Resource firstCopy = new Resource(first, 0);
        slots[1] = firstCopy;
        Resource secondCopy = new Resource(second, 0);
        slots[0] = secondCopy;
    }

    public Node(int column, int row, int duration, Cell template) {
        CityRules.initType((short) 40, 3, 0, 5, this);
        counters[2] = column;
        counters[3] = row;
        counters[1] = duration;
        slots[1] = template;
        byte templateType = template.type;
        // Template types 5 and 6 start with values[0] set to the full duration. Type 6 also starts
        // active, with values[4] set to 350.
        if (templateType == 5) {
            flag = 1;
            counters[0] = counters[1];
            return;
        }
        if (templateType == 6) {
            flag = 1;
            active = 1;
            counters[0] = counters[1];
            counters[4] = 350;
        }
    }

    public Node(Resource text, byte style, int value) {
        CityRules.initType((short) 11, 3, 0, 4, this);
        CityRules.loadRecord(text, style, value, true, this);
    }
}
