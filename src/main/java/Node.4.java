/**
 * A node is a tagged record whose behaviour is picked by kind; slots, counters and states hold
 * kind-specific data, so an index means something different for each kind.
 */
public class Node {
    public Object[] slots;
    public int[] counters;
    public short[] states;

    public short flag;
    public short active;

    public short kind;

    /**
     * Runs the step for this node's kind. Every kind not listed falls to update(0, 0), and kinds
     * 1, 4, 32, 136 and 190 do nothing, so a new kind must be added here or it silently takes the
     * default path.
     */
    public void execute() {
        switch (kind) {
            default:
                update(0, 0);
                return;
            case 1:
            case 4:
            case 32:
            case 136:
            case 190:
                return;
            case 18:
                ((Node) slots[0]).execute();
                return;
            case 26:
                CityRules.layoutChildren(this);
                return;
            case 36: {
                Node task = CityRules.currentNode;
                // The name store is created once on first use and kept on the shared root2 node,
                // so later runs reuse it.
                if (task.slots[2] == null) {
                    Node storage = new Node(168);
                    task.slots[2] = storage;
                }

                Node names = (Node) task.slots[2];
                // The property value is trimmed and lower-cased into b before it is compared, so
                // the stored names it is matched against must already be lower case with no
                // surrounding blanks.
                Resource b = new Resource(CityRules.getAppProperty(CityRules.toBytes("MG_Impl")), 0);
                // This second resource is built and dropped; it is never read.
                new Resource(CityRules.getAppProperty(CityRules.toBytes("MG_Impl")), 0);
                int end = CityRules.stringLength(b.bytes);
                int start = 0;
                // i starts at the last byte before the terminator, so an empty value gives end 0
                // and i -1, and the slice length i - start + 1 comes out as 0.
                int i = end - 1;

                // trim spaces and tabs from both ends, then compare in lower case
                for (; start < end && (b.bytes[start] == 32 || b.bytes[start] == 9); start++) {
                }
                // The stop at i > start keeps at least one byte when the value is all blanks,
                // because start has already run to end.
                for (; i > start && (b.bytes[i] == 32 || b.bytes[i] == 9); i--) {
                }
                CityRules.copyResource(CityRules.sliceBytes(start, i - start + 1, b), b);
                CityRules.lowerCaseAscii(b);
                int p;
                // Names are tried in slot order 0, 1, 3, 2, which gives p 0, 1, 2 and 3. Slots 2
                // and 3 map crosswise, and a value matching nothing falls back to 0, the same
                // result as slot 0.
                if (CityRules.textEquals((Resource) names.slots[0], b)) {
                    p = 0;
                } else if (CityRules.textEquals((Resource) names.slots[1], b)) {
                    p = 1;
                } else if (CityRules.textEquals((Resource) names.slots[3], b)) {
                    p = 2;
                } else if (CityRules.textEquals((Resource) names.slots[2], b)) {
                    p = 3;
                } else {
                    p = 0;
                }

                CityRules.handleKey(p, this);
                return;
            }
            // Builds every child of a new screen. slots[17] must exist before slots[5] is built
            // from it, and slots[15] and slots[14] before the action at slots[11] takes them.
            case 37: {
                slots[8] = new Node(68);
                slots[9] = new Node(107);
                slots[2] = new Node(31);
                slots[16] = new Node(167);
                slots[4] = new Node(29);
                slots[6] = new Node(61);
                Node[] nodes = new Node[2];
                Resource empty = new Resource(0);
                Resource prefix = new Resource(CityRules.duplicate(CityRules.toBytes("a"), empty), 0);
                // ActionHandler.getLength(nodes) is taken while the array is still being filled;
                // both entries receive the same array length, and the fourth argument 98 is the
                // kind.
                nodes[0] = new Node(CityRules.duplicate(new Resource(1, 0), prefix), CityRules.getLength(nodes), 6, 98);
                nodes[1] = new Node(CityRules.duplicate(new Resource(2, 0), prefix), CityRules.getLength(nodes), 6, 98);
                slots[3] = nodes;

                slots[0] = new Node(160);
                slots[17] = new Node(164);
                slots[5] = new Node((Node) slots[17], 108);
                slots[7] = new Node(88);
                slots[15] = new Node(87);
                slots[14] = new Node(141);

                slots[11] = new Action(0);
                Action action = (Action) slots[11];
                action.slot0 = (Node) slots[15];
                action.slot1 = (Node) slots[14];
                Indicator[] indicators = new Indicator[7];
                indicators[2] = new Indicator(3);
                indicators[3] = new Indicator(2);
                indicators[4] = new Indicator(1);
                slots[12] = indicators;

                slots[10] = new Flag[21];
                slots[1] = new Node(113);
                int[] X = new int[4];
                X[0] = 7;
                X[1] = 8;
                X[2] = 9;
                X[3] = 10;
                Node surface = (Node) slots[1];
                // The slot is reset and then given a new four-entry array, with counters[2]
                // recording its length of 4, the same count the copy loop below uses.
                surface.slots[1] = null;
                surface.slots[1] = new int[4];
                surface.counters[2] = 4;
                for (int i = 0; i < 4; i++) {
                    ((int[]) surface.slots[1])[i] = X[i];
                }
                int[] Y = new int[4];
                Y[0] = 8;
                Y[1] = 9;
                Y[2] = 8;
                Y[3] = 9;
                Flag entry0 = new Flag(6);
                // Each table entry is filled by applyValue and then stored at the index the Flag
                // ends up with, so two entries that report the same index overwrite each other in
                // the 21-entry array.
                CityRules.applyValue(0, Y, 4, 0, entry0);
                ((Flag[]) slots[10])[entry0.index] = entry0;
                int[] Y1 = new int[4];
                Y1[0] = 11;
                Y1[1] = 12;
                Y1[2] = 13;
                Y1[3] = 8;
                Flag entry1 = new Flag(7);
                CityRules.applyValue(1, Y1, 4, 0, entry1);
                ((Flag[]) slots[10])[entry1.index] = entry1;
                int[] Y2 = new int[4];
                Y2[0] = 10;
                Y2[1] = 11;
                Y2[2] = 10;
                Y2[3] = 11;
                Flag entry2 = new Flag(7);
                CityRules.applyValue(2, Y2, 4, 0, entry2);
                ((Flag[]) slots[10])[entry2.index] = entry2;
                int[] Y3 = new int[4];
                Y3[0] = 15;
                Y3[1] = 14;
                Y3[2] = 15;
                Y3[3] = 16;
                Flag entry3 = new Flag(3);
                CityRules.applyValue(3, Y3, 4, 2, entry3);
                ((Flag[]) slots[10])[entry3.index] = entry3;

                int[] Y4 = new int[4];
                Y4[0] = 13;
                Y4[1] = 13;
                Y4[2] = 12;
                Y4[3] = 11;
                Flag entry4 = new Flag(6);
                CityRules.applyValue(4, Y4, 4, 3, entry4);
                ((Flag[]) slots[10])[entry4.index] = entry4;
                int[] Y5 = new int[4];
                Y5[0] = 11;
                Y5[1] = 11;
                Y5[2] = 12;
                Y5[3] = 13;
                Flag entry5 = new Flag(6);
                CityRules.applyValue(5, Y5, 4, 3, entry5);
                ((Flag[]) slots[10])[entry5.index] = entry5;
                int[] Y6 = new int[4];
                Y6[0] = 16;
                Y6[1] = 16;
                Y6[2] = 16;
                Y6[3] = 16;
                Flag entry6 = new Flag(1);
                CityRules.applyValue(6, Y6, 4, 0, entry6);
                ((Flag[]) slots[10])[entry6.index] = entry6;
                int[] Y7 = new int[4];
                Y7[0] = 15;
                Y7[1] = 14;
                Y7[2] = 15;
                Y7[3] = 8;
                Flag entry7 = new Flag(1);
                // Entries 7 and 8 are passed their ids in swapped order (8 for Y7, 7 for Y8); the
                // array slot follows entry.index, not the variable name.
                CityRules.applyValue(8, Y7, 4, 0, entry7);
                ((Flag[]) slots[10])[entry7.index] = entry7;
                int[] Y8 = new int[4];
                Y8[0] = 15;
                Y8[1] = 14;
                Y8[2] = 15;
                Y8[3] = 9;
                Flag entry8 = new Flag(1);
                CityRules.applyValue(7, Y8, 4, 0, entry8);
                ((Flag[]) slots[10])[entry8.index] = entry8;
                int[] Y9 = new int[4];
                Y9[0] = 15;
                Y9[1] = 14;
                Y9[2] = 15;
                Y9[3] = 11;
                Flag entry9 = new Flag(5);
                CityRules.applyValue(9, Y9, 4, 1, entry9);
                ((Flag[]) slots[10])[entry9.index] = entry9;
                int[] Y10 = new int[4];
                Y10[0] = 15;
                Y10[1] = 14;
                Y10[2] = 15;
                Y10[3] = 12;
                Flag entry10 = new Flag(5);
                CityRules.applyValue(10, Y10, 4, 1, entry10);
                ((Flag[]) slots[10])[entry10.index] = entry10;
                int[] Y11 = new int[4];
                Y11[0] = 15;
                Y11[1] = 14;
                Y11[2] = 15;
                Y11[3] = 13;
                Flag entry11 = new Flag(5);
                CityRules.applyValue(11, Y11, 4, 1, entry11);
                ((Flag[]) slots[10])[entry11.index] = entry11;
                int[] Y12 = new int[4];
                Y12[0] = 15;
                Y12[1] = 14;
                Y12[2] = 15;
                Y12[3] = 14;
                Flag entry12 = new Flag(5);
                CityRules.applyValue(12, Y12, 4, 1, entry12);
                ((Flag[]) slots[10])[entry12.index] = entry12;
                int[] Y13 = new int[4];
                Y13[0] = 15;
                Y13[1] = 14;
                Y13[2] = 16;
                Y13[3] = 9;
                Flag entry13 = new Flag(5);
                CityRules.applyValue(13, Y13, 4, 0, entry13);
                ((Flag[]) slots[10])[entry13.index] = entry13;
                int[] Y14 = new int[4];
                Y14[0] = 14;
                Y14[1] = 14;
                Y14[2] = 14;
                Y14[3] = 14;
                Flag entry14 = new Flag(7);
                CityRules.applyValue(14, Y14, 4, 0, entry14);
                ((Flag[]) slots[10])[entry14.index] = entry14;
                int[] Y15 = new int[4];
                Y15[0] = 10;
                Y15[1] = 12;
                Y15[2] = 10;
                Y15[3] = 12;
                Flag entry15 = new Flag(7);
                CityRules.applyValue(15, Y15, 4, 0, entry15);
                ((Flag[]) slots[10])[entry15.index] = entry15;
                int[] Y16 = new int[4];
                Y16[0] = 13;
                Y16[1] = 13;
                Y16[2] = 13;
                Y16[3] = 13;
                Flag entry16 = new Flag(0);
                CityRules.applyValue(16, Y16, 4, 1, entry16);
                ((Flag[]) slots[10])[entry16.index] = entry16;
                int[] Y17 = new int[4];
                Y17[0] = 14;
                Y17[1] = 15;
                Y17[2] = 16;
                Y17[3] = 13;
                Flag entry17 = new Flag(2);
                CityRules.applyValue(17, Y17, 4, 1, entry17);
                ((Flag[]) slots[10])[entry17.index] = entry17;
                int[] Y18 = new int[4];
                Y18[0] = 15;
                Y18[1] = 12;
                Y18[2] = 9;
                Y18[3] = 7;
                Flag entry18 = new Flag(7);
                CityRules.applyValue(18, Y18, 4, 0, entry18);
                ((Flag[]) slots[10])[entry18.index] = entry18;
                int[] Y19 = new int[4];
                Y19[0] = 8;
                Y19[1] = 9;
                Y19[2] = 10;
                Y19[3] = 9;
                Flag entry19 = new Flag(4);
                CityRules.applyValue(19, Y19, 4, 1, entry19);
                ((Flag[]) slots[10])[entry19.index] = entry19;
                int[] Y20 = new int[4];
                Y20[0] = 12;
                Y20[1] = 12;
                Y20[2] = 12;
                Y20[3] = 12;
                Flag entry20 = new Flag(7);
                CityRules.applyValue(20, Y20, 4, 0, entry20);
                ((Flag[]) slots[10])[entry20.index] = entry20;

                // The kind-36 node is created last and kept in slots[13]; case 49 attaches
                // children to it.
                Node root = new Node(36);
                slots[13] = root;
                return;
            }
            case 40:
                counters[4] = 0;
                return;
            case 42: {
                Node curr4 = CityRules.applyFilter((byte) 2, (byte) 6, this);
                // Takes at most four members in total. counters[1] is not reset here, so an
                // earlier count shortens or skips this run.
                while (CityRules.hasMore(curr4) && counters[1] < 4) {
                    CityRules.nextItem(curr4);
                    counters[1] = counters[1] + 1;
                }
                counters[0] = 0;
                return;
            }
            // Order matters: slots[5] runs before slots[8] is bound to the map, and slots[6] runs
            // before it is attached, so each child is complete when the kind-36 root in slots[13]
            // collects it.
            case 49: {
                ((Node) slots[5]).execute();
                Node d = (Node) slots[8];
                CityRules.attachMap((Node) CityRules.getRoot().slots[4], d);
                ((Node) slots[6]).execute();
                CityRules.attachChild((Node) slots[13], (Node) slots[8]);
                CityRules.attachChild((Node) slots[13], (Node) slots[6]);
                ((Viewport) slots[9]).root = (Node) slots[13];
                CityRules.attachChild((Node) slots[13], (Node) slots[12]);
                if (CityRules.needsRefresh(CityRules.getSession())) {
                    CityRules.resetSession(CityRules.getRoot());
                }
                CityRules.pushFront(this);
                return;
            }
            case 51:
            case 96:
                CityRules.refreshLinks(this);
                return;
            case 59: {
                CityRules.refreshLinks(this);

                Node activeItem = (Node) slots[0];
                // In mode 13 the entry keyed -30 is removed from the list; findSlot gives a
                // negative result when there is none, and nothing is removed.
                if (activeItem != null && CityRules.getMode(activeItem) == 13) {
                    int i = CityRules.findIndexOf((Node) slots[8], -30);
                    if (i >= 0) {
                        CityRules.removeChildAt((Node) slots[8], i);
                    }
                }
                Node paletteHandler = (Node) ((Node) CityRules.getRoot().slots[10]).slots[2];
                Node x = (Node) CityRules.getEntry(5, (Node) slots[4]);
                int multi;
                if (CityRules.isExtended()) {
                    multi = 1;
                } else {
                    multi = 0;
                }
                CityRules.layoutList(x, multi);
                CityRules.layoutList((Node) CityRules.getEntry(6, (Node) slots[4]), (byte) paletteHandler.active);
                CityRules.setAt((Node) slots[8], 0, counters[6]);
                Node g22 = (Node) slots[11];
                CityRules.setFlagRecursive(CityRules.hasEnoughSpace((Node) slots[8], 0), g22);
                Node newpalH = CityRules.getItemAt(((Node) slots[8]).counters[2], (Node) slots[8]);
                Node newpal = (Node) slots[6];
                boolean r;
                // Only the low byte of states[4] is tested; it must read as -1 for the palette to
                // be enabled.
                if ((byte) newpalH.states[4] == -1) {
                    r = true;
                } else {
                    r = false;
                }
                newpal.setEnabled(r);
                return;
            }
            case 69:
                CityRules.refreshLinks(this);
                CityRules.refreshLayout((Node) slots[8]);
                CityRules.setContainer((Node) slots[14], (Node) slots[13]);
                CityRules.getChildAt(CityRules.getGameState(CityRules.getRoot()).counters[0], this);
                return;
            case 75:
                CityRules.refreshLinks(this);
                CityRules.refreshLayout((Node) slots[8]);
                return;
            case 79: {
                CityRules.initLinks(this);
                ((Node) slots[13]).execute();
                CityRules.setContainer((Node) slots[7], (Node) slots[13]);
                Node whichPal = (Node) CityRules.getEntry(12, (Node) slots[4]);
                Node thisPal = (Node) slots[13];
                Node kkh = (Node) thisPal.slots[1];
                // move the node so that it follows the brush node in its list
                if (kkh.slots[2] != kkh.slots[3] && thisPal != whichPal) {
                    CityRules.unlinkNode(thisPal, kkh);
                    Node next = (Node) whichPal.slots[0];
                    if (next == null) {
                        kkh.slots[2] = thisPal;
                    }
                    thisPal.slots[0] = next;
                    whichPal.slots[0] = thisPal;
                }

                CityRules.computeBounds(thisPal);
                active = 1;
                CityRules.setText((Resource) CityRules.getEntry(33, (Node) slots[4]), (Node) slots[6]);
                CityRules.setTextColor(-45, (Node) slots[6]);
                CityRules.setText((Resource) CityRules.getEntry(30, (Node) slots[4]), (Node) slots[5]);
                CityRules.setTextColor(-45, (Node) slots[5]);
                return;
            }
            case 91:
                CityRules.refreshList(this);
                return;
            case 92:
                CityRules.refreshTarget(this);
                return;
            case 94:
                CityRules.refreshList(this);
                CityRules.selectIndex(0, false, (Node) ((Node) CityRules.getRoot().slots[10]).slots[9]);
                return;
            case 95:
                if (slots[1] == null) {
                    // Built only once, while slots[1] is empty; later runs return at once. The new
                    // node starts from the current active and flag values, and the first two
                    // toggles copy them.
                    Node node = new Node((Node) slots[8], active != 0, flag != 0);
                    slots[1] = node;
                    Node ab = (Node) slots[1];
                    Surface table = (Surface) slots[0];
                    Node[] toggles = (Node[]) ab.slots[2];
                    Node[] commands = (Node[]) ab.slots[0];
                    Node container = (Node) ab.slots[1];
                    Node first = new Node(173);
                    CityRules.setChecked(ab.active != 0, first);
                    toggles[0] = first;
                    Node second = new Node(173);
                    CityRules.setChecked(ab.flag != 0, second);
                    toggles[1] = second;
                    Node third = new Node(173);
                    toggles[2] = third;
                    CityRules.initChildren(ab);
                    commands[0] = new Node(first, table, 153);
                    commands[1] = new Node(second, table, 85);
                    commands[2] = new Node(third, table, 58);

                    // Each command is run before its toggle is visited and prepared, so the toggle
                    // holds its state when it goes into the container.
                    for (int k2 = 0; k2 < 3; k2++) {
                        commands[k2].execute();
                        Node toggle = toggles[k2];
                        CityRules.setContainer(container, toggle);
                        CityRules.prepareNode(toggle);
                    }
                    CityRules.enableAllAts(this);
                }
                return;
            case 99:
                ((Node) slots[5]).execute();
                return;
            case 105:
                CityRules.refreshList(this);
                return;
            case 110:
                if (CityRules.getSession().states[0] == 0) {
                    CityRules.expandNode((Node) CityRules.getRoot().slots[1]);
                    // ii counts down from the starting counter while the loop tests counters[0]
                    // itself, so removeSlot must lower counters[0] each time or the loop never
                    // ends.
                    int ii = counters[0];
                    while (counters[0] > 0) {
                        ii--;
                        CityRules.removeSlot(ii, this);
                    }

                    Node rr = CityRules.getCity();
                    // Filters the world for members using the same filter codes as case 42; m is
                    // their count and bounds the search of slots[7], which must hold at least m
                    // entries.
                    int m = CityRules.countMembers(CityRules.applyFilter((byte) 2, (byte) 6, rr), rr);
                    Node qq = CityRules.applyFilter((byte) 2, (byte) 6, rr);
                    while (CityRules.hasMore(qq)) {
                        Cell fb = CityRules.nextItem(qq);
                        int dd = 0;
                        // The first owner match is refreshed and run, and dd stops the search; a
                        // member with no match is placed as a new entity instead.
                        for (int i = 0; i < m && dd == 0; i++) {
                            if (((Node[]) slots[7])[i] != null && CityRules.isOwner(fb, ((Node[]) slots[7])[i])) {
                                ((Node[]) slots[7])[i].update();
                                CityRules.resolveNode(((Node[]) slots[7])[i]);
                                ((Node[]) slots[7])[i].execute();
                                dd = 1;
                            }
                        }
                        if (dd == 0) {
                            short x = fb.x;
                            short y = fb.y;
                            // Map to screen position: x * 8 - y * 4 across and x * 2 + y * 8 down.
                            // For example, cell (3, 2) goes to (16, 22).
                            CityRules.placeEntity(x * 8 - y * 4, x * 2 + y * 8, fb, this);
                        }
                    }
                }
                return;
            case 111:
                slots[1] = new Node((Node) slots[3], (Surface) slots[0], 144);
                ((Node) slots[1]).execute();
                return;
            case 115:
                CityRules.refreshLinks(this);
                CityRules.selectIndex(0, false, (Node) slots[8]);
                ((Node) slots[15]).states[9] = 13;
                ((Node) slots[6]).setEnabled(false);
                CityRules.notifyChanged(this);
                return;
            case 116:
            case 124:
            case 174:
                CityRules.initLinks(this);
                return;
            case 117: {
                counters[0] = 0;
                counters[5] = 0;
                flag = 0;
                counters[1] = -1;
                counters[2] = -1;
                int nn = CityRules.getCategory((Cell) slots[1]);
                // The grid side from the category sets the cleared length at 2 * nn * nn; for
                // example, category 3 clears 18 entries, so slots[3] must be at least that long.
                int k = nn * nn * 2;
                for (int kk0 = 0; kk0 < k; kk0++) {
                    ((int[]) slots[3])[kk0] = 0;
                }
                return;
            }
            case 118:
                // Both halves are built the same way. Only the first action of each pair is
                // updated directly; the second is left as built.
                for (int iPix = 0; iPix < 2; iPix++) {
                    Node ja = (Node) slots[6];
                    Node k = ((Node[]) slots[1])[iPix];
                    CityRules.resetList(ja, k.counters[0], k);
                    ((Node) slots[6]).getParent().states[3] = 1;
                    ((Node[]) slots[4])[iPix] = new Node(176);
                    CityRules.bindAction(((Node[]) slots[1])[iPix], ((Node[]) slots[4])[iPix]);
                }
                ((Node[]) slots[4])[0].update(0, 0);
                if (slots[5] != null) {
                    for (int ii = 0; ii < 2; ii++) {
                        Node k = (Node) slots[5];
                        Node n = ((Node[]) slots[0])[ii];
                        CityRules.resetList(k, n.counters[0], n);
                        ((Node) slots[5]).getParent().states[3] = 1;
                        ((Node[]) slots[3])[ii] = new Node(176);
                        CityRules.bindAction(((Node[]) slots[0])[ii], ((Node[]) slots[3])[ii]);
                    }
                    ((Node[]) slots[3])[0].update(0, 0);
                }
                return;
            case 129: {
                CityRules.releaseHandler((Block) slots[1]);
                CityRules.releaseHandler((Block) slots[2]);
                ((Node) slots[5]).execute();
                // A saved game wins and clears any pending task. Otherwise a pending task in the
                // low byte of states[1] is used once and then cleared, and with neither present
                // task 22 is chosen.
                boolean load = CityRules.hasSave(CityRules.getSaveSlot());
                if (load) {
                    states[1] = -1;
                }
                if ((byte) states[1] != -1) {
                    CityRules.setTask((byte) states[1], this);
                    states[1] = -1;
                    return;
                }
                if (!load) {
                    CityRules.setTask((byte) 22, this);
                    return;
                }
                CityRules.setTask((byte) 0, this);
                return;
            }
            case 130: {
                CityRules.setRect((short) 0, (short) 0, CityRules.getWidth((Node) slots[13]), CityRules.getHeight((Node) slots[13]), this);
                Node calendar = CityRules.getCalendar(CityRules.getRoot());
                // counters[2] is a running month count; % 12 gives the month in the year, so for
                // example 27 gives 3.
                CityRules.setMonth(calendar.counters[2] % 12, this);
                CityRules.setYear(calendar.counters[1], this);
                int amount = CityRules.getAmount(calendar);
                Node label = (Node) slots[9];
                CityRules.setText(CityRules.formatNumber(amount), label);
                return;
            }
            case 131: {
                CityRules.refreshLinks(this);
                states[0] = 0;
                Node props = (Node) slots[4];
                int count = (Integer) CityRules.getEntry(9, props);
                slots[11] = new Node[count];
                counters[7] = count;
                Resource empty = new Resource(0);
                // Each entry reads four properties that are 4 apart (12, 16, 20 and 25 onward plus
                // i), so count must stay at 4 or less or the reads run into the next group.
                for (int i = 0; i < count; i++) {
                    Resource name = (Resource) CityRules.getEntry(12 + i, props);
                    Resource detail = (Resource) CityRules.getEntry(16 + i, props);
                    Resource title = (Resource) CityRules.getEntry(20 + i, props);
                    Surface image = (Surface) ((Node) CityRules.getEntry(25 + i, props)).slots[2];
                    ((Node[]) slots[11])[i] = new Node(name, empty, title, empty, detail, image, 77);
                }
                // reorder the entries by the stored list of names, dropping those not listed
                Node order = (Node) ((Node) CityRules.getRoot().slots[10]).slots[13];
                Resource[] names = (Resource[]) order.slots[1];
                int nameCount = order.counters[2];
                Node[] sorted = new Node[counters[7]];
                int sortedCount = 0;
                // Entries are sorted in the stored name order; names with no matching entry are
                // skipped, so sortedCount can be lower than counters[7].
                for (int i = 0; i < nameCount; i++) {
                    Node found = CityRules.findMatching((Node[]) slots[11], counters[7], names[i], this);
                    if (found != null) {
                        sorted[sortedCount++] = found;
                    }
                }
                // Clears unlisted entries in the old array; that array is then dropped in favour
                // of sorted, whose tail past sortedCount is null.
                for (int i = 0; i < counters[7]; i++) {
                    if (CityRules.findMatching(sorted, counters[7], (Resource) ((Node[]) slots[11])[i].slots[1], this) == null) {
                        ((Node[]) slots[11])[i] = null;
                    }
                }
                slots[11] = null;
                slots[11] = sorted;
                counters[7] = sortedCount;
                Node list = (Node) slots[13];
                Node[] entries = (Node[]) slots[11];
                int entryCount = counters[7];
                int rowCount = list.counters[1];
                int limit = rowCount;
                if (entryCount > rowCount) {
                    limit = entryCount;
                }
                int removed = 0;
                // Rows up to the larger of the two counts are visited. Existing rows get new
                // images, and rows past the entry count are removed from the end, so indexes that
                // have not yet been visited do not move.
                for (int i = 0; i < limit; i++) {
                    if (i < entryCount) {
                        Node row = CityRules.getChild(0, CityRules.getItemAt(i, list));
                        row.slots[2] = (Surface) entries[i].slots[0];
                        // The image is drawn only when the row has no size set in states[3] and
                        // states[4].
                        if (row.slots[2] != null && row.states[3] == 0 && row.states[4] == 0) {
                            CityRules.setImage(((Surface) row.slots[2]).data, ((Surface) row.slots[2]).size, row);
                        }
                    } else {
                        CityRules.removeChildAt(list, rowCount - removed - 1);
                        removed++;
                    }
                }
                list.counters[1] = entryCount;
                CityRules.setAt((Node) slots[12], 0, 0);
                CityRules.layoutList(list, counters[6]);
                // The list is scrolled both before and after the selection is set, so that it ends
                // on the selected row after the selection changes the layout.
                CityRules.scrollTo(counters[8], true, true, (Node) slots[13]);
                CityRules.setSelection(counters[8], states[0] != 0, this);
                CityRules.scrollTo(counters[8], true, true, (Node) slots[13]);
                return;
            }
            case 134: {
                CityRules.setCategory(CityRules.getSession().counters[0], this);
                CityRules.setEnabled(true, this);

                for (int bb = 0; bb < 5; bb++) {
                    CityRules.setAt((Node[]) slots[8], bb, 0);
                }
                // Fills slots 5 to 7 of the array, so with the loop above, indexes 0 through 7 are
                // cleared.
                for (int bb2 = 6; bb2 < 9; bb2++) {
                    CityRules.setAt((Node[]) slots[8], bb2 - 1, 0);
                }
                CityRules.setScroll(0, this);
                CityRules.setCursor(0, this);
                CityRules.refreshProperties(this);

                for (int ic = 0; ic < 10; ic++) {
                    ((Node[]) slots[7])[ic] = new Node(((Node[]) slots[15])[ic], (Surface) slots[5], 64);
                    ((Node[]) slots[7])[ic].execute();
                }

                Node np = ((Node) slots[11]).getParent();
                slots[13] = np;
                Node nTabs = new Node((Node) slots[13], (Surface) slots[5], 64);
                slots[6] = nTabs;
                ((Node) slots[6]).execute();
                return;
            }
            case 143: {
                ((Node) slots[5]).execute();
                // 4500 is the 75 by 65 tile count (75 * 65 = 4875 is the array size; counters[0]
                // holds the fixed 4500 as written).
                counters[0] = 4500;
                // classify every tile of the 75 x 65 map area into a shape and a corner code
                for (int row = 0; row < 65; row++) {
                    for (int col = 0; col < 75; col++) {
                        // The map area starts at tile (33, 19); index col + row * 75 turns it into
                        // a flat array, so slots[6] and slots[7] need 4875 bytes each.
                        int x = col + 33;
                        int y = row + 19;
                        int corner = 0;
                        Cell cc = CityRules.findItem(x, y, (Node) slots[15]);
                        int shape;
                        // An occupied cell's shape comes from its zone (pending 5, commercial 3,
                        // residential 1, industrial 2, other 0). The corner code is 2 on the
                        // cell's own origin tile, 3 on its origin column, 1 on its origin row and
                        // 0 elsewhere.
                        if (cc != null && CityRules.isOccupied(cc)) {
                            int cellShape = 5;
                            if (CityRules.isOccupied(cc)) {
                                if (CityRules.isPending(cc)) {
                                    cellShape = 5;
                                } else if (CityRules.isCommercial(cc)) {
                                    cellShape = 3;
                                } else if (CityRules.isResidential(cc)) {
                                    cellShape = 1;
                                } else if (CityRules.isIndustrial(cc)) {
                                    cellShape = 2;
                                } else {
                                    cellShape = 0;
                                }
                            }
                            shape = cellShape;
                            int oldx;
                            if (x == cc.x) {
                                oldx = 1;
                            } else {
                                oldx = 0;
                            }
                            int oldy;
                            if (y == cc.y) {
                                oldy = 1;
                            } else {
                                oldy = 0;
                            }
                            if (oldx != 0) {
                                if (oldy != 0) {
                                    corner = 2;
                                } else {
                                    corner = 3;
                                }
                            } else if (oldy != 0) {
                                corner = 1;
                            } else {
                                corner = 0;
                            }
                        } else {
                            short code = CityRules.getCell(x, y, (Node) slots[10]);
                            int terrainShape = 5;
                            // Only the high byte of the terrain code picks the shape; the low byte
                            // is ignored.
                            int kc = code & 0xff00;
                            classify: {
                                if (kc != 34304 && kc != 42496) {
                                    if (kc != 8960) {
                                        if (kc == 10240) {
                                            int isWater;
                                            // Here kc is already known to be 10240, so this test
                                            // always gives isWater 0 and the tile gets shape 8.
                                            if (kc != 9984 && kc != 26368) {
                                                isWater = 0;
                                            } else {
                                                isWater = 1;
                                            }
                                            if (isWater == 0) {
                                                terrainShape = 8;
                                                break classify;
                                            }
                                        }
                                        int isWater;
                                        if (kc != 9984 && kc != 26368) {
                                            isWater = 0;
                                        } else {
                                            isWater = 1;
                                        }
                                        if (isWater == 0) {
                                            int isShore;
                                            if (kc == 8704) {
                                                isShore = 1;
                                            } else {
                                                isShore = 0;
                                            }
                                            if (isShore == 0 && kc != 10240) {
                                                if (kc != 1792 && kc != 18176) {
                                                    if (kc == 17408) {
                                                        terrainShape = 6;
                                                    }
                                                } else {
                                                    terrainShape = 7;
                                                }
                                            } else {
                                                terrainShape = 7;
                                            }
                                        } else {
                                            terrainShape = 7;
                                        }
                                    } else {
                                        terrainShape = 8;
                                    }
                                } else {
                                    terrainShape = 4;
                                }
                            }
                            shape = terrainShape;
                        }
                        byte[] shapes = (byte[]) slots[6];
                        int index = col + row * 75;
                        shapes[index] = (byte) shape;
                        ((byte[]) slots[7])[index] = (byte) corner;
                    }
                }
                CityRules.pushFront((Node) slots[9]);
                CityRules.resetTable(CityRules.getRoot());
                CityRules.setPreviewHeight(true, this);
                CityRules.pushFront(this);
                return;
            }
            case 146: {
                CityRules.refreshTarget(this);
                Node action = (Node) slots[12];
                CityRules.setFlagRecursive(CityRules.hasEnoughSpace((Node) slots[8], 0), action);
                if (CityRules.getSession().flag == 0) {
                    Node panel = (Node) slots[1];
                    CityRules.bindAction(panel, (Node) panel.slots[6]);
                    CityRules.pushFront((Node) panel.slots[6]);
                    return;
                }
                CityRules.showDetails(this);
                return;
            }
            case 154:
                CityRules.layoutChildren(this);
                CityRules.setText((Resource) CityRules.getEntry(15, (Node) slots[4]), (Node) slots[5]);
                CityRules.setTextColor(-44, (Node) slots[5]);
                return;
            case 155:
                if (slots[2] != null) {
                    ((Node) slots[2]).execute();
                }
                return;
            case 158: {
                Node calendar = CityRules.getCalendar(CityRules.getRoot());
                CityRules.clearSelection((Node) slots[8]);
                states[0] = 0;
                CityRules.initLinks(this);
                Node panel = (Node) slots[10];
                panel.execute();
                CityRules.setContainer((Node) slots[1], panel);
                CityRules.prepareNode(panel);
                CityRules.updateStatus(true, true, CityRules.getSummary(calendar), this);
                CityRules.setIndicator((byte) 5, CityRules.getIndicatorValue((Node) ((Node) slots[9]).slots[4]));
                ((Node) slots[8]).rebuild();
                if (CityRules.getGameState(CityRules.getRoot()).slots[2] != null) {
                    CityRules.restoreSelection(true, this);
                } else {
                    Node list = (Node) slots[8];
                    if (list.kind != 171) {
                        CityRules.showPanel(list);
                    } else {
                        CityRules.showSpecialPanel(list);
                    }
                }
                Node tool = CityRules.getCurrentTool();
                byte toolId;
                if (CityRules.isToolActive(tool)) {
                    toolId = (byte) tool.flag;
                } else {
                    toolId = 10;
                }
                if (toolId != 10) {
                    states[1] = toolId;
                }
                CityRules.pushFront(panel);
                if (!CityRules.isPaused(calendar)) {
                    CityRules.hideOverlay(this);
                }
                if (CityRules.hasAlert(calendar)) {
                    CityRules.setEnabled(true, (Node) slots[8]);
                }
                counters[8] = -1;
                counters[7] = -1;
                CityRules.finishSetup(this);
                return;
            }
            case 159: {
                Node map = (Node) CityRules.getRoot().slots[4];
                int doneY = 0;
                // Scans rows 19 to 83 for edges at column 0 and column 140, stopping once both are
                // found. counters[8] stores one past the left row, and a value of -1 means not
                // found, so callers must preset -1.
                for (int y = 19; y < 84 && doneY == 0; y++) {
                    if (counters[8] == -1 && CityRules.hasAttr(0, y, map)) {
                        if (counters[1] != -1) {
                            doneY = 1;
                        } else {
                            doneY = 0;
                        }
                        counters[8] = y + 1;
                    }
                    if (counters[1] == -1 && CityRules.hasAttr(140, y, map)) {
                        if (counters[8] != -1) {
                            doneY = 1;
                        } else {
                            doneY = 0;
                        }
                        counters[1] = y;
                    }
                }
                int doneX = 0;
                // Same scan along columns 33 to 107 for edges at rows 0 and 102; counters[6]
                // stores one past its column.
                for (int x = 33; x < 108 && doneX == 0; x++) {
                    if (counters[4] == -1 && CityRules.hasAttr(x, 0, map)) {
                        if (counters[6] != -1) {
                            doneX = 1;
                        } else {
                            doneX = 0;
                        }
                        counters[4] = x;
                    }
                    if (counters[6] == -1 && CityRules.hasAttr(x, 102, map)) {
                        if (counters[4] != -1) {
                            doneX = 1;
                        } else {
                            doneX = 0;
                        }
                        counters[6] = x + 1;
                    }
                }
                // The four scans find the outermost tiles and push the bounds out by a 21-tile
                // margin. An empty map leaves counters 5, 7, 9 and 2 unchanged.
                int foundTop = 0;
                for (int y = 19; y < 84 && foundTop == 0; y++) {
                    for (int x = 33; x < 108 && foundTop == 0; x++) {
                        if (CityRules.isSet(x, y, map)) {
                            foundTop = 1;
                            counters[5] = y - 21;
                        }
                    }
                }
                int foundBottom = 0;
                for (int y = 83; y >= 19 && foundBottom == 0; y--) {
                    for (int x = 33; x < 108 && foundBottom == 0; x++) {
                        if (CityRules.isSet(x, y, map)) {
                            foundBottom = 1;
                            counters[7] = y + 21;
                        }
                    }
                }
                int foundLeft = 0;
                for (int x = 33; x < 108 && foundLeft == 0; x++) {
                    for (int y = 19; y < 84 && foundLeft == 0; y++) {
                        if (CityRules.isSet(x, y, map)) {
                            foundLeft = 1;
                            counters[9] = x - 21;
                        }
                    }
                }
                int foundRight = 0;
                for (int x = 107; x >= 33 && foundRight == 0; x--) {
                    for (int y = 19; y < 84 && foundRight == 0; y++) {
                        if (CityRules.isSet(x, y, map)) {
                            foundRight = 1;
                            counters[2] = x + 21;
                        }
                    }
                }
                return;
            }
            case 161:
                CityRules.refreshLinks(this);
                CityRules.refreshLayout((Node) slots[8]);
                // Inside case 161 kind is always 161, so refreshNormal is always the one called.
                if (kind != 165) {
                    CityRules.refreshNormal(this);
                    return;
                }
                CityRules.refreshSpecial(this);
                return;
            case 165:
                CityRules.refreshLinks(this);
                CityRules.refreshLayout((Node) slots[8]);
                // Inside case 165 kind is always 165, so refreshSpecial is always the one called.
                if (kind != 165) {
                    CityRules.refreshNormal(this);
                    return;
                }
                CityRules.refreshSpecial(this);
                return;
            case 172: {
                CityRules.refreshLinks(this);
                int i64 = CityRules.clampIndex(CityRules.getCurrentSlot(), this);
                counters[6] = i64;
                CityRules.setAt((Node) slots[8], 0, counters[6]);
                Node node2p = (Node) slots[11];
                CityRules.setFlagRecursive(CityRules.hasEnoughSpace((Node) slots[8], 0), node2p);
                if (CityRules.getMode(this) == 12) {
                    CityRules.setTextColor(-45, (Node) slots[5]);
                } else {
                    CityRules.setTextColor(-44, (Node) slots[5]);
                }
                // Only the low byte of the selected item's states[10] picks the message.
                CityRules.applyText(CityRules.getMessage((byte) CityRules.getItemAt(((Node) slots[8]).counters[2], (Node) slots[8]).states[10]), this);
                return;
            }
            case 178: {
                CityRules.refreshLinks(this);
                CityRules.setAt((Node) slots[8], 0, counters[6]);
                Node node202 = (Node) slots[10];
                CityRules.setFlagRecursive(CityRules.hasEnoughSpace((Node) slots[8], 0), node202);
                return;
            }
            case 183: {
                CityRules.refreshLinks(this);
                CityRules.refreshLayout((Node) slots[8]);
                Node prop = (Node) slots[4];
                CityRules.setLabel((Resource) CityRules.getEntry(counters[11], prop), (Node) slots[10]);
                Resource valueRes = (Resource) CityRules.getEntry(counters[8], prop);
                CityRules.setText((Node) slots[8], valueRes, true);
                Node node193x = (Node) slots[10];
                CityRules.setFlagRecursive(CityRules.isOverCapacity((Node) slots[8]), node193x);
                CityRules.setText((Resource) CityRules.getEntry(counters[10], prop), (Node) slots[6]);
                CityRules.setTextColor(counters[9], (Node) slots[6]);
                CityRules.setText((Resource) CityRules.getEntry(counters[7], prop), (Node) slots[5]);
                CityRules.setTextColor(counters[6], (Node) slots[5]);
                return;
            }
            case 188: {
                CityRules.refreshLinks(this);
                ((int[]) slots[27])[0] = -41;
                ((int[]) slots[28])[0] = -31;
                ((int[]) slots[27])[1] = 0;
                ((int[]) slots[28])[1] = -38;
                ((int[]) slots[27])[2] = -17;
                ((int[]) slots[28])[2] = 0;
                slots[23] = new Node(new Node(176), 162);
                CityRules.setChecked(false, (Node) slots[13]);
                Node root = CityRules.getRoot();
                int marked = 0;
                if (states[2] != 0 && CityRules.hasSelection(root)) {
                    // The selection is global and is made local by taking away three per level;
                    // anything outside 0 to 2 falls back to mode 0.
                    int offset = CityRules.getSelection(root) - CityRules.getGameState(CityRules.getRoot()).counters[0] * 3;
                    int mode;
                    if (offset >= 0 && offset < 3) {
                        mode = offset;
                    } else {
                        mode = 0;
                    }
                    int chosen = mode;
                    Node gameState = CityRules.getGameState(CityRules.getRoot());
                    int isMarked;
                    if (states[1] != 0) {
                        int slot = CityRules.getIndexOffset(mode, gameState);
                        if (((boolean[]) gameState.slots[1])[slot]) {
                            isMarked = 1;
                        } else {
                            isMarked = 0;
                        }
                    } else {
                        isMarked = 0;
                    }
                    marked = isMarked;
                    // a locked mode falls back to the first one that is not locked
                    if (isMarked == 0 && CityRules.isLocked(chosen, this)) {
                        chosen = 0;
                        // Looks for the first unlocked mode from 0 up; if all three are locked, it
                        // uses 0.
                        while (true) {
                            if (chosen >= 3) {
                                chosen = 0;
                                break;
                            }
                            if (!CityRules.isLocked(chosen, this)) {
                                break;
                            }
                            chosen++;
                        }
                    }
                    counters[7] = chosen;
                    counters[6] = counters[7];
                }
                ((Node) slots[19]).execute();
                CityRules.selectIndex(counters[6], false, (Node) slots[8]);
                CityRules.refreshButtons((Node) slots[19]);
                states[2] = 0;
                int[] offsetsX = (int[]) slots[27];
                int current = counters[7];
                CityRules.setPosition((short) offsetsX[current], (short) ((int[]) slots[28])[current], (Node) slots[25]);
                int wasMarked = marked;
                Node gameState = CityRules.getGameState(CityRules.getRoot());
                int level = gameState.counters[0];
                int icon = 0;
                for (int i = 0; i < 3; i++) {
                    // Icons are laid out four per mode: i * 4 + 3 is the locked icon. Levels 0 and
                    // 1 pick 0, 1 or 2 by the set flag, and levels 2 and 3 use 2. Other levels
                    // keep the previous mode's icon.
                    if (CityRules.isLocked(i, this) && (i != counters[7] || wasMarked == 0)) {
                        icon = i * 4 + 3;
                    } else {
                        int slot = CityRules.getIndexOffset(i, gameState);
                        boolean set = ((boolean[]) gameState.slots[1])[slot];
                        switch (level) {
                            case 0: {
                                int base = i * 4;
                                int step;
                                if (set) {
                                    step = 1;
                                } else {
                                    step = 0;
                                }
                                icon = base + step;
                                break;
                            }
                            case 1: {
                                int base = i * 4;
                                int step;
                                if (set) {
                                    step = 2;
                                } else {
                                    step = 1;
                                }
                                icon = base + step;
                                break;
                            }
                            case 2:
                            case 3:
                                icon = i * 4 + 2;
                                break;
                            default:
                                break;
                        }
                    }
                    CityRules.setPixels(((byte[][]) slots[10])[icon], ((Picture[]) slots[15])[i]);
                }
                if (wasMarked != 0) {
                    CityRules.refreshApp(CityRules.getRoot());
                    states[3] = 1;
                    ((Node) slots[23]).counters[1] = 3000;
                    Node timer = (Node) slots[23];
                    timer.slots[0] = (Node) slots[1];
                    timer.counters[0] = 0;
                    CityRules.startTimer((Node) slots[23]);
                }
                if (CityRules.hasHints()) {
                    Node state = CityRules.getGameState(CityRules.getRoot());
                    int selection = CityRules.getSelection(CityRules.getRoot());
                    for (int i = 0; i < 3; i++) {
                        int slot = CityRules.getIndexOffset(i, state);
                        if (selection == slot && !CityRules.isLocked(i, this) && !((boolean[]) state.slots[0])[slot]) {
                            Node hint = (Node) slots[14];
                            int hintIndex;
                            // Hint indexes swap the first two modes: mode 0 shows hint 1 and mode
                            // 1 shows hint 0.
                            if (i == 0) {
                                hintIndex = 1;
                            } else if (i == 1) {
                                hintIndex = 0;
                            } else {
                                hintIndex = 2;
                            }
                            CityRules.showHint(hintIndex, hint);
                            CityRules.setChecked(true, (Node) slots[14]);
                        }
                    }
                }
                CityRules.finishLayout(this);
                return;
            }
            case 193:
                // The bar is fetched fresh on each call and run.
                CityRules.getBar(this).execute();
                return;
        }
    }
}
