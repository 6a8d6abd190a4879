import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Static helpers for city state, tile and cell checks, layout, reading and writing
// records, and text handling.
public final class CityRules {



    public static void resetList(Node head, int count, Node node)
    {
		node.slots[0] = head;
		node.counters[0] = count;
		node.states[0] = 0;
		node.active = 0;
		return;
    }

    
    public static void updateView(Node node)
    {
	if (node.states[8] == 0)
	{
	    CityRules.setBits(1, (Node) node.slots[19]);
	    CityRules.setPageIndex(0, (Node) node.slots[19]);
	}
	
	return;
    }

    private static void linkParent(Node node)
    {
	CityRules.detach(node);
	Node parent = (Node) CityRules.getChild(-1, (Node) node.slots[4]);
	node.slots[8] = parent;
	return;
    }

    
    public static void updateStatus(Flag flag)
    {
	switch (flag.mode)
	{
	case 1:
	    flag.active = false;
	    CityRules.updateIndicator(false, flag);
	    break;
	case 7:
	    flag.active = false;
	    break;
	}

	return;
    }

    private static int getLimitCode(Palette board)
    {
	if (board.count != 0)
	    return createItem(15, board);
	else
	    return createItem(28, board);
    }

    public static void applyCommand(byte b,
	    Command command)
    {
	CityRules.setDirection(b, (Node) (CityRules.getActiveRoot().slots[6]));
	runCommand((byte) 2, command.target);
	return;
    }

    public static Resource sliceBytes(int start,
	    int end, Resource resource)
    {
	// Only bytes before the first 0 count toward the length, so a start at or past the terminator
	// gives an empty Resource.
	int length = stringLength(resource.bytes);
	if (start >= length)
	    return new Resource(0);
	length -= start;
	// A negative end or one past the remaining text takes everything from start to the terminator.
	if (end < 0 || end > length)
	    end = length;
	return new Resource(resource, start, end, 0);
    }

    public static int wrapIndex(
	    int index, short[] table)
    {
	// table[0] holds the item count and table[5] says whether moving past either end wraps around.
	// With a count of 4, -1 gives 3 when wrapping and 0 when not, and 4 gives 0 when wrapping and
	// 3 when not.
	short count = table[0];
	int rv;
	if (index < 0)
	{
	    if (table[5] != 0)
		rv = count - 1;
	    else
		rv = 0;
	    index = rv;
	} else if (index >= count)
	{
	    if (table[5] != 0)
		rv = 0;
	    else
		rv = count - 1;
	    index = rv;
	}
	return index;
    }

    private static short nearestCode(short s1)
    {
	short short1 = 1;
	// An exact match among the first five tileHeights wins at once. Otherwise the last entry whose
	// low 12 bits match is returned, and 1 is returned when none match.
	for (int i = 0; i < 5; i++)
	{
	    if (s1 == levelIds[i])
		return (levelIds[i]);
	    if ((s1 & 0xfff) == (levelIds[i] & 0xfff))
		short1 = levelIds[i];
	}
	return short1;
    }

    public static void selectNext(Node node)
    {
	// Stepping past the last item goes back to 0. The stored index changes only if prepareFrame
	// accepts the new one, so a refused frame keeps the current selection.
	int count = node.counters[5] + 1;
	int total = computeCost(false, node);
	if (count >= total)
	    count = 0;
	if (CityRules.prepareFrame(count, node))
	    node.counters[5] = count;
	return;
    }

    public static boolean isIdle(Node node)
    {
	if (((Node) node.slots[10])
		.states[10] == 0)
	    return true;
	else
	    return false;
    }

    public static void releaseChildren(Node node)
    {
	for (int j = 0; j < node.counters[0]; j++)
	    updateState(
		    false, 
		    ((Node[]) node.slots[0])[j]);

	return;
    }

    public static void attachView(Viewport view,
	    Node head, Node node)
    {
	node.slots[1] = view;
	node.slots[0] = head;
	// Starting at -1 lets advanceUntilMatch begin with the first entry.
	node.counters[0] = -1;
	CityRules.advanceUntilMatch(node);
	return;
    }

