import java.util.Vector;

// A node of the scene graph; update(...) advances it by one frame according to its kind.
public class Node {

    public int[] counters;
    public short active;
    public short kind;
    public short[] states;
    public Object[] slots;
    public short flag;

    public void update(int tick, int dt) {
        switch (kind) {
            case 22:
            case 78:
            case 112:
                // states[8] runs a start delay. In 0 or 1, counters[3] counts down; once it
                // reaches dt or less, the state becomes 2 and falls through so this same frame's
                // dt is subtracted below.
                switch ((byte) states[8]) {
                    case 0:
                    case 1:
                        if (counters[3] <= dt) {
                            states[8] = 2;
                            break;
                        }
                        counters[3] = counters[3] - dt;
                        return;
                    case 2:
                        break;
                    default:
                        return;
                }
                counters[3] = counters[3] - dt;
                // Spawns once per period (counters[2]) until the timer is positive again, so a
                // large dt catches up several spawns in one frame. counters[2] must be positive or
                // this loop never ends.
                while (counters[3] <= 0) {
                    CityRules.spawn(counters[0], counters[1], this);
                    counters[3] = counters[3] + counters[2];
                    // Only kind 22 attaches and starts the node in slots[6], and states[9] makes
                    // that happen once, on the first spawn.
                    if (kind != 22 || (Node) slots[6] == null || states[9] != 0) {
                        continue;
                    }
                    Node attached = (Node) slots[6];
                    CityRules.attachNode(attached);
                    CityRules.startNode(attached);
                    states[9] = 1;
                }
                return;
            case 23:
                CityRules.prepareGroup(this);
                // Assumes the array in slots[0] holds at least three non-null nodes.
                for (int index = 0; index < 3; index++) {
                    ((Node[]) slots[0])[index].update(tick, dt);
                }
                return;
            case 26:
            case 51:
            case 59:
            case 69:
            case 75:
            case 92:
            case 96:
            case 115:
            case 131:
            case 146:
            case 154:
            case 161:
            case 165:
            case 172:
            case 178:
            case 183:
            case 188:
                CityRules.animate(this);
                return;
            case 30:
            case 84:
            case 130:
            case 134:
                ((Node) slots[4]).update(tick, dt);
                return;
            case 49: {
                if (CityRules.isLoaded((Node) slots[6])) {
                    CityRules.updateEntity(tick, dt, this);
                }
                if (states[10] != 0) {
                    CityRules.advanceNode(dt, (Node) slots[6]);
                    CityRules.stepMover(dt, (Viewport) slots[9]);
                    Node marker = (Node) slots[7];
                    int scrollX = CityRules.getOffsetX((Viewport) slots[9]);
                    int scrollY = CityRules.getOffsetY((Viewport) slots[9]);
                    Palette board = (Palette) marker.slots[1];
                    int column = CityRules.column(board);
                    int row = CityRules.row(board);
                    // Converts the board cell to screen coordinates. Each column moves 8 right and
                    // 2 down, and each row moves 4 left and 8 down. For example, column 10 and row
                    // 5 give baseX = 80 - 20 - scrollX - 56.
                    int baseX = column * 8 - row * 4 - scrollX - 56;
                    int baseY = column * 2 + row * 8 - scrollY - 141;
                    Surface sprites = (Surface) (Surface) marker.slots[0];
                    short[] offsetsX = (short[]) marker.slots[2];
                    short[] offsetsY = (short[]) marker.slots[3];
                    // cellSize is 1-based. The offset tables are read with row stride 8, so the
                    // cell size must be between 1 and 8.
                    int sizeIndex = CityRules.getSize(board) - 1;
                    short left = (short) (baseX + offsetsX[sizeIndex * 8 + 0] + CityRules.offsetX(2, sprites));
                    short top = (short) (baseY + offsetsY[sizeIndex * 8 + sizeIndex] + CityRules.offsetY(1, sprites));
                    // width and height are the right and bottom edges minus left and top, so they
                    // are extents, not coordinates.
                    short width = (short) (baseX + offsetsX[0 + sizeIndex] + CityRules.offsetX(0, sprites)
                            + sprites.frames[2] - left);
                    short height = (short) (baseY + offsetsY[0] + CityRules.offsetY(3, sprites)
                            + sprites.frames[27] - top);
                    marker.states[0] = left;
                    marker.states[1] = top;
                    marker.states[2] = width;
                    marker.active = height;
                    // states[4], [5], [6] and [3] keep the rectangle drawn last time. Both the old
                    // and the new rectangle are invalidated so the vacated area is redrawn, and
                    // then the old one is replaced.
                    if (marker.states[4] != marker.states[0] || marker.states[5] != marker.states[1]
                            || marker.states[6] != marker.states[2] || marker.states[3] != marker.active) {
                        CityRules.invalidate(marker.states[4], marker.states[5], marker.states[6], marker.states[3],
                                CityRules.surface);
                        CityRules.invalidate(marker.states[0], marker.states[1], marker.states[2], marker.active,
                                CityRules.surface);
                        marker.states[4] = marker.states[0];
                        marker.states[5] = marker.states[1];
                        marker.states[6] = marker.states[2];
                        marker.states[3] = marker.active;
                    }
                    if (1 == ((Palette) marker.slots[1]).mode) {
                        // blink the marker every 250 time units
                        marker.counters[0] = marker.counters[0] + dt;
                        // The counter is reset to 0 rather than reduced by 250, so any overshoot
                        // is dropped and the blink may drift slightly.
                        if (marker.counters[0] >= 250) {
                            marker.counters[0] = 0;
                            int blink;
                            if (marker.flag == 0) {
                                blink = 1;
                            } else {
                                blink = 0;
                            }
                            marker.flag = (short) blink;
                            CityRules.invalidate(marker.states[0], marker.states[1], marker.states[2], marker.active,
                                    CityRules.surface);
                        }
                    }
                    Node label = (Node) slots[12];
                    // Kind 185 labels advance through a different routine than other labels.
                    if (label.kind != 185) {
                        CityRules.advanceTimer(dt, label);
                    } else {
                        CityRules.advanceLabel(dt, label);
                    }
                    Node cityNode = (Node) CityRules.getCity().slots[4];
                    // The city node's flag is a one-shot signal. It is cleared before finish runs,
                    // so finish fires once per signal.
                    if (cityNode.flag != 0) {
                        cityNode.flag = 0;
                        CityRules.finish((Node) slots[13]);
                    }
                }
                // states[9] is cleared every frame, whether or not states[10] allowed the update
                // above.
                states[9] = 0;
                Node indicator = (Node) slots[11];
                boolean visible;
                // The indicator is shown only when states[7] is set and the node is ready, and it
                // is hidden otherwise.
                if (states[7] != 0 && isReady()) {
                    visible = true;
                } else {
                    visible = false;
                }
                CityRules.setVisible(visible, indicator);
                return;
            }
            case 50: {
                Node script = (Node) ((Node) slots[10]).slots[0];
                Node root = CityRules.getRoot();
                // counters[0] of the script indexes its step array. The ifs below are not
                // else-chained, so one frame can run several steps when nextStep returns the next
                // step number.
                int step = ((int[]) script.slots[0])[script.counters[0]];
                int current = step;
                if (step == 2) {
                    Node dialog = (Node) ((Node) root.slots[10]).slots[6];
                    // script.flag makes sure load() is called once before waiting for the dialog
                    // to finish loading over later frames.
                    if (script.flag == 0) {
                        dialog.load();
                        script.flag = 1;
                    }
                    if (CityRules.isLoaded(dialog)) {
                        CityRules.setVisible(true, dialog);
                        CityRules.nextStep(script);
                    }
                } else if (step == 4) {
                    Node[] saves = (Node[]) ((Node) root.slots[10]).slots[3];
                    CityRules.seekStream(0, saves[0]);
                    CityRules.seekStream(0, saves[1]);
                    Node first = saves[0];
                    Node second = saves[1];
                    // Keeps the save with the larger counters[1]. The other's resource is copied
                    // into it, slot 0 always ends up holding the kept save, and slot 1 is emptied.
                    if (second.counters[1] > first.counters[1]) {
                        CityRules.copyResource((Resource) first.slots[1], (Resource) second.slots[1]);
                        saves[0] = second;
                        saves[1] = null;
                    } else {
                        CityRules.copyResource((Resource) second.slots[1], (Resource) first.slots[1]);
                        saves[1] = null;
                    }
                    // Restores sections 3, 4 and 5 of the kept save into their menu nodes, in this
                    // order.
                    for (int part = 3; part < 6; part++) {
                        Node save = saves[0];
                        Node menus = CityRules.getRoot();
                        switch (part) {
                            case 3: {
                                Node target = (Node) ((Node) menus.slots[10]).slots[2];
                                Node section = CityRules.section(3, save);
                                if (CityRules.hasData(section)) {
                                    boolean enabled;
                                    // The reads and skips must follow the stored field order.
                                    // Values read without being used only advance the section
                                    // position before the two ints and the data loaded into the
                                    // target.
                                    if (CityRules.readValue(section) == 1) {
                                        enabled = true;
                                    } else {
                                        enabled = false;
                                    }
                                    CityRules.skipValue(section);
                                    CityRules.readValue(section);
                                    CityRules.readValue(section);
                                    CityRules.skipValue(section);
                                    CityRules.skipValue(section);
                                    CityRules.readValue(section);
                                    int settingA = CityRules.readInt(section);
                                    int settingB = CityRules.readInt(section);
                                    CityRules.readState(section, target);
                                    CityRules.setChecked(enabled,
                                            (Node) ((Node) CityRules.getRoot().slots[10]).slots[9]);
                                    CityRules.applySetting((short) settingA);
                                    CityRules.applyOption((short) settingB);
                                }
                                break;
                            }
                            case 4: {
                                Node target = (Node) ((Node) menus.slots[10]).slots[16];
                                CityRules.readState(CityRules.section(4, save), target);
                                break;
                            }
                            case 5: {
                                Node target = (Node) ((Node) menus.slots[10]).slots[5];
                                CityRules.readState(CityRules.section(5, save), target);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    current = CityRules.nextStep(script);
                }
                if (current == 5) {
                    short mode;
                    // A stored mode of 2 is replaced by the default mode. Modes 1 and 2, and the
                    // mode already in use, are never applied.
                    if ((mode = ((Node) ((Node) root.slots[10]).slots[8]).active) == 2) {
                        mode = CityRules.defaultMode();
                    }
                    if (mode != 2 && mode != 1 && mode != CityRules.getCurrentValue()) {
                        CityRules.applySetting(mode);
                    }
                    current = CityRules.nextStep(script);
                }
                if (current == 6) {
                    Node page = (Node) ((Node) root.slots[10]).slots[13];
                    if (script.flag == 0) {
                        page.load();
                        script.flag = 1;
                    }
                    if (CityRules.isLoaded(page)) {
                        page.execute();
                        current = CityRules.nextStep(script);
                    }
                }
                if (current == 7) {
                    // Step 7 posts event -55 once and moves on.
                    CityRules.post(-55, (Action) ((Node) root.slots[10]).slots[11]);
                    current = CityRules.nextStep(script);
                }
                // At step 8, this node is removed and the script reference is cleared, so this
                // branch ends the sequence.
                if (current == 8) {
                    CityRules.remove(this);
                    ((Node) slots[10]).slots[0] = null;
                }
                return;
            }
            case 58:
            case 64:
            case 85:
            case 144:
            case 153:
            case 184: {
                Node parent = getParent();
                // Without a parent, the size is left as is and the layout below uses the current
                // bounds.
                if (parent != null) {
                    short[] size = CityRules.makePair(CityRules.getWidth(parent), CityRules.getHeight(parent));
                    CityRules.resize(size[0], size[1], this);
                }
                short currentKind = kind;
                // Each kind derives its inner layout positions from its own bounds. Kind 153 only
                // sets states[6] and [5] (8 and 17 from the right edge), kind 85 sets both to
                // about the right edge, and the default case uses 4 and 8 pixel insets.
                if (currentKind != 153) {
                    if (currentKind != 58) {
                        if (currentKind != 64) {
                            if (currentKind != 85) {
                                short[] bounds = CityRules.getBounds(this);
                                short width = bounds[2];
                                short height = bounds[3];
                                states[12] = (short) (width - 4);
                                states[13] = (short) (width - 8);
                                states[5] = (short) (height - 4);
                                states[6] = (short) (width - 4);
                                states[8] = (short) (height - 4);
                                states[7] = (short) (width - 8);
                                states[9] = (short) (states[5] - 4);
                                states[10] = (short) (width - 4);
                                states[11] = (short) (states[8] - 4);
                                return;
                            }
                            short width = CityRules.getBounds(this)[2];
                            states[6] = (short) (width - 1);
                            states[5] = (short) (width - 1 + 1);
                            return;
                        }
                        short[] bounds = CityRules.getBounds(this);
                        short width = bounds[2];
                        short height = bounds[3];
                        // Kind 64 keeps a 4-pixel margin left and right and 9 top and bottom. For
                        // example, width 100 gives states[7]=92 and states[8]=96.
                        states[7] = (short) (width - 4 - 4);
                        states[6] = (short) (height - 9 - 9);
                        states[8] = (short) (4 + states[7]);
                        states[5] = (short) (9 + states[6]);
                        return;
                    }
                    short[] bounds = CityRules.getBounds(this);
                    short width = bounds[2];
                    short height = bounds[3];
                    // Kind 58 uses 10 and 20 pixel horizontal insets and leaves 48 at the bottom,
                    // with the second bottom edges 8 above those.
                    states[12] = (short) (width - 10);
                    states[13] = (short) (width - 20);
                    states[5] = (short) (height - 48);
                    states[6] = (short) (width - 10);
                    states[7] = (short) (width - 20);
                    states[8] = (short) (height - 48);
                    short firstBottom = (short) (states[5] - 8);
                    states[9] = firstBottom;
                    states[10] = (short) (width - 10);
                    short secondBottom = (short) (states[8] - 8);
                    states[11] = secondBottom;
                    return;
                }
                short right = (short) (CityRules.getBounds(this)[2] - 8);
                states[6] = right;
                short left = (short) (states[6] - 9);
                states[5] = left;
                return;
            }
            case 79: {
                // While the node in slots[14] is still advancing, the rest of the update,
                // including animate, is skipped for this frame.
                if (((Node) slots[14]).acceptsPair(tick, dt)) {
                    return;
                }
                Node cursor = (Node) slots[13];
                if (CityRules.updateBoard(dt, CityRules.boardOf((Node) ((Node) slots[8]).slots[4]))) {
                    CityRules.setEnabled(false, cursor);
                }
                // The cursor info is refreshed only when active is set or the cursor's states[7]
                // is set, and active is cleared afterwards.
                if (active != 0 || cursor.states[7] != 0) {
                    Palette board = CityRules.boardOf(cursor);
                    int column = CityRules.column(board);
                    int row = CityRules.row(board);
                    Node cells = CityRules.cellMap(CityRules.getCity());
                    Cell cell;
                    if (CityRules.hasCell(column, row, cells)) {
                        cell = CityRules.findItem(column, row, cells);
                    } else {
                        cell = null;
                    }
                    Cell selected = cell;
                    // slots[9] caches the cell last described, so the tip is rebuilt only when the
                    // cell under the cursor changes, including a change to no cell.
                    if (cell != (Cell) slots[9]) {
                        if (cell != null) {
                            Resource text = CityRules.resourceFor((Node) slots[12], cell.type);
                            int style;
                            if (CityRules.isAvailable(cell)) {
                                style = 0;
                            } else if (CityRules.isOwned(cell)) {
                                style = 1;
                            } else {
                                // The style chooses the template: 0 for a free cell, 1 for an
                                // owned one, 2 otherwise.
                                style = 2;
                            }
                            // Works on a new Resource built from the template, so the token
                            // replacements below do not touch the stored template.
                            Resource info = new Resource(((Resource[]) slots[10])[style], 0);
                            short level = selected.level;
                            int code = CityRules.offsetFor(selected.type, selected.variant);
                            // The two tokens are replaced in order, first with the level and then
                            // with the code, so their order in the template matters.
                            CityRules.appendNumber(info, (byte) 37, level);
                            CityRules.appendNumber(info, (byte) 37, code);
                            CityRules.showTip(text, info, cursor);
                        } else {
                            CityRules.showTip((Resource) null, (Resource) null, cursor);
                        }
                        slots[9] = selected;
                    }
                    if (CityRules.isBlocked(board)) {
                        CityRules.setIcon(33, this);
                    } else {
                        CityRules.setIcon(24, this);
                    }
                    active = 0;
                }
                CityRules.animate(this);
                return;
            }
            case 87: {
                Node root = CityRules.getRoot();
                Node dialog = (Node) ((Node) root.slots[10]).slots[6];
                // slots[3] is a closing screen that moves 5 -> 6 -> 2 -> 0. Its slots are released
                // at 5, the dialog is shown once it is done at 6, and it is detached and disposed
                // after its transition at 2.
                if ((Node) slots[3] != null) {
                    Node closing = (Node) slots[3];
                    Node remaining = closing;
                    if (CityRules.stateOf(closing) == 5) {
                        closing.releaseSlots();
                        CityRules.setState(6, closing);
                    }
                    if (CityRules.stateOf(closing) == 6 && CityRules.isDone(closing) && !CityRules.isVisible(dialog)) {
                        CityRules.setVisible(true, dialog);
                        CityRules.setState(2, closing);
                    } else if (CityRules.stateOf(closing) == 2 && CityRules.transitionDone(1, closing)) {
                        Node old = (Node) slots[3];
                        CityRules.attachTo(null, old);
                        old.dispose();
                        CityRules.setState(0, old);
                        old.slots[1] = null;
                        slots[3] = null;
                        remaining = null;
                    }
                    // A screen queued in slots[2] becomes the opening screen (slots[1]) only after
                    // the closing one is fully gone.
                    if (remaining == null && (Node) slots[2] != null) {
                        slots[1] = (Node) slots[2];
                        slots[2] = null;
                    }
                }
                if (CityRules.isActive(this)) {
                    int closingPending;
                    if ((Node) slots[3] != null) {
                        closingPending = 1;
                    } else {
                        closingPending = 0;
                    }
                    // The opening screen in slots[1] moves 0 -> 1 (loading) -> 2 (loaded) -> 3 ->
                    // 4 (attached and executed) -> 5, at which point it becomes the current screen
                    // in slots[0].
                    if (closingPending == 0) {
                        Node opening = (Node) slots[1];
                        if (CityRules.stateOf(opening) == 0) {
                            Node lockNode = (Node) ((Node) root.slots[10]).slots[4];
                            // The previous lock state is kept and restored at the end of this
                            // step, so a lock held by the caller survives.
                            boolean wasLocked = CityRules.setLocked(true, lockNode);
                            int changed = 0;
                            short mode = CityRules.getCurrentValue();
                            // The header is rebuilt only when the current mode differs from the
                            // one stored in its counters[0]. The panels are disposed first and
                            // reloaded when the buttons are recreated below.
                            if (((Node) slots[5]).counters[0] != mode) {
                                changed = 1;
                                ((Node) slots[5]).counters[0] = mode;
                            }
                            if (changed > 0) {
                                CityRules.clearSlots((Node) slots[5]);
                                Node header = (Node) slots[5];
                                Indicator[] panels = (Indicator[]) ((Node) CityRules.getRoot().slots[10]).slots[12];
                                for (int index = 0; index < 7; index++) {
                                    if (panels[index] != null) {
                                        panels[index].dispose();
                                    }
                                }
                                CityRules.fillSlots((Node[]) header.slots[0], 8, header);
                            }
                            Node[] buttons = (Node[]) ((Node) slots[5]).slots[0];
                            if (buttons[0] == null) {
                                buttons[0] = CityRules.lookupSlot(-2139586394);
                                buttons[1] = CityRules.lookupSlot(7307487);
                                Indicator[] panels = (Indicator[]) ((Node) CityRules.getRoot().slots[10]).slots[12];
                                for (int index = 0; index < 7; index++) {
                                    if (panels[index] != null) {
                                        panels[index].load();
                                    }
                                }
                            }
                            // Screens with flag 4 get no extra header buttons.
                            if (CityRules.hasFlag(4, opening)) {
                                CityRules.clearSlots((Node) slots[5]);
                            } else {
                                Node[] extras = (Node[]) ((Node) slots[5]).slots[1];
                                if (extras[0] == null) {
                                    extras[0] = CityRules.lookupSlot(65538);
                                    extras[1] = CityRules.lookupSlot(-2139258712);
                                    Node next = CityRules.lookupSlot(196614);
                                    CityRules.bindNext(next, (Node) ((Node) CityRules.getRoot().slots[10]).slots[9]);
                                    extras[2] = next;
                                    Node previous = CityRules.lookupSlot(131076);
                                    CityRules.bindPrevious(previous,
                                            (Node) ((Node) CityRules.getRoot().slots[10]).slots[9]);
                                    extras[3] = previous;
                                }
                            }
                            CityRules.setPage(0, opening);
                            Node modeNode = (Node) ((Node) CityRules.getRoot().slots[10]).slots[7];
                            // The mode follows the screen flags: flag 4 gives 1, otherwise flag 1
                            // gives 3, otherwise 2.
                            if (CityRules.hasFlag(4, opening)) {
                                CityRules.setMode(1, modeNode);
                            } else if (CityRules.hasFlag(1, opening)) {
                                CityRules.setMode(3, modeNode);
                            } else {
                                CityRules.setMode(2, modeNode);
                            }
                            opening.load();
                            CityRules.setState(1, opening);
                            CityRules.setLocked(wasLocked, lockNode);
                        }
                        if (CityRules.stateOf(opening) == 1 && CityRules.isLoaded(opening)) {
                            CityRules.setState(2, opening);
                        }
                        if (CityRules.stateOf(opening) == 2 && CityRules.transitionDone(0, opening)) {
                            CityRules.setState(3, opening);
                        } else if (CityRules.stateOf(opening) == 3) {
                            // Owner setup runs only the first time, and the owner is sized to the
                            // root's bounds.
                            if (opening.getOwner() == null) {
                                opening.prepareSlot();
                                Node owner = opening.getOwner();
                                CityRules.bindOwner(opening, owner);
                                CityRules.setRect(CityRules.getX(root), CityRules.getY(root),
                                        CityRules.getWidth(root), CityRules.getHeight(root), owner);
                                CityRules.open(opening);
                            }
                            CityRules.attachTo(CityRules.getRoot(), opening);
                            opening.execute();
                            Indicator[] panels = (Indicator[]) ((Node) CityRules.getRoot().slots[10]).slots[12];
                            for (int index = 0; index < 7; index++) {
                                if (panels[index] != null) {
                                    panels[index].execute();
                                }
                            }
                            CityRules.setVisible(false, dialog);
                            CityRules.setState(4, opening);
                            CityRules.focus(opening);
                        } else if (CityRules.stateOf(opening) == 4 && CityRules.isOpened(opening)) {
                            root.counters[1] = 0;
                            slots[0] = opening;
                            slots[1] = null;
                            CityRules.setState(5, opening);
                            // A pending screen in slots[2] receives a transfer instead of the
                            // per-kind reset below.
                            if ((Node) slots[2] != null) {
                                CityRules.transfer((Node) slots[2], opening, this);
                                slots[2] = null;
                            } else {
                                switch (opening.kind) {
                                    case 26:
                                    case 154:
                                        CityRules.restart(opening);
                                        CityRules.setVisible(true, (Node) opening.slots[12]);
                                        break;
                                    case 69:
                                    case 75:
                                    case 161:
                                    case 165:
                                    case 183:
                                        CityRules.rebuild(opening);
                                        CityRules.reload((Node) opening.slots[8]);
                                        break;
                                    case 79:
                                    case 124:
                                        CityRules.reload((Node) opening.slots[1]);
                                        break;
                                    case 91:
                                    case 94:
                                    case 105:
                                    case 116:
                                    case 174:
                                        CityRules.reload((Node) opening.slots[1]);
                                        break;
                                    case 96:
                                        CityRules.rebuild(opening);
                                        break;
                                    case 131:
                                        CityRules.restart(opening);
                                        if (((Node) opening.slots[12]).counters[1] <= 0) {
                                            CityRules.reload((Node) opening.slots[13]);
                                        }
                                        opening.states[0] = 1;
                                        break;
                                    case 146:
                                        CityRules.restart(opening);
                                        CityRules.resetScroll(opening);
                                        CityRules.clearSelection((Node) ((Node) opening.slots[10]).slots[1]);
                                        break;
                                    case 158:
                                        CityRules.reload((Node) opening.slots[1]);
                                        opening.states[0] = 1;
                                        break;
                                    case 188:
                                        if (opening.states[0] == 0 && opening.states[3] == 0) {
                                            CityRules.restart(opening);
                                        }
                                        CityRules.restore(opening.counters[7], opening);
                                        break;
                                    default:
                                        CityRules.restart(opening);
                                        break;
                                }
                            }
                        }
                    }
                }
                // slots[4] is removed once this node is no longer busy.
                if (!CityRules.isBusy(this)) {
                    CityRules.remove((Node) slots[4]);
                }
                return;
            }
            case 91:
            case 94:
            case 105:
                counters[7] = counters[7] + dt;
                // Once counters[7] passes counters[6], slots[1] is removed and event -56 is sent.
                // This repeats every frame after that unless either value changes.
                if (counters[7] > counters[6]) {
                    CityRules.remove((Node) slots[1]);
                    sendEvent(-56);
                }
                return;
            case 99:
                CityRules.updateEntity(tick, dt, this);
                return;
            case 108:
                if (CityRules.isLoaded(this)) {
                    // active is a load stage: 0 builds the stats and map nodes, 1 builds the view
                    // and restores saved data, 2 opens everything and posts event -54, and 3 means
                    // done. Each stage returns so the next one runs in a later frame after load().
                    if ((byte) active == 0) {
                        Node player = CityRules.player();
                        if ((Node) slots[0] != null) {
                            Node session = CityRules.getSession();
                            // If the old node is the one the session still holds, it is handed
                            // over and slots[6] is marked instead of being disposed.
                            if ((Node) session.slots[1] != null
                                    && (Node) session.slots[1] == CityRules.getStats(CityRules.getCity())) {
                                ((Node) slots[6]).active = 1;
                                slots[0] = null;
                            } else {
                                ((Node) slots[0]).dispose();
                                slots[0] = null;
                            }
                        }
                        Node stats = new Node(CityRules.levelOf(player), 187);
                        slots[0] = stats;
                        if ((Node) slots[4] != null) {
                            Node session = CityRules.getSession();
                            if ((Node) session.slots[5] != null
                                    && (Node) session.slots[5] == (Node) CityRules.getCity().slots[4]) {
                                ((Node) slots[6]).active = 1;
                                slots[4] = null;
                            } else {
                                ((Node) slots[4]).dispose();
                                slots[4] = null;
                            }
                        }
                        Node map = new Node(CityRules.getValue(1, player), 71);
                        slots[4] = map;
                        load();
                        active = 1;
                        return;
                    }
                    if (1 == (byte) active) {
                        CityRules.open((Node) slots[0]);
                        if ((Node) slots[1] != null) {
                            ((Node) slots[1]).dispose();
                        }
                        slots[1] = null;
                        Node view = new Node((Node) slots[4], 193);
                        slots[1] = view;
                        if ((Node) slots[3] != null) {
                            ((Node) slots[3]).dispose();
                        }
                        slots[3] = null;
                        Node extra = new Node(129);
                        slots[3] = extra;
                        Node lastSave = CityRules.entryAt(5, (Node[]) ((Node) CityRules.getRoot().slots[10]).slots[3]);
                        // Save 5 is applied when flag is set or slots[5] is unlocked.
                        if (CityRules.hasData(lastSave) && (flag != 0 || CityRules.isUnlocked((Node) slots[5]))) {
                            CityRules.readState(lastSave, (Node) slots[3]);
                        }
                        Node viewNode = (Node) slots[1];
                        Node firstSave = CityRules.entryAt(1, (Node[]) ((Node) CityRules.getRoot().slots[10]).slots[3]);
                        if (CityRules.hasData(firstSave)) {
                            for (int index = 0; index < 3; index++) {
                                CityRules.readState(firstSave, false, ((Node[]) viewNode.slots[3])[index]);
                            }
                        }
                        // flag set applies save 0 to the current detail node. Otherwise a fresh
                        // detail node is built for the player's level.
                        if (flag != 0) {
                            Node current = (Node) slots[1];
                            CityRules.readState(
                                    CityRules.entryAt(0, (Node[]) ((Node) CityRules.getRoot().slots[10]).slots[3]), true,
                                    (Node) current.slots[2]);
                        } else {
                            CityRules.setHighlighted(false, (Node) slots[6]);
                            Node current = (Node) slots[1];
                            current.slots[2] = null;
                            Node detail = new Node(((Node[]) current.slots[3])[CityRules.levelOf(CityRules.player())],
                                    155);
                            current.slots[2] = detail;
                            CityRules.populate((Node) slots[1]);
                        }
                        CityRules.arrange((Node) slots[1]);
                        CityRules.open((Node) slots[4]);
                        Node target = (Node) slots[1];
                        Node cellList = CityRules.cellList();
                        int count = CityRules.countOf(cellList);
                        for (int index = 0; index < count; index++) {
                            Cell cell = ((Cell[]) cellList.slots[1])[index];
                            // A target of kind 42 takes cells through insertCell, and any other
                            // kind through placeCell.
                            if (target.kind != 42) {
                                CityRules.drawSprite(cell, target);
                            } else {
                                CityRules.addToBucket(cell, target);
                            }
                        }
                        load();
                        active = 2;
                        return;
                    }
                    if (2 == (byte) active) {
                        CityRules.open((Node) slots[3]);
                        CityRules.open((Node) slots[1]);
                        ((Node) slots[1]).execute();
                        Palette board = CityRules.boardOf((Node) slots[4]);
                        Node anchor = board.anchor;
                        CityRules.setPosition(anchor.counters[3], anchor.counters[4], board);
                        Node progress = (Node) slots[5];
                        int record;
                        if (flag == 0 && !CityRules.isUnlocked((Node) slots[5])) {
                            record = 1;
                        } else {
                            record = 0;
                        }
                        // The score is recorded only when neither the flag nor the unlock is set,
                        // and it is shown clamped to the range 0..99999.
                        if ((Node) progress.slots[2] != null && record != 0) {
                            ((boolean[]) progress.slots[0])[CityRules.indexOf(progress)] = false;
                            Node scores = (Node) ((Node) CityRules.getRoot().slots[10]).slots[5];
                            int value = CityRules.getValue(6, (Node) progress.slots[2]);
                            Node scoreLabel = (Node) scores.slots[3];
                            int clamped = value;
                            if (99999 < value) {
                                clamped = 99999;
                            }
                            int shown = clamped;
                            if (clamped < 0) {
                                shown = 0;
                            }
                            scoreLabel.counters[0] = shown;
                        }
                        if (flag != 0 && !CityRules.isChecked((Node) slots[6])) {
                            CityRules.centerOn(CityRules.boardOf((Node) ((Node) slots[1]).slots[1]));
                        }
                        // flag is consumed here, so the save-driven path runs once per load.
                        flag = 0;
                        ((Node) slots[3]).execute();
                        active = 3;
                        CityRules.remove((Node) slots[2]);
                        Node root = CityRules.getRoot();
                        CityRules.setVisible(false, (Node) ((Node) root.slots[10]).slots[6]);
                        CityRules.post(-54, (Action) ((Node) root.slots[10]).slots[11]);
                    }
                }
                return;
            case 113:
                counters[0] = counters[0] + dt;
                // Expires once 3000 time units have accumulated. The counter keeps growing
                // afterwards, so expire can be called again on later frames.
                if (counters[0] >= 3000) {
                    CityRules.expire(this);
                }
                return;
            case 116:
            case 124:
            case 174:
                CityRules.animate(this);
                return;
            case 122:
                if (CityRules.isLoaded((Node) slots[0])) {
                    int day = CityRules.dayOf(CityRules.getCalendar(CityRules.getCity()));
                    // The day, month and year are each pushed to the display only when they
                    // change. The month is counters[2] of the status modulo 12.
                    if (day != counters[0]) {
                        Node dayLabel = (Node) ((Node) slots[0]).slots[9];
                        CityRules.setText(CityRules.formatNumber2(day), dayLabel);
                        counters[0] = day;
                    }
                    Node status = CityRules.getCalendar(CityRules.getCity());
                    int month = status.counters[2] % 12;
                    int year = status.counters[1];
                    if (month != counters[2]) {
                        CityRules.setMonth(month, (Node) slots[0]);
                        counters[2] = month;
                    }
                    if (year != counters[1]) {
                        CityRules.setYear(year, (Node) slots[0]);
                        counters[1] = year;
                    }
                }
                return;
            case 132:
                // shake that fades out while counters[11] runs down
                if (counters[11] > 0) {
                    counters[11] = counters[11] - dt;
                    if (counters[11] > 0) {
                        // The shake amplitude shrinks linearly with the remaining time over 1500.
                        // For example, 750 left and a random 8 give an offset of 4.
                        CityRules.setOffset((short) (CityRules.randomRange(-8, 8) * counters[11] / 1500),
                                (short) (CityRules.randomRange(-8, 8) * counters[11] / 1500), (Node) slots[23]);
                        CityRules.setOffset((short) (CityRules.randomRange(-16, 0) * counters[11] / 1500),
                                (short) (CityRules.randomRange(-16, 0) * counters[11] / 1500), (Node) slots[22]);
                    } else {
                        // When the timer runs out, the node settles once. The counter then stays
                        // at or below 0, so this block is skipped afterwards.
                        CityRules.settle(this);
                    }
                    ((Node) slots[4]).refresh();
                }
                return;
            case 143:
                CityRules.updateEntity(tick, dt, this);
                // The timeout countdown runs only while states[8] is 0.
                if (states[8] == 0) {
                    counters[0] = counters[0] - dt;
                    if (counters[0] <= 0) {
                        CityRules.timeout(this);
                    }
                }
                // states[7] records whether the board update reported a stop this frame.
                states[7] = 0;
                if (CityRules.updateBoard(dt, (Palette) slots[13])) {
                    CityRules.setEnabled(false, this);
                    states[7] = 1;
                }
                if (CityRules.stepMover(dt, (Viewport) slots[11])) {
                    CityRules.setEnabled(false, this);
                    CityRules.finish(this);
                }
                return;
            case 147:
                states[8] = 0;
                return;
            case 158: {
                int step = dt;
                if (states[0] == 0) {
                    return;
                }
                // Caps the step at 500 so a long frame cannot skip timers or movement. For
                // example, dt 1200 advances by 500.
                if (dt > 500) {
                    step = 500;
                }
                if (counters[6] > 0) {
                    counters[6] = counters[6] - step;
                    if (counters[6] <= 0) {
                        CityRules.onTimeUp(this);
                    }
                }
                // An active command or a running slots[17] pauses this node and ends the frame
                // early.
                if ((Command) slots[12] != null && ((Command) slots[12]).advance(tick, step)) {
                    CityRules.setPaused(true, this);
                    return;
                }
                if (((Node) slots[17]).acceptsPair(tick, step)) {
                    CityRules.setPaused(true, this);
                    CityRules.hide((Node) slots[8]);
                    return;
                }
                ((Node) slots[8]).update(tick, step);
                Node status = CityRules.getCalendar(CityRules.getCity());
                Place place = CityRules.placeOf(CityRules.getCalendar(CityRules.getCity()));
                int busy;
                // Action handling is skipped while the status's states[0], read as a byte, is
                // anything other than -1.
                if ((byte) status.states[0] != -1) {
                    busy = 1;
                } else {
                    busy = 0;
                }
                if (busy == 0) {
                    byte placeKind = place.kind;
                    int ready;
                    if (placeKind != 19 && placeKind != 20 && placeKind != 28) {
                        if (placeKind != 13 && placeKind != 10 && placeKind != 0) {
                            ready = 1;
                        } else if (CityRules.isValid(CityRules.selection())) {
                            ready = 1;
                        } else {
                            ready = 0;
                        }
                    } else if (CityRules.isValid(CityRules.target())) {
                        ready = 1;
                    } else {
                        ready = 0;
                    }
                    if (ready != 0) {
                        if (CityRules.isMoving(status)) {
                            CityRules.stop(true, (Node) slots[8]);
                        }
                        byte statusType = CityRules.typeOf((Place) status.slots[3]);
                        // Status types 2, 8 and 25 close the screen instead of starting an action.
                        if (statusType != 2 && statusType != 8 && statusType != 25) {
                            if (CityRules.isEvent(status)) {
                                Command command = null;
                                switch (CityRules.typeOf(CityRules.placeOf(CityRules.getCalendar(CityRules.getCity())))) {
                                    case 3:
                                        command = new Command(this, 7);
                                        break;
                                    case 4:
                                    case 7:
                                    case 18:
                                    case 20:
                                    case 21:
                                    case 22:
                                    case 23:
                                    case 24:
                                    case 27:
                                    case 28:
                                        command = new Command(this, 9);
                                        break;
                                    case 9:
                                        command = new Command(this, 8);
                                        break;
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 13:
                                    case 14:
                                    case 15:
                                    case 16:
                                    case 17:
                                        command = new Command(this, 1);
                                        break;
                                    case 26:
                                        command = new Command(this, 4);
                                        break;
                                    default:
                                        break;
                                }
                                slots[14] = command;
                                CityRules.start((Command) slots[14], this);
                            } else if (CityRules.typeOf(place) == 5) {
                                CityRules.setStyle((byte) 3, (Node) ((Node) slots[9]).slots[6]);
                                CityRules.openDialog((byte) 1, null, this);
                            } else if (CityRules.typeOf(place) == 19) {
                                CityRules.setStyle((byte) 4, (Node) ((Node) slots[9]).slots[6]);
                                CityRules.openDialog((byte) 2, null, this);
                            }
                        } else {
                            CityRules.setFlags(false, true, true, this);
                        }
                        CityRules.markHandled(this);
                    }
                }
                Node hud = (Node) slots[9];
                Node current = CityRules.getCalendar(CityRules.getCity());
                if (CityRules.isEvent(current)) {
                    CityRules.clampBoard(CityRules.boardOf((Node) hud.slots[4]));
                } else if ((((Node) slots[17]).counters[0] <= 0 || CityRules.isFinished(current))
                        && !CityRules.checkStage((byte) states[1], this)) {
                    if (CityRules.isFinished(current)) {
                        ((Node) slots[8]).reset();
                        CityRules.setShown(false, (Node) hud.slots[3]);
                    }
                    CityRules.setPaused(false, this);
                    Node player = (Node) slots[8];
                    if (player.kind != 171) {
                        CityRules.play(player);
                    } else {
                        CityRules.replay(player);
                    }
                }
                // The place type is recorded before the tick so a change caused by the tick
                // refreshes the title.
                byte previousType = CityRules.typeOf(CityRules.placeOf(current));
                if (CityRules.tick(step, (Node) hud.slots[3])) {
                    ((Node) slots[8]).reset();
                }
                if (CityRules.typeOf(CityRules.placeOf(current)) != previousType) {
                    Node title = (Node) slots[10];
                    CityRules.setTitle(CityRules.titleOf(this), title);
                    CityRules.refreshTitle(this);
                }
                if (CityRules.updateBoard(step, CityRules.boardOf((Node) hud.slots[4]))) {
                    CityRules.setFlags(false, false, false, this);
                }
                if (CityRules.typeOf(CityRules.placeOf(current)) == 1) {
                    byte cellState;
                    if (CityRules.placeOf(current).kind != 5) {
                        cellState = 2;
                    } else {
                        Palette selection = CityRules.target();
                        if (selection.column != -1 && selection.row != -1) {
                            Node cells = CityRules.cellMap(CityRules.getCity());
                            cellState = CityRules.getLevel(CityRules.findItem(selection.column, selection.row, cells));
                        } else {
                            cellState = 2;
                        }
                    }
                    // The hint is shown once per stay on a type-1 place. active is the shown flag
                    // and is reset whenever the place type differs.
                    if (active == 0 && cellState != 2) {
                        int hint;
                        if (cellState == 0) {
                            hint = 5;
                        } else {
                            hint = 4;
                        }
                        CityRules.setHint(hint, this);
                        active = 1;
                    }
                } else {
                    active = 0;
                }
                CityRules.animate(this);
                return;
            }
            case 162: {
                Node animation = (Node) slots[2];
                animation.update(0, dt);
                // A counters[1] of -1 disables completion. Otherwise completion waits until the
                // frame is negative with counters[2] at or below 0, or until counters[2] reaches
                // counters[1] while frames remain.
                if (-1 != counters[1]) {
                    if (CityRules.currentFrame(animation) >= 0 || animation.counters[2] > 0) {
                        int stopped;
                        if (CityRules.currentFrame(animation) < 0) {
                            stopped = 1;
                        } else {
                            stopped = 0;
                        }
                        if (stopped != 0 || animation.counters[2] < counters[1]) {
                            return;
                        }
                    }
                    CityRules.complete(this);
                    if ((Node) slots[0] != null) {
                        ((Node) slots[0]).handleMessage(null, 1, counters[0]);
                    }
                }
                return;
            }
            case 164: {
                Node city = CityRules.getCity();
                short generated = active;
                Node stats = (Node) slots[1];
                Node map = (Node) slots[5];
                Node cells = (Node) slots[7];
                Node view = (Node) slots[4];
                Node overlay = (Node) slots[2];
                // states[1] stages the setup across frames: 1 picks or creates the nodes, 2 loads
                // and binds them, 3 waits for all five to load and then finishes setup, and 4
                // removes slots[3].
                switch ((byte) states[1]) {
                    case 1:
                        if (generated != 0) {
                            // A nonzero active means a new level 0..2 is generated instead of
                            // reusing the city's current nodes.
                            int level = CityRules.randomRange(0, 2);
                            Node newStats = new Node(level, 187);
                            slots[1] = newStats;
                            Node newMap = new Node(level, 71);
                            slots[5] = newMap;
                            Node newCells = new Node(level, (Node) slots[1], (Node) slots[5], false);
                            slots[7] = newCells;
                        } else {
                            Node currentStats = CityRules.getStats(CityRules.getCity());
                            slots[1] = currentStats;
                            slots[5] = (Node) city.slots[4];
                            Node currentCells = CityRules.cellMap(CityRules.getCity());
                            slots[7] = currentCells;
                        }
                        states[1] = 2;
                        return;
                    case 2:
                        if (generated != 0) {
                            stats.load();
                            cells.load();
                            map.load();
                        }
                        CityRules.attachMap(cells, overlay);
                        CityRules.setTiles(CityRules.tilesOf((Node) slots[7]), view);
                        states[1] = 3;
                        return;
                    case 3:
                        if (CityRules.isLoaded(map) && CityRules.isLoaded(cells) && CityRules.isLoaded(view)
                                && CityRules.isLoaded(overlay) && CityRules.isLoaded(stats)) {
                            if (generated != 0) {
                                CityRules.open(stats);
                                CityRules.open(cells);
                                cells.execute();
                                CityRules.bind((Node) slots[7], map);
                                int limit = CityRules.limitFor(CityRules.levelOf(stats));
                                // turn marked map tiles below the level limit into cells
                                for (int y = 83; y >= 19; y--) {
                                    for (int x = 107; x >= 33; x--) {
                                        short tile = CityRules.getCell(x, y, map);
                                        if ((tile & 0xff00) == 30976) {
                                            byte code = (byte) (tile & 0xff);
                                            if (code < limit) {
                                                Cell cell = CityRules.createEntry(code, x, y, false, cells);
                                                CityRules.addCellTo(cell, map);
                                                CityRules.setTile(x, y, CityRules.tileOf(cell), cells);
                                            }
                                        }
                                    }
                                }
                            } else {
                                Palette board = CityRules.defaultBoard();
                                int column = CityRules.column(board);
                                counters[1] = column;
                                int row = CityRules.row(board);
                                counters[2] = row;
                            }
                            Palette board = CityRules.boardOf(map);
                            // The target is the centre of the anchor cell, offset by half the cell
                            // size.
                            int half = CityRules.getSize(board) >> 1;
                            Node anchor = board.anchor;
                            board.targetX = CityRules.centerX(anchor) + half;
                            board.targetY = CityRules.centerY(anchor) + half;
                            board.path = null;
                            board.mode = 0;
                            CityRules.bind(stats, overlay);
                            CityRules.open(view);
                            Palette mapBoard = CityRules.boardOf(map);
                            Viewport viewport = (Viewport) slots[6];
                            CityRules.scrollTo(CityRules.column(mapBoard), CityRules.row(mapBoard), 1, true, true,
                                    false, viewport);
                            states[1] = 4;
                            return;
                        }
                        break;
                    case 4:
                        CityRules.remove((Node) slots[3]);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 171:
                // Counts down only while not paused, and stops once the time in counters[1] runs
                // out.
                if (!CityRules.isPaused(this)) {
                    counters[1] = counters[1] - dt;
                    if (counters[1] <= 0) {
                        CityRules.stop(true, this);
                    }
                }
                return;
            case 175:
                if (CityRules.isTracking(this, (Node) slots[6])) {
                    Node cityView = (Node) CityRules.getCity().slots[6];
                    int scrolling;
                    // Once the scroll reports it is done, flag 1 is set on the city view and the
                    // tracked node is removed and detached instead of updated.
                    if (CityRules.stepMover(dt, (Viewport) cityView.slots[6])) {
                        scrolling = 1;
                    } else {
                        cityView.flag = 1;
                        scrolling = 0;
                    }
                    if (scrolling != 0) {
                        int startValue = counters[1];
                        int endValue = counters[0];
                        Viewport viewport = (Viewport) CityRules.getSession().slots[6];
                        int span = viewport.position - viewport.limit;
                        int distance;
                        if (span < 0) {
                            distance = -span;
                        } else {
                            distance = span;
                        }
                        int total = distance;
                        int empty;
                        // A zero span would divide by zero, so progress is forced to 0 and the
                        // value stays at the start value.
                        if (distance == 0) {
                            empty = 1;
                        } else {
                            empty = 0;
                        }
                        // scroll progress as a 16.16 fixed-point ratio
                        int ratio;
                        if (empty == 0) {
                            int travelled = viewport.position - viewport.origin;
                            if (travelled < 0) {
                                travelled = -travelled;
                            }
                            // Progress is the distance travelled from the origin divided by the
                            // total span, in 16.16. For example, 25 of 100 travelled gives 16384
                            // (0.25).
                            ratio = (int) (((long) travelled << 16) / total);
                        } else {
                            ratio = 0;
                        }
                        // Blends the start value (counters[1]) toward the end value (counters[0])
                        // by the ratio. For example, start 200, end 400 and ratio 16384 give 150 +
                        // 100 = 250.
                        CityRules.setValue((int) ((long) (65536 - ratio) * startValue >> 16)
                                + (int) ((long) endValue * ratio >> 16), (Node) slots[6]);
                        CityRules.finish(this);
                    } else {
                        CityRules.remove((Node) slots[6]);
                        CityRules.detach(this, (Node) slots[6]);
                        CityRules.select((Node) slots[5]);
                    }
                }
                states[8] = 0;
                return;
            case 176: {
                int step = dt;
                if (!CityRules.isFrozen(this)) {
                    int normalSpeed;
                    // A speed of exactly 65536 is 1.0 in 16.16, so dt passes through unscaled and
                    // the stored fraction is left untouched.
                    if (counters[1] == 65536) {
                        normalSpeed = 1;
                    } else {
                        normalSpeed = 0;
                    }
                    if (normalSpeed == 0) {
                        // scale the step by counters[1] (16.16), keeping the fraction in counters[0]
                        int[] timing = counters;
                        // Scales dt by the 16.16 speed in counters[1] and adds the fraction
                        // carried from the last frame. The whole units become step and the new
                        // remainder goes back into counters[0], so slow speeds still add up over
                        // frames. For example, dt=3 at speed 0x8000 (0.5) gives 98304, which is a
                        // step of 1 with 32768 (half a unit) carried.
                        int scaled = (int) ((long) (dt << 16) * counters[1] >> 16) + counters[0];
                        timing[0] = scaled - ((step = scaled >> 16) << 16);
                    }
                    counters[2] = counters[2] + step;
                    int elapsed = counters[2];
                    // The size is taken before the loop. Children appended during this pass (index
                    // >= size) still get the elapsed time but a step of 0, so they do not advance
                    // in the frame they were added.
                    int size = ((Vector) slots[0]).size();
                    // size() is read again on every pass so newly appended children are still
                    // reached. Null entries are skipped here and compacted below.
                    for (int index = 0; index < ((Vector) slots[0]).size(); index++) {
                        Node child = (Node) ((Vector) slots[0]).elementAt(index);
                        if (child != null) {
                            if (index >= size) {
                                step = 0;
                            }
                            child.update(elapsed, step);
                        }
                    }
                }
                // A nonzero flag means some children were nulled out. Each hole is filled with the
                // last element and the tail is removed, so list order is not kept. A null in the
                // last position is just moved into the hole and found again on the next pass.
                if (flag != 0) {
                    Vector children = (Vector) slots[0];
                    while (true) {
                        int hole = children.indexOf(null);
                        if (hole == -1) {
                            break;
                        }
                        children.setElementAt((Node) children.elementAt(children.size() - 1), hole);
                        children.removeElementAt(children.size() - 1);
                    }
                    flag = 0;
                    return;
                }
                return;
            }
            case 186: {
                if ((Node) slots[0] == null) {
                    return;
                }
                short[] track = (short[]) slots[2];
                int[] values = (int[]) slots[1];
                int time = tick;
                short channels = track[1];
                short length = track[5];
                int[] buffer = CityRules.counters;
                if (length != 0) {
                    // Wraps time into [0, length), including negative ticks. For example, tick -5
                    // with length 100 gives 95. A length of 0 means the raw tick is used.
                    int wrapped = tick % length;
                    if (wrapped < 0) {
                        wrapped += length;
                    }
                    time = wrapped;
                }
                int key = CityRules.findIndex(time, track);
                // The buffer holds the current key in entries 0..3 and the next key in 4..7, so at
                // most four channels are interpolated.
                CityRules.readRow(key, buffer, 0, track);
                if (track[4] == 1) {
                    // interpolate linearly between this key frame and the next one
                    CityRules.readRow(key + 1, buffer, 4, track);
                    int frame = CityRules.wrapIndex(key, track);
                    int nextFrame = CityRules.wrapIndex(key + 1, track);
                    short startTime = track[7 + frame];
                    int endTime = track[7 + nextFrame];
                    // When the next key frame index is lower, the segment wraps from the last key
                    // to the first. The end time, and a time that has already wrapped, are pushed
                    // forward by one length so the span stays positive.
                    if (frame > nextFrame) {
                        if (time < endTime) {
                            time += length;
                        }
                        endTime += length;
                    }
                    int span = endTime - startTime;
                    // A zero span would divide by zero. The current key's values are then used
                    // unchanged.
                    if (span != 0) {
                        // Half the span is used to round the division to the nearest value. With
                        // span 10, a weighted value of 15 gives 2 and -15 gives -1, so halves go
                        // toward positive.
                        int half = span >> 1;
                        int rounding = half;
                        if (half < 0) {
                            rounding = -half;
                        }
                        for (int channel = 0; channel < channels; channel++) {
                            int weighted = (endTime - time) * buffer[channel] + (time - startTime) * buffer[4 + channel];
                            int offset;
                            if (weighted < 0) {
                                // Java integer division truncates toward zero, so negative sums
                                // get a smaller offset to keep the same rounding direction as
                                // positive ones.
                                offset = -rounding + 1;
                            } else {
                                offset = rounding;
                            }
                            buffer[channel] = (weighted + offset) / span;
                        }
                    }
                }
                for (int channel = 0; channel < channels; channel++) {
                    values[channel] = buffer[channel];
                }
                if ((Node) slots[0] == null) {
                    return;
                }
                // states[0] records that the initial apply (false) has run once for this target.
                if ((byte) states[0] == 0) {
                    CityRules.applyTrack(counters[0], false, this, (Node) slots[0]);
                    states[0] = 1;
                }
                int changed;
                // Entries 8..11 of the values array hold the last values applied. The track is
                // re-applied only when one of the first four differs. While active is 0, the apply
                // always happens once.
                if ((byte) active != 0) {
                    int index = 0;
                    while (true) {
                        if (index >= 4) {
                            changed = 0;
                            break;
                        }
                        if (((int[]) slots[1])[8 + index] != ((int[]) slots[1])[index]) {
                            changed = 1;
                            break;
                        }
                        index++;
                    }
                } else {
                    changed = 1;
                }
                if (changed != 0) {
                    CityRules.applyTrack(counters[0], true, this, (Node) slots[0]);
                    // Stores the values just applied so that the next frame can compare against
                    // them.
                    for (int index = 0; index < 4; index++) {
                        ((int[]) slots[1])[8 + index] = ((int[]) slots[1])[0 + index];
                    }
                    active = 1;
                }
                return;
            }
            default:
                return;
        }
    }
}
