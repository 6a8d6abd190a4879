import javax.microedition.lcdui.Image;

public final class CityRules {

    public static void updateSlots(int slot, Node node) {
        // Each slot uses three consecutive entries starting at 4; findIndex falls back to 0, so an
        // unmatched slot reuses the first group.
        int n2 = 4 + 3 * CityRules.findIndex(slot, node);
        CityRules.setText((Resource)CityRules.getEntry(n2, (Node)node.slots[4]), (Node)node.slots[6]);
        int n3 = n2 + 1;
        // Kind 6 takes its second source from the third entry of the group instead of the second.
        if (CityRules.getKind(node) == 6) {
            n3 = n2 + 2;
        }
        CityRules.setText((Resource)CityRules.getEntry(n3, (Node)node.slots[4]), (Node)node.slots[5]);
    }

    public static int computeRate(Viewport viewport) {
        int n2 = viewport.mode;
        if (n2 != 2) {
            if (n2 == 0) {
                return 116;
            }
            return 142;
        }
        if (viewport.source == null) {
            return 142;
        }
        // Mode 2 with a source uses the source's value; mode 0 gives 116 and all others 142.
        return CityRules.getSourceValue(viewport.source);
    }

    public static void removeItem(Cell cell, Node node) {
        for (int i = 0; i < node.flag; ++i) {
            // Unordered removal: the last live entry is moved into the freed position and the old
            // last position is nulled, so order is not kept.
            if (((Cell[])node.slots[1])[i] != cell) continue;
            --node.flag;
            ((Cell[])node.slots[1])[i] = ((Cell[])node.slots[1])[node.flag];
            ((Cell[])node.slots[1])[node.flag] = null;
            // Only the first match is removed; a cell that appears more than once keeps its other
            // copies, and a cell that is absent leaves the array unchanged.
            return;
        }
    }

    private static void insertSorted(Cell cell, Node node) {
        ListNode listNode2 = null;
        ListNode listNode = (ListNode)node.slots[0];
        // Sort key is twice (col + row - category); entries with an equal key keep insertion order
        // because the scan only stops on a strictly larger key.
        int n2 = 2 * (cell.x + cell.y - CityRules.getCategory(cell));
        // stop at the first entry whose sort key is larger than the new one
        for (; listNode != null; listNode = listNode.next) {
            Cell cell2 = listNode.cell;
            if (n2 < 2 * (cell2.x + cell2.y - CityRules.getCategory(cell2))) break;
            listNode2 = listNode;
        }
        ListNode listNode3 = new ListNode(cell, listNode);
        // No predecessor means the new entry belongs at the head, including when the list was
        // empty.
        if (listNode2 == null) {
            node.slots[0] = listNode3;
            return;
        }
        listNode2.next = listNode3;
    }

    public static void refreshView(Node node, Node node2) {
        CityRules.setActive(false, node2);
        CityRules.setPosition(CityRules.getRectWidth((Node)node2.slots[8]), CityRules.getHeight((Node)node2.slots[8]), node2);
        CityRules.centerIn((short)0, (short)0, CityRules.getRectWidth(node), CityRules.getHeight(node), node2);
        CityRules.setContainer(node2, (Node)node2.slots[8]);
        CityRules.setContainer(node, node2);
        for (int i = 0; i < node2.counters[0]; ++i) {
            ((Node[])node2.slots[6])[i].execute();
        }
    }

    public static int getOpcodeValue(Item item) {
        switch (item.kind) {
            case 13: {
                return CityRules.storeAt(CityRules.getActiveSession());
            }
            case 28: {
                return CityRules.storeAt(CityRules.getActiveSlot());
            }
            case 0: {
                return CityRules.getCode(CityRules.getActiveSession());
            }
            case 19: {
                return CityRules.getCode(CityRules.getActiveSlot());
            }
            case 11: 
            case 29: 
            case 27: 
            case 1: 
            case 2: 
            case 3: 
            case 7: 
                {
                    return CityRules.getRank(CityRules.resolveOwner());
                }
            case 30: {
                return CityRules.containsByte(27, CityRules.resolveOwner());
            }
        }
        // Opcodes not listed return -1.
        return -1;
    }