    /**
     * This walks up the parents until it reaches a node of kind 155, then sets flag b in that
     * node's boolean table. The chain must contain such a node.
     */
    private static void markFlag(byte b, Node node)
    {
	if (node.kind != 155)
	    markFlag(b, CityRules.getParentNode(node));
	else
	    ((boolean[]) node.slots[0])[b] = true;
	return;
    }

    public static short[] getBounds(Node node)
    {
	return CityRules.makeShortArray(node.states[0], node.states[1],
		node.states[2], node.active);
    }

    public static void selectPrevious(Node node)
    {
	// Stepping back from 0 goes to the last item, which is computeCost(false, node) - 1.
	int count = node.counters[5] - 1;
	if (count < 0)
	    count = computeCost(false, node) - 1;
	if (CityRules.prepareFrame(count, node))
	    node.counters[5] = count;
	return;
    }

    public static void setMode(boolean enabled,
	    Command command)
    {
	switch (command.kind)
	{
	case 2:
	    CityRules.setEnabledState(enabled, 3, command);
	    return;
	case 5:
	    CityRules.setEnabledState(enabled, 3, command);
	    return;
	}
	CityRules.setEnabledState(enabled, 3, command);
	return;
    }

    public static boolean checkTarget(Resource resource,
	    Node node)
    {
	boolean flag = CityRules.isNonEmptyString(CityRules.getAppProperty(appendCaturi(resource)));
	if (node.counters[1] == 2)
	    flag = false;
	return flag;
    }

    public static byte filterChar(byte b, boolean flag, Node node)
    {
	// The byte is read as unsigned so that values 128..255 match the cases below. Line breaks and
	// the other listed control codes become 0. 160 and 30 become a space (32). 173 becomes '-'
	// (45) only when flag is set, and 0 otherwise.
	int j = b & 0xff;
	switch (j)
	{
	case 10: // '\n'
	case 13: // '\r'
	case 29:
	case 31: // '\037'
	case 255: 
	    b = 0;
	    break;

	case 160: 
	case 30: // '\036'
	    b = 32;
	    break;

	case 173: 
	    if (flag)
	    {
		b = 45;
		break;
	    }
	    b = 0;
	    break;
	}
	return b;
    }

    public static boolean checkPath(Resource resource,
	    Node node)
    {
	boolean flag = CityRules.isNonEmptyString(CityRules.getAppProperty(appendBuyUri(resource)));
	if (node.counters[0] == 2)
	    flag = false;
	return flag;
    }

    private static void shutdown(Node node)
    {
	CityRules.acquireLock();
	// Only the first Config entry is rewound.
	for (int j = 0; j < 1; j++)
	    CityRules.stopPlayer(
		    ((Config[]) node.slots[1])[j].count);

	CityRules.decrementCounter();
	return;
    }

    public static void setPosition(short s1, short s2, Node node)
    {
	// Bounds are computed both before and after the move, so the old and the new area are both
	// covered.
	computeBounds(node);
	node.states[0] = s1;
	node.states[1] = s2;
	CityRules.refreshBounds(node);
	computeBounds(node);
	return;
    }

    public static void releaseHandler(Node node)
    {
	if ((Command) node.slots[12] != null)
	{
	    ((Command) node.slots[12]).dispose();
	    node.slots[12] = null;
	}
	return;
    }

    private static void readCell(
	    Node node, boolean flag, Cell cell)
    {
	cell.y = (short) CityRules.readByte(node);
	cell.x = (short) CityRules.readByte(node);
	cell.value = CityRules.readByte(node);
	if (flag)
	{
	    cell.count = CityRules.readByte(node);
	    cell.slot = CityRules.readByte(node);
	}
	return;
    }

