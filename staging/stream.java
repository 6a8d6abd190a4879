    // ---- primitive stream reads and writes (all big-endian, built on readByte / writeByte) ----

    public static int readInt(Node node) {
        // Operands are evaluated left to right, so the first byte read is the high byte.
        return CityRules.readByte(node) << 24 | (CityRules.readByte(node) & 0xFF) << 16
                | (CityRules.readByte(node) & 0xFF) << 8 | CityRules.readByte(node) & 0xFF;
    }

    public static void writeInt(int value, Node node) {
        CityRules.writeByte((byte) (value >> 24), node);
        CityRules.writeByte((byte) (value >> 16), node);
        CityRules.writeByte((byte) (value >> 8), node);
        CityRules.writeByte((byte) value, node);
    }

    // A value of a save section (readValue/skipValue pair): one big-endian short.
    public static short readValue(Node node) {
        return readShort(node);
    }

    public static void skipValue(Node node) {
        readShort(node);
    }

    // n text bytes from the stream, returned with the 0 terminator that Resource text needs.
    public static byte[] readIndexTable(short count, Node node) {
        byte[] bytes = new byte[count + 1];
        for (int i = 0; i < count; i++) {
            bytes[i] = CityRules.readByte(node);
        }
        bytes[count] = 0;
        return bytes;
    }

    // Total length of a kind-38 chunked file (counters[1], from its header).
    public static int getTileId(Node node) {
        return node.counters[1];
    }

    // ---- object reader ----

    /**
     * Reads one object of class tag from the stream. With nullable set, a boolean byte first
     * says whether the object is there. Nodes carry their own class code (a short) and are built
     * with new Node(code) and filled by readFields; the other tags are: 4 text or int table,
     * 9 short[], 23 font (Config), 5/-21/-57 image or sprite sheet (Surface). shared is never set by the
     * callers; a shared object is stored once in the stream and later referred to by its index.
     */
    public static Object readObject(byte tag, boolean nullable, boolean shared, Node source) {
        if (nullable && !readBoolean(source)) {
            return null;
        }
        if (shared) {
            // index into the objects read so far from this source (kept in source.slots[0])
            int index = readInt(source);
            java.util.Vector table = (java.util.Vector) source.slots[0];
            if (index < table.size()) {
                return table.elementAt(index);
            }
            Object object = readObject(tag, false, false, source);
            table.addElement(object);
            return object;
        }
        switch (tag) {
            case 4: {
                Resource text = new Resource(0);
                text.mode = CityRules.readByte(source);
                readFrameData(source, text);
                return text;
            }
            case 9: {
                short[] values = new short[readShort(source)];
                for (int i = 0; i < values.length; i++) {
                    values[i] = readShort(source);
                }
                return values;
            }
            case 23:
                return readEntry(source);
            case 5:
            case -21:
            case -57:
                return readSurface(source);
            default: {
                Node node = new Node(readShort(source));
                readFields(source, node);
                return node;
            }
        }
    }

    // Tag 23: a font (the Entry of kind 106 is a Config used as a font), read by fillSlotIndex.
    public static Config readEntry(Node source) {
        Config font = new Config(3);
        fillSlotIndex(source, font);
        return font;
    }

    // Image or sprite sheet: short frame count, 8 shorts per frame, then int length + PNG bytes.
    public static Surface readSurface(Node source) {
        short count = readShort(source);
        short[] frames = new short[count * 8];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = readShort(source);
        }
        int length = readInt(source);
        byte[] png = new byte[length];
        for (int i = 0; i < length; i++) {
            png[i] = CityRules.readByte(source);
        }
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(png, 0, length);
        Surface surface = new Surface(image);
        surface.frames = frames;
        return surface;
    }

    // kind 20: the int table in slots[4] is resized to n entries, keeping the entries at the front.
    public static void setCapacity(int n, Node node) {
        int[] old = (int[]) node.slots[4];
        int[] table = new int[n];
        if (old != null) {
            System.arraycopy(old, 0, table, 0, old.length < n ? old.length : n);
        }
        node.slots[4] = table;
    }

    // kind 106 writes one more Entry in its stream that it does not keep.
    public static void skipEntry(Node source) {
        readObject((byte) 23, false, false, source);
    }

    // kind 106 after loading: the bounds are recomputed from the states just read.
    public static void finishLoad(Node node) {
        computeBounds(node);
    }

    // ---- record nodes (kind 11) and chunked streams (kind 38) ----

    // Header of a save record: one int, the checksum of the payload.
    public static int getHeaderSize() {
        return 4;
    }

    // A record opened for reading is usable when loadRecord found it and its checksum matched
    // (flag 1); the read position is then just after the header.
    public static boolean openStream(Node record) {
        if (record.flag == 0 || (byte[]) record.slots[0] == null) {
            return false;
        }
        record.counters[1] = getHeaderSize();
        return true;
    }

    // Closes what a non-record stream node holds: the InputStream of a chunked file (kind 38)
    // or the Player of a sound (kind 16), both in slots[2].
    public static void closeStream(Node node) {
        if (node == null || node.slots.length < 3) {
            return;
        }
        Object handle = node.slots[2];
        try {
            if (handle instanceof InputStream) {
                ((InputStream) handle).close();
                node.slots[2] = null;
            } else if (handle instanceof Player) {
                ((Player) handle).close();
                node.slots[2] = null;
            }
        } catch (Throwable t) {
            node.slots[2] = null;
        }
    }

    /**
     * Releases a record (kind 11). A record opened for writing (active 1 or 2) is committed
     * first: the payload checksum goes in the header and the bytes become the last record of the
     * store named in slots[2] (mode 1 replaces it, mode 2 adds one). Other nodes have their
     * stream closed.
     */
    public static void releaseBuffer(Node node) {
        if (node == null) {
            return;
        }
        if (node.kind != 11) {
            closeStream(node);
            return;
        }
        byte[] data = (byte[]) node.slots[0];
        byte mode = (byte) node.active;
        if (data != null && (mode == 1 || mode == 2) && node.flag != 0) {
            int header = getHeaderSize();
            int end = node.counters[1] > node.counters[2] ? node.counters[1] : node.counters[2];
            if (end > data.length) {
                end = data.length;
            }
            int sum = checksum(data, header, end - header);
            data[0] = (byte) (sum >> 24);
            data[1] = (byte) (sum >> 16);
            data[2] = (byte) (sum >> 8);
            data[3] = (byte) sum;
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(toAsciiString((Resource) node.slots[2]), true);
                boolean written = false;
                if (mode == 1 && store.getNumRecords() > 0) {
                    try {
                        store.setRecord(store.getNextRecordID() - 1, data, 0, end);
                        written = true;
                    } catch (Throwable t) {
                    }
                }
                if (!written) {
                    store.addRecord(data, 0, end);
                }
            } catch (Throwable t) {
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Throwable t) {
            }
        }
        node.slots[0] = null;
        node.flag = 0;
    }

    // ---- save container (kind 98) and its six sections (kind-24 byte buffers) ----
    // A section keeps its bytes in slots[0] (counters[0] long), its cursor in counters[1],
    // "has data" in active and "changed since the last save" in flag.

    // Section i of a save container, rewound so it is read or written from its start.
    public static Node section(int i, Node save) {
        Node section = ((Node[]) save.slots[0])[i];
        if (section != null) {
            section.counters[1] = 0;
        }
        return section;
    }

    // Section i of the kept save in the app state's save table (root.slots[10].slots[3]).
    public static Node entryAt(int i, Node[] saves) {
        Node save = saves[0] != null ? saves[0] : saves[1];
        return section(i, save);
    }

    // Whether a section holds data (written as the int before its bytes).
    public static boolean getFlag(Node section) {
        return section != null && section.active != 0;
    }

    public static boolean isBitSetRoot(Node section) {
        return getFlag(section);
    }

    public static boolean hasData(Node section) {
        return getFlag(section);
    }

    // Ends writing a section: it is marked as holding data (or not) and as changed, so the next
    // loadOrSave(1, ...) writes it.
    public static void closeBlock(boolean present, Node section) {
        section.active = (short) (present ? 1 : 0);
        section.flag = 1;
    }

    // Clears section i of the save table: no data, zeroed bytes, changed.
    public static void resetRange(int i, Node[] saves) {
        Node section = entryAt(i, saves);
        if (section == null) {
            return;
        }
        byte[] bytes = (byte[]) section.slots[0];
        if (bytes != null) {
            for (int k = 0; k < bytes.length; k++) {
                bytes[k] = 0;
            }
        }
        closeBlock(false, section);
    }

    // The section that holds a game in progress (read into the kind-129 node).
    public static int getSaveSlot() {
        return 5;
    }

    public static boolean hasSave(int i) {
        return hasData(entryAt(i, (Node[]) ((Node) getRoot().slots[10]).slots[3]));
    }

    // Before a section is written out: its buffer exists and the cursor is at pos.
    public static void prepare(int pos, Node section) {
        if ((byte[]) section.slots[0] == null) {
            section.slots[0] = new byte[section.counters[0]];
        }
        section.counters[1] = pos;
    }

    // Size of the save record: header, marker int, version int, then per section its present
    // int and its bytes.
    public static int measureSize(Node container) {
        int size = getHeaderSize() + 8;
        for (int i = 0; i < container.counters[0]; i++) {
            size += 4 + getLength(((Node[]) container.slots[0])[i]);
        }
        return size;
    }

    // The saved game: section 5 into the kind-108 node of the app state, when it holds data.
    public static void readSection(Condition owner) {
        Node state = (Node) getRoot().slots[10];
        Node section = entryAt(getSaveSlot(), (Node[]) state.slots[3]);
        if (isBitSetRoot(section)) {
            readState(section, (Node) state.slots[5]);
        }
    }

    /**
     * Writer twin of readState(Node, boolean, Node): a kind-155 detail node (four ints, its
     * kind-142 and kind-72 entries, its map, 45 flags) or a kind-42 map (count, then 300 cell
     * records of 3 bytes, 5 with full).
     */
    public static void addEntry(Node out, boolean full, Node node) {
        if (node.kind != 42) {
            for (int i = 0; i < 4; i++) {
                writeInt(((int[]) node.slots[10])[i], out);
            }
            writeNode(out, (Node) node.slots[6]);
            writeNode(out, (Node) node.slots[3]);
            addEntry(out, full, (Node) node.slots[2]);
            for (int i = 0; i < 45; i++) {
                CityRules.writeByte((byte) (((boolean[]) node.slots[0])[i] ? 1 : 0), out);
            }
            return;
        }
        writeShort(node.flag, out);
        Cell[] cells = (Cell[]) node.slots[1];
        for (int i = 0; i < node.flag; i++) {
            Cell cell = cells[i];
            CityRules.writeByte((byte) cell.y, out);
            CityRules.writeByte((byte) cell.x, out);
            CityRules.writeByte((byte) cell.value, out);
            if (full) {
                CityRules.writeByte((byte) cell.count, out);
                CityRules.writeByte((byte) cell.slot, out);
            }
        }
        // pad to the fixed 300 records the reader skips
        for (int i = 0; i < 300 - node.flag; i++) {
            for (int b = full ? 5 : 3; b > 0; b--) {
                CityRules.writeByte((byte) 0, out);
            }
        }
    }

    // On the root header the current map is not saved: the primary section is marked empty, so
    // a load builds a fresh map instead.
    public static void writeDefaults(Node details) {
        Node primary = entryAt(0, (Node[]) ((Node) getRoot().slots[10]).slots[3]);
        if (primary != null) {
            closeBlock(false, primary);
        }
    }

    /**
     * Reader twin of writeRecord(Node, Block): board id (-1 = none), kind, state, count values,
     * then column and row shorts, or value int and status byte for a board of kind 0.
     */
    public static void readPart(Node in, Block block) {
        byte id = CityRules.readByte(in);
        block.kind = CityRules.readByte(in);
        block.state = CityRules.readByte(in);
        for (int i = 0; i < block.count; i++) {
            block.values[i] = CityRules.readByte(in);
        }
        // The block's board is read in place; a block written without one (id -1) reads into the
        // same stand-in board writeRecord wrote it from (getEntry(0, block)), which is dropped.
        Palette board = block.board;
        if (id == -1 || board == null) {
            board = getEntry(0, block);
        }
        if (board.kind != 0) {
            board.column = readShort(in);
            board.row = readShort(in);
        } else {
            board.value = readInt(in);
            board.status = CityRules.readByte(in);
        }
        if (id != -1) {
            board.id = id;
            block.board = board;
        }
    }

    // ---- text records ----

    // The count comma-separated tokens of a kind-76 tokenizer (slots[1] text, slots[0]
    // separator), each a new Resource without surrounding blanks. The cursor counters[0] ends
    // after the text.
    public static Resource[] readRecord(Node tokens, int count, Node owner) {
        Resource[] result = new Resource[count];
        byte[] text = ((Resource) tokens.slots[1]).bytes;
        byte separator = ((Resource) tokens.slots[0]).bytes[0];
        int length = stringLength(text);
        int pos = 0;
        for (int n = 0; n < count && pos <= length; n++) {
            int end = pos;
            while (end < length && text[end] != separator) {
                end++;
            }
            int start = pos;
            int stop = end;
            while (start < stop && text[start] == ' ') {
                start++;
            }
            while (stop > start && text[stop - 1] == ' ') {
                stop--;
            }
            byte[] token = new byte[stop - start + 1];
            System.arraycopy(text, start, token, 0, stop - start);
            result[n] = new Resource(token, 0);
            pos = end + 1;
        }
        tokens.counters[0] = length;
        return result;
    }

    // ---- script steps (kind-50 loader script: slots[0] int[] steps, counters[0] index) ----

    // Moves to the next step; flag (the "load() called" mark of a step) is cleared for it.
    public static int nextStep(Node script) {
        script.counters[0]++;
        script.flag = 0;
        return ((int[]) script.slots[0])[script.counters[0]];
    }

    // ---- dialogs of the kind-158 game screen (the command in slots[15]) ----

    // Dialog 0, 1 or 2 as a mode-which command in slots[15], set up like runCommand codes
    // 14, 16 and 13. data is unused (always null at the call sites).
    public static void openDialog(byte which, Object data, Node screen) {
        closeDialog(screen);
        Command dialog = new Command(screen, (int) which, 3);
        screen.slots[15] = dialog;
        addListener((Command) screen.slots[15], screen);
    }

    public static void closeDialog(Node screen) {
        Command dialog = (Command) screen.slots[15];
        if (dialog != null) {
            removeListener(dialog, screen);
            dialog.dispose();
            screen.slots[15] = null;
        }
    }

    // A list or scroll node goes back to position pos (its counters[1]), as seekStream does
    // for streams.
    public static void skipUntil(int pos, Node node) {
        seekStream(pos, node);
    }
