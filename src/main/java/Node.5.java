/**
 * Generic engine node. Its behaviour is selected by {@link #kind}; child nodes and other
 * references are held in {@link #slots}.
 */
public class Node {
    public short flag;
    public int[] counters;
    public short active;
    public short[] states;
    public short kind;
    public Object[] slots;

    /**
     * Brings this node up to date according to kind. Many kinds only refill one slot from
     * ActionHandler.lookupSlot. Others first update the child nodes they depend on, then rebuild
     * their own slots from them.
     */
    public void update() {
        switch (kind) {
            case 1:
                slots[0] = CityRules.lookupSlot(4784274);
                return;

            case 4:
                slots[0] = CityRules.lookupSlot(4882581);
                return;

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
                CityRules.takeMember(this);
                return;

            case 32:
            case 136:
            case 190:
                return;

            case 35:
                if ((Node) slots[2] != null) {
                    ((Node) slots[2]).update();
                }
                return;

            case 36:
                slots[3] = CityRules.lookupSlot(32769);
                return;

            case 40:
                slots[2] = CityRules.lookupSlot(393228);
                return;

            case 49: {
                ((Node) slots[5]).update();
                Node modeNode = (Node) slots[8];
                // The mode is set and the focus node is linked before slots[12] is updated, so
                // that update already sees both.
                CityRules.setMode(CityRules.classifyTarget(CityRules.findTarget(CityRules.getCity())), modeNode);
                Node focusNode = (Node) slots[6];
                CityRules.linkNodes(CityRules.findTarget(CityRules.getCity()), focusNode);
                ((Node) slots[12]).update();
                slots[10] = CityRules.lookupSlot(4718736);
                return;
            }

            case 56: {
                CityRules.takeMember(this);
                int id;
                // Picks one of three ids from the target class. Class 0 and class 2 have their own
                // ids, and every other value shares the default. Cases 79 and 126 use the same
                // mapping.
                switch (CityRules.classifyTarget(CityRules.findTarget(CityRules.getCity()))) {
                    case 0:
                        id = -2140078060;
                        break;
                    case 2:
                        id = -2139750378;
                        break;
                    default:
                        id = -2139914219;
                        break;
                }
                slots[25] = CityRules.lookupSlot(id);
                return;
            }

            case 57:
                // slots[1] is read from the node just stored in slots[0], so the order of these
                // two lines matters. It fails if the lookup returns null.
                slots[0] = CityRules.lookupSlot(CityRules.lookupSlotAt(4063356, counters[1]));
                slots[1] = (Node) ((Node) slots[0]).slots[0];
                return;

            case 61:
                slots[0] = CityRules.lookupSlot(0);
                return;

            case 69:
                CityRules.refreshState(this);
                slots[11] = CityRules.lookupSlot(CityRules.lookupSlotAt(1343529, 1));
                return;

            case 71:
                slots[1] = CityRules.lookupSlot(counters[5]);
                return;

            case 79: {
                CityRules.openWindow(this);
                ((Node) slots[13]).update();
                CityRules.setOwner(this, (Node) slots[13]);
                int id;
                switch (CityRules.classifyTarget(CityRules.findTarget(CityRules.getCity()))) {
                    case 0:
                        id = -2140078060;
                        break;
                    case 2:
                        id = -2139750378;
                        break;
                    default:
                        id = -2139914219;
                        break;
                }
                slots[12] = CityRules.lookupSlot(id);
                return;
            }

            case 90:
                CityRules.takeMember(this);
                slots[18] = CityRules.lookupSlot(CityRules.getBaseValue(CityRules.getActiveSession()));
                return;

            case 91:
            case 94:
            case 105:
            case 116:
            case 174:
                CityRules.bindChild(this);
                return;

            case 95:
                slots[6] = CityRules.lookupSlot(7307487);
                slots[5] = CityRules.lookupSlot(1802295);
                return;

            case 99:
                ((Node) slots[5]).update();
                return;

            // slots[5] is updated without a null check, so this kind needs slots[5] to be set.
            // Slots 0, 4, 1 and 3 may be empty. Children are visited in the order 0, 4, 5, 1, 3.
            case 108:
                // refresh every present child that is not already up to date
                if ((Node) slots[0] != null && !CityRules.isUpToDate((Node) slots[0])) {
                    ((Node) slots[0]).update();
                }
                if ((Node) slots[4] != null && !CityRules.isUpToDate((Node) slots[4])) {
                    ((Node) slots[4]).update();
                }
                if (!CityRules.isUpToDate((Node) slots[5])) {
                    ((Node) slots[5]).update();
                }
                if ((Node) slots[1] != null && !CityRules.isUpToDate((Node) slots[1])) {
                    ((Node) slots[1]).update();
                }
                if ((Node) slots[3] != null && !CityRules.isUpToDate((Node) slots[3])) {
                    ((Node) slots[3]).update();
                }
                // Runs after all children are refreshed. It depends on the root node's slots[10]
                // holding a node with slots[6] set.
                CityRules.setEnabled(true, (Node) ((Node) CityRules.getRoot().slots[10]).slots[6]);
                CityRules.release((Node) slots[2]);
                return;

            case 111:
                slots[2] = CityRules.lookupSlot(5111964);
                return;

            case 117:
                slots[2] = CityRules.lookupSlot(393228);
                return;

            case 118:
                slots[2] = CityRules.lookupSlot(4915350);
                return;

            case 124:
                CityRules.openWindow(this);
                return;

            case 126: {
                CityRules.takeMember(this);
                // The class is read once and used for both switches, so slots[23] and slots[22]
                // always come from the same target class.
                int targetClass = CityRules.classifyTarget(CityRules.findTarget(CityRules.getCity()));
                int id;
                switch (targetClass) {
                    case 0:
                        id = -2140078060;
                        break;
                    case 2:
                        id = -2139750378;
                        break;
                    default:
                        id = -2139914219;
                        break;
                }
                slots[23] = CityRules.lookupSlot(id);
                Node header;
                switch (targetClass) {
                    case 0:
                        header = CityRules.lookupSlot(557073);
                        break;
                    case 2:
                        header = CityRules.lookupSlot(622611);
                        break;
                    default:
                        header = CityRules.lookupSlot(589842);
                        break;
                }
                slots[22] = header;
                return;
            }

            case 129:
                if (!CityRules.isValid((Block) slots[1])) {
                    CityRules.resetBlock((Block) slots[1]);
                }
                if (!CityRules.isValid((Block) slots[2])) {
                    CityRules.resetBlock((Block) slots[2]);
                }
                return;

            case 130:
                slots[8] = CityRules.lookupSlot(4751505);
                return;

            case 134:
                slots[10] = CityRules.lookupSlot(4718736);
                return;

            case 143:
                ((Node) slots[5]).update();
                slots[14] = CityRules.lookupSlot(5144733);
                return;

            case 155:
                slots[5] = CityRules.lookupSlot(1769526);
                return;

            case 158: {
                Node root = CityRules.getRoot();
                Node panel = (Node) CityRules.getCity().slots[6];
                // Panel children are disposed only when slots[5] is present. Slots 1, 7 and 5 are
                // disposed only while panel.active is non-zero, and slots 4 and 2 are disposed
                // either way.
                if ((Node) panel.slots[5] != null) {
                    ((Node) panel.slots[4]).dispose();
                    ((Node) panel.slots[2]).dispose();
                    if (panel.active != 0) {
                        ((Node) panel.slots[1]).dispose();
                        panel.slots[1] = null;
                        ((Node) panel.slots[7]).dispose();
                        panel.slots[7] = null;
                        ((Node) panel.slots[5]).dispose();
                        panel.slots[5] = null;
                    }
                }
                CityRules.pullFront((Node) panel.slots[3]);
                // Clears these slots again so they end up null on every path, including the ones
                // where they were not disposed.
                panel.slots[1] = null;
                panel.slots[7] = null;
                panel.slots[5] = null;
                // Resets the panel state after its children have been torn down.
                panel.states[1] = 0;
                Node control;
                switch (CityRules.classifyTarget(CityRules.findTarget(CityRules.getCity()))) {
                    case 0:
                        control = CityRules.lookupSlot(262152);
                        break;
                    case 2:
                        control = CityRules.lookupSlot(327690);
                        break;
                    default:
                        control = CityRules.lookupSlot(294921);
                        break;
                }
                slots[16] = control;
                // The new control is owned by the root's slots[10].slots[9], so the root must hold
                // that node before this kind updates.
                CityRules.setOwner((Node) slots[16], (Node) ((Node) root.slots[10]).slots[9]);
                ((Node) slots[10]).update();
                Node view = (Node) slots[10];
                CityRules.applyBounds(CityRules.getBounds(root), view);
                CityRules.setOwner(this, (Node) slots[10]);
                ((Node) slots[8]).applyToChild();
                CityRules.openWindow(this);
                return;
            }

            case 185:
                slots[0] = CityRules.lookupSlot(4358277);
                return;

            case 187:
                // created lazily, only once
                if ((Node) slots[2] == null) {
                    Node submit;
                    switch (CityRules.getVariant(this)) {
                        case 0:
                            submit = CityRules.lookupSlot(458766);
                            break;
                        case 2:
                            submit = CityRules.lookupSlot(524304);
                            break;
                        default:
                            submit = CityRules.lookupSlot(491535);
                            break;
                    }
                    slots[2] = submit;
                }
                return;

            case 193:
                CityRules.findTarget(this).update();
                return;

            default:
                CityRules.refreshState(this);
                return;
        }
    }

