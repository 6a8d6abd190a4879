import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class CityRules {

    /**
     * Loads target fields from source according to target.kind; each case reads its fields in a
     * fixed order, so the order must match the stream exactly.
     */
    public static void readFields(Node source, Node target) {
        switch (target.kind) {
            case 2:
                readExtended(source, target);
                return;
            case 14:
            case 58:
            case 64:
            case 85:
            case 144:
            case 153:
            case 184:
                readShared(source, target);
                return;
            case 16: {
                byte[] bytes = CityRules.readBytes(CityRules.readInt(source), source);
                target.slots[0] = bytes;
                return;
            }
            case 20: {
                // Slot 2 is cleared before the shared fields are read. The capacity is then set
                // from the count just read.
                target.slots[2] = null;
                readShared(source, target);
                Surface loaded = (Surface) CityRules.readObject((byte) -57, true, false, source);
                target.slots[3] = loaded;
                int count = CityRules.readInt(source);
                target.counters[0] = count;
                setCapacity(target.counters[0], target);
                return;
            }
            case 86:
                readHeader(source, target);
                return;
            case 93: {
                readBaseFields(source, target);
                Node child = (Node) CityRules.readObject((byte) -58, true, false, source);
                target.slots[4] = child;
                short enabled = (short) (readBoolean(source) ? 1 : 0);
                target.states[7] = enabled;
                byte first = CityRules.readByte(source);
                target.states[11] = first;
                byte second = CityRules.readByte(source);
                target.states[10] = second;
                return;
            }
            case 106: {
                readExtended(source, target);
                // Slot 2 is nulled before the resource is read into it. The counter is then taken
                // from that resource's data, so a null resource throws.
                target.slots[2] = null;
                Resource resource = (Resource) CityRules.readObject((byte) 4, false, false, source);
                target.slots[2] = resource;
                int count = countOf(((Resource) target.slots[2]).bytes);
                target.counters[0] = count;
                Entry entry = (Entry) CityRules.readObject((byte) 23, false, false, source);
                target.slots[3] = entry;
                byte value = CityRules.readByte(source);
                target.states[5] = value;
                CityRules.skipEntry(source);
                short enabled = (short) (readBoolean(source) ? 1 : 0);
                target.states[3] = enabled;
                CityRules.finishLoad(target);
                return;
            }
            case 120: {
                readHeader(source, target);
                int index = CityRules.readInt(source);
                short first = (short) (readBoolean(source) ? 1 : 0);
                target.states[11] = first;
                short second = (short) (readBoolean(source) ? 1 : 0);
                target.states[10] = second;
                // A negative index means no selection; the flags are read either way to keep the
                // stream aligned.
                if (index >= 0) {
                    CityRules.selectIndex(index, false, target);
                }
                return;
            }
            case 139: {
                readExtended(source, target);
                // Slot 2 must already hold a short array of at least three elements; each channel
                // is masked to 0..255.
                short[] color = (short[]) target.slots[2];
                color[0] = (short) (CityRules.readByte(source) & 0xff);
                color[1] = (short) (CityRules.readByte(source) & 0xff);
                color[2] = (short) (CityRules.readByte(source) & 0xff);
                return;
            }
            case 170:
                readChild(source, target);
                return;
            case 176: {
                int first = CityRules.readInt(source);
                target.counters[2] = first;
                target.active = (short) (readBoolean(source) ? 1 : 0);
                int second = CityRules.readInt(source);
                target.counters[1] = second;
                Vector children = (Vector) target.slots[0];
                int size = CityRules.readInt(source);
                // The child list is rebuilt from the stream, replacing any children already there.
                children.removeAllElements();
                children.ensureCapacity(size);
                for (int i = 0; i < size; i++) {
                    children.addElement((Node) CityRules.readObject((byte) -1, true, false, source));
                }
                target.flag = 0;
                return;
            }
            case 186: {
                readChild(source, target);
                short[] values = (short[]) CityRules.readObject((byte) 9, false, false, source);
                target.slots[2] = values;
                return;
            }
            default:
                readBaseFields(source, target);
                return;
        }
    }

    public static void runCommand(byte code, Node sourceNode) {
        short kind = sourceNode.kind;
        // Only kind 158 runs the full command table and the refresh at the end. Kind 124 ignores
        // every code, and every other kind only responds to 3 and 11, by disposing the command in
        // slot 11.
        if (kind != 158) {
            if (kind != 124) {
                switch (code) {
                    case 3:
                    case 11:
                        if ((Command) sourceNode.slots[11] != null) {
                            removeListener((Command) sourceNode.slots[11],
                                    (Node) sourceNode.slots[14]);
                            ((Command) sourceNode.slots[11]).dispose();
                            sourceNode.slots[11] = null;
                            // Clears link 0x21 after slot 11 is disposed and nulled, so the link
                            // is never left pointing at a disposed command.
                            setLinkAt(0x21, sourceNode);
                        }
                        break;
                    default:
                        break;
                }
            }
            return;
        }

        Node taskNode = (Node) sourceNode.slots[9];
        Palette p = getActivePalette();
        switch (code) {
            case 0:
                Command cmd1 = new Command(sourceNode, CityRules.isOpenFor(p), 2);
                sourceNode.slots[11] = cmd1;
                CityRules.setMode((Command) sourceNode.slots[11], sourceNode);
                break;

            case 1:
                CityRules.prepareNode(sourceNode);
                break;

            case 2:
                CityRules.prepareNode(sourceNode);
                if (CityRules.checkComplete((Node) taskNode)) {
                    Command c = new Command(sourceNode, (byte) 0x09, false, 0x05);
                    sourceNode.slots[12] = c;
                } else {
                    setTaskType((byte) 0, (Cell) null, sourceNode);
                }
                break;

            case 3:
                cleanupNode(sourceNode);
                break;

            case 4: {
                Item item = CityRules.getItem((CityRules.getFirstChild(CityRules.getCity())));
                byte b = item.kind;
                if (b == 20) {
                    CityRules.applyOpcode(item);
                } else if (b == 17) {
                    CityRules.applyOpcode(item);
                } else if (b == 15) {
                    CityRules.applyOpcode(item);
                }
                break;
            }

            case 5: {
                CityRules.prepareNode(sourceNode);
                Cell region = p.cell;
                setTaskType((byte) 3, region, sourceNode);
                break;
            }

            // Code 7 has no break: it resets counters and then falls into code 10, releasing the
            // handler as well.
            case 7:
                CityRules.resetCounters();

            case 10:
                releaseHandler(sourceNode);
                break;

            case 8: {
                int frame = 6 + (CityRules.getActiveSlot()).counters[0];
                updateSprites((byte) frame, sourceNode);
                break;
            }

            case 9: {
                byte frame;
                if (CityRules.isOpenFor(p)) {
                    frame = 2;
                } else {
                    frame = 1;
                }
                updateSprites(frame, sourceNode);
                break;
            }

            case 11: {
                Node hasTaskA4 = CityRules.getFirstChild(CityRules.getCity());
                if (hasTerrainType(hasTaskA4)) {
                    CityRules.getHalfDiff((Node) taskNode);
                    cleanupNode(sourceNode);
                    CityRules.dispatchOpcode((Node) taskNode);
                } else {
                    cleanupNode(sourceNode);
                    // Without terrain, 11 cleans up and re-runs code 0, creating a new command in
                    // slot 11; the recursive call refreshes once and the outer call refreshes
                    // again.
                    runCommand((byte) 0, sourceNode);
                }
                break;
            }

            case 12:
                Node hasTaskA4 = CityRules.getFirstChild(CityRules.getCity());
                if (hasTerrainType(hasTaskA4)) {
                    // Slot 13 must hold a Command here; the move is applied only when its state is
                    // 1, while the half-diff and close below run either way.
                    if (1 == ((Command) sourceNode.slots[13]).state) {
                        byte tile = getTileByte(CityRules.getActiveSlot());
                        int rand = getEffectiveLevel(p);
                        int count = CityRules.getStatValue(p);
                        applyMove(tile, rand, count, (Node) taskNode);
                        CityRules.getLevelByte(tile, (Node) sourceNode.slots[10]);
                    }

                    CityRules.getHalfDiff((Node) taskNode);
                    closeContent((Node) taskNode);
                } else {
                    if (CityRules.isOpenFor(p)) {
                        byte tile = getTileByte(CityRules.getActiveSlot());
                        Cell sel = p.cell;
                        short _x = sel.x;
                        short _y = sel.y;
                        getNextLevel(true, (Node) taskNode);
                        applyMove(tile, _x, _y, (Node) taskNode);
                        CityRules.getHalfDiff((Node) taskNode);
                        Cell cell = findItem(_x, _y, CityRules.getLocale(CityRules.getCity()));
                        Palette settings = getPalette((Node) taskNode.slots[4]);
                        settings.cell = cell;
                        settings.x = cell.x;
                        settings.y = cell.y;
                    } else {
                        Palette settings = getPalette((Node) taskNode.slots[4]);
                        settings.cell = null;
                        settings.mode = 1;
                        int row = 0;
                        int size = CityRules.getWidth(settings);
                        Node owner = settings.owner;
                        int column;
                        boolean clear;
                        // Scan the size x size area row by row for the first free spot
                        do {
                            column = 0;
                            do {
                                // Checks offsets inside size x size in row-major order. When
                                // nothing is clear, column and row both finish at size, so x and y
                                // each move by size.
                                clear = isAreaClear(settings.x + column, settings.y + row, size, owner);
                            } while (!clear && ++column < size);
                        } while (!clear && ++row < size);
                        settings.x += column;
                        settings.y += row;
                        CityRules.setFlags(false, false,
                                false, sourceNode);
                    }
                    // Both branches of the terrain test end here; the outer break is reached only
                    // from the terrain branch.
                    break;
                }
                break;

            case 13:
            case 14:
            case 16: {
                CityRules.prepareNode(sourceNode);
                int mode;
                // The else branch cannot run, since only codes 13, 14 and 16 reach this case: 13
                // maps to 2, 14 to 0, 16 to 1.
                if (code == 13) {
                    mode = 2;
                } else if (code == 14) {
                    mode = 0;
                } else if (code == 16) {
                    mode = 1;
                } else {
                    mode = 3;
                }
                Command follow4 = new Command(sourceNode, mode, 3);
                sourceNode.slots[15] = follow4;
                CityRules.setMode((Command) sourceNode.slots[15], sourceNode);
                break;
            }

            case 6:
                // Code 6 expects slot 14 to hold a command; when it is null the dispose call
                // throws after removeListener.
                removeListener((Command) sourceNode.slots[14], sourceNode);
                ((Command) sourceNode.slots[14]).dispose();
                sourceNode.slots[14] = null;
                break;

            case 15:
                sourceNode.counters[6] = 44000;
                break;

            case 17:
                CityRules.refreshLayout((Node) sourceNode.slots[10]);
                break;

            default:
                break;
        }

        refreshNode(sourceNode);
    }

    public static void readState(Node sourceNode, Node targetNode) {
        short kind = targetNode.kind;

        if (kind == 0x1b) {
            targetNode.active = CityRules.readByte(sourceNode);
            targetNode.flag = CityRules.readByte(sourceNode);
        } else if (kind == 0x39) {
            short value = readShort(sourceNode);
            targetNode.counters[0] = value;
        } else if (kind == 0x23) {
            boolean flipped = (CityRules.readByte(sourceNode) == 1);
            byte page = CityRules.readByte(sourceNode);
            byte offset = CityRules.readByte(sourceNode);
            if (flipped) {
                applyOffset(page, offset, targetNode);
                readState(sourceNode, (Node) targetNode.slots[2]);
            } else {
                // When not flipped, the page and offset are already read, and two more bytes are
                // skipped so the stream stays aligned with the flipped layout.
                for (int i = 0; i < 2; i++) {
                    CityRules.readByte(sourceNode);
                }
            }

            // Nine pairs are read interleaved, one byte each for slots[0] and slots[1]; a byte of
            // 1 means true.
            for (int i = 0; i < 9; i++) {
                ((boolean[]) targetNode.slots[0])[i] = (CityRules.readByte(sourceNode) == 1);
                ((boolean[]) targetNode.slots[1])[i] = (CityRules.readByte(sourceNode) == 1);
            }

            targetNode.flag = (short) (CityRules.readByte(sourceNode) == 1 ? 1 : 0);
            // Refresh runs only after all flags are loaded, and only when the flipped branch
            // applied an offset.
            if (flipped) {
                refreshState(targetNode);
            }
        } else if (kind == 0x51) {
            byte count = CityRules.readByte(sourceNode);

            // Always consumes 24 RGB triples so the stream position is fixed; only the first count
            // are stored, and the rest are read and dropped.
            for (int i = 0; i < 24; i++) {
                if (i < count) {
                    int color = CityRules.packRgbValue(CityRules.readByte(sourceNode), CityRules.readByte(sourceNode),
                            CityRules.readByte(sourceNode), true);
                    ((int[]) targetNode.slots[0])[i] = color;
                    targetNode.counters[1]++;
                } else {
                    for (int j = 0; j < 3; j++) {
                        CityRules.readByte(sourceNode);
                    }
                }
            }

            // Both counters are set to count, which overwrites the per-colour increments made in
            // the loop.
            targetNode.counters[0] = count;
            targetNode.counters[1] = count;
        } else if (kind == 0x81) {
            short shortValue = readShort(sourceNode);
            targetNode.counters[1] = shortValue;
            byte byteValue = CityRules.readByte(sourceNode);
            targetNode.counters[2] = byteValue;
            int intValue = CityRules.readInt(sourceNode);
            targetNode.counters[0] = intValue;
            byte secondState = CityRules.readByte(sourceNode);
            targetNode.states[1] = secondState;
            byte firstState = CityRules.readByte(sourceNode);
            targetNode.states[0] = firstState;
            CityRules.readPart(sourceNode, (Block) targetNode.slots[1]);
            CityRules.readPart(sourceNode, (Block) targetNode.slots[2]);
            // The two child nodes are read recursively in this order, after both parts; swapping
            // them would misread the stream.
            readState(sourceNode, (Node) targetNode.slots[0]);
            readState(sourceNode, (Node) targetNode.slots[4]);
            byteValue = CityRules.readByte(sourceNode);
            targetNode.counters[3] = byteValue;
        } else if (kind == 0xa7) {
            // The whole record is present only when the root bit is set; otherwise nothing is
            // consumed.
            if (CityRules.isBitSetRoot(sourceNode)) {
                for (int i = 0; i < 3; i++) {
                    int value = CityRules.readInt(sourceNode);
                    ((int[]) targetNode.slots[0])[i] = value;
                }

                short first = readShort(sourceNode);
                targetNode.counters[0] = first;
                int second = CityRules.readInt(sourceNode);
                targetNode.counters[4] = second;
                int third = CityRules.readInt(sourceNode);
                targetNode.counters[3] = third;
                byte fourth = CityRules.readByte(sourceNode);
                targetNode.counters[1] = fourth;
                short fifth = readShort(sourceNode);
                targetNode.counters[2] = fifth;
            }
        } else if (kind == 0x8e) {
            byte value = CityRules.readByte(sourceNode);
            targetNode.counters[0] = value;
        } else if (kind == 0x6c) {
            Node menu = CityRules.getRoot();
            Node[] nodes = (Node[]) ((Node) menu.slots[10]).slots[3];
            Node second = CityRules.entryAt(2, nodes);
            if (CityRules.isBitSetRoot(second)) {
                readState(second, (Node) targetNode.slots[5]);
            }

            if (CityRules.isBitSetRoot(sourceNode)) {
                readState(sourceNode, (Node) targetNode.slots[3]);
            }
        } else if (kind == 0x1f) {
            for (int i = 0; i < 9; i++) {
                ((boolean[]) targetNode.slots[0])[i] = (CityRules.readByte(sourceNode) == 1);
            }
            targetNode.active = CityRules.readByte(sourceNode);
        } else if (kind != 0x18) {
            // Every kind not listed above reads 12 int pairs into slots[3].
            for (int i = 0; i < 12; i++) {
                int[] pair = ((int[][]) targetNode.slots[3])[i];
                int value = CityRules.readInt(sourceNode);
                pair[0] = value;
                value = CityRules.readInt(sourceNode);
                pair[1] = value;
            }
        } else {
            resetBuffer(0, targetNode);
            // The expanded flag comes from a full int equal to 1. The copy reads from the source's
            // byte buffer at its cursor in counters[1], then moves the cursor past the copied
            // bytes.
            boolean expanded = (CityRules.readInt(sourceNode) == 1);
            updateState(expanded, targetNode);
            byte[] bytes = (byte[]) targetNode.slots[0];
            int length = getLength(targetNode);
            System.arraycopy((byte[]) sourceNode.slots[0],
                    sourceNode.counters[1], bytes, 0, length);
            sourceNode.counters[1] = sourceNode.counters[1] + length;
            targetNode.flag = 0;
        }
    }

    private static boolean applyCondition(int code, Condition owner) {
        Node node;
        boolean handled = false;

        // Code 0xffffffd1 is handled here before the general switch; it links the child only when
        // the sibling has kind 24, and refreshes layout only after that link.
        if (code == 0xffffffd1) {
            handled = true;
            boolean applied = false;
            node = owner.node;

            Node sibling = CityRules.getSibling(node);
            if (sibling != null && CityRules.getKind(sibling) == 24) {
                linkNodes(CityRules.getChildOf(0xfffffff3, owner), node);
                applied = true;
            }

            if (applied) {
                node = CityRules.getSibling(owner.node);
                CityRules.refreshLayout(node, owner.action);
            }
        }

        // Second stage: codes not matched above are handled against owner.node; the default asks
        // the owner for a child with that code and falls through to the menu stage only when none
        // exists.
        if (!handled) {
            handled = true;
            node = owner.node;

            switch (code) {
                case 0xffffffc8:
                    CityRules.readSection(owner);
                    break;

                case 0xffffffc9: {
                    int[] walkOrder = new int[] { 0xfffffff6, 0xfffffff7, 0xfffffffe, 0xfffffff8, 0xfffffffb, 0 };

                    // The walk order ends at the 0 sentinel; adding a code past the 0 would never
                    // be visited.
                    for (int i = 0; walkOrder[i] != 0; i++) {
                        Node child = CityRules.getChildOf(walkOrder[i], owner);
                        if (child != null) {
                            Node stateNode = (Node) ((Node) CityRules.getRoot().slots[10]).slots[8];
                            // A kind 6 child is linked only when the state node is active 2 and
                            // the recomputed status is also 2; otherwise it is skipped.
                            if (CityRules.getKind(child) == 6) {
                                short status = stateNode.active;
                                if (status == 2) {
                                    status = getStatus();
                                }

                                if (status != 2 || stateNode.active != 2) {
                                    continue;
                                }
                            }
                            linkNodes(child, owner.node);
                        }
                    }

                    Node sibling = CityRules.getSibling(owner.node);
                    CityRules.refreshLayout(sibling, owner.action);
                    break;
                }

                case 0xffffffca:
                    CityRules.skipUntil(0, node);
                    node = CityRules.getChildOf(0xfffffff5, owner);
                    CityRules.applyValue(node, owner);
                    break;

                case 0xffffffcb:
                    CityRules.skipUntil(0, node);
                    node = CityRules.getChildOf(0xfffffff6, owner);
                    CityRules.applyValue(node, owner);
                    break;

                case 0xffffffcc:
                    node = CityRules.getSibling(owner.node);
                    if (node != null) {
                        CityRules.refreshLayout(node, owner.action);
                    }
                    break;

                case 0xffffffd3:
                    CityRules.readSection(owner);
                    break;

                case 0xffffffde:
                    CityRules.skipUntil(0, node);
                    break;

                default:
                    Node node2 = CityRules.getChildOf(code, owner);
                    if (node2 != null) {
                        CityRules.applyValue(node2, owner);
                    } else {
                        handled = false;
                    }
                    break;
            }
        }

        // Third stage: menu-level codes. handled stays false only for codes no stage recognises,
        // and the caller gets that result.
        if (!handled) {
            handled = true;
            node = CityRules.getRoot();
            Node panel = (Node) ((Node) node.slots[10]).slots[5];
            Node[] array = (Node[]) ((Node) node.slots[10]).slots[3];
            Node master = (Node) ((Node) node.slots[10]).slots[2];

            switch (code) {
                case 0xffffffc2:
                    Node slots_0 = CityRules.entryAt(5, array);
                    if (CityRules.isBitSetRoot(slots_0)) {
                        applyCondition(0xffffffce, owner);
                    } else {
                        applyCondition(0xffffffd0, owner);
                    }
                    break;

                case 0xffffffcd:
                    CityRules.resetSectionState(node);
                    applyCondition(0xffffffd3, owner);
                    break;

                // Code 0xffffffd0 refreshes the target when master is active 1, then falls through
                // into the 0xffffffce panel update with enabled set to 0.
                case 0xffffffd0: {
                    Node node2 = (Node) ((Node) CityRules.getRoot().slots[10]).slots[2];
                    byte b = (byte) node2.active;
                    if (b == 1) {
                        updateTarget(node2);
                    }
                }
                // fall through

                case 0xffffffce: {
                    int enabled;
                    if (code == 0xffffffce) {
                        enabled = 1;
                    } else {
                        enabled = 0;
                    }

                    ((Node) panel.slots[5]).flag = 1;
                    panel.flag = (short) enabled;
                    // Only when disabling, the child is shifted by the panel's offset with a step
                    // of 6 or 2, depending on isThree.
                    if (enabled == 0) {
                        Node child = (Node) panel.slots[5];
                        int offset = panel.counters[0];
                        int step;
                        if (CityRules.isThree((Node) panel.slots[5])) {
                            step = 6;
                        } else {
                            step = 2;
                        }

                        applyOffset(offset, step, child);
                    }

                    panel.active = 0;
                    panel.refresh();
                    CityRules.resetCounters();
                    break;
                }

                // resetCounters is called both before and after resetRange; the range reset runs
                // between two counter resets.
                case 0xffffffcf:
                    CityRules.resetCounters();
                    CityRules.resetRange(5, array);
                    CityRules.resetCounters();
                    applyCondition(0xffffffcb, owner);
                    break;

                case 0xffffffd2: {
                    Node[] nodes = (Node[]) ((Node) CityRules.getRoot().slots[10]).slots[3];
                    // Resets ranges 3, 4 and 5 of the menu node array; the upper bound is
                    // exclusive.
                    for (int i = 3; i < 6; i++) {
                        CityRules.resetRange(i, nodes);
                    }

                    Node target = (Node) owner.action.slots[0];
                    if (target != null) {
                        CityRules.setCount(1, target);
                    }
                    break;
                }

                case 0xffffffd4:
                    CityRules.resetRange(5, array);
                    CityRules.resetRoot(node);
                    break;

                case 0xffffffdc:
                    CityRules.nextRandom(false);
                    break;

                case 0xffffffdd:
                    CityRules.nextRandom(true);
                    break;

                case 0x12:
                    CityRules.setMode((byte) 0, master);
                    break;

                case 0x13:
                    CityRules.setMode((byte) 1, master);
                    break;

                case 0x14:
                    CityRules.setMode((byte) 2, master);
                    break;

                default:
                    handled = false;
                    break;
            }
        }

        return handled;
    }

    /**
     * Appends to owner's byte list (slots[0], count counters[1], growth step counters[0]) each
     * locale id that passes the unlock, category, ownership, count and placement tests. The same
     * id is never added twice in one pass, but ids already in the list are not checked.
     */
    public static void attachEffect(Node owner, byte categoryId, boolean skipCategoryTest, boolean typeOverride, boolean extraFlag,
            byte referenceId, int column, int row, Node targetNode) {
        Node target = CityRules.getTarget();
        Node locale = CityRules.getLocaleNode(CityRules.getCity());

        int len = countOf(CityRules.getEntries(locale));
        for (int i = 0; i < len; i++) {
            byte val = (byte) ((Resource) locale.slots[0]).values[i];
            Node unlocked = CityRules.getLocale(target);

            if ((CityRules.getVectorField(val, 4, CityRules.getLocaleNode(CityRules.getCity())) != 1
                    || ((Flag[]) ((Node) CityRules.getRoot().slots[10]).slots[10])[20].active
                    || ((boolean[]) unlocked.slots[0])[val])
                    && (skipCategoryTest || typeOverride || extraFlag
                            || CityRules.isAllowedCode(val, categoryId, (Node) target.slots[0]))
                    && skipCategoryTest == isOwned(val, (Node) target.slots[0])) {
                // In owned mode only the ids held in owner values 24 and 25 qualify; others are
                // skipped before the capacity and cost tests.
                if (skipCategoryTest) {
                    Node ownerNode = getOwnerNode();
                    if (CityRules.getValue(24, ownerNode) != val && CityRules.getValue(25, ownerNode) != val) {
                        continue;
                    }
                }

                // Accepts an id while its count is below the selection width plus 3; with
                // typeOverride only the owner's value 4 passes, and with extraFlag the id must
                // differ from referenceId, cost the same and fit at column, row.
                if (getCategoryWidth(getSelection()) + 3 > CityRules.countOfType(val, (Node) target.slots[0])
                        && (!typeOverride || val == (byte) CityRules.getValue(4, getOwnerNode()))
                        && (!extraFlag || referenceId != val
                                && CityRules.getCost(referenceId, (Node) target.slots[0]) == CityRules.getCost(val, (Node) target.slots[0])
                                && CityRules.canFit(val, column, row, target))) {
                    // Append the id to the byte list, growing the array when it is full
                    int idx = owner.counters[1];
                    // Always true here because idx was just set to counters[1]; the id is always
                    // appended at the end, and the shift loop below then runs zero times.
                    if (idx >= 0 && idx <= owner.counters[1]) {
                        int newCapacity = owner.counters[1] + 1;
                        int cap = newCapacity;
                        int slotLen = getLength((Node) owner);

                        // Grows only when the byte array is full. Growth is at least counters[0]
                        // slots when that step exceeds the shortfall, e.g. length 4, count 4, step
                        // 8 gives a new array of 12; with step 0 it grows by exactly one.
                        if (slotLen < newCapacity) {
                            if (newCapacity - slotLen < owner.counters[0]) {
                                cap = slotLen + owner.counters[0];
                            }
                            byte[] tmp = new byte[cap];
                            // Copies only the counters[1] used entries; bytes beyond the count are
                            // not carried over.
                            for (int i2 = 0; i2 < owner.counters[1]; i2++) {
                                tmp[i2] = ((byte[]) owner.slots[0])[i2];
                            }
                            owner.slots[0] = tmp;
                        }

                        for (int shiftPos = owner.counters[1]; shiftPos > idx; shiftPos--) {
                            ((byte[]) owner.slots[0])[shiftPos] = ((byte[]) owner.slots[0])[shiftPos - 1];
                        }

                        owner.counters[1] = owner.counters[1] + 1;
                        ((byte[]) owner.slots[0])[idx] = val;
                    }
                }
            }
        }
    }

    /**
     * Per-frame update. deltaTime drives the status timer and the animations, and the buildings
     * drawn come from the current node's first child.
     */
    public static void updateInfoPanel(int deltaTime, Node node) {
        Node buildings = (Node) CityRules.getFirstChild(CityRules.getCity()).slots[5];
        boolean updatedAny = false;

        if (CityRules.isReadyNode(CityRules.getFirstChild(CityRules.getCity()))) {
            node.counters[0] = node.counters[0] + deltaTime;
            // Accumulates elapsed time and fires the status update once it passes 75, then
            // restarts from zero; any overshoot past 75 is discarded rather than carried over.
            if (node.counters[0] > 75) {
                node.counters[0] = 0;
                updateStatus((Node) node.slots[1]);
                updatedAny = true;
            }
        }

        for (int i = 0; i < buildings.counters[3]; i++) {
            Group group = ((Building[]) buildings.slots[0])[i].group;

            if (!isAdvanced(group)) {
                Node slots_0 = (Node) node.slots[0];
                if (group.kind != 2) {
                    CityRules.drawTile((Node) slots_0.slots[0], group.building.frame, -1,
                            group);
                } else {
                    byte opcode = group.building.frame;
                    int leaderStatus = -1;
                    if (opcode == 8 || opcode == 10) {
                        leaderStatus = 12;
                    }

                    int variant;
                    if (CityRules.isSet((byte) 16, group.building)) {
                        variant = CityRules.randomRange(0, 1);
                    } else {
                        variant = 0;
                    }
                    CityRules.drawTile((Node) slots_0.slots[0],
                            opcode + variant, leaderStatus, group);
                }

                stepAnimation(group);
                if (group.building.overlay != null) {
                    if (group.kind != 2) {
                        updateCounter(group);
                    } else {
                        CityRules.releaseWidget(group);
                    }
                }
            }

            if (CityRules.isReadyNode(CityRules.getFirstChild(CityRules.getCity()))) {
                Building buildingDetails = group.building;
                if (group.animation != null) {
                    group.elapsed += deltaTime;
                    group.animation.advance(group.elapsed, deltaTime);
                }

                if (buildingDetails.animated) {
                    stepAnimation(group);
                }

                if (buildingDetails.hasCounter) {
                    if (group.kind != 2) {
                        updateCounter(group);
                    } else {
                        CityRules.releaseWidget(group);
                    }
                }

                // Position only moves on ticks where the 75-unit status timer fired above, so
                // movement steps at that rate, not every frame.
                if (buildingDetails.moving && updatedAny) {
                    // Fixed-point (16.16) interpolation between start and target position
                    Building current = group.building;
                    // Progress as a 16.16 fraction of the speed, e.g. progress 1 of speed 4 gives
                    // 0x4000 (one quarter). A speed of zero throws ArithmeticException.
                    int division = (current.progress << 16) / CityRules.getSpeed(current);
                    // Maps the 16.16 progress fraction onto the start-to-target span: the span is
                    // shifted to 16.16, multiplied in long to avoid 32-bit overflow, then shifted
                    // back twice. Example: progress 1, speed 4 gives 0x4000; a span of 100 gives
                    // 0x4000*0x640000>>16 = 0x190000, >>16 = 25, so x = startX + 25.
                    group.x = ((int) ((long) division * (group.targetX - group.startX << 16) >> 16) >> 16) + group.startX;
                    group.y = ((int) ((long) division * (group.targetY - group.startY << 16) >> 16) >> 16) + group.startY;
                }
            }
        }
    }

}