    public static void setCollapsed(Palette palette)
    {
	// When something is pending, the previous mode is saved and a 250-tick timer is started,
	// unless the mode is already 5.
	if (palette.pending != 0)
	{
	    if (palette.mode == 5)
		return;
	    palette.timer = 250;
	    palette.prevMode = palette.mode;
	    palette.mode = 5;
	} else
	{
	    palette.mode = 5;
	}
	return;
    }

    public static Resource duplicate(Resource resource,
	    Resource resource1)
    {
	byte buffer[] = resource.bytes;
	Resource resource2 = new Resource(resource1.bytes, 0);
	CityRules.copyBytes(buffer, resource2);
	return resource2;
    }

    public static int getLength(Resource resource)
    {
	if (resource.mode != 0)
	{
	    int length;
	    if (resource.values == null)
		length = 0;
	    else
		length = resource.values.length;
	    return length;
	} else
	{
	    return resource.bytes.length;
	}
    }

    public static void quitApp(simcitymetropolis
	    simCityMetropolis)
    {
	// quitting is set before teardown, and the platform request is made before notifyDestroyed, so
	// the link is opened while the MIDlet is still alive.
	simCityMetropolis.quitting = true;
	checkTrigger(root);
	shutdown(getSettings());
	System.gc();
	if (simCityMetropolis.hasUrl)
	    try
	{
		((MIDlet) simCityMetropolis).platformRequest(simCityMetropolis.url);
	    } catch (Exception e)
	{
	}
	((MIDlet) simCityMetropolis).notifyDestroyed();
	return;
    }

    public static int formatInt(byte[] scratchPad,
	    int value)
    {
	boolean negative = false;
	if (value < 0)
	{
	    negative = true;
	    // Negation leaves Integer.MIN_VALUE unchanged.
	    value = -value;
	}
	// Digits are written backwards from index 14, with a 0 terminator at index 15, so the text
	// starts at the returned position. For -305 it writes '3','0','5' into indexes 12..14, puts
	// '-' at 11 and returns 11. The buffer must hold at least 16 bytes. Integer.MIN_VALUE stays
	// negative after negation, so value % 10 gives negative digits.
	int pos = 15;
	scratchPad[pos] = 0;
	do
	{
	    pos--;
	    // 48 is '0', so each byte is an ASCII digit.
	    scratchPad[pos] = (byte) (48 + value % 10);
	    value /= 10;
	} while (value != 0);
	if (negative)
	{
	    pos--;
	    scratchPad[pos] = 45;
	}
	return pos;
    }

    public static void ensureCapacity(Resource resource,
	    int size)
    {
	int currentLength = getLength(resource);
	// Each entry takes three ints, so for a given size the capacity becomes at least size * 3. It
	// never shrinks below the current length.
	int previousLength = size * 3;
	if (currentLength <= previousLength)
	    currentLength = previousLength;
	CityRules.resize(currentLength, resource);
	resource.length = currentLength;
	return;
    }

    public static void setValue(Resource resource, int index,
	    int value)
    {
	// Entries are three ints wide, and the value sits in the second of them.
	resource.values[index * 3 + 1] = value;
	return;
    }

    private static short getPos(Node node)
    {
	if (node.kind != 68)
	    return node.active;
	else
	    return node.flag;
    }

    public static int centerX(Node node)
    {
	return node.counters[2] - node.counters[0] / 2;
    }

    private static void drawChildren(Surface surface, Node node)
    {
	for (Node child = (Node) node.slots[3]; child != null; child = (Node) child.slots[0])
	    if (isSelected(child))
		CityRules.paintClipped(surface, child);

	return;
    }

    public static int getWidth(Node node)
    {
	return node.counters[1] << 0;
    }

    public static boolean isInRootChain(Node node)
    {
	return CityRules.isInChain(
		(Node) CityRules.getRoot().slots[4], node);
    }

    public static void resetItem(Viewport viewport)
    {
	if (viewport.type != 2)
	{
	    viewport.zoom = 0;
	} else
	{
	    setSlot((byte) 0, viewport);
	    if (viewport.child != null)
		runCommand((byte) 4, viewport.child);
	}
	return;
    }

