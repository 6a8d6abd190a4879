    // ---- fix3: methods the CityRules calls from ~5890 on need and nobody wrote ----

    // A cell that addToBucket registered (state set to 2 when it went into the entry's kind-42
    // bucket, slots[2]). updateArea takes such a cell out of the bucket again when a new cell
    // covers it, and keeps the registered locked cells in the entry's list 7.
    public static boolean isTracked(Cell cell) {
        return cell.state != 0;
    }

    // Entry index of the view's remap table (slots[7], short[26]) that remapIndex reads: index
    // is shown as value from now on.
    public static void setProperty(int index, int value, Node view) {
        ((short[]) view.slots[7])[index] = (short) value;
    }

    // handleKey: a command is ready when the node its keys act on (target) is ready.
    public static boolean isReady(Command command) {
        return command.target != null && isReady(command.target);
    }

    // canSelect (menus 59, 92, 146, 188): the save table (app state slots[3]) holds a game in
    // progress, the section hasSave/getSaveSlot name.
    public static boolean allChildrenValid(Node[] saves) {
        if (saves[0] == null && saves[1] == null) {
            return false;
        }
        return hasData(entryAt(getSaveSlot(), saves));
    }

    // setPowered: a placement begun on the board (key 5 of the game screen sets state 2) is
    // dropped, as close(screen) does.
    public static void release(Palette board) {
        board.state = 0;
    }

    // reset(): the index value held within 0..node.counters[0] (the mode node's count).
    public static int adjust(int value, Node node) {
        int max = node.counters[0];
        if (value > max) {
            value = max;
        }
        if (value < 0) {
            value = 0;
        }
        return value;
    }

    // getLimitCode: field `field` of the catalog entry of the board's building.
    public static int createItem(int field, Palette board) {
        Cell building = board.building;
        if (building == null) {
            return 0;
        }
        return scaleValue(building.value, field, building.index);
    }

    // resetBlock: the cell a target block (mode 0) starts with. The id is a packed resource id
    // (entry * 32769, as mapKey/getMappedValue make them); its entry number is the cell's kind,
    // and the cell belongs to the current city's stats, as the loaded cells do.
    public static Cell createCell(int id) {
        return new Cell(getWorld(getRoot()), (byte) (id & 0x7fff), 0, 0, 2);
    }
