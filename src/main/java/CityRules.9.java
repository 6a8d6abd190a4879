import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class CityRules {

	public static void layoutChildren(final Node root) {
        CityRules.refreshLinks(root);
		final Node counter3 = (Node)root.slots[4];
		final Node node = (Node)CityRules.getEntry(7, counter3);
        final Node counter4 = (Node)CityRules.getEntry(8, counter3);
		setThreshold((byte)root.counters[10], node);
        setThreshold((byte)root.counters[7], counter4);
		CityRules.layoutList((Node)root.slots[8], root.counters[6]);
		final Resource resource = (Resource)CityRules.getEntry(root.counters[8], counter3);
		final Node node2 = (Node)CityRules.getEntry(4, counter3);
        // Mode 5 of counters[9] marks the first entry of node2's list before the layout runs, so
        // the layout sees the flag.
        if (root.counters[9] == 5) {
			CityRules.setThreshold((byte)1, ((Node[])node2.slots[4])[0]);
        }
		CityRules.layoutChildren(node2, resource, false);
		final Node target = (Node)root.slots[11];
        removeFromList(isOverCapacity(node2), target);
        CityRules.setActive(false, (Node)root.slots[12]);
    }
    
    // Fills array with the ids that depend on the given id and returns how many there are.
    private static int mapTileFrames(final int n, final int[] array, final short n2, final Node node) {
        int n3 = 0;
        switch (n) {
            case -2139422553:
            case -2139258712: {
                array[n3++] = -2139586394;
                break;
            }
            case 65538: {
                array[n3++] = 98307;
                break;
            }
            case 196614:
            case 229383: {
                array[n3++] = 163845;
                break;
            }
            case 262152:
            case 294921:
            case 327690: {
                array[n3++] = 229383;
                break;
            }
            case 425997: {
                array[n3++] = 393228;
                break;
            }
            case 557073:
            case 589842:
            case 622611: {
                array[n3++] = 425997;
                break;
            }
            case 2457675:
            case 2490444:
            case 2523213: {
                array[n3++] = 2555982;
                array[n3++] = 2588751;
                array[n3++] = 2621520;
                array[n3++] = 2654289;
                break;
            }
            case 2785365: {
                array[n3++] = node.counters[0];
                break;
            }
            case 4391046:
            case 4489353: {
                array[n3++] = 7307487;
                array[n3++] = -2139586394;
                array[n3++] = -2139258712;
                array[n3++] = 65538;
                break;
            }
            case 4423815:
            case 4554891:
            case 4587660:
            case 4620429:
            case 4653198:
            case 4685967:
            case 4817043:
            case 4849812:
            case 5275809:
            case 5406885: {
                array[n3++] = 7307487;
                array[n3++] = -2139586394;
                array[n3++] = -2139258712;
                array[n3++] = 65538;
                break;
            }
            case 4456584: {
                array[n3++] = 7307487;
                array[n3++] = 65538;
                break;
            }
            case 4522122: {
                array[n3++] = 7307487;
                array[n3++] = -2139586394;
                array[n3++] = -2139258712;
                array[n3++] = 65538;
                array[n3++] = 2129985;
                break;
            }
            case 4718736:
            case 4751505:
            case 5243040: {
                array[n3++] = 7307487;
                array[n3++] = -2139586394;
                array[n3++] = -2139422553;
                array[n3++] = 5079195;
                array[n3++] = 1802295;
                array[n3++] = 2129985;
                break;
            }
            case 4948119:
            case 4980888:
            case 5013657:
            case 5046426:
            case 5177502:
            case 5210271: {
                array[n3++] = 7307487;
                array[n3++] = -2139422553;
                array[n3++] = 5079195;
                array[n3++] = 1802295;
                break;
            }
            case 5079195: {
                array[n3++] = 98307;
                array[n3++] = 2129985;
                break;
            }
            case 5144733: {
                array[n3++] = 7307487;
                array[n3++] = -2139258712;
                array[n3++] = 5079195;
                break;
            }
            case 5308578:
            case 5341347:
            case 5374116: {
                array[n3++] = 7307487;
                break;
            }
            case 7307487: {
                array[n3++] = 360459;
                break;
            }
        }
        return n3;
    }
    
	public static boolean updateSelection(final int n, final Node node) {
		final int flag = CityRules.mapKey(1343529, n);
        // A new item is created only when there is none, or when the mapped id differs from the
        // current item's id. Before it is replaced, the old item's visited link in slot 20 is
        // cleared and its use count is released.
        if ((Node)node.slots[16] == null || flag != CityRules.isAffordable((Node)node.slots[16])) {
            if ((Node)node.slots[16] != null) {
                if ((Node)node.slots[20] != null) {
					visitNode(null, (Node)node.slots[20]);
					node.slots[20] = null;
                }
				updateAnimation((Node)node.slots[16]);
				node.slots[16] = null;
            }
			final Node item = CityRules.createItem(flag);
			node.slots[16] = item;
        }
		// Slot 20 is refreshed only for pure items. Otherwise the call reports false and leaves
		// slot 20 as it is.
		if (isPure((Node)node.slots[16])) {
			final Node counted = (Node)CityRules.getEntry(0, (Node)((Node)node.slots[16]).slots[0]);
			node.slots[20] = counted;
			visitNode((Node)node.slots[22], (Node)node.slots[20]);
            return true;
        }
        return false;
    }
    
	public static byte mapFaceIndex(final Item item) {
        switch (item.kind) {
			case 0: {
                return 28;
            }
			case 1: {
                return 24;
            }
			case 2: {
                return 23;
            }
            case 3: {
                return 20;
            }
            case 4: {
                return 17;
            }
            case 5: {
                return 1;
            }
            case 6: {
                return 11;
            }
            case 7: {
                return 18;
            }
            case 8: {
                return 19;
            }
            case 10: {
                return 26;
            }
            case 11: {
                return 22;
            }
            case 12: {
                return 14;
            }
            case 13: {
                return 27;
            }
            case 14: {
                return 6;
            }
            case 15: {
                return 8;
            }
            case 16: {
                return 13;
            }
            case 17: {
                return 25;
            }
            case 18: {
                return 12;
            }
            case 19: {
                return 4;
            }
            case 20: {
                return 2;
            }
            case 21: {
                return 0;
            }
            case 22: {
                return 10;
            }
            case 24: {
                return 5;
            }
            case 25: {
                return 15;
            }
            case 26: {
                return 16;
            }
            case 27: {
                return 9;
            }
            case 28: {
                return 3;
            }
            case 29: {
                return 21;
            }
            // Categories 9, 23 and anything unlisted share face 7.
            default: {
                return 7;
            }
        }
    }
    
	public static void appendNumber(final Resource resource, final byte b, final int n) {
		final int n2 = CityRules.indexOfByte(b, 0, resource);
		final Resource resource2 = new Resource(n, 0);
		final int digitCount = stringLength(resource2.bytes);
        // digitCount is 0 here. The single placeholder byte at n2 is removed by shifting the tail
        // left by one.
        if (digitCount < 1) {
            for (int i = 0; i < digitCount; ++i) {
				resource.bytes[n2 + i] = resource2.bytes[i];
            }
			removeBytes(n2 + digitCount, 1 - digitCount, resource);
        }
        else {
            // The first digit overwrites the placeholder byte at n2, and the remaining digits are
            // inserted after it. Example: with digits 4, 2 the placeholder becomes 4 and 2 is
            // inserted at n2 + 1.
            for (int j = 0; j < 1; ++j) {
				resource.bytes[n2 + j] = resource2.bytes[j];
            }
            for (int k = 1; k < digitCount; ++k) {
				insertByte(n2 + k, resource2.bytes[k], resource);
            }
        }
    }
    
    // Formats a money value in groups of three digits; the separator and the
    // position of the currency sign depend on the current setting.
	public static Resource formatNumber2(final int n) {
		// 44 and 46 are the ASCII codes for ',' and '.', used as the group separator. n2 == 1
		// moves the '$' sign (36) from the front to the end.
		int n2 = 0;
        int n3 = 44;
		Node root = CityRules.getRoot();
        final Node node = (Node)root.slots[10];
        root = (Node)node.slots[8];
        switch (root.active) {
            case 5:
            case 11: {
                n3 = 46;
                break;
            }
            case 9: {
                n2 = 1;
                break;
            }
        }
        // Negative amounts skip the grouping and the currency sign and come back as plain text.
        if (n < 0) {
			return CityRules.toPlainText(n);
        }
		final Resource resource = new Resource(0);
        int n4;
        Resource resource3;
        for (n4 = n; n4 >= 1000; n4 /= 1000) {
			final Resource resource2 = new Resource(n4 % 1000, 0);
            // Inner groups are left-padded with '0' (48) to three digits, so 1005 keeps its inner
            // group as 005. The leading group, added after the loop, is not padded.
            while (stringLength(resource2.bytes) < 3) {
				insertByte(0, (byte)48, resource2);
            }
			resource3 = duplicate(resource, resource2);
			CityRules.copyResource(resource3, resource);
			insertByte(0, (byte)n3, resource);
        }
		resource3 = duplicate(resource, new Resource(n4, 0));
		CityRules.copyResource(resource3, resource);
        if (n2 == 1) {
			insertByte(stringLength(resource.bytes), (byte)36, resource);
        }
        else {
			insertByte(0, (byte)36, resource);
        }
        return resource;
    }
    
	public static void advanceStage(final int n, final Node node) {
        // This walks up through slot 2 until it reaches a kind-155 node. The chain must contain
        // one, or this recurses until null.
        if (node.kind != 155) {
			advanceStage(n, (Node)node.slots[2]);
            return;
        }
		final Node currentTop = getCurrentTop();
		final Node node2 = (Node)node.slots[6];
        final int n2 = (isReady(currentTop) || CityRules.isSix(currentTop)) ? 1 : 0;
        // Stages come in triplets: 0-2, 3-5 and 6-8. The middle of the triplet is the default. A
        // ready top with n >= 50 moves to the upper value. Neither condition holding moves to the
        // lower value. Exactly one holding keeps the middle.
        switch (node2.counters[0]) {
            case 0:
            case 1:
            case 2: {
				node2.counters[0] = 1;
                if (n2 != 0 && n >= 50) {
					node2.counters[0] = 2;
                    return;
                }
                if (n2 != 0 || n >= 50) {
                    break;
                }
				node2.counters[0] = 0;
                return;
            }
            case 3:
            case 4:
            case 5: {
				node2.counters[0] = 4;
                if (n2 != 0 && n >= 50) {
					node2.counters[0] = 5;
                    return;
                }
                if (n2 != 0 || n >= 50) {
                    break;
                }
				node2.counters[0] = 3;
                return;
            }
            case 6:
            case 7:
            case 8: {
				node2.counters[0] = 7;
                if (n2 != 0 && n >= 50) {
					node2.counters[0] = 8;
                    return;
                }
                if (n2 != 0 || n >= 50) {
                    break;
                }
				node2.counters[0] = 6;
                break;
            }
        }
    }
    
	public static void refreshStatus(final Node node) {
		if ((Node)node.slots[5] != null) {
            boolean b = false;
            if (node.counters[1] > 0) {
				final short[] array = new short[2];
				final Node node2 = (Node)node.slots[7];
				CityRules.computeOffset(array, CityRules.findActive(node), false, node2);
				final boolean b2 = array[0] == 0;
				final boolean b3 = array[1] == 0;
				final Node node3 = (Node)node.slots[7];
				CityRules.computeOffset(array, CityRules.findSelectable(node), true, node3);
				final boolean b4 = array[0] == 0;
				final boolean b5 = array[1] == 0;
                b = !(b2 && b3 && b4 && b5);
            }
			CityRules.setActive(b, (Node)node.slots[5]);
			CityRules.setActive(b, (Node)node.slots[6]);
        }
    }
    
	public static void moveSprite(final int n, final int n2, final Node node) {
        if (node.kind != 22) {
			setOffset((short)(getDefaultValue(node) + n), node);
			CityRules.setShortValue((short)(getTimerValue(node) + n2), node);
            return;
        }
        // This only scrolls while the content, the child's height minus the view's height, is
        // longer than the current offset. Otherwise the counters are reset. states[7] selects
        // vertical over horizontal scrolling.
        if (isOverCapacity((Node)node.slots[6])) {
			final short flagValue = CityRules.getScrollOffset((Node)node.slots[6]);
            if (flagValue < CityRules.getHeight(getChild(0, (Node)node.slots[5])) - CityRules.getHeight((Node)node.slots[5])) {
				final Node node2 = (Node)node.slots[6];
				final short n3 = (short)(flagValue - n2);
				short n4 = 0;
				short n5 = 0;
                if (node2.states[7] != 0) {
                    n5 = n3;
                }
                else {
                    n4 = n3;
                }
				setOffset(n4, n5, (Node)node2.slots[7]);
            }
            else {
				CityRules.resetScroll(node);
            }
        }
    }
    
	/**
	 * Decrements the use count. When it reaches zero, the owned node in slot 0 is disposed if pure
	 * or linked, and the node returns to mode 6. The ids that depend on this node are then
	 * released recursively through mapTileFrames.
	 */
	public static void updateAnimation(final Node node) {
		final Node root = (Node)((Node)CityRules.getRoot().slots[10]).slots[4];
		final short lo = getPos(node);
        --node.counters[1];
        final int id = CityRules.isAffordable(node);
        if (node.counters[1] == 0) {
			final Node node2 = (Node)node.slots[0];
            if (node2 != null) {
                if (isPure(node2) || hasLink(node2)) {
					node2.dispose();
                }
                node.slots[0] = null;
            }
            node.counters[1] = 0;
            node.active = 6;
            node.flag = 0;
        }
        // Nine entries cover the largest dependency list, which has six ids.
        final int[] array = new int[9];
        final int array2 = mapTileFrames(id, array, lo, root);
        for (int i = 0; i < array2; ++i) {
            updateAnimation(getEntry(array[i], root));
        }
    }
    
    // Clips the node's rectangle against its clipping ancestors and, if it stays
    // visible up to the root, sets it on the menu surface.
    public static void computeBounds(Node node) {
        final Surface menu = CityRules.surface;
        short lo = CityRules.getX(node);
        short shortD = CityRules.getY(node);
        short short0 = CityRules.getRectWidth(node);
        short byteAt13 = CityRules.getHeight(node);
        // The rectangle moves into each parent's space by adding the parent's origin and
        // subtracting its scroll offset in states[5] and states[6]. It is intersected only with
        // parents whose states[3] is set.
        for (Node node2 = node.getParent(); node2 != null; node2 = node2.getParent()) {
            // Any unselected ancestor hides the node, so nothing is set on the menu.
            if (!isSelected(node2)) {
                return;
            }
            final short short2 = CityRules.getX(node2);
            final short shortD2 = CityRules.getY(node2);
            final short short3 = CityRules.getRectWidth(node2);
            final short byteAt14 = CityRules.getHeight(node2);
            lo = (short)(lo + CityRules.getX(node2) - node2.states[5]);
            shortD = (short)(shortD + CityRules.getY(node2) - node2.states[6]);
            if (node2.states[3] != 0) {
                final int n = short2 + short3;
                final int n2 = lo + short0;
                final int n3 = shortD2 + byteAt14;
                final int n4 = shortD + byteAt13;
                if (short2 > lo) {
                    lo = short2;
                }
                if (shortD2 > shortD) {
                    shortD = shortD2;
                }
                int n5;
                if (n < n2) {
                    n5 = n;
                }
                else {
                    n5 = n2;
                }
                final int n6 = n5;
                int n7;
                if (n3 < n4) {
                    n7 = n3;
                }
                else {
                    n7 = n4;
                }
                final int n8 = n7;
                short0 = (short)(n6 - lo);
                byteAt13 = (short)(n8 - shortD);
                // An empty intersection means the node is clipped away entirely. In that case the
                // surface rectangle is left unchanged.
                if (short0 <= 0) {
                    return;
                }
                if (byteAt13 <= 0) {
                    return;
                }
            }
            node = node2;
        }
        // The rectangle is applied only if the walk reached the root. A detached subtree leaves
        // the menu untouched.
        if (CityRules.getRoot() != node) {
            return;
        }
        CityRules.setRect(lo, shortD, short0, byteAt13, menu);
    }
    
	public static void layoutLabel(final boolean b, final Node node) {
        final int n = codeForKind((Palette)node.slots[13]) - 33;
		final int n2 = CityRules.getEntryValue((Palette)node.slots[13]) - 19;
        int n3 = -2;
        int n4 = -17;
		final Palette palette = (Palette)node.slots[13];
        if (CityRules.isPositive(palette) && (singleByte(palette.code) & 0x1) == 0x0) {
            n3 = 0;
            n4 = -15;
        }
		final Viewport viewport = (Viewport)node.slots[11];
		CityRules.scrollTo(n, n2, 1, b, true, false, viewport);
		// Grid coordinates are projected to the screen as x = 4n - 2n2 and y = n + 4n2, minus the
		// viewport offset. Example: n = 2 and n2 = 1 give x = 6 and y = 6 before offsets. The
		// extra (-2, -17) or (0, -15) adjusts for the palette's parity bit.
		setPosition((short)(n * 4 - n2 * 2 - getOffsetX(viewport) + n3), (short)(n * 1 + n2 * 4 - getOffsetY(viewport) + n4), (Node)node.slots[8]);
		computeBounds(node);
    }
    
	public static void updateCounter(final Palette board) {
        switch (board.kind) {
            case 0: {
                Object o = null;
                if (board.status != 2) {
                    CityRules.resetSize(board);
                    o = CityRules.getRoot2();
                    final boolean b = board.status == 2;
                    int n;
                    if (!b) {
                        if (CityRules.isZero(board)) {
                            n = 1;
                        }
                        else {
                            n = -1;
                        }
                    }
                    else {
                        n = 0;
                    }
					final Node node = (Node)o;
                    final Node node2 = (Node)node.slots[5];
					final Node node3 = (Node)node2.slots[2];
                    // This adds 1 or -1 to the shared counter, depending on isZero.
                    final int n2 = node3.counters[0] + n;
                    node3.counters[0] = n2;
                }
                break;
            }
            case 2: {
                CityRules.resetSize(board);
                if (CityRules.isPlaced(board)) {
                    final Node activeSlot = CityRules.getActiveSlot();
                    CityRules.moveTo(board.column, board.row, false, activeSlot);
                    break;
                }
                break;
            }
            default: {
                CityRules.resetSize(board);
                break;
            }
        }
    }
    
    /**
     * This is a swap-remove. The last used entry in each of the three parallel arrays moves into
     * slot n, so the order of the slots is not kept. Only the slot 8 entry is disposed. The other
     * two arrays just drop their references.
     */
    public static void removeSlot(final int n, final Node node) {
		((Node[])node.slots[12])[n] = null;
		((Node[])node.slots[9])[n] = null;
		((Node[])node.slots[8])[n].dispose();
        ((Node[])node.slots[8])[n] = null;
        // The count is decremented before the move, so counters[0] now indexes the last used
        // entry. When n is that last entry, it is copied onto itself and then cleared.
        --node.counters[0];
		((Node[])node.slots[12])[n] = ((Node[])node.slots[12])[node.counters[0]];
		((Node[])node.slots[12])[node.counters[0]] = null;
		((Node[])node.slots[9])[n] = ((Node[])node.slots[9])[node.counters[0]];
		((Node[])node.slots[9])[node.counters[0]] = null;
		((Node[])node.slots[8])[n] = ((Node[])node.slots[8])[node.counters[0]];
		((Node[])node.slots[8])[node.counters[0]] = null;
    }
    
	public static void readFrameData(final Node node, final Resource resource) {
        if (resource.mode != 0) {
			resource.length = CityRules.readInt(node);
			final int size = resource.length;
			// The buffer holds size * 4 bytes. Overflow is not checked, so a size read above about
			// 536 million wraps the length.
			final byte[] array = new byte[size * 4];
			readFully(array, 0, size * 4, (Node)node.slots[1]);
			final int[] values = new int[size];
			// four big-endian bytes per value
			for (int i = 0, n = 0; i < size << 2; i += 4, ++n) {
				values[n] = (array[i] << 24) | ((array[i + 1] & 0xFF) << 16) | ((array[i + 2] & 0xFF) << 8) | (array[i + 3] & 0xFF);
			}
			resource.values = values;
        }
        else {
			final short shortint = CityRules.readShort(node);
			resource.bytes = null;
			resource.bytes = CityRules.readIndexTable(shortint, node);
        }
    }
    
    public static void initLinks(final Node node) {
        if ((Node)node.slots[7] != null) {
			final Node counted = (Node)CityRules.getEntry(1, (Node)node.slots[4]);
			((Node)node.slots[6]).slots[0] = counted;
			final Node counted2 = (Node)CityRules.getEntry(2, (Node)node.slots[4]);
			((Node)node.slots[5]).slots[0] = counted2;
			visitNode((Node)node.slots[1], (Node)node.slots[7]);
        }
        // Every child up to counters[0] is executed, whether or not the links above were set.
        for (int i = 0; i < node.counters[0]; ++i) {
			((Node[])node.slots[2])[i].execute();
        }
    }
    
	public static void addSlot(final Node node) {
		final int i = CityRules.isAffordable((Node)node.slots[2]);
		((Node[])node.slots[3])[i] = null;
		((Node[])node.slots[3])[i] = new Node((Node)node.slots[2], 155);
		final Node root = CityRules.getRoot();
		final Node node2 = (Node)root.slots[10];
		final Node child = (Node)node2.slots[16];
        Node node2_ = CityRules.getRoot2();
        final Node right = (Node)CityRules.getRight(node2_);
        node2_ = (Node)right.slots[2];
		final int n = child.counters[2] + node2_.counters[0];
        child.counters[2] = n;
    }
    
	public static boolean handleKey(final int n, final Command command) {
        if (CityRules.isReady(command) && command.isActive()) {
			final Node root = CityRules.getRoot();
			final Node node = (Node)root.slots[10];
			final Flag[] array = (Flag[])node.slots[10];
            final boolean b = array[18].active;
            switch (n) {
                case 6: {
					if (CityRules.canDo((Node)((Node)CityRules.getRoot().slots[10]).slots[5])) {
						applyCommand(command);
                        break;
                    }
					CityRules.setEnabledState(false, 1, command);
                    break;
                }
                case 11: {
                    if (b) {
						final Node target = command.target;
                        switch (target.kind) {
                            case 69: {
								CityRules.onPrimarySoftKey(target);
                                break;
                            }
                            default: {
								handlePrimarySoftKey(target);
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 13: {
                    if (b) {
						final Node target2 = command.target;
                        switch (target2.kind) {
                            case 69: {
								onSecondarySoftKey(target2);
                                break;
                            }
                            default: {
								handleSecondarySoftKey(target2);
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
            }
        }
        // Always reports the key as handled, even when the command is inactive.
        return true;
    }
    
    public static void seekStream(final int n, final Node node) {
        if (node.kind != 38) {
			node.counters[1] = n;
            return;
        }
		final int tileId = CityRules.getTileId(node);
		final int n2 = node.counters[3];
        int n3 = 0;
        int n4 = 0;
        // Positions at or past the total length given by getTileId are clamped to the chunk
        // holding the last position. Example: total 1000 and chunk size 256 give chunk 3 and
        // offset 1000 - 768 = 232. A position of 300 gives chunk 1 and offset 44.
        if (n >= tileId) {
            n3 = (tileId - 1) / n2;
            n4 = tileId - n3 * n2;
        }
        else {
            n3 = n / n2;
            n4 = n % n2;
        }
        // reopen the chunk unless the position lies ahead in the chunk already open
        if (node.counters[0] != n3 || n4 < node.counters[2]) {
			node.counters[0] = n3;
			CityRules.closeStream(node);
			openResource(node.counters[0], node);
        }
        else {
            n4 -= node.counters[2];
        }
        int n5 = 0;
        int n6 = -1;
        try {
            // skip may move fewer bytes than asked, so it is repeated. The loop stops when skip
            // returns 0 so it cannot spin at end of stream.
            while (n5 < n4 && n6 != 0) {
				final InputStream stream = (InputStream)node.slots[2];
				n6 = (int)stream.skip(n4 - n5);
				n5 += n6;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
		final Node node2 = node;
        node2.counters[2] += n5;
    }
    
    public static void fillSlotIndex(final Node node, final Config config) {
		config.source = (Node)CityRules.readObject((byte)(-90), true, false, node);
		config.table = (Surface)CityRules.readObject((byte)5, true, false, node);
		final Node source = config.source;
        if (source instanceof Node && CityRules.isKindOf(source.kind, (short)80)) {
            config.table.entries = (short[])config.source.slots[2];
			final short[] table = config.table.entries;
			final int count = config.table.count();
            // The lookup array is built only while its span entry, index 1, is still 0, so it is
            // filled once. Its layout is [lowest id, id count, then one row index per id]. Ids
            // with no row hold -1.
            if (((short[])config.source.slots[3])[1] == 0) {
				// Each table row is 8 shorts, and the id is the low byte of column 7. The range is
				// taken from the first and last rows, so this relies on rows being ordered by id.
				// Example: ids 3..6 give span 4, and id 5 maps to array6[4].
				final int n = table[7] & 0xFF;
				final int n2 = table[(count - 1 << 3) + 7] & 0xFF;
				final short[] array6 = (short[])config.source.slots[3];
                for (int i = n; i <= n2; ++i) {
                    array6[i - n + 2] = -1;
                }
                for (int n3 = 0; n3 < count; ++n3) {
                    array6[(table[(n3 << 3) + 7] & 0xFF) - n + 2] = (short)n3;
                }
                array6[0] = (short)n;
                array6[1] = (short)(n2 - n + 1);
            }
        }
    }
    
	public static void setMode(final int n, final Node node) {
        if (node.kind != 150) {
            int n2 = 0;
            switch (n) {
                case 0: {
                    n2 = 2687058;
                    break;
                }
                case 1: {
                    n2 = 2719827;
                    break;
                }
                case 2: {
                    n2 = 2752596;
                    break;
                }
                default: {
                    n2 = 225;
                    break;
                }
            }
            final Node root = CityRules.getRoot();
            final Node node2 = (Node)root.slots[10];
            final Node node3 = (Node)node2.slots[4];
            // Writes only on change, so an unchanged id leaves the counter untouched.
            if (n2 != node3.counters[0]) {
                node3.counters[0] = n2;
            }
			final Node item = CityRules.createItem(2785365);
			node.slots[2] = item;
            return;
        }
        Node item2 = null;
        switch (n) {
            case 0: {
                item2 = CityRules.createItem(2457675);
                break;
            }
            case 2: {
                item2 = CityRules.createItem(2523213);
                break;
            }
            default: {
                item2 = CityRules.createItem(2490444);
                break;
            }
        }
		node.slots[5] = item2;
    }
    
	private static void writeRecord(final Node node, final Block block) {
        // A missing board is written as id -1. A temporary entry is then fetched so the position
        // or value fields can still be written, and it is released afterwards. The reader must
        // expect the same field order: id, kind, state, values, then either col/row shorts or
        // value/status.
        final boolean b = block.board == null;
        CityRules.writeByte((byte)(b ? -1 : block.board.id), node);
        CityRules.writeByte((byte)block.kind, node);
        CityRules.writeByte((byte)block.state, node);
        for (int i = 0; i < block.count; ++i) {
            CityRules.writeByte((byte)block.values[i], node);
        }
        if (b) {
            block.board = CityRules.getEntry(0, block);
        }
		final Palette board = block.board;
        if (board.kind != 0) {
            writeShort((short)board.column, node);
            writeShort((short)board.row, node);
        }
        else {
            CityRules.writeInt(board.value, node);
            CityRules.writeByte(board.status, node);
        }
        if (b) {
            CityRules.releaseWidget(block);
        }
    }
    
	private static void resolveRefs(final Block block) {
        if (block.mode != 0) {
            block.primary = (Resource)CityRules.getEntry(0, (Node)block.owner.slots[0]);
            return;
        }
		block.primary = (Resource)CityRules.getEntry(0, (Node)block.owner.slots[0]);
		block.secondary = (Resource)CityRules.getEntry(0, (Node)block.parent.slots[0]);
    }
    
	public static boolean canSelect(final int n, final Node node) {
        switch (node.kind) {
            case 59: {
                boolean b = true;
                if (n == 1) {
					final Node root = CityRules.getRoot();
					final Node node2 = (Node)root.slots[10];
                    b = CityRules.allChildrenValid((Node[])node2.slots[3]);
                }
                return b;
            }
            case 158: {
                return true;
            }
            case 146:
            case 188:
            case 92: {
                boolean b2 = true;
                if (n == 0) {
					final Node root2 = CityRules.getRoot();
					final Node node3 = (Node)root2.slots[10];
                    b2 = CityRules.allChildrenValid((Node[])node3.slots[3]);
                }
                return b2;
            }
            default: {
                return true;
            }
        }
    }
    
	public static boolean canPlaceAll(final Node node) {
        // In this state, flag 14 is applied and placing is refused.
        if (CityRules.isSix(node)) {
			final Node root = CityRules.getRoot();
			final Node node2 = (Node)root.slots[10];
			final Flag[] array = (Flag[])node2.slots[10];
			applyFlag(array[14]);
            return false;
        }
        boolean b = true;
        final Node root2 = CityRules.getRoot();
        final Node node3 = (Node)root2.slots[10];
        if (!((Flag[])node3.slots[10])[14].active) {
            // Checks the 12 levels in order and stops at the first one that cannot be placed.
            // Levels not flagged are skipped, so if none are flagged the result is true.
            for (int i = 0; i < 12; ++i) {
                if (CityRules.getLevelByte((byte)i, node)) {
                    b = canPlace((byte)i, node);
                    if (!b) {
                        return false;
                    }
                }
            }
        }
        return b;
    }
}