    public static void release(Node node) {
        for (int i = 0; i < node.counters[0]; ++i) {
            ((Node[])node.slots[6])[i].dispose();
        }
        // The target is detached and cleared before the node itself so nothing still points at
        // released data.
        if ((Node)node.slots[8] != null) {
            CityRules.setContainer(null, (Node)node.slots[8]);
            node.slots[8] = null;
        }
        CityRules.setContainer(null, node);
        // Slot 7's buffer is released and the slot nulled so a second release does not free it
        // again.
        CityRules.releaseBuffer((Node)node.slots[7]);
        node.slots[7] = null;
        node.slots[5] = null;
    }

    public static short readShortValue(Node node) {
        byte by = CityRules.readByte(node);
        // Arithmetic shift, so a first byte with its top bit set yields a negative start value
        // before any continuation bits are merged.
        int n2 = by >> 1;
        // variable-length value: the low bit of each byte flags a following byte
        if ((by & 1) != 0) {
            byte by2 = CityRules.readByte(node);
            // The second byte supplies bits 7 and up while the first byte keeps bits 0-6; example:
            // bytes 0x05 then 0x04 give 2 from the first and 0x04<<6 = 0x100, so 0x102.
            n2 = by2 << 6 & ~0x7F | n2 & 0x7F;
            if ((by2 & 1) != 0) {
                // A third byte is read only when the second byte's low bit is set; its bits land
                // from bit 14 upward, and the result is truncated to a short on return.
                n2 = CityRules.readByte(node) << 13 & ~0x3FFF | n2 & 0x3FFF;
            }
        }
        return (short)n2;
    }

    public static void linkNode(Node node, Node node2) {
        // An empty list makes the node both head and tail; otherwise the node points back to the
        // previous tail and becomes the new tail.
        if ((Node)node2.slots[0] == null) {
            node2.slots[0] = node;
            node2.slots[1] = node;
        } else {
            node.slots[0] = (Node)node2.slots[1];
            node2.slots[1] = node;
        }
        // The count is incremented in both branches.
        node2.counters[0] = node2.counters[0] + 1;
    }

    public static void initNodeArrays(boolean bl, Node node) {
        node.slots[1] = null;
        node.slots[4] = null;
        node.slots[0] = null;
        node.slots[3] = null;
        node.slots[1] = new Node[2];
        node.slots[4] = new Node[2];
        node.slots[0] = new Node[2];
        node.slots[3] = new Node[2];
        node.flag = (short)(bl ? 1 : 0);
    }

    public static void resetSlots(Node node) {
        Node node2 = (Node)((Node)CityRules.getRoot().slots[10]).slots[9];
        CityRules.refreshSource(node2);
        CityRules.getStats(node2);
        CityRules.setEnabled(null, node2);
        CityRules.setSlot(null, node2);
        CityRules.clearNodes((Node[])node.slots[1], 4, node);
    }

    public static boolean isAffordable(byte by, Node node) {
        // An active flag 20 makes every cost affordable.
        if (((Flag[])((Node)CityRules.getRoot().slots[10]).slots[10])[20].active) {
            return true;
        }
        if (CityRules.getCost(by, (Node)node.slots[0]) > CityRules.getCurrentLimit(CityRules.getCurrentView())) {
            return false;
        }
        return true;
    }

    public static void refreshTarget(Node node) {
        CityRules.refreshLinks(node);
        if (!CityRules.isActivated((Node)((Node)CityRules.getRoot().slots[10]).slots[13])) {
            int n2 = CityRules.findIndexOf((Node)node.slots[8], -20);
            if (n2 >= 0) {
                CityRules.removeChildAt((Node)node.slots[8], n2);
            }
        }
        CityRules.layoutChildren((Node)node.slots[8], 0, node.counters[6]);
    }

