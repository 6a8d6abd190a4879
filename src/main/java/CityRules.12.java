import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class CityRules {

    public static int getEntryValue(int index, Palette widget) {
        return ((Resource) CityRules.elementAt(0, (Node) widget.node.slots[0])).values[index];
    }

    private static int computePercent(Node entity) {
        int percent = 100;
        if ((byte) entity.flag != 4 && (byte) entity.flag != 5) {
            // States 4 and 5 always report 100. Otherwise the result is the city stat times 100
            // over capacity, so a zero capacity throws, and the value can exceed 100.
            percent = CityRules.getStats(CityRules.getCity()).counters[2] * 100 / CityRules.getCapacity(entity);
        }
        return percent;
    }

    private static boolean allChildrenReady(Node entity) {
        Node head = (Node) entity.slots[3];
        boolean ready;
        // A missing or not-ready head makes the result false without checking the children.
        if (head != null && isReady(head)) {
            ready = true;
        } else {
            ready = false;
        }
        // entity.ints[0] is the number of used slots in the refs[2] array.
        for (int index = 0; index < entity.counters[0] && ready; index++) {
            if (!isReady(((Node[]) entity.slots[2])[index])) {
                return false;
            }
        }
        return ready;
    }

    private static void replaceChild(int kind, int variant, Node entity) {
        // Any existing child is disposed before the slot is replaced, so at most one child is
        // held.
        if ((Node) entity.slots[2] != null) {
            ((Node) entity.slots[2]).dispose();
            entity.slots[2] = null;
        }
        // kind 9 leaves the slot empty
        if (kind != 9) {
            Node child = new Node(kind, (byte) variant);
            entity.slots[2] = child;
        }
    }

    public static void applyRecursive(Node target, Node node) {
        switch (node.kind) {
            case 26:
            case 51:
            case 59:
            case 69:
            case 75:
            case 79:
            case 91:
            case 92:
            case 94:
            case 96:
            case 105:
            case 115:
            case 116:
            case 124:
            case 131:
            case 146:
            case 154:
            case 158:
            case 161:
            case 165:
            case 172:
            case 174:
            case 178:
            case 183:
            case 188:
                // These types pass straight through to refs[1] without applying themselves. A null
                // link ends the walk.
                if ((Node) node.slots[1] != null) {
                    applyRecursive(target, (Node) node.slots[1]);
                }
                return;
            case 49:
            case 99:
            case 143:
                CityRules.apply(target, node);
                // These types apply themselves and then recurse into refs[5], which must be
                // non-null.
                applyRecursive(target, (Node) node.slots[5]);
                return;
            default:
                CityRules.apply(target, node);
                return;
        }
    }

    public static void releaseChildren(Node entity) {
        switch (entity.kind) {
            case 7:
            case 41:
            case 100:
            case 103:
            case 126:
            case 128:
            case 149:
                return;
            case 56:
            case 90:
            case 119:
            case 132:
            case 157:
            case 181:
                CityRules.release((Node) entity.slots[9]);
                return;
            default:
                for (int index = 0; index < entity.counters[0]; index++) {
                    CityRules.release(((Node[]) entity.slots[2])[index]);
                }
                return;
        }
    }

    public static void setEnabledState(boolean enabled, int choice, Command control) {
        // Choices 0 and 1 only record a pending phase 4 and do not change enablement.
        if (choice != 0 && choice != 1) {
            control.enabled = enabled;
            CityRules.setEnabled(enabled, control.target);
            control.refresh();
            if (enabled) {
                release(control.target);
                return;
            }
            // On disable, the target's refs[5] subtree is released and the slot is cleared so it
            // is not released twice.
            Node target = control.target;
            release((Node) target.slots[5]);
            target.slots[5] = null;
            return;
        }
        control.reset();
        control.phase = 4;
        control.choice = choice;
    }

    public static void setCurrentValue(short value) {
        ((Node) ((Node) CityRules.getRoot().slots[10]).slots[8]).active = value;
    }

    public static void processAll(Node entity) {
        short type = entity.kind;
        // Type 42 is the leaf that iterates its buildings. Type 155 descends through refs[2], and
        // every other type through its content. The chain must reach a 42 or it recurses without
        // end.
        if (type != 42) {
            if (type != 155) {
                processAll(CityRules.getParentNode(entity));
                return;
            }
            processAll((Node) entity.slots[2]);
            return;
        }
        Node iterator = CityRules.selectChild((byte) 1, entity);
        while (CityRules.hasMore(iterator)) {
            CityRules.process(nextItem(iterator), entity);
        }
    }

    public static short getFirstValue(Node entity) {
        if (entity.kind != 63) {
            return CityRules.getId(getChild(0, (Node) entity.slots[5]));
        }
        return entity.states[0];
    }

    public static void setToggle(boolean on, Node entity) {
        // Acts only when shorts[7] is nonzero and the requested state differs from the stored one
        // in shorts[8], so repeated calls fire no duplicate events.
        if (entity.states[7] != 0 && (on ? 1 : 0) != entity.states[8]) {
            CityRules.setPlaying(on, entity);
            int flag;
            if (on) {
                flag = 1;
            } else {
                flag = 0;
            }
            CityRules.sendMessage(entity, -125, flag, entity);
        }
    }

    public static boolean isOccupied(Node entity) {
        if (entity.kind != 87) {
            if ((byte) entity.flag != 6 && (byte) entity.flag != 0) {
                return true;
            }
            return false;
        }
        if ((Node) entity.slots[1] != null) {
            return true;
        }
        return false;
    }

    // Reads one row of a packed table; entries are shorts when the width is 2, otherwise bytes packed two per short.
    public static void readRow(int row, int[] out, int offset, short[] table) {
        short base = table[0];
        short width = table[2];
        short length = table[1];
        // Rows start after a 7-short header plus the offset held in the first header short.
        int start = 7 + base;
        // The start position counts entries, not shorts. For 2-byte entries it is halved and then
        // offset by start. For 1-byte entries it stays an entry index and is halved only when it
        // is used.
        int pos = findIndex(row, table) * width * length;
        if (width > 1) {
            // When width > 1 but not 2, pos is converted here, yet it is still read as a packed
            // byte index below.
            pos = (pos >> 1) + start;
        }
        for (int index = 0; index < length; index++) {
            short item;
            if (width == 2) {
                item = table[pos];
            } else {
                // In byte mode, even positions take the high byte of a short and odd positions
                // take the low byte. Example: pos 4 reads table[start+2] shifted right by 8, and
                // pos 5 reads it unshifted. The byte cast sign-extends each entry.
                item = (byte) (table[start + (pos >> 1)] >> ((~pos & 1) << 3));
            }
            pos++;
            out[index + offset] = item;
        }
    }

    public static int lookupIndex(byte key, Node entity) {
        // The key and the stored base are compared as unsigned bytes. Example: key 0x85 with base
        // 0x80 gives offset 5, which is valid if the stored count is above 5.
        short offset = (short) ((key & 0xff) - (((short[]) entity.slots[3])[0] & 0xff));
        if (offset >= 0 && offset < (((short[]) entity.slots[3])[1] & 0xff)) {
            return ((short[]) entity.slots[3])[2 + offset] & 0xff;
        }
        // 255 marks a key outside the stored range, and the stored entries are masked to 0..255 as
        // well.
        return 255;
    }

    private static boolean isOverLimit(byte slot, Node entity) {
        int[] pair = ((int[][]) ((Node) entity.slots[3]).slots[3])[slot];
        if (pair[0] > pair[1]) {
            return true;
        }
        return false;
    }

    public static int getCompletionPercent(Node entity) {
        if (CityRules.isFull(entity)) {
            return 100;
        }
        int used = 0;
        int satisfied = 0;
        // Slots are fixed at 0..11.
        for (int slot = 0; slot < 12; slot++) {
            if (CityRules.isUsed((byte) slot, entity)) {
                used++;
                if (isSatisfied((byte) slot, entity)) {
                    satisfied++;
                }
            }
        }
        if (used > 0) {
            // Only used slots count. Example: 3 satisfied of 4 used gives 75. No used slots gives
            // 0 unless isFull already returned 100.
            return 100 * satisfied / used;
        }
        return 0;
    }

    public static byte getCategory(Node entity) {
        if (entity.kind != 80) {
            return getCategory(((Link) entity.slots[3]).source);
        }
        return ((byte[]) entity.slots[0])[14];
    }

    public static void centerIn(short x, short y, short width, short height, Node entity) {
        // Centres on the difference halved with >>, so an odd surplus rounds down and a child
        // larger than the box ends up left of or above x, y.
        entity.states[0] = (short) (x + (width - entity.states[2] >> 1));
        entity.states[1] = (short) (y + (height - entity.active >> 1));
    }

    public static int getLength(Node entity) {
        if (entity.kind != 24) {
            int length;
            if ((byte[]) entity.slots[0] == null) {
                length = 0;
            } else {
                length = ((byte[]) entity.slots[0]).length;
            }
            return length;
        }
        return entity.counters[0];
    }

    private static short drawFrame(Surface sheet, Surface target, int frame, short x, short y, boolean alignRight, Node entity) {
        short drawX = x;
        short[] frames = sheet.frames;
        // Each frame takes 8 shorts in sheet.frames. Index 4 is the gap, 6 the width and 7 the
        // height passed to draw.
        int base = frame << 3;
        short width = frames[base + 6];
        short gap = frames[base + 4];
        if (alignRight) {
            drawX = (short) (x - gap);
        }
        sheet.draw(frame, target, drawX, y, width, frames[base + 7], false, false);
        // Returns the x just past this frame plus its gap, so successive calls lay frames out left
        // to right.
        return (short) (drawX + width + gap);
    }

    private static void placeAt(int x, int y, int kind, Node entity) {
        clearAt(x, y, entity);
        place(x, y, kind, true, (Node) entity.slots[4]);
    }

    public static boolean isOwner(Cell building, Node entity) {
        if (entity.kind != 40) {
            if ((Cell) entity.slots[1] == building) {
                return true;
            }
            return false;
        }
        if ((Cell) entity.slots[1] == building) {
            return true;
        }
        return false;
    }

    public static int projectX(int x, int y, Viewport view) {
        if (view.zoom != 2) {
            // At zoom 2 every factor doubles. Example: x=3, y=1 gives 10 normally and 20 at zoom
            // 2.
            return x * 4 - y * 2;
        }
        return x * 8 - y * 4;
    }

    public static void removeFromList(Node item, Node list) {
        int indexOf = ((Vector) list.slots[0]).indexOf(item);
        if (indexOf >= 0) {
            ((Vector) list.slots[0]).setElementAt(null, indexOf);
            list.flag = 1;
        }
    }

    public static boolean isWithinLimit(Node entity) {
        if (getAmount(getChild(0, (Node) entity.slots[5])) <= CityRules.getLimit((Node) entity.slots[5])) {
            return true;
        }
        return false;
    }

    public static void setValue(short value, Node entity) {
        if (entity.kind != 68) {
            entity.active = value;
            return;
        }
        // An unknown value falls back to state 6.
        if (indexOfState(value, entity) != -1) {
            entity.flag = value;
            return;
        }
        entity.flag = 6;
    }

    public static void setSettingsEnabled(boolean enabled, Node entity) {
        if (entity.kind != 189) {
            getSettings().flag = (short) (enabled ? 1 : 0);
            if (enabled) {
                applySettings(getSettings());
            }
            return;
        }
        setSettingsEnabled(enabled, (Node) entity.slots[0]);
    }

    public static boolean handleAction(Node source, int action, int param, Node target) {
        int handled = 0;
        if (action == 2) {
            if (target.active != 0) {
                CityRules.cancel((Node) target.slots[1]);
            }
            handled = 1;
        }
        // Action 2 always counts as handled, cancelling refs[1] only when value is nonzero. Other
        // actions go to Logic.handle.
        if (handled == 0 && !CityRules.handleMessage(source, action, param, target)) {
            return false;
        }
        return true;
    }

    public static void setOrigin(int originX, int originY, Viewport view) {
        if (view.zoom != 2) {
            view.originX = originX;
            view.originY = originY;
            return;
        }
        view.originX = originX;
        view.originY = originY;
        // At zoom 2 the layout of the target is refreshed after moving the origin.
        if (view.target != null) {
            refreshLayout(CityRules.getLayout(view.target));
        }
    }

    public static int getSize(Cell building) {
        byte kind = building.type;
        // Kind 0 has no size (-1), and kind 2 takes its footprint from Logic. Other kinds map
        // levels 8-9, 10-11 and 12-13 to sizes 2, 3 and 4, and anything else to 1.
        if (kind != 0) {
            if (kind != 2) {
                int size;
                switch (building.level) {
                    case 8:
                    case 9:
                        size = 2;
                        break;
                    case 10:
                    case 11:
                        size = 3;
                        break;
                    case 12:
                    case 13:
                        size = 4;
                        break;
                    default:
                        size = 1;
                        break;
                }
                return size;
            }
            return CityRules.getFootprintSize(building.level, building.variant);
        }
        return -1;
    }

    public static int writeBytes(Node entity, int length, byte[] buffer, int offset) {
        readFully(buffer, offset, length, (Node) entity.slots[1]);
        return offset + length;
    }

    public static void clearLink(Node entity) {
        CityRules.detach(((Link) entity.slots[0]).handle);
        CityRules.attachHandle((Link) null, ((Link) entity.slots[0]).handle);
    }

    public static boolean isSpecialKind(Node entity) {
        byte kind = getKind((Cell) entity.slots[3]);
        if (kind != 3 && kind != 4 && kind != 7 && kind != 9 && kind != 10 && kind != 11 && kind != 12 && kind != 13 && kind != 14
                && kind != 15 && kind != 16 && kind != 18 && kind != 20 && kind != 21 && kind != 22 && kind != 23 && kind != 24
                && kind != 17 && kind != 26 && kind != 27 && kind != 28) {
            return false;
        }
        return true;
    }

    public static void resetLink(Node entity) {
        CityRules.detach(((Link) entity.slots[0]).handle);
        CityRules.attachHandle((Link) null, ((Link) entity.slots[0]).handle);
    }

    public static boolean checkFlag(int flag, Action flags) {
        if (flags.count != 0) {
            return testFlag(flag, flags);
        }
        return testFlag(flag, flags);
    }

    public static Cell findNearby(int x, int y, Cell footprint) {
        for (int dx = 0; dx < 2; dx++) {
            for (int dy = 0; dy < 2; dy++) {
                // Looks at the 2x2 block ending at (x, y), so a building anchored up to one cell
                // up or left is also found.
                Cell building = buildingAt(x - dx, y - dy, CityRules.getParentNode(CityRules.getCity()));
                if (building != null && CityRules.isValid(building) && !CityRules.isTaken(building)) {
                    return building;
                }
            }
        }
        return null;
    }

    // Created on first access.
    public static Node getSettings() {
        // The settings entity lives in root.refs[3], so root must be set before the first call.
        if ((Node) currentNode.slots[3] == null) {
            Node holder = currentNode;
            Node settings = new Node(189);
            holder.slots[3] = settings;
        }
        return (Node) currentNode.slots[3];
    }

    public static byte getIconIndex(int code, Node entity) {
        byte icon = 10;
        switch (code) {
            case 256:
                icon = 0;
                break;
            case 1792:
            case 9984:
                icon = 7;
                break;
            case 8704:
                icon = 2;
                break;
            case 8960:
                icon = 3;
                break;
            case 10240:
                icon = 7;
                break;
            case 17408:
                icon = 4;
                break;
            case 18176:
            case 26368:
                icon = 8;
                break;
            case 29952:
                icon = 5;
                break;
            case 30976:
                // 30976 reuses the icon of 29952. Unlisted codes give 10.
                icon = getIconIndex(29952, entity);
                break;
            case 33024:
                icon = 1;
                break;
            case 34304:
            case 42496:
                icon = 6;
                break;
            default:
                break;
        }
        return icon;
    }

    private static int getLabelId(Node entity) {
        if (isLarge(entity)) {
            return CityRules.getText(27, entity);
        }
        return CityRules.getText(26, entity);
    }

    public static Node findMatching(Node[] items, int size, Resource key, Node context) {
        for (int index = 0; index < size; index++) {
            Node item = items[index];
            if (item != null && CityRules.textEquals(key, (Resource) item.slots[1])) {
                return item;
            }
        }
        return null;
    }

    public static void moveToward(Node source, boolean flag, Node target) {
        short[] position = new short[2];
        CityRules.computeOffset(position, source, flag, target);
        CityRules.setPosition(position[0], position[1], target);
    }

    public static void insertByte(int index, byte value, Resource record) {
        // The text length is taken before growing, so length + 1 bytes are needed for the insert
        // plus the terminator.
        int length = stringLength(record.bytes);
        if (index <= length) {
            ensureCapacity(length + 1, record);
            // Shifting starts at length + 1 so the terminating zero at position length moves up
            // with the text. An index past length leaves the record unchanged.
            for (int pos = length + 1; pos > index; pos--) {
                record.bytes[pos] = record.bytes[pos - 1];
            }
            record.bytes[index] = value;
        }
    }

    public static int scaleCoordinate(int x, int y) {
        // 910 / 65536 is roughly 1/72, so this is (8y - 2x) scaled down with an arithmetic shift.
        // Example: x=0, y=9 gives 72*910>>16 = 0.
        return 910 * (y * 8 - x * 2) >> 16;
    }

    public static void resetSlots(int capacity, Node entity) {
        CityRules.reset(entity);
        entity.states[4] = -1;
        entity.slots[6] = null;
        entity.counters[1] = capacity;
        // The slot array is always rebuilt at 16 entries whatever the capacity, and shorts[4] = -1
        // marks no selection.
        entity.slots[6] = new Node[16];
    }

    public static void updateValue(short value, Node entity) {
        Node child = getChild(0, (Node) entity.slots[5]);
        applyValue(value, getContext(entity), child);
        CityRules.refresh(entity);
    }

    public static boolean isFreeAt(int x, int y, Node entity) {
        Node map = (Node) CityRules.getCity().slots[4];
        if (CityRules.isInBounds(x, y) && isBuildable(x, y, map)) {
            return true;
        }
        return false;
    }

    public static void setup(Resource[] records, int size, Node owner, int mode, Node target) {
        target.counters[0] = size;
        target.slots[3] = records;
        target.slots[7] = owner;
        target.counters[1] = mode;
        CityRules.start(target);
    }

    public static Cell nextItem(Node iterator) {
        // Reads the item at the current position before advancing, so each call consumes one
        // building.
        Cell building = ((Cell[]) ((Node) iterator.slots[0]).slots[1])[iterator.counters[0]];
        CityRules.advanceUntilMatch(iterator);
        return building;
    }

    public static void resetTable(Node entity) {
        // Entries 0-4 are filled with 201 and 5-9 with -1, so refs[2] needs at least 10 ints.
        for (int index = 0; index <= 4; index++) {
            ((int[]) entity.slots[2])[index] = 201;
        }
        for (int index = 5; index <= 9; index++) {
            ((int[]) entity.slots[2])[index] = -1;
        }
        entity.counters[0] = 0;
    }

    public static boolean isIdle(Node entity) {
        if ((Node) entity.slots[0] == null && (isOccupied(entity) || (Node) entity.slots[3] != null)) {
            return true;
        }
        return false;
    }

    public static void setVisible(boolean visible, Node entity) {
        if (entity.kind != 23) {
            setVisible(visible, (Node) entity.slots[1]);
            return;
        }
        CityRules.setEnabled(visible, ((Node[]) entity.slots[2])[1]);
    }

    public static void createAt(int x, int y, Node entity) {
        initAt(x, y, entity);
        entity.active = 1;
        Node child = new Node(entity, 1);
        entity.slots[9] = child;
        attach((Node) entity.slots[9], entity);
    }

    public static boolean isOpen(Node entity) {
        if (entity.kind != 36) {
            if ((byte) entity.active != 2) {
                return true;
            }
            return false;
        }
        if (entity.counters[4] != 0) {
            return true;
        }
        return false;
    }

    // state becomes 1 when the value changes or was already pending.
    public static void setState(boolean on, Node entity) {
        int changed;
        // The state stays 0 only when the value is unchanged and nothing was pending.
        if (entity.active == (on ? 1 : 0) && entity.flag == 0) {
            changed = 0;
        } else {
            changed = 1;
        }
        entity.flag = (short) changed;
        entity.active = (short) (on ? 1 : 0);
    }

    public static boolean isModeSet(Command control) {
        if (control.mode != 0) {
            int single;
            if (1 == control.mode) {
                single = 1;
            } else {
                single = 0;
            }
            // Only modes 0, 1 and 2 count as set.
            if (single == 0 && 2 != control.mode) {
                return false;
            }
        }
        return true;
    }

    public static short[] neighbor(byte direction, int x, int y) {
        switch (direction) {
            case 0:
                // Direction 0 is y+1 here, but countRun steps y by -1 for direction 0. Unknown
                // directions return (0,0).
                return makePair((short) x, (short) (y + 1));
            case 1:
                return makePair((short) (x + 1), (short) y);
            case 2:
                return makePair((short) x, (short) (y - 1));
            case 3:
                return makePair((short) (x - 1), (short) y);
            default:
                return makePair((short) 0, (short) 0);
        }
    }

    public static int countRun(int x, int y, byte direction, Node entity) {
        int stepX = 0;
        int stepY = 0;
        if (direction == 1) {
            stepX = 1;
        }
        if (direction == 3) {
            stepX = -1;
        }
        if (direction == 0) {
            stepY = -1;
        }
        if (direction == 2) {
            stepY = 1;
        }
        int length = 0;
        // Counts clear cells starting at (x, y) itself, so a blocked start gives 0. The walk only
        // ends at a cell that is not clear.
        while (isClear(x, y, entity)) {
            x += stepX;
            y += stepY;
            length++;
        }
        return length;
    }

    public static void clearSelection(Node entity) {
        if (entity.kind != 164) {
            clearSelection((Node) entity.slots[6]);
            return;
        }
        entity.counters[1] = -1;
        entity.counters[2] = -1;
    }

    // Checks the size-by-size square whose bottom-right corner is (x, y).
    public static boolean isAreaClear(int x, int y, int size, Node entity) {
        // Example: size 2 at (5,5) checks columns and rows 4..5.
        int left = x - size + 1;
        for (int row = y - size + 1; row <= y; row++) {
            for (int col = left; col <= x; col++) {
                if (!isClear(col, row, entity)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void attachTo(Node source, Node target) {
        bind(source, target);
        update((Node) target.slots[10]);
        Node levelTarget = (Node) target.slots[11];
        setLevel(getLevel((Node) target.slots[10]), levelTarget);
    }

    // Writes the chunk length and data into the image buffer before decoding it.
    public static void loadImage(byte[] buffer, byte[] chunk, Picture picture) {
        // The length written is the chunk size minus 4, big-endian in buffer[35..36], with the two
        // high bytes zeroed. Example: a 1004-byte chunk stores 1000 as 0x03,0xE8.
        int length = chunk.length - 4;
        buffer[33] = 0;
        buffer[34] = 0;
        buffer[35] = (byte) (length >>> 8);
        buffer[36] = (byte) (length & 0xff);
        CityRules.writeTag("\u504c\u5445", buffer, 37);
        // The buffer must hold at least 41 + chunk.length bytes. The whole buffer is then decoded,
        // so any bytes after the chunk are passed to createImage as well.
        System.arraycopy(chunk, 0, buffer, 41, chunk.length);
        Image created = Image.createImage(buffer, 0, buffer.length);
        picture.width = (short) created.getWidth();
        picture.height = (short) created.getHeight();
        picture.image = created;
    }

    public static void applyEntry(int index, Node entity) {
        CityRules.assign((Resource) CityRules.elementAt(index, (Node) entity.slots[4]), (Node) entity.slots[6]);
    }

    public static boolean hasFlag(int flag) {
        return checkFlag(flag, (Action) ((Node) CityRules.getRoot().slots[10]).slots[11]);
    }

    public static boolean isSecondReady() {
        return CityRules.isAvailable(CityRules.getChildOf(2, (Node[]) ((Node) CityRules.getRoot().slots[10]).slots[3]));
    }

    public static void deactivate(Node entity) {
        if (isShown((Node) entity.slots[0])) {
            CityRules.setEnabled(false, (Node) entity.slots[0]);
            CityRules.show((Node) entity.slots[1]);
        }
    }

    public static short getCurrentValue() {
        return getNodeValue((Node) ((Node) CityRules.getRoot().slots[10]).slots[8]);
    }

    public static byte evaluate(boolean flag, Node entity) {
        Cell footprint = getCurrentFootprint();
        return CityRules.evaluate(shapeCode(footprint), CityRules.getRotation(footprint), flag, (Node) entity.slots[1]);
    }

    public static short[] readShorts(int length, Node stream) {
        short[] values = new short[length];
        for (int index = 0; index < length; index++) {
            values[index] = readShort(stream);
        }
        return values;
    }

    private static void finish(Node entity) {
        if (isComplete((Node) entity.slots[9])) {
            CityRules.complete((Node) entity.slots[9]);
        }
        CityRules.close(entity);
    }

    public static boolean isComplete(Node entity) {
        if (2 == getFootprint((Node) entity.slots[4]).status) {
            return true;
        }
        return false;
    }

    public static Node rebuild(Node entity) {
        attachView((Cell) entity.slots[3], entity, (Node) entity.slots[0]);
        return (Node) entity.slots[0];
    }

    public static void setTarget(Node target, Node holder) {
        if (holder.kind != 107) {
            holder.slots[0] = target;
            return;
        }
        setTarget(target, (Node) holder.slots[1]);
    }

    public static void setScaled(byte slot, int amount, Node entity) {
        // Doubles the amount. Example: 30 becomes 60.
        CityRules.setValueAt(slot, amount * 200 / 100, (Node) entity.slots[3]);
    }

    public static boolean isReadyType(Node entity) {
        if ((byte) entity.states[1] == 4 && (Node) entity.slots[4] != null && isReady((Node) entity.slots[4])) {
            return true;
        }
        return false;
    }

    private static boolean hasAnyStatus(byte slot, Node entity) {
        if (!hasStatus(slot, (byte) 3, entity) && !hasStatus(slot, (byte) 5, entity) && !hasStatus(slot, (byte) 4, entity)) {
            return false;
        }
        return true;
    }

    private static boolean isSettingsEnabled(Node entity) {
        if (entity.kind != 189) {
            return getSettings().flag != 0;
        }
        return isSettingsEnabled((Node) entity.slots[0]);
    }

    public static void setMode(int mode, Node entity) {
        if (entity.kind != 129) {
            setMode(mode, (Node) entity.slots[3]);
            return;
        }
        entity.counters[3] = mode;
    }

    public static void resetScale(Viewport view) {
        view.scaleX = 32768;
        view.scaleY = 32768;
    }

    public static int measureText(Resource record, Link link) {
        return CityRules.measure(record, 0, stringLength(record.bytes), true, link);
    }

    public static void markCell(byte kind, int x, int y, Node entity) {
        CityRules.createEntry(kind, x, y, true, (Node) entity.slots[1]);
    }

    public static Cell getFootprint(Node entity) {
        if (entity.kind != 71) {
            return (Cell) entity.slots[13];
        }
        return (Cell) entity.slots[0];
    }

    public static int getCellValue(int row, int column, int offset, Node entity) {
        // The cell table is row-major with two ints per cell, and the row stride is twice the
        // building size. Example: size 3, row 1, column 2, offset 1 gives 6+4+1 = 11.
        int index = row * getSize((Cell) entity.slots[1]) * 2 + column * 2 + offset;
        return ((int[]) entity.slots[3])[index];
    }

    public static void clearFlags(Node entity) {
        for (int index = 0; index < ((boolean[]) entity.slots[0]).length; index++) {
            ((boolean[]) entity.slots[0])[index] = false;
        }
        // State 10 follows a full clear of the flags.
        entity.flag = 10;
    }

    public static int getOffset(Palette widget) {
        if (widget.mode != 0) {
            return 0;
        }
        return baseOffset(widget) + 0;
    }

    public static void initOrder(int size, IndexPool order) {
        order.items = null;
        order.size = size;
        order.remaining = size;
        // Fills the indices with the identity permutation 0..size-1, with all of them remaining.
        order.items = new int[size];
        for (int index = 0; index < order.size; index++) {
            order.items[index] = index;
        }
    }

    public static boolean isInside(int x, int y, Cell footprint) {
        // Both the anchor and the opposite corner of the extent must be in bounds unless the
        // footprint is single-cell.
        if (CityRules.isInBounds(x, y) && (CityRules.isSingle(footprint) || CityRules.isInBounds(x - CityRules.getExtent(footprint) + 1, y - CityRules.getExtent(footprint) + 1))) {
            return true;
        }
        return false;
    }

    // Grows the buffer to a multiple of 16 and copies the old text up to and including its terminating zero.
    public static void ensureCapacity(int length, Resource record) {
        if (length + 1 > capacity(record)) {
            byte[] old = record.bytes;
            // The new size is length + 1 for the terminator, rounded up to the next multiple of
            // 16. When it is already a multiple, a full extra block of 16 is added. Example:
            // length 20 gives (21>>4)+1<<4 = 32, and length 31 gives 48.
            record.bytes = new byte[(length + 1 >> 4) + 1 << 4];
            byte[] grown = record.bytes;
            int index = 0;
            // The copy stops at the first zero byte, so the old buffer has to hold a terminator or
            // the loop reads past its end.
            while (true) {
                byte value = old[index];
                grown[index] = value;
                if (value == 0) {
                    return;
                }
                index++;
            }
        }
    }

    public static void setLink(Link link, Node entity) {
        if ((Link) entity.slots[3] != link) {
            entity.slots[3] = link;
            // Setting the same link again does nothing. A null link is stored without invalidating
            // or refreshing.
            if (link == null) {
                return;
            }
            CityRules.invalidate(entity);
            refreshLayout(entity);
        }
    }

    public static void setParent(Node parent, Node child) {
        if (child.kind != 111) {
            child.slots[8] = parent;
            return;
        }
        child.slots[3] = parent;
    }
}