    public static boolean isAvailable(Cell cell)
    {
	if (cell.count == 0 && !isLocked(cell))
	    return true;
	else
	    return false;
    }

    private static byte getRank(Cell cell)
    {
	return (byte) CityRules.scaleValue(
		cell.value, 18, cell.index);
    }

    public static boolean canBuild(Block block)
    {
	if (block.level != 0)
	    return isValid(block);
	if (isValid(block) && block.next != null
		&& isLocked(block.next))
	    return true;
	else
	    return false;
    }

    public static void setBit(int bit, boolean flag, int[] bits)
    {
	// Bit n is stored in word n / 32 at position n % 32. Bit 37, for example, is bit 5 of bits[1].
	int j = bit >> 5;
	int k = bit & 0x1f;
	if (flag)
	    bits[j] |= (1 << k);
	else
	    bits[j] &= ~(1 << k);
	return;
    }

    public static void initPanel(Node node)
    {
	CityRules.activate(node);
	node.states[4] = -1;
	Node node1 = new Node(130);
	node.slots[5] = node1;

	return;
    }

    public static Node getChild(int count, Node node)
    {
	Node child = (Node) node.slots[3];
	// This does not stop at the end of the list, so count must be less than the number of
	// children.
	for (int j = 0; j < count; j++)
	    child = (Node) child.slots[0];

	return child;
    }

    public static void closeContent(Node node)
    {
	CityRules.applyOpcode((Item) ((Node) node.slots[3])
		.slots[3]);
	return;
    }

    public static int getParentWidth(Node node)
    {
	return ((Node) node.slots[2]).counters[1];
    }

    public static short countChildren(Node node)
    {
	short count = 0;
	for (Node child = (Node) node.slots[3]; child != null; child = (Node) child.slots[0])
	    count++;

	return count;
    }

    public static int getIndexOffset(int offset, Node node)
    {
	// A row value of 3 is treated as 2, so the offset grows by at most 6.
	int row = node.counters[0] != 3 ? node.counters[0] : 2;
	return offset + 3 * row;
    }

    public static void copyBytes(byte dest[], byte src[],
	    int destPos, int srcPos, int count)
    {
	for (int i = 0; i < count; i++)
	{
	    dest[destPos + i] = src[srcPos + i];
	    if (src[srcPos + i] == 0)
		return;
	}

	return;
    }

    public static void refreshList(Node node)
    {
	initLinks(node);
	if (node.counters[6] > 0)
	    pushFront((Node) node.slots[1]);
	return;
    }

    public static void attachEffect(byte b,
	    Cell cell, Node node)
    {
	Command command = new Command(node, b, cell, 0);
	node.slots[13] = command;
	CityRules.addItem((Command) node.slots[13], node);
	return;
    }

    public static void openWindow(Node node)
    {
	bindChild(node);
	new Node((Node) CityRules.getBoundsNode(node).slots[5], 122);
	return;
    }

    private static boolean hasChild(Node node)
    {
	if ((Node) node.slots[5] != null
		&& isPure((Node) node.slots[5]))
	    return true;
	else
	    return false;
    }

    public static boolean hasFlagA(byte b,
	    Node node)
    {
	if (!matchesCode(b, (byte) 2, node)
		&& !matchesCode(b, (byte) 5, node))
	    return false;
	else
	    return true;
    }

    public static boolean hasFlagB(byte b,
	    Node node)
    {
	if (!matchesCode(b, (byte) 1, node)
		&& !matchesCode(b, (byte) 4, node))
	    return false;
	else
	    return true;
    }

    public static int remapIndex(int index, Node node)
    {
	if (((short[]) node.slots[7])[index] != 0)
	    index = ((short[]) node.slots[7])[index];
	return index;
    }

    private static boolean isCellOk(int x, int y,
	    Node node)
    {
	Cell cell = findItem(x, y, node);
	if (cell != null && isPrimary(cell)
		&& CityRules.isSpecial(getKind(cell)))
	    return true;
	else
	    return false;
    }