    public static void advanceCycle(Node node) {
        // Cycles through 0..3, wrapping from 3 back to 0.
        node.counters[6] = node.counters[6] + 1;
        if (node.counters[6] > 3) {
            node.counters[6] = 0;
        }
        // The item update runs before the neighbour links are rebuilt, and the slot layout before
        // the second rebuild.
        CityRules.updateItem(node.counters[6], node);
        CityRules.linkNeighbours(CityRules.getRoot());
        CityRules.updateSlotLayout(node.counters[6], node);
        CityRules.linkNeighbours((Node)node.slots[8]);
    }

    public static void updateState(Node node) {
        // Groups 0-2, 3-5 and 6-8 map to base levels 0, 1 and 2, plus one when all flags of the
        // group are set; other groups leave the value untouched.
        boolean bl = CityRules.allFlagsSetForGroup(CityRules.getParentWidth(node), node);
        switch (CityRules.getParentWidth(node)) {
            case 0: 
            case 1: 
            case 2: {
                if (bl) {
                    node.counters[0] = 1;
                    return;
                }
                node.counters[0] = 0;
                return;
            }
            case 3: 
            case 4: 
            case 5: {
                if (bl) {
                    node.counters[0] = 2;
                    return;
                }
                node.counters[0] = 1;
                return;
            }
            case 6: 
            case 7: 
            case 8: {
                if (bl) {
                    node.counters[0] = 3;
                    return;
                }
                node.counters[0] = 2;
                return;
            }
        }
    }

    public static void bindChild(Node node) {
        node.slots[3] = CityRules.lookupSlot(node.counters[2]);
        node.slots[4] = (Node)((Node)node.slots[3]).slots[0];
        for (int i = 0; i < node.counters[0]; ++i) {
            ((Node[])node.slots[2])[i].refresh();
        }
    }

    public static boolean canBuild(Node node) {
        if (CityRules.isBusy(node)) {
            return false;
        }
        if (CityRules.isSix(CityRules.resolveOwner())) {
            return false;
        }
        if (CityRules.mapFaceIndex((Item)CityRules.hasValue(CityRules.player()).slots[3]) != 0) {
            return false;
        }
        if (!CityRules.isOrphan(CityRules.hasValue(CityRules.player()))) {
            return false;
        }
        return true;
    }

    public static void fillRegion(int n2, int n3, int n4, boolean bl, Node node) {
        int n5 = n2 - n4 + 1;
        int n6 = n3 - n4 + 1;
        // The square has side n4 and ends at (n2, n3): with n4 = 3 and corner (10, 5) it covers
        // columns 8..10 and rows 3..5.
        for (n3 = n6; n3 <= n6 + n4 - 1; ++n3) {
            for (n2 = n5; n2 <= n5 + n4 - 1; ++n2) {
                // The bitmap is indexed as x + y * 141, so rows are 141 cells wide.
                CityRules.setBit(n2 + n3 * 141, bl, (int[])node.slots[3]);
            }
        }
        // Marks the region as changed after the fill.
        node.flag = 1;
    }

    public static Cell createEntry(byte by, int n2, int n3, boolean bl, Node node) {
        Cell cell = new Cell((Node)node.slots[1], by, n2, n3, 2);
        if (bl) {
            Node node2 = (Node)node.slots[2];
            if (node2.kind != 42) {
                CityRules.drawSprite(cell, node2);
            } else {
                CityRules.addToBucket(cell, node2);
            }
        }
        CityRules.updateArea(cell, true, node);
        return cell;
    }

    public static boolean isActive(Node node) {
        if (node.kind == 176) {
            // Type 176 is active with a non-zero counter or a zero second int; other types read
            // the first short while holding the lock.
            if (node.active != 0 || node.counters[1] == 0) {
                return true;
            }
            return false;
        }
        // Lock is taken before reading the short and released right after, so the read is not
        // split by another holder.
        CityRules.acquireLock();
        short s = node.states[0];
        CityRules.decrementCounter();
        if (s != 0) {
            return true;
        }
        return false;
    }

    public static void initChildren(int n2, int n3, Node node) {
        node.slots[2] = new Node[16];
        node.counters[2] = n3;
        node.counters[5] = 0;
        node.slots[6] = new Node(19);
        node.slots[5] = new Node(19);
        node.counters[1] = n2;
        node.counters[4] = 0;
        node.counters[3] = 0;
    }

