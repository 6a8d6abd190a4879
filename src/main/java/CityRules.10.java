import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class CityRules {

    public static void addToBucket(Cell entry, Node city) {
        // The timer is reset and the state set to 2 before the event code is read, so getStateCode
        // sees the new state.
        entry.timer = 0;
        entry.state = 2;
        final byte code = getStateCode(entry);
        // A code of 0 means no event, so nothing is posted or logged.
        if (code != 0) {
            final int style = CityRules.encodeEvent(code, CityRules.getCellData(entry), -1, false);
            CityRules.postEvent(style);
            CityRules.addEntry(style, CityRules.getCity());
        }
        // Locked entries are kept ahead of the others.
        if (isLocked(entry) && city.flag > 0) {
            int i;
            for(i = 0; i + 1 < city.flag && isLocked(((Cell[]) city.slots[1])[i]); ++i) {
            }
            final Cell tmp = ((Cell[]) city.slots[1])[i];
            ((Cell[]) city.slots[1])[i] = entry;
            entry = tmp;
        }
        ((Cell[]) city.slots[1])[city.flag++] = entry;
    }
    
    public static int computeCost(final boolean lowEra, final Node city) {
        int price = 0;
        switch (city.kind) {
            case 181:
			case 132: {
                final int terrain = CityRules.getTerrain(CityRules.getCity(CityRules.getCity()));
                switch (mapCodeToType(terrain)) {
                    case 3: {
                        price = (lowEra ? 1 : 8);
                        break;
                    }
                    case 4: {
                        price = (lowEra ? 1 : 8);
                        break;
                    }
                    case 18: {
                        price = 2 * (lowEra ? 1 : 9);
                        break;
                    }
                    case 27: {
                        price = (lowEra ? 1 : 36);
                        break;
                    }
                    case 7: {
                        price = 2 * (lowEra ? 1 : 9);
                        break;
                    }
                    case 20:
					case 21:
					case 22:
					case 23:
					case 24: {
                        price = 1 * (lowEra ? 1 : 9);
                        break;
                    }
                    case 28: {
                        price = 2 * (lowEra ? 1 : 36);
                        break;
                    }
                }
                break;
            }
            case 119: {
                price = 271;
                break;
            }
            case 90: {
                price = 2 * (lowEra ? 1 : 36);
                break;
            }
        }
        return price;
    }
    
    public static void removeMatching(final int kind, final int entry, final Node city) {
        ListNode slot = (ListNode) ((Node) city.slots[8]).slots[0];
        // Only the first matching cell is removed, and it flags slots[4] with count = 1.
        while (slot != null) {
            final Cell e = slot.cell;
            if (CityRules.isAt(kind, entry, e)) {
                CityRules.removeItem(e, (Node) city.slots[8]);
                ((Node) city.slots[4]).flag = 1;
                return;
            }
            slot = slot.next;
        }
    }
    
    public static void updateFlags(final Node city) {
        for (int i = 0; i <= 2; ++i) {
            CityRules.setVisible(city.states[7] == 0, ((Node[]) city.slots[10])[i]);
        }
        CityRules.setVisible(city.states[7] != 0, ((Node[]) city.slots[10])[5]);
        CityRules.setVisible(city.states[7] != 0 && city.states[8] != 0, ((Node[]) city.slots[10])[6]);
        CityRules.setVisible(city.states[7] != 0 && city.states[9] != 0, ((Node[]) city.slots[10])[7]);
    }
    
    // Reads the requested bytes, moving on to the next resource chunk whenever the current one is used up.
    public static int readFully(final byte[] cache, final int base, final int requested, final Node city) {
        final int end = base + requested;
        int remaining = requested;
        do {
            // ints[4] is the length of the current chunk and ints[2] is the read position in it.
            // When nothing is left, the stream is closed and chunk ints[0]+1 is opened.
            int n = city.counters[4] - city.counters[2];
            if (n <= 0) {
                CityRules.closeStream(city);
                final Node node = city;
                final int n2 = 0;
                ++node.counters[n2];
                openResource(city.counters[n2], city);
                // The new chunk is read from position 0, which openResource has reset, so its
                // whole length is available.
                n = city.counters[4];
            }
            final int count = (remaining < n) ? remaining : n;
            try {
                int offset = 0;
                do {
                    // Each read writes at the caller's offset plus what has been copied so far. A
                    // read of -1 makes offset drop, which ends the inner loop.
                    offset += ((InputStream) city.slots[2]).read(cache, end - remaining + offset, count - offset);
                } while (offset != count && offset >= 0);
                if (offset != count) {
                    throw new IOException();
                }
            }
            catch (Exception ex) {}
            final Node node2 = city;
            final int n3 = 2;
            node2.counters[n3] += count;
            remaining -= count;
        } while (remaining > 0);
        return requested;
    }
    
    public static void releaseStreams(final Node city) {
        closeSound(city);
        // Each held node is passed to addEntry2 with null before its slot is cleared. The child
        // count is zeroed so nothing is released twice.
        if ((Node) city.slots[5] != null) {
            addChild(null, (Node) city.slots[5]);
            city.slots[5] = null;
        }
        if ((Node) city.slots[4] != null) {
            for (int i = 0; i < ((Node) city.slots[4]).counters[1]; ++i) {
                addChild(null, CityRules.getChild(i, (Node) city.slots[4]));
            }
            ((Node) city.slots[4]).counters[1] = 0;
            city.slots[4] = null;
        }
    }
    
    public static void loadHeader(final Node city) {
        final Node parent = (Node) CityRules.getCity().slots[1];
        if (parent != null) {
            for (int i = 0; i < 3; ++i) {
                ((int[]) city.slots[0])[i] = getLevel((byte) 5, i, parent);
            }
            final Node node = city;
            final int n = 3;
            final int readInt = getCityStat((byte) 7, parent);
            node.counters[n] = readInt;
            final int readInt2 = getCityStat((byte) 8, parent);
            city.counters[4] = readInt2;
            final Node node2 = city;
            final int n2 = 0;
            final int readInt3 = getCityStat((byte) 6, parent);
            node2.counters[n2] = readInt3;
            final Node node3 = city;
            final int n3 = 1;
            final int q = CityRules.getProgress(CityRules.getCity()).counters[0];
            node3.counters[n3] = q;
        }
    }
    
    // Finds the entry for value in the sorted keys from table[7]; table[6] caches the last hit.
    public static int findIndex(final int value, final short[] table) {
        // A negative hint in table[6] means there is no cached hit, so the search falls straight
        // through to the binary search below.
        if (table[6] != -1) {
            final int hint = table[6];
            // Tries the cached index first, then the one after it. Both wrap to 0 at the last key,
            // and an index of 0 counts as having no upper bound.
            final int next = (hint < table[0] - 1) ? (hint + 1) : 0;
            if (table[7 + hint] <= value && (next == 0 || table[7 + next] > value)) {
                return hint;
            }
            final int nextHint = (next < table[0] - 1) ? (next + 1) : 0;
            if (table[7 + next] <= value && (nextHint == 0 || table[7 + nextHint] > value)) {
                table[6] = (short)next;
                return next;
            }
        }
        // Binary search over the table[0] sorted keys stored from table[7]. lo always points at a
        // key not above value once any probe has been below it.
        int mid = table[0] >> 1;
        int hi = table[0] - 1;
        int lo = 0;
        while (hi != lo) {
            final short probe = table[7 + mid];
            if (probe < value) {
                lo = mid;
                // Halves the gap to hi but always moves at least one step, so mid cannot stall on
                // lo. For example, lo=2 and hi=3 gives a step of 0, which is raised to 1.
                int step = hi - mid >> 1;
                if (step <= 0) {
                    step = 1;
                }
                mid += step;
                continue;
            }
            // After the check above, probe <= value here can only mean an exact match, which is
            // cached and returned.
            if (probe <= value) {
                table[6] = (short)mid;
                return mid;
            }
            hi = mid - 1;
            mid = hi - (hi - lo >> 1);
        }
        // When value is below the first key there is no entry. If table[5] is set and differs from
        // value, the search is repeated once for table[5] as a fallback.
        if (lo == 0 && table[7] > value) {
            table[6] = -1;
            if (table[5] != 0 && table[5] != value) {
                // Recursion stops because the repeated search uses value == table[5], which skips
                // this branch.
                return findIndex(table[5], table);
            }
            return -1;
        }
        else {
            table[6] = (short)lo;
            return lo;
        }
    }
    
    private static boolean isFree(final int x, final int y, final boolean ignoreBusy, final Node node) {
        for (int i = 0; i < node.counters[3]; ++i) {
            final Building building = ((Building[]) node.slots[0])[i];
            // A wide building also takes up its second tile at (x2, y2).
            if (CityRules.hasFeature((byte) 14, building) && ((building.x == x && building.y == y) || (building.wide && building.x2 == x && building.y2 == y))) {
                if (ignoreBusy) {
                    // With ignoreBusy set, buildings above level 40 do not block the tile.
                    final int busy = ((building.level > 40) ? 1 : 0);
                    if (busy != 0) {
                        continue;
                    }
                }
                return false;
            }
        }
        return true;
    }
    
    private static Node resolveTarget(Node node) {
        switch (node.kind) {
            case 93: {
                if (node.states[7] != 0 && (Node) node.slots[4] != null) {
                    node = (Node) node.slots[4];
                    break;
                }
                break;
            }
            case 120: {
                if (node.counters[2] != -1) {
                    // Follows the selected child recursively until a node that is not of type 120
                    // is reached.
                    node = resolveTarget(((Node[]) node.slots[4])[node.counters[2]]);
                    break;
                }
                break;
            }
        }
        return node;
    }
    
    public static void setPowered(final boolean powered, final Node city) {
        // Acts only when the requested state differs from the current one.
        if (((isTypeOne(city)) ? 1 : 0) != (powered ? 1 : 0)) {
            release(getPalette((Node) ((Node) city.slots[9]).slots[4]));
            final Node view = (Node) city.slots[10];
            view.states[10] = (short)(powered ? 0 : 1);
            view.states[7] = (short)(powered ? 1 : 0);
            CityRules.refresh(view);
            setActive2(powered, (Node) city.slots[10]);
            syncCount(city);
        }
    }
    
    public static void removeListener(final Command command, final Node city) {
        // Nodes of any other type forward to slots[17] until one of type 39 is reached.
        if (city.kind != 39) {
            removeListener(command, (Node) city.slots[17]);
            return;
        }
        for (int i = 0; i < city.counters[0]; ++i) {
            if (command == ((Command[]) city.slots[0])[i]) {
                final Node node = city;
                final int n = 0;
                // The matched command is replaced by the last one and the last slot is cleared.
                // The loop then carries on from i+1, so the command moved into slot i is not
                // checked again.
                --node.counters[n];
                ((Command[]) city.slots[0])[i] = ((Command[]) city.slots[0])[city.counters[n]];
                ((Command[]) city.slots[0])[city.counters[0]] = null;
            }
        }
    }
    
    public static boolean canSpawn(final Block zone) {
        if (getCityStat((byte) 5, CityRules.getStats(CityRules.getCity())) > 0) {
            final Node root = CityRules.getCity(CityRules.getCity());
            final int spin = root.counters[2] % 3;
            final int divisor = 3 - spin - 1;
            // spin runs 0..2, so divisor runs 2..0. The zone count cap is 1 for kind 1 and 2 for
            // any other kind.
            if (10 - root.counters[1] + divisor * 10 > 10 && zone.count < ((zone.kind != 1) ? 2 : 1)) {
                final int chance = (zone.kind != 1) ? 3 : 2;
                // The chance is a percentage: 2% for kind 1 and 3% for other kinds.
                if (randomRange((short)1, (short)100) <= chance) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private static void readState2(final Node source, final Node dest) {
        readBaseFields(source, dest);
        dest.states[5] = CityRules.readShort(source);
        dest.states[6] = CityRules.readShort(source);
        dest.states[3] = (short)((readBoolean(source)) ? 1 : 0);
        dest.states[4] = CityRules.readByte(source);
        for (int count = CityRules.readShort(source), i = 0; i < count; ++i) {
            addChild(dest, (Node) CityRules.readObject((byte) -58, true, false, source));
        }
    }
    
    public static void releaseAll2(final Node city) {
        resetState(city);
        if ((Node) city.slots[20] != null) {
            addChild(null, (Node) city.slots[20]);
            city.slots[20] = null;
        }
        city.slots[21] = (city.slots[19] = (city.slots[22] = (city.slots[23] = null)));
        releaseAll((Node) city.slots[16]);
        releaseAll((Node) city.slots[17]);
        releaseAll((Node) city.slots[18]);
        city.slots[18] = (city.slots[17] = (city.slots[16] = null));
    }
    
    public static void initCache(final Node city) {
        CityRules.prepareList(city);
        final Node parent = (Node) ((Node) city.slots[7]).slots[0];
        parent.counters[1] = 0;
        city.slots[8] = (Node) CityRules.getItem(-1, parent);
        setOwner((Node) CityRules.getItem(-1, parent), (Node) city.slots[14]);
        setPrev((Node) city.slots[8], (Node) city.slots[9]);
    }
    
    public static void reset(final Node city) {
        // ints[3] is adjusted only when count was set and parent.ints[0] is 0.
        if (city.flag != 0) {
            final Node parent = (Node) ((Node) CityRules.getRoot().slots[10]).slots[7];
            if (parent.counters[0] == 0) {
                final Node node = city;
                final int n = 3;
                final int r = CityRules.adjust(node.counters[n], parent);
                city.counters[n] = r;
            }
            city.flag = 0;
        }
        city.counters[1] = 0;
        releaseSlots((Node) city.slots[0]);
    }
    
    public static void setActive2(final boolean powered, final Node city) {
        if (!powered && CityRules.isPaused(CityRules.getCity(CityRules.getCity()))) {
            if ((Node) ((Node) city.slots[5]).slots[11] != null) {
                CityRules.hide((Node) ((Node) city.slots[5]).slots[11]);
            }
        }
        else if ((Node) ((Node) city.slots[5]).slots[11] != null) {
            CityRules.show((Node) ((Node) city.slots[5]).slots[11]);
        }
    }
    
    private static void readBaseFields(final Node source, final Node dest) {
        dest.states[0] = CityRules.readShort(source);
        dest.states[1] = CityRules.readShort(source);
        dest.states[2] = CityRules.readShort(source);
        dest.active = CityRules.readShort(source);
        // Only bit 0 of the flag byte is kept.
        dest.flag = (short)(((CityRules.readByte(source) & 0x1) != 0x0) ? 1 : 0);
    }
    
    public static void openResource(final int index, final Node city) {
        if (city.counters[3] > 0) {
            // Every chunk before the last has length ints[3], and the last gets the remainder of
            // the total ints[1]. For example, a total of 250 with chunks of 100 gives lengths 100,
            // 100 and 50.
            final int n = city.counters[1] / city.counters[3];
            city.counters[4] = ((index < n) ? city.counters[3] : (city.counters[1] - n * city.counters[3]));
        }
        city.counters[2] = 0;
        final String url = CityRules.toAsciiString(duplicate(new Resource(index, 0), (Resource) city.slots[1]));
        final InputStream stream;
        // A resource that is not found leaves the stream slot null rather than throwing.
        if ((stream = System.out.getClass().getResourceAsStream(url)) == null) {
            city.slots[2] = null;
        }
        else {
            city.slots[2] = stream;
        }
    }
    
    public static void closeSound(final Node city) {
        switch (city.kind) {
            case 153: {
                if ((Node) city.slots[6] != null) {
                    CityRules.bind((Node) null, (Node) city.slots[6]);
                    city.slots[6] = null;
                    break;
                }
                break;
            }
            case 126: {
                if ((Node) city.slots[29] != null) {
                    CityRules.bind((Node) null, (Node) city.slots[29]);
                    city.slots[29] = null;
                    break;
                }
                break;
            }
            default: {
                if ((Node) city.slots[18] != null) {
                    CityRules.bind((Node) null, (Node) city.slots[18]);
                    city.slots[18] = null;
                    break;
                }
                break;
            }
        }
    }
    
    public static void setMimeType(final Node source, final Config root) {
        String name = "Undefined";
        switch (CityRules.getFormat(source)) {
            case 0: {
                name = "audio/x-wav";
                break;
            }
            case 1: {
                name = "audio/midi";
                break;
            }
            case 8: {
                name = "audio/mpeg";
                break;
            }
            case 7: {
                name = "text/x-imelody";
                break;
            }
            case 6: {
                name = "application/x-smaf";
                break;
            }
            case 10: {
                name = "audio/amr";
                break;
            }
            case 3: {
                name = "audio/vnd.qcelp";
                break;
            }
            case 5: {
                name = "audio/x-tone-seq";
                break;
            }
            case 2:
			case 9:
            case 11:
			case 12: {
                name = "Undefined";
                break;
            }
            case 4: {
                name = "audio/aac";
                break;
            }
        }
        root.node = new Node(16);
        root.node.slots[1] = name;
        prepareSound(source, root.node);
    }
    
    public static int getLevel(final byte feature, final int planet, final Node city) {
        final Node level = CityRules.getProgress(CityRules.getCity());
        if ((Node) city.slots[2] != null && planet == CityRules.getIndex((Node) city.slots[2]) && !((boolean[]) level.slots[0])[indexOfPlanet(planet, level)]) {
            return getCityStat(feature, (Node) city.slots[2]);
        }
        return getCityStat(feature, ((Node[]) city.slots[3])[planet]);
    }
    
    public static boolean isSelected(final Node entry) {
        switch (entry.kind) {
            case 134: {
                return isSelected((Node) entry.slots[14]);
            }
            case 61: {
                return isHeld(entry) && ((Node) CityRules.getItem(0, (Node) ((Node) entry.slots[0]).slots[0])).getOwner() == CityRules.getRoot();
            }
            default: {
                return entry.flag != 0;
            }
        }
    }
    
    public static void addEntry(final int value, final Node city) {
        final Node data = (Node) ((Node) city.slots[3]).slots[4];
        // Values with bit 24 set are also counted in ints[0]. Every value is appended at ints[1],
        // and there is no bounds check.
        if ((value & 0x1000000) != 0x0) {
            final Node node = data;
            final int n = 0;
            ++node.counters[n];
        }
        ((int[]) data.slots[0])[data.counters[1]++] = value;
    }
    
    public static void setEnabled(final boolean enabled, final Node city) {
        // shorts[7] holds the enabled state as 0 or 1. Disabling first stops playback, which sends
        // event -125, and then clears the state.
        if ((enabled ? 1 : 0) != city.states[7]) {
            if (!enabled) {
                if (city.states[8] != 0) {
                    CityRules.setPlaying(false, city);
                    CityRules.sendMessage(city, -125, 3, city);
                }
                CityRules.setState(false, false, city);
            }
            city.states[7] = (short)(enabled ? 1 : 0);
            CityRules.sendMessage(city, -126, (enabled ? 1 : 0), city);
            if (city.states[7] == 0 && isPlaying(city)) {
                stopSound(city);
            }
        }
    }
    
    public static void resetAll(final Node city) {
        releaseSlots(city);
        city.counters[11] = 0;
        removeMatching((short) 0, (short) 0, (Node) city.slots[23]);
        ((Node) city.slots[23]).states[3] = 0;
        removeMatching((short) 0, (short) 0, (Node) city.slots[22]);
        ((Node) city.slots[22]).states[3] = 0;
    }
    
    // Draws a region of the target at (x, y), cut to the source's clip rectangle unless clipping is off.
    public static void drawClipped(final Surface target, final short x, final short y, final short srcX, final short srcY, final short width, final short height, final Surface source) {
        final short dx = (short)(x + source.offsetX);
        final short dy = (short)(y + source.offsetY);
        short sx = dx;
        short sy = dy;
        short clippedWidth = width;
        short clippedHeight = height;
        if (!source.clipDisabled) {
            final short clipL = source.clipX;
            final short clipT = source.clipY;
            // Both clip edges are found as right and bottom limits. The drawn rectangle is cut to
            // their overlap.
            final int clipR_ = clipL + source.clipWidth;
            int right = dx + width;
            final int clipB_ = clipT + source.clipHeight;
            int bottom = dy + height;
            if (clipL > dx) {
                sx = clipL;
            }
            if (clipT > dy) {
                sy = clipT;
            }
            if (clipR_ < right) {
                right = clipR_;
            }
            if (clipB_ < bottom) {
                bottom = clipB_;
            }
            clippedWidth = (short)(right - sx);
            clippedHeight = (short)(bottom - sy);
        }
        // A region that is fully clipped has a width or height of 0 or less, and nothing is drawn.
        if (clippedWidth > 0 && clippedHeight > 0) {
            // The source offset grows by the same amount the start was pushed in by clipping, so
            // the visible part stays aligned.
            source.drawRegion(target, sx, sy, srcX + (sx - dx), srcY + (sy - dy), clippedWidth, clippedHeight, (byte)0);
        }
    }
    
    private static void initView(final Node city) {
        CityRules.prepareView(city);
        city.slots[8] = (Node) CityRules.getItem(-1, (Node) city.slots[4]);
        if (((Node) city.slots[8]).states[7] != 0) {
            ((Node) city.slots[9]).slots[1] = (Node) city.slots[8];
        }
    }
    
    public static boolean canPlace(final Cell entry, final Node city) {
        if (city.kind != 164) {
            return canPlace(entry, (Node) city.slots[6]);
        }
        final byte kind = getKind(entry);
        final short x = entry.x;
        final short y = entry.y;
        boolean available;
        if (available = isAvailable(entry)) {
            final Node node = new Node(13);
            attachEffect(node, (byte)5, false, false, true, kind, x, y, city);
            // The cell can be placed only if the trial effect recorded no conflicts in ints[1].
            available = (node.counters[1] == 0);
        }
        return available;
    }
    
    public static void stopPlayback(final Node city) {
        // A non-zero count is cleared first and returns. Only a later call restores the index
        // saved in ints[3].
        if (city.flag != 0) {
            city.flag = 0;
            return;
        }
        if (city.counters[3] != 0) {
            CityRules.setVisible(false, (Node) ((Node) CityRules.getRoot().slots[10]).slots[6]);
            final int savedIndex = city.counters[3];
            city.counters[3] = 0;
            releaseSlots((Node) city.slots[1]);
            city.restore(savedIndex);
        }
    }
    
    public static void initLayer(final int count, final int trigger, final int speed, final int style, final int value, final Node city) {
        fillArea(count, trigger, city);
        city.slots[11] = new Node(false, true);
        city.counters[9] = count;
        city.counters[10] = speed;
        city.counters[7] = style;
        city.counters[8] = value;
        attach((Node) city.slots[11], city);
        // A second layer node is created only when count is not 5.
        if (city.counters[9] != 5) {
            city.slots[10] = new Node(false, 118);
            attach((Node) city.slots[10], city);
        }
    }
    
    public static Cell findItem(final int x, final int y, final Node city) {
        ListNode slot = (ListNode) ((Node) city.slots[8]).slots[0];
        while (slot != null) {
            final Cell e = slot.cell;
            if (CityRules.isAt(x, y, e)) {
                return e;
            }
            slot = slot.next;
        }
        return null;
    }
    
    public static void attachChild(final Node child, final Node city) {
        switch (city.kind) {
            case 150: {
                city.slots[6] = child;
                break;
            }
            case 110: {
                city.slots[10] = child;
                break;
            }
            case 185: {
                city.slots[1] = child;
                break;
            }
            case 18: {
                attachChild(child, (Node) city.slots[0]);
                attachChild(child, (Node) city.slots[1]);
                break;
            }
            default: {
                city.slots[3] = child;
                break;
            }
        }
    }
    
    // Resolves the locale once: the Force-Locale property first, then the device locale.
    public static short getLocale() {
        // A non-zero locale is cached. 0 means it has not been resolved yet.
        if (CityRules.index != 0) {
            return CityRules.index;
        }
        final Resource resource = new Resource(CityRules.getAppProperty(toBytes("Force-Locale")), 0);
        // 2 is final at once. 1 means the forced value was not recognised, so the device's
        // microedition.locale is tried next.
        if ((CityRules.index = CityRules.parseLocale(resource)) == 2) {
            return CityRules.index;
        }
        if (CityRules.index == 1) {
            String available = "NULL";
            try {
                // The property can be missing or throw. Both cases fall back to the text "NULL" so
                // that parsing always gets input.
                available = System.getProperty("microedition.locale");
            }
            catch (Exception ex) {}
            if (available == null) {
                available = "NULL";
            }
            CityRules.index = CityRules.parseLocale(toBytes(available));
        }
        CityRules.index = normalizeLocale(CityRules.index);
        if (CityRules.index == 1) {
            // If the forced value starts with "auto-", the part after that prefix is parsed
            // instead.
            final Resource prefix = setValue(0, 5, resource);
            if (CityRules.textEquals(toBytes("auto-"), prefix)) {
                CityRules.index = normalizeLocale(CityRules.parseLocale(setValue(5, -1, resource)));
            }
        }
        // An unresolved value defaults to 2, so the cache is never left at 1.
        if (CityRules.index == 1) {
            CityRules.index = 2;
        }
        return CityRules.index;
    }
    
    // Stores the key at index and packs the values as bytes or shorts after the key table.
    public static void storeValue(final int index, final short value, final int[] values, final short[] table) {
        table[7 + index] = value;
        for (int i = 0; i < table[1]; ++i) {
            // A negative shift count in table[3] is masked to its low five bits by Java, so
            // -table[3] acts as a right shift by table[3] only for values 0..31. Note that this
            // rewrites the caller's array.
            values[i] >>= -table[3];
        }
        // Packed values begin right after the 7 header shorts and the table[0] keys.
        final int base = 7 + table[0];
        // table[2] is the byte width of each value and table[1] is the number of values per key.
        // For example, table[2]=1 and table[1]=3 puts index 2 at byte 6.
        int cursor = index * (table[2] * table[1]);
        if (table[2] > 1) {
            // For two-byte values the byte cursor becomes a short index. For one-byte values it
            // stays a byte cursor and is halved at each write below.
            cursor = base + (cursor >> 1);
        }
        for (int j = 0; j < table[1]; ++j) {
            final int current = values[j];
            if (table[2] == 2) {
                table[cursor] = (short)current;
            }
            else {
                // Two bytes share each short. An even cursor writes the high byte and an odd
                // cursor writes the low byte, and the other byte of the short is kept.
                table[base + (cursor >> 1)] = (short)((table[base + (cursor >> 1)] & 255 << ((cursor & 0x1) << 3)) | (current & 0xFF) << ((~cursor & 0x1) << 3));
            }
            ++cursor;
        }
    }
    
    public static void resizeArray(final int size, final Node city) {
        city.counters[0] = size;
        final Node[] arr = new Node[city.counters[0]];
        // Copies min(new size, ints[1]) entries, so both shrinking and growing keep the entries at
        // the front.
        for (int i = 0; i < ((city.counters[0] < city.counters[1]) ? city.counters[0] : city.counters[1]); ++i) {
            arr[i] = ((Node[]) city.slots[4])[i];
        }
        city.slots[4] = arr;
    }
}