    /**
     * Passes a key to this node's input handling according to kind. Returns true only when the key
     * was consumed. Kinds other than 39, 158 and 79 never consume a key, and kind 69 returns false
     * even after it runs a soft-key action.
     */
    public boolean applyKey(int key) {
        short currentKind = kind;
        if (currentKind == 39) {
            // the first child handler that accepts the key wins
            for (int index = 0; index < counters[0]; index++) {
                if (((Command[]) slots[0])[index].applyKey(key)) {
                    return true;
                }
            }
            return false;
        }
        if (currentKind == 158) {
            CityRules.refreshCursor(CityRules.boardOf((Node) ((Node) slots[9]).slots[4]));
            // The optional handler in slots[12] gets the key first. slots[17] sees the key only if
            // that handler is absent or declines it. The cursor is refreshed before this and the
            // hover state is updated after it, whichever way the key went.
            boolean handled = ((Command) slots[12] != null && ((Command) slots[12]).applyKey(key))
                    || ((Node) slots[17]).applyKey(key);
            CityRules.updateHover(this);
            return handled;
        }
        if (currentKind == 79) {
            if (((Node) slots[14]).applyKey(key)) {
                return true;
            }
            CityRules.refreshCursor(CityRules.boardOf((Node) slots[13]));
            return false;
        }
        if (currentKind == 69) {
            // Soft keys 11 and 13 do something only when option 18 in the root's option table is
            // enabled.
            if (((Flag[]) ((Node) CityRules.getRoot().slots[10]).slots[10])[18].active) {
                switch (key) {
                    case 11:
                        // This branch only runs for kind 69, so the kind != 69 test is always
                        // false here. Only the ActionHandler and CityRules on-soft-key calls below
                        // are reached.
                        if (kind != 69) {
                            CityRules.handlePrimarySoftKey(this);
                            break;
                        }
                        CityRules.onPrimarySoftKey(this);
                        break;
                    case 13:
                        if (kind != 69) {
                            CityRules.handleSecondarySoftKey(this);
                            break;
                        }
                        CityRules.onSecondarySoftKey(this);
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Runs the action bound to a key according to kind. The return value tells the caller whether
     * the key was consumed. Kinds other than 39, 158 and 79 always return false.
     */
    public boolean performAction(int key) {
        short currentKind = kind;
        if (currentKind == 39) {
            // the first child handler that accepts the key wins
            for (int index = 0; index < counters[0]; index++) {
                if (((Command[]) slots[0])[index].performAction(key)) {
                    return true;
                }
            }
            return false;
        }
        if (currentKind == 158) {
            Node selection = CityRules.getCalendar(CityRules.getCity());
            // While the selection's state byte is anything other than -1, every key is reported as
            // consumed and nothing else runs.
            if ((byte) selection.states[0] != -1) {
                return true;
            }
            boolean handled = ((Command) slots[12] != null && ((Command) slots[12]).performAction(key))
                    || ((Node) slots[17]).performAction(key);
            if (!handled) {
                Node menu = (Node) slots[8];
                boolean menuHandled;
                if (!CityRules.isOpen((Node) menu.slots[0])) {
                    menuHandled = false;
                } else {
                    menuHandled = true;
                    if (!CityRules.isBusy(CityRules.getCalendar(CityRules.getCity()))) {
                        switch (key) {
                            case 8:
                            case 9:
                            case 10: {
                                // Keys 8, 9 and 10 map to menu indexes 0, 1 and 2. For example,
                                // key 9 selects index 1.
                                int index = key - 8;
                                // Choosing a different entry collapses the menu and stores the new
                                // index. Choosing the current entry toggles the expansion instead.
                                if (index != ((Node) menu.slots[0]).counters[0]) {
                                    CityRules.setExpanded(false, menu);
                                    CityRules.setSelectedIndex(index, (Node) menu.slots[0]);
                                    CityRules.storeSelectedIndex(index, CityRules.getCity());
                                } else {
                                    CityRules.setExpanded(!CityRules.isExpanded(menu), menu);
                                }
                                // The menu's slots[1] is set to state 8 whenever the menu ends up
                                // collapsed.
                                if (!CityRules.isExpanded(menu)) {
                                    CityRules.setState((byte) 8, (Node) menu.slots[1]);
                                }
                                break;
                            }
                            default:
                                menuHandled = false;
                                break;
                        }
                    }
                }
                handled = menuHandled;
            }
            // A locked selection swallows every key that the handlers and menu did not take, so it
            // never reaches movement or placement.
            if (handled || CityRules.isLocked(selection)) {
                return true;
            }
            Node board = (Node) slots[9];
            Palette cursor = CityRules.getActiveCursor();
            boolean result = true;
            switch (key) {
                case 1:
                case 2:
                case 3:
                case 4:
                    if (!CityRules.isBusy(selection) && !CityRules.isWaiting(selection)) {
                        CityRules.moveCursor(CityRules.directionFor(key), CityRules.boardOf((Node) board.slots[4]));
                        CityRules.setFlags(false, false, false, this);
                    }
                    break;
                case 5:
                    if (!CityRules.isBusy(selection) && !CityRules.isWaiting(selection)) {
                        Palette placement = CityRules.getActiveCursor();
                        // Placement only happens when the cursor mode is 1 or 2. Any other mode
                        // shows a message and resets this node to state 0.
                        if (placement.mode != 1 && placement.mode != 2) {
                            Node dialog = CityRules.getDialogNode();
                            CityRules.showMessage(CityRules.getMessage(CityRules.getTextTable()), dialog);
                            CityRules.setState((byte) 0, this);
                        } else {
                            int x = CityRules.column(placement);
                            int y = CityRules.row(placement);
                            int layer = CityRules.getCursorLayer(placement);
                            Node target = (Node) slots[9];
                            if (CityRules.canPlaceAt(x, y, layer, target)) {
                                CityRules.beginPlacement(target);
                                byte itemType = CityRules.getItemType(CityRules.getPlacementInfo());
                                CityRules.placeItem(itemType, x, y, target);
                                CityRules.clearSelection(target);
                                CityRules.setHighlighted(false, (Node) slots[10]);
                                CityRules.closeDialog(this);
                                Node inventory = CityRules.getInventory(CityRules.getCity());
                                // The result state depends on the item type: 3 if the inventory
                                // has it as a primary type, 4 if secondary, and 5 otherwise. The
                                // primary test wins when both hold.
                                if (CityRules.hasFlagA(itemType, inventory)) {
                                    CityRules.setResultState((byte) 3, this);
                                } else if (CityRules.hasFlagB(itemType, inventory)) {
                                    CityRules.setResultState((byte) 4, this);
                                } else {
                                    CityRules.setResultState((byte) 5, this);
                                }
                                CityRules.showFeedback(3, this);
                            } else {
                                CityRules.showFeedback(2, this);
                            }
                        }
                        CityRules.refreshView((Node) slots[10]);
                        // Resets the root counter after a confirm attempt, whether the placement
                        // succeeded or not.
                        CityRules.getRoot().counters[1] = 0;
                    }
                    break;
                case 6:
                    if (1 == cursor.mode) {
                        CityRules.clearSelection(board);
                        CityRules.setHighlighted(false, (Node) slots[10]);
                        CityRules.refreshView((Node) slots[10]);
                        CityRules.closeDialog(this);
                    } else {
                        result = CityRules.handleCancel(this);
                    }
                    // The root counter is cleared only when the cancel was handled. In cursor mode
                    // 1 it always is.
                    if (result) {
                        CityRules.getRoot().counters[1] = 0;
                    }
                    break;
                case 17:
                    if (CityRules.tryRotate(this)) {
                        ((Node) board.slots[3]).states[0] = 10;
                    }
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }
        if (currentKind == 79) {
            // The child in slots[14] gets the key first. This node's own key mapping only runs if
            // that child declines it.
            if (((Node) slots[14]).performAction(key)) {
                return true;
            }
            boolean handled = true;
            Palette cursor = CityRules.boardOf((Node) slots[13]);
            switch (key) {
                case 1:
                case 2:
                case 3:
                case 4:
                    CityRules.moveCursor(CityRules.directionFor(key), cursor);
                    CityRules.setActive(false, (Node) slots[13]);
                    // Moving the cursor marks this node active and deactivates the cursor owner.
                    active = 1;
                    break;
                case 5: {
                    Palette target = CityRules.boardOf((Node) slots[13]);
                    Node area = CityRules.findTarget(CityRules.getCity());
                    int x = CityRules.column(target);
                    int y = CityRules.row(target);
                    if (CityRules.canInteractAt(x, y, area)) {
                        // A new handler is created only when none is attached yet and the tile is
                        // not blocked. In that case the break skips the tile selection below. If
                        // either test fails, the code falls through to select the tile and
                        // dispatch command -45.
                        if ((Command) slots[11] == null) {
                            Cell tile = CityRules.getTileAt(x, y, area);
                            if (!CityRules.isTileBlocked(tile)) {
                                CityRules.showHint(24, this);
                                Command handler = new Command(this, (byte) 4, tile, 0);
                                slots[11] = handler;
                                CityRules.attachHandler((Command) slots[11], (Node) slots[14]);
                            }
                            break;
                        }
                    }
                    Palette selected = CityRules.boardOf((Node) slots[13]);
                    Node selector = (Node) slots[8];
                    CityRules.selectTile(CityRules.column(selected), CityRules.row(selected), selector);
                    dispatchCommand(-45);
                    break;
                }
                case 18:
                    // When states[8] is set, key 18 restarts the marker's child in slots[19]. It
                    // sets the repeat count to -1 and the delay to 800, and puts 4500 into
                    // counters[0]. Otherwise the marker is toggled.
                    if (((Node) slots[13]).states[8] != 0) {
                        Node marker = (Node) slots[13];
                        if (marker.states[8] != 0) {
                            CityRules.setRepeatCount(-1, (Node) marker.slots[19]);
                            CityRules.setDelay(800, (Node) marker.slots[19]);
                            marker.counters[0] = 4500;
                        }
                        break;
                    }
                    CityRules.toggleMarker((Node) slots[13]);
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }
        return false;
    }
}