    public static int getSize(Palette board)
    {
	if (board.count != 0)
	    return 2;
	else
	    return pickVariant(board) + 2;
    }

    public static boolean hasChildAt(Group g)
    {
	if ((Surface) g.node.slots[3] != null)
	    return true;
	else
	    return false;
    }

    public static int lowerBound(Resource resource, int i)
    {
		int j;
		// This has no bound check. values must hold an element >= i, or the scan runs off the end
		// of the array.
		for (j = 0; resource.values[j] < i; j++)
		;
	return j;
    }

    public static Node getCurrentTop()
    {
	return (Node) CityRules.getStack(CityRules.getActiveRoot()).slots[2];
    }

    public static Node getCurrentView()
    {
	return (Node) CityRules.getParentNode(CityRules.getActiveRoot()).slots[6];
    }

    public static boolean hasAttr(int i, int j, Node node)
    {
	if ((getCell(i, j, node) & 0x2000) != 0)
	    return true;
	else
	    return false;
    }

    public static boolean isSet(int i, int j, Node node)
    {
	// The grid is stored row by row, 141 cells wide, so cell (i, j) is at i + 141 * j. For
	// example, (3, 2) is at 285. Nothing checks i against the width.
	return isBitSet(i + 141 * j, (int[]) node.slots[3]);
    }

    public static void initSprite(Node node)
    {
	CityRules.activate(node);
	node.states[4] = -1;
	node.states[8] = 1;
	return;
    }

    public static short getCell(int i, int j, Node node)
    {
	// The cell word uses its top bits as flags: 0x8000 is tested by isFlagged, 0x4000 by
	// isCellMarked and 0x2000 by hasAttr.
	return ((short[]) node.slots[4])[i + 141 * j];
    }

    public static boolean isFlagged(int i, int j, Node node)
    {
	if ((getCell(i, j, node) & 0x8000) != 0)
	    return true;
	else
	    return false;
    }

    public static boolean isCellMarked(int i, int j, Node node)
    {
	if ((getCell(i, j, node) & 0x4000) != 0)
	    return true;
	else
	    return false;
    }

    private static boolean isActiveReady(Node node)
    {
	if (areChildrenBuilt(node)
		&& (node.active == 0 || isNeighbourLinked(CityRules.getActiveNode())))
	    return true;
	else
	    return false;
    }

    public static byte getLevel(Cell cell)
    {
	int j;
	if (5 <= CityRules.rateOf(cell.value, cell.index))
	    j = 1;
	else
	    j = 0;
	return (byte) j;
    }

    public static int getBaseValue(Palette board)
    {
	if (board.count != 0)
	    return CityRules.lookupValue(-2139094871, board.code);
	else
	    return CityRules.lookupValue(-2137620302, board.code);
    }

    public static Palette getActiveSession()
    {
	return CityRules.getSession(CityRules.getFirstChild(CityRules.getActiveRoot())).board;
    }

    private static boolean isValid(Block block)
    {
	if (block.parent != null
		&& isPure(block.parent)
		&& (block.link == null || hasChildAt(block.link)))
	    return true;
	else
	    return false;
    }

    private static void addDelta(short s, short s1, Surface surface)
    {
	surface.x += s;
	surface.y += s1;
	return;
    }

    private static int findIndex(short s1, Node node)
    {
	for (int j = 0; j < 5; j++)
	    if (s1 == ((short[]) node.slots[0])[j])
		return j;

	return -1;
    }

    public static void setText(Resource resource, Node node)
    {
	node.counters[0] = 1;
	node.slots[2] = resource;
	CityRules.buildChildren(node);
	return;
    }

    public static void sendEvent(Surface surface,
	    int frame, int x, int y, Node node)
    {
	((Surface) node.slots[3]).draw(frame, surface, (short) x,
		(short) y, (short) 0, (short) 0, false, false);
	surface.flush();
	return;
    }

    public static void attachViewWith(Node node,
	    Surface table, Node node1)
    {
	CityRules.activate(node1);
	node1.slots[3] = table;
	attachChild(node, node1);
	refreshNode(node1);
	return;
    }

