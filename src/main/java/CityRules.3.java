import javax.microedition.lcdui.Image;

public final class CityRules {

    /**
     * Fills in and lays out the widgets of a screen node according to its kind (119, 90, 188, 56);
     * any other kind only gets its bars updated. Each handled case returns itself, so the trailing
     * updateBars call runs only for unhandled kinds.
     */
    public static void generateCode(Node node) {
        switch (node.kind) {
            case 119: {
                byte stage;
                // The stage comes from the current node's first child only when its info type code
                // is 27. Otherwise stage stays -1 and the preview widget is hidden instead of laid
                // out.
                if (CityRules.getInfo(CityRules.getFirstChild(CityRules.getCity())).kind != 27) {
                    stage = -1;
                } else {
                    stage = (byte) ((Node) CityRules.getFirstChild(CityRules.getCity()).slots[0]).active;
                }
                if (stage != -1) {
                    short x = CityRules.getX((Node) node.slots[19]);
                    short y = CityRules.getY((Node) node.slots[19]);
                    short width = CityRules.getWidth((Node) node.slots[19]);
                    // Horizontal offset that centres slot 27 within slot 28, e.g. widths 100 and
                    // 60 give left = 20.
                    short left = (short) ((CityRules.getWidth((Node) node.slots[28]) - CityRules.getWidth((Node) node.slots[27])) / 2);
                    short rowHeight = CityRules.getShortValue((Node) node.slots[21]);
                    // The list starts 4 pixels below the bottom of slot 27, measured from the
                    // list's original y.
                    short top = (short) (y + CityRules.getHeight((Node) node.slots[27]) + 4);
                    int used = top - y;
                    setPosition(x, top, (Node) node.slots[19]);
                    // whole rows that still fit into the 112 pixel area
                    short height = (short) ((112 - used) / rowHeight * rowHeight);
                    CityRules.setStateValues(width, height, (Node) node.slots[19]);
                    CityRules.setStateValues(width, height, ((Node) node.slots[21]).getParent());
                    layoutPair((Node) node.slots[28], (Node) node.slots[27]);
                    setPosition(left, y, (Node) node.slots[27]);
                    // A new preview node replaces whatever was held in slot 25 before it is
                    // executed.
                    Node preview = new Node((Node) node.slots[27], (Surface) node.slots[24], 64);
                    node.slots[25] = preview;
                    ((Node) node.slots[25]).execute();
                    Node sprite = (Node) node.slots[26];
                    int frame;
                    // Stages 10 and 11 map to sprite frames 13 and 14. Every other stage is used
                    // as the frame number directly.
                    if (stage == 10) {
                        frame = 13;
                    } else if (stage == 11) {
                        frame = 14;
                    } else {
                        frame = stage;
                    }
                    loadSprite(frame, sprite);
                    CityRules.setActive(true, (Node) node.slots[27]);
                } else {
                    CityRules.setActive(false, (Node) node.slots[27]);
                }
                refreshLayout((Node) node.slots[19]);
                CityRules.updateBars(node);
                return;
            }
            case 90: {
                Palette board = getActiveSession();
                // The stage is read from counter 2 of slot 20 and selected on the current node
                // before the offset and resources below are looked up. Those lookups depend on the
                // selected stage.
                byte stage = (byte) ((Node) node.slots[20]).counters[2];
                CityRules.selectStage(stage, CityRules.getCity());
                Node costLabel = (Node) node.slots[22];
                // The cost label shows the negated board offset.
                CityRules.setText(CityRules.setValue(-CityRules.getOffset(board)), costLabel);
                Resource resource;
                // Stages 2 and up use the fixed resource 11 from slot 7. Lower stages pick a
                // variant from slot 18, and pickVariant's result is shifted by one to form the
                // lookup id.
                if (stage >= 2) {
                    resource = (Resource) CityRules.getEntry(11, (Node) ((Node) node.slots[7]).slots[0]);
                } else {
                    Node variants = (Node) ((Node) node.slots[18]).slots[0];
                    resource = (Resource) CityRules.getEntry(pickVariant(board) + 1, variants);
                }
                Node titleLabel = (Node) node.slots[23];
                CityRules.setText(new Resource(resource, 0), titleLabel);
                CityRules.setStateValues(CityRules.getWidth((Node) node.slots[19]), CityRules.getHeight(titleLabel), titleLabel);
                Node container = (Node) node.slots[15];
                CityRules.attachNode(titleLabel.getParent(), (Node) node.slots[19], container);
                refreshLayout((Node) node.slots[19]);
                // The flag on slot 14 is set recursively from whether the laid-out list in slot 19
                // exceeds its capacity. It must run after refreshLayout so that it sees the new
                // size.
                setFlagRecursive(isOverCapacity((Node) node.slots[19]), (Node) node.slots[14]);
                Node buyButton = (Node) node.slots[21];
                boolean active;
                // The buy button is active only when state 10 of the selected child is zero.
                if ((byte) CityRules.getChildAt(((Node) node.slots[20]).counters[2], (Node) node.slots[20]).states[10] == 0) {
                    active = true;
                } else {
                    active = false;
                }
                CityRules.setActive(active, buyButton);
                CityRules.applyPending((Node) node.slots[14]);
                return;
            }
            case 188: {
                Node toggle = (Node) node.slots[6];
                boolean active;
                // The toggle's active state is the inverse of canUse for the slot in counter 7.
                if (CityRules.canUse(node.counters[7], node)) {
                    active = false;
                } else {
                    active = true;
                }
                toggle.setEnabled(active);
                CityRules.setText(((Resource[]) node.slots[16])[node.counters[7]], (Node) node.slots[20]);
                int slot = node.counters[7];
                int value = ((int[]) ((Node) ((Node) CityRules.getRoot().slots[10]).slots[16]).slots[0])[slot];
                Node valueLabel = (Node) node.slots[21];
                Resource text;
                // A stored value of -1 is shown as 0.
                if (value != -1) {
                    text = new Resource(value, 0);
                } else {
                    text = new Resource(0, 0);
                }
                CityRules.setText(text, valueLabel);
                Node list = (Node) node.slots[26];
                short width = CityRules.getWidth((Node) node.slots[26]);
                Node items = (Node) node.slots[26];
                // The list height is set to the text height of its last child plus one. This
                // assumes the list has at least one child; with none, the index passed to getChild
                // is -1.
                CityRules.setStateValues(width, (short) (getTextHeight(getChild(countChildren((Node) node.slots[26]) - 1, items)) + 1), list);
                Node container = (Node) node.slots[12];
                CityRules.attachNode(((Node) node.slots[26]).getParent(), (Node) node.slots[18], container);
                refreshLayout((Node) node.slots[18]);
                setFlagRecursive(isOverCapacity((Node) node.slots[18]), (Node) node.slots[19]);
                return;
            }
            case 56: {
                Node selected = currentEntry();
                Node other = currentEntry();
                int amount = CityRules.getAmount(other);
                Resource text = new Resource(0);
                int textIndex = 2;
                boolean upgraded = CityRules.isUpgraded(currentEntry());
                // Maps the entry category to one of the texts in slot 24 (indices 0 to 6).
                // Categories 10, 13, 17 and 16 choose between two texts depending on whether the
                // entry is upgraded. Unknown categories keep the default index 2.
                switch (getCategory(CityRules.getInfo(CityRules.getFirstChild(CityRules.getCity())))) {
                    case 10:
                    case 13:
                    case 17:
                        if (upgraded) {
                            textIndex = 3;
                            break;
                        }
                        textIndex = 2;
                        break;
                    case 11:
                        textIndex = 0;
                        break;
                    case 12:
                        textIndex = 6;
                        break;
                    case 14:
                        textIndex = 5;
                        break;
                    case 15:
                        textIndex = 1;
                        break;
                    case 16:
                        if (upgraded) {
                            textIndex = 4;
                            break;
                        }
                        textIndex = 6;
                        break;
                    default:
                        break;
                }
                CityRules.appendResource(((Resource[]) node.slots[24])[textIndex], text);
                // fill the '%' placeholders of the chosen text
                switch (textIndex) {
                    case 0:
                        appendNumber(text, (byte) 37, amount);
                        break;
                    case 1:
                        appendNumber(text, (byte) 37, CityRules.getStat(8, other));
                        break;
                    case 2:
                    case 6:
                        appendNumber(text, (byte) 37, CityRules.getFirstChild(CityRules.getCity()).counters[2] + 1);
                        appendNumber(text, (byte) 37, amount);
                        break;
                    default:
                        break;
                }
                Node description = (Node) node.slots[14];
                appendText(new Resource(text, 0), description);
                // All 12 icon slots are hidden first; only the rows laid out below are shown
                // again.
                for (int i = 0; i < 12; i++) {
                    CityRules.setActive(false, ((Node[]) node.slots[33])[i]);
                }
                int row = 0;
                // Section order matters: 5 to 9 come first, then 0 to 4 without 3, and section 3
                // is laid out last. Its returned row becomes the anchor for the entry line.
                for (int section = 5; section <= 9; section++) {
                    row = CityRules.layoutSection((byte) section, row, node);
                }
                for (int section = 0; section <= 4; section++) {
                    byte sectionId = (byte) section;
                    if (sectionId != 3) {
                        row = CityRules.layoutSection(sectionId, row, node);
                    }
                }
                int lastRow = CityRules.layoutSection((byte) 3, row, node);
                int rows = lastRow;
                if (isAvailable(selected)) {
                    int entryIndex = getEntryIndex(selected);
                    int quantity = CityRules.getQuantity(selected);
                    byte entryId = (byte) entryIndex;
                    Node entry = currentEntry();
                    // Icon slots are offset by 8 from the row index. The value must stay below 12,
                    // the number of slots cleared above, so lastRow can be at most 3.
                    int iconRow = lastRow + 8;
                    CityRules.setActive(true, ((Node[]) node.slots[33])[iconRow]);
                    boolean flagged = hasFlag((byte) 11, entry);
                    int frame;
                    // Frame choice: an owned entry gets 1 if flagged, otherwise 2. An unowned,
                    // flagged entry gets 1. An unowned, unflagged entry gets 4 if the owner has
                    // option 11, 3 if flag 11 is queued, otherwise 0.
                    if (isOwned(entry)) {
                        if (flagged) {
                            frame = 1;
                        } else {
                            frame = 2;
                        }
                    } else {
                        frame = 1;
                        if (!flagged) {
                            Node owner = CityRules.getOwner(CityRules.getCity());
                            if (CityRules.hasOption((byte) 11, owner)) {
                                frame = 4;
                            } else if (hasQueuedFlag((byte) 11, owner)) {
                                frame = 3;
                            } else {
                                frame = 0;
                            }
                        }
                    }
                    loadSprite(frame, ((Node[]) node.slots[20])[iconRow]);
                    Resource label = CityRules.getLabel((Node) node.slots[25], entryId);
                    Resource line = new Resource(0);
                    CityRules.appendResource((Resource) node.slots[22], line);
                    CityRules.appendResource(new Resource(quantity, 0), line);
                    CityRules.appendResource((Resource) node.slots[21], line);
                    CityRules.appendResource(label, line);
                    Node rowNode = ((Node[]) node.slots[28])[lastRow];
                    CityRules.setText(line, rowNode);
                    Node linked = (Node) node.slots[27];
                    Node parent = rowNode.getParent();
                    fitToContent(rowNode);
                    // The row is linked to its parent only when its fitted width overflows the
                    // parent. When the row fits, the link is cleared to null.
                    if (CityRules.getWidth(rowNode) <= CityRules.getWidth(parent)) {
                        CityRules.setLinkedNode((Node) null, linked);
                    } else {
                        CityRules.setLinkedNode(parent, linked);
                    }
                    rows = lastRow + 1;
                }
                if (CityRules.hasExtra(selected)) {
                    showSlot(rows, (byte) 10, node);
                    rows++;
                }
                // Each row is 39 pixels tall inside a fixed width of 147. For example, 4 rows give
                // a height of 156.
                CityRules.setStateValues((short) 147, (short) (rows * 39), (Node) node.slots[30]);
                CityRules.attachNode((Node) node.slots[31], (Node) node.slots[26], (Node) node.slots[15]);
                refreshLayout((Node) node.slots[26]);
                setFlagRecursive(isOverCapacity((Node) node.slots[26]), (Node) node.slots[14]);
                return;
            }
        }
        CityRules.updateBars(node);
    }