    public static void clearAll(Node node) {
        CityRules.release(node);
        // Slot 13 is cleared with its buffer in slot 11, and slot 12 with slot 10.
        if ((Node)node.slots[11] != null) {
            node.slots[13] = null;
            CityRules.releaseBuffer((Node)node.slots[11]);
            node.slots[11] = null;
        }
        if ((Node)node.slots[10] != null) {
            node.slots[12] = null;
            CityRules.releaseBuffer((Node)node.slots[10]);
            node.slots[10] = null;
        }
    }

    public static short getTimerValue(Node node) {
        switch (node.kind) {
            case 22: {
                return CityRules.getScrollOffset((Node)node.slots[6]);
            }
            case 63: {
                return node.states[1];
            }
        }
        return CityRules.getY(CityRules.getChild(0, (Node)node.slots[5]));
    }

    public static void relinkHead(Node node) {
        Node node2 = (Node)node.slots[1];
        // Only moves the node when the list has more than one entry; bounds are recomputed either
        // way.
        if ((Node)node2.slots[2] != (Node)node2.slots[3]) {
            CityRules.unlinkNode(node, node2);
            node.slots[0] = (Node)node2.slots[3];
            node2.slots[3] = node;
        }
        CityRules.computeBounds(node);
    }

    public static void adjustStat(byte by, int n2, Node node) {
        // Same delegation as adjustValue: only a type 155 node stores the change.
        if (node.kind != 155) {
            CityRules.adjustStat(by, n2, CityRules.getParentNode(node));
            return;
        }
        Node node2 = (Node)node.slots[3];
        CityRules.setValueAt(by, ((int[][])node2.slots[3])[by][0] + n2, node2);
    }

    public static int getEffectiveLevel(Palette palette) {
        if (palette.override != 0) {
            return palette.level;
        }
        boolean bl = 1 == palette.mode;
        if (!bl && CityRules.hasValidBuilding(palette)) {
            return palette.building.level;
        }
        return palette.level;
    }

    public static void resetLists(Node node) {
        node.flag = 0;
        CityRules.pushFront(((Node[])node.slots[4])[0]);
        CityRules.resetIfNot176(((Node[])node.slots[4])[0]);
        if ((Node)node.slots[5] != null) {
            CityRules.pushFront(((Node[])node.slots[3])[0]);
            CityRules.resetIfNot176(((Node[])node.slots[3])[0]);
        }
    }

    public static int getCostForOpcode(Item item) {
        switch (item.kind) {
            case 13: {
                return CityRules.resolveNode(CityRules.getActiveSession());
            }
            case 28: {
                return CityRules.resolveNode(CityRules.getActiveSlot());
            }
            case 19: {
                return CityRules.resolveNode(CityRules.getActiveSlot());
            }
            case 0: {
                return CityRules.resolveNode(CityRules.getActiveSession());
            }
            case 11: 
            case 29: 
            case 30: 
            case 1: 
            case 2: 
            case 3: 
            case 7: {
                return CityRules.computeOwnerCost(CityRules.resolveOwner());
            }
            case 27: {
                return CityRules.computeOwnerCost((Node)CityRules.hasValue(CityRules.player()).slots[0]);
            }
        }
        // Unlisted opcodes return 225.
        return 225;
    }

    public static void attachChild2(Node node, Node node2) {
        switch (node2.kind) {
            case 7: 
            case 41: 
            case 56: 
            case 90: 
            case 100: 
            case 103: 
            case 119: 
            case 126: 
            case 128: 
            case 132: 
            case 149: 
            case 157: 
            case 181: {
                ((Node[])node2.slots[6])[node2.counters[0]++] = node;
                return;
            }
        }
        ((Node[])node2.slots[2])[node2.counters[0]++] = node;
    }

    private static void readHeader(Node node, Node node2) {
        CityRules.readBaseFields(node, node2);
        node2.slots[2] = (Surface)CityRules.readObject((byte)-21, true, false, node);
        byte by = CityRules.readByte(node);
        // Bit 0 and bit 1 of the flag byte are stored as 0/1 shorts used by loadSprite.
        node2.states[3] = (short)((by & 1) != 0 ? 1 : 0);
        node2.states[4] = (short)((by & 2) != 0 ? 1 : 0);
    }

