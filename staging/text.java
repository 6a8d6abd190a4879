    // Size of the text buffer of a Resource (0 when it has none); ensureCapacity grows it past this.
    public static int capacity(Resource record) {
        if (record.bytes == null) {
            return 0;
        }
        return record.bytes.length;
    }

    // Appends src[offset .. offset + count) to the 0-terminated text of dst, growing dst as needed.
    public static void appendRange(byte[] src, int offset, int count, Resource dst) {
        if (dst.bytes == null || dst.bytes.length == 0) {
            dst.bytes = new byte[16];
        }
        int length = stringLength(dst.bytes);
        ensureCapacity(length + count, dst);
        // src may be the old buffer of dst: it is read below the old end and written from it on.
        for (int i = 0; i < count; i++) {
            dst.bytes[length + i] = src[offset + i];
        }
        dst.bytes[length + count] = 0;
    }

    // Appends the text of src to the end of dst (src may be dst itself).
    public static void appendResource(Resource src, Resource dst) {
        if (src == null || src.bytes == null) {
            return;
        }
        appendRange(src.bytes, 0, stringLength(src.bytes), dst);
    }

    // Appends the 0-terminated bytes of src to dst (duplicate builds dst + src with it).
    public static void copyBytes(byte[] src, Resource dst) {
        appendRange(src, 0, stringLength(src), dst);
    }

    // Replaces the text of dst by the text of src; dst keeps its own buffer when it is large enough.
    public static void copyResource(Resource src, Resource dst) {
        if (src == dst) {
            return;
        }
        int length = stringLength(src.bytes);
        // src may share its buffer with dst, so the text is taken out before dst is cleared.
        byte[] text = new byte[length];
        System.arraycopy(src.bytes, 0, text, 0, length);
        if (dst.bytes != null && dst.bytes.length > 0) {
            dst.bytes[0] = 0;
        }
        appendRange(text, 0, length, dst);
    }

    // Position of the first byte b at or after from in the text of resource, -1 when it is not there.
    public static int indexOfByte(byte b, int from, Resource resource) {
        for (int i = from; resource.bytes[i] != 0; i++) {
            if (resource.bytes[i] == b) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isNonEmptyString(Resource resource) {
        if (resource == null) {
            return false;
        }
        if (resource.mode != 0) {
            return resource.length > 0;
        }
        return resource.bytes != null && resource.bytes.length > 0 && resource.bytes[0] != 0;
    }

    // Lowercases A-Z in place, up to the terminating 0.
    public static void lowerCaseAscii(Resource resource) {
        for (int i = 0; resource.bytes[i] != 0; i++) {
            byte b = resource.bytes[i];
            if (b >= 65 && b <= 90) {
                resource.bytes[i] = (byte) (b + 32);
            }
        }
    }

    // JAD/manifest property named by key, as text; an empty Resource when the property is absent.
    public static Resource getAppProperty(Resource key) {
        String value = null;
        try {
            value = ((javax.microedition.midlet.MIDlet) city).getAppProperty(toAsciiString(key));
        } catch (Exception e) {
        }
        if (value == null) {
            return new Resource(0);
        }
        return toBytes(value);
    }

    // Sum of the unsigned bytes data[offset .. offset + count): the record check stored in the
    // first header int of a save record (loadRecord compares it with readInt at position 0).
    public static int checksum(byte[] data, int offset, int count) {
        int sum = 0;
        for (int i = offset; i < offset + count; i++) {
            sum += data[i] & 0xFF;
        }
        return sum;
    }

    // Appends text to the text of a widget (slots[2]) and lays it out again like setText.
    public static void appendText(Resource text, Node node) {
        if (text == null) {
            return;
        }
        Resource current = (Resource) node.slots[2];
        if (current == null) {
            current = new Resource(0);
        }
        appendResource(text, current);
        if (node.kind == 95) {
            // A kind-95 menu keeps its item count in counters[0] (see setup): only the title is set.
            node.slots[2] = current;
            return;
        }
        setText(current, node);
    }

    // Text entry id of a text table node (a property bag such as slots[4], read with getEntry).
    public static Resource getLabel(Node table, byte id) {
        Object entry = getEntry(id, table);
        return (Resource) entry;
    }

    // The map node of a city (getCity().slots[4], the node findItem searches), and in general the
    // node a holder keeps in slots[4].
    public static Node getLocale(Node node) {
        return (Node) node.slots[4];
    }

    // Byte field of the current record of an item/tile node: the record starts at offset
    // ((int[]) slots[8])[states[2]] of the data bytes of slots[0], as in getTileByte(Node).
    public static int getTileByte(int field, Node node) {
        byte[] data = (byte[]) ((Node) node.slots[0]).slots[0];
        int offset = ((int[]) node.slots[8])[(byte) node.states[2]];
        return data[offset + field];
    }

    // Text id kept in field index of the node's record (getLabelId reads 26 or 27).
    public static int getText(int index, Node node) {
        return getTileByte(index, node);
    }

    // The context object that applyValue needs: the node's property bag.
    public static Object getContext(Node node) {
        return node.slots[4];
    }

    // Whether requirement type applies to the item at all; canPlace(type, node) is checked only
    // then. Mirrors the gates of canPlace: 11 needs a required good, 10 a ready item, the other
    // types a requirement other than -127 (= none).
    public static boolean getLevelByte(byte type, Node node) {
        if (type == 11) {
            return isNotMarker(node);
        }
        if (type == 10) {
            return isReady(node);
        }
        if (type >= 0 && type <= 4) {
            return getRequirement(type, node) != -127;
        }
        return getStatValue(type, node) != -127;
    }

    // Kind-185 label: counters[0] is its clock; the attached child (slots[1]) runs on that clock.
    public static void advanceLabel(int dt, Node label) {
        label.counters[0] = label.counters[0] + dt;
        Node child = (Node) label.slots[1];
        if (child != null) {
            child.update(label.counters[0], dt);
        }
    }

    // Turns text into glyph indices in label.values through the font range table of the surface
    // (textData: [0] first code, [1] count, [2 + i] glyph, all unsigned; 255 = no glyph, as in
    // lookupIndex). The label then holds the glyph table (mode 1, length = number of glyphs).
    public static void fillLabel(Object table, byte[] text, Resource label) {
        int length = stringLength(text);
        label.values = new int[length];
        for (int i = 0; i < length; i++) {
            label.values[i] = glyphOf(table, text[i]);
        }
        label.length = length;
        label.mode = 1;
    }

    // Glyph of one character in a range table held as byte[] or short[].
    private static int glyphOf(Object table, byte ch) {
        if (table instanceof short[]) {
            short[] range = (short[]) table;
            int offset = (ch & 0xff) - (range[0] & 0xff);
            if (offset >= 0 && offset < (range[1] & 0xff)) {
                return range[2 + offset] & 0xff;
            }
            return 255;
        }
        byte[] range = (byte[]) table;
        int offset = (ch & 0xff) - (range[0] & 0xff);
        if (offset >= 0 && offset < (range[1] & 0xff)) {
            return range[2 + offset] & 0xff;
        }
        return 255;
    }