    public static Resource loadResource(Node node, byte id)
    {
	return CityRules.readResource(node, id, 1);
    }

    public static Palette getActivePalette()
    {
	return getPalette((Node) CityRules.getActiveRoot().slots[4]);
    }

    public static void drawIfVisible(Surface target, Surface source,
	    int frame, int x, int y, Node node)
    {
	if (overlapsRect((Surface) source, frame, node, x, y))
	{
	    source.blit(frame, target, (short) x, (short) y);
	    target.flush();
	}
	return;
    }

    public static void setLabelText(Surface surface, byte[] text, Resource label)
    {
	fillLabel(surface.textData, text, label);
	label.bytes = null;
	return;
    }

    private static int getSizeAttribute(Node node)
    {
	int attribute;
	if (isExpanded(node))
	    attribute = 21;
	else
	    attribute = 19;
	return CityRules.getAttribute(attribute, node);
    }

    private static boolean isBinaryFlag(Node node)
    {
	// The flag is cut to its low byte before the test, so 256 counts as 0.
	if ((byte) node.flag != 1 && (byte) node.flag != 0)
	    return false;
	else
	    return true;
    }

    // Writes the value high byte first.
    public static void writeShort(short value, Node node)
    {
	CityRules.writeByte((byte) (value >> 8), node);
	CityRules.writeByte((byte) (value & 0xff), node);
	return;
    }

    public static short getRight(Node node)
    {
	// The rectangle is inclusive, so a width of 10 starting at x = 0 ends at x = 9.
	return (short) (node.states[0] + node.states[2] - 1);
    }

    public static void setOffset(short s1, short s2, Node node)
    {
	node.states[5] = s1;
	node.states[6] = s2;
	computeBounds(node);
	return;
    }

    public static void pushFront(Node node)
    {
	CityRules.moveToFront(node, (Node) CityRules.getRoot().slots[6]);
	return;
    }

    public static void attachToRoot(Node node)
    {
	attachTo(node, (Node) CityRules.getRoot().slots[6]);
	return;
    }

    public static byte getKind(Cell cell)
    {
	if (cell.type != 2)
	    return cell.value;
	else
	    return cell.value;
    }

    // Shifts the zero-terminated text left by count bytes, starting at start.
    public static void removeBytes(int start, int count, Resource resource)
    {
	// The loop copies the terminating 0 as well and stops after it, so bytes past the end of the
	// text are left untouched. The text must end in a 0 within the array; with start 2 and count
	// 3, "abcdefg\0" becomes "abfg\0".
	do
	{
	    resource.bytes[start] = resource.bytes[start + count];
	} while (resource.bytes[start++] != 0);
	return;
    }

    public static short getBottom(Node node)
    {
	// As in getRight, the last row is y + height - 1, with active holding the height.
	return (short) (node.states[1] + node.active - 1);
    }

    public static void setEnabledFlag(boolean flag, Node node)
    {
	int value;
	if (flag)
	    value = 1;
	else
	    value = 0;
	CityRules.sendMessage(node, -128, value, node);
	return;
    }

    public static int getChildValue(byte b, Node node)
    {
	return CityRules.getClampedValue(b, (Node) node.slots[3]);
    }

    private static Node getEntry(int key, Node node)
    {
	// Only the low 15 bits of key select the entry.
	return ((Node[]) node.slots[1])[extractBits(key, 32767, 0)];
    }

    private static void applyText(Resource resource, Node node)
    {
	CityRules.setLabel(resource, node);
	CityRules.setVisible(true, (Node) node.slots[28]);
	return;
    }

    public static void setSlot(byte zoom, Viewport viewport)
    {
	viewport.zoom = zoom;
	viewport.elapsed = 0;
	viewport.startX = viewport.scrollX;
	viewport.startY = viewport.scrollY;
	return;
    }

    public static void resetCommand(Command command)
    {
	if (command.kind != 0)
	{
	    CityRules.setEnabledState(false, 0, command);
	    return;
	}
	setMode(false, command);
	command.state = 3;
	return;
    }