    public static boolean overlapsRect(Surface table, int n2, Node node, int n3, int n4) {
        int n5 = n3 + CityRules.getTileX(n2, table);
        int n6 = n4 + CityRules.getTileY(n2, table);
        // Each rect uses 8 ints; offsets 2 and 3 hold width and height, so the far edges are
        // inclusive.
        int n7 = n5 + table.rects[(n2 << 3) + 2] - 1;
        int n8 = n6 + table.rects[(n2 << 3) + 3] - 1;
        // Inclusive bounds on both sides: rectangles that only share an edge still count as
        // overlapping.
        if (n5 <= CityRules.getRight(node) && n6 <= CityRules.getBottom(node) && n7 >= CityRules.getX(node) && n8 >= CityRules.getY(node)) {
            return true;
        }
        return false;
    }

    public static void checkTrigger(Node node) {
        if (node.kind != 50) {
            return;
        }
        CityRules.setRemaining(-46, (Action)((Node)node.slots[10]).slots[11]);
        CityRules.setTarget((Node[])((Node)CityRules.getRoot().slots[10]).slots[3]);
    }

    public static int computeScore(Node node) {
        // Score starts at 300 minus the count and then drops by 3 minus the second count.
        int n2 = 300 - CityRules.getCount(node);
        CityRules.attachView((Condition)node.slots[4], node, (Node)node.slots[0]);
        return n2 - (3 - CityRules.getCount((Node)node.slots[0], node));
    }

    public static boolean allDone(Node node) {
        switch (node.kind) {
            case 7: 
            case 41: 
            case 100: 
            case 103: 
            case 126: 
            case 128: 
            case 149: {
                return true;
            }
            case 56: 
            case 90: 
            case 119: 
            case 132: 
            case 157: 
            case 181: {
                if (CityRules.isReady((Node)node.slots[9])) {
                    return true;
                }
                return false;
            }
        }
        boolean bl = true;
        for (int i = 0; i < node.counters[0]; ++i) {
            // Every child is checked even after one fails; the result is true only if all are
            // ready, and true when there are none.
            bl = CityRules.isReady(((Node[])node.slots[2])[i]) && bl;
        }
        return bl;
    }

    public static void storeSlot(byte by, Node node) {
        if (node.kind != 110) {
            int n2 = CityRules.getKind(CityRules.getParentNode(CityRules.player()));
            int n3 = CityRules.offsetFor(n2, by);
            int n4 = CityRules.getMappedValue(n2, by);
            ((Node[])node.slots[24])[n3] = CityRules.lookupSlot(n4);
            return;
        }
        int n5 = CityRules.getKind((Node)node.slots[6]);
        int n6 = CityRules.offsetFor(n5, by);
        int n7 = CityRules.getMappedValue(n5, by);
        ((Node[])node.slots[5])[n6] = CityRules.lookupSlot(n7);
    }

    public static int getMaskForOpcode(Item item) {
        switch (item.kind) {
            case 13: {
                return CityRules.resolveNode(CityRules.getActiveSession());
            }
            case 28: {
                return CityRules.resolveNode(CityRules.getActiveSlot());
            }
            case 19: {
                return CityRules.resolveNode(CityRules.getActiveSlot());
            }
            case 0: {
                return CityRules.resolveNode(CityRules.getActiveSession());
            }
            case 11: 
            case 29: 
            case 1: 
            case 2: 
            case 3: 
            case 7: {
                return -2139422553;
            }
            case 27: {
                return -2137784143;
            }
            case 30: {
                int n2 = CityRules.getKind(CityRules.getParentNode(CityRules.player()));
                return n2 == 0 ? -2140078060 : (n2 == 2 ? -2139750378 : -2139914219);
            }
        }
        return 225;
    }

