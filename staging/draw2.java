    // ---- drawing and layout, second part (see /work/notes/draw2.md) ----

    // ---- group panels: the resource pack of a style id ----

    // Kind 128 (the option box): like initState/resetBuffer for the other group kinds, the style id
    // names the resource pack its initLinks reads (slots[7].slots[0]); the members that refreshView
    // and takeMember walk (slots[6], counters[0] of them) start empty.
    public static void setStyle(int id, Node node) {
        node.counters[0] = 0;
        node.slots[6] = new Node[16];
        node.slots[7] = id != 0 ? lookupSlot(id) : null;
        node.slots[8] = null;
    }

    // The session (kind 164) selects entry style of its int[6] table (slots[8]) in states[2], as
    // getTileByte reads it; a holder (the kind-108 city) passes it to its session in slots[6].
    public static void setStyle(byte style, Node node) {
        if (node.kind != 164) {
            setStyle(style, (Node) node.slots[6]);
            return;
        }
        node.states[2] = style;
    }

    // ---- scrolling ----

    // Scroll offset along the node's axis (states[5] across, states[6] down; a panel with
    // states[7] set scrolls down).
    public static void setScroll(int offset, Node node) {
        if (node.states[7] != 0) {
            setOffset(node.states[5], (short) offset, node);
        } else {
            setOffset((short) offset, node.states[6], node);
        }
    }

    // ---- the info panel of kind 56 (rows of 39 pixels, filled by updateInfoPanel) ----

    // Lays out one section (a shop type 0..9) in row `row` when it applies to the item on top
    // (getLevelByte, as canPlace is gated); returns the next free row. Only four rows exist.
    public static int layoutSection(byte section, int row, Node panel) {
        if (row >= 4 || !getLevelByte(section, getCurrentTop())) {
            return row;
        }
        updateInfoPanel(row, section, panel);
        return row + 1;
    }

    // A label takes the width of its text in its font (slots[2] text, slots[3] font), and its
    // line count is taken again for that width.
    public static void fitToContent(Node label) {
        Resource text = (Resource) label.slots[2];
        Config font = (Config) label.slots[3];
        if (text == null || font == null) {
            return;
        }
        setStateValues((short) measureText(text, font), getHeight(label), label);
        buildChildren(label);
    }

    // Kind 119: the preview box (slots[27]) is placed inside the frame (slots[28]), whose
    // coordinates the caller then uses to centre it.
    public static void layoutPair(Node frame, Node box) {
        if (box.getParent() != frame) {
            setContainer(frame, box);
        }
    }

    // ---- the city view (kind 193: slots[0] the city, slots[1] the map, slots[2] the active
    // entry, slots[3] the three planet entries) ----

    // A new game (no saved entry 0): the fresh active entry starts with the buildings the map
    // has pre-placed (tile words 0x79xx below the level's limit), made into cells the way the
    // kind-164 loader does for a generated level. An entry that already has cells keeps them.
    public static void populate(Node view) {
        Node entry = (Node) view.slots[2];
        Node map = (Node) view.slots[1];
        Node cells = (Node) entry.slots[2];
        if (cells == null || cells.flag != 0) {
            return;
        }
        int limit = limitFor(levelOf(getStats(getCity())));
        Cell[] list = (Cell[]) cells.slots[1];
        for (int y = 83; y >= 19; y--) {
            for (int x = 107; x >= 33; x--) {
                short tile = getCell(x, y, map);
                if ((tile & 0xff00) != 0x7900 || (byte) (tile & 0xff) >= limit || cells.flag >= list.length) {
                    continue;
                }
                Cell cell = new Cell((Node) entry.slots[1], (byte) (tile & 0xff), x, y, 2);
                list[cells.flag++] = cell;
                setTile(x, y, tileOf(cell), map);
            }
        }
    }

    // After the active entry was read from the save or made new: its three depth-sorted draw
    // lists (slots[7] tracked, slots[8] placed, slots[9] pending) are emptied, because each cell
    // of its list is added to them again next (drawSprite on the view).
    public static void arrange(Node view) {
        Node entry = (Node) view.slots[2];
        for (int i = 7; i <= 9; i++) {
            ((Node) entry.slots[i]).slots[0] = null;
        }
    }

    // ---- map screens ----

    // Kind 175: the clock (kind 176) still drives the view while the view is in the clock's
    // Vector of driven nodes (bindAction adds it, detach takes it out).
    public static boolean isTracking(Node view, Node clock) {
        return clock != null && clock.slots[0] instanceof java.util.Vector
                && ((java.util.Vector) clock.slots[0]).contains(view);
    }

    // Kind 146 when the session skips the camera move (its flag is set): the details box
    // (slots[11]) is shown at once, as the kind-175 view does when its move ends.
    public static void showDetails(Node screen) {
        select((Node) screen.slots[11]);
    }

    // Kind 143 (the minimap): its viewport (slots[11]) moves to the city's cursor cell; with
    // animate the mover of stepMover runs (the update disables the minimap while it moves).
    public static void setPreviewHeight(boolean animate, Node minimap) {
        Palette cursor = getActiveCursor();
        scrollTo(column(cursor), row(cursor), 1, animate, true, false, (Viewport) minimap.slots[11]);
    }

    // Kind 158 while the game runs: the pause overlay (entry 47 of its resources, slots[18]) goes.
    public static void hideOverlay(Node screen) {
        Node overlay = (Node) screen.slots[18];
        if (overlay != null) {
            hide(overlay);
        }
    }

    // Kind 158 after a placement: the cursor marker of its map panel shows frame 3 (placed) or 2
    // (refused), the frames updateSprites gives it.
    public static void showFeedback(int frame, Node screen) {
        updateSprites((byte) frame, screen);
    }

    // The menu of a kind-158 screen (slots[8]) is shown when no saved selection is restored.
    // It hangs under the screen (its slots[1]), so hide(menu) takes it away again.
    public static void showPanel(Node list) {
        show(list);
    }

    // Kind 171 (the rating menu) shows its kind-134 panel (slots[0], whose parent it is) with it.
    public static void showSpecialPanel(Node list) {
        show(list);
        show((Node) list.slots[0]);
    }

    // ---- header indicators (Indicator[7] at app state slots[12]) ----

    // Puts an indicator of the given code in slot `slot` (a code of 0 or less removes it); a new
    // one is loaded, and the indicator is shown.
    public static void setIndicator(byte slot, int code) {
        Indicator[] indicators = (Indicator[]) getHandler().slots[12];
        Indicator old = indicators[slot];
        if (code <= 0) {
            if (old != null) {
                old.dispose();
                indicators[slot] = null;
            }
            return;
        }
        if (old == null || old.code != code) {
            if (old != null) {
                old.dispose();
            }
            Indicator indicator = new Indicator(code);
            indicator.load();
            indicators[slot] = indicator;
        }
        indicators[slot].execute();
    }

    // The indicator code of a city map: the status of its board (Palette(map, 0) keeps a value
    // and a status).
    public static int getIndicatorValue(Node map) {
        return boardOf(map).status;
    }

    // A mode-1 option flag shows (on) or hides the header indicator with the same code.
    public static void updateIndicator(boolean on, Flag flag) {
        Indicator[] indicators = (Indicator[]) getHandler().slots[12];
        for (int i = 0; i < indicators.length; i++) {
            Indicator indicator = indicators[i];
            if (indicator == null || indicator.code != flag.mode) {
                continue;
            }
            if (on) {
                indicator.execute();
            } else {
                indicator.shown = false;
            }
        }
    }

    // ---- city pages ----

    // Task kind 8 opens page `page` in the city's progress node (kind 35, city slots[5]); its
    // update then loads the page entry (kind 57).
    public static void loadLayout(byte page, Node city) {
        applyOffset(page, 0, (Node) city.slots[5]);
    }

    // After a month step (advanceTask) on the task node and on the city: the game screen's
    // status line is drawn again with the new summary.
    public static void updateSlotLayout(Node node) {
        Node screen = getScreen();
        if (screen != null && screen.kind == 158) {
            updateStatus(true, true, getSummary(getCalendar(getCity())), screen);
        }
    }

    // ---- soft-key labels of the game screen (entries of its resource table, slots[4]) ----

    // The label of a command's own action. updateIcons uses 54, 55, 59, 62 and 65..69 for the
    // fixed cases; the command kinds that ask here take the free ids in order of kind.
    public static int pickIconId(Command command) {
        switch (command.kind) {
            case 0:
                return 56;
            case 1:
                return 57;
            case 4:
                return 58;
            case 5:
                return 60;
            case 7:
                return 61;
            case 8:
                return 63;
            case 9:
                return 64;
            default:
                return 65;
        }
    }

    // The second soft key: "back" (59, as for the other commands) while the command can still be
    // left, else the default label (55).
    public static int pickAltIconId(Command command) {
        return command.isActive() ? 59 : 55;
    }