    /**
     * Recursive readiness check over the node tree. Most kinds require their sub-nodes to be
     * non-null and pure. Kind 18 needs only one of its two children to be pure. Kinds 32, 136 and
     * 190 are always pure. Kind 35 treats a missing slot 2 as pure.
     */
    public static boolean isPure(Node node) {
        switch (node.kind) {
            case 1:
            case 4:
            case 61:
            case 152:
            case 185:
                return (Node) node.slots[0] != null && isPure((Node) node.slots[0]);
            case 7:
            case 41:
            case 100:
            case 103:
            case 119:
            case 128:
            case 132:
            case 149:
            case 157:
            case 181:
                return allChildrenValid(node);
            case 18:
                return isPure((Node) node.slots[0]) || isPure((Node) node.slots[1]);
            case 32:
            case 136:
            case 190:
                return true;
            case 35:
                return (Node) node.slots[2] == null || isPure((Node) node.slots[2]);
            case 36:
                return (Node) node.slots[3] != null && isPure((Node) node.slots[3]);
            case 49:
                return hasChild(node) && isPure((Node) node.slots[8]) && isPure((Node) node.slots[6])
                        && isPure((Node) node.slots[12]) && isPure((Node) node.slots[10]);
            case 56:
                return allChildrenValid(node) && (Node) node.slots[25] != null && isPure((Node) node.slots[25]);
            case 57:
                return (Node) node.slots[1] != null && isPure((Node) node.slots[1]);
            case 69:
                return isNodeActive(node) && (Node) node.slots[11] != null && isPure((Node) node.slots[11]);
            case 71:
                // Kind 71 is pure whenever its first short is non-zero, regardless of slot 1. The
                // && binds tighter than ||.
                return ((short[]) node.slots[4])[0] != 0 || (Node) node.slots[1] != null && isPure((Node) node.slots[1]);
            case 79:
                return areChildrenBuilt(node) && (Node) node.slots[12] != null && isPure((Node) node.slots[12])
                        && isPure((Node) node.slots[13]);
            case 90:
                return allChildrenValid(node) && (Node) node.slots[18] != null && isPure((Node) node.slots[18]);
            case 91:
            case 94:
            case 105:
            case 116:
            case 124:
            case 174:
                return areChildrenBuilt(node);
            case 95:
                return (Node) node.slots[6] != null && isPure((Node) node.slots[6])
                        && (Node) node.slots[5] != null && isPure((Node) node.slots[5]);
            case 99:
                return hasChild(node);
            case 108:
                // Optional slots 0, 1, 3 and 4 may be null, but if present they must be pure. Slot
                // 5 is mandatory.
                if ((Node) node.slots[1] != null && !isPure((Node) node.slots[1]) || (Node) node.slots[0] != null && !isPure((Node) node.slots[0])
                        || (Node) node.slots[5] == null || !isPure((Node) node.slots[5]) || (Node) node.slots[3] != null && !isPure((Node) node.slots[3])
                        || (Node) node.slots[4] != null && !isPure((Node) node.slots[4])) {
                    return false;
                }
                return true;
            case 110:
                // The six optional sub-nodes may be null; any that is present must be pure.
                for (int i = 0; i < 6; i++) {
                    if (((Node[]) node.slots[5])[i] != null && !isPure(((Node[]) node.slots[5])[i])) {
                        return false;
                    }
                }
                return (Node) node.slots[4] != null && isPure((Node) node.slots[4])
                        && (Node) node.slots[3] != null && isPure((Node) node.slots[3]);
            case 111:
            case 118:
            case 151:
            case 187:
                return (Node) node.slots[2] != null && isPure((Node) node.slots[2]);
            case 126:
                for (int i = 0; i < 6; i++) {
                    if (((Node[]) node.slots[24])[i] != null && !isPure(((Node[]) node.slots[24])[i])) {
                        return false;
                    }
                }
                return allChildrenValid(node) && (Node) node.slots[23] != null && isPure((Node) node.slots[23])
                        && (Node) node.slots[22] != null && isPure((Node) node.slots[22]);
            case 129:
                return canBuild((Block) node.slots[1]) && canBuild((Block) node.slots[2]);
            case 130:
                return (Node) node.slots[8] != null && isPure((Node) node.slots[8]);
            case 133:
                return (byte) node.flag == 6;
            case 134:
                return (Node) node.slots[10] != null && isPure((Node) node.slots[10]);
            case 143:
                return hasChild(node) && isPure((Node) node.slots[14]);
            case 150:
            case 155:
                return (Node) node.slots[5] != null && isPure((Node) node.slots[5]);
            case 158:
                if (areChildrenBuilt(node)) {
                    Node child = (Node) node.slots[16];
                    if (child != null && isPure(child) && isPure((Node) node.slots[10]) && ((Node) node.slots[8]).isReady()
                            && CityRules.hasAllSlots((Node) node.slots[9])) {
                        return true;
                    }
                }
                return false;
            case 188:
                return isNodeActive(node) && (Node) CityRules.getCity().slots[5] != null;
            case 193:
                return isPure(CityRules.getOwner(node));
            default:
                return isNodeActive(node);
        }
    }