    public static boolean isReady(Node node) {
        // Values 1, 3 and 4 count as ready without consulting the marker check.
        boolean bl = (byte)node.flag == 3 || (byte)node.flag == 1;
        if (bl || (byte)node.flag == 4 || CityRules.isNotMarker(node)) {
            return true;
        }
        return false;
    }

    public static void stepCounter(boolean bl, Node node) {
        short s = CityRules.getTimerValue(node);
        // Only the remainder modulo 13 is applied; when the flag is set and the timer exceeds 13 a
        // further 13 is added, so a timer of 27 gives 1 + 13 = 14.
        int n2 = s % 13;
        // A multiple of 13, including zero, applies no step.
        if (n2 != 0) {
            CityRules.applyStep(0, n2 + (bl && s > 13 ? 13 : 0), node);
        }
    }

    public static Node applyFilter(byte by, byte by2, Node node) {
        Condition condition = (Condition)node.slots[8];
        condition.group = by;
        condition.kind = by2;
        CityRules.attachView((Condition)node.slots[8], node, (Node)node.slots[0]);
        return (Node)node.slots[0];
    }

    private static void readChild(Node node, Node node2) {
        Node node3;
        node2.slots[0] = node3 = (Node)CityRules.readObject((byte)-1, true, false, node);
        int n2 = CityRules.readInt(node);
        node2.counters[0] = n2;
        CityRules.findMatching(CityRules.readBoolean(node), node2);
    }

    public static int popIndex(int n2, IndexPool pool) {
        int n3 = pool.items[n2];
        // Unordered removal: the last item fills the gap and the old last position is set to -1;
        // the pool must not be empty.
        pool.items[n2] = pool.items[pool.size - 1];
        pool.items[pool.size - 1] = -1;
        --pool.size;
        return n3;
    }

    private static void computeMetrics(Group group) {
        short s = group.building.x;
        short s2 = group.building.y;
        // Isometric projection: x = 8*tileX - 4*tileY and y = 2*tileX + 8*tileY plus offsets; tile
        // (2, 1) gives x 12 and y 12 before offsets.
        int n2 = s * 8 - s2 * 4 + CityRules.getPenalty(group);
        // Current, draw and last positions start equal so the first frame has no movement.
        group.screenX = n2;
        group.drawX = n2;
        group.lastX = n2;
        int n3 = s * 2 + s2 * 8 + CityRules.getPenaltyY(group);
        group.screenY = n3;
        group.drawY = n3;
        group.lastY = n3;
    }

    public static byte getTileByte(Node node) {
        byte[] byArray = (byte[])((Node)node.slots[0]).slots[0];
        int n2 = ((int[])node.slots[8])[(byte)node.states[2]];
        return byArray[n2];
    }

    // linear congruential generator; the flag selects the 15-bit variant
    public static int nextRandom(boolean bl) {
        int n2 = currentNode.counters[0];
        int n3;
        if (!bl) {
            int[] state = currentNode.counters;
            // Long arithmetic keeps the full 64-bit product; the result is the high word with the
            // sign bit cleared, so it is never negative.
            long l = n2 * 214013L + 2531011L;
            n3 = (int)(l >> 32) & Integer.MAX_VALUE;
            // Only the low 32 bits are stored back as the next state, so both variants advance the
            // same int state.
            state[0] = (int)l;
        } else {
            // Int arithmetic wraps silently; bits 16-30 of the new state give a value in 0..32767.
            int n4 = n2 * 214013 + 2531011;
            n3 = n4 >> 16 & 0x7FFF;
            currentNode.counters[0] = n4;
        }
        return n3;
    }

    public static byte findBestDirection(Node node) {
        Node node2 = CityRules.getParentNode(CityRules.player());
        int n2 = 0;
        byte[] byArray = new byte[12];
        byte by = 6;
        for (int i = 0; i < 12; ++i) {
            byte by2 = CityRules.getDistance((byte)i, node2);
            // Distances of 6 or more are ignored, and direction 11 is skipped once a candidate at
            // distance 2 or less has been found.
            if (by2 >= 6 || by2 > by || i == 11 && by <= 2) continue;
            // A strictly shorter distance discards all earlier candidates so only the nearest
            // directions remain tied.
            if (by2 < by) {
                for (int j = 0; j < byArray.length; ++j) {
                    byArray[j] = -1;
                }
                n2 = 0;
                by = by2;
            }
            byArray[n2++] = (byte)i;
        }
        byte by3 = -1;
        // Returns -1 when no direction qualifies; otherwise picks one of the tied nearest
        // directions at random, with both range ends included.
        if (n2 > 0) {
            by3 = byArray[CityRules.randomRange(0, n2 - 1)];
        }
        return by3;
    }

