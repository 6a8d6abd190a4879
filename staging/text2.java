    // ---- text: comparison, conversion, sizes ----

    // Byte-string equality up to the 0 terminator (int tables: the same values up to length).
    public static boolean textEquals(Resource a, Resource b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.mode != 0 || b.mode != 0) {
            if (a.mode == 0 || b.mode == 0 || a.length != b.length) {
                return false;
            }
            for (int i = 0; i < a.length; i++) {
                if (a.values[i] != b.values[i]) {
                    return false;
                }
            }
            return true;
        }
        byte[] x = a.bytes;
        byte[] y = b.bytes;
        for (int i = 0; ; i++) {
            // A buffer without a terminator ends where the array ends.
            byte p = x != null && i < x.length ? x[i] : 0;
            byte q = y != null && i < y.length ? y[i] : 0;
            if (p != q) {
                return false;
            }
            if (p == 0) {
                return true;
            }
        }
    }

    // The text up to its 0 terminator as a String, one char per byte (record store names, paths).
    public static String toAsciiString(Resource resource) {
        if (resource == null || resource.bytes == null) {
            return "";
        }
        byte[] bytes = resource.bytes;
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (bytes[i] & 0xFF);
        }
        return new String(chars);
    }

    // Plain decimal text of n ('-' first when negative), with no grouping and no currency sign.
    public static Resource toPlainText(int n) {
        return new Resource(n, 0);
    }

    // The low byte of a value, sign-extended (layoutLabel tests its bit 0).
    public static int singleByte(int value) {
        return (byte) value;
    }

    // Writes the chars of tag at offset, each as two bytes high byte first: "\u504c\u5445" gives
    // the 4-byte PNG chunk type "PLTE" (loadImage).
    public static void writeTag(String tag, byte[] buffer, int offset) {
        for (int i = 0; i < tag.length(); i++) {
            char c = tag.charAt(i);
            buffer[offset++] = (byte) (c >> 8);
            buffer[offset++] = (byte) c;
        }
    }

    // Reallocates the buffer of a Resource to size entries (values for an int table, bytes for a
    // text), keeping what fits. ensureCapacity(Resource, int) sets length afterwards.
    public static void resize(int size, Resource resource) {
        if (resource.mode != 0) {
            int[] grown = new int[size];
            if (resource.values != null) {
                int count = resource.values.length < size ? resource.values.length : size;
                System.arraycopy(resource.values, 0, grown, 0, count);
            }
            resource.values = grown;
            return;
        }
        byte[] grown = new byte[size];
        if (resource.bytes != null) {
            int count = resource.bytes.length < size ? resource.bytes.length : size;
            System.arraycopy(resource.bytes, 0, grown, 0, count);
        }
        resource.bytes = grown;
    }

    // ---- fonts ----

    /**
     * Pixel width of count characters of text from start in a font (count < 0: to the end). It
     * runs the loop of drawTileRun without drawing: filterChar, lookupIndex, and for font
     * versions above 3 the kerning pairs. Each glyph advances by the frame width ([6]) plus its
     * gap ([4]); with first set the gap of the first glyph is taken back, as drawFrame does.
     */
    public static int measure(Resource text, int start, int count, boolean first, Config font) {
        Node data = font.source;
        short[] frames = font.table.frames;
        if (count == 0) {
            return 0;
        }
        int remaining = count;
        if (count < 0) {
            remaining = stringLength(text.bytes) - start;
            if (remaining <= 0) {
                return 0;
            }
        }
        int x = 0;
        if (((byte[]) data.slots[0])[0] > 3) {
            int next = start + 1;
            byte current = filterChar(text.bytes[start], remaining == 1, data);
            for (; remaining > 1; remaining--) {
                byte previous = current;
                byte following = filterChar(text.bytes[next], remaining == 2, data);
                next++;
                current = following;
                if (previous != 0) {
                    int glyph = lookupIndex(previous, data);
                    if (glyph != 255) {
                        x = advanceGlyph(frames, glyph, x, first);
                        first = false;
                        int kerning = findIndex((short) previous, (short) following, data);
                        if (kerning != -1) {
                            x += ((Node[]) data.slots[1])[kerning].flag;
                        }
                    }
                }
            }
            if (current != 0) {
                int glyph = lookupIndex(current, data);
                if (glyph != 255) {
                    x = advanceGlyph(frames, glyph, x, first);
                }
            }
            return x;
        }
        int pos = start;
        do {
            byte current = filterChar(text.bytes[pos], remaining == 1, data);
            pos++;
            if (current != 0) {
                int glyph = lookupIndex(current, data);
                if (glyph != 255) {
                    x = advanceGlyph(frames, glyph, x, first);
                    first = false;
                }
            }
        } while (--remaining != 0);
        return x;
    }

    // The x after one glyph, as drawFrame returns it.
    private static int advanceGlyph(short[] frames, int glyph, int x, boolean first) {
        int base = glyph << 3;
        int gap = frames[base + 4];
        if (first) {
            x -= gap;
        }
        return x + frames[base + 6] + gap;
    }

    // Kerning pair of a font (kind 80): the index in slots[1] of the kind-63 pair node whose
    // states[0]/[1] are the two glyph codes (its flag is the x adjustment), or -1.
    public static int findIndex(short first, short second, Node font) {
        Node[] pairs = (Node[]) font.slots[1];
        if (pairs == null) {
            return -1;
        }
        for (int i = 0; i < pairs.length; i++) {
            Node pair = pairs[i];
            if (pair != null && pair.states[0] == first && pair.states[1] == second) {
                return i;
            }
        }
        return -1;
    }

    // ---- locale ----

    /**
     * Locale code of a locale name such as "de", "en-GB" or "fr_FR" (only the two-letter
     * language counts, in any case) or of a number ("5"). The codes are the languages the
     * registry builds a node for (Node kind 29) and kind 68 lists: 5 de, 6 en, 7 es, 9 fr,
     * 11 it. 1 = not recognised (empty, "NULL", anything else); 2 is the default, final when
     * forced.
     */
    public static short parseLocale(Resource name) {
        if (name == null || name.bytes == null || name.mode != 0) {
            return 1;
        }
        byte[] b = name.bytes;
        int length = stringLength(b);
        if (length == 0) {
            return 1;
        }
        if (b[0] >= '0' && b[0] <= '9') {
            int code = 0;
            for (int i = 0; i < length && b[i] >= '0' && b[i] <= '9'; i++) {
                code = code * 10 + (b[i] - '0');
                if (code > 255) {
                    return 1;
                }
            }
            return code < 2 ? 1 : (short) code;
        }
        if (length < 2 || length > 2 && b[2] != '-' && b[2] != '_') {
            return 1;
        }
        int c0 = b[0] | 0x20;
        int c1 = b[1] | 0x20;
        if (c0 == 'd' && c1 == 'e') {
            return 5;
        }
        if (c0 == 'e' && c1 == 'n') {
            return 6;
        }
        if (c0 == 'e' && c1 == 's') {
            return 7;
        }
        if (c0 == 'f' && c1 == 'r') {
            return 9;
        }
        if (c0 == 'i' && c1 == 't') {
            return 11;
        }
        return 1;
    }

    // A locale the game has (the default 2 or a kind-68 language) stays; anything else is 1.
    public static short normalizeLocale(short locale) {
        switch (locale) {
            case 2:
            case 5:
            case 6:
            case 7:
            case 9:
            case 11:
                return locale;
            default:
                return 1;
        }
    }

    // Whether Force-Locale or the device's microedition.locale names a language the game has,
    // as getLocale reads them but without its fall-back to the default.
    public static boolean resolveLocale() {
        Resource forced = new Resource(getAppProperty(toBytes("Force-Locale")), 0);
        if (normalizeLocale(parseLocale(forced)) != 1) {
            return true;
        }
        if (stringLength(forced.bytes) > 5 && textEquals(toBytes("auto-"), sliceBytes(0, 5, forced))
                && normalizeLocale(parseLocale(sliceBytes(5, -1, forced))) != 1) {
            return true;
        }
        String device = null;
        try {
            device = System.getProperty("microedition.locale");
        } catch (Exception e) {
        }
        return device != null && normalizeLocale(parseLocale(toBytes(device))) != 1;
    }

    // The node that lists the city's building ids: the kind-187 node in city.slots[0], whose
    // slots[0] is the int table of ids (attachEffect reads values[i]).
    public static Node getLocaleNode(Node city) {
        return (Node) city.slots[0];
    }

    // The text table messages are looked up in (getMessage): the resource group (slots[4]) of
    // the screen on show, which holds every text of that screen by entry id.
    public static Node getTextTable() {
        return (Node) getScreen().slots[4];
    }

    // 1 when the owner's entry (kind 155) has id value among its flags (boolean[45] in slots[0]),
    // else 0; getOpcodeValue returns it for opcode 30.
    public static int containsByte(int value, Node owner) {
        boolean[] flags = (boolean[]) owner.slots[0];
        if (flags == null || value < 0 || value >= flags.length) {
            return 0;
        }
        return flags[value] ? 1 : 0;
    }

    // ---- byte streams ----

    /**
     * Next byte of a stream node. Kind 38 (a chunked resource file) reads through readFully into
     * its byte[4] in slots[0]; records (kind 11) and save sections (kind 24) take the byte at the
     * cursor counters[1] of their bytes in slots[0].
     */
    public static byte readByte(Node node) {
        if (node.kind == 38) {
            byte[] one = (byte[]) node.slots[0];
            readFully(one, 0, 1, node);
            return one[0];
        }
        byte[] data = (byte[]) node.slots[0];
        int pos = node.counters[1];
        node.counters[1] = pos + 1;
        return data[pos];
    }

    public static byte[] readBytes(int count, Node node) {
        byte[] bytes = new byte[count];
        if (node.kind == 38) {
            if (count > 0) {
                readFully(bytes, 0, count, node);
            }
            return bytes;
        }
        System.arraycopy((byte[]) node.slots[0], node.counters[1], bytes, 0, count);
        node.counters[1] += count;
        return bytes;
    }

    /**
     * Writes a byte at the cursor counters[1] of a record (kind 11) or a save section (kind 24).
     * A record grows its buffer when full (counters[0] is its size) and keeps its written end in
     * counters[2], which releaseBuffer commits; a section keeps its fixed length.
     */
    public static void writeByte(byte value, Node node) {
        byte[] data = (byte[]) node.slots[0];
        int pos = node.counters[1];
        if (data == null || pos >= data.length) {
            byte[] grown = new byte[(pos + 1) * 2 > 16 ? (pos + 1) * 2 : 16];
            if (data != null) {
                System.arraycopy(data, 0, grown, 0, data.length);
            }
            data = grown;
            node.slots[0] = data;
            if (node.kind == 11) {
                node.counters[0] = data.length;
            }
        }
        data[pos] = value;
        node.counters[1] = pos + 1;
        if (node.kind == 11 && node.counters[2] < pos + 1) {
            node.counters[2] = pos + 1;
        }
    }

    public static void writeBytes(byte[] data, int count, Node node) {
        for (int i = 0; i < count; i++) {
            writeByte(data[i], node);
        }
    }

    /**
     * The last record of the record store named name: a new array when buffer is null, else
     * copied into buffer at offset (and buffer returned). create opens a missing store as an
     * empty one. null when the store or the record cannot be read.
     */
    public static byte[] readRecordBytes(Resource name, byte[] buffer, int offset, boolean create) {
        javax.microedition.rms.RecordStore store = null;
        byte[] result = null;
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore(toAsciiString(name), create);
            int id = store.getNextRecordID() - 1;
            if (buffer == null) {
                result = store.getRecord(id);
            } else {
                store.getRecord(id, buffer, offset);
                result = buffer;
            }
        } catch (Throwable t) {
            result = null;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Throwable t) {
        }
        return result;
    }

    // Text entry id of a resource group (its Object[] in slots[1], as getEntry reads it); with a
    // non-zero copy the caller gets its own copy. An entry that is no text gives an empty one.
    public static Resource readResource(Node group, byte id, int copy) {
        Object entry = getEntry(id, group);
        if (!(entry instanceof Resource)) {
            return new Resource(0);
        }
        if (copy != 0) {
            return new Resource((Resource) entry, 0);
        }
        return (Resource) entry;
    }

    // ---- images ----

    // Decodes the encoded image data[0 .. size) of a list row's image (slots[2]) on first show;
    // the row then has its size in states[3]/[4], which marks it as built.
    public static void setImage(byte[] data, int size, Node row) {
        Surface surface = (Surface) row.slots[2];
        if (data == null || size <= 0 || surface == null) {
            return;
        }
        javax.microedition.lcdui.Image image;
        try {
            image = javax.microedition.lcdui.Image.createImage(data, 0, size);
        } catch (Exception e) {
            return;
        }
        surface.image = image;
        surface.clipWidth = (short) image.getWidth();
        surface.clipHeight = (short) image.getHeight();
        row.states[3] = (short) image.getWidth();
        row.states[4] = (short) image.getHeight();
        invalidate(row);
    }

    // Kind 188 icons: the picture becomes the image encoded in bytes (one of the four variants
    // each icon has in slots[10]), as loadImage fills a Picture.
    public static void setPixels(byte[] bytes, Picture picture) {
        if (bytes == null || picture == null) {
            return;
        }
        javax.microedition.lcdui.Image created;
        try {
            created = javax.microedition.lcdui.Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            return;
        }
        picture.width = (short) created.getWidth();
        picture.height = (short) created.getHeight();
        picture.image = created;
    }

    // ---- labels and texts of widgets ----

    // Text of a kind-106 label: mirrors readFields(106), slots[2] the text and counters[0]
    // its count.
    public static void setResource(Resource text, Node label) {
        if (text == null) {
            text = new Resource(0);
        }
        label.slots[2] = text;
        label.counters[0] = countOf(text.bytes);
        invalidate(label);
    }

    // The text of a text panel: kind 95 (Node(boolean, boolean)) keeps it in slots[2], because
    // its counters hold the item count and mode (setup); other labels take it through setText.
    public static void setLabel(Resource text, Node node) {
        if (node.kind == 95) {
            node.slots[2] = text;
            invalidate(node);
            return;
        }
        setText(text, node);
    }

    // A text shown in a screen's text panel: kind 172 shows the help of the focused item in its
    // kind-95 panel (slots[11]); any other node takes it as its label.
    public static void assign(Resource text, Node node) {
        if (node.kind == 172) {
            setLabel(text, (Node) node.slots[11]);
            return;
        }
        setLabel(text, node);
    }

    // Title of a screen, kept in its title box (the caller then repaints it with refreshTitle).
    public static void setTitle(Resource text, Node title) {
        setLabel(text, title);
    }

    // Text of a scrolling text box (isOverCapacity compares its rows with its visible rows);
    // fromTop scrolls it back to its first line.
    public static void setText(Node box, Resource text, boolean fromTop) {
        setText(text, box);
        if (fromTop && box.states.length > 6) {
            setOffset((short) 0, (short) 0, box);
        }
    }

    // The colour (style byte) of a text label, states[5] as readFields(106) loads it. A kind-19
    // holder (a screen's soft-key slots[5]/[6]) passes it on to the label it holds.
    public static void setTextColor(int color, Node label) {
        if (label.kind == 19) {
            if (label.slots[0] != null) {
                setTextColor(color, (Node) label.slots[0]);
            }
            return;
        }
        if (label.states.length > 5) {
            label.states[5] = (short) color;
            invalidate(label);
        }
    }

    // Shows a message in the dialog (kind 61, app state slots[6]): the text goes to the panel it
    // holds in slots[0], then the dialog is made visible.
    public static void showMessage(Resource text, Node dialog) {
        Node panel = (Node) dialog.slots[0];
        if (panel != null) {
            setLabel(text, panel);
        }
        setVisible(true, dialog);
    }

    // The tip of the map cursor (kind 143): its tip label (slots[16]) shows text and, on the next
    // line, info; null hides it.
    public static void showTip(Resource text, Resource info, Node cursor) {
        Node tip = (Node) cursor.slots[16];
        if (tip == null) {
            return;
        }
        if (text == null) {
            setShown(false, tip);
            return;
        }
        Resource line = new Resource(text, 0);
        if (info != null) {
            appendRange(new byte[] {10}, 0, 1, line);
            appendResource(info, line);
        }
        setText(line, tip);
        setShown(true, tip);
    }

    /**
     * Common end of dispose for the screens placed with initChildren/setCounter (kinds 79, 91,
     * 94, 105, 115, 116, 124, 174): the children attachChild2 put in slots[2] (count
     * counters[0]) are disposed, the soft-key holders dropped and the screen leaves the display.
     */
    public static void releaseResources(Node screen) {
        if (screen.slots[2] instanceof Node[]) {
            Node[] children = (Node[]) screen.slots[2];
            int count = screen.counters[0] < children.length ? screen.counters[0] : children.length;
            for (int i = 0; i < count; i++) {
                if (children[i] != null) {
                    children[i].dispose();
                    children[i] = null;
                }
            }
            screen.counters[0] = 0;
        }
        screen.slots[5] = null;
        screen.slots[6] = null;
        setContainer(null, screen);
    }

    // Id of the good an item needs (canPlace type 11), -127 = none. It is the requirement byte of
    // shop type 11 in the item record, at 9 + type like the other shop types (economy's
    // getStatValue/getBaseStat read types 0..9 at bytes 9..18).
    public static int getTextHeight(Node item) {
        return getTileByte(9 + 11, item);
    }