    public static Resource toBytes(String text)
    {
	byte[] bytes = text.getBytes();
	Resource resource = new Resource(0);
	CityRules.appendRange(bytes, 0, bytes.length, resource);
	return resource;
    }

    public static int getStageGroup(Node node)
    {
	int group;
	switch (CityRules.getStage(node))
	{
	case 3:
	case 4:
	case 5:
	    group = 3;
	    break;

	case 6:
	case 7:
	case 8:
	    group = 6;
	    break;

	default:
	    group = 0;
	    break;
	}
	return group;
    }

    public static void updateDemand(Node node)
    {
	CityRules.applyValue(getDemand(node), (Node) node.slots[18]);
	return;
    }

    public static void clearNodes(Node[] nodes, int count, Node node)
    {
	for (int j = 0; j < count; j++)
	{
	    if (nodes[j] != null)
	    {
		disposeNode(nodes[j]);
		nodes[j] = null;
	    }
	}
	return;
    }

    public static int getCodeAttribute(byte b, Node node)
    {
	return CityRules.getAttribute(CityRules.codeOf(b), node);
    }

    public static int getLimit(byte b, Node node)
    {
	return CityRules.scaleValue(b, 6, node);
    }

    public static boolean matchesCode(byte b, byte code, Node node)
    {
	if ((byte) CityRules.scaleValue(b, 0, node) == code)
	    return true;
	else
	    return false;
    }

    public static boolean isPrimary(Cell cell)
    {
	if (cell.type != 1)
	    return false;
	else
	    return true;
    }

    public static void resetBlock(Block block)
    {
	if (block.level != 0)
	{
	    CityRules.clearBlock(block);
	    return;
	}
	CityRules.clearBlock(block);
	block.next = CityRules.createItem(2818134);
	return;
    }

    public static int getGroupOffset(Group group)
    {
	if (group.mode != 1)
	    return 0;
	else
	    return -2;
    }

    private static int indexOf(int value, Resource resource)
    {
	for (int j = 0; j < resource.length; j++)
	    if (resource.values[j] == value)
		return j;

	return -1;
    }

    public static boolean isOverCapacity(Node node)
    {
	if (CityRules.getPopulation(node) > CityRules.getCapacity(node))
	    return true;
	else
	    return false;
    }

    public static boolean hasSpecialItem(Node node)
    {
	byte type = getItemType((Item) node.slots[3]);
	if (type != 5 && type != 19)
	    return false;
	else
	    return true;
    }

    public static void disposeBlock(Block block)
    {
	block.content = null;
	if (block.parent != null)
	{
	    disposeNode(block.parent);
	    block.parent = null;
	}
	CityRules.releaseBlock(block);
	return;
    }

    public static boolean isSpecialType(Item item)
    {
	switch (item.kind)
	{
	case 2:
	case 3:
	case 4:
	case 6:
	case 7:
	case 8:
	case 10:
	case 16:
	case 22:
	case 24:
	case 25:
	case 29:
	    return true;

	default:
	    return false;
	}
    }

    public static boolean isCommandDone(Command command)
    {
	if (CityRules.isRegistered(command) && command.isFinished())
	    return true;
	else
	    return false;
    }

    public static Resource appendBytes(byte b)
    {
	byte bytes[] = new byte[2];
	bytes[0] = b;
	bytes[1] = 0;
	return new Resource(bytes, 0);
    }

    public static short randomRange(short s1, short s2)
    {
	// The result is in [s1, s2] inclusive, provided nextRandom(true) is non-negative. For s1 = 2
	// and s2 = 5 it is 2 + r % 4.
	if (s2 != s1)
	    return (short) (s1 + nextRandom(true)
		    % (s2 - s1 + 1));
	else
	    return s1;
    }

    public static int offsetFor(int type, byte b)
    {
	int j;
	// Each type has its own base subtracted from b: 31 for type 0, 39 for type 1 and 34 for any
	// other type.
	if (type == 0)
	    j = b - 31;
	else if (type == 1)
	    j = b - 39;
	else
	    j = b - 34;
	return j;
    }