    public static void refreshCounter(byte by, boolean bl, Node node) {
        if (bl) {
            CityRules.loadSprite(CityRules.getCost(by, CityRules.getRootNode(CityRules.player())) - CityRules.getCategoryWidth(CityRules.getCurrentView()) - 1, CityRules.getChild(0, (Node)node.slots[36]));
        }
        CityRules.setActive(bl, (Node)node.slots[36]);
    }

    public static void unlinkNode(Node node, Node node2) {
        Node node3 = (Node)node.slots[0];
        Node node4 = CityRules.getNeighbor(node, node2);
        // With no previous node the removed node was the head, so its neighbour becomes the head;
        // with no neighbour the previous node becomes the tail.
        if (node3 == null) {
            node2.slots[2] = node4;
        }
        if (node4 != null) {
            node4.slots[0] = node3;
        } else {
            node2.slots[3] = node3;
        }
        node.slots[0] = null;
        CityRules.computeBounds(node);
    }

    public static void loadSprite(int n2, Node node) {
        Surface surface = (Surface)node.slots[3];
        if (surface != null) {
            // Frame index wraps to the frame count; a negative input stays negative after the
            // remainder.
            n2 %= surface.frameCount();
            node.counters[0] = n2;
            short n3 = surface.getFrameX(n2);
            short n4 = surface.getFrameY(n2);
            // The flags read from the header keep the existing x or y instead of the frame's own
            // coordinate.
            if (node.states[3] != 0) {
                n3 = CityRules.getRectWidth(node);
            }
            if (node.states[4] != 0) {
                n4 = CityRules.getHeight(node);
            }
            CityRules.setPosition(n3, n4, node);
        }
    }

    public static void fillArea(int n2, int n3, Node node) {
        if (node.kind != 108) {
            CityRules.placeAt(n2, n3, CityRules.getPalette((Node)node.slots[1]));
            return;
        }
        CityRules.placeAt(n2, n3, CityRules.getPalette((Node)node.slots[4]));
    }

    public static void setFlag(byte by, Viewport viewport) {
        switch (by) {
            case 0: {
                // Angles use a 65536-step circle: 16384 is a quarter turn and 49152 three
                // quarters.
                viewport.angleX = 16384;
                return;
            }
            case 1: {
                viewport.angleY = 49152;
                return;
            }
            case 2: {
                viewport.angleX = 49152;
                return;
            }
            case 3: {
                viewport.angleY = 16384;
                return;
            }
        }
    }

    public static boolean hasEnoughSpace(Node node, int n2) {
        int n3 = CityRules.getHeight(node) - 18;
        int n4 = node.counters[1];
        // Height of n4 rows plus n4 - 1 gaps is compared against the height minus an 18-pixel
        // margin; true means the rows do not fit.
        if ((n4 - 1) * n2 + n4 * CityRules.getHeight(CityRules.getItemAt(0, node)) > n3) {
            return true;
        }
        return false;
    }

    public static int getMode(Node node) {
        int n2 = 0;
        int n3 = CityRules.getCategoryWidth(node);
        switch (CityRules.getKind(CityRules.getParentNode(CityRules.player()))) {
            case 0: {
                n2 = n3 == 0 ? 0 : (n3 == 3 ? 1 : 2);
                break;
            }
            case 1: {
                n2 = n3 == 0 ? 0 : (n3 == 3 ? 1 : 2);
                break;
            }
            case 2: {
                n2 = n3 == 0 ? 0 : (n3 == 3 ? 1 : 2);
                break;
            }
        }
        return n2;
    }

