    // ---- widget rectangle: states[0] x, states[1] y, states[2] width, active height ----

    public static short getX(Node node) {
        return node.states[0];
    }

    public static short getY(Node node) {
        return node.states[1];
    }

    public static short getRectWidth(Node node) {
        return node.states[2];
    }

    public static short getHeight(Node node) {
        return node.active;
    }

    public static short getTop(Node node) {
        return node.states[1];
    }

    // Map position of a cell (kind 175 marks the old and the new tile of a tracked target).
    public static int getX(Cell cell) {
        return cell.x;
    }

    public static int getY(Cell cell) {
        return cell.y;
    }

    // A node has a screen rectangle when it has at least x, y and width.
    private static boolean hasRect(Node node) {
        return node != null && node.states != null && node.states.length >= 3;
    }

    // Marks the node's visible area on the screen for repainting.
    public static void invalidate(Node node) {
        if (hasRect(node)) {
            computeBounds(node);
        }
    }

    public static void redraw(Node node) {
        invalidate(node);
    }

    // Sets x, y, width, height; the old and the new area are both repainted, as in setPosition.
    public static void setRect(short x, short y, short width, short height, Node node) {
        computeBounds(node);
        node.states[0] = x;
        node.states[1] = y;
        node.states[2] = width;
        node.active = height;
        computeBounds(node);
    }

    // Adds a rectangle (screen coordinates) to the area whose widgets must be drawn again
    // (Surface.repaint*): an empty area takes the rectangle, otherwise both are joined.
    public static void setRect(short x, short y, short width, short height, Surface surface) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (surface.repaintWidth <= 0 || surface.repaintHeight <= 0) {
            surface.repaintX = x;
            surface.repaintY = y;
            surface.repaintWidth = width;
            surface.repaintHeight = height;
            return;
        }
        int left = Math.min(surface.repaintX, x);
        int top = Math.min(surface.repaintY, y);
        int right = Math.max(surface.repaintX + surface.repaintWidth, x + width);
        int bottom = Math.max(surface.repaintY + surface.repaintHeight, y + height);
        surface.repaintX = (short) left;
        surface.repaintY = (short) top;
        surface.repaintWidth = (short) (right - left);
        surface.repaintHeight = (short) (bottom - top);
    }

    public static void invalidate(short x, short y, short width, short height, Surface surface) {
        setRect(x, y, width, height, surface);
    }

    // paintClipped passes the clip in translated coordinates (clip minus offset), so the
    // translation is added back here.
    public static void setClip(short x, short y, short width, short height, Surface surface) {
        surface.clipX = (short) (x + surface.offsetX);
        surface.clipY = (short) (y + surface.offsetY);
        surface.clipWidth = width;
        surface.clipHeight = height;
    }

    public static void applyBounds(short[] bounds, Node view) {
        setRect(bounds[0], bounds[1], bounds[2], bounds[3], view);
    }

    // Kind 106: the rectangle given to the constructor.
    public static void initBounds(short x, short y, short width, short height, Node node) {
        node.states[0] = x;
        node.states[1] = y;
        node.states[2] = width;
        node.active = height;
    }

    // Size: states[2] width, active height.
    public static void setStateValues(short width, short height, Node node) {
        computeBounds(node);
        node.states[2] = width;
        node.active = height;
        computeBounds(node);
    }

    public static void resize(short width, short height, Node node) {
        setStateValues(width, height, node);
    }

    // Called by setPosition after x/y change: the content of a scrolling list (kinds 86, 120)
    // moves the list's bar and arrows with it.
    public static void refreshBounds(Node node) {
        Node parent = node.getParent();
        if (parent != null && (parent.kind == 86 || parent.kind == 120) && parent.slots[3] == node) {
            refreshLayout(parent);
        }
    }

    // Anchor cell centre: twin of centerX (counters[2] - counters[0] / 2).
    public static int centerY(Node node) {
        return node.counters[3] - node.counters[1] / 2;
    }

    // ---- scrolling lists: list.slots[7] is the scrolled view (offset states[5]/[6]), its first
    // child the content; list.states[7] != 0 means vertical ----

    public static short getScrollOffset(Node list) {
        Node view = (Node) list.slots[7];
        return list.states[7] != 0 ? view.states[6] : view.states[5];
    }

    public static short getViewportSize(Node list) {
        Node view = (Node) list.slots[7];
        return list.states[7] != 0 ? getHeight(view) : getRectWidth(view);
    }

    public static short getContentSize(Node list) {
        Node content = getChild(0, (Node) list.slots[7]);
        return list.states[7] != 0 ? getHeight(content) : getRectWidth(content);
    }

    public static void scrollBy(short dx, short dy, Node view) {
        setOffset((short) (view.states[5] + dx), (short) (view.states[6] + dy), view);
    }

    // x twin of setShortValue (moveSprite): kind 63 keeps x in states[0], other kinds move the
    // first child of the view in slots[5] (getDefaultValue reads it back).
    public static void setOffset(short x, Node node) {
        if (node.kind == 63) {
            node.states[0] = x;
            return;
        }
        Node child = getChild(0, (Node) node.slots[5]);
        setPosition(x, getY(child), child);
    }

    // Back to the start of the list: kind 22 scrolls its list (slots[6]); a screen also forgets
    // its remembered row (counters[6]) of the list in slots[8].
    public static void resetScroll(Node node) {
        Node list;
        if (node.kind == 22) {
            list = (Node) node.slots[6];
        } else {
            list = (Node) node.slots[8];
            node.counters[6] = 0;
        }
        if (list != null && list.slots.length > 7 && (Node) list.slots[7] != null) {
            setOffset((short) 0, (short) 0, (Node) list.slots[7]);
        }
    }

    // Offset of item against the visible part of view along both axes (0 when inside). forward
    // compares the far edges (positive: the item ends after the view), otherwise the near edges
    // (negative: the item starts before the view).
    public static void computeOffset(short[] out, Node item, boolean forward, Node view) {
        int x = getX(item);
        int y = getY(item);
        for (Node parent = item.getParent(); parent != null && parent != view; parent = parent.getParent()) {
            x += getX(parent) - scrollOf(parent, 5);
            y += getY(parent) - scrollOf(parent, 6);
        }
        x -= scrollOf(view, 5);
        y -= scrollOf(view, 6);
        if (forward) {
            out[0] = (short) Math.max(0, x + getRectWidth(item) - getRectWidth(view));
            out[1] = (short) Math.max(0, y + getHeight(item) - getHeight(view));
        } else {
            out[0] = (short) Math.min(0, x);
            out[1] = (short) Math.min(0, y);
        }
    }

    private static int scrollOf(Node node, int index) {
        return node.states.length > index ? node.states[index] : 0;
    }

    // ---- sprites and frame tables (8 shorts per frame: [2] width, [3] height, [4]/[5] the
    // offset at which the frame is drawn) ----

    public static int offsetX(int frame, Surface sheet) {
        return sheet.getFrameX(frame);
    }

    public static int offsetY(int frame, Surface sheet) {
        return sheet.getFrameY(frame);
    }

    public static short getHeight(int frame, Surface sheet) {
        return sheet.frames[(frame << 3) + 3];
    }

    // Frame shown by an animation node; negative once it has stopped.
    public static int currentFrame(Node animation) {
        if (animation.kind == 162) {
            return currentFrame((Node) animation.slots[2]);
        }
        return animation.counters[0];
    }

    // Cursor marker of a kind-158 screen: its map view (slots[10]) holds the marker in slots[7],
    // whose counters[0] is the frame drawn.
    public static void updateSprites(byte frame, Node screen) {
        Node marker = (Node) ((Node) screen.slots[10]).slots[7];
        if (marker.counters[0] != frame) {
            marker.counters[0] = frame;
            invalidate(marker);
        }
    }

    // Screen offset of a unit on top of the isometric tile position: its interpolated move
    // offset (x, y); a group in mode 1 is drawn 2 pixels higher (getGroupOffset).
    public static int getPenalty(Group group) {
        return group.x;
    }

    public static int getPenaltyY(Group group) {
        return group.y + getGroupOffset(group);
    }

    // One step of the drawn position towards the projected one (screenX/Y); last* keeps the
    // previous position.
    public static void stepAnimation(Group group) {
        group.lastX = group.drawX;
        group.lastY = group.drawY;
        if (group.drawX < group.screenX) {
            group.drawX++;
        } else if (group.drawX > group.screenX) {
            group.drawX--;
        }
        if (group.drawY < group.screenY) {
            group.drawY++;
        } else if (group.drawY > group.screenY) {
            group.drawY--;
        }
    }

    // Mirror of writeNode's colour writer: bit 24 = used, red, green + 3, blue + 1.
    public static int packRgbValue(int red, int green, int blue, boolean used) {
        int value = (red & 0xff) << 16 | (green + 3 & 0xff) << 8 | blue + 1 & 0xff;
        if (used) {
            value |= 1 << 24;
        }
        return value;
    }

    // Kind 186 track: slots[1] values ([0..3] current, [4..7] base of the target, [8..11] last
    // applied). The first call (apply false) records the base; later calls set base + value.
    // The property id (counters[0]): 0 position, 1 size, 2 scroll offset, 3 frame.
    public static void applyTrack(int property, boolean apply, Node track, Node target) {
        int[] values = (int[]) track.slots[1];
        if (!apply) {
            switch (property) {
                case 0:
                    values[4] = getX(target);
                    values[5] = getY(target);
                    break;
                case 1:
                    values[4] = getRectWidth(target);
                    values[5] = getHeight(target);
                    break;
                case 2:
                    values[4] = target.states[5];
                    values[5] = target.states[6];
                    break;
                default:
                    values[4] = target.counters[0];
                    break;
            }
            return;
        }
        switch (property) {
            case 0:
                setPosition((short) (values[4] + values[0]), (short) (values[5] + values[1]), target);
                break;
            case 1:
                setStateValues((short) (values[4] + values[0]), (short) (values[5] + values[1]), target);
                break;
            case 2:
                setOffset((short) (values[4] + values[0]), (short) (values[5] + values[1]), target);
                break;
            default:
                loadSprite(values[4] + values[0], target);
                break;
        }
    }

    // ---- palettes ----

    // The board palette: a map (kind 71) keeps it in slots[0], a map view (kind 143) in slots[13].
    public static Palette getPalette(Node node) {
        if (node.kind == 143) {
            return (Palette) node.slots[13];
        }
        return (Palette) node.slots[0];
    }

    public static int baseOffset(Palette palette) {
        return palette.offset;
    }

    // Aims the board at the centre of its anchor cell (as the kind-164 setup does).
    public static void centerOn(Palette board) {
        int half = getSize(board) >> 1;
        Node anchor = board.anchor;
        board.targetX = centerX(anchor) + half;
        board.targetY = centerY(anchor) + half;
        board.path = null;
        board.mode = 0;
    }

    // Kind 106: the palette it draws with.
    public static void setPalette(Palette palette, Node node) {
        node.slots[2] = palette;
    }

    // The board size counter read by getSize goes back to the single-cell size.
    public static void resetSize(Palette board) {
        board.count = 0;
    }

    // ---- visibility: flag is the shown state (isSelected, drawChildren) ----

    public static void show(Node node) {
        if (node.flag == 0) {
            node.flag = 1;
            invalidate(node);
        }
    }

    public static void hide(Node node) {
        if (node.flag != 0) {
            invalidate(node);
            node.flag = 0;
        }
    }

    public static void setShown(boolean shown, Node node) {
        if (shown) {
            show(node);
        } else {
            hide(node);
        }
    }

    // Mirror of setEnabled (states[7]).
    public static boolean isShown(Node node) {
        return node.states[7] != 0;
    }

    // Mirror of setVisible: kind 23 keeps it in its second part, other kinds ask slots[1].
    public static boolean isVisible(Node node) {
        if (node.kind != 23) {
            return isVisible((Node) node.slots[1]);
        }
        return ((Node[]) node.slots[2])[1].states[7] != 0;
    }

    public static void setHighlighted(boolean on, Node node) {
        if (node.states[3] != (on ? 1 : 0)) {
            node.states[3] = (short) (on ? 1 : 0);
            invalidate(node);
        }
    }

    // ---- screens (children in slots[2], count counters[0]; soft-key labels slots[5]/[6]; the
    // view made by prepareSlot in slots[1]) ----

    // Per-frame step of a screen: its view is repainted while the screen is shown.
    public static void animate(Node screen) {
        Node view = (Node) screen.slots[1];
        if (view != null && isSelected(view)) {
            invalidate(view);
        }
    }

    // Inverse of prepareSlot: the view in slots[1] leaves the display and is dropped.
    public static void resetSize(Node screen) {
        Node view = (Node) screen.slots[1];
        if (view != null) {
            setContainer(null, view);
            view.dispose();
            screen.slots[1] = null;
        }
    }

    // Kind 118: drops the two subviews its execute() built in slots[4].
    public static void updateSubviews(Node box) {
        Node[] views = (Node[]) box.slots[4];
        for (int i = 0; i < 2; i++) {
            if (views[i] != null) {
                setContainer(null, views[i]);
                views[i].dispose();
                views[i] = null;
            }
        }
    }

    // Left soft-key label of a screen: entry id of its resource table (slots[4]).
    public static void setIcon(int id, Node screen) {
        Object text = getEntry(id, (Node) screen.slots[4]);
        setText((Resource) text, (Node) screen.slots[6]);
    }

    // Kind 35 saves its page entry (slots[2]) as (counters[1], flag): this rebuilds it.
    public static void applyOffset(int page, int state, Node holder) {
        Node old = (Node) holder.slots[2];
        if (old != null) {
            old.dispose();
        }
        holder.slots[2] = new Node(page, (byte) state);
    }

    // Level 0..8 of the current view (kind 142 keeps it in counters[0]).
    public static int getCategoryWidth(Node node) {
        return node.counters[0];
    }

    // The resource group looked up by bindChild.
    public static Node getBoundsNode(Node node) {
        return (Node) node.slots[3];
    }

    // The list laid out by a view target (slots[8], as refreshLayout((Node) slots[8]) in execute).
    public static Node getLayout(Node node) {
        return (Node) node.slots[8];
    }

    // Cell under the board cursor of a tracked target.
    public static Cell getPosition(Node target) {
        return boardOf(target).cell;
    }

    // Adds a cell to a depth-sorted draw list (kinds other than 42). The city view (kind 193)
    // puts it in its active entry's lists as updateArea sorts them (slots[9] pending, slots[8]
    // placed) and marks its square on the map (slots[1]).
    public static void drawSprite(Cell cell, Node list) {
        if (list.kind != 193) {
            insertSorted(cell, list);
            return;
        }
        Node entry = (Node) list.slots[2];
        insertSorted(cell, (Node) entry.slots[isPending(cell) ? 9 : 8]);
        addCellTo(cell, (Node) list.slots[1]);
    }

    // ---- panels ----

    // Panels 119, 181 and 132: placed like the others, then their content is generated.
    public static void layoutChild(Node owner, Node panel) {
        refreshView(owner, panel);
        generateCode(panel);
    }

    // Lays out a list with no spacing; true starts at the first row, false keeps the selection.
    public static void layoutChildren(Node list, Object data, boolean reset) {
        if (data instanceof Resource) {
            setText((Resource) data, getChild(0, list));
        }
        setValue(list, 0, reset ? 0 : list.counters[2]);
    }

    // Lays out a list with the given row selected.
    public static void layoutList(Node list, int row) {
        setValue(list, 0, row);
    }

    // Repaints a generated panel.
    public static void updateBars(Node panel) {
        invalidate(panel);
    }

    public static void updateMeter(Node panel) {
        invalidate(panel);
    }