    /**
     * Prepares node2 on being visited from node according to node2's kind. Cases not handled here
     * only refresh the view.
     */
    public static void visitNode(Node node, Node node2) {
        switch (node2.kind) {
            case 7: {
                linkChildren(node, node2);
                return;
            }
            case 41: {
                // Inside case 41, node2.kind is already 41, so updateColors is always the branch
                // taken.
                if (node2.kind != 100) {
                    updateColors(node2);
                } else {
                    CityRules.updateMeter(node2);
                }
                Node container = (Node) node2.slots[9];
                CityRules.attachNode(((Node) node2.slots[13]).getParent(), (Node) node2.slots[10], container);
                linkChildren(node, node2);
                return;
            }
            case 100: {
                ((Node) node2.slots[10]).states[9] = 13;
                int n = (CityRules.getWidth((Node) node2.slots[10]) - CityRules.getWidth(((Node[]) node2.slots[19])[1])) / 2;
                CityRules.setActive(true, (Node) node2.slots[15]);
                // Vertical layout cursor: each item sits 10 pixels below the previous text bottom.
                // Captions are placed 3 pixels below their item.
                int n2 = getTextHeight((Node) node2.slots[15]) + 1 + 10;
                // Counter 2 gives the item count. It must not exceed the lengths of the arrays in
                // slots 14, 17 and 19.
                for (int slot = 0; slot < node2.counters[2]; ++slot) {
                    ((Node[]) node2.slots[14])[slot] = new Node(((Node[]) node2.slots[19])[slot], (Surface) node2.slots[13], 64);
                    setPosition((short) n, (short) n2, ((Node[]) node2.slots[19])[slot]);
                    CityRules.setActive(true, ((Node[]) node2.slots[19])[slot]);
                    ((Node[]) node2.slots[14])[slot].execute();
                    setPosition((short) 0, (short) (getTextHeight(((Node[]) node2.slots[19])[slot]) + 1 + 3), ((Node[]) node2.slots[17])[slot]);
                    CityRules.setActive(true, ((Node[]) node2.slots[17])[slot]);
                    n2 = getTextHeight(((Node[]) node2.slots[17])[slot]) + 1 + 10;
                }
                // The trailing node goes 13 pixels below the last text, undoing the 10-pixel gap
                // that was already added to the cursor.
                setPosition((short) 0, (short) (n2 - 10 + 13), (Node) node2.slots[16]);
                CityRules.setActive(true, (Node) node2.slots[16]);
                // Inside case 100, the kind is always 100, so updateMeter is the branch that runs.
                if (node2.kind != 100) {
                    updateColors(node2);
                } else {
                    CityRules.updateMeter(node2);
                }
                CityRules.attachNode((Node) node2.slots[18], (Node) node2.slots[10], (Node) node2.slots[9]);
                linkChildren(node, node2);
                return;
            }
            case 126: {
                setParent((Node) node2.slots[34], (Node) node2.slots[10]);
                setParent((Node) node2.slots[37], (Node) node2.slots[11]);
                refreshView(node, node2);
                Node node7 = new Node((Node) CityRules.getEntry(61, (Node) ((Node) node2.slots[7]).slots[0]), 162);
                node2.slots[31] = node7;
                CityRules.setActive(false, (Node) node2.slots[25]);
                Node node9 = (Node) ((Node) node2.slots[26]).slots[1];
                Node node10 = ((Node[]) node9.slots[2])[0];
                Node target = (Node) node2.slots[35];
                CityRules.addChild(target, node10);
                CityRules.addChild(target, ((Node[]) node9.slots[2])[1]);
                for (int i = 0; i < 4; ++i) {
                    ((Node[]) node2.slots[12])[i] = new Node(((Node[]) node2.slots[38])[i], (Surface) node2.slots[9], 64);
                    ((Node[]) node2.slots[12])[i].execute();
                }
                return;
            }
            case 56:
            case 157: {
                refreshView(node, node2);
                generateCode(node2);
                return;
            }
            case 90: {
                setParent((Node) node2.slots[25], (Node) node2.slots[16]);
                // Drops the old resource array before a fresh array of three is built.
                if ((Resource[]) node2.slots[17] != null) {
                    for (int i = 0; i < 3; ++i) {
                        ((Resource[]) node2.slots[17])[i] = null;
                    }
                    node2.slots[17] = null;
                }
                node2.slots[17] = new Resource[3];
                Node node12 = CityRules.getCity();
                Palette board = getActiveSession();
                // Stages 0 and 1 are selected in turn so that each lookup reads that stage's data.
                // Stage 0 is restored below before the view is refreshed and the screen
                // regenerated.
                for (int i = 0; i < 2; ++i) {
                    CityRules.selectStage((byte) i, node12);
                    Node node13 = (Node) ((Node) node2.slots[18]).slots[0];
                    Resource resource = (Resource) CityRules.getEntry(getCount(board), node13);
                    ((Resource[]) node2.slots[17])[i] = new Resource(resource, 0);
                }
                Resource resource = (Resource) CityRules.getEntry(10, (Node) ((Node) node2.slots[7]).slots[0]);
                ((Resource[]) node2.slots[17])[2] = new Resource(resource, 0);
                ((Node) node2.slots[14]).execute();
                Node node14 = (Node) node2.slots[20];
                initSlots((Resource[]) node2.slots[17], 3, node14, -59, (Node) node2.slots[14]);
                for (int i = 0; i < 2; ++i) {
                    CityRules.selectStage((byte) i, node12);
                    boolean affordable;
                    // A stage is unaffordable only when the offset is positive and exceeds counter
                    // 0 of the first child. Such entries get threshold 0.
                    if (CityRules.getFirstChild(CityRules.getCity()).counters[0] < CityRules.getOffset(board) && CityRules.getOffset(board) > 0) {
                        affordable = false;
                    } else {
                        affordable = true;
                    }
                    if (!affordable) {
                        setThreshold((byte) 0, CityRules.getChildAt(i, node14));
                    }
                }
                CityRules.selectIndex(0, false, node14);
                CityRules.selectStage((byte) 0, node12);
                refreshView(node, node2);
                generateCode(node2);
                return;
            }
            case 119:
            case 181: {
                CityRules.layoutChild(node, node2);
                return;
            }
            case 151: {
                node2.slots[0] = node;
                return;
            }
            case 128: {
                refreshView(node, node2);
                // Inside case 128, the kind is never 171, so updateFlags always runs.
                if (node2.kind != 171) {
                    updateFlags(node2);
                    return;
                }
                CityRules.updateView(node2);
                return;
            }
            case 132: {
                CityRules.layoutChild(node, node2);
                ((Node) node2.slots[23]).states[3] = 1;
                ((Node) node2.slots[22]).states[3] = 1;
                // Counter 11 is set to 1500 before the node is pushed to the front.
                node2.counters[11] = 1500;
                pushFront(node2);
                return;
            }
        }
        refreshView(node, node2);
    }
}