    public static int findIndex(int n2, Node node) {
        for (int i = 0; i < 5; ++i) {
            if (n2 != CityRules.mapCode((byte)CityRules.getItemAt(i, (Node)node.slots[8]).states[10])) continue;
            return i;
        }
        // Returns 0 instead of -1 when nothing matches, so callers cannot tell a miss from a match
        // at the first position.
        return 0;
    }

    private static Node selectChild(byte by, Node node) {
        ((Condition)node.slots[7]).kind = by;
        CityRules.attachView((Condition)node.slots[7], node, (Node)node.slots[0]);
        return (Node)node.slots[0];
    }

    public static void resetNode(boolean bl, Node node) {
        // The flag has no effect: slot 2 is cleared in both branches.
        node.slots[0] = null;
        node.counters[0] = -1;
        if ((Node)node.slots[2] != null) {
            CityRules.releaseAll(node);
        }
        if (bl) {
            node.slots[2] = null;
            return;
        }
        node.slots[2] = null;
    }

    private static void computeLayout(Group group) {
        short s = group.building.targetX;
        short s2 = group.building.targetY;
        group.screenX = s * 8 - s2 * 4 + CityRules.getPenalty(group);
        group.screenY = s * 2 + s2 * 8 + CityRules.getPenaltyY(group);
    }

    public static void applyOffset(Node node) {
        int n2 = CityRules.applyIndex((Resource)node.slots[2], (Track)node.slots[3]);
        CityRules.setPosition((short)n2, CityRules.getHeight(node), node);
    }

    public static void adjustValue(byte by, int n2, Node node) {
        // Non-155 nodes pass the change on to their active slot, recursing until a type 155 node
        // is reached.
        if (node.kind != 155) {
            CityRules.adjustValue(by, n2, CityRules.getParentNode(node));
            return;
        }
        int n3 = n2 + ((int[])node.slots[10])[by];
        // Values are clamped to -100..100 after adding the change.
        if (n3 < -100) {
            n3 = -100;
        } else if (n3 > 100) {
            n3 = 100;
        }
        ((int[])node.slots[10])[by] = n3;
    }

    public static int findIndexOf(Node node, int n2) {
        int n3 = node.counters[1];
        for (int i = 0; i < n3; ++i) {
            if ((byte)CityRules.getItemAt(i, node).states[10] != n2) continue;
            return i;
        }
        // -1 signals no match; refreshTarget only removes a child when the result is non-negative.
        return -1;
    }

    private static boolean allChildrenValid(Node node) {
        for (int i = 0; i < node.counters[0]; ++i) {
            if (CityRules.isValid(((Node[])node.slots[6])[i])) continue;
            return false;
        }
        // All children must be valid and the node in slot 7 must be present and valid.
        if ((Node)node.slots[7] != null && CityRules.isValid((Node)node.slots[7])) {
            return true;
        }
        return false;
    }

    public static void clearTarget(Node node) {
        if ((Node)node.slots[8] != null) {
            // The target's third int is kept as the cycle index before the target is dropped.
            node.counters[6] = ((Node)node.slots[8]).counters[2];
            node.slots[8] = null;
        }
        CityRules.resetState(node);
    }

    public static int accumulateCost(byte by, Node node) {
        int n2 = 0;
        Node node2 = CityRules.selectChild(by, node);
        while (CityRules.hasMore(node2)) {
            Cell cell = CityRules.nextItem(node2);
            // Each member adds its level delta minus what it already cost.
            n2 += CityRules.getBonus(cell.type, cell.level) - cell.cost;
        }
        return n2;
    }

    public static int countMatches(Node node) {
        int n2 = 0;
        if (CityRules.canMatch(node)) {
            Resource resource = CityRules.getAction(CityRules.getCity());
            int n3 = CityRules.getTextHeight(node);
            int n4 = CityRules.getCapacity(node);
            for (int i = 0; i < n4; ++i) {
                int n5 = CityRules.indexOf(n3, resource);
                // Stops at the first value not found, returning the matches removed so far.
                if (n5 < 0) {
                    return n2;
                }
                ++n2;
                CityRules.removeMatching(n5, resource);
            }
        }
        return n2;
    }
}