    public static boolean isBitSet(int bit, int[] bits)
    {
	// This uses the same word and bit layout as setBit.
	if ((bits[bit >> 5] & (1 << (bit & 0x1f))) != 0)
	    return true;
	else
	    return false;
    }

    public static Node getChildOf(int index, Node nodes[])
    {
	return CityRules.getChildFrom(index, nodes[0]);
    }

    public static void setThreshold(byte b, Node node)
    {
	node.states[10] = b;
	return;
    }

    public static boolean hasMask(int mask, Node node)
    {
	if ((node.counters[5] & mask) != 0)
	    return true;
	else
	    return false;
    }

    public static void setPrev(Node node, Node node2)
    {
	node2.slots[6] = node;
	return;
    }

    public static void setOwner(Node node, Node node2)
    {
	node2.slots[4] = node;
	return;
    }

    public static void setTarget(Node node, Node node2)
    {
	node2.slots[7] = node;
	return;
    }

    public static void setTable(short table[], Node node)
    {
	node.slots[2] = table;
	return;
    }

    public static void setDepth(int depth, Node node)
    {
	node.counters[4] = depth;
	return;
    }

    public static Block getData(Node node)
    {
	return (Block) node.slots[1];
    }

    public static int extractBits(int i, int mask, int shift)
    {
	// The shift is unsigned, so a mask with the sign bit set still yields a non-negative field.
	return (i & mask) >>> shift;
    }

    public static void setCounter(int x, int y, Node node)
    {
	initChildren(x, y, node);
	node.counters[5] = 2;
	return;
    }

    public static void allocBuffer(Node node)
    {
	node.slots[1] = new int[12];
	return;
    }

    public static int getScore(byte b, Node node)
    {
	// This scales a value out of 200 to a percentage; for example, 150 gives 75.
	return (100 * CityRules.getClampedValue(b, node)) / 200;
    }

    public static boolean hasValue(Node node)
    {
	return node.flag != 0;
    }

    public static int getTimer(Node node)
    {
	return node.counters[4];
    }

    public static int getOffsetX(Viewport viewport)
    {
	// scrollX and scrollY are 16.16 fixed point, and this keeps the whole-pixel part. For example,
	// 0x00030000 gives 3.
	return viewport.scrollX >> 16;
    }

    public static int getOffsetY(Viewport viewport)
    {
	return viewport.scrollY >> 16;
    }

    public static boolean isOpen(Cell cell)
    {
	return CityRules.isOpenAt(cell.value, cell.index);
    }

    public static boolean isLocked(Cell cell)
    {
	return isAnyValid(cell.value, cell.index);
    }

    public static short[] makePair(short s1, short s2)
    {
	short pair[] = new short[2];
	pair[0] = s1;
	pair[1] = s2;
	return pair;
    }

    public static int mergeBits(int value, int bits, int mask, int shift)
    {
	// bits is shifted but not masked, so any bits wider than mask spill into neighbouring fields.
	return (value & ~mask) | (bits << shift);
    }

    public static void setAt(Node nodes[], int index,
	    int value)
    {
	assignValue(value, nodes[index]);
	return;
    }

    public static int getCount(Node node)
    {
	return node.flag;
    }

    private static Resource appendCaturi(Resource resource)
    {
	Resource resource1 = toBytes("MG_CATURI_");
	return CityRules.duplicate(resource, resource1);
    }

    public static int mapCode(int code)
    {
	switch (code)
	{
	case -75: 
	    return 11;

	case -71: 
	    return 5;

	case -70: 
	    return 9;

	case -68: 
	    return 6;

	case -84: 
	    return 7;
	}
	// Codes not listed here map to 1.
	return 1;
    }

    private static Resource appendBuyUri(Resource resource)
    {
	Resource resource1 = toBytes("MG_BUYURI_");
	return CityRules.duplicate(resource, resource1);
    }


}
