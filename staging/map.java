    // ---- map grid (kind 71: slots[4] short[141 * 103] tile words, slots[3] occupancy bitmap) ----

    public static boolean isInBounds(int x, int y) {
        // The grid is 141 columns by 103 rows (kind 71 allocates 14523 = 141 * 103 tile words).
        return x >= 0 && x < 141 && y >= 0 && y < 103;
    }

    // Write twin of getCell: the 16-bit tile word of (x, y).
    public static void setTile(int x, int y, short tile, Node node) {
        Node map = node;
        if (node.kind != 71) {
            map = (Node) node.slots[4];
        }
        ((short[]) map.slots[4])[x + 141 * y] = tile;
        map.flag = 1;
    }

    // The tile word left under a cell once it is built: its kind id without the 0x79 high byte,
    // which marks a building still to be created (the loader in kind 164 creates cells from
    // 0x79xx words and then writes this back).
    public static short tileOf(Cell cell) {
        return (short) (getKind(cell) & 0xff);
    }

    // Registers a new cell with the map: its size-by-size square, anchored at its far corner, is
    // marked in the occupancy bitmap (updateTile clears the same square when the cell goes).
    public static void addCellTo(Cell cell, Node map) {
        fillRegion(cell.x, cell.y, getSize(cell), true, map);
    }

    public static boolean isBuildable(int x, int y, Node map) {
        short tile = getCell(x, y, map);
        if ((tile & 0x8000) != 0) {
            return false;
        }
        // Water and shore classes (the minimap draws them as shape 7) cannot be built on.
        int terrain = tile & 0xff00;
        if (terrain == 0x0700 || terrain == 0x2200 || terrain == 0x2700 || terrain == 0x4700 || terrain == 0x6700) {
            return false;
        }
        return !isSet(x, y, map);
    }

    public static boolean isClear(int x, int y, Node node) {
        Node map = node;
        if (node.kind != 71) {
            map = (Node) CityRules.getCity().slots[4];
        }
        return isInBounds(x, y) && isBuildable(x, y, map);
    }

    // (x, y) lies in the cell's square, whose anchor (x, y) is the far corner.
    public static boolean isAt(int x, int y, Cell cell) {
        int size = getSize(cell);
        if (size < 1) {
            size = 1;
        }
        return x <= cell.x && x > cell.x - size && y <= cell.y && y > cell.y - size;
    }

    public static boolean hasCell(int x, int y, Node cells) {
        return isInBounds(x, y) && findItem(x, y, cells) != null;
    }

    // Writes a pre-placed building of the given type at (x, y) into the map and marks or clears
    // its tile in the occupancy bitmap.
    public static void place(int x, int y, int kind, boolean mark, Node map) {
        setTile(x, y, (short) (0x7900 | (kind & 0xff)), map);
        fillRegion(x, y, 1, mark, map);
    }

    // Terrain code (low byte of the tile word) under the city's map cursor.
    public static int getTerrain(Node node) {
        Node map = node;
        if (node.kind != 71) {
            map = (Node) node.slots[4];
        }
        Palette board = boardOf(map);
        return getCell(column(board), row(board), map) & 0xff;
    }

    // The city's cell node (kind 155): the current city (kind 108) keeps its view (kind 193) in
    // slots[1], and the view keeps the active kind 155 in slots[2].
    public static Node cellMap(Node city) {
        if (city.kind == 155) {
            return city;
        }
        if (city.kind == 193) {
            return (Node) city.slots[2];
        }
        return (Node) ((Node) city.slots[1]).slots[2];
    }

    // The cells of the current city (the kind-42 list of its cell node).
    public static Node cellList() {
        return (Node) cellMap(CityRules.getCity()).slots[2];
    }

    // Tile sprites of a cell node (kind 155 loads them into slots[5]).
    public static Object tilesOf(Node cells) {
        return cells.slots[5];
    }

    // The map view (kind 151) draws from the tile resource in slots[2].
    public static void setTiles(Object tiles, Node view) {
        view.slots[2] = tiles;
    }

    // A map view (kind 151) keeps its source in slots[0]; a layer pair (kind 18) hands it to both
    // of its children.
    public static void attachMap(Node source, Node view) {
        if (view.kind == 18) {
            attachChild(source, (Node) view.slots[0]);
            attachChild(source, (Node) view.slots[1]);
            return;
        }
        view.slots[0] = source;
    }

    // Screen entity for a cell that has none yet (kind 110 keeps them in slots[7]).
    public static void placeEntity(int x, int y, Cell cell, Node owner) {
        Node entity = new Node(x, y, cell);
        Node[] entities = (Node[]) owner.slots[7];
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] == null) {
                entities[i] = entity;
                break;
            }
        }
        entity.execute();
    }

    // ---- boards and cursors (Palette) ----

    // The Palette held by a marker (kind 62, slots[1]), a map (kind 71, slots[0]) or a minimap
    // (kind 143, slots[13]); a city or cell node is asked for its map's board.
    public static Palette boardOf(Node node) {
        switch (node.kind) {
            case 62:
                return (Palette) node.slots[1];
            case 71:
                return (Palette) node.slots[0];
            case 143:
                return (Palette) node.slots[13];
            default:
                return boardOf((Node) node.slots[4]);
        }
    }

    public static int column(Palette board) {
        return board.x;
    }

    public static int row(Palette board) {
        return board.y;
    }

    public static Palette getActiveCursor() {
        return boardOf((Node) CityRules.getCity().slots[4]);
    }

    public static Palette defaultBoard() {
        return boardOf((Node) CityRules.getCity().slots[4]);
    }

    // The cursor covers a square of the board's size.
    public static int getCursorLayer(Palette board) {
        return getSize(board);
    }

    public static int pickVariant(Palette board) {
        return board.variant;
    }

    public static boolean isPlaced(Palette board) {
        return board.column != -1 && board.row != -1;
    }

    public static boolean hasValidBuilding(Palette palette) {
        return palette.building != null && palette.building.type != 0;
    }

    // Moves the cursor one tile: 0 up, 1 right, 2 down, 3 left (as countRun), kept on the map.
    public static void moveCursor(int direction, Palette board) {
        int x = board.x;
        int y = board.y;
        if (direction == 0) {
            y--;
        } else if (direction == 1) {
            x++;
        } else if (direction == 2) {
            y++;
        } else if (direction == 3) {
            x--;
        }
        int size = getSize(board);
        if (isInBounds(x, y) && isInBounds(x - size + 1, y - size + 1)) {
            board.x = x;
            board.y = y;
        }
        board.path = null;
    }

    // A key press shows a collapsed cursor again (setCollapsed hides it for 250 ms).
    public static void refreshCursor(Palette board) {
        if (board.mode == 5 && board.timer > 0) {
            board.timer = 0;
            board.mode = board.prevMode;
        }
    }

    // Counts down the collapse timer; true on the frame the board returns to its previous mode.
    public static boolean updateBoard(int dt, Palette board) {
        if (board.timer <= 0) {
            return false;
        }
        board.timer -= dt;
        if (board.timer > 0) {
            return false;
        }
        board.timer = 0;
        board.mode = board.prevMode;
        return true;
    }

    public static void placeAt(int x, int y, Palette palette) {
        palette.x = x;
        palette.y = y;
        palette.cell = null;
    }

    public static boolean canPlaceAt(int x, int y, int size, Node city) {
        return isInBounds(x - size + 1, y - size + 1) && isAreaClear(x, y, size, city);
    }

    // The cursor returns to browsing once a placement is confirmed; the map is redrawn.
    public static void beginPlacement(Node city) {
        Palette cursor = getActiveCursor();
        cursor.prevMode = cursor.mode;
        cursor.mode = 0;
        ((Node) city.slots[4]).flag = 1;
    }

    // The item being placed is the task record stored in the city data (kind 129, slots[3]).
    public static Item getPlacementInfo() {
        return (Item) CityRules.getCityData(CityRules.getRoot()).slots[3];
    }

    // Selection of the map view (kind 164, counters[1..2]); -1 means none.
    public static void selectTile(int x, int y, Node node) {
        if (node.kind != 164) {
            selectTile(x, y, (Node) node.slots[6]);
            return;
        }
        node.counters[1] = x;
        node.counters[2] = y;
    }

    // ---- footprints ----

    public static int getExtent(Cell footprint) {
        return getSize(footprint);
    }

    public static boolean isSingle(Cell footprint) {
        return getSize(footprint) <= 1;
    }

    // Type-2 buildings take their side from the lot variant (2, 3 or 4 tiles), and a level-0 lot
    // is a single tile.
    public static int getFootprintSize(int level, int variant) {
        if (level == 0) {
            return 1;
        }
        int size = variant + 2;
        if (size > 4) {
            size = 4;
        }
        return size;
    }

    public static Cell getCurrentFootprint() {
        return boardOf((Node) CityRules.getCity().slots[4]).template;
    }

    public static int shapeCode(Cell footprint) {
        return getKind(footprint);
    }

    public static int getRotation(Cell footprint) {
        return footprint.variant;
    }

    // ---- cell classes (minimap shapes: pending 5, residential 1, industrial 2, commercial 3) ----

    // Under construction: addToBucket puts a newly placed cell in state 2.
    public static boolean isPending(Cell cell) {
        return cell.state == 2;
    }

    public static boolean isResidential(Cell cell) {
        return cell.type == 1;
    }

    public static boolean isIndustrial(Cell cell) {
        return cell.type == 2;
    }

    public static boolean isCommercial(Cell cell) {
        return cell.type == 3;
    }

    // Efficiency classes of the income task: buildings 10, services 15, other placeable cells 12.
    public static boolean isBuildingType(Cell cell) {
        return cell.type == 1 || cell.type == 2 || cell.type == 3;
    }

    public static boolean canPlace(Cell cell) {
        return cell.type != 0 && !isLocked(cell);
    }

    public static boolean isTaken(Cell building) {
        return building.count != 0;
    }

    public static boolean isOwned(Cell cell) {
        return cell.slot != 0;
    }

    public static boolean isTileBlocked(Cell tile) {
        return tile == null || isLocked(tile);
    }

    // Special kinds: the same list isSpecialKind tests on a node's cell.
    public static boolean isSpecial(byte kind) {
        switch (kind) {
            case 3: case 4: case 7: case 9: case 10: case 11: case 12: case 13: case 14: case 15:
            case 16: case 17: case 18: case 20: case 21: case 22: case 23: case 24: case 26:
            case 27: case 28:
                return true;
            default:
                return false;
        }
    }

    // Data word of a cell event: its kind id.
    public static int getCellData(Cell cell) {
        return getKind(cell) & 0xff;
    }

    // ---- scrolling ----

    // Scrolls the map view to tile (x, y): the tile is projected like projectX (4, -2 / 1, 4 per
    // tile, doubled at zoom 2), optionally centred on the screen and kept at or above 0. With
    // animate the mover of stepMover runs at speed pixels per tick on both axes; otherwise the
    // offset is set at once.
    public static void scrollTo(int x, int y, int speed, boolean animate, boolean center, boolean clamp, Viewport view) {
        int px = projectX(x, y, view);
        int py = x + y * 4;
        if (view.zoom == 2) {
            py = x * 2 + y * 8;
        }
        if (center && CityRules.surface != null) {
            px -= CityRules.surface.clipWidth / 2;
            py -= CityRules.surface.clipHeight / 2;
        }
        if (clamp) {
            if (px < 0) {
                px = 0;
            }
            if (py < 0) {
                py = 0;
            }
        }
        view.targetX = px;
        view.targetY = py;
        if (animate) {
            view.startX = view.currentX;
            view.startY = view.currentY;
            view.speedX = speed;
            view.speedY = speed;
            view.elapsed = 0;
            view.active = 1;
            return;
        }
        setOffset(px, py, view);
    }

    // Pixel offset of a viewport; scrollX/scrollY keep it as 16.16 fixed point (getOffsetX).
    public static void setOffset(int x, int y, Viewport view) {
        view.currentX = x;
        view.currentY = y;
        view.scrollX = x << 16;
        view.scrollY = y << 16;
    }

    // Scrolls a list (kind with items in slots[4], count counters[1], view in slots[7]) so that
    // item index is visible, aligned to the far edge with alignEnd; notify sends -111 as a
    // finished scroll does.
    public static void scrollTo(int index, boolean alignEnd, boolean notify, Node list) {
        if (index < 0 || index >= list.counters[1]) {
            return;
        }
        Node item = ((Node[]) list.slots[4])[index];
        if (item == null) {
            return;
        }
        moveToward(item, alignEnd, (Node) list.slots[7]);
        if (notify) {
            CityRules.sendMessage(list, -111, 0, list);
        }
    }

    public static void scrollTo(int index, boolean alignEnd, Node list) {
        scrollTo(index, alignEnd, false, list);
    }

    // ---- catalog lookups (a cell's kind id in its owner's tables) ----

    // Field `field` of entry `id`: the owner keeps one int table per entry in slots[1], as a
    // resource pack does (getEntry).
    public static int scaleValue(int id, int field, Node node) {
        return ((Resource) ((Object[]) node.slots[1])[id]).values[field];
    }

    // The kind's rating (the same field getRank reads); getLevel(cell) is 1 from 5 on.
    public static int rateOf(int id, Node node) {
        return scaleValue(id, 18, node);
    }

    // Field 4 is 1 for the kinds that must be unlocked first (attachEffect reads it the same way).
    public static boolean isAnyValid(int id, Node node) {
        return scaleValue(id, 4, node) == 1;
    }

    public static boolean isOpenAt(int id, Node node) {
        return !isAnyValid(id, node);
    }

    // Entry `index` of an int table: the low 15 bits of the packed id pick the entry of the loaded
    // pack, as in getEntry.
    public static int lookupValue(int table, int index) {
        Object entry = ((Object[]) lookupSlot(table).slots[1])[table & 0x7fff];
        return ((Resource) entry).values[index];
    }

    // Packed resource ids advance by 32769 (0x8001) per resource: both the pack number (bits 15
    // and up) and the entry number (bits 0-14) grow by one, e.g. 262152, 294921, 327690.
    public static int mapKey(int base, int index) {
        return base + index * 32769;
    }

    // Slot codes are resource numbers: code b is resource b of its pack (offsetFor gives the
    // position of the same code in the type's slot array).
    public static int getMappedValue(int type, byte code) {
        return mapKey(0, code);
    }

    // ---- city, stage and level state ----

    public static int levelOf(Node node) {
        return node.counters[0];
    }

    public static void selectStage(byte stage, Node city) {
        city.counters[0] = stage;
    }

    public static int getStage(Node node) {
        return node.counters[0];
    }

    // A stage other than 0 (a result or dialog stage of kind 158) keeps the game paused.
    public static boolean checkStage(byte stage, Node node) {
        return stage != 0;
    }

    public static void setLevel(int level, Node node) {
        node.counters[0] = level;
    }

    public static int getLevel(Node node) {
        return node.counters[0];
    }

    // The calendar's current place is the task record in its slots[3].
    public static Item placeOf(Node calendar) {
        return (Item) calendar.slots[3];
    }

    // The three build levels cycle 0, 1, 2 on the map board; advance stores the next one.
    public static byte getNextLevel(boolean advance, Node city) {
        Palette board = boardOf((Node) city.slots[4]);
        byte next = (byte) ((board.level + 1) % 3);
        if (advance) {
            board.level = next;
        }
        return next;
    }

    // A running task (timer not yet back at 0) blocks a new action.
    public static int getLevelOf(Item item) {
        return item.timer;
    }

    // A kind-106 item is as high as its active field (getHeight).
    public static short getItemExtent(Node item) {
        return (short) item.active;
    }

    // The terrain under the cursor is one of the typed codes of mapCodeToType (40 means none).
    public static boolean hasTerrainType(Node node) {
        return mapCodeToType(getTerrain(CityRules.getCity())) != 40;
    }

    // Mode `mode` (0..2) of the current level opens once the previous mode is marked done.
    public static boolean isLocked(int mode, Node node) {
        if (mode <= 0) {
            return false;
        }
        Node state = CityRules.getGameState(CityRules.getRoot());
        return !((boolean[]) state.slots[1])[getIndexOffset(mode - 1, state)];
    }

    // The calendar (kind 129) is locked while its stored task still runs (as in tryStartAction).
    public static boolean isLocked(Node calendar) {
        Item item = (Item) calendar.slots[3];
        return item != null && getLevelOf(item) != 0;
    }

    // Ids held in the owner's values 24 and 25.
    public static boolean isOwned(byte id, Node owner) {
        return owner.counters[24] == id || owner.counters[25] == id;
    }

    public static boolean isOwned(Node entry) {
        return entry.active != 0;
    }

    public static boolean canFit(byte id, int column, int row, Node target) {
        return isClear(column, row, target);
    }

    // Bands of the stat, as the venue display bands its hue: 0 below 1, then 1, 2 and 3.
    public static byte levelFor(byte category, Node stats) {
        int value = getStat(category, stats);
        if (value < 1) {
            return 0;
        }
        if (value < 39) {
            return 1;
        }
        if (value < 79) {
            return 2;
        }
        return 3;
    }

    // ---- venue (kind 35 at the city's slots[5]: two boolean[9] tables by stat type) ----

    public static Node getVenue(Node city) {
        return (Node) city.slots[5];
    }

    public static boolean hasNoCrowd(byte type, Node venue) {
        return !((boolean[]) venue.slots[1])[type];
    }

    // One of six crowd tables: three per era (the stats length), by type.
    public static int crowdType(int era, byte type) {
        return (era % 2) * 3 + type % 3;
    }

    // The board that a tile widget (kind 188) answers for: the city's venue table.
    public static Node getTileX(Node widget) {
        return getVenue(CityRules.getCity());
    }

    // ---- sprites and widgets ----

    public static int getTileX(int frame, Surface table) {
        return table.getFrameX(frame);
    }

    public static int getTileY(int frame, Surface table) {
        return table.getFrameY(frame);
    }

    // Shows frame `frame` of the sprite pack on the group's display node (slots[3]); a status of
    // 0 or more is kept in the group's mode.
    public static void drawTile(Node sheets, int frame, int status, Group group) {
        if (group.node == null) {
            return;
        }
        group.node.slots[3] = ((Object[]) sheets.slots[1])[frame];
        if (status >= 0) {
            group.mode = (byte) status;
        }
    }

    // Grid panels (kinds 41 and 100): the resource pack in slots[7] (read by activateRules), the
    // size in states[8], the shown flag in states[7] and an empty child count.
    public static void setupGrid(byte size, boolean flag, int id, Node node) {
        node.counters[0] = 0;
        node.slots[7] = lookupSlot(id);
        node.states[8] = size;
        node.states[7] = (short) (flag ? 1 : 0);
    }

    // Selected row of a list panel (kind 134); -1 is none.
    public static void setCursor(int index, Node node) {
        node.states[4] = (short) index;
    }

    // Ring distance between direction i and the node's own direction on a 12-step dial (0..6).
    public static byte getDistance(byte i, Node node) {
        int d = i - node.counters[0] % 12;
        if (d < 0) {
            d = -d;
        }
        if (d > 6) {
            d = 12 - d;
        }
        return (byte) d;
    }

    // Loads tile data into a node: a map (kind 71) copies its tile words from the resource
    // loaded in slots[1]; a holder (kind 72) keeps the source and takes its five and four
    // resources from it; a layer pair (kind 18) binds the source to both children.
    public static void loadTileData(Node source, Node node) {
        switch (node.kind) {
            case 71: {
                Object entry = ((Object[]) ((Node) node.slots[1]).slots[1])[0];
                Resource data = (Resource) entry;
                short[] tiles = (short[]) node.slots[4];
                for (int i = 0; i < tiles.length; i++) {
                    if (data.mode != 0) {
                        tiles[i] = (short) data.values[i];
                    } else {
                        tiles[i] = (short) ((data.bytes[2 * i] & 0xff) << 8 | data.bytes[2 * i + 1] & 0xff);
                    }
                }
                int[] bits = (int[]) node.slots[3];
                for (int i = 0; i < bits.length; i++) {
                    bits[i] = 0;
                }
                node.flag = 1;
                return;
            }
            case 72: {
                node.slots[0] = source;
                Object[] entries = (Object[]) source.slots[1];
                Resource[] first = (Resource[]) node.slots[1];
                Resource[] second = (Resource[]) node.slots[2];
                for (int i = 0; i < first.length; i++) {
                    first[i] = (Resource) entries[i];
                }
                for (int i = 0; i < second.length; i++) {
                    second[i] = (Resource) entries[first.length + i];
                }
                return;
            }
            case 18:
                attachChild(source, (Node) node.slots[0]);
                attachChild(source, (Node) node.slots[1]);
                return;
            default:
                node.slots[0] = source;
                return;
        }
    }
