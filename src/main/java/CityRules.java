import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class CityRules
{
    public static boolean enabled = true;

    public static Node root;

    public static simcitymetropolis midlet;

    public static Object lock;

    public static int[] counters;

    public static int[] pair;

    public static short[] levelIds;

    public static MainCanvas canvas;

    public static byte[] buffer;

    public static short locale;

    public static boolean dirty;

    public static simcitymetropolis activeMidlet;

    public static Surface surface;

    public static Image icon;

    public static short[] offsets;

    public static Node global;

    public static int step;

    static
    {
        // Each array in this block is local, and only the ones assigned to a field below outlive
        // the initializer; the others are dropped when it finishes.
        byte[] array = new byte[3];
        array[0] = 1;
        array[1] = -1;
        array[2] = 1;
        byte[] array2 = new byte[8];
        array2[0] = 7;
        array2[1] = 7;
        array2[2] = 7;
        array2[3] = 7;
        array2[4] = 7;
        array2[5] = 7;
        array2[6] = 7;
        array2[7] = -1;
        byte[] array3 = new byte[3];
        array3[0] = -1;
        array3[1] = 0;
        array3[2] = 0;
        byte[] array4 = new byte[2];
        array4[0] = 1;
        array4[1] = -1;
        byte[] array5 = new byte[3];
        array5[0] = 1;
        array5[1] = -1;
        array5[2] = 1;
        byte[] array6 = new byte[3];
        array6[0] = 2;
        array6[1] = 2;
        array6[2] = -1;
        byte[] array7 = new byte[8];
        array7[0] = 3;
        array7[1] = 3;
        array7[2] = 7;
        array7[3] = -1;
        array7[4] = 3;
        array7[5] = 3;
        array7[6] = 3;
        array7[7] = 3;
        byte[] array8 = new byte[2];
        array8[0] = -1;
        array8[1] = 0;
        byte[] array9 = new byte[31];
        array9[0] = 23;
        array9[1] = 23;
        array9[2] = 23;
        array9[3] = 23;
        array9[4] = 23;
        array9[5] = 9;
        array9[6] = 23;
        array9[7] = 23;
        array9[8] = 23;
        array9[9] = 23;
        array9[10] = 23;
        array9[11] = 23;
        array9[12] = 23;
        array9[13] = 23;
        array9[14] = 9;
        array9[15] = 23;
        array9[16] = 23;
        array9[17] = 23;
        array9[18] = 23;
        array9[19] = 23;
        array9[20] = 23;
        array9[21] = 9;
        array9[22] = 23;
        array9[23] = -1;
        array9[24] = 23;
        array9[25] = 23;
        array9[26] = 23;
        array9[27] = 23;
        array9[28] = 23;
        array9[29] = 23;
        array9[30] = 23;
        byte[] array10 = new byte[4];
        array10[0] = -1;
        array10[1] = 0;
        array10[2] = 0;
        array10[3] = 0;
        byte[] array11 = new byte[11];
        array11[0] = 6;
        array11[1] = 10;
        array11[2] = 6;
        array11[3] = 6;
        array11[4] = 10;
        array11[5] = 6;
        array11[6] = -1;
        array11[7] = 9;
        array11[8] = 9;
        array11[9] = 10;
        array11[10] = 6;
        byte[] array12 = new byte[3];
        array12[0] = -1;
        array12[1] = 0;
        array12[2] = 0;
        byte[] array13 = new byte[3];
        array13[0] = -1;
        array13[1] = 0;
        array13[2] = 0;
        byte[] initialBuffer = new byte[5];
        initialBuffer[0] = -1;
        initialBuffer[1] = -1;
        initialBuffer[2] = -1;
        initialBuffer[3] = -1;
        initialBuffer[4] = -1;
        // Starts with all five slots at -1, so every slot reads as unset until something writes to
        // it.
        buffer = initialBuffer;
        byte[] array15 = new byte[2];
        array15[0] = 1;
        array15[1] = -1;
        byte[] array16 = new byte[3];
        array16[0] = -1;
        array16[1] = -1;
        array16[2] = -1;
        byte[] array17 = new byte[4];
        array17[0] = -1;
        array17[1] = -1;
        array17[2] = -1;
        array17[3] = -1;
        lock = new Object();
        counters = new int[8];
        // step begins at 1, not 0.
        step = 1;
        pair = new int[2];
        dirty = true;
        // Holds six short ids in a fixed order; code that indexes it must stay below 6.
        short[] ids = new short[6];
        ids[0] = 5;
        ids[1] = 6;
        ids[2] = 7;
        ids[3] = 9;
        ids[4] = 11;
        ids[5] = 1;
        levelIds = ids;
        // index starts at the first entry.
        locale = 0;
        // Holds 194 entries in which -1 marks an index with no value; a reader must test for -1
        // before using an entry.
        short[] offsetTable = new short[194];
        offsetTable[0] = -1;
        offsetTable[1] = 136;
        offsetTable[2] = 73;
        offsetTable[3] = 52;
        offsetTable[4] = 32;
        offsetTable[5] = -1;
        offsetTable[6] = -1;
        offsetTable[7] = 103;
        offsetTable[8] = -1;
        offsetTable[9] = -1;
        offsetTable[10] = -1;
        offsetTable[11] = 156;
        offsetTable[12] = -1;
        offsetTable[13] = -1;
        offsetTable[14] = 2;
        offsetTable[15] = -1;
        offsetTable[16] = -1;
        offsetTable[17] = -1;
        offsetTable[18] = -1;
        offsetTable[19] = -1;
        offsetTable[20] = 14;
        offsetTable[21] = -1;
        offsetTable[22] = 78;
        offsetTable[23] = 73;
        offsetTable[24] = -1;
        offsetTable[25] = 52;
        offsetTable[26] = 51;
        offsetTable[27] = -1;
        offsetTable[28] = -1;
        offsetTable[29] = -1;
        offsetTable[30] = 173;
        offsetTable[31] = -1;
        offsetTable[32] = -1;
        offsetTable[33] = -1;
        offsetTable[34] = -1;
        offsetTable[35] = -1;
        offsetTable[36] = -1;
        offsetTable[37] = -1;
        offsetTable[38] = 156;
        offsetTable[39] = -1;
        offsetTable[40] = -1;
        offsetTable[41] = 7;
        offsetTable[42] = -1;
        offsetTable[43] = -1;
        offsetTable[44] = -1;
        offsetTable[45] = -1;
        offsetTable[46] = -1;
        offsetTable[47] = 173;
        offsetTable[48] = -1;
        offsetTable[49] = 99;
        offsetTable[50] = 67;
        offsetTable[51] = 96;
        offsetTable[52] = -1;
        offsetTable[53] = -1;
        offsetTable[54] = -1;
        offsetTable[55] = -1;
        offsetTable[56] = 157;
        offsetTable[57] = -1;
        offsetTable[58] = 184;
        offsetTable[59] = 51;
        offsetTable[60] = 52;
        offsetTable[61] = -1;
        offsetTable[62] = -1;
        offsetTable[63] = -1;
        offsetTable[64] = 184;
        offsetTable[65] = -1;
        offsetTable[66] = -1;
        offsetTable[67] = 173;
        offsetTable[68] = -1;
        offsetTable[69] = 75;
        offsetTable[70] = -1;
        offsetTable[71] = -1;
        offsetTable[72] = -1;
        offsetTable[73] = -1;
        offsetTable[74] = -1;
        offsetTable[75] = 96;
        offsetTable[76] = -1;
        offsetTable[77] = -1;
        offsetTable[78] = 30;
        offsetTable[79] = 124;
        offsetTable[80] = 5;
        offsetTable[81] = -1;
        offsetTable[82] = -1;
        offsetTable[83] = -1;
        offsetTable[84] = 30;
        offsetTable[85] = 184;
        offsetTable[86] = 173;
        offsetTable[87] = 138;
        offsetTable[88] = -1;
        offsetTable[89] = -1;
        offsetTable[90] = 157;
        offsetTable[91] = 105;
        offsetTable[92] = 51;
        offsetTable[93] = 173;
        offsetTable[94] = 105;
        offsetTable[95] = 32;
        offsetTable[96] = 174;
        offsetTable[97] = -1;
        offsetTable[98] = -1;
        offsetTable[99] = 30;
        offsetTable[100] = 7;
        offsetTable[101] = -1;
        offsetTable[102] = -1;
        offsetTable[103] = 30;
        offsetTable[104] = -1;
        offsetTable[105] = 116;
        offsetTable[106] = 2;
        offsetTable[107] = -1;
        offsetTable[108] = 138;
        offsetTable[109] = -1;
        offsetTable[110] = -1;
        offsetTable[111] = 32;
        offsetTable[112] = 78;
        offsetTable[113] = 138;
        offsetTable[114] = -1;
        offsetTable[115] = 51;
        offsetTable[116] = 138;
        offsetTable[117] = -1;
        offsetTable[118] = 32;
        offsetTable[119] = 181;
        offsetTable[120] = 86;
        offsetTable[121] = -1;
        offsetTable[122] = 138;
        offsetTable[123] = -1;
        offsetTable[124] = 116;
        offsetTable[125] = 138;
        offsetTable[126] = 103;
        offsetTable[127] = -1;
        offsetTable[128] = 103;
        offsetTable[129] = -1;
        offsetTable[130] = 30;
        offsetTable[131] = 51;
        offsetTable[132] = 181;
        offsetTable[133] = -1;
        offsetTable[134] = 30;
        offsetTable[135] = -1;
        offsetTable[136] = 32;
        offsetTable[137] = -1;
        offsetTable[138] = -1;
        offsetTable[139] = 2;
        offsetTable[140] = -1;
        offsetTable[141] = -1;
        offsetTable[142] = -1;
        offsetTable[143] = 99;
        offsetTable[144] = 184;
        offsetTable[145] = -1;
        offsetTable[146] = 92;
        offsetTable[147] = 30;
        offsetTable[148] = -1;
        offsetTable[149] = 103;
        offsetTable[150] = -1;
        offsetTable[151] = -1;
        offsetTable[152] = -1;
        offsetTable[153] = 184;
        offsetTable[154] = 26;
        offsetTable[155] = -1;
        offsetTable[156] = -1;
        offsetTable[157] = 103;
        offsetTable[158] = 124;
        offsetTable[159] = -1;
        offsetTable[160] = -1;
        offsetTable[161] = 75;
        offsetTable[162] = 125;
        offsetTable[163] = -1;
        offsetTable[164] = 138;
        offsetTable[165] = 75;
        offsetTable[166] = -1;
        offsetTable[167] = -1;
        offsetTable[168] = -1;
        offsetTable[169] = -1;
        offsetTable[170] = 73;
        offsetTable[171] = 138;
        offsetTable[172] = 51;
        offsetTable[173] = 2;
        offsetTable[174] = 116;
        offsetTable[175] = 147;
        offsetTable[176] = 73;
        offsetTable[177] = -1;
        offsetTable[178] = 51;
        offsetTable[179] = 52;
        offsetTable[180] = -1;
        offsetTable[181] = 157;
        offsetTable[182] = -1;
        offsetTable[183] = 75;
        offsetTable[184] = 14;
        offsetTable[185] = -1;
        offsetTable[186] = 170;
        offsetTable[187] = -1;
        offsetTable[188] = 51;
        offsetTable[189] = -1;
        offsetTable[190] = 32;
        offsetTable[191] = 52;
        offsetTable[192] = -1;
        offsetTable[193] = -1;
        offsets = offsetTable;
    }

    public static boolean readBoolean(Node node)
    {
        // Consumes one byte from the node; any nonzero value, including negative bytes, reads as
        // true.
        if (CityRules.readByte(node) != 0)
        {
            return true;
        }
        return false;
    }

    public static boolean isFlagFive(Node node)
    {
        // Only the low eight bits of flag are compared, so any flag value whose low byte is 5 (for
        // example 261) also passes.
        return (byte) node.flag == 5;
    }

    private static int getBoardFactor(Palette board)
    {
        // Returns 2 when the board is zero by CityRules.isZero, and 5 in every other case.
        if (CityRules.isZero(board))
        {
            return 2;
        }
        return 5;
    }

    public static boolean hasReadyNode(Palette board)
    {
        // A board without a node counts as not ready instead of passing null to isReady.
        if (board.node != null)
        {
            return isReady(board.node);
        }
        return false;
    }

    public static int getModeValue(int mode)
    {
        // Modes 0, 1 and 2 map to 37, 45 and 40; any other mode, including negative values, gives
        // 0.
        return mode == 0 ? 37 : (mode == 1 ? 45 : (mode == 2 ? 40 : 0));
    }

    // Reads two bytes as a big-endian short.
    public static short readShort(Node node)
    {
        // Java evaluates operands left to right, so the first byte read lands in the high eight
        // bits. The second byte is masked with 0xFF so sign extension cannot set the high bits;
        // bytes 0x01 and 0xFF give 0x01FF = 511 rather than -1.
        return (short) (CityRules.readByte(node) << 8 | CityRules.readByte(node) & 0xFF);
    }

    public static boolean hasValidTextHeight(Node node)
    {
        // -127 is the value this check treats as "no height"; every other result counts as valid.
        if (getRequiredGood(node) != -127)
        {
            return true;
        }
        return false;
    }

    // Length of a zero-terminated byte string.
    public static int stringLength(byte[] bytes)
    {
        int length = 0;
        // Has no bounds check: an array with no zero byte throws ArrayIndexOutOfBoundsException. A
        // zero at index 0 gives length 0, and null input throws NullPointerException.
        while (bytes[length] != 0)
        {
            length++;
        }
        return length;
    }

    /**
     * Row-major indexing where column is treated as the row number: column 2, offset 3 and rowSize
     * 10 give 23. Callers must keep offset below rowSize or the result runs into the next row;
     * large inputs can overflow int without any check.
     */
    private static int toIndex(int column, int offset, int rowSize)
    {
        return column * rowSize + offset;
    }

/**
 * Holds the per-kind setup run when a node becomes active; the static fields are shared state that
 * fetchParts itself never reads or writes.
 */

    // Fetches the child nodes and resources a node needs, depending on its kind.
    public static void fetchParts(Node node) {
        switch (node.kind) {
            case 1:
                // Reads two levels down, slots[0] and then its slots[0]; both must already hold a
                // Node or this throws before any slot is written.
                node.slots[2] = (Node) CityRules.getEntry(0, (Node) ((Node) node.slots[0]).slots[0]);
                return;
            case 4:
                // The same source node supplies child 1 and child 0, so it is read once and
                // reused.
                Node group = (Node) ((Node) node.slots[0]).slots[0];
                node.slots[1] = new Node((Node) CityRules.getEntry(1, group), 162);
                node.slots[2] = (Node) CityRules.getEntry(0, group);
                return;
            case 7:
            // Kinds 7 and 103 only release what the node holds and fetch nothing new.
            case 103:
                CityRules.releaseAll(node);
                return;
            case 26:
            case 154:
                initView(node);
                // initView runs first, so the source reached through slots[3] and the targets in
                // slots[10] and slots[11] are whatever the node holds once initView returns.
                Node viewGroup = (Node) ((Node) node.slots[3]).slots[0];
                Node linkNode = ((Node) CityRules.getEntry(4, viewGroup)).getParent();
                setParent(linkNode, (Node) node.slots[11]);
                node.slots[12] = (Node) CityRules.getEntry(9, viewGroup);
                // When counters[9] is 5, linkNode gets a parent but no previous link, so slots[10]
                // is left unused.
                if (node.counters[9] != 5) {
                    setPrev(linkNode, (Node) node.slots[10]);
                }
                return;
            case 32:
            case 136:
            // Kinds 32, 136 and 190 need no setup; returning here keeps them out of the default
            // branch, which would call resetState.
            case 190:
                return;
            case 40:
                node.slots[0] = (Surface) CityRules.getEntry(5, (Node) ((Node) node.slots[2]).slots[0]);

                return;
            case 41:
                // releaseAll comes before the new children are fetched, so the slots filled below
                // are not released straight away.
                CityRules.releaseAll(node);
                Node resources = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[8] = (Node) CityRules.getEntry(0, resources);
                node.slots[10] = (Node) CityRules.getEntry(2, resources);
                node.slots[13] = (Node) CityRules.getEntry(5, resources);
                Resource text = null, detail = null;
                // states[8] is cut to a signed byte, so any value above 127 reads as negative and
                // falls through both tests.
                byte variant = (byte) node.states[8];
                if (variant >= 0 && variant <= 8) {
                    // Values 0 to 8 pick child 7 + variant, so 0 gives child 7 and 8 gives child 15;
                    // child 6 is the paired resource for all of them.
                    text = (Resource) CityRules.getEntry(7 + (byte) node.states[8], resources);
                    detail = (Resource) CityRules.getEntry(6, resources);
                } else if (9 == (byte) node.states[8]) {
                    text = (Resource) CityRules.getEntry(29, resources);
                    detail = (Resource) CityRules.getEntry(30, resources);
                }
                // For any other states[8] value text and detail stay null, and both are still
                // passed on below.
                CityRules.setText(new Resource(text, 0), (Node) node.slots[13]);
                appendText(detail, (Node) node.slots[11]);
                Node parent = (Node) CityRules.getEntry(1, resources);
                setParent(parent, (Node) node.slots[11]);
                node.slots[12] = parent;
                return;
            case 49:
                // Recursing into the nodes held in slots[5] and slots[8] sets them up before this
                // node loads its own tile data; any kind can be reached this way, so a cycle among
                // these slots would recurse without end.
                fetchParts((Node) node.slots[5]);
                fetchParts((Node) node.slots[8]);
                Node source = (Node) node.slots[6];
                // Tile data is loaded against the parent of the current city rather than against
                // this node.
                Node gameNode = CityRules.getParent(CityRules.getCity());
                CityRules.loadTileData(gameNode, source);
                // source is reused here to point at the resource source in slots[10] once the
                // tile load is done.
                source = (Node) ((Node) node.slots[10]).slots[0];
                node.slots[11] = (Node) CityRules.getEntry(5, source);
                node.slots[13] = (Node) CityRules.getEntry(3, source);
                node.slots[7] = new Node((Surface) CityRules.getEntry(4, source), 62);
                return;
            case 51:
            case 92:
                initView(node);
                return;
            case 56:
                // initCache must run before the loops below, because they store into the arrays
                // held in slots[17] to slots[33] and assume those arrays exist and are long
                // enough.
                initCache(node);
                group = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[26] = (Node) CityRules.getEntry(2, group);
                node.slots[31] = (Node) CityRules.getEntry(3, group);
                node.slots[30] = (Node) CityRules.getEntry(4, group);
                node.slots[22] = (Resource) CityRules.getEntry(5, group);
                node.slots[21] = (Resource) CityRules.getEntry(6, group);
                // Child 94 is the table that each of the 24 wrappers built in the last loop
                // shares.
                node.slots[16] = (Surface) CityRules.getEntry(94, group);
                // Children 7 to 13 go to slots[24]; child 14 is fetched on its own further down.
                for (int n = 0; n < 7; n++) {
                    ((Resource[]) node.slots[24])[n] = (Resource) CityRules.getEntry(7 + n, group);
                }
                // The two arrays take interleaved ranges: slots[33] gets children 15 to 26 and
                // slots[20] gets children 27 to 38.
                for (int n = 0; n < 12; n++) {
                    ((Node[]) node.slots[33])[n] = (Node) CityRules.getEntry(15 + n, group);
                    ((Node[]) node.slots[20])[n] = (Node) CityRules.getEntry(27 + n, group);
                }
                for (int n = 0; n < 8; n++) {
                    ((Node[]) node.slots[19])[n] = (Node) CityRules.getEntry(39 + n, group);
                }
                node.slots[23] = (Resource) CityRules.getEntry(14, group);
                // slots[29] gets children 47 to 54 and slots[18] gets children 55 to 62, picking
                // up where the previous run stopped.
                for (int n = 0; n < 8; n++) {
                    ((Node[]) node.slots[29])[n] = (Node) CityRules.getEntry(47 + n, group);
                    ((Node[]) node.slots[18])[n] = (Node) CityRules.getEntry(55 + n, group);
                }
                for (int n = 0; n < 4; n++) {
                    ((Node[]) node.slots[28])[n] = (Node) CityRules.getEntry(63 + n, group);
                }
                // Children 67 to 90 are stored, and each one is wrapped with the shared table and
                // then has its slots released straight away.
                for (int n = 0; n < 24; n++) {
                    ((Node[]) node.slots[32])[n] = (Node) CityRules.getEntry(67 + n, group);
                    ((Node[]) node.slots[17])[n] = new Node(((Node[]) node.slots[32])[n], (Surface) node.slots[16], 64);
                    ((Node[]) node.slots[17])[n].releaseSlots();
                }
                return;
            case 59:
                initView(node);
                Node linked = (Node) CityRules.getEntry(4, (Node) node.slots[4]);
                setParent(linked, (Node) node.slots[11]);
                setPrev(linked, (Node) node.slots[10]);
                appendText((Resource) CityRules.getEntry(7, (Node) node.slots[4]), (Node) node.slots[11]);
                return;
            case 69:
                linkParent(node);
                Node part = (Node) ((Node) node.slots[3]).slots[0];
                linked = (Node) CityRules.getEntry(7, part);
                setParent(linked, (Node) node.slots[12]);
                node.slots[15] = (Node) CityRules.getEntry(4, part);
                setPrev(linked, (Node) node.slots[9]);
                ((Node) node.slots[9]).slots[5] = (Node) CityRules.getEntry(6, part);
                // Reads counters[0] of the city's progress node (the level); updateItem is
                // called after slots[9] has gained its slots[5] entry and before slots[14] and
                // slots[13] are filled.
                CityRules.updateItem(CityRules.getProgress(CityRules.getCity()).counters[0], node);
                node.slots[14] = (Node) CityRules.getEntry(6, part);
                node.slots[13] = (Node) CityRules.getEntry(0, (Node) ((Node) node.slots[11]).slots[0]);
                return;
            case 71:
                // Tile data is loaded with a null first argument, unlike kinds 49 and 155.
                CityRules.loadTileData((Node) null, node);
                return;
            case 75:
                linkParent(node);
                return;
            case 79:
                // Resets the state first, then sets up the child held in slots[13], then fills
                // three resources from children 18 to 20 of slots[4].
                CityRules.resetState(node);
                fetchParts((Node) node.slots[13]);
                for (int n = 0; n < 3; n++) {
                    ((Resource[]) node.slots[10])[n] = (Resource) CityRules.getEntry(18 + n, (Node) node.slots[4]);
                }
                return;
            case 90:
                initCache(node);
                source = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[20] = (Node) CityRules.getEntry(2, source);
                node.slots[22] = (Node) CityRules.getEntry(5, source);
                node.slots[24] = (Node) CityRules.getEntry(4, source);
                node.slots[19] = (Node) CityRules.getEntry(6, source);
                node.slots[23] = (Node) CityRules.getEntry(7, source);
                node.slots[25] = (Node) CityRules.getEntry(8, source);
                node.slots[21] = (Node) CityRules.getEntry(9, source);
                text = (Resource) CityRules.getEntry(0, (Node) ((Node) node.slots[18]).slots[0]);
                // Child 4 of the source is stored in slots[24] and then becomes the target that
                // the copy of child 0 from slots[18] is attached to.
                final Node label = (Node) node.slots[24];
                CityRules.setText(new Resource(text, 0), label);
                return;
            case 95:
                node.slots[0] = (Surface) CityRules.getEntry(0, (Node) ((Node) node.slots[5]).slots[0]);
                node.slots[4] = (Config) CityRules.getEntry(11, (Node) ((Node) node.slots[6]).slots[0]);
                return;
            case 99:
                fetchParts((Node) node.slots[5]);
                return;
            case 100:
                CityRules.releaseAll(node);
                group = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[8] = (Node) CityRules.getEntry(0, group);
                node.slots[10] = (Node) CityRules.getEntry(2, group);
                node.slots[18] = (Node) CityRules.getEntry(4, group);
                // shift moves both index ranges below; when states[8] is 7 it is 5, and child 8 is
                // used instead of child 7.
                int shift = 0;
                node.slots[15] = (Node) CityRules.getEntry(9, group);
                if ((byte) node.states[8] == 7) {
                    text = (Resource) CityRules.getEntry(8, group);
                    shift = 5;
                } else {
                    text = (Resource) CityRules.getEntry(7, group);
                }
                CityRules.setText(text, (Node) node.slots[15]);
                node.slots[16] = (Node) CityRules.getEntry(10, group);
                // counters[2] sets how many entries are filled. With shift = 0 and counters[2] = 3,
                // slots[19] gets children 22 to 24 and slots[17] gets children 12 to 14. Both
                // arrays must hold at least counters[2] entries.
                for (int n = 0; n < node.counters[2]; n++) {
                    ((Node[]) node.slots[19])[n] = (Node) CityRules.getEntry(22 + shift + n, group);
                    ((Node[]) node.slots[17])[n] = (Node) CityRules.getEntry(12 + shift + n, group);
                }
                appendText((Resource) CityRules.getEntry(6, group), (Node) node.slots[11]);
                parent = (Node) CityRules.getEntry(1, group);
                setParent(parent, (Node) node.slots[11]);
                node.slots[12] = parent;
                node.slots[13] = (Surface) CityRules.getEntry(11, group);
                return;
            case 111:
                node.slots[0] = (Surface) CityRules.getEntry(0, (Node) ((Node) node.slots[2]).slots[0]);

                return;
            case 115:
                initView(node);
                node.slots[8] = (Node) CityRules.getEntry(3, (Node) node.slots[4]);
                node.slots[15] = (Node) CityRules.getEntry(4, (Node) node.slots[4]);
                text = (Resource) CityRules.getEntry(8, (Node) node.slots[4]);
                // Builds six labels, each a copy of child 8 followed by " - " and then one of
                // children 9 to 14, and lays each one out into the matching entry of slots[14].
                for (int n = 0; n < 6; n++) {
                    Resource line = new Resource(text, 0);
                    CityRules.appendResource(toBytes(" - "), line);
                    CityRules.appendResource((Resource) CityRules.getEntry(9 + n, (Node) node.slots[4]), line);
                    CityRules.copyResource(line, ((Resource[]) node.slots[14])[n]);
                }
                text = (Resource) CityRules.getEntry(15, (Node) node.slots[4]);
                ((Resource[]) node.slots[13])[0] = text;
                text = (Resource) CityRules.getEntry(16, (Node) node.slots[4]);
                ((Resource[]) node.slots[13])[1] = text;
                text = (Resource) CityRules.getEntry(17, (Node) node.slots[4]);
                ((Resource[]) node.slots[13])[2] = text;
                ((Resource[]) node.slots[13])[3] = null;
                ((Resource[]) node.slots[13])[4] = null;
                text = (Resource) CityRules.getEntry(18, (Node) node.slots[4]);
                ((Resource[]) node.slots[13])[5] = text;
                node.slots[11] = (Surface) CityRules.getEntry(7, (Node) node.slots[4]);
                linkNode = (Node) CityRules.getEntry(6, (Node) node.slots[4]);
                setParent(linkNode, (Node) node.slots[16]);
                setPrev(linkNode, (Node) node.slots[10]);
                // setup runs after all six labels are laid out into slots[14].
                setup((Resource[]) node.slots[14], 6, (Node) node.slots[8], 0, (Node) node.slots[16]);
                return;
            case 117:
                node.slots[0] = (Surface) CityRules.getEntry(4, (Node) ((Node) node.slots[2]).slots[0]);
                return;
            case 118:
                ((Node[]) node.slots[1])[0] = (Node) CityRules.getEntry(0, (Node) ((Node) node.slots[2]).slots[0]);
                ((Node[]) node.slots[1])[1] = (Node) CityRules.getEntry(1, (Node) ((Node) node.slots[2]).slots[0]);
                ((Node[]) node.slots[0])[0] = (Node) CityRules.getEntry(2, (Node) ((Node) node.slots[2]).slots[0]);
                ((Node[]) node.slots[0])[1] = (Node) CityRules.getEntry(3, (Node) ((Node) node.slots[2]).slots[0]);
                return;
            case 119:
                CityRules.initLinks(node);
                group = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[24] = (Surface) CityRules.getEntry(8, group);
                node.slots[27] = (Node) CityRules.getEntry(9, group);
                node.slots[28] = (Node) CityRules.getEntry(1, group);
                node.slots[26] = (Node) CityRules.getEntry(10, group);
                return;
            case 126:
                CityRules.releaseAll(node);
                group = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[33] = (Node) CityRules.getEntry(0, group);
                node.slots[25] = (Node) CityRules.getEntry(2, group);
                node.slots[35] = (Node) CityRules.getEntry(1, group);
                node.slots[28] = (Node) CityRules.getEntry(4, group);
                node.slots[13] = (Node) CityRules.getEntry(6, group);
                node.slots[34] = (Node) CityRules.getEntry(7, group);
                node.slots[37] = (Node) CityRules.getEntry(14, group);
                node.slots[27] = (Node) CityRules.getEntry(13, group);
                node.slots[15] = (Node) CityRules.getEntry(27, group);
                node.slots[36] = (Node) CityRules.getEntry(15, group);
                for (int n = 0; n < 5; n++) {
                    ((Node[]) node.slots[30])[n] = (Node) CityRules.getEntry(8 + n, group);
                }
                int gridIndex;
                // Builds a 4 by 8 grid from children 28 to 59. toIndex is given a width of 8, and
                // the child index is row * 8 + column, so row 1, column 2 reads child 38.
                for (int row = 0; row < 4; row++) {
                    for (int column = 0; column < 8; column++) {
                        gridIndex = toIndex(row, column, 8);
                        ((Node[]) node.slots[18])[gridIndex] = (Node) CityRules.getEntry(28 + row * 8 + column, group);
                    }
                }
                node.slots[14] = (Node) CityRules.getEntry(16, group);
                for (int n = 0; n < 4; n++) {
                    ((Node[]) node.slots[38])[n] = (Node) CityRules.getEntry(17 + n, group);
                }
                for (int n = 0; n < 3; n++) {
                    ((Node[]) node.slots[17])[n] = (Node) CityRules.getEntry(21 + n, group);
                    ((Node[]) node.slots[16])[n] = (Node) CityRules.getEntry(24 + n, group);
                }
                node.slots[8] = (Node) CityRules.getEntry(60, group);
                node.slots[32] = (Node) CityRules.getEntry(5, group);
                // Child 62 is stored as a raw short array, not as a Node.
                node.slots[39] = (short[]) CityRules.getEntry(62, group);
                node.slots[19] = (Resource) CityRules.getEntry(63, group);
                node.slots[20] = (Resource) CityRules.getEntry(64, group);
                setParent((Node) node.slots[33], (Node) node.slots[26]);
                node.slots[9] = (Surface) CityRules.getEntry(65, group);
                return;
            case 128:
                CityRules.releaseAll(node);
                group = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[8] = (Node) CityRules.getEntry(6, group);
                for (int n = 0; n < 8; n++) {
                    ((Node[]) node.slots[10])[n] = (Node) CityRules.getEntry(7 + n, group);
                }
                part = (Node) CityRules.getEntry(15, group);
                node.slots[9] = (Node) CityRules.getEntry(16, group);
                node.slots[11] = new Node(part, 300, 162);
                return;
            case 129:
                // Resolves both blocks, the one in slots[1] and then the one in slots[2].
                resolveRefs((Block) node.slots[1]);
                resolveRefs((Block) node.slots[2]);
                return;
            case 130:
                group = (Node) ((Node) node.slots[8]).slots[0];
                node.slots[10] = (Node) CityRules.getEntry(2, group);
                node.slots[5] = (Node) CityRules.getEntry(3, group);
                node.slots[6] = (Node) CityRules.getEntry(5, group);
                for (int n = 0; n < 12; n++) {
                    ((Resource[]) node.slots[7])[n] = (Resource) CityRules.getEntry(6 + n, group);
                }
                node.slots[9] = (Node) CityRules.getEntry(1, group);
                node.slots[13] = (Node) CityRules.getEntry(0, group);
                // setContainer runs on child 0 straight after it is stored in slots[13], before
                // slots[12] and slots[11] are filled.
                setContainer(node, (Node) node.slots[13]);
                node.slots[12] = (Node) CityRules.getEntry(4, group);
                node.slots[11] = new Node((Node) CityRules.getEntry(18, group), 162);
                return;
            case 131:
                initView(node);
                linked = (Node) CityRules.getEntry(10, (Node) node.slots[4]);
                setParent(linked, (Node) node.slots[14]);
                setPrev(linked, (Node) node.slots[10]);
                node.slots[12] = (Node) CityRules.getEntry(3, (Node) node.slots[4]);
                node.slots[13] = (Node) CityRules.getEntry(4, (Node) node.slots[4]);
                appendText((Resource) CityRules.getEntry(11, (Node) node.slots[4]), (Node) node.slots[14]);
                return;
            case 132:
            case 181:
                CityRules.initLinks(node);
                return;
            case 134:
                source = (Node) ((Node) node.slots[10]).slots[0];
                for (int n = 0; n < 3; n++) {
                    ((Node[]) node.slots[16])[n] = (Node) CityRules.getEntry(17 + n, source);
                }
                for (int n = 0; n < 9; n++) {
                    ((Node[]) node.slots[8])[n] = (Node) CityRules.getEntry(20 + n, source);
                }
                node.slots[11] = (Node) CityRules.getEntry(32, source);
                node.slots[12] = (Node) CityRules.getEntry(29, source);
                node.slots[9] = (Resource) CityRules.getEntry(30, source);
                for (int n = 0; n < 10; n++) {
                    ((Node[]) node.slots[15])[n] = (Node) CityRules.getEntry(33 + n, source);
                }
                node.slots[5] = (Surface) CityRules.getEntry(45, source);
                node.slots[14] = (Node) CityRules.getEntry(31, source);
                return;
            case 143:
                fetchParts((Node) node.slots[5]);
                source = (Node) ((Node) node.slots[14]).slots[0];
                for (int n = 0; n < 9; n++) {
                    ((Surface[]) node.slots[12])[n] = (Surface) CityRules.getEntry(3 + n, source);
                }
                node.slots[21] = (Node) CityRules.getEntry(22, source);
                node.slots[22] = (Node) CityRules.getEntry(21, source);
                node.slots[8] = (Node) CityRules.getEntry(13, source);
                node.slots[9] = (Node) CityRules.getEntry(14, source);
                node.slots[20] = (Node) CityRules.getEntry(15, source);
                node.slots[17] = (Node) CityRules.getEntry(16, source);
                node.slots[16] = (Node) CityRules.getEntry(17, source);
                // The tip (showTip) shows in the minimap, over its squares.
                setContainer(node, (Node) node.slots[16]);
                // A wrapper is built around child 23 and gets this node as its slots[0] and a
                // counter starting at 0, so that it refers back to its owner.
                node.slots[19] = new Node((Node) CityRules.getEntry(23, source), 800, 162);
                ((Node) node.slots[19]).slots[0] = node;
                ((Node) node.slots[19]).counters[0] = 0;
                return;
            case 146:
                initView(node);
                setParent((Node) CityRules.getEntry(4, (Node) node.slots[4]), (Node) node.slots[12]);
                setPrev((Node) CityRules.getEntry(6, (Node) node.slots[4]), (Node) node.slots[11]);
                part = (Node) CityRules.getEntry(7, (Node) node.slots[4]);
                gameNode = (Node) node.slots[10];
                // The same states[3] assignment and visit are made twice in a row against
                // slots[10].slots[2], so each case 146 activation visits part twice.
                part.states[3] = 1;
                setContainer(part, (Node) gameNode.slots[2]);
                gameNode = (Node) node.slots[10];
                part.states[3] = 1;
                setContainer(part, (Node) gameNode.slots[2]);
                return;
            case 149:
                CityRules.releaseAll(node);
                group = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[8] = (Node) CityRules.getEntry(48, group);
                node.slots[9] = (Node) CityRules.getEntry(49, group);
                node.slots[10] = (Node) CityRules.getEntry(50, group);
                setParent((Node) node.slots[8], (Node) node.slots[11]);
                return;
            case 150:
                source = (Node) ((Node) node.slots[5]).slots[0];
                node.slots[3] = (Surface) CityRules.getEntry(0, source);
                node.slots[0] = (Surface) CityRules.getEntry(1, source);
                node.slots[1] = (Surface) CityRules.getEntry(2, source);
                node.slots[2] = (Surface) CityRules.getEntry(3, source);
                node.slots[4] = (Surface) CityRules.getEntry(4, source);
                return;
            case 151:
                source = (Node) ((Node) node.slots[2]).slots[0];
                for (int n = 0; n < 9; n++) {
                    ((Surface[]) node.slots[1])[n] = (Surface) CityRules.getEntry(n, source);
                }
                return;
            case 155:
                CityRules.loadTileData((Node) ((Node) node.slots[5]).slots[0], (Node) node.slots[3]);
                return;
            case 157:
                initCache(node);
                return;
            case 158:
                CityRules.resetState(node);
                fetchParts((Node) node.slots[10]);
                ((Node) node.slots[8]).refresh();
                node.slots[18] = (Node) CityRules.getEntry(47, (Node) node.slots[4]);
                return;
            case 161:
                linkParent(node);
                part = (Node) ((Node) node.slots[3]).slots[0];
                gameNode = (Node) CityRules.getEntry(4, part);
                setParent(gameNode, (Node) node.slots[10]);
                setPrev(gameNode, (Node) node.slots[9]);
                appendText((Resource) CityRules.getEntry(13, part), (Node) node.slots[10]);
                return;
            case 165:
                linkParent(node);
                gameNode = (Node) CityRules.getEntry(5, (Node) node.slots[4]);
                setParent(gameNode, (Node) node.slots[10]);
                setPrev(gameNode, (Node) node.slots[9]);
                appendText((Resource) CityRules.getEntry(8, (Node) node.slots[4]), (Node) node.slots[10]);
                return;
            case 172:
                initView(node);
                linked = (Node) CityRules.getEntry(20, (Node) node.slots[4]);
                setParent(linked, (Node) node.slots[11]);
                // A null slots[10] only skips the previous link; the parent link is always set.
                if ((Node) node.slots[10] != null) {
                    setPrev(linked, (Node) node.slots[10]);
                }
                boolean activate;
                // The child-19 node is set active exactly when this node's active field is 0.
                if (node.active == 0) {
                    activate = true;
                } else {
                    activate = false;
                }
                CityRules.setActive(activate, (Node) CityRules.getEntry(19, (Node) node.slots[4]));
                return;
            case 178:
                initView(node);
                setParent((Node) CityRules.getEntry(4, (Node) node.slots[4]), (Node) node.slots[10]);
                appendText((Resource) CityRules.getEntry(5, (Node) node.slots[4]), (Node) node.slots[10]);
                return;
            case 183:
                linkParent(node);
                gameNode = (Node) CityRules.getEntry(5, (Node) node.slots[4]);
                setParent(gameNode, (Node) node.slots[10]);
                setPrev(gameNode, (Node) node.slots[9]);
                return;
            case 187:
                part = (Node) ((Node) node.slots[2]).slots[0];
                node.slots[0] = (Resource) CityRules.getEntry(0, part);
                // The count comes from the panel code: with codeForKind returning 3, children 1 to
                // 3 fill slots[1][0..2], and child 0 is stored separately in slots[0].
                int limit = 1 + codeForKind(CityRules.getPanelCode(node));
                for (int n1 = 1; n1 < limit; n1++) {
                    ((Resource[]) node.slots[1])[n1 - 1] = (Resource) CityRules.getEntry(n1, part);
                }
                return;
            case 188:
                initView(node);
                linkNode = (Node) CityRules.getEntry(4, (Node) node.slots[4]);
                node.slots[18] = (Node) CityRules.getEntry(7, (Node) node.slots[4]);
                node.slots[26] = (Node) CityRules.getEntry(8, (Node) node.slots[4]);
                node.slots[20] = (Node) CityRules.getEntry(9, (Node) node.slots[4]);
                node.slots[21] = (Node) CityRules.getEntry(13, (Node) node.slots[4]);
                for (int n = 0; n < 3; n++) {
                    ((Picture[]) node.slots[15])[n] = (Picture) CityRules.getEntry(20 + n, (Node) node.slots[4]);
                    ((Resource[]) node.slots[16])[n] = (Resource) CityRules.getEntry(17 + n, (Node) node.slots[4]);
                    ((Resource[]) node.slots[17])[n] = (Resource) CityRules.getEntry(38 + n, (Node) node.slots[4]);
                }
                for (int n = 0; n < 12; n++) {
                    ((byte[][]) node.slots[10])[n] = (byte[]) CityRules.getEntry(23 + n, (Node) node.slots[4]);
                }
                node.slots[25] = (Node) CityRules.getEntry(11, (Node) node.slots[4]);
                node.slots[13] = (Node) CityRules.getEntry(12, (Node) node.slots[4]);
                node.slots[29] = (short[]) CityRules.getEntry(36, (Node) node.slots[4]);
                node.slots[22] = new Node((Node) CityRules.getEntry(35, (Node) node.slots[4]), 500, 162);
                node.slots[24] = new Node((Node) CityRules.getEntry(37, (Node) node.slots[4]), 800, 162);
                node.slots[14] = (Node) CityRules.getEntry(10, (Node) node.slots[4]);
                setParent((Node) CityRules.getEntry(5, (Node) node.slots[4]), (Node) node.slots[19]);
                node.slots[8] = (Node) CityRules.getEntry(3, (Node) node.slots[4]);
                setup((Resource[]) node.slots[17], 3, (Node) node.slots[8], 11, (Node) node.slots[19]);
                // setPrev on linkNode is deferred until the other slots are filled and setup
                // has run.
                setPrev(linkNode, (Node) node.slots[11]);
                return;
            case 193:
                // Kind 193 does no setup of its own; it sets up the node returned by getParentNode
                // instead.
                fetchParts(CityRules.getParentNode(node));
                return;
            default:
                // Any kind without its own case falls through to resetState.
                CityRules.resetState(node);
                return;
        }
    }


    /**
     * Fills in and lays out the widgets of a screen node according to its kind (119, 90, 188, 56);
     * any other kind is only invalidated. Each handled case returns itself, so the trailing
     * invalidate call runs only for unhandled kinds.
     */
    public static void layoutScreen(Node node) {
        switch (node.kind) {
            case 119: {
                byte stage;
                // The stage comes from the city's task only when its info type code
                // is 27. Otherwise stage stays -1 and the preview widget is hidden instead of laid
                // out.
                if (CityRules.getInfo(CityRules.getTask(CityRules.getCity())).kind != 27) {
                    stage = -1;
                } else {
                    stage = (byte) ((Node) CityRules.getTask(CityRules.getCity()).slots[0]).active;
                }
                if (stage != -1) {
                    short x = CityRules.getX((Node) node.slots[19]);
                    short y = CityRules.getY((Node) node.slots[19]);
                    short width = CityRules.getRectWidth((Node) node.slots[19]);
                    // Horizontal offset that centres slot 27 within slot 28, e.g. widths 100 and
                    // 60 give left = 20.
                    short left = (short) ((CityRules.getWidth((Node) node.slots[28]) - CityRules.getWidth((Node) node.slots[27])) / 2);
                    short rowHeight = CityRules.getHeight((Node) node.slots[21]);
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
                CityRules.invalidate(node);
                return;
            }
            case 90: {
                Palette board = getActiveSession();
                // The stage is read from counter 2 of slot 20 and selected on the current city
                // before the offset and resources below are looked up. Those lookups depend on the
                // selected stage.
                byte stage = (byte) ((Node) node.slots[20]).counters[2];
                CityRules.selectStage(stage, CityRules.getCity());
                Node costLabel = (Node) node.slots[22];
                // The cost label shows the negated board offset.
                CityRules.setText(CityRules.formatMoney(-CityRules.getOffset(board)), costLabel);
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
                CityRules.setStateValues(CityRules.getRectWidth((Node) node.slots[19]), CityRules.getHeight(titleLabel), titleLabel);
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
                if ((byte) ((Node) CityRules.getChildAt(((Node) node.slots[20]).counters[2], (Node) node.slots[20])).states[10] == 0) {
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
                short width = CityRules.getRectWidth((Node) node.slots[26]);
                Node items = (Node) node.slots[26];
                // The list height is set to the text height of its last child plus one. This
                // assumes the list has at least one child; with none, the index passed to getChild
                // is -1.
                CityRules.setStateValues(width, (short) (getBottom(getChild(countChildren((Node) node.slots[26]) - 1, items)) + 1), list);
                Node container = (Node) node.slots[12];
                CityRules.attachNode(((Node) node.slots[26]).getParent(), (Node) node.slots[18], container);
                refreshLayout((Node) node.slots[18]);
                setFlagRecursive(isOverCapacity((Node) node.slots[18]), (Node) node.slots[19]);
                return;
            }
            case 56: {
                Node selected = getEntry();
                Node other = getEntry();
                int amount = CityRules.getAmount(other);
                Resource text = new Resource(0);
                int textIndex = 2;
                boolean upgraded = CityRules.isUpgraded(getEntry());
                // Maps the entry category to one of the texts in slot 24 (indices 0 to 6).
                // Categories 10, 13, 17 and 16 choose between two texts depending on whether the
                // entry is upgraded. Unknown categories keep the default index 2.
                switch (getCategory(CityRules.getInfo(CityRules.getTask(CityRules.getCity())))) {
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
                        appendNumber(text, (byte) 37, CityRules.getTask(CityRules.getCity()).counters[2] + 1);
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
                if (isEntryAvailable(selected)) {
                    int entryIndex = getEntryIndex(selected);
                    int quantity = CityRules.getQuantity(selected);
                    byte entryId = (byte) entryIndex;
                    Node entry = getEntry();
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
                            Node owner = CityRules.getCity().getOwner();
                            if (CityRules.isPrimaryType((byte) 11, owner)) {
                                frame = 4;
                            } else if (isSecondaryType((byte) 11, owner)) {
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
                    updateInfoPanel(rows, (byte) 10, node);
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
        CityRules.invalidate(node);
    }

    /**
     * Recursive readiness check over the node tree. Most kinds require their sub-nodes to be
     * non-null and pure. Kind 18 needs only one of its two children to be pure. Kinds 32, 136 and
     * 190 are always pure. Kind 35 treats a missing slot 2 as pure.
     */
    public static boolean isLoaded(Node node) {
        switch (node.kind) {
            case 1:
            case 4:
            case 61:
            case 152:
            case 185:
                return (Node) node.slots[0] != null && isLoaded((Node) node.slots[0]);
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
                return isLoaded((Node) node.slots[0]) || isLoaded((Node) node.slots[1]);
            case 32:
            case 136:
            case 190:
                return true;
            case 35:
                return (Node) node.slots[2] == null || isLoaded((Node) node.slots[2]);
            case 36:
                return (Node) node.slots[3] != null && isLoaded((Node) node.slots[3]);
            case 49:
                return hasChild(node) && isLoaded((Node) node.slots[8]) && isLoaded((Node) node.slots[6])
                        && isLoaded((Node) node.slots[12]) && isLoaded((Node) node.slots[10]);
            case 56:
                return allChildrenValid(node) && (Node) node.slots[25] != null && isLoaded((Node) node.slots[25]);
            case 57:
                return (Node) node.slots[1] != null && isLoaded((Node) node.slots[1]);
            case 69:
                return isNodeActive(node) && (Node) node.slots[11] != null && isLoaded((Node) node.slots[11]);
            case 71:
                // Kind 71 is pure whenever its first short is non-zero, regardless of slot 1. The
                // && binds tighter than ||.
                return ((short[]) node.slots[4])[0] != 0 || (Node) node.slots[1] != null && isLoaded((Node) node.slots[1]);
            case 79:
                return areChildrenBuilt(node) && (Node) node.slots[12] != null && isLoaded((Node) node.slots[12])
                        && isLoaded((Node) node.slots[13]);
            case 90:
                return allChildrenValid(node) && (Node) node.slots[18] != null && isLoaded((Node) node.slots[18]);
            case 91:
            case 94:
            case 105:
            case 116:
            case 124:
            case 174:
                return areChildrenBuilt(node);
            case 95:
                return (Node) node.slots[6] != null && isLoaded((Node) node.slots[6])
                        && (Node) node.slots[5] != null && isLoaded((Node) node.slots[5]);
            case 99:
                return hasChild(node);
            case 108:
                // Optional slots 0, 1, 3 and 4 may be null, but if present they must be pure. Slot
                // 5 is mandatory.
                if ((Node) node.slots[1] != null && !isLoaded((Node) node.slots[1]) || (Node) node.slots[0] != null && !isLoaded((Node) node.slots[0])
                        || (Node) node.slots[5] == null || !isLoaded((Node) node.slots[5]) || (Node) node.slots[3] != null && !isLoaded((Node) node.slots[3])
                        || (Node) node.slots[4] != null && !isLoaded((Node) node.slots[4])) {
                    return false;
                }
                return true;
            case 110:
                // The six optional sub-nodes may be null; any that is present must be pure.
                for (int i = 0; i < 6; i++) {
                    if (((Node[]) node.slots[5])[i] != null && !isLoaded(((Node[]) node.slots[5])[i])) {
                        return false;
                    }
                }
                return (Node) node.slots[4] != null && isLoaded((Node) node.slots[4])
                        && (Node) node.slots[3] != null && isLoaded((Node) node.slots[3]);
            case 111:
            case 118:
            case 151:
            case 187:
                return (Node) node.slots[2] != null && isLoaded((Node) node.slots[2]);
            case 126:
                for (int i = 0; i < 6; i++) {
                    if (((Node[]) node.slots[24])[i] != null && !isLoaded(((Node[]) node.slots[24])[i])) {
                        return false;
                    }
                }
                return allChildrenValid(node) && (Node) node.slots[23] != null && isLoaded((Node) node.slots[23])
                        && (Node) node.slots[22] != null && isLoaded((Node) node.slots[22]);
            case 129:
                return canBuild((Block) node.slots[1]) && canBuild((Block) node.slots[2]);
            case 130:
                return (Node) node.slots[8] != null && isLoaded((Node) node.slots[8]);
            case 133:
                return (byte) node.flag == 6;
            case 134:
                return (Node) node.slots[10] != null && isLoaded((Node) node.slots[10]);
            case 143:
                return hasChild(node) && isLoaded((Node) node.slots[14]);
            case 150:
            case 155:
                return (Node) node.slots[5] != null && isLoaded((Node) node.slots[5]);
            case 158:
                if (areChildrenBuilt(node)) {
                    Node child = (Node) node.slots[16];
                    if (child != null && isLoaded(child) && isLoaded((Node) node.slots[10]) && ((Node) node.slots[8]).isReady()
                            && CityRules.hasAllSlots((Node) node.slots[9])) {
                        return true;
                    }
                }
                return false;
            case 188:
                return isNodeActive(node) && (Node) CityRules.getCity().slots[5] != null;
            case 193:
                // The view's current entry (getParentNode), which its update() loads.
                return isLoaded(getParentNode(node));
            default:
                return isNodeActive(node);
        }
    }

    /**
     * Prepares panel on being visited from holder according to panel's kind. Cases not handled here
     * only refresh the view.
     */
    public static void placePanel(Node holder, Node panel) {
        switch (panel.kind) {
            case 7: {
                linkChildren(holder, panel);
                return;
            }
            case 41: {
                // Inside case 41, panel.kind is already 41, so applyLayoutMode is always the branch
                // taken.
                if (panel.kind != 100) {
                    applyLayoutMode(panel);
                } else {
                    CityRules.invalidate(panel);
                }
                Node container = (Node) panel.slots[9];
                CityRules.attachNode(((Node) panel.slots[13]).getParent(), (Node) panel.slots[10], container);
                linkChildren(holder, panel);
                return;
            }
            case 100: {
                ((Node) panel.slots[10]).states[9] = 13;
                int left = (CityRules.getWidth((Node) panel.slots[10]) - CityRules.getWidth(((Node[]) panel.slots[19])[1])) / 2;
                CityRules.setActive(true, (Node) panel.slots[15]);
                // Vertical layout cursor: each item sits 10 pixels below the previous text bottom.
                // Captions are placed 3 pixels below their item.
                int cursorY = getBottom((Node) panel.slots[15]) + 1 + 10;
                // Counter 2 gives the item count. It must not exceed the lengths of the arrays in
                // slots 14, 17 and 19.
                for (int slot = 0; slot < panel.counters[2]; ++slot) {
                    ((Node[]) panel.slots[14])[slot] = new Node(((Node[]) panel.slots[19])[slot], (Surface) panel.slots[13], 64);
                    setPosition((short) left, (short) cursorY, ((Node[]) panel.slots[19])[slot]);
                    CityRules.setActive(true, ((Node[]) panel.slots[19])[slot]);
                    ((Node[]) panel.slots[14])[slot].execute();
                    setPosition((short) 0, (short) (getBottom(((Node[]) panel.slots[19])[slot]) + 1 + 3), ((Node[]) panel.slots[17])[slot]);
                    CityRules.setActive(true, ((Node[]) panel.slots[17])[slot]);
                    cursorY = getBottom(((Node[]) panel.slots[17])[slot]) + 1 + 10;
                }
                // The trailing node goes 13 pixels below the last text, undoing the 10-pixel gap
                // that was already added to the cursor.
                setPosition((short) 0, (short) (cursorY - 10 + 13), (Node) panel.slots[16]);
                CityRules.setActive(true, (Node) panel.slots[16]);
                // Inside case 100, the kind is always 100, so invalidate is the branch that runs.
                if (panel.kind != 100) {
                    applyLayoutMode(panel);
                } else {
                    CityRules.invalidate(panel);
                }
                CityRules.attachNode((Node) panel.slots[18], (Node) panel.slots[10], (Node) panel.slots[9]);
                linkChildren(holder, panel);
                return;
            }
            case 126: {
                setParent((Node) panel.slots[34], (Node) panel.slots[10]);
                setParent((Node) panel.slots[37], (Node) panel.slots[11]);
                refreshView(holder, panel);
                Node timer = new Node((Node) CityRules.getEntry(61, (Node) ((Node) panel.slots[7]).slots[0]), 162);
                panel.slots[31] = timer;
                CityRules.setActive(false, (Node) panel.slots[25]);
                Node source = (Node) ((Node) panel.slots[26]).slots[1];
                Node first = ((Node[]) source.slots[2])[0];
                Node target = (Node) panel.slots[35];
                CityRules.addChild(target, first);
                CityRules.addChild(target, ((Node[]) source.slots[2])[1]);
                for (int i = 0; i < 4; ++i) {
                    ((Node[]) panel.slots[12])[i] = new Node(((Node[]) panel.slots[38])[i], (Surface) panel.slots[9], 64);
                    ((Node[]) panel.slots[12])[i].execute();
                }
                return;
            }
            case 56:
            case 157: {
                refreshView(holder, panel);
                layoutScreen(panel);
                return;
            }
            case 90: {
                setParent((Node) panel.slots[25], (Node) panel.slots[16]);
                // Drops the old resource array before a fresh array of three is built.
                if ((Resource[]) panel.slots[17] != null) {
                    for (int i = 0; i < 3; ++i) {
                        ((Resource[]) panel.slots[17])[i] = null;
                    }
                    panel.slots[17] = null;
                }
                panel.slots[17] = new Resource[3];
                Node currentCity = CityRules.getCity();
                Palette board = getActiveSession();
                // Stages 0 and 1 are selected in turn so that each lookup reads that stage's data.
                // Stage 0 is restored below before the view is refreshed and the screen
                // regenerated.
                for (int i = 0; i < 2; ++i) {
                    CityRules.selectStage((byte) i, currentCity);
                    Node variants = (Node) ((Node) panel.slots[18]).slots[0];
                    Resource resource = (Resource) CityRules.getEntry(CityRules.getUnitCount(board), variants);
                    ((Resource[]) panel.slots[17])[i] = new Resource(resource, 0);
                }
                Resource resource = (Resource) CityRules.getEntry(10, (Node) ((Node) panel.slots[7]).slots[0]);
                ((Resource[]) panel.slots[17])[2] = new Resource(resource, 0);
                ((Node) panel.slots[14]).execute();
                Node menu = (Node) panel.slots[20];
                setup((Resource[]) panel.slots[17], 3, menu, -59, (Node) panel.slots[14]);
                for (int i = 0; i < 2; ++i) {
                    CityRules.selectStage((byte) i, currentCity);
                    boolean affordable;
                    // A stage is unaffordable only when the offset is positive and exceeds counter
                    // 0 of the city's task (its funds). Such entries get threshold 0.
                    if (CityRules.getTask(CityRules.getCity()).counters[0] < CityRules.getOffset(board) && CityRules.getOffset(board) > 0) {
                        affordable = false;
                    } else {
                        affordable = true;
                    }
                    if (!affordable) {
                        setThreshold((byte) 0, (Node) CityRules.getChildAt(i, menu));
                    }
                }
                CityRules.selectIndex(0, false, menu);
                CityRules.selectStage((byte) 0, currentCity);
                refreshView(holder, panel);
                layoutScreen(panel);
                return;
            }
            case 119:
            case 181: {
                CityRules.layoutChild(holder, panel);
                return;
            }
            case 151: {
                panel.slots[0] = holder;
                return;
            }
            case 128: {
                refreshView(holder, panel);
                // Inside case 128, the kind is never 171, so updateFlags always runs.
                if (panel.kind != 171) {
                    updateFlags(panel);
                    return;
                }
                CityRules.updateView(panel);
                return;
            }
            case 132: {
                CityRules.layoutChild(holder, panel);
                ((Node) panel.slots[23]).states[3] = 1;
                ((Node) panel.slots[22]).states[3] = 1;
                // Counter 11 is set to 1500 before the node is pushed to the front.
                panel.counters[11] = 1500;
                pushFront(panel);
                return;
            }
        }
        refreshView(holder, panel);
    }

	final static int BUILDING_SIM_INTERVAL = 2000;

	public static boolean advanceTask(int elapsed, Node node)
	{
		if(node.kind != 40)
		{
			boolean flag = false;
			if(CityRules.hasTask(node))
			{
				Item task = (Item)node.slots[3];
				byte kind = task.kind;
				// Only task kinds 9, 5, 14 and 21 run the timed simulation; every other kind
				// reports true at once.
				if(kind != 9 && kind != 5 && kind != 14 && kind != 21)
				{
					flag = true;
				}
				else
				{
					flag = false;
					CityRules.markChanged(CityRules.getCity());
					task.timer += elapsed;
					// Subtracting the interval rather than zeroing keeps the leftover time, so a
					// long frame still counts toward the next 2000 ms step; only one step is
					// applied per call even if elapsed exceeds two intervals.
					if(task.timer >= BUILDING_SIM_INTERVAL)
					{
						flag = true;
						task.timer -= BUILDING_SIM_INTERVAL;
						CityRules.updateTree(task.owner);
						Node owner = task.owner;
						// Base multiplier is 100 percent plus the owner's bonus in counters[3]; the
						// result is scaled back by 10000 along with the 50 base.
						int factor = 100 + owner.counters[3];
						Node source = CityRules.getStats(CityRules.getCity());

						// Once stat level 6 reaches 120 the fixed 100 is replaced by stat 6 plus
						// 10, so the factor can drop below the default when that stat is under 90.
						if(getStat((byte)6, source) >= 120)
							factor = CityRules.getStat((byte)6, source) + 10 + owner.counters[3];
						int amount = 50;
						// Integer division order matters: the stat product is divided by 100
						// before multiplying by factor, so a product under 100 yields zero.
						// Example: stat 8 = 20, level 5 = 4 gives 80/100 = 0 and no income; stat 8
						// = 30, level 5 = 10 gives 50 * 3 * factor, and with factor 110 that is
						// 16500, paid as 16500/10000 = 1.
						amount = amount * ((CityRules.getStat((byte)8, source) * getStat((byte)5, source)) / 100) * factor;
						CityRules.addAmount(CityRules.adjustAmount(amount / 10000, owner), owner);
						CityRules.updateTree(CityRules.getCity());

						if(!CityRules.isTaskOver(task))
						{
							boolean directionSet = false;
							if (task.kind == 21)
							{
								if (CityRules.canBuild(task.source))
								{
									CityRules.queueTaskCode((byte)3, task);
									directionSet = true;
								}
							}
							if (!directionSet)
							{
								if (task.kind == 21)
								{
									if (CityRules.canBuild(task.target))
									{
										CityRules.queueTaskCode((byte)27, task);
									}
								}
							}
							Node target = task.owner;
							target.counters[1]++;
							// counters[1] counts simulation steps; every tenth step advances
							// counters[2], which wraps from 120 back to 0, and the step counter
							// resets.
							if (task.owner.counters[1] == 10)
							{
								target = task.owner;
								target.counters[2] += 1;
								if(target.counters[2] >= 120)
									target.counters[2] = 0;
								target.counters[1] = 0;

								CityRules.refreshStatusLine(task.owner);
								target = task.owner;
								Node buildings = (Node)CityRules.getEntry().slots[2];

								int total = 0;
								Node iterator = CityRules.allCells(buildings);
								// nextItem moves the iterator on
								while(CityRules.hasMore(iterator))
								{
									Cell cell = nextItem(iterator);

									int eff = 0;
									if(isBuildingType(cell))
										eff = 10;
									else if(CityRules.isServiceType(cell))
										eff = 15;
									else if(CityRules.canPlace(cell))
										eff = 12;
									if(CityRules.getLength(CityRules.getStats(CityRules.getCity())) == 2)
										eff = (eff * percentOf(getActiveSession())) / 100;
									total += eff;
								}

								CityRules.addAmount(CityRules.adjustAmount(total, target), target);

								CityRules.refreshStatusLine(CityRules.getCity());

								if((byte)task.owner.states[0] == -1)
								{
									CityRules.isTaskOver(task);
								}

								if(task.owner.active == 0)
									CityRules.setPaused(true, task.owner);

								// Every third value of counters[2], including 0 after the wrap,
								// resets both block counters and may pick a new slot category and
								// frame.
								if(task.owner.counters[2] % 3 == 0)
								{
									getData(task.owner).count = 0;
									CityRules.secondBlock(task.owner).count = 0;

									if((byte)task.owner.states[0] == -1 && !CityRules.isEntryUpgraded(task.owner))
									{
										Node slot = (Node)((Node)CityRules.getCity().slots[3]).slots[0];
										byte category = nextCategory(slot);
										int rnd = CityRules.randomRange((short) 0, (short) 2);

										if(category == -1)
											slot.flag = (byte)(30 + rnd);
										else
										{
											byte level = levelFor(category, CityRules.getStats(CityRules.getCity()));
											int frame = 0;
											// A change of category picks a frame from the new
											// category; keeping the same category uses the stored
											// status instead, and the level decides the offset.
											// Level 0 adds 18, levels 1 and 2 add 5, higher levels
											// replace the frame outright.
											if(category != (byte)slot.active)
											{
												// Category 11 adds one extra frame step while the
												// bonus is active.
												if(category == 11)
													frame = isBonusActive(getEntry()) ? 1 : 0;

												frame += category;
												if(level == 0)
													frame += 18;
												else if(2 >= level)
													frame += 5;
												else
													frame = category * 3 + rnd;
												slot.flag = (byte)frame;
											} else
											{
												if((byte)slot.active == 11)
													frame = isBonusActive(getEntry()) ? 1 : 0;

												frame += (byte)slot.active;
												if(level == 0)
													frame += 18;
												else if(2 >= level)
													frame += 5;
												else
													frame = 33 + rnd;
												slot.flag = (byte)frame;
											}
										}
										slot.active = category;

										CityRules.queueTaskCode((byte)9, task);
									}
								}
							}
						}

						Node currentCity = CityRules.getCity();
						int stat = getMood(getEntry());
						applyStat(stat, currentCity);
					}

					if(task.owner.active != 0)
					{
						Node child = task.child;
						if(child.kind != 185)
						{
							CityRules.tick(elapsed, child);
						}
						else
						{
							advanceLabel(elapsed, child);
						}
					}
				}
			}
			// Drains the pending slot: each queued task is cleared before setTask runs, so a task
			// queued by setTask itself is picked up on the next pass instead of being lost; -1
			// means empty.
			while((byte)node.states[0] != -1)
			{
				byte pendingTask = (byte)node.states[0];
				node.states[0] = -1;
				setTask(pendingTask, node);
			}
			return flag;
		}
		else
		{
			// Type 40 nodes are handled as counters rather than tasks: categories 5 and 6 step
			// counters[0] every 350 ms of accumulated time.
			byte category = ((Cell)node.slots[1]).type;

			if(category == 5 || category == 6)
			{
				node.flag = 1;
				node.counters[4] += elapsed;
				if(((Cell)node.slots[1]).type == 6)
					node.active = 1;

				if(node.counters[4] > 350)
				{
					// With status set the count falls by one and stops at 0; otherwise it rises by
					// one up to the cap in counters[1].
					if(node.active != 0)
						node.counters[0] = (--node.counters[0] >= 0) ? node.counters[0] : 0;
					else
						node.counters[0] = node.counters[1] < (node.counters[0]+1) ? node.counters[1] : (node.counters[0]+1);
					node.counters[4] = 0;
				}
			}

			// A draining counter that has reached zero reports false; all other type 40 nodes
			// report true.
			if(node.active != 0 && node.counters[0] == 0)
				return false;

		}
		return true;
	}

	/**
	 * Serialises a node by its type. Field order and widths form the saved layout, so any change
	 * here must be matched where the data is read back.
	 */
	public static void writeNode(Node out, Node node)
	{
		short kind = node.kind;
		if(kind == 27)
		{
			CityRules.writeByte((byte)node.active, out);
			CityRules.writeByte((byte)node.flag, out);
		}
		else
		if(kind == 57)
		{
			writeShort((short)node.counters[0], out);
		}
		else
		if(kind == 35)
		{
			// A missing child still writes four placeholder bytes, values 0, 2, 0, 0, so the
			// record keeps a fixed size.
			boolean hasChild = (Node)node.slots[2] != null;
			CityRules.writeBoolean(hasChild, out);
			if(hasChild)
			{
				byte childState = (byte)((Node)node.slots[2]).flag;
				CityRules.writeByte((byte)((Node)node.slots[2]).counters[1], out);
				CityRules.writeByte(childState, out);
				writeNode(out, (Node)node.slots[2]);
			} else
			{
				CityRules.writeByte((byte)0, out);
				CityRules.writeByte((byte)2, out);
				for(int i = 0; i < 2; i++)
					CityRules.writeByte((byte)0, out);
			}
			// Two parallel nine-entry flag arrays are written interleaved, one flag from each per
			// index.
			for(int i = 0; i < 9; i++)
			{
				CityRules.writeBoolean(((boolean[])node.slots[0])[i], out);
				CityRules.writeBoolean(((boolean[])node.slots[1])[i], out);
			}
			CityRules.writeBoolean(node.flag != 0, out);
		}
		else
		if(kind == 81)
		{
			int count = node.counters[0];
			CityRules.writeByte((byte)count, out);
			int written = 0;
			// Scans at most 27 packed entries but stops after count used ones are written; the
			// middle byte is stored less 3 and the low byte less 1.
			for(int idx = 0; idx < 27 && written < count; idx++)
			{
				int packed = ((int[])node.slots[0])[idx];
				// bit 24 marks a used entry; its three low bytes are stored
				if((1<<24 & packed) != 0)
				{
					CityRules.writeByte((byte)extractBits(packed, 0xff0000, 16), out);
					CityRules.writeByte((byte)(-3 + extractBits(packed, 0xff00, 8)), out);
					CityRules.writeByte((byte)(extractBits(packed, 0xff, 0) - 1), out);
					written++;
				}
			}

			// pad the unused entries
			for(int idx = written; idx < 24; idx++)
			{
				for(int b = 0; b < 3; b++)
					CityRules.writeByte((byte)0, out);
			}
		}
		else
		if(kind == 129)
		{
			writeShort((short)node.counters[1], out);
			CityRules.writeByte((byte)node.counters[2], out);
			CityRules.writeInt(node.counters[0], out);
			// A missing task is written as code 0.
			if((Item)node.slots[3] != null)
				CityRules.writeByte(mapFaceIndex((Item)node.slots[3]), out);
			else
				CityRules.writeByte((byte)0, out);
			CityRules.writeByte((byte)node.states[0], out);
			writeRecord(out, (Block)node.slots[1]);
			writeRecord(out, (Block)node.slots[2]);
			writeNode(out, (Node)node.slots[0]);
			writeNode(out, (Node)node.slots[4]);
			CityRules.writeByte((byte)node.counters[3], out);
		}
		else
		if(kind == 167)
		{
			// The values are synced before writing so the three ints reflect current state.
			loadHeader(node);
			for(int i = 0; i < 3; i++)
				CityRules.writeInt(((int[])node.slots[0])[i], out);

			writeShort((short)node.counters[0], out);
			CityRules.writeInt(node.counters[4], out);
			CityRules.writeInt(node.counters[3], out);
			CityRules.writeByte((byte)node.counters[1], out);
			writeShort((short)node.counters[2], out);
			closeSection(true, out);
		}
		else
		if(kind == 142)
		{
			CityRules.writeByte((byte)node.counters[0], out);
		}
		else
		if(kind == 108)
		{
			// The requirement, primary and secondary entries come from fixed indices 2, 0 and 1 of
			// the root's entry table and each is closed after writing.
			Node requirement = entryAt(2, (Node[])((Node)CityRules.getRoot().slots[10]).slots[3]);
			writeNode(requirement, (Node)node.slots[5]);
			closeSection(true, requirement);

			if((Node)node.slots[1] != null)
			{
				Node details = (Node)node.slots[1];
				// On the root header the details are written as defaults instead of being added to
				// the primary entry.
				if(CityRules.isRoot(CityRules.getHeader(CityRules.getCity())))
				{
					writeDefaults(details);
				}
				else
				{
					Node primary = entryAt(0, (Node[])((Node)CityRules.getRoot().slots[10]).slots[3]);
					CityRules.writeState(primary, true, (Node)details.slots[2]);
					closeSection(true, primary);
				}

				Node secondary = entryAt(1, (Node[])((Node)CityRules.getRoot().slots[10]).slots[3]);
				for(int i = 0; i < 3; i++)
					CityRules.writeState(secondary, false, ((Node[])details.slots[3])[i]);

				closeSection(true, secondary);
			}
			writeNode(out, (Node)node.slots[3]);
			closeSection(true, out);
		}
		else
		if(kind == 24)
		{
			prepare(0, node);
			boolean expanded = CityRules.hasData(node);
			CityRules.writeInt(expanded ? 1 : 0, out);
			CityRules.writeBytes((byte[])node.slots[0], getLength(node), out);
			// The state flag is cleared once the data has been written.
			node.flag = 0;
		}
		else
		if(kind == 31)
		{
			for(int i = 0; i < 9; i++)
				CityRules.writeBoolean(((boolean[])node.slots[0])[i], out);
			CityRules.writeByte((byte)node.active, out);
		}
		else
		{
			for(int i = 0; i < 12; i++)
			{
				int[] pair = ((int[][])node.slots[3])[i];
				CityRules.writeInt(pair[0], out);
				CityRules.writeInt(pair[1], out);
			}
		}
	}

	/**
	 * Replaces the node's task with a new Item whose kind comes from the mapping below, then links
	 * it to the node's blocks and child and runs the per-kind setup.
	 */
	public static void setTask(byte type, Node node)
	{
		node.slots[3] = null;
		Item task;
		switch(type)
		{
			case 0:
				task = new Item(21);
				node.slots[3] = task;
			break;

			case 1:
				task = new Item(5);
				node.slots[3] = task;
			break;

			case 2:
				task = new Item(20);
				node.slots[3] = task;
			break;

			case 3:
				task = new Item(28);
				node.slots[3] = task;
			break;

			case 4:
				task = new Item(19);
				node.slots[3] = task;
			break;

			case 5:
				task = new Item(24);
				node.slots[3] = task;
			break;

			case 6:
				task = new Item(14);
				node.slots[3] = task;
			break;

			case 7:
				task = new Item(30);
				node.slots[3] = task;
			break;

			case 8:
				task = new Item(15);
				node.slots[3] = task;
			break;

			case 9:
				task = new Item(27);
				node.slots[3] = task;
			break;

			case 10:
				task = new Item(22);
				node.slots[3] = task;
			break;

			case 11:
				task = new Item(6);
				node.slots[3] = task;
			break;

			case 12:
				task = new Item(18);
				node.slots[3] = task;
			break;

			case 13:
				task = new Item(16);
				node.slots[3] = task;
			break;

			case 14:
				task = new Item(12);
				node.slots[3] = task;
			break;

			case 15:
				task = new Item(25);
				node.slots[3] = task;
			break;

			case 16:
				task = new Item(26);
				node.slots[3] = task;
			break;

			case 17:
				task = new Item(4);
				node.slots[3] = task;
			break;

			case 18:
				task = new Item(7);
				node.slots[3] = task;
			break;

			case 19:
				task = new Item(8);
				node.slots[3] = task;
			break;

			case 20:
				task = new Item(3);
				node.slots[3] = task;
			break;

			case 21:
				task = new Item(29);
				node.slots[3] = task;
			break;

			case 22:
				task = new Item(11);
				node.slots[3] = task;
			break;

			case 23:
				task = new Item(2);
				node.slots[3] = task;
			break;

			case 24:
				task = new Item(1);
				node.slots[3] = task;
			break;

			case 25:
				task = new Item(17);
				node.slots[3] = task;
			break;

			case 26:
				task = new Item(10);
				node.slots[3] = task;
			break;

			case 27:
				task = new Item(13);
				node.slots[3] = task;
			break;

			case 28:
				task = new Item(0);
				node.slots[3] = task;
			break;

			// An unknown type leaves slots[3] null, and the assignments below then fail on the null
			// task.
			default:
			break;
		}
		task = (Item)node.slots[3];
		Block source = (Block)node.slots[1];
		task.owner = node;
		task.source = source;
		task.target = (Block)node.slots[2];
		task.child = (Node)node.slots[5];
		task = (Item)node.slots[3];
		switch(task.kind)
		{
			default:
			break;

			case 0:
			{
				if(CityRules.getActivePalette().mode == 2)
					CityRules.register(task);
			}
			break;
			case 19:
			case 20:
			{
				CityRules.setTarget(CityRules.getSaves());
			}
			break;

			// Timed kinds start with a zero timer so the first simulation step takes a full
			// interval.
			case 9:
			case 21:
			{
				task.timer = 0;
			}
			break;

			case 5:
			{
				task.timer = 0;
				CityRules.setTarget(CityRules.getSaves());
				selectIndex(task.source.index);
			}
			break;

			case 14:
			{
				task.timer = 0;
				CityRules.setTarget(paletteOf((Node)CityRules.getCity().slots[1]));
			}
			break;
			case 15:
			case 17:
			{
				CityRules.setTarget(paletteOf((Node)CityRules.getCity().slots[1]));
			}
			break;

			case 24:
			{
				Palette palette = paletteOf((Node)CityRules.getCity().slots[1]);
				Node paletteSource = palette.source;
				// The palette cursor is placed at the source's stored column and row, with
				// selection and offset cleared.
				palette.column = paletteSource.counters[1];
				palette.row = paletteSource.counters[2];
				palette.selection = null;
				palette.offset = 0;
			}
			break;
			case 16:
			case 22:
			{
				Node site = CityRules.getCity();
				CityRules.setValueAt((byte)10, CityRules.getTask(CityRules.getCity()).counters[0], site);
				CityRules.setValueAt((byte)11, slotIndex(getEntry()), site);
			}
			break;

			case 25:
			{
				Node site = CityRules.getCity();
				if((byte)getEntry().flag == 2)
					CityRules.resetNode((Node)CityRules.getCity().slots[5]);
				CityRules.setValueAt((byte)10, CityRules.getTask(CityRules.getCity()).counters[0], site);
				CityRules.setValueAt((byte)11, 0, site);
			}
			break;
			case 8:
			{
				loadLayout((byte)CityRules.getValueAt(4, getEntry()), CityRules.getCity());
			}
			break;
		}
		// A node whose status is 0 starts paused.
		if(node.active == 0)
			CityRules.setPaused(true, node);
	}

	/**
	 * Refreshes the venue panel for one stat type: crowd mood frame, crowd table and its
	 * animation, the active spots, and up to three stat slots.
	 */
	public static void updateVenueDisplay(byte type, Node panel)
	{
		Node venue = CityRules.getStats(CityRules.getCity());
		int hue = CityRules.getCatalogField(type, 13, venue);

		Node dynamic_crowd_gen = (Node)panel.slots[14];
		int next_index;

		// Six bands of the hue stat pick frames 7, 6, 5 for positive values and 2, 3, 4 for zero
		// and below; for example hue 40 gives 6 and hue -40 gives 3.
		if(hue >= 79)
			next_index = 7;
		else if(hue >= 39)
			next_index = 6;
		else if(hue >= 1)
			next_index = 5;
		else if(hue >= -39)
			next_index = 2;
		else if(hue >= -79)
			next_index = 3;
		else
			next_index = 4;
		loadSprite(next_index, dynamic_crowd_gen);

		Surface crowds;
		if(hasNoCrowd(type, CityRules.getStats(CityRules.getCity())))
		{
			int crowd_type = crowdType(CityRules.getLength(CityRules.getStats(CityRules.getCity())), type);
			crowds = (Surface)CityRules.getEntry(0, (Node)((Node[])panel.slots[24])[crowd_type].slots[0]);
		}
		else
		{
			crowds = (Surface)CityRules.getEntry(type, (Node)((Node)panel.slots[22]).slots[0]);
		}

		Node group_gen = (Node)panel.slots[13];
		group_gen.slots[3] = crowds;
		loadSprite(group_gen.counters[0], group_gen);
		Node crowds_gen = (Node)panel.slots[13];
		crowds = (Surface)crowds_gen.slots[3];

		Node crowds_display = (Node)panel.slots[32];
		Node crowds_rotate = (Node)panel.slots[31];
		short[] adjusted_y = (short[])panel.slots[39];

		short crowd_height = CityRules.getHeight(crowds_gen.counters[0], crowds);
		short display_top = CityRules.getY(crowds_display);
		// vertical position of the crowd relative to the table frame
		int disty = display_top - crowd_height - 98;

		short startX = CityRules.getX(crowds_display);
		short startY = (short) (98 - display_top);

		CityRules.stopPlayer(crowds_rotate);
		// A crowd lower than 5 px above the frame gets a keyframed path; otherwise it is shifted
		// by half the distance with no animation.
		if(disty > -5)
		{
			setPosition(startX, startY, crowds_display);

			disty += 15;
			int extent = 300 * disty;
			int end = extent + 1000;
			int fracunit = 1 << 16;

			// 16.16 fixed-point perspective factor
			int fixedd = fracunit - (fracunit * 7) / (disty + 7);
			int v1[] = new int[]{
					0, 0};

			int v2[] = new int[]{
					0, disty};

			int v3[] = new int[]{
					0, 0};

			int v4[] = new int[]{
					0, -7};

			int top = (int) ((long) fixedd * ((extent << 16) / 2) >> 16) >> 16;
			int mid = top + (extent / 2);

			storeValue(0, (short) 0, v1, adjusted_y);
			storeValue(1, (short) (top), v2, adjusted_y);
			storeValue(2, (short) (top + 500), v2, adjusted_y);
			storeValue(3, (short) (mid + 500), v4, adjusted_y);
			storeValue(4, (short) (mid + 1000), v4, adjusted_y);
			storeValue(5, (short) end, v3, adjusted_y);

			// The last entry is overwritten with the end time after the keyframes are set.
			adjusted_y[5] = (short) end;

			CityRules.rewindFrame(crowds_rotate);
		}
		else
		{
			setPosition(startX, (short) (disty / 2 + startY), crowds_display);
		}

		int spot_container = 8;
		int spot_count = CityRules.spotCount(type, CityRules.getStats(CityRules.getCity()));
		Node container[] = (Node[]) panel.slots[18];
		int spot = 0;
		// Rows 0 and 2 show spot_count - 1 spots and hide the rest up to 8; rows 1 and 3 show only
		// spot index spot_count - 2, so spot_count must be at least 2.
		for(; spot < spot_count - 1; spot++)
		{
			int spot_0 = toIndex(0, spot, spot_container);
			int spot_1 = toIndex(2, spot, spot_container);
			CityRules.setActive(true, container[spot_0]);
			CityRules.setActive(true, container[spot_1]);
		}

		for(; spot < spot_container; spot++)
		{
			int spot_0 = toIndex(0, spot, spot_container);
			int spot_1 = toIndex(2, spot, spot_container);

			CityRules.setActive(false, container[spot_0]);
			CityRules.setActive(false, container[spot_1]);
		}

		for(int s = 0; s < spot_container; s++)
		{
			int spot_0 = toIndex(1, s, spot_container);
			int spot_1 = toIndex(3, s, spot_container);

			CityRules.setActive(false, container[spot_0]);
			CityRules.setActive(false, container[spot_1]);
		}
		spot = spot_count - 2;
		int spot_0 = toIndex(1, spot, spot_container);
		int spot_1 = toIndex(3, spot, spot_container);

		CityRules.setActive(true, container[spot_0]);
		CityRules.setActive(true, container[spot_1]);

		int slot = 0;
		for(int i = 0; i <= 9; i++)
		{
			int val = CityRules.getCatalogField(type, 7 + (byte)i, venue);
			// Stat 6 and zero values are skipped; at most the first matches fill the three slots,
			// which are shown in order, and any slots left over are cleared with -1.
			if(i != 6 && val != 0)
			{
				CityRules.setSlotValue(slot++, (byte)i, val, panel);
			}
		}
		for(; slot < 3; slot++)
			CityRules.setSlotValue(slot, (byte)-1, 0, panel);
	}


    /**
     * Loads target fields from source according to target.kind; each case reads its fields in a
     * fixed order, so the order must match the stream exactly. The readers: readBaseFields for
     * the small kinds (2, 106, 139), readHeader for the pictures (the kind-14 family, 20),
     * initBuilding for the lists (86, 120), readContainer for containers (93 and the rest).
     */
    public static void readFields(Node source, Node target) {
        switch (target.kind) {
            case 2:
                readBaseFields(source, target);
                return;
            case 14:
            case 58:
            case 64:
            case 85:
            case 144:
            case 153:
            case 184:
                readHeader(source, target);
                return;
            case 16: {
                byte[] bytes = CityRules.readBytes(CityRules.readInt(source), source);
                target.slots[0] = bytes;
                return;
            }
            case 20: {
                // Slot 2 is cleared before the shared fields are read. The capacity is then set
                // from the count just read.
                target.slots[2] = null;
                readHeader(source, target);
                Surface loaded = (Surface) CityRules.readObject((byte) -57, true, false, source);
                target.slots[3] = loaded;
                int count = CityRules.readInt(source);
                target.counters[0] = count;
                setCapacity(target.counters[0], target);
                return;
            }
            case 86:
                initBuilding(source, target);
                return;
            case 93: {
                readContainer(source, target);
                Node child = (Node) CityRules.readObject((byte) -58, true, false, source);
                target.slots[4] = child;
                short enabled = (short) (readBoolean(source) ? 1 : 0);
                target.states[7] = enabled;
                byte first = CityRules.readByte(source);
                target.states[11] = first;
                byte second = CityRules.readByte(source);
                target.states[10] = second;
                return;
            }
            case 106: {
                readBaseFields(source, target);
                // Slot 2 is nulled before the resource is read into it. The counter is then taken
                // from that resource's data, so a null resource throws.
                target.slots[2] = null;
                Resource resource = (Resource) CityRules.readObject((byte) 4, false, false, source);
                target.slots[2] = resource;
                int count = countOf(((Resource) target.slots[2]).bytes);
                target.counters[0] = count;
                Config entry = (Config) CityRules.readObject((byte) 23, false, false, source);
                target.slots[3] = entry;
                byte value = CityRules.readByte(source);
                target.states[5] = value;
                CityRules.skipEntry(source);
                short enabled = (short) (readBoolean(source) ? 1 : 0);
                target.states[3] = enabled;
                CityRules.computeBounds(target);
                return;
            }
            case 120: {
                initBuilding(source, target);
                int index = CityRules.readInt(source);
                short first = (short) (readBoolean(source) ? 1 : 0);
                target.states[11] = first;
                short second = (short) (readBoolean(source) ? 1 : 0);
                target.states[10] = second;
                // A negative index means no selection; the flags are read either way to keep the
                // stream aligned.
                if (index >= 0) {
                    CityRules.selectIndex(index, false, target);
                }
                return;
            }
            case 139: {
                readBaseFields(source, target);
                // Slot 2 must already hold a short array of at least three elements; each channel
                // is masked to 0..255.
                short[] color = (short[]) target.slots[2];
                color[0] = (short) (CityRules.readByte(source) & 0xff);
                color[1] = (short) (CityRules.readByte(source) & 0xff);
                color[2] = (short) (CityRules.readByte(source) & 0xff);
                return;
            }
            case 170:
                readChild(source, target);
                return;
            case 176: {
                int first = CityRules.readInt(source);
                target.counters[2] = first;
                target.active = (short) (readBoolean(source) ? 1 : 0);
                int second = CityRules.readInt(source);
                target.counters[1] = second;
                Vector children = (Vector) target.slots[0];
                int size = CityRules.readInt(source);
                // The child list is rebuilt from the stream, replacing any children already there.
                children.removeAllElements();
                children.ensureCapacity(size);
                for (int i = 0; i < size; i++) {
                    children.addElement((Node) CityRules.readObject((byte) -1, true, false, source));
                }
                target.flag = 0;
                return;
            }
            case 186: {
                readChild(source, target);
                short[] values = (short[]) CityRules.readObject((byte) 9, false, false, source);
                target.slots[2] = values;
                return;
            }
            default:
                readContainer(source, target);
                return;
        }
    }

    public static void runCommand(byte code, Node screen) {
        short kind = screen.kind;
        // Only kind 158 runs the full command table and the refresh at the end. Kind 124 ignores
        // every code, and every other kind only responds to 3 and 11, by disposing the command in
        // slot 11.
        if (kind != 158) {
            if (kind != 124) {
                switch (code) {
                    case 3:
                    case 11:
                        if ((Command) screen.slots[11] != null) {
                            removeListener((Command) screen.slots[11],
                                    (Node) screen.slots[14]);
                            ((Command) screen.slots[11]).dispose();
                            screen.slots[11] = null;
                            // Clears link 0x21 after slot 11 is disposed and nulled, so the link
                            // is never left pointing at a disposed command.
                            restoreHint(0x21, screen);
                        }
                        break;
                    default:
                        break;
                }
            }
            return;
        }

        Node taskNode = (Node) screen.slots[9];
        Palette palette = getActivePalette();
        switch (code) {
            case 0:
                Command command = new Command(screen, CityRules.isOpenFor(palette), 2);
                screen.slots[11] = command;
                CityRules.addListener((Command) screen.slots[11], screen);
                break;

            case 1:
                CityRules.prepareNode(screen);
                break;

            case 2:
                CityRules.prepareNode(screen);
                if (CityRules.checkComplete(taskNode)) {
                    Command doneCommand = new Command(screen, (byte) 0x09, false, 0x05);
                    screen.slots[12] = doneCommand;
                } else {
                    attachEffect((byte) 0, (Cell) null, screen);
                }
                break;

            case 3:
                cleanupNode(screen);
                break;

            case 4: {
                Item item = CityRules.getItem((CityRules.getTask(CityRules.getCity())));
                byte itemKind = item.kind;
                if (itemKind == 20) {
                    CityRules.applyOpcode(item);
                } else if (itemKind == 17) {
                    CityRules.applyOpcode(item);
                } else if (itemKind == 15) {
                    CityRules.applyOpcode(item);
                }
                break;
            }

            case 5: {
                CityRules.prepareNode(screen);
                Cell region = palette.cell;
                attachEffect((byte) 3, region, screen);
                break;
            }

            // Code 7 has no break: it resets counters and then falls into code 10, releasing the
            // handler as well.
            case 7:
                CityRules.resetCounters();

            case 10:
                releaseHandler(screen);
                break;

            case 8: {
                int frame = 6 + (CityRules.getSession()).counters[0];
                setCursorFrame((byte) frame, screen);
                break;
            }

            case 9: {
                byte frame;
                if (CityRules.isOpenFor(palette)) {
                    frame = 2;
                } else {
                    frame = 1;
                }
                setCursorFrame(frame, screen);
                break;
            }

            case 11: {
                Node cityTask = CityRules.getTask(CityRules.getCity());
                if (hasTerrainType(cityTask)) {
                    CityRules.markMapViewChanged(taskNode);
                    cleanupNode(screen);
                    CityRules.dispatchOpcode(taskNode);
                } else {
                    cleanupNode(screen);
                    // Without terrain, 11 cleans up and re-runs code 0, creating a new command in
                    // slot 11; the recursive call refreshes once and the outer call refreshes
                    // again.
                    runCommand((byte) 0, screen);
                }
                break;
            }

            case 12:
                Node cityTask = CityRules.getTask(CityRules.getCity());
                if (hasTerrainType(cityTask)) {
                    // Slot 13 must hold a Command here; the move is applied only when its state is
                    // 1, while the half-diff and close below run either way.
                    if (1 == ((Command) screen.slots[13]).state) {
                        byte tile = getTileByte(CityRules.getSession());
                        int level = getEffectiveLevel(palette);
                        int count = CityRules.getUnitCount(palette);
                        placeCellAt(tile, level, count, taskNode);
                        CityRules.getLevelByte(tile, (Node) screen.slots[10]);
                    }

                    CityRules.markMapViewChanged(taskNode);
                    closeContent(taskNode);
                } else {
                    if (CityRules.isOpenFor(palette)) {
                        byte tile = getTileByte(CityRules.getSession());
                        Cell selection = palette.cell;
                        short cellX = selection.x;
                        short cellY = selection.y;
                        getNextLevel(true, taskNode);
                        placeCellAt(tile, cellX, cellY, taskNode);
                        CityRules.markMapViewChanged(taskNode);
                        Cell cell = findItem(cellX, cellY, CityRules.getMap(CityRules.getCity()));
                        Palette settings = getPalette((Node) taskNode.slots[4]);
                        settings.cell = cell;
                        settings.x = cell.x;
                        settings.y = cell.y;
                    } else {
                        Palette settings = getPalette((Node) taskNode.slots[4]);
                        settings.cell = null;
                        settings.mode = 1;
                        int row = 0;
                        int size = CityRules.getSize(settings);
                        Node owner = settings.owner;
                        int column;
                        boolean clear;
                        // Scan the size x size area row by row for the first free spot
                        do {
                            column = 0;
                            do {
                                // Checks offsets inside size x size in row-major order. When
                                // nothing is clear, column and row both finish at size, so x and y
                                // each move by size.
                                clear = isAreaClear(settings.x + column, settings.y + row, size, owner);
                            } while (!clear && ++column < size);
                        } while (!clear && ++row < size);
                        settings.x += column;
                        settings.y += row;
                        CityRules.setFlags(false, false,
                                false, screen);
                    }
                    // Both branches of the isOpenFor test end here; the outer break is reached only
                    // from the terrain branch.
                    break;
                }
                break;

            case 13:
            case 14:
            case 16: {
                CityRules.prepareNode(screen);
                int mode;
                // The else branch cannot run, since only codes 13, 14 and 16 reach this case: 13
                // maps to 2, 14 to 0, 16 to 1.
                if (code == 13) {
                    mode = 2;
                } else if (code == 14) {
                    mode = 0;
                } else if (code == 16) {
                    mode = 1;
                } else {
                    mode = 3;
                }
                Command modeCommand = new Command(screen, mode, 3);
                screen.slots[15] = modeCommand;
                CityRules.addListener((Command) screen.slots[15], screen);
                break;
            }

            case 6:
                // Code 6 expects slot 14 to hold a command; when it is null the dispose call
                // throws after removeListener.
                removeListener((Command) screen.slots[14], screen);
                ((Command) screen.slots[14]).dispose();
                screen.slots[14] = null;
                break;

            case 15:
                screen.counters[6] = 44000;
                break;

            case 17:
                CityRules.refreshLayout((Node) screen.slots[10]);
                break;

            default:
                break;
        }

        updateSoftKeys(screen);
        invalidate(screen);
    }

    public static void readState(Node sourceNode, Node targetNode) {
        short kind = targetNode.kind;

        if (kind == 0x1b) {
            targetNode.active = CityRules.readByte(sourceNode);
            targetNode.flag = CityRules.readByte(sourceNode);
        } else if (kind == 0x39) {
            short value = readShort(sourceNode);
            targetNode.counters[0] = value;
        } else if (kind == 0x23) {
            boolean flipped = (CityRules.readByte(sourceNode) == 1);
            byte page = CityRules.readByte(sourceNode);
            byte offset = CityRules.readByte(sourceNode);
            if (flipped) {
                replacePageEntry(page, offset, targetNode);
                readState(sourceNode, (Node) targetNode.slots[2]);
            } else {
                // When not flipped, the page and offset are already read, and two more bytes are
                // skipped so the stream stays aligned with the flipped layout.
                for (int i = 0; i < 2; i++) {
                    CityRules.readByte(sourceNode);
                }
            }

            // Nine pairs are read interleaved, one byte each for slots[0] and slots[1]; a byte of
            // 1 means true.
            for (int i = 0; i < 9; i++) {
                ((boolean[]) targetNode.slots[0])[i] = (CityRules.readByte(sourceNode) == 1);
                ((boolean[]) targetNode.slots[1])[i] = (CityRules.readByte(sourceNode) == 1);
            }

            targetNode.flag = (short) (CityRules.readByte(sourceNode) == 1 ? 1 : 0);
            // Refresh runs only after all flags are loaded, and only when the flipped branch
            // applied an offset.
            if (flipped) {
                refreshState(targetNode);
            }
        } else if (kind == 0x51) {
            byte count = CityRules.readByte(sourceNode);

            // Always consumes 24 RGB triples so the stream position is fixed; only the first count
            // are stored, and the rest are read and dropped.
            for (int i = 0; i < 24; i++) {
                if (i < count) {
                    int color = CityRules.packRgbValue(CityRules.readByte(sourceNode), CityRules.readByte(sourceNode),
                            CityRules.readByte(sourceNode), true);
                    ((int[]) targetNode.slots[0])[i] = color;
                    targetNode.counters[1]++;
                } else {
                    for (int j = 0; j < 3; j++) {
                        CityRules.readByte(sourceNode);
                    }
                }
            }

            // Both counters are set to count, which overwrites the per-colour increments made in
            // the loop.
            targetNode.counters[0] = count;
            targetNode.counters[1] = count;
        } else if (kind == 0x81) {
            short shortValue = readShort(sourceNode);
            targetNode.counters[1] = shortValue;
            byte byteValue = CityRules.readByte(sourceNode);
            targetNode.counters[2] = byteValue;
            int intValue = CityRules.readInt(sourceNode);
            targetNode.counters[0] = intValue;
            byte secondState = CityRules.readByte(sourceNode);
            targetNode.states[1] = secondState;
            byte firstState = CityRules.readByte(sourceNode);
            targetNode.states[0] = firstState;
            CityRules.readPart(sourceNode, (Block) targetNode.slots[1]);
            CityRules.readPart(sourceNode, (Block) targetNode.slots[2]);
            // The two child nodes are read recursively in this order, after both parts; swapping
            // them would misread the stream.
            readState(sourceNode, (Node) targetNode.slots[0]);
            readState(sourceNode, (Node) targetNode.slots[4]);
            byteValue = CityRules.readByte(sourceNode);
            targetNode.counters[3] = byteValue;
        } else if (kind == 0xa7) {
            // The whole record is present only when the root bit is set; otherwise nothing is
            // consumed.
            if (CityRules.hasData(sourceNode)) {
                for (int i = 0; i < 3; i++) {
                    int value = CityRules.readInt(sourceNode);
                    ((int[]) targetNode.slots[0])[i] = value;
                }

                short first = readShort(sourceNode);
                targetNode.counters[0] = first;
                int second = CityRules.readInt(sourceNode);
                targetNode.counters[4] = second;
                int third = CityRules.readInt(sourceNode);
                targetNode.counters[3] = third;
                byte fourth = CityRules.readByte(sourceNode);
                targetNode.counters[1] = fourth;
                short fifth = readShort(sourceNode);
                targetNode.counters[2] = fifth;
            }
        } else if (kind == 0x8e) {
            byte value = CityRules.readByte(sourceNode);
            targetNode.counters[0] = value;
        } else if (kind == 0x6c) {
            Node rootNode = CityRules.getRoot();
            Node[] entries = (Node[]) ((Node) rootNode.slots[10]).slots[3];
            Node requirement = CityRules.entryAt(2, entries);
            if (CityRules.hasData(requirement)) {
                readState(requirement, (Node) targetNode.slots[5]);
            }

            if (CityRules.hasData(sourceNode)) {
                readState(sourceNode, (Node) targetNode.slots[3]);
            }
        } else if (kind == 0x1f) {
            for (int i = 0; i < 9; i++) {
                ((boolean[]) targetNode.slots[0])[i] = (CityRules.readByte(sourceNode) == 1);
            }
            targetNode.active = CityRules.readByte(sourceNode);
        } else if (kind != 0x18) {
            // Every kind not listed above reads 12 int pairs into slots[3].
            for (int i = 0; i < 12; i++) {
                int[] pair = ((int[][]) targetNode.slots[3])[i];
                int value = CityRules.readInt(sourceNode);
                pair[0] = value;
                value = CityRules.readInt(sourceNode);
                pair[1] = value;
            }
        } else {
            resetBuffer(0, targetNode);
            // The expanded flag comes from a full int equal to 1. The copy reads from the source's
            // byte buffer at its cursor in counters[1], then moves the cursor past the copied
            // bytes.
            boolean expanded = (CityRules.readInt(sourceNode) == 1);
            updateState(expanded, targetNode);
            byte[] bytes = (byte[]) targetNode.slots[0];
            int length = getLength(targetNode);
            System.arraycopy((byte[]) sourceNode.slots[0],
                    sourceNode.counters[1], bytes, 0, length);
            sourceNode.counters[1] = sourceNode.counters[1] + length;
            targetNode.flag = 0;
        }
    }

    private static boolean applyCondition(int code, Condition owner) {
        Node node;
        boolean handled = false;

        // Code 0xffffffd1 is handled here before the general switch; it links the child only when
        // the sibling has kind 24, and refreshes layout only after that link.
        if (code == 0xffffffd1) {
            handled = true;
            boolean applied = false;
            node = owner.node;

            Node sibling = CityRules.getSibling(node);
            if (sibling != null && sibling.kind == 24) {
                linkNodes(CityRules.getChildOf(0xfffffff3, owner), node);
                applied = true;
            }

            if (applied) {
                node = CityRules.getSibling(owner.node);
                CityRules.refreshLayout(node, owner.action);
            }
        }

        // Second stage: codes not matched above are handled against owner.node; the default asks
        // the owner for a child with that code and falls through to the menu stage only when none
        // exists.
        if (!handled) {
            handled = true;
            node = owner.node;

            switch (code) {
                case 0xffffffc8:
                    CityRules.readSection(owner);
                    break;

                case 0xffffffc9: {
                    int[] walkOrder = new int[] { 0xfffffff6, 0xfffffff7, 0xfffffffe, 0xfffffff8, 0xfffffffb, 0 };

                    // The walk order ends at the 0 sentinel; adding a code past the 0 would never
                    // be visited.
                    for (int i = 0; walkOrder[i] != 0; i++) {
                        Node child = CityRules.getChildOf(walkOrder[i], owner);
                        if (child != null) {
                            Node stateNode = (Node) ((Node) CityRules.getRoot().slots[10]).slots[8];
                            // A kind 6 child is linked only when the state node is active 2 and
                            // the recomputed status is also 2; otherwise it is skipped.
                            if (child.kind == 6) {
                                short status = stateNode.active;
                                if (status == 2) {
                                    status = getSoundStatus();
                                }

                                if (status != 2 || stateNode.active != 2) {
                                    continue;
                                }
                            }
                            linkNodes(child, owner.node);
                        }
                    }

                    Node sibling = CityRules.getSibling(owner.node);
                    CityRules.refreshLayout(sibling, owner.action);
                    break;
                }

                case 0xffffffca:
                    CityRules.seekStream(0, node);
                    node = CityRules.getChildOf(0xfffffff5, owner);
                    CityRules.applyValue(node, owner);
                    break;

                case 0xffffffcb:
                    CityRules.seekStream(0, node);
                    node = CityRules.getChildOf(0xfffffff6, owner);
                    CityRules.applyValue(node, owner);
                    break;

                case 0xffffffcc:
                    node = CityRules.getSibling(owner.node);
                    if (node != null) {
                        CityRules.refreshLayout(node, owner.action);
                    }
                    break;

                case 0xffffffd3:
                    CityRules.readSection(owner);
                    break;

                case 0xffffffde:
                    CityRules.seekStream(0, node);
                    break;

                default:
                    Node child = CityRules.getChildOf(code, owner);
                    if (child != null) {
                        CityRules.applyValue(child, owner);
                    } else {
                        handled = false;
                    }
                    break;
            }
        }

        // Third stage: menu-level codes. handled stays false only for codes no stage recognises,
        // and the caller gets that result.
        if (!handled) {
            handled = true;
            node = CityRules.getRoot();
            Node currentCity = (Node) ((Node) node.slots[10]).slots[5];
            Node[] entries = (Node[]) ((Node) node.slots[10]).slots[3];
            Node master = (Node) ((Node) node.slots[10]).slots[2];

            switch (code) {
                case 0xffffffc2:
                    Node entry = CityRules.entryAt(5, entries);
                    if (CityRules.hasData(entry)) {
                        applyCondition(0xffffffce, owner);
                    } else {
                        applyCondition(0xffffffd0, owner);
                    }
                    break;

                case 0xffffffcd:
                    CityRules.resetSectionState(node);
                    applyCondition(0xffffffd3, owner);
                    break;

                // Code 0xffffffd0 refreshes the target when master is active 1, then falls through
                // into the 0xffffffce city update with enabled set to 0.
                case 0xffffffd0: {
                    Node masterNode = (Node) ((Node) CityRules.getRoot().slots[10]).slots[2];
                    byte masterActive = (byte) masterNode.active;
                    if (masterActive == 1) {
                        updateTarget(masterNode);
                    }
                }
                // fall through

                case 0xffffffce: {
                    int enabled;
                    if (code == 0xffffffce) {
                        enabled = 1;
                    } else {
                        enabled = 0;
                    }

                    ((Node) currentCity.slots[5]).flag = 1;
                    currentCity.flag = (short) enabled;
                    // Only when disabling, the child is shifted by the city's offset with a step
                    // of 6 or 2, depending on isFlagThree.
                    if (enabled == 0) {
                        Node child = (Node) currentCity.slots[5];
                        int offset = currentCity.counters[0];
                        int step;
                        if (CityRules.isFlagThree((Node) currentCity.slots[5])) {
                            step = 6;
                        } else {
                            step = 2;
                        }

                        replacePageEntry(offset, step, child);
                    }

                    currentCity.active = 0;
                    currentCity.refresh();
                    CityRules.resetCounters();
                    break;
                }

                // resetCounters is called both before and after clearSection; the range reset runs
                // between two counter resets.
                case 0xffffffcf:
                    CityRules.resetCounters();
                    CityRules.clearSection(5, entries);
                    CityRules.resetCounters();
                    applyCondition(0xffffffcb, owner);
                    break;

                case 0xffffffd2: {
                    Node[] nodes = (Node[]) ((Node) CityRules.getRoot().slots[10]).slots[3];
                    // Resets ranges 3, 4 and 5 of the menu node array; the upper bound is
                    // exclusive.
                    for (int i = 3; i < 6; i++) {
                        CityRules.clearSection(i, nodes);
                    }

                    Node target = (Node) owner.action.slots[0];
                    if (target != null) {
                        CityRules.assignValue(1, target);
                    }
                    break;
                }

                case 0xffffffd4:
                    CityRules.clearSection(5, entries);
                    CityRules.resetRoot(node);
                    break;

                case 0xffffffdc:
                    CityRules.nextRandom(false);
                    break;

                case 0xffffffdd:
                    CityRules.nextRandom(true);
                    break;

                case 0x12:
                    CityRules.bindVariant((byte) 0, master);
                    break;

                case 0x13:
                    CityRules.bindVariant((byte) 1, master);
                    break;

                case 0x14:
                    CityRules.bindVariant((byte) 2, master);
                    break;

                default:
                    handled = false;
                    break;
            }
        }

        return handled;
    }

    /**
     * Appends to owner's byte list (slots[0], count counters[1], growth step counters[0]) each
     * level-data id that passes the unlock, category, ownership, count and placement tests. The same
     * id is never added twice in one pass, but ids already in the list are not checked.
     */
    public static void collectKinds(Node owner, byte categoryId, boolean skipCategoryTest, boolean typeOverride, boolean extraFlag,
            byte referenceId, int column, int row, Node targetNode) {
        Node currentCity = CityRules.getCity();
        Node levelData = CityRules.getStats(CityRules.getCity());

        int len = countOf(CityRules.getEntries(levelData));
        for (int i = 0; i < len; i++) {
            byte val = (byte) ((Resource) levelData.slots[0]).values[i];
            // The unlocked flags are the city's entry's (kind 155 slots[0], boolean[45]).
            Node unlocked = CityRules.getParentNode(currentCity);

            if ((CityRules.getCatalogField(val, 4, CityRules.getStats(CityRules.getCity())) != 1
                    || ((Flag[]) ((Node) CityRules.getRoot().slots[10]).slots[10])[20].active
                    || ((boolean[]) unlocked.slots[0])[val])
                    && (skipCategoryTest || typeOverride || extraFlag
                            || CityRules.matchesCode(val, categoryId, (Node) currentCity.slots[0]))
                    && skipCategoryTest == isOwned(val, (Node) currentCity.slots[0])) {
                // In owned mode only the ids held in owner values 24 and 25 qualify; others are
                // skipped before the capacity and cost tests.
                if (skipCategoryTest) {
                    Node ownerNode = getEntry();
                    if (CityRules.getValue(24, ownerNode) != val && CityRules.getValue(25, ownerNode) != val) {
                        continue;
                    }
                }

                // Accepts an id while its count is below the selection width plus 3; with
                // typeOverride only the owner's value 4 passes, and with extraFlag the id must
                // differ from referenceId, cost the same and fit at column, row.
                if (getViewLevel(getCurrentTop()) + 3 > CityRules.countOfType(val, (Node) currentCity.slots[0])
                        && (!typeOverride || val == (byte) CityRules.getValue(4, getEntry()))
                        && (!extraFlag || referenceId != val
                                && CityRules.getRequiredLevel(referenceId, (Node) currentCity.slots[0]) == CityRules.getRequiredLevel(val, (Node) currentCity.slots[0])
                                && CityRules.canFit(val, column, row, currentCity))) {
                    // Append the id to the byte list, growing the array when it is full
                    int idx = owner.counters[1];
                    // Always true here because idx was just set to counters[1]; the id is always
                    // appended at the end, and the shift loop below then runs zero times.
                    if (idx >= 0 && idx <= owner.counters[1]) {
                        int newCapacity = owner.counters[1] + 1;
                        int cap = newCapacity;
                        int slotLen = getLength(owner);

                        // Grows only when the byte array is full. Growth is at least counters[0]
                        // slots when that step exceeds the shortfall, e.g. length 4, count 4, step
                        // 8 gives a new array of 12; with step 0 it grows by exactly one.
                        if (slotLen < newCapacity) {
                            if (newCapacity - slotLen < owner.counters[0]) {
                                cap = slotLen + owner.counters[0];
                            }
                            byte[] grown = new byte[cap];
                            // Copies only the counters[1] used entries; bytes beyond the count are
                            // not carried over.
                            for (int j = 0; j < owner.counters[1]; j++) {
                                grown[j] = ((byte[]) owner.slots[0])[j];
                            }
                            owner.slots[0] = grown;
                        }

                        for (int shiftPos = owner.counters[1]; shiftPos > idx; shiftPos--) {
                            ((byte[]) owner.slots[0])[shiftPos] = ((byte[]) owner.slots[0])[shiftPos - 1];
                        }

                        owner.counters[1] = owner.counters[1] + 1;
                        ((byte[]) owner.slots[0])[idx] = val;
                    }
                }
            }
        }
    }

    /**
     * Per-frame update. deltaTime drives the status timer and the animations, and the buildings
     * drawn come from slots[5] of the city's task.
     */
    public static void tickUnits(int deltaTime, Node node) {
        Node buildings = (Node) CityRules.getTask(CityRules.getCity()).slots[5];
        boolean updatedAny = false;

        if (CityRules.isLoaded(CityRules.getTask(CityRules.getCity()))) {
            node.counters[0] = node.counters[0] + deltaTime;
            // Accumulates elapsed time and fires the status update once it passes 75, then
            // restarts from zero; any overshoot past 75 is discarded rather than carried over.
            if (node.counters[0] > 75) {
                node.counters[0] = 0;
                advanceUnits((Node) node.slots[1]);
                updatedAny = true;
            }
        }

        for (int i = 0; i < buildings.counters[3]; i++) {
            Group group = ((Building[]) buildings.slots[0])[i].group;

            if (!isAdvanced(group)) {
                Node sheetHolder = (Node) node.slots[0];
                if (group.kind != 2) {
                    CityRules.drawTile((Node) sheetHolder.slots[0], group.building.frame, -1,
                            group);
                } else {
                    byte opcode = group.building.frame;
                    int leaderStatus = -1;
                    if (opcode == 8 || opcode == 10) {
                        leaderStatus = 12;
                    }

                    int variant;
                    if (CityRules.isSet((byte) 16, group.building)) {
                        variant = CityRules.randomRange((short) 0, (short) 1);
                    } else {
                        variant = 0;
                    }
                    CityRules.drawTile((Node) sheetHolder.slots[0],
                            opcode + variant, leaderStatus, group);
                }

                stepAnimation(group);
                if (group.building.overlay != null) {
                    if (group.kind != 2) {
                        placeOverlay(group);
                    } else {
                        CityRules.releaseWidget(group);
                    }
                }
            }

            if (CityRules.isLoaded(CityRules.getTask(CityRules.getCity()))) {
                Building buildingDetails = group.building;
                if (group.animation != null) {
                    group.elapsed += deltaTime;
                    group.animation.update(group.elapsed, deltaTime);
                }

                if (buildingDetails.animated) {
                    stepAnimation(group);
                }

                if (buildingDetails.hasCounter) {
                    if (group.kind != 2) {
                        placeOverlay(group);
                    } else {
                        CityRules.releaseWidget(group);
                    }
                }

                // Position only moves on ticks where the 75-unit status timer fired above, so
                // movement steps at that rate, not every frame.
                if (buildingDetails.moving && updatedAny) {
                    // Fixed-point (16.16) interpolation between start and target position
                    Building current = group.building;
                    // Progress as a 16.16 fraction of the speed, e.g. progress 1 of speed 4 gives
                    // 0x4000 (one quarter). A speed of zero throws ArithmeticException.
                    int division = (current.progress << 16) / CityRules.getSpeed(current);
                    // Maps the 16.16 progress fraction onto the start-to-target span: the span is
                    // shifted to 16.16, multiplied in long to avoid 32-bit overflow, then shifted
                    // back twice. Example: progress 1, speed 4 gives 0x4000; a span of 100 gives
                    // 0x4000*0x640000>>16 = 0x190000, >>16 = 25, so x = startX + 25.
                    group.x = ((int) ((long) division * (group.targetX - group.startX << 16) >> 16) >> 16) + group.startX;
                    group.y = ((int) ((long) division * (group.targetY - group.startY << 16) >> 16) >> 16) + group.startY;
                }
            }
        }
    }



    // Moves a list by one step: scrolls a free list, or steps the selection of a carousel (kind 120)
    public static void moveSelection(int direction, boolean apply, Node list) {
        if (list.kind != 120) {
            int target = -1;
            short[] offset = new short[2];
            Node[] items = (Node[]) list.slots[4];
            // Forward looks for the first selectable item that lies past the viewport on the
            // scroll axis, and backward for the last one that lies before it. states[7] chooses
            // the vertical or horizontal axis.
            if (direction == 1) {
                for (int i = 0; i < list.counters[1]; i++) {
                    CityRules.computeOffset(offset, items[i], true, (Node) list.slots[7]);
                    if ((list.states[7] != 0 && offset[1] > 0 || list.states[7] == 0 && offset[0] > 0) && isSelectable(items[i])) {
                        target = i;
                        break;
                    }
                }
            } else {
                for (int i = list.counters[1] - 1; i >= 0; i--) {
                    CityRules.computeOffset(offset, items[i], false, (Node) list.slots[7]);
                    if ((list.states[7] != 0 && offset[1] < 0 || list.states[7] == 0 && offset[0] < 0) && isSelectable(items[i])) {
                        target = i;
                        break;
                    }
                }
            }
            if (target >= 0) {
                short step = list.states[9];
                short room;
                // room is how far the list can still scroll in this direction, so the scroll never
                // runs past either end of the content.
                if (direction < 0) {
                    room = CityRules.getScrollOffset(list);
                } else {
                    room = (short) (CityRules.getContentSize(list) - (CityRules.getScrollOffset(list) + CityRules.getViewportSize(list)));
                }
                // A positive step in states[9] means fixed-step scrolling, capped by room. For
                // example, step 20 with room 12 scrolls 12.
                if (step > 0) {
                    short amount;
                    if (step > room) {
                        amount = room;
                    } else {
                        amount = step;
                    }
                    short delta = (short) (amount * direction);
                    if (list.states[7] != 0) {
                        CityRules.scrollBy((short) 0, delta, (Node) list.slots[7]);
                    } else {
                        CityRules.scrollBy(delta, (short) 0, (Node) list.slots[7]);
                    }
                } else {
                    Node item = items[target];
                    // Items of kind 106 are scrolled vertically by their own extent, capped by
                    // room. Any other item is scrolled into view.
                    if (item != null && CityRules.isKindOf(item.kind, (short) 106)) {
                        short extent = CityRules.getHeight(items[target]);
                        if (extent > room) {
                            extent = room;
                        }
                        CityRules.scrollBy((short) 0, (short) (direction * extent), (Node) list.slots[7]);
                    } else {
                        Node view = (Node) list.slots[7];
                        moveToward(items[target], direction == 1, view);
                    }
                }
                invalidate(list);
                CityRules.sendMessage(list, -111, 0, list);
            }
            return;
        }
        // Carousel branch: the index steps from the current selection, counters[2], and visits
        // items around the list.
        int start = list.counters[2];
        int index = start;
        int count = list.counters[1];
        short wrap = list.states[10];
        short skipHidden = list.states[11];
        do {
            index += direction;
            int unwrapped = index;
            if (index < 0) {
                index = count - 1;
            }
            if (index >= count) {
                index = 0;
            }
            // With wrap on, the loop stops after one full cycle, so a carousel with every item
            // hidden ends back at its start index.
            if (wrap != 0) {
                if (index == start) {
                    break;
                }
            } else if (index != unwrapped) {
                index = unwrapped - direction;
                if (skipHidden != 0 && ((Node[]) list.slots[4])[index].states[7] == 0) {
                    index = list.counters[2];
                }
                break;
            }
        } while (skipHidden != 0 && ((Node[]) list.slots[4])[index].states[7] == 0);
        // When applying, any pending selection is first dropped back to the committed one,
        // counters[3], so selectItem moves from a consistent state.
        if (apply) {
            if (list.counters[3] != list.counters[2]) {
                list.counters[2] = list.counters[3];
            }
            CityRules.selectItem(index, true, true, false, list);
            return;
        }
        list.counters[2] = index;
    }

    // Hierarchy Node Creation
    public static Node findOrCreate(int typeId, short id, int value, Node parent) {
        // A type splits into at most nine sub-levels, and each is resolved recursively before this
        // group is registered.
        int[] levels = new int[9];
        int levelCount = getDependencies(typeId, levels, id, parent);
        Node found = (Node) getEntry(typeId, parent);
        Node entry = found;
        boolean exists = found != null && CityRules.isGroupLoaded(found);

        Node group;
        if (!exists) {
            Node owner = (Node) parent.slots[0];
            // The base index comes from bits 15–29 of the type id, and the child index from its
            // low 15 bits.
            int base = extractBits(typeId, 1073709056, 15);
            int extra = 0;
            // When the sign bit is set, the type is id-specific: the id's index is added to the
            // base, and the entry is flagged.
            if ((typeId & 0x80000000) != 0) {
                extra = findIndex(id, (Node) ((Node) CityRules.getRoot().slots[10]).slots[8]);
            }
            Node created = new Node(133);
            created.slots[0] = owner;
            created.active = (short) (base + extra);
            group = created;
            created.counters[5] = levelCount;
            created.slots[2] = new Node[created.counters[5]];
        } else {
            group = (Node) found.slots[0];
        }

        int flagged = 0;
        for (int l = 0; l < levelCount; l++) {
            Node processedChild = findOrCreate(levels[l], id, value, parent);
            // Only a newly made group records its sub-groups. An existing group keeps the links it
            // already has.
            if (!exists) {
                ((Node[]) group.slots[2])[l] = (Node) processedChild.slots[0];
            }
            if (processedChild.flag != 0) {
                flagged++;
            }
        }

        if (!isLoaded(group) && !isQueued(group)) {
            // Under a parent with flag 0, registration is deferred by queuing on global.
            // Either way the group's flag is set first, so it is not registered twice.
            boolean deferred = parent.flag == 0;

            // Memory pressure check
            if (dirty) {
                Runtime.getRuntime().gc();
            }

            if (deferred) {
                Vector queue = (Vector) global.slots[4];
                group.flag = 1;
                queue.addElement(group);
            } else {
                group.flag = 1;
                CityRules.register(group);
            }
        }

        if (!exists) {
            int nodeIndex = extractBits(typeId, 32767, 0);
            Node nodeChild = ((Node[]) parent.slots[1])[nodeIndex];

            if (nodeChild == null) {
                nodeChild = new Node(152);
                ((Node[]) parent.slots[1])[nodeIndex] = nodeChild;
            }

            nodeChild.slots[0] = group;
            nodeChild.counters[0] = typeId;

            setValue(id, nodeChild);

            if ((typeId & 0x80000000) != 0) {
                nodeChild.flag = 1;
            }

            entry = nodeChild;
        }

        // This counts how often the entry is referenced. An entry becomes flagged when any of its
        // sub-levels is flagged.
        entry.counters[1] = entry.counters[1] + 1;
        if (flagged > 0) {
            entry.flag = 1;
        }

        return entry;
    }

    // GUI and Layout Logic
    public static void buildLayout(Node node) {
        Node group = (Node) ((Node) node.slots[3]).slots[0];
        Node records = (Node) ((Node) CityRules.getRoot().slots[10]).slots[16];

        Resource dash = new Resource(toBytes("-"), 0);
        Resource totalText = new Resource(dash, 0);
        Resource ratingText = new Resource(dash, 0);
        Resource valueText = new Resource(dash, 0);
        Resource countText = new Resource(dash, 0);
        Resource levelText = new Resource(dash, 0);

        // Sum of the three values, or -1 if any of them is missing
        int total = 0;

        for (int i = 0; i < 3; i++) {
            if (((int[]) records.slots[0])[i] == -1) {
                total = -1;
                break;
            }

            total += ((int[]) records.slots[0])[i];
        }

        int i = 0;

        while (i < 3) {
            int part = ((int[]) records.slots[0])[i];
            Node label = (Node) CityRules.getEntry(7 + i, group);

            if (part != -1) {
                CityRules.setText(new Resource(part, 0), label);
            } else {
                CityRules.setText(new Resource(dash, 0), label);
            }

            i++;
        }

        int rating = records.counters[0];
        int count = records.counters[4];
        int value = records.counters[3];
        int level = records.counters[1];

        if (total != -1) {
            CityRules.copyResource(new Resource(total, 0), totalText);
        }

        if (rating != -1) {
            int ratingEntry = -1;

            // The value is mapped onto rating resources 23–29 in bands. Values outside 0–200 leave
            // ratingEntry at -1.
            if (rating >= 0 && rating <= 25) {
                ratingEntry = 23;
            } else if (rating >= 26 && rating <= 50) {
                ratingEntry = 24;
            } else if (rating >= 51 && rating <= 80) {
                ratingEntry = 25;
            } else if (rating >= 81 && rating <= 120) {
                ratingEntry = 26;
            } else if (rating >= 121 && rating <= 150) {
                ratingEntry = 27;
            } else if (rating >= 151 && rating <= 175) {
                ratingEntry = 28;
            } else if (rating >= 176 && rating <= 200) {
                ratingEntry = 29;
            }

            CityRules.copyResource((Resource) CityRules.getEntry(ratingEntry, group), ratingText);
        }

        if (value != -1) {
            CityRules.copyResource(new Resource(value, 0), valueText);
        }

        if (count != -1) {
            CityRules.copyResource(new Resource(count, 0), countText);
        }

        if (level != -1) {
            int levelEntry = -1;

            // Level 0 maps to resource 30, level 1 to 31, and levels 2 and 3 both map to 32. Any
            // other level keeps -1.
            if (level == 0) {
                levelEntry = 30;
            } else if (level == 1) {
                levelEntry = 31;
            } else if (level == 2 || level == 3) {
                levelEntry = 32;
            }

            CityRules.copyResource((Resource) CityRules.getEntry(levelEntry, group), levelText);
        }

        Node totalLabel = (Node) CityRules.getEntry(6, group);
        Node ratingLabel = (Node) CityRules.getEntry(12, group);
        Node valueLabel = (Node) CityRules.getEntry(10, group);
        Node countLabel = (Node) CityRules.getEntry(11, group);
        Node levelLabel = (Node) CityRules.getEntry(5, group);

        CityRules.setText(totalText, totalLabel);
        CityRules.setText(ratingText, ratingLabel);
        CityRules.setText(valueText, valueLabel);
        CityRules.setText(countText, countLabel);
        CityRules.setText(levelText, levelLabel);
        CityRules.layoutChildren((Node) node.slots[8], null, true);

        Node scrollArrows = (Node) node.slots[10];

        // The child in slot 10 is flagged according to whether the laid-out content in slot 8
        // overflows.
        setFlagRecursive(isOverCapacity((Node) node.slots[8]), scrollArrows);
    }

    // Player Management
    private static void updatePlayer(Node node) {
        Node sound = (Node) node.slots[0];

        if (CityRules.getPlayerState(sound) == 200 && ((Player) sound.slots[2] != null || CityRules.startPlayer(sound))) {
            Node settings = getSettings();
            boolean allowFree = true;
            boolean done = false;

            while (!done) {
                CityRules.acquireLock();

                attempt: {
                    try {
                        // 300 is Player.PREFETCHED
                        if (((Player) sound.slots[2]).getState() != 300) {
                            Node channels = (Node) settings.slots[0];
                            String source = (String) sound.slots[1];
                            boolean allowFreeNow = allowFree;
                            int best = Integer.MAX_VALUE;
                            int bestIndex = -1;
                            Node[] occupants = (Node[]) channels.slots[0];

                            CityRules.acquireLock();

                            int channel = 0;

                            // Take a free channel, or else evict the one with the lowest score
                            while (true) {
                                int slot;

                                pick: {
                                    // Four channel slots are scanned. An occupied slot is scored
                                    // by its stamp, plus 1879048192 when it holds a different
                                    // source string, so a record with the same source is always
                                    // evicted before any other.
                                    if (channel < 4) {
                                        if (occupants[channel] != null) {
                                            int stamp = ((int[]) channels.slots[1])[channel];
                                            int penalty;

                                            // This is a reference comparison, so only the
                                            // identical String object counts as the same source,
                                            // not an equal copy.
                                            if ((String) occupants[channel].slots[1] == source) {
                                                penalty = 0;
                                            } else {
                                                penalty = 1879048192;
                                            }

                                            int score = stamp + penalty;
                                            if (score < best) {
                                                best = score;
                                                bestIndex = channel;
                                            }

                                            channel++;
                                            continue;
                                        }

                                        // After a failed attempt, allowFree is false, so empty slots
                                        // are skipped and the player has to evict an occupied
                                        // channel instead of taking a free one.
                                        if (!allowFreeNow) {
                                            channel++;
                                            continue;
                                        }

                                        CityRules.releaseLock();
                                        slot = channel;
                                    } else if (bestIndex != -1) {
                                        Node victim = occupants[bestIndex];

                                        // Only the first side config is checked. If it holds the
                                        // chosen record, that record is unlinked and deallocated
                                        // instead of closed, and two counter releases balance the
                                        // extra lock taken here.
                                        for (int i = 0; i < 1; i++) {
                                            if (((Config) ((Config[]) getSettings().slots[1])[i].handle.slots[1]).node == victim) {
                                                CityRules.acquireLock();

                                                try {
                                                    CityRules.unlinkFrom(victim, (Node) getSettings().slots[0]);
                                                    ((Player) victim.slots[2]).deallocate();
                                                } catch (Throwable throwable) {
                                                }

                                                CityRules.releaseLock();
                                                CityRules.releaseLock();

                                                slot = bestIndex;
                                                break pick;
                                            }
                                        }

                                        if (victim.kind != 11) {
                                            CityRules.closeStream(victim);
                                        } else {
                                            CityRules.releaseBuffer(victim);
                                        }

                                        CityRules.releaseLock();
                                        slot = bestIndex;
                                    } else {
                                        CityRules.releaseLock();
                                        slot = bestIndex;
                                    }
                                }

                                // A slot of -1 means no channel was free and there was nothing to
                                // evict, so the player is not prefetched.
                                if (slot == -1) {
                                    break;
                                }

                                ((Player) sound.slots[2]).prefetch();

                                Node table = (Node) settings.slots[0];

                                CityRules.acquireLock();

                                ((Node[]) table.slots[0])[slot] = sound;
                                // Each new occupant gets the next value of a running stamp, so
                                // older channels carry lower stamps and are evicted first. For
                                // example, stamps 5, 9, 7, 8 make slot 0 the victim.
                                int[] stamps = (int[]) table.slots[1];
                                int stamp = table.counters[0];
                                table.counters[0] = stamp + 1;
                                stamps[slot] = stamp;

                                CityRules.releaseLock();

                                break attempt;
                            }
                        }

                        done = true;
                    } catch (Throwable throwable1) {
                        // A throw during prefetch or eviction leaves done false, so the
                        // outer loop tries again with free slots disallowed.
                        allowFree = false;
                    }
                }

                // Each pass of the retry loop takes the lock once at its top and gives it back
                // here, including when it exits by break.
                CityRules.releaseLock();
            }
        }

        CityRules.acquireLock();

        try {
            if (CityRules.getPlayerState(sound) == 300 && node.active == 0 && !isSoundHeld(getSettings())) {
                try {
                    CityRules.acquireLock();

                    VolumeControl audioControl = (VolumeControl) ((Player) ((Node) node.slots[0]).slots[2]).getControl("VolumeControl");

                    if (audioControl != null) {
                        // The node level and the side level both look like values from 0 to 255,
                        // and their product is scaled to a 0–100 volume. For example, 255 × 100 ×
                        // 255 / 65025 = 100, and 128 × 100 × 255 / 65025 = 50.
                        audioControl.setLevel(node.states[1] * 100 * getSettings().states[1] / 65025);
                    }

                    CityRules.releaseLock();
                } catch (Exception exception) {
                }

                // The start flag is cleared before start() is called. If start throws, the flag is
                // still cleared.
                if (node.states[0] != 0) {
                    node.states[0] = 0;
                }

                ((Player) sound.slots[2]).start();
            }
        } catch (Throwable throwable2) {
        }

        CityRules.releaseLock();
    }

    public static void applyLayoutMode(Node panel) {
        Node group = (Node) ((Node) panel.slots[7]).slots[0];
        Node widget = (Node) panel.slots[12];
        short[] array = makePair(CityRules.getRectWidth(widget), CityRules.getHeight(widget));

        // States[7] switches between the two layouts. Each widget's width and position is set for
        // that layout.
        CityRules.setStateValues(array[0], (short) (panel.states[7] != 0 ? 180 : 142), widget);

        Node buildingChild0 = (Node) panel.slots[8];
        Node widget0 = (Node) panel.slots[8];
        short[] array0 = makePair(CityRules.getRectWidth(widget0), CityRules.getHeight(widget0));

        CityRules.setStateValues(array0[0], (short) (panel.states[7] != 0 ? 180 : 142), buildingChild0);

        Node buildingChild1 = (Node) panel.slots[10];
        short[] array1 = makePair(CityRules.getRectWidth(buildingChild1), CityRules.getHeight(buildingChild1));

        CityRules.setStateValues(array1[0], (short) (panel.states[7] != 0 ? 117 : 78), buildingChild1);

        Node widget1 = (Node) CityRules.getEntry(4, group);
        short[] array2 = makePair(CityRules.getRectWidth(widget1), CityRules.getHeight(widget1));

        CityRules.setStateValues(array2[0], (short) (panel.states[7] != 0 ? 117 : 78), widget1);

        Node widget2 = (Node) CityRules.getEntry(3, group);
        short x = CityRules.getX(widget2);

        setPosition(x, (short) (panel.states[7] != 0 ? 152 : 114), widget2);
        centerIn((short) 0, (short) 0, CityRules.getRectWidth((Node) panel.slots[8]), CityRules.getHeight((Node) panel.slots[8]), widget);
    }

    public static boolean handleWidgetMessage(Node sender, int message, int param, Node target) {
        boolean result = false;
        short kind;

        kind = target.kind;
        switch (kind) {
            case 86:
                result = CityRules.handleMessage(sender, message, param, target);
                break;
            case 93:
                // Messages -121 to -119 with param 5 toggle the flag. The flag is false only for -121.
                if (message >= -121 && message <= -119 && param == 5) {
                    setToggle(message != -121, target);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case 120:
                switch (message) {
                    // The case falls through to default, so after the matching item is selected,
                    // the event is still passed on. Setting the index to counters[1] ends the loop
                    // early.
                    case -124: {
                        for (int index = 0; index < target.counters[1]; index++) {
                            if (CityRules.isInChain(sender, (Node) CityRules.getChildAt(index, target))) {
                                CityRules.selectIndex(index, true, target);
                                CityRules.sendMessage(target, -111, param, target);
                                index = target.counters[1];
                            }
                        }
                    }
                    default:
                        result = CityRules.handleMessage(sender, message, param, target);
                        break;
                }
                break;
            case 47:
                switch (message) {
                    case -118:
                        setContainer(null, sender);

                        result = true;
                        break;
                    case -117: {
                        Node root = CityRules.getRoot();
                        byte region = (byte) root.states[10];
                        Node prev = region == 1 ? (Node) root.slots[5] : (Node) target.slots[4];
                        Node next = null;
                        if (prev != null) {
                            if (target.getParent() == null) {
                                next = prev.getParent();
                            }
                            if (region == 1) {
                                CityRules.sendMessage(prev, -116, -1, target);
                                root.slots[5] = target;
                            } else if (region == 2) {
                                setContainer(null, prev);
                            }
                            if (next != null) {
                                setContainer(next, target);
                            }
                        }
                        root.counters[1] = 0;
                        linkNeighbours(target);
                        root.states[10] = 0;
                        result = true;
                        break;
                    }
                    case -116: {
                        Node temp;
                        // The chain is walked from sender to target, and each slots[4] link is
                        // cleared before -118 is sent. This is why the next node has to be read
                        // into temp first.
                        for (Node current = sender; current != target; current = temp) {
                            temp = (Node) current.slots[4];
                            current.slots[4] = null;
                            CityRules.sendMessage(current, -118, -1, temp);
                        }
                        result = true;
                        break;
                    }
                    case -115:
                        if ((Node) target.slots[4] != null) {
                            setContainer(null, target);
                            CityRules.sendMessage(sender, message, param, (Node) target.slots[4]);
                        } else {
                            // When there is no parent link, this target becomes the root's
                            // current node in slots[5]. The event then goes on to the next linked
                            // node, or the chain is closed when there is none.
                            Node root = CityRules.getRoot();
                            CityRules.sendMessage((Node) root.slots[5], -116, -1, target);
                            root.slots[5] = target;
                            root.states[10] = 0;
                            Node root1 = CityRules.getRoot();
                            Node current = (Node) root1.slots[5];
                            Node next = (Node) current.slots[4];
                            if (next != null) {
                                Node root2 = CityRules.getRoot();
                                root2.states[10] = 1;
                                linkNeighbours(root2);
                                CityRules.sendMessage((Node) root2.slots[5], -117, -3, next);
                            } else {
                                linkNeighbours(root1);
                                root1.slots[5] = null;
                                setContainer(null, current);
                            }
                        }
                        result = true;
                        break;
                    default:
                        result = false;
                        break;
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public static void updateSoftKeys(Node screen) {
        Node cityTask = CityRules.getTask(CityRules.getCity());
        byte queued = (byte) cityTask.states[0];

        // Icons are updated only while the city's task has no queued task (states[0] is -1).
        if (queued != -1) {
            return;
        }

        Command selectionCommand = (Command) screen.slots[12];
        Command eventCommand = (Command) screen.slots[14];
        Command toolCommand = (Command) screen.slots[11];
        Command cellCommand = (Command) screen.slots[13];
        Palette board = getActivePalette();
        int leftIcon = 65;
        int rightIcon = 55;

        // Icon priority follows the order of the command slots 12, 14, 11, 13, then the palette
        // state. A pending flag always forces icon 54.
        if (selectionCommand != null) {
            leftIcon = CityRules.pickIconId(selectionCommand);
            rightIcon = CityRules.pickAltIconId(selectionCommand);
        } else if (eventCommand != null) {
            leftIcon = CityRules.pickIconId(eventCommand);
            rightIcon = CityRules.pickAltIconId(eventCommand);
        } else if (toolCommand != null) {
            leftIcon = CityRules.hasValidBuilding(board) ? 68 : 69;
            rightIcon = 59;
        } else if (cellCommand != null) {
            leftIcon = isAllowed(cellCommand) ? (2 == cellCommand.level || (CityRules.anyFlagSet((Node) screen.slots[9])) ? CityRules.pickIconId(cellCommand) : 54) : 54;
            rightIcon = 59;
        } else if (CityRules.hasValidBuilding(board)) {
            leftIcon = 62;

            if ((Command) screen.slots[15] != null) {
                rightIcon = 59;
            }
        } else if (1 != board.variant && 2 != board.variant) {
            if ((Command) screen.slots[15] != null) {
                leftIcon = 62;
                rightIcon = 59;
            }
        } else {
            leftIcon = CityRules.isEnabled(board) ? 67 : 54;
            rightIcon = 66;
        }

        if (CityRules.hasPendingFlag(cityTask)) {
            leftIcon = 54;
        }

        // A resource is attached again only when its icon id changes, but the flags are reapplied
        // on every call.
        if (screen.counters[8] != leftIcon) {
            screen.counters[8] = leftIcon;

            Resource leftText = (Resource) CityRules.getEntry(leftIcon, (Node) screen.slots[4]);

            CityRules.setText(leftText, (Node) screen.slots[6]);
        }

        CityRules.setTextColor(-59, (Node) screen.slots[6]);

        if (screen.counters[7] != rightIcon) {
            screen.counters[7] = rightIcon;

            Resource rightText = (Resource) CityRules.getEntry(rightIcon, (Node) screen.slots[4]);

            CityRules.setText(rightText, (Node) screen.slots[5]);
        }

        CityRules.setTextColor(-13, (Node) screen.slots[5]);
    }

    // Save and Load
    public static void loadRecord(Resource resource, byte type, int index, boolean append, Node target) {
        target.slots[1] = new byte[4];
        target.active = type;
        target.counters[3] = -1;

        Resource name = new Resource(resource, 0);
        target.slots[2] = name;

        switch ((byte) target.active) {
            case 0:
                // The size is the size of the last record ID. If opening fails, counters[3] stays
                // -1 and nothing is loaded.
                if (target.counters[3] < 0) {
                    Resource storeName = (Resource) target.slots[2];
                    int size = 0;
                    RecordStore store = null;

                    try {
                        // The store is opened with create set to true, so a store that is missing
                        // is created empty and yields no size.
                        store = RecordStore.openRecordStore(CityRules.toAsciiString(storeName), true);
                        size = store.getRecordSize(store.getNextRecordID() - 1);
                    } catch (Throwable throwable) {
                    }

                    try {
                        if (store != null) {
                            store.closeRecordStore();
                        }
                    } catch (Throwable throwable0) {
                    }

                    // A zero-size record leaves counters[3] at -1, so no buffer is allocated and
                    // flag ends up 0.
                    if (size > 0) {
                        target.counters[3] = size;
                    }
                }

                target.counters[0] = target.counters[3];

                if (target.counters[0] > 0) {
                    target.slots[0] = new byte[target.counters[0]];
                }

                if ((byte[]) target.slots[0] != null) {
                    byte[] bytes = CityRules.readRecordBytes((Resource) target.slots[2], null, 0, false);

                    target.slots[0] = bytes;

                    int length;

                    if ((byte[]) target.slots[0] == null) {
                        length = -1;
                    } else {
                        target.counters[0] = ((byte[]) target.slots[0]).length;
                        target.counters[3] = target.counters[0];
                        length = target.counters[0];
                        target.counters[2] = length;
                        target.counters[1] = CityRules.getHeaderSize();
                    }

                    if (length != -1) {
                        int valid;

                        // The record is valid when the stored checksum matches the payload after the header
                        if (target.counters[3] > CityRules.getHeaderSize()) {
                            // The read position is reset to 0 to read the stored checksum from the
                            // header, then set back to the payload start.
                            int sum = CityRules.checksum((byte[]) target.slots[0], CityRules.getHeaderSize(), target.counters[2] - CityRules.getHeaderSize());

                            target.counters[1] = 0;

                            int storedSum = CityRules.readInt(target);

                            target.counters[1] = CityRules.getHeaderSize();
                            valid = sum == storedSum ? 1 : 0;
                        } else {
                            valid = 0;
                        }

                        target.flag = (short) valid;

                        return;
                    }
                }

                target.flag = 0;
                return;
            case 1:
            // Types 1 and 2 allocate a write buffer of header plus index bytes, with every
            // position set just after the header.
            case 2: {
                int header = CityRules.getHeaderSize();
                target.counters[0] = index + header;
                target.slots[0] = new byte[target.counters[0]];
                target.counters[3] = header;
                target.counters[1] = header;
                target.counters[2] = header;
                target.flag = 1;
                break;
            }
            default:
                break;
        }
    }


	public static void updateInfoPanel(int slot, byte shopId, Node panel) {
		int arrowState;
		boolean hasSelection = true;
		int row = slot;
		int pairIndex = slot * 2;

		Node activeTile = getCurrentTop();
		Node wallet = CityRules.getStats(CityRules.getRoot());
		boolean powered = isPowered(activeTile);
		boolean canBuy = canPlace(shopId, activeTile);

		int limitRaw = getStat((byte) 5, wallet);
		int itemLimit;
		int itemPrice;
		if (shopId == 5) {
			itemLimit = getStat(shopId, wallet);
			itemPrice = CityRules.getTileByte(14, activeTile);
		} else if (shopId == 10) {
			itemLimit = CityRules.getTask(CityRules.getRoot()).counters[0];
			itemPrice = CityRules.getTileByte(23, activeTile);
		} else {
			itemLimit = getStat(shopId, wallet);
			if (shopId < 0 || shopId > 4) {
				itemPrice = getStatValue(shopId, activeTile);
			} else {
				itemPrice = CityRules.getBaseStat(shopId, activeTile);
			}
		}

		// Shop ids 0 to 9, other than 5, write their limit and price as indices into a table and
		// use rows shifted by 4. Every other id writes formatted text into the row equal to slot.
		if (shopId != 5 && shopId >= 0 && shopId <= 9) {
			Resource bands = (Resource) panel.slots[23];
			int priceBand = lowerBound(bands, itemPrice);
			int limitBand = lowerBound(bands, itemLimit);
			setAt((Node[]) panel.slots[18], pairIndex + 0, limitBand);
			setAt((Node[]) panel.slots[18], pairIndex + 1, priceBand);
			row = slot + 4;
		} else {
			Resource priceText;
			if (shopId != 5 && shopId != 10) {
				priceText = new Resource(itemPrice, 0);
			} else {
				priceText = formatNumber(itemPrice);
			}

			Resource limitText;
			if (shopId != 5 && shopId != 10) {
				CityRules.appendResource(appendBytes((byte) 37), priceText);
				if (limitRaw > 0) {
					// Multiplying by 100 and then dividing by 100 leaves the value unchanged,
					// apart from int overflow when itemLimit is very large.
					Resource wrapped = new Resource(itemLimit * 100 / 100, 0);
					CityRules.appendResource(appendBytes((byte) 37), wrapped);
					limitText = wrapped;
				} else {
					limitText = toBytes("0");
				}
			} else {
				limitText = formatNumber(itemLimit);
			}

			CityRules.setText(limitText, ((Node[]) panel.slots[29])[pairIndex + 0]);
			CityRules.setText(priceText, ((Node[]) panel.slots[29])[pairIndex + 1]);
		}

		if (powered) {
			if (canBuy) {
				arrowState = 1;
			} else {
				arrowState = 2;
			}
		} else if (canBuy) {
			arrowState = 1;
		} else if (CityRules.isBelowRequired(shopId, wallet)) {
			arrowState = 4;
		} else if (meetsRequired(shopId, wallet)) {
			arrowState = 3;
		} else {
			arrowState = 0;
		}

		loadSprite(arrowState, ((Node[]) panel.slots[20])[row]);

		// Ids 10 and 11 map to icons 13 and 14. Every other shop id is used directly as the icon
		// id.
		int iconId = shopId == 10 ? 13 : shopId == 11 ? 14 : shopId - 0;
		Node listItem = ((Node[]) panel.slots[19])[row];
		loadSprite(iconId, listItem);

		CityRules.setActive(hasSelection, ((Node[]) panel.slots[33])[row]);
	}

	public static byte rateSatisfaction(byte type, Node game) {
		int rawDiff;
		int normalizedDiff;
		int band;
		int tierBand;
		int rating;
		byte result = 8;

		if (type != -1 && CityRules.getCurrentTop() != null) {
			Node item = getCurrentTop();
			if (CityRules.hasRequirement(type, item)) {
				if (type == 11) {
					if (canPlace((byte) 11, item)) {
						result = 6;
					} else {
						rawDiff = CityRules.getTier(item)
								- CityRules.getTask(CityRules.getRoot()).counters[2];
						// A smaller tier gap gives a better result. Gaps of 2 or less map to 0, up
						// to 4 to 1, up to 6 to 2, and anything larger to 6.
						if (2 >= rawDiff) {
							tierBand = 5;
						} else if (4 >= rawDiff) {
							tierBand = 4;
						} else if (6 >= rawDiff) {
							tierBand = 3;
						} else {
							tierBand = 0;
						}
						switch (tierBand) {
						default:
							rating = 6;
							break;
						case 5:
							rating = 0;
							break;
						case 4:
							rating = 1;
							break;
						case 3:
							rating = 2;
							break;
						}
						result = (byte) rating;
					}
				} else if (type == 10) {
					if (canPlace((byte) 10, item)) {
						result = 6;
					} else {
						rawDiff = CityRules.getTier(item)
								- CityRules.getTask(CityRules.getRoot()).counters[2];
						if (2 >= rawDiff) {
							band = 5;
						} else if (4 >= rawDiff) {
							band = 4;
						} else if (6 >= rawDiff) {
							band = 3;
						} else {
							band = 0;
						}
						switch (band) {
						default:
							rating = 6;
							break;
						case 5:
							rating = 0;
							break;
						case 4:
							rating = 1;
							break;
						case 3:
							rating = 2;
							break;
						}
						result = (byte) rating;
					}
				} else {
					if (type >= 0 && type <= 4) {
						// The stat is expressed as a percentage of the item's base or stat value.
						// A zero divisor throws ArithmeticException.
						rawDiff = (getStat(type, CityRules.getStats(CityRules.getRoot())) - 0) * 100
								/ (CityRules.getBaseStat(type, item) - 0);
					} else {
						rawDiff = (getStat(type, CityRules.getStats(CityRules.getRoot())) * 100)
								/ getStatValue(type, item);
					}
					// normalizedDiff is the stat percentage minus the progress percentage.
					// Example: a stat at 60% with progress 75 gives -15, which pickValue then
					// rates against the thresholds for progress band 4.
					normalizedDiff = rawDiff - getCompletionPercent(item);
					int progress = getCompletionPercent(item);
					if (90 <= progress) {
						rawDiff = 5;
					} else if (70 <= progress) {
						rawDiff = 4;
					} else if (50 <= progress) {
						rawDiff = 3;
					} else if (25 <= progress) {
						rawDiff = 2;
					} else {
						rawDiff = 0;
					}

					// Progress below 25 matches no case, so the result stays 8 and the fallback
					// below applies.
					switch (rawDiff) {
					case 2:
						result = CityRules.pickValue(normalizedDiff, -30, -20, -10, (byte) 0, (byte) 1, (byte) 2,
								(byte) 8);
						break;
					case 3:
						result = CityRules.pickValue(normalizedDiff, -25, -15, -10, (byte) 0, (byte) 1, (byte) 2,
								(byte) 8);
						break;
					case 4:
						result = CityRules.pickValue(normalizedDiff, -20, -10, -5, (byte) 0, (byte) 1, (byte) 2,
								(byte) 8);
						break;
					case 5:
						result = CityRules.pickValue(normalizedDiff, -10, -5, 0, (byte) 0, (byte) 1, (byte) 2,
								(byte) 8);
						break;
					}
				}
			}
		}
		// The fallback runs whenever no rating was produced, except for types -1, 5, 10 and 11.
		if (result == 8 && type != -1 && type != 11 && type != 10 && type != 5) {
			result = CityRules.pickValue(getStat(type, game), 45, 15, 80, (byte) 3, (byte) 4, (byte) 5, (byte) 6);
		}
		return result;
	}

	public static void loadProducts(int idx, Node product) {
		product.counters[4] = idx;
		if (isActivated(product)) {
			if (((Resource[]) product.slots[1]) == null) {
				Resource products = new Resource(CityRules.getAppProperty(toBytes("MG_PRODUCTS")), 0);
				int count = 0;
				if (CityRules.isNonEmptyString(products)) {
					Resource comma = new Resource(toBytes(","), 0);
					Node tokens = new Node(products, comma, 76);
					count = CityRules.countRuns(tokens);
					product.slots[1] = CityRules.readRecord(tokens, count, product);
				}
				// In mode 2 the matching entries are packed to the front, in their original order.
				// idx ends as the number kept and the trailing array slots stay null.
				if (product.counters[4] == 2) {
					Resource[] kept = new Resource[count];
					idx = 0;
					for (int i = 0; i < count; i++) {
						kept[i] = null;
						if (checkTarget(((Resource[]) product.slots[1])[i], product) || checkPath(((Resource[]) product.slots[1])[i], product)) {
							kept[idx] = ((Resource[]) product.slots[1])[i];
							idx++;
						} else {
							((Resource[]) product.slots[1])[i] = null;
						}
					}
					product.slots[1] = null;
					product.slots[1] = kept;
				} else {
					idx = count;
				}
				product.counters[2] = idx;
				product.counters[5] = idx;
			}

			if (((Resource[]) product.slots[2]) == null) {
				Resource knownList = (Resource) CityRules.getChildAt(0, (Node) ((Node) product.slots[3]).slots[0]);
				Resource comma = new Resource(toBytes(","), 0);
				Node tokens = new Node(knownList, comma, 76);
				product.counters[3] = CityRules.countRuns(tokens);
				product.slots[2] = CityRules.readRecord(tokens, product.counters[3], product);
			}
			// counters[4] keeps idx only when one of the listed products matches a known range.
			// Otherwise it is reset to 0.
			if (product.counters[2] > 0) {
				for (int i = 0; i < product.counters[3]; i++) {
					Resource known = ((Resource[]) product.slots[2])[i];
					for (int j = 0; j < product.counters[2]; j++) {
						if (CityRules.textEquals(((Resource[]) product.slots[1])[j], known)) {
							return;
						}
					}
				}
			}
			// no listed product matched
			product.counters[4] = 0;
		}
	}

	public static boolean stepMover(int j, Viewport viewport) {
		int posX;
		int posY;
		if (viewport.active != 0) {
			viewport.elapsed += j;
			// The position is recomputed from the start point and the total elapsed time, not
			// stepped from the last frame, so rounding errors do not build up.
			j = viewport.speedX * viewport.elapsed;
			int distanceY = viewport.speedY * viewport.elapsed;

			posX = viewport.currentX;
			posY = viewport.currentY;

			if (viewport.currentX < viewport.targetX) {
				posX = viewport.startX + j;
				// Each axis is clamped at its target. Once both axes arrive, the mover is reset,
				// and the call still returns true for that final step.
				if (posX >= viewport.targetX) {
					posX = viewport.targetX;
				}
			} else if (viewport.currentX > viewport.targetX) {
				posX = viewport.startX - j;
				if (posX <= viewport.targetX) {
					posX = viewport.targetX;
				}
			}

			if (viewport.currentY < viewport.targetY) {
				posY = viewport.startY + distanceY;
				if (posY >= viewport.targetY) {
					posY = viewport.targetY;
				}
			} else if (viewport.currentY > viewport.targetY) {
				posY = viewport.startY - distanceY;
				if (posY <= viewport.targetY) {
					posY = viewport.targetY;
				}
			}

			setOffset(posX, posY, viewport);
			if (posX == viewport.targetX && posY == viewport.targetY) {
				resetItem(viewport);
			}
			return true;
		}
		return false;
	}

	public static void refreshLinks(Node state, Node config) {
		if (state.states[7] == 0) {
			if (CityRules.isRoot((Node) config.slots[2])) {
				boolean allInactive = true;
				if (((Node) config.slots[1]) != null) {
					for (int i = 0; i < ((Node) config.slots[1]).counters[1]; i++) {
						if (((Node) CityRules.getEntry(i, (Node) config.slots[1])).states[7] != 0) {
							allInactive = false;
							break;
						}
					}
				}
				if (allInactive) {
					setLinkedNode((Node) null, (Node) config.slots[2]);
				}
			}
		} else if (state.states[9] != 0 && ((Node) config.slots[2]) != null) {
			setLinkedNode((Node) null, (Node) config.slots[2]);

			short gridX = makePair(CityRules.getRectWidth(state), CityRules.getBottom(state))[0];
			short gridY = makePair(CityRules.getRectWidth(state), CityRules.getBottom(state))[1];
			CityRules.setStateValues(gridX, gridY, getChild(0, (Node) config.slots[2]));
			CityRules.setStateValues(gridX, gridY, (Node) config.slots[2]);

			Node linkParent = (Node) config.slots[2];
			setLinkedNode(getChild(0, (Node) config.slots[1]), linkParent);

			// The absolute distance of the bottom from 13 is halved and used to raise the link
			// target.
			int deltaY = 13 - CityRules.getBottom(state);
			if (deltaY < 0) {
				deltaY = -deltaY;
			}

			Node linkTarget = (Node) config.slots[2];
			setPosition(CityRules.getX(state),
					(short) (CityRules.getY(state) - (deltaY / 2)),
					linkTarget);

			releaseResources((Node) config.slots[2]);
		}
	}

	public static void updateScrollArrows(Node node) {
		if (node.kind != 120) {
			if (((Node) node.slots[5]) != null && node.counters[1] > 0) {
				short[] out = new short[2];
				Node startView = (Node) node.slots[7];
				CityRules.computeOffset(out, CityRules.findActive(node), false, startView);

				Node prevArrow = (Node) node.slots[6];
				setEnabled(out[1] < 0, prevArrow);

				Node endView = (Node) node.slots[7];
				CityRules.computeOffset(out, CityRules.findLastSelectable(node), true, endView);

				Node nextArrow = (Node) node.slots[5];
				setEnabled(out[1] > 0, nextArrow);
			}
		} else if (((Node) node.slots[5]) != null) {
			if (node.states[10] != 0) {
				setEnabled(true, (Node) node.slots[5]);
				Node prevArrow = (Node) node.slots[6];
				setEnabled(true, prevArrow);
			} else {

				int current = node.counters[2];
				int lastIndex = node.counters[1] - 1;
				int lastActive = -1;
				int firstActive = -1;
				for (int i = 0; i < node.counters[1]; i++) {
					if (firstActive == -1 && ((Node[]) node.slots[4])[i].states[7] != 0) {
						firstActive = i;
					}
					// The array is scanned from both ends at once. The loop stops only once both
					// indices are found, as the OR stays -1 while either is -1.
					if (lastActive == -1 && ((Node[]) node.slots[4])[lastIndex - i].states[7] != 0) {
						lastActive = lastIndex - i;
					}
					// With lastActive at -1, the forward arrow is disabled. With firstActive at
					// -1, the back arrow is enabled for any current index of 0 or more.
					if ((firstActive | lastActive) != -1) {
						break;
					}
				}
				setEnabled(current < lastActive, (Node) node.slots[5]);
				setEnabled(current > firstActive, (Node) node.slots[6]);
			}
		}
	}

	public static void queueEvent(int code, int eventType, simcitymetropolis game) {
		// While paused or interrupted, only event type 4 gets through. Once destroyed is set,
		// every later event is ignored.
		if (!game.paused && !game.interrupted || eventType == 4) {
			if (game.destroyed) {
				return;
			}
			switch (eventType) {
			case 0:
			case 1:
				if (game.ignoreInput) {
					game.ignoreInput = false;
					// The first type 1 event after ignoreInput is set is swallowed unless the last
					// event was type 0. Either way the flag is cleared here.
					if (eventType == 1 && game.lastEventType != 0) {
						game.lastEventType = eventType;
						return;
					}
				}
				break;
			case 2:
				game.paused = true;
				game.wasActive = isSoundHeld(getSettings());
				if (getSettings().active != 0) {
					Node settings = getSettings();
					CityRules.acquireLock();
					for (int i = 0; i < 1; i++) {
						CityRules.stopPlayer(((Config[]) settings.slots[1])[i].handle);
					}
					CityRules.releaseLock();
				} else {
					setSettingsEnabled(true, getSettings());
				}
				if (global.flag == 0) {
					global.flag = 0;
				}
				if (global.flag != 0) {
					Display.getDisplay((simcitymetropolis) global.slots[5]).vibrate(0);
					System.currentTimeMillis();
				}
				// The count is reset under the same lock as the enqueue below, so a pause throws
				// away any input still queued.
				synchronized (game.eventQueue) {
					game.eventCount = 0;
				}
				break;
			case 3:
				// Shown again (MainCanvas.showNotify ends the pause): the sound is held only if it
				// was before the pause.
				setSettingsEnabled(game.wasActive, getSettings());
				break;
			case 4:
				if (getSettings().active != 0) {
					Node settings = getSettings();
					CityRules.acquireLock();
					for (int i = 0; i < 1; i++) {
						if (hasPlayer(((Config[]) settings.slots[1])[i].handle)) {
							refreshHandle(((Config[]) settings.slots[1])[i].handle);
						}
					}
					CityRules.releaseLock();
				}
				setSettingsEnabled(false, getSettings());
				game.destroyed = true;
				break;
			default:
				break;
			}
			boolean capacityOk = true;
			// Per-type caps: type 0 is dropped once 5 events are queued, other types at 6, and
			// types 2 and 4 may still go in up to 8. Keep the queue array at least 8 long, or the
			// post-increment store can run past its end.
			synchronized (game.eventQueue) {
				switch (eventType) {
				case 0:
					if (game.eventCount >= 5) {
						capacityOk = false;
					}
					break;
				case 2:
				case 4:
					if (game.eventCount >= 8) {
						capacityOk = false;
					}
					break;
				default:
					if (game.eventCount >= 6) {
						capacityOk = false;
					}
					break;
				}
				if (capacityOk) {
					game.lastEventType = eventType;
					// low 32 bits carry the code, the high bits the event type
					game.eventQueue[game.eventCount++] = code & 0xFFFFFFFFL | (long) eventType << 32;
				}
			}
		}
	}

	public static void setupScreen(byte type, Command command) {
		boolean inModeTwo;
		boolean shouldShow;
		boolean isBestType;
		int score;
		int requiredLevel;

		if (2 == command.mode) {
			inModeTwo = true;
		} else {
			inModeTwo = false;
		}

		if (inModeTwo == false) {
			shouldShow = true;
		} else {
			shouldShow = false;
		}

		final Node ctx = command.owner;
		final Node world = CityRules.getStats(CityRules.getRoot());
		final Node root = CityRules.getRoot();

		CityRules.applyPending((Node) ctx.slots[26]);
		updateTypeInfo(type, ctx);

		score = CityRules.getCount(root);
		// With a zero count the score panel stays hidden, even outside mode 2.
		if (score == 0) {
			shouldShow = false;
		}

		if (shouldShow) {
			Node titleNode = ((Node[]) ctx.slots[30])[0];
			CityRules.setText(new Resource(score, 0), titleNode);
			CityRules.setActive(true, (Node) ctx.slots[34]);
		} else {
			CityRules.setActive(false, (Node) ctx.slots[34]);
		}

		if (!isAllowedType(type, CityRules.getCurrentState())) {
			Resource text = new Resource((Resource) ctx.slots[20], 0);
			applyText(text, ctx);
		} else if (shouldShow && !CityRules.hasValue(root)) {
			Resource text = new Resource((Resource) ctx.slots[19], 0);
			applyText(text, ctx);
		} else {
			Resource text = new Resource(getLabel((Node) ctx.slots[23], type), 0);
			CityRules.setText(text, ctx);
		}

		requiredLevel = getRequiredLevel(type, world);
		Node targetNode = ((Node[]) ctx.slots[30])[3];
		CityRules.setText(new Resource(requiredLevel, 0), targetNode);

		CityRules.setActive(true, ((Node[]) ctx.slots[30])[3]);
		CityRules.setActive(false, ((Node[]) ctx.slots[30])[2]);
		CityRules.setActive(false, ((Node[]) ctx.slots[30])[4]);
		CityRules.setActive(false, (Node) ctx.slots[27]);

		int iconId;
		if (CityRules.isReachable(type, world)) {
			iconId = 10;
		} else if (hasFlag(type, world)) {
			iconId = 12;
		} else {
			iconId = 11;
		}
		loadSprite(iconId, (Node) ctx.slots[15]);

		isBestType = !isAllowedType(type, CityRules.getCurrentState());
		setTypeState(type, isBestType, ctx);
		command.selection = type;
	}

	public static boolean loadOrSave(int save, Node container) {
		if (save != 0) {
			boolean dirty = false;
			// Data is only written when at least one entry has its flag set. Save always returns
			// true, whether or not anything was written.
			for (int i = 0; i < container.counters[0]; i++) {
				if (((Node[]) container.slots[0])[i].flag != 0) {
					dirty = true;
					break;
				}
			}
			if (dirty) {
				int size = CityRules.measureSize(container);
				Node record = new Node((Resource) container.slots[1], (byte) 1, size);
				// record header marker
				CityRules.writeInt(1612488696, record);
				// The version goes up by one on every write that is actually made.
				int version = container.counters[1] + 1;
				container.counters[1] = version;
				CityRules.writeInt(version, record);
				for (int i = 0; i < container.counters[0]; i++) {
					writeNode(record, ((Node[]) container.slots[0])[i]);
				}
				if (record.kind != 11) {
					CityRules.closeStream(record);
				} else {
					CityRules.releaseBuffer(record);
				}
			}
			return true;
		}

		Resource storeName = (Resource) container.slots[1];
		RecordStore rs = null;
		boolean ok = true;
		// Opening with createIfNecessary=false only checks that the store exists. Any failure
		// while opening or closing skips the load, and existing children are left untouched.
		try {
			rs = RecordStore.openRecordStore(CityRules.toAsciiString(storeName), false);
		} catch (Throwable t) {
			ok = false;
		}

		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Throwable t) {
			ok = false;
		}

		if (ok) {
			int size = CityRules.measureSize(container);
			Node record = new Node((Resource) container.slots[1], (byte) 0, size);
			releaseChildren(container);
			// When the marker does not match, the children have already been released and nothing
			// is loaded in their place. The stream is still closed or released.
			if (CityRules.openStream(record) && CityRules.readInt(record) == 1612488696) {
				int version = CityRules.readInt(record);
				container.counters[1] = version;
				for (int i = 0; i < container.counters[0]; i++) {
					readState(record, ((Node[]) container.slots[0])[i]);
				}
			}
			if (record.kind != 11) {
				CityRules.closeStream(record);
			} else {
				CityRules.releaseBuffer(record);
			}
		}
		return true;
	}

	public static void selectIcon(int type, boolean flag, Node holder) {
		if (holder.flag != 0) {
			Config config = (Config) holder.slots[0];
			Node groups = (Node) holder.slots[1];
			Node group = null;
			int frame;
			switch (type) {
			case 0:
				frame = 0;
				break;
			case 1:
				frame = 0;
				break;
			case 2:
				frame = 1;
				break;
			case 3:
				frame = 2;
				break;
			case 4:
				frame = 3;
				break;
			case 5:
				frame = 4;
				break;
			case 6:
				frame = 5;
				break;
			case 7:
				frame = 6;
				break;
			case 8:
				frame = 7;
				break;
			case 9:
				frame = 8;
				break;
			case 10:
				frame = 9;
				break;
			case 11:
				frame = 0;
				break;
			default:
				frame = -1;
				break;
			}
			// Type 1 uses group 2, type 0 uses group 1, and types 2 to 11 use group 0. For any
			// other type, both group and frame are left unset (null and -1).
			if (type >= 1 && type < 2) {
				group = (Node) ((Node) groups.slots[2]).slots[0];
			} else if (type >= 0 && type < 1) {
				group = (Node) ((Node) groups.slots[1]).slots[0];
			} else if (type >= 2 && type < 12) {
				group = (Node) ((Node) groups.slots[0]).slots[0];
			}
			CityRules.applyConfig((Config) CityRules.getChildAt(frame, group), config.handle);
			CityRules.setHandleFlag(flag, ((Config) holder.slots[0]).handle);
			refreshHandle(((Config) holder.slots[0]).handle);
		}
	}

	public static void readState(Node in, boolean full, Node target) {
		if (target.kind != 42) {
			// This recursion runs until it reaches a kind 42 node. Fields must be read in the same
			// order they were written: four ints, two entries, the nested state, then 45 flag
			// bytes.
			for (int i = 0; i < 4; i++) {
				((int[]) target.slots[10])[i] = CityRules.readInt(in);
			}
			readState(in, (Node) target.slots[6]);
			readState(in, (Node) target.slots[3]);
			readState(in, full, (Node) target.slots[2]);
			for (int i = 0; i < 45; i++) {
				boolean[] flags = (boolean[]) target.slots[0];
				boolean set;
				if (CityRules.readByte(in) == 1) {
					set = true;
				} else {
					set = false;
				}
				flags[i] = set;
			}
			return;
		}
		// The object count comes first in the stream. It must not exceed 300, the fixed size of
		// the array below.
		target.flag = readShort(in);
		target.slots[1] = null;
		target.slots[1] = new Cell[300];
		for (int i = 0; i < ((Cell[]) target.slots[1]).length; i++) {
			((Cell[]) target.slots[1])[i] = null;
		}
		for (int i = 0; i < target.flag; i++) {
			Cell cell = new Cell(CityRules.getStats(CityRules.getRoot()), (byte) 0, 0, 0, 2);
			readCell(in, full, cell);
			((Cell[]) target.slots[1])[i] = cell;
			if (full) {
				byte kind = getKind(cell);
				if (kind != 0) {
					// The save keeps a building's kind and square, not its category and size: it
					// stands again as placeItem built it, on the 2-by-2 square of every catalogue kind.
					setBuilt(2, cell);
					CityRules.addEntry(CityRules.encodeEvent(kind, CityRules.tileOf(cell), -1, false), CityRules.getCity());
				}
			}
		}
		// skip the unused entries of the fixed-size block
		for (int i = 0; i < 300 - target.flag; i++) {
			CityRules.readByte(in);
			CityRules.readByte(in);
			CityRules.readByte(in);
			if (full) {
				CityRules.readByte(in);
				CityRules.readByte(in);
			}
		}
	}

	public static boolean tryStartAction(byte actionId, Node ctx) {
		int shouldFail;

		Node currentTool = CityRules.getCurrentTool();
		Item storedItem = (Item) CityRules.getTask(CityRules.getRoot()).slots[3];
		if (getTimeLeft(storedItem) != 0 || !isActivated(currentTool)) {
			return false;
		}

		// This fails when the action is already flagged on the tool but is not the tool's current
		// action. Re-selecting the current action is allowed.
		if ((byte) currentTool.flag != actionId && ((boolean[]) currentTool.slots[0])[actionId]) {
			shouldFail = 1;
		} else {
			shouldFail = 0;
		}
		if (shouldFail != 0) {
			return false;
		}

		byte trackValue = 0;
		// Actions 6, 7 and 8 create an untracked command and reset the busy node rather than
		// updating it.
		if (6 != actionId && 7 != actionId && 8 != actionId) {
			trackValue = 1;
			updateFlags((Node) ctx.slots[8]);
		} else {
			Node busyNode = (Node) ctx.slots[8];
			if (busyNode.kind != 171) {
				resetFlags(busyNode);
			} else {
				CityRules.resetNode(busyNode);
			}
		}

		Node tool = (Node) ((Node) CityRules.getRoot().slots[10]).slots[2];
		tool.flag = actionId;
		((boolean[]) tool.slots[0])[actionId] = true;
		int cmdId = 0 + actionId;
		Command cmd = new Command(ctx, (byte) cmdId, trackValue == 1, 5);
		ctx.slots[12] = cmd;

		CityRules.markViewDirty((Node) ctx.slots[10]);
		updateSoftKeys(ctx);
		return true;
	}



   public static void drawTileRun(Surface surface, Resource text, short x, short y, int start,
                                  int count, Config config) {
      Node font = config.source;
      Surface table = config.sheet;
      int remaining = count;
      // A count of zero draws nothing; a negative count means "to the end of the text", measured
      // from start.
      if(count == 0) {
         return;
      }
      if(count < 0) {
         remaining = stringLength(text.bytes) - start;
      }

      int pos = start;
      boolean first = true;
      // Fonts with a version above 3 carry kerning pairs
      if(((byte[])font.slots[0])[0] > 3) {
         int next = start + 1;
         byte raw = text.bytes[start];
         boolean last;
         // The last flag tells filterChar that this byte ends the run, which can change how it is
         // mapped.
         if(remaining == 1) {
            last = true;
         } else {
            last = false;
         }

         byte current = filterChar(raw, last, font);
         // Each pass draws the previous glyph, so the kerning offset between it and the next glyph
         // can be added before the next is placed; the final glyph is drawn after the loop.
         for(; remaining > 1; remaining--) {
            byte previous = current;
            int readPos = next;
            next++;
            byte nextRaw = text.bytes[readPos];
            boolean nextLast;
            if(remaining == 2) {
               nextLast = true;
            } else {
               nextLast = false;
            }

            byte following = filterChar(nextRaw, nextLast, font);
            current = following;
            // A filtered byte of 0 is skipped, and a glyph index of 255 means the font has no
            // glyph for it; neither moves x.
            if(previous != 0) {
               int glyph = lookupIndex(previous, font);
               if(glyph != 255) {
                  x = drawFrame(table, surface, glyph, x, y, first, font);
                  first = false;
                  // The kerning lookup uses the raw filtered following byte even if that byte
                  // itself turns out to be skipped.
                  int kerning = CityRules.findIndex((short)previous, (short)following, font);
                  if(kerning != -1) {
                     x += ((Node[])font.slots[1])[kerning].flag;
                  }
               }
            }
         }

         if(current != 0) {
            int glyph = lookupIndex(current, font);
            if(glyph != 255) {
               drawFrame(table, surface, glyph, x, y, first, font);
               return;
            }
         }
      } else {
         // The do-while runs at least once; a run to the end from the text's end (remaining 0)
         // reads only its terminating zero, which draws nothing.
         do {
            int readPos = pos;
            pos++;
            byte raw = text.bytes[readPos];
            boolean last;
            if(remaining == 1) {
               last = true;
            } else {
               last = false;
            }

            byte current = filterChar(raw, last, font);
            if(current != 0) {
               int glyph = lookupIndex(current, font);
               if(glyph != 255) {
                  x = drawFrame(table, surface, glyph, x, y, first, font);
                  first = false;
               }
            }
         } while(--remaining > 0);
      }
   }

   /**
    * Re-checks the cells just outside the top, bottom, right and left edges of a size-by-size
    * square whose corner is (x, y) and which extends toward smaller x and y. Where the terrain
    * wants an edge item but none is present it adds one, where one is present but unwanted it
    * removes it, and either change recurses on that single cell so its own surroundings are
    * re-evaluated.
    */
   public static void updateEdges(int x, int y, int size, Node map) {
      Node terrain = (Node)map.slots[4];
      for(int step = 0; step < size; step++) {
         int topX = x - step;
         int topY = y + 1;
         boolean wanted = CityRules.isClear(topX, topY, terrain);
         boolean present = isCellOk(topX, topY, map);
         if(wanted && !present) {
            CityRules.createEntry((byte)36, topX, topY, true, map);
            // The recursion stops only because a cell that was just fixed then matches, so wanted
            // and present must agree after addItem or removeCellAt.
            updateEdges(topX, topY, 1, map);
         } else if(!wanted && present) {
            removeCellAt(topX, topY, 1, map);
            updateEdges(topX, topY, 1, map);
         }

         int bottomX = x - step;
         int bottomY = y - size;
         boolean wantedBottom = CityRules.isClear(bottomX, bottomY, terrain);
         boolean presentBottom = isCellOk(bottomX, bottomY, map);
         if(wantedBottom && !presentBottom) {
            CityRules.createEntry((byte)36, bottomX, bottomY, true, map);
            updateEdges(bottomX, bottomY, 1, map);
         } else if(!wantedBottom && presentBottom) {
            removeCellAt(bottomX, bottomY, 1, map);
            updateEdges(bottomX, bottomY, 1, map);
         }
      }

      for(int step = 0; step < size; step++) {
         int rightX = x + 1;
         int rightY = y - step;
         boolean wanted = CityRules.isClear(rightX, rightY, terrain);
         boolean present = isCellOk(rightX, rightY, map);
         if(wanted && !present) {
            CityRules.createEntry((byte)36, rightX, rightY, true, map);
            updateEdges(rightX, rightY, 1, map);
         } else if(!wanted && present) {
            removeCellAt(rightX, rightY, 1, map);
            updateEdges(rightX, rightY, 1, map);
         }

         int leftX = x - size;
         int leftY = y - step;
         boolean wantedLeft = CityRules.isClear(leftX, leftY, terrain);
         boolean presentLeft = isCellOk(leftX, leftY, map);
         if(wantedLeft && !presentLeft) {
            CityRules.createEntry((byte)36, leftX, leftY, true, map);
            updateEdges(leftX, leftY, 1, map);
         } else if(!wantedLeft && presentLeft) {
            removeCellAt(leftX, leftY, 1, map);
            updateEdges(leftX, leftY, 1, map);
         }
      }
   }

   public static void paintClipped(Surface surface, Node node) {
      // The render origin is shifted by the node's position minus its scroll offset and shifted
      // back at the end, so both setRender calls must stay paired.
      short offsetX = (short)(node.states[0] - node.states[5]);
      short offsetY = (short)(node.states[1] - node.states[6]);
      addDelta(offsetX, offsetY, surface);
      // When clipping is on, the drawable area is the intersection of the current clip (converted
      // to untranslated coordinates) and the node's own rectangle. For example, a clip spanning 0
      // to 100 and a node spanning 80 to 150 give a width of 20.
      if(node.states[3] != 0) {
         short clipX = (short)(surface.clipX - surface.offsetX);
         short clipY = (short)(surface.clipY - surface.offsetY);
         short clipWidth = surface.clipWidth;
         short clipHeight = surface.clipHeight;
         short nodeX = node.states[5];
         short left = nodeX;
         short nodeY = node.states[6];
         short top = nodeY;
         short nodeWidth = node.states[2];
         int clipRight = clipX + clipWidth;
         int right = nodeX + nodeWidth;
         int clipBottom = clipY + clipHeight;
         int bottom = nodeY + node.active;
         if(clipX > nodeX) {
            left = clipX;
         }

         if(clipY > nodeY) {
            top = clipY;
         }

         if(clipRight < right) {
            right = clipRight;
         }

         if(clipBottom < bottom) {
            bottom = clipBottom;
         }

         short width = (short)(right - left);
         short height = (short)(bottom - top);
         // An empty intersection skips drawing the children entirely, and the old clip is restored
         // only after they are drawn.
         if(width > 0 && height > 0) {
            CityRules.setClip(left, top, width, height, surface);
            drawChildren(surface, node);
            CityRules.setClip(clipX, clipY, clipWidth, clipHeight, surface);
         }
      } else {
         drawChildren(surface, node);
      }

      addDelta((short)(-offsetX), (short)(-offsetY), surface);
   }

   public static void linkNeighbours(Node node) {
      switch(node.kind) {
      case 7:
      case 41:
      case 56:
      case 90:
      case 100:
      case 103:
      case 119:
      case 126:
      case 128:
      case 132:
      case 149:
      case 157:
      case 181: {
         // These kinds only forward to an inner node; a missing slot 5 is first filled from the
         // root's slot 4.
         if((Node)node.slots[5] == null) {
            Node fallback = (Node)CityRules.getRoot().slots[4];
            node.slots[5] = fallback;
         }

         short kind = node.kind;
         Node target;
         if(kind != 90) {
            if(kind != 149) {
               if(kind != 126) {
                  if(kind != 56) {
                     target = (Node)node.slots[8];
                  } else {
                     target = (Node)node.slots[26];
                  }
               } else {
                  Node chosen;
                  if(((Node)node.slots[25]).counters[1] > 0) {
                     chosen = (Node)node.slots[25];
                  } else {
                     chosen = (Node)node.slots[33];
                  }
                  target = chosen;
               }
            } else {
               target = (Node)node.slots[10];
            }
         } else {
            target = (Node)node.slots[20];
         }

         linkNeighbours(target);
         return;
      }
      default: {
         // The node resolved from this one replaces the root's slot 4. Both chains are walked up
         // to the top so that notifyFocusChange receives the difference in depth between the new node and
         // the old one; each walk counts the starting node itself.
         Node rootNode = CityRules.getRoot();
         Node replacement = resolveTarget(node);
         Node previous = (Node)rootNode.slots[4];
         rootNode.slots[4] = replacement;
         Node cursor = replacement;
         int newDepth = 0;
         do {
            newDepth++;
            cursor = cursor.getParent();
         } while(cursor != null);

         int replacementDepth = newDepth;
         Node oldCursor = previous;
         int oldDepth = 0;
         do {
            oldDepth++;
            oldCursor = oldCursor.getParent();
         } while(oldCursor != null);

         CityRules.notifyFocusChange(previous, replacement, replacementDepth - oldDepth);
         return;
      }
      }
   }

   /**
    * Splits amount among the members of the given type, each capped at its bonus, and returns how
    * much was handed out, which can be less than amount when capacity runs out. Nothing is
    * assigned when either total or amount is zero or negative.
    */
   public static int distributeAmount(byte type, int amount, Node node) {
      int total = accumulateCost(type, node);
      int assigned = 0;
      int left = amount;
      if(total > 0 && amount > 0) {
         Node members = selectChild(type, node);
         // If amount covers the total, members are filled up to full capacity in order. Otherwise
         // each member first gets the same percentage of its capacity. For example, 50 over a
         // total of 200 gives 25 percent, so a member with a bonus of 40 gets 10.
         int percent = amount * 100 / total;
         if(percent >= 100) {
            while(CityRules.hasMore(members) && left > 0) {
               Cell cell = nextItem(members);
               int capacity = getCellCapacity(cell.type, cell.level);
               int share = left;
               if(capacity < left) {
                  share = capacity;
               }

               assigned += share;
               left -= share;
               // allocated is a short, so shares above its range would wrap.
               cell.allocated = (short)share;
            }
         } else {
            while(CityRules.hasMore(members) && left > 0) {
               Cell cell = nextItem(members);
               int capacity = percent * getCellCapacity(cell.type, cell.level) / 100;
               int share = left;
               if(capacity < left) {
                  share = capacity;
               }

               assigned += share;
               left -= share;
               cell.allocated = (short)share;
            }

            // Hand out what is left to members that still have room
            Node rest = selectChild(type, node);
            while(CityRules.hasMore(rest) && left > 0) {
               Cell cell = nextItem(rest);
               int room = getCellCapacity(cell.type, cell.level) - cell.allocated;
               int share = left;
               if(room < left) {
                  share = room;
               }

               assigned += share;
               left -= share;
               cell.allocated = (short)(share + cell.allocated);
            }
         }
      }

      return assigned;
   }

   private static boolean canPlace(byte type, Node node) {
      // For type 11, every required unit of the node's value must be found in the current pool,
      // and each one found is removed as it is checked. A failure partway through therefore leaves
      // the earlier removals in place.
      if(type == 11) {
         if(isNotMarker(node)) {
            Resource pool = CityRules.getIdPool(CityRules.getCity());
            int value = getRequiredGood(node);
            int count = CityRules.countOf(node);
            for(int i = 0; i < count; i++) {
               int found = indexOf(value, pool);
               if(found < 0) {
                  return false;
               }

               CityRules.removeValueAt(found, pool);
            }
         }

         return true;
      }

      if(type == 10) {
         // Type 10 fails only when the node is ready and its counter 23 exceeds the owner's
         // counter 0.
         if(isReady(node) && CityRules.getTileByte(23, node) > CityRules.getTask(CityRules.getCity()).counters[0]) {
            return false;
         }

         return true;
      }

      if(type >= 0 && type <= 4) {
         int required = CityRules.getBaseStat(type, node);
         boolean allowed;
         if(type == 10) {
            // A requirement of -127 means there is no requirement. The type == 10 branch here
            // cannot be reached because type is between 0 and 4.
            if(-127 != required && required > CityRules.getTask(CityRules.getCity()).counters[0]) {
               allowed = false;
            } else {
               allowed = true;
            }
         } else if(-127 != required && required > getStat(type, CityRules.getStats(CityRules.getCity()))) {
            allowed = false;
         } else {
            allowed = true;
         }

         return allowed;
      }

      int required = getStatValue(type, node);
      if(-127 != required && required > getStat(type, CityRules.getStats(CityRules.getCity()))) {
         return false;
      }

      return true;
   }

   public static void setActive(boolean active, Node node) {
      // Does nothing when the state is unchanged, so repeated calls with the same value do not
      // re-run the side effects.
      if(node.states[7] != (active?1:0)) {
         node.states[7] = (short)(active?1:0);
         if(active) {
            CityRules.setSelection(node.counters[1], true, node);
            // slots[8] must already hold a short array of at least two entries; it receives the
            // node's current size.
            short[] size = (short[])node.slots[8];
            short[] pair = makePair(CityRules.getRectWidth(node), CityRules.getHeight(node));
            size[0] = pair[0];
            size[1] = pair[1];
            if(node.kind != 50) {
               return;
            }

            checkFlag(-47, (Action)((Node)node.slots[10]).slots[11]);
            refreshSource((Node)((Node)CityRules.getRoot().slots[10]).slots[9]);
            return;
         }

         if(node.kind != 50) {
            return;
         }

         CityRules.sendMessage(node, 2, 0, (Node)CityRules.getRoot().slots[4]);
      }
   }

   /**
    * The read order from source is fixed and must match the stored layout: the state, two parts,
    * the bar, two flags, then the count, capacity, extra short and count children.
    */
   private static void initBuilding(Node source, Node target) {
      readContainer(source, target);
      Node firstPart = (Node)CityRules.readObject((byte)14, true, false, source);
      target.slots[5] = firstPart;
      Node secondPart = (Node)CityRules.readObject((byte)14, true, false, source);
      target.slots[6] = secondPart;
      Node bar = (Node)CityRules.readObject((byte)12, true, false, source);
      target.slots[7] = bar;
      short vertical = (short)(readBoolean(source)?1:0);
      target.states[7] = vertical;
      short centered = (short)(readBoolean(source)?1:0);
      target.states[8] = centered;
      int count = CityRules.readInt(source);
      target.counters[1] = count;
      int capacity = CityRules.readInt(source);
      target.counters[0] = capacity;
      short extra = CityRules.readShort(source);
      target.states[9] = extra;
      // The child array is sized by capacity but filled up to count, so count must not exceed
      // capacity or the fill throws.
      target.slots[4] = new Node[target.counters[0]];

      for(int i = 0; i < target.counters[1]; i++) {
         Node child = (Node)CityRules.readObject((byte)-58, true, false, source);
         ((Node[])target.slots[4])[i] = child;
      }

      refreshLayout(target);
   }

   /**
    * Mode 0 only marks the building as done, and mode 1 takes its target's position and direction
    * directly. Any other mode accepts the target only when both the target cell and the cell ahead
    * of it are free.
    */
   public static void updateProgress(Building building) {
      byte mode = building.mode;
      if(mode != 0) {
         if(mode != 1) {
            Node target = building.target;
            byte direction = (byte)target.flag;
            short targetX = getContentX(target);
            short targetY = getContentY(target);
            int keepDirection;
            if(2 == (byte)target.active) {
               keepDirection = 1;
            } else {
               keepDirection = 0;
            }

            short[] ahead = neighbor(direction, targetX, targetY);
            Node map = (Node)CityRules.getTask(CityRules.getCity()).slots[5];
            boolean relaxed;
            // After more than 40 failed attempts the check on the target cell itself is relaxed;
            // the counter resets on success.
            if(building.attempts > 40) {
               relaxed = true;
            } else {
               relaxed = false;
            }

            if(isFree(targetX, targetY, relaxed, map) && isFree(ahead[0], ahead[1], false, map)) {
               building.attempts = 0;
               building.targetX = targetX;
               building.targetY = targetY;
               building.direction = direction;
               building.step = 0;
               building.found = true;
               building.done = true;
               return;
            }

            building.found = false;
            building.step = 0;
            if(keepDirection != 0) {
               building.direction = direction;
            }

            building.attempts++;
            return;
         }

         building.targetX = getContentX(building.target);
         building.targetY = getContentY(building.target);
         building.direction = (byte)building.target.flag;
         building.step = 0;
         building.found = true;
         building.done = true;
         return;
      }

      building.done = true;
   }

   /**
    * Dispatches on the node kind. Kind 42 resets the cell and decrements counter 1 without going
    * below 0. Kind 129 activates a type-14 item for locked cells, kind 155 recurses into two child
    * nodes, kind 71 fills the cell's region, and any other kind recurses into the stats node and
    * then adjusts all five stats.
    */
   public static void updateTile(Cell cell, Node node) {
      short kind = node.kind;
      if(kind != 42) {
         if(kind != 129) {
            if(kind != 155) {
               if(kind != 71) {
                  updateTile(cell, CityRules.getParentNode(node));
                  for(int stat = 0; stat < 5; stat++) {
                     Node stats = CityRules.getParentNode(node);
                     Node values = (Node)node.slots[0];
                     adjustStat((byte)stat, CityRules.getCatalogField(getKind(cell), 7 + (byte)stat, values), stats);
                  }

                  return;
               }

               fillRegion(cell.x, cell.y, getSize(cell), false, node);
               return;
            }

            updateTile(cell, (Node)node.slots[4]);
            updateTile(cell, (Node)node.slots[2]);
            return;
         }

         Item item = (Item)node.slots[3];
         if(item.kind != 14) {
            return;
         }

         if(isLocked(cell)) {
            CityRules.activateItem(item);
         }

         return;
      }

      cell.timer = 0;
      cell.progress = 0;
      if(node.counters[1] > 0) {
         node.counters[1] = node.counters[1] - 1;
      }
   }

   public static void setValue(Node list, int spacing, int selection) {
      Node content = getChild(0, list);
      Node frame = getChild(1, list);
      Node firstPart = getChild(0, frame);
      Node secondPart = getChild(1, frame);
      short width = CityRules.getRectWidth(list);
      short height = CityRules.getHeight(list);
      // 18 pixels of the list height are kept free for the frame.
      int available = height - 18;
      short frameHeight = CityRules.getHeight(frame);
      list.slots[5] = secondPart;
      list.slots[6] = firstPart;
      attachContent(content, list);
      int count = list.counters[1];
      // The height of row 0 is used for every row, so rows are assumed to be of equal height and
      // count must be at least 1.
      short rowHeight = CityRules.getHeight(CityRules.getItemAt(0, list));
      // When the rows do not fit, the visible height is rounded down to whole rows after reserving
      // 10 more pixels. For example, with 100 available and a pitch of 20, (90 / 20) * 20 = 80,
      // and the frame is moved to the bottom.
      if(count * rowHeight + (count - 1) * spacing > available) {
         int pitch = rowHeight + spacing;
         available = (available - 10) / pitch * pitch;
         setPosition(CityRules.getX(frame), (short)(height - frameHeight), frame);
      }

      CityRules.setStateValues(width, (short)available, content);
      int offset = 0;

      for(int i = 0; i < count; i++) {
         Node row = CityRules.getItemAt(i, list);
         setPosition((short)0, (short)offset, row);
         setContainer(content, row);
         offset += rowHeight + spacing;
      }

      refreshLayout(list);
      CityRules.scrollTo(selection, false, list);
   }

   public static Node createItem(int id, Action action) {
      Node item = null;
      Node links = (Node)((Node)CityRules.getRoot().slots[10]).slots[13];
      // -25 and -26 build the same node and differ only in the follow-up id (-27 or -28); -20 is
      // an alias for -22.
      if(id == -21) {
         item = new Node(14, 4653198, 20, 21, 0, 9, -45, 14);
      } else if(id != -25 && id != -26) {
         if(id == -22) {
            item = new Node(15, 5406885, 131);
         } else if(id == -20) {
            item = createItem(-22, action);
         } else if(id == -27) {
            CityRules.getRoot();
            // If the platform request does not succeed, a -53 message is returned in its place;
            // otherwise null is returned.
            if(!CityRules.requestPlatform(new Resource(appendBuyUri((Resource)links.slots[0]), 0), true, CityRules.getRoot())) {
               item = CityRules.createMessage(-53, action);
            }
         } else if(id == -28) {
            CityRules.getRoot();
            if(!CityRules.requestPlatform(new Resource(appendCaturi((Resource)links.slots[0]), 0), true, CityRules.getRoot())) {
               item = CityRules.createMessage(-53, action);
            }
         }
      } else {
         int target = -27;
         if(id == -26) {
            target = -28;
         }

         item = new Node(16, 4685967, target, -45, 18, 26);
      }

      // Ids not handled above return null.
      return item;
   }

   public static void refreshLayout(Node list) {
      if(list.counters[1] > 0) {
         Node viewport = CityRules.getItemAt(0, list);
         Node content = CityRules.getParentNode(list);
         Node bar = (Node)list.slots[7];
         int overflow;
         // states[7] chooses a vertical layout and states[8] centring. The bar is centred only
         // when the content does not overflow it; otherwise it is aligned to the viewport.
         if(list.states[7] != 0) {
            if(getBottom(content) - CityRules.getY(viewport) > CityRules.getHeight(bar)) {
               overflow = 1;
            } else {
               overflow = 0;
            }
         } else if(getRight(content) - CityRules.getX(viewport) > CityRules.getWidth(bar)) {
            overflow = 1;
         } else {
            overflow = 0;
         }

         short barX = bar.states[5];
         short barY = bar.states[6];
         if(list.states[8] != 0 && overflow == 0) {
            if(list.states[7] != 0) {
               barY = (short)(-(CityRules.getHeight(bar) + CityRules.getY(viewport) - getBottom(content)) / 2);
            } else {
               barX = (short)(-(CityRules.getWidth(bar) + CityRules.getX(viewport) - getRight(content)) / 2);
            }
         } else if(list.states[7] != 0) {
            barY = CityRules.getY(viewport);
         } else {
            barX = CityRules.getX(viewport);
         }

         setOffset(barX, barY, bar);
      }

      updateScrollArrows(list);
      refreshStatus(list);
   }

   /**
    * Maps a code to a type. Several codes can share a type, 193 to 195 and 203 to 205 both map to
    * 0 to 2, and any unlisted code gives 40.
    */
   public static byte mapCodeToType(int code) {
      byte type = 40;
      if(193 <= code && code <= 195) {
         type = (byte)(0 + code - 193);
      } else if(97 == code) {
         type = 3;
      } else if(95 == code) {
         type = 5;
      } else if(100 == code) {
         type = 6;
      } else if(98 == code) {
         type = 4;
      } else if(196 <= code && code <= 202) {
         type = (byte)(7 + code - 196);
      } else if(code != 2 && code != 10 && code != 30 && code != 35) {
         if(code != 0 && code != 4 && code != 28 && code != 34) {
            if(code != 3 && code != 7 && code != 31 && code != 33) {
               if(code != 1 && code != 9 && code != 29 && code != 32) {
                  if(36 <= code && code <= 39) {
                     type = (byte)(20 + code - 36);
                  } else if(40 <= code && code <= 41) {
                     type = (byte)(18 + code - 40);
                  } else if(42 <= code && code <= 45) {
                     type = (byte)(24 + code - 42);
                  } else if(203 <= code && code <= 205) {
                     type = (byte)(0 + code - 203);
                  }
               } else {
                  type = 15;
               }
            } else {
               type = 16;
            }
         } else {
            type = 14;
         }
      } else {
         type = 17;
      }

      return type;
   }

   private static int computeScore(byte stat, Node node) {
      switch(stat) {
      case 5:
         return CityRules.getStatTotal(stat, node);
      case 6:
         // Stat 6 is a third of the total, truncated toward zero.
         return CityRules.getStatTotal(stat, node) / 3;
      case 7:
      case 8: {
         int total = 0;
         for(int i = 0; i < 3; i++) {
            int base;
            int percent;
            // For the member at the same index as slots[2], the values from slots[2] are used in
            // place of those from the array entry.
            if((Node)node.slots[2] != null && i == CityRules.getIndex((Node)node.slots[2])) {
               base = getStat((byte)5, (Node)node.slots[2]);
               percent = getScore(stat, (Node)((Node)node.slots[2]).slots[3]);
            } else {
               base = getStat((byte)5, ((Node[])node.slots[3])[i]);
               percent = getScore(stat, (Node)((Node[])node.slots[3])[i].slots[3]);
            }

            total += base * percent / 100;
         }

         return total;
      }
      default:
         // -1 marks a stat this method does not compute.
         return -1;
      }
   }

   public static void buildAppDescriptor(Node node) {
      Resource text = new Resource(0);
      CityRules.appendResource((Resource)CityRules.getEntry(6, (Node)node.slots[4]), text);
      Resource dot = new Resource(toBytes("."), 0);
      Resource version = new Resource((byte)1, 0);
      CityRules.appendResource(dot, version);
      CityRules.appendResource(new Resource((byte)21, 0), version);
      CityRules.appendResource(dot, version);
      CityRules.appendResource(new Resource((short)99, 0), version);
      Resource checked = new Resource(version, 0);
      // Mark the version when it differs from the one in the descriptor
      if(!CityRules.textEquals(checked, new Resource(CityRules.getAppProperty(toBytes("MIDlet-Version")), 0))) {
         CityRules.copyResource(toBytes("-Error"), checked);
      }

      CityRules.appendResource(checked, text);
      CityRules.appendResource((Resource)CityRules.getEntry(7, (Node)node.slots[4]), text);
      CityRules.setText((Node)node.slots[8], text, true);
      Node target = (Node)node.slots[10];
      setFlagRecursive(isOverCapacity((Node)node.slots[8]), target);
   }

   public static Resource formatNumber(int value) {
      Resource result = new Resource(0);
      int separator = 46;
      int suffix = 75;
      // Some settings use 44 instead of 46 as the separator, and setting 5 also uses 84 as the
      // suffix instead of 75.
      switch(((Node)((Node)CityRules.getRoot().slots[10]).slots[8]).active) {
      case 5:
         separator = 44;
         suffix = 84;
         break;
      case 9:
      case 11:
         separator = 44;
         break;
      default:
         break;
      }

      int magnitude = value;
      if(value < 0) {
         magnitude = -value;
      }

      // Values below 10000 in magnitude are printed as they are. Up to 99999, one decimal digit is
      // kept when the remainder has three digits; for example, 12345 gives 12, the separator, 3,
      // then the suffix. Remainders below 100 drop the decimal, and for negative values the
      // remainder carries a minus sign, so it is never three bytes long.
      if(magnitude < 10000) {
         CityRules.appendResource(new Resource(value, 0), result);
      } else {
         int absolute = value;
         if(value < 0) {
            absolute = -value;
         }

         if(absolute < 100000) {
            CityRules.appendResource(new Resource(value / 1000, 0), result);
            Resource remainder = new Resource(value % 1000, 0);
            if(stringLength(remainder.bytes) == 3) {
               CityRules.appendResource(appendBytes((byte)separator), result);
               CityRules.appendResource(appendBytes(remainder.bytes[0]), result);
            }

            CityRules.appendResource(appendBytes((byte)suffix), result);
         } else {
            CityRules.appendResource(new Resource(value / 1000, 0), result);
            CityRules.appendResource(appendBytes((byte)suffix), result);
         }
      }

      return result;
   }

   public static void updateArea(Cell cell, boolean placed, Node map) {
      // An unplaced cell only goes into list 9. A placed cell first clears whatever overlaps its
      // footprint: primary overlapping items are removed through removeCellAt, and other items are
      // unlinked.
      if(!placed) {
         insertSorted(cell, (Node)map.slots[9]);
      } else {
         short cellX = cell.x;
         short cellY = cell.y;
         int size = getSize(cell);

         for(int dx = 0; dx < size; dx++) {
            for(int dy = 0; dy < size; dy++) {
               int x = cellX - dx;
               int y = cellY - dy;
               Cell other = findItem(x, y, map);
               if(other != null) {
                  if(isPrimary(other)) {
                     removeCellAt(x, y, getSize(other), map);
                  } else {
                     if(CityRules.isTracked(other)) {
                        removeItem(other, (Node)map.slots[2]);
                     }

                     CityRules.detach(other, (Node)map.slots[8]);
                  }
               }
            }
         }

         insertSorted(cell, (Node)map.slots[8]);
         if(CityRules.isTracked(cell) && isLocked(cell)) {
            insertSorted(cell, (Node)map.slots[7]);
         }
      }

      ((Node)map.slots[4]).flag = 1;
   }

   public static void initMainView(Node view) {
      CityRules.resetNode(view);
      view.states[4] = -1;
      view.slots[7] = new short[26];
      view.counters[1] = 0;
      view.states[9] = 1;
      view.states[10] = 0;
      view.slots[8] = new short[2];
      Node overlay = new Node(176);
      view.slots[6] = overlay;
      // The view becomes the shared global.slots[0] and also refers to itself through slots[4].
      global.slots[0] = view;
      view.slots[4] = view;
      short[] rect = Cell.defaultRect;
      CityRules.setRect(rect[0], rect[1], rect[2], rect[3], view);
      CityRules.setProperty(22, 6, view);
      CityRules.setProperty(23, 6, view);
      CityRules.setProperty(20, 5, view);
      CityRules.setProperty(24, 5, view);
      CityRules.setProperty(25, 6, view);
   }


	public static void layoutWindow(final Node window) {
        CityRules.refreshLinks(window);
		final Node pack = (Node)window.slots[4];
		final Node entry7 = (Node)CityRules.getEntry(7, pack);
        final Node entry8 = (Node)CityRules.getEntry(8, pack);
		setThreshold((byte)window.counters[10], entry7);
        setThreshold((byte)window.counters[7], entry8);
		CityRules.setValue((Node)window.slots[8], 0, window.counters[6]);
		final Resource message = (Resource)CityRules.getEntry(window.counters[8], pack);
		final Node list = (Node)CityRules.getEntry(4, pack);
        // Mode 5 of counters[9] marks the first entry of the list before the layout runs, so
        // the layout sees the flag.
        if (window.counters[9] == 5) {
			CityRules.setThreshold((byte)1, ((Node[])list.slots[4])[0]);
        }
		CityRules.layoutChildren(list, message, false);
		final Node target = (Node)window.slots[11];
        setFlagRecursive(isOverCapacity(list), target);
        CityRules.setActive(false, (Node)window.slots[12]);
    }
    
    // Fills ids with the ids that depend on typeId and returns how many there are.
    private static int getDependencies(final int typeId, final int[] ids, final short id, final Node registry) {
        int count = 0;
        switch (typeId) {
            case -2139422553:
            case -2139258712: {
                ids[count++] = -2139586394;
                break;
            }
            case 65538: {
                ids[count++] = 98307;
                break;
            }
            case 196614:
            case 229383: {
                ids[count++] = 163845;
                break;
            }
            case 262152:
            case 294921:
            case 327690: {
                ids[count++] = 229383;
                break;
            }
            case 425997: {
                ids[count++] = 393228;
                break;
            }
            case 557073:
            case 589842:
            case 622611: {
                ids[count++] = 425997;
                break;
            }
            case 2457675:
            case 2490444:
            case 2523213: {
                ids[count++] = 2555982;
                ids[count++] = 2588751;
                ids[count++] = 2621520;
                ids[count++] = 2654289;
                break;
            }
            case 2785365: {
                ids[count++] = registry.counters[0];
                break;
            }
            case 4391046:
            case 4489353: {
                ids[count++] = 7307487;
                ids[count++] = -2139586394;
                ids[count++] = -2139258712;
                ids[count++] = 65538;
                break;
            }
            case 4423815:
            case 4554891:
            case 4587660:
            case 4620429:
            case 4653198:
            case 4685967:
            case 4817043:
            case 4849812:
            case 5275809:
            case 5406885: {
                ids[count++] = 7307487;
                ids[count++] = -2139586394;
                ids[count++] = -2139258712;
                ids[count++] = 65538;
                break;
            }
            case 4456584: {
                ids[count++] = 7307487;
                ids[count++] = 65538;
                break;
            }
            case 4522122: {
                ids[count++] = 7307487;
                ids[count++] = -2139586394;
                ids[count++] = -2139258712;
                ids[count++] = 65538;
                ids[count++] = 2129985;
                break;
            }
            case 4718736:
            case 4751505:
            case 5243040: {
                ids[count++] = 7307487;
                ids[count++] = -2139586394;
                ids[count++] = -2139422553;
                ids[count++] = 5079195;
                ids[count++] = 1802295;
                ids[count++] = 2129985;
                break;
            }
            case 4948119:
            case 4980888:
            case 5013657:
            case 5046426:
            case 5177502:
            case 5210271: {
                ids[count++] = 7307487;
                ids[count++] = -2139422553;
                ids[count++] = 5079195;
                ids[count++] = 1802295;
                break;
            }
            case 5079195: {
                ids[count++] = 98307;
                ids[count++] = 2129985;
                break;
            }
            case 5144733: {
                ids[count++] = 7307487;
                ids[count++] = -2139258712;
                ids[count++] = 5079195;
                break;
            }
            case 5308578:
            case 5341347:
            case 5374116: {
                ids[count++] = 7307487;
                break;
            }
            case 7307487: {
                ids[count++] = 360459;
                break;
            }
        }
        return count;
    }
    
	public static boolean updateSelection(final int index, final Node node) {
		final int id = CityRules.mapKey(1343529, index);
        // A new item is created only when there is none, or when the mapped id differs from the
        // current item's id. Before it is replaced, the old item's visited link in slot 20 is
        // cleared and its use count is released.
        if ((Node)node.slots[16] == null || id != CityRules.getCreatedId((Node)node.slots[16])) {
            if ((Node)node.slots[16] != null) {
                if ((Node)node.slots[20] != null) {
					placePanel(null, (Node)node.slots[20]);
					node.slots[20] = null;
                }
				releaseEntry((Node)node.slots[16]);
				node.slots[16] = null;
            }
			final Node item = CityRules.lookupSlot(id);
			node.slots[16] = item;
        }
		// Slot 20 is refreshed only for pure items. Otherwise the call reports false and leaves
		// slot 20 as it is.
		if (isLoaded((Node)node.slots[16])) {
			final Node counted = (Node)CityRules.getEntry(0, (Node)((Node)node.slots[16]).slots[0]);
			node.slots[20] = counted;
			placePanel((Node)node.slots[22], (Node)node.slots[20]);
            return true;
        }
        return false;
    }
    
	public static byte mapFaceIndex(final Item item) {
        switch (item.kind) {
			case 0: {
                return 28;
            }
			case 1: {
                return 24;
            }
			case 2: {
                return 23;
            }
            case 3: {
                return 20;
            }
            case 4: {
                return 17;
            }
            case 5: {
                return 1;
            }
            case 6: {
                return 11;
            }
            case 7: {
                return 18;
            }
            case 8: {
                return 19;
            }
            case 10: {
                return 26;
            }
            case 11: {
                return 22;
            }
            case 12: {
                return 14;
            }
            case 13: {
                return 27;
            }
            case 14: {
                return 6;
            }
            case 15: {
                return 8;
            }
            case 16: {
                return 13;
            }
            case 17: {
                return 25;
            }
            case 18: {
                return 12;
            }
            case 19: {
                return 4;
            }
            case 20: {
                return 2;
            }
            case 21: {
                return 0;
            }
            case 22: {
                return 10;
            }
            case 24: {
                return 5;
            }
            case 25: {
                return 15;
            }
            case 26: {
                return 16;
            }
            case 27: {
                return 9;
            }
            case 28: {
                return 3;
            }
            case 29: {
                return 21;
            }
            // Categories 9, 23 and anything unlisted share face 7.
            default: {
                return 7;
            }
        }
    }
    
	public static void appendNumber(final Resource text, final byte placeholder, final int value) {
		final int pos = CityRules.indexOfByte(placeholder, 0, text);
		final Resource digits = new Resource(value, 0);
		final int digitCount = stringLength(digits.bytes);
        // digitCount is 0 here. The single placeholder byte at pos is removed by shifting the tail
        // left by one.
        if (digitCount < 1) {
            for (int i = 0; i < digitCount; ++i) {
				text.bytes[pos + i] = digits.bytes[i];
            }
			removeBytes(pos + digitCount, 1 - digitCount, text);
        }
        else {
            // The first digit overwrites the placeholder byte at pos, and the remaining digits are
            // inserted after it. Example: with digits 4, 2 the placeholder becomes 4 and 2 is
            // inserted at pos + 1.
            for (int j = 0; j < 1; ++j) {
				text.bytes[pos + j] = digits.bytes[j];
            }
            for (int k = 1; k < digitCount; ++k) {
				insertByte(pos + k, digits.bytes[k], text);
            }
        }
    }
    
    // Formats a money value in groups of three digits; the separator and the
    // position of the currency sign depend on the current setting.
	public static Resource formatMoney(final int amount) {
		// 44 and 46 are the ASCII codes for ',' and '.', used as the group separator. signAtEnd == 1
		// moves the '$' sign (36) from the front to the end.
		int signAtEnd = 0;
        int separator = 44;
		Node root = CityRules.getRoot();
        final Node state = (Node)root.slots[10];
        root = (Node)state.slots[8];
        switch (root.active) {
            case 5:
            case 11: {
                separator = 46;
                break;
            }
            case 9: {
                signAtEnd = 1;
                break;
            }
        }
        // Negative amounts skip the grouping and the currency sign and come back as plain text.
        if (amount < 0) {
			return CityRules.toPlainText(amount);
        }
		final Resource result = new Resource(0);
        int rest;
        Resource joined;
        for (rest = amount; rest >= 1000; rest /= 1000) {
			final Resource group = new Resource(rest % 1000, 0);
            // Inner groups are left-padded with '0' (48) to three digits, so 1005 keeps its inner
            // group as 005. The leading group, added after the loop, is not padded.
            while (stringLength(group.bytes) < 3) {
				insertByte(0, (byte)48, group);
            }
			joined = appendedTo(result, group);
			CityRules.copyResource(joined, result);
			insertByte(0, (byte)separator, result);
        }
		joined = appendedTo(result, new Resource(rest, 0));
		CityRules.copyResource(joined, result);
        if (signAtEnd == 1) {
			insertByte(stringLength(result.bytes), (byte)36, result);
        }
        else {
			insertByte(0, (byte)36, result);
        }
        return result;
    }
    
	public static void advanceStage(final int n, final Node node) {
        // This walks up through slot 2 until it reaches a kind-155 node. The chain must contain
        // one, or this recurses until null.
        if (node.kind != 155) {
			advanceStage(n, (Node)node.slots[2]);
            return;
        }
		final Node currentTop = getCurrentTop();
		final Node stageNode = (Node)node.slots[6];
        final int topReady = (isReady(currentTop) || CityRules.isFlagSix(currentTop)) ? 1 : 0;
        // Stages come in triplets: 0-2, 3-5 and 6-8. The middle of the triplet is the default. A
        // ready top with n >= 50 moves to the upper value. Neither condition holding moves to the
        // lower value. Exactly one holding keeps the middle.
        switch (stageNode.counters[0]) {
            case 0:
            case 1:
            case 2: {
				stageNode.counters[0] = 1;
                if (topReady != 0 && n >= 50) {
					stageNode.counters[0] = 2;
                    return;
                }
                if (topReady != 0 || n >= 50) {
                    break;
                }
				stageNode.counters[0] = 0;
                return;
            }
            case 3:
            case 4:
            case 5: {
				stageNode.counters[0] = 4;
                if (topReady != 0 && n >= 50) {
					stageNode.counters[0] = 5;
                    return;
                }
                if (topReady != 0 || n >= 50) {
                    break;
                }
				stageNode.counters[0] = 3;
                return;
            }
            case 6:
            case 7:
            case 8: {
				stageNode.counters[0] = 7;
                if (topReady != 0 && n >= 50) {
					stageNode.counters[0] = 8;
                    return;
                }
                if (topReady != 0 || n >= 50) {
                    break;
                }
				stageNode.counters[0] = 6;
                break;
            }
        }
    }
    
	public static void refreshStatus(final Node list) {
		if ((Node)list.slots[5] != null) {
            boolean showArrows = false;
            if (list.counters[1] > 0) {
				final short[] overshoot = new short[2];
				final Node viewForFirst = (Node)list.slots[7];
				CityRules.computeOffset(overshoot, CityRules.findActive(list), false, viewForFirst);
				final boolean firstFitsX = overshoot[0] == 0;
				final boolean firstFitsY = overshoot[1] == 0;
				final Node viewForLast = (Node)list.slots[7];
				CityRules.computeOffset(overshoot, CityRules.findLastSelectable(list), true, viewForLast);
				final boolean lastFitsX = overshoot[0] == 0;
				final boolean lastFitsY = overshoot[1] == 0;
                showArrows = !(firstFitsX && firstFitsY && lastFitsX && lastFitsY);
            }
			// The list's arrows are widgets (kind-14 pictures, or the frame's buttons), shown or
			// hidden as widgets are.
			CityRules.setShown(showArrows, (Node)list.slots[5]);
			CityRules.setShown(showArrows, (Node)list.slots[6]);
        }
    }
    
	public static void moveSprite(final int dx, final int dy, final Node node) {
        if (node.kind != 22) {
			setContentX((short)(getContentX(node) + dx), node);
			CityRules.setContentY((short)(getContentY(node) + dy), node);
            return;
        }
        // This only scrolls while the content, the child's height minus the view's height, is
        // longer than the current offset. Otherwise the counters are reset. states[7] selects
        // vertical over horizontal scrolling.
        if (isOverCapacity((Node)node.slots[6])) {
			final short scrollOffset = CityRules.getScrollOffset((Node)node.slots[6]);
            if (scrollOffset < CityRules.getHeight(getChild(0, (Node)node.slots[5])) - CityRules.getHeight((Node)node.slots[5])) {
				final Node list = (Node)node.slots[6];
				final short offset = (short)(scrollOffset - dy);
				short offsetX = 0;
				short offsetY = 0;
                if (list.states[7] != 0) {
                    offsetY = offset;
                }
                else {
                    offsetX = offset;
                }
				setOffset(offsetX, offsetY, (Node)list.slots[7]);
            }
            else {
				CityRules.resetScroll(node);
            }
        }
    }
    
	/**
	 * Decrements the use count. When it reaches zero, the owned node in slot 0 is disposed if pure
	 * or linked, and the node returns to mode 6. The ids that depend on this node are then
	 * released recursively through getDependencies.
	 */
	public static void releaseEntry(final Node node) {
		final Node registry = (Node)((Node)CityRules.getRoot().slots[10]).slots[4];
		final short pos = getPos(node);
        --node.counters[1];
        final int id = CityRules.getCreatedId(node);
        if (node.counters[1] == 0) {
			final Node owned = (Node)node.slots[0];
            if (owned != null) {
                if (isLoaded(owned) || isQueued(owned)) {
					owned.dispose();
                }
                node.slots[0] = null;
            }
            node.counters[1] = 0;
            node.active = 6;
            node.flag = 0;
        }
        // Nine entries cover the largest dependency list, which has six ids.
        final int[] ids = new int[9];
        final int count = getDependencies(id, ids, pos, registry);
        for (int i = 0; i < count; ++i) {
            releaseEntry((Node)getEntry(ids[i], registry));
        }
    }
    
    // Clips the node's rectangle against its clipping ancestors and, if it stays
    // visible up to the root, sets it on the menu surface.
    public static void computeBounds(Node node) {
        final Surface menu = CityRules.surface;
        short x = CityRules.getX(node);
        short y = CityRules.getY(node);
        short width = CityRules.getRectWidth(node);
        short height = CityRules.getHeight(node);
        // The rectangle moves into each parent's space by adding the parent's origin and
        // subtracting its scroll offset in states[5] and states[6]. It is intersected only with
        // parents whose states[3] is set.
        for (Node parent = node.getParent(); parent != null; parent = parent.getParent()) {
            // Any unselected ancestor hides the node, so nothing is set on the menu.
            if (!isSelected(parent)) {
                return;
            }
            final short parentX = CityRules.getX(parent);
            final short parentY = CityRules.getY(parent);
            final short parentWidth = CityRules.getRectWidth(parent);
            final short parentHeight = CityRules.getHeight(parent);
            x = (short)(x + CityRules.getX(parent) - parent.states[5]);
            y = (short)(y + CityRules.getY(parent) - parent.states[6]);
            if (parent.states[3] != 0) {
                final int parentRight = parentX + parentWidth;
                final int right = x + width;
                final int parentBottom = parentY + parentHeight;
                final int bottom = y + height;
                if (parentX > x) {
                    x = parentX;
                }
                if (parentY > y) {
                    y = parentY;
                }
                int clippedRight;
                if (parentRight < right) {
                    clippedRight = parentRight;
                }
                else {
                    clippedRight = right;
                }
                int clippedBottom;
                if (parentBottom < bottom) {
                    clippedBottom = parentBottom;
                }
                else {
                    clippedBottom = bottom;
                }
                width = (short)(clippedRight - x);
                height = (short)(clippedBottom - y);
                // An empty intersection means the node is clipped away entirely. In that case the
                // surface rectangle is left unchanged.
                if (width <= 0) {
                    return;
                }
                if (height <= 0) {
                    return;
                }
            }
            node = parent;
        }
        // The rectangle is applied only if the walk reached the root. A detached subtree leaves
        // the menu untouched.
        if (CityRules.getRoot() != node) {
            return;
        }
        CityRules.setRect(x, y, width, height, menu);
    }
    
	public static void layoutLabel(final boolean animate, final Node minimap) {
        final int column = CityRules.column((Palette)minimap.slots[13]) - 33;
		final int row = CityRules.row((Palette)minimap.slots[13]) - 19;
        int dx = -2;
        int dy = -17;
		final Palette palette = (Palette)minimap.slots[13];
        if (CityRules.isPositive(palette) && (singleByte(palette.code) & 0x1) == 0x0) {
            dx = 0;
            dy = -15;
        }
		final Viewport viewport = (Viewport)minimap.slots[11];
		CityRules.scrollTo(column, row, 1, animate, true, false, viewport);
		// Grid coordinates are projected to the screen as x = 4column - 2row and y = column + 4row,
		// minus the viewport offset. Example: column = 2 and row = 1 give x = 6 and y = 6 before
		// offsets. The extra (-2, -17) or (0, -15) adjusts for the palette's parity bit.
		setPosition((short)(column * 4 - row * 2 - getOffsetX(viewport) + dx), (short)(column * 1 + row * 4 - getOffsetY(viewport) + dy), (Node)minimap.slots[8]);
		computeBounds(minimap);
    }
    
	public static void updateCounter(final Palette board) {
        switch (board.kind) {
            case 0: {
                Object appState = null;
                if (board.status != 2) {
                    CityRules.resetSize(board);
                    appState = CityRules.getAppState();
                    final boolean b = board.status == 2;
                    int delta;
                    if (!b) {
                        if (CityRules.isZero(board)) {
                            delta = 1;
                        }
                        else {
                            delta = -1;
                        }
                    }
                    else {
                        delta = 0;
                    }
					final Node state = (Node)appState;
                    final Node city = (Node)state.slots[5];
					final Node header = (Node)city.slots[2];
                    // This adds 1 or -1 to the shared counter, depending on isZero.
                    final int count = header.counters[0] + delta;
                    header.counters[0] = count;
                }
                break;
            }
            case 2: {
                CityRules.resetSize(board);
                if (CityRules.isValid(board)) {
                    final Node activeSlot = CityRules.getSession();
                    CityRules.moveTo(board.column, board.row, false, activeSlot);
                    break;
                }
                break;
            }
            default: {
                CityRules.resetSize(board);
                break;
            }
        }
    }
    
    /**
     * This is a swap-remove. The last used entry in each of the three parallel arrays moves into
     * slot n, so the order of the slots is not kept. Only the slot 8 entry is disposed. The other
     * two arrays just drop their references.
     */
    public static void removeSlot(final int n, final Node node) {
		((Node[])node.slots[12])[n] = null;
		((Node[])node.slots[9])[n] = null;
		((Node[])node.slots[8])[n].dispose();
        ((Node[])node.slots[8])[n] = null;
        // The count is decremented before the move, so counters[0] now indexes the last used
        // entry. When n is that last entry, it is copied onto itself and then cleared.
        --node.counters[0];
		((Node[])node.slots[12])[n] = ((Node[])node.slots[12])[node.counters[0]];
		((Node[])node.slots[12])[node.counters[0]] = null;
		((Node[])node.slots[9])[n] = ((Node[])node.slots[9])[node.counters[0]];
		((Node[])node.slots[9])[node.counters[0]] = null;
		((Node[])node.slots[8])[n] = ((Node[])node.slots[8])[node.counters[0]];
		((Node[])node.slots[8])[node.counters[0]] = null;
    }
    
	public static void readTextBody(final Node in, final Resource text) {
        if (text.mode != 0) {
			text.length = CityRules.readInt(in);
			final int size = text.length;
			// The buffer holds size * 4 bytes. Overflow is not checked, so a size read above about
			// 536 million wraps the length.
			final byte[] bytes = new byte[size * 4];
			readFully(bytes, 0, size * 4, (Node)in.slots[1]);
			final int[] values = new int[size];
			// four big-endian bytes per value
			for (int i = 0, n = 0; i < size << 2; i += 4, ++n) {
				values[n] = (bytes[i] << 24) | ((bytes[i + 1] & 0xFF) << 16) | ((bytes[i + 2] & 0xFF) << 8) | (bytes[i + 3] & 0xFF);
			}
			text.values = values;
        }
        else {
			final short count = CityRules.readShort(in);
			text.bytes = null;
			text.bytes = CityRules.readText(count, in);
        }
    }
    
    public static void initLinks(final Node node) {
        if ((Node)node.slots[7] != null) {
			final Node counted = (Node)CityRules.getEntry(1, (Node)node.slots[4]);
			((Node)node.slots[6]).slots[0] = counted;
			final Node counted2 = (Node)CityRules.getEntry(2, (Node)node.slots[4]);
			((Node)node.slots[5]).slots[0] = counted2;
			placePanel((Node)node.slots[1], (Node)node.slots[7]);
        }
        // Every child up to counters[0] is executed, whether or not the links above were set.
        for (int i = 0; i < node.counters[0]; ++i) {
			((Node[])node.slots[2])[i].execute();
        }
    }
    
	public static void addSlot(final Node node) {
		final int i = CityRules.getCreatedId((Node)node.slots[2]);
		((Node[])node.slots[3])[i] = null;
		((Node[])node.slots[3])[i] = new Node((Node)node.slots[2], 155);
		final Node root = CityRules.getRoot();
		final Node state = (Node)root.slots[10];
		final Node child = (Node)state.slots[16];
        Node node2_ = CityRules.getAppState();
        final Node city = (Node)node2_.slots[5];
        node2_ = (Node)city.slots[2];
		final int n = child.counters[2] + node2_.counters[0];
        child.counters[2] = n;
    }
    
	public static boolean handleKey(final int key, final Command command) {
        if (CityRules.isReady(command) && command.isActive()) {
			final Node root = CityRules.getRoot();
			final Node state = (Node)root.slots[10];
			final Flag[] flags = (Flag[])state.slots[10];
            final boolean softKeysOn = flags[18].active;
            switch (key) {
                case 6: {
					if (CityRules.canDo((Node)((Node)CityRules.getRoot().slots[10]).slots[5])) {
						applyCommand(command);
                        break;
                    }
					CityRules.setEnabledState(false, 1, command);
                    break;
                }
                case 11: {
                    if (softKeysOn) {
						final Node target = command.target;
                        switch (target.kind) {
                            case 69: {
								CityRules.onPrimarySoftKey(target);
                                break;
                            }
                            default: {
								handlePrimarySoftKey(target);
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 13: {
                    if (softKeysOn) {
						final Node target = command.target;
                        switch (target.kind) {
                            case 69: {
								onSecondarySoftKey(target);
                                break;
                            }
                            default: {
								handleSecondarySoftKey(target);
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
            }
        }
        // Always reports the key as handled, even when the command is inactive.
        return true;
    }
    
    public static void seekStream(final int position, final Node node) {
        if (node.kind != 38) {
			node.counters[1] = position;
            return;
        }
		final int length = CityRules.getStreamLength(node);
		final int chunkSize = node.counters[3];
        int chunk = 0;
        int offset = 0;
        // Positions at or past the total length given by getStreamLength are clamped to the chunk
        // holding the last position. Example: total 1000 and chunk size 256 give chunk 3 and
        // offset 1000 - 768 = 232. A position of 300 gives chunk 1 and offset 44.
        if (position >= length) {
            chunk = (length - 1) / chunkSize;
            offset = length - chunk * chunkSize;
        }
        else {
            chunk = position / chunkSize;
            offset = position % chunkSize;
        }
        // reopen the chunk unless the position lies ahead in the chunk already open
        if (node.counters[0] != chunk || offset < node.counters[2]) {
			node.counters[0] = chunk;
			CityRules.closeStream(node);
			openResource(node.counters[0], node);
        }
        else {
            offset -= node.counters[2];
        }
        int skipped = 0;
        int step = -1;
        try {
            // skip may move fewer bytes than asked, so it is repeated. The loop stops when skip
            // returns 0 so it cannot spin at end of stream.
            while (skipped < offset && step != 0) {
				final InputStream stream = (InputStream)node.slots[2];
				step = (int)stream.skip(offset - skipped);
				skipped += step;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        node.counters[2] += skipped;
    }
    
    public static void readFontInto(final Node in, final Config font) {
		font.source = (Node)CityRules.readObject((byte)(-90), true, false, in);
		font.sheet = (Surface)CityRules.readObject((byte)5, true, false, in);
		final Node source = font.source;
        if (source instanceof Node && CityRules.isKindOf(source.kind, (short)80)) {
            font.sheet.frames = (short[])font.source.slots[2];
			final short[] table = font.sheet.frames;
			final int count = font.sheet.frameCount();
            // The lookup array is built only while its span entry, index 1, is still 0, so it is
            // filled once. Its layout is [lowest id, id count, then one row index per id]. Ids
            // with no row hold -1.
            if (((short[])font.source.slots[3])[1] == 0) {
				// Each table row is 8 shorts, and the id is the low byte of column 7. The range is
				// taken from the first and last rows, so this relies on rows being ordered by id.
				// Example: ids 3..6 give span 4, and id 5 maps to lookup[4].
				final int firstId = table[7] & 0xFF;
				final int lastId = table[(count - 1 << 3) + 7] & 0xFF;
				final short[] lookup = (short[])font.source.slots[3];
                for (int i = firstId; i <= lastId; ++i) {
                    lookup[i - firstId + 2] = -1;
                }
                for (int row = 0; row < count; ++row) {
                    lookup[(table[(row << 3) + 7] & 0xFF) - firstId + 2] = (short)row;
                }
                lookup[0] = (short)firstId;
                lookup[1] = (short)(lastId - firstId + 1);
            }
        }
    }
    
	public static void bindVariant(final int n, final Node node) {
        if (node.kind != 150) {
            int id = 0;
            switch (n) {
                case 0: {
                    id = 2687058;
                    break;
                }
                case 1: {
                    id = 2719827;
                    break;
                }
                case 2: {
                    id = 2752596;
                    break;
                }
                default: {
                    id = 225;
                    break;
                }
            }
            final Node root = CityRules.getRoot();
            final Node state = (Node)root.slots[10];
            final Node registry = (Node)state.slots[4];
            // Writes only on change, so an unchanged id leaves the counter untouched.
            if (id != registry.counters[0]) {
                registry.counters[0] = id;
            }
			final Node item = CityRules.lookupSlot(2785365);
			node.slots[2] = item;
            return;
        }
        Node item = null;
        switch (n) {
            case 0: {
                item = CityRules.lookupSlot(2457675);
                break;
            }
            case 2: {
                item = CityRules.lookupSlot(2523213);
                break;
            }
            default: {
                item = CityRules.lookupSlot(2490444);
                break;
            }
        }
		node.slots[5] = item;
    }
    
	private static void writeRecord(final Node node, final Block block) {
        // A missing board is written as id -1. A temporary entry is then fetched so the position
        // or value fields can still be written, and it is released afterwards. The reader must
        // expect the same field order: id, kind, state, values, then either col/row shorts or
        // value/status.
        final boolean noBoard = block.board == null;
        CityRules.writeByte((byte)(noBoard ? -1 : block.board.id), node);
        CityRules.writeByte(block.kind, node);
        CityRules.writeByte((byte)block.state, node);
        for (int i = 0; i < block.count; ++i) {
            CityRules.writeByte((byte)block.values[i], node);
        }
        if (noBoard) {
            block.board = CityRules.newBlankBoard(0, block);
        }
		final Palette board = block.board;
        if (board.kind != 0) {
            writeShort((short)board.column, node);
            writeShort((short)board.row, node);
        }
        else {
            CityRules.writeInt(board.value, node);
            CityRules.writeByte(board.status, node);
        }
        if (noBoard) {
            CityRules.releaseWidget(block);
        }
    }
    
	private static void resolveRefs(final Block block) {
        if (block.mode != 0) {
            block.primary = (Resource)CityRules.getEntry(0, (Node)block.owner.slots[0]);
            return;
        }
		block.primary = (Resource)CityRules.getEntry(0, (Node)block.owner.slots[0]);
		block.secondary = (Resource)CityRules.getEntry(0, (Node)block.parent.slots[0]);
    }
    
	public static boolean canSelect(final int n, final Node node) {
        switch (node.kind) {
            case 59: {
                boolean allowed = true;
                if (n == 1) {
					final Node root = CityRules.getRoot();
					final Node state = (Node)root.slots[10];
                    allowed = CityRules.hasSavedGame((Node[])state.slots[3]);
                }
                return allowed;
            }
            case 158: {
                return true;
            }
            case 146:
            case 188:
            case 92: {
                boolean allowed = true;
                if (n == 0) {
					final Node root = CityRules.getRoot();
					final Node state = (Node)root.slots[10];
                    allowed = CityRules.hasSavedGame((Node[])state.slots[3]);
                }
                return allowed;
            }
            default: {
                return true;
            }
        }
    }
    
	public static boolean canPlaceAll(final Node node) {
        // In this state, flag 14 is applied and placing is refused.
        if (CityRules.isFlagSix(node)) {
			final Node root = CityRules.getRoot();
			final Node state = (Node)root.slots[10];
			final Flag[] flags = (Flag[])state.slots[10];
			applyFlag(flags[14]);
            return false;
        }
        boolean placeable = true;
        final Node root = CityRules.getRoot();
        final Node state = (Node)root.slots[10];
        if (!((Flag[])state.slots[10])[14].active) {
            // Checks the 12 levels in order and stops at the first one that cannot be placed.
            // Levels not flagged are skipped, so if none are flagged the result is true.
            for (int i = 0; i < 12; ++i) {
                if (CityRules.getLevelByte((byte)i, node)) {
                    placeable = canPlace((byte)i, node);
                    if (!placeable) {
                        return false;
                    }
                }
            }
        }
        return placeable;
    }


    public static void addToBucket(Cell entry, Node cells) {
        // The timer is reset and the state set to 2 before the event code is read, so getStateCode
        // sees the new state.
        entry.timer = 0;
        entry.state = 2;
        final byte code = getStateCode(entry);
        // A code of 0 means no event, so nothing is posted or logged.
        if (code != 0) {
            final int event = CityRules.encodeEvent(code, CityRules.tileOf(entry), -1, false);
            CityRules.postEvent(event);
            CityRules.addEntry(event, CityRules.getCity());
        }
        // Locked entries are kept ahead of the others.
        if (isLocked(entry) && cells.flag > 0) {
            int i;
            for(i = 0; i + 1 < cells.flag && isLocked(((Cell[]) cells.slots[1])[i]); ++i) {
            }
            final Cell displaced = ((Cell[]) cells.slots[1])[i];
            ((Cell[]) cells.slots[1])[i] = entry;
            entry = displaced;
        }
        ((Cell[]) cells.slots[1])[cells.flag++] = entry;
    }
    
    public static int computeCost(final boolean lowEra, final Node box) {
        int price = 0;
        switch (box.kind) {
            case 181:
			case 132: {
                final int terrain = CityRules.getTerrain(CityRules.getTask(CityRules.getCity()));
                switch (mapCodeToType(terrain)) {
                    case 3: {
                        price = (lowEra ? 1 : 8);
                        break;
                    }
                    case 4: {
                        price = (lowEra ? 1 : 8);
                        break;
                    }
                    case 18: {
                        price = 2 * (lowEra ? 1 : 9);
                        break;
                    }
                    case 27: {
                        price = (lowEra ? 1 : 36);
                        break;
                    }
                    case 7: {
                        price = 2 * (lowEra ? 1 : 9);
                        break;
                    }
                    case 20:
					case 21:
					case 22:
					case 23:
					case 24: {
                        price = 1 * (lowEra ? 1 : 9);
                        break;
                    }
                    case 28: {
                        price = 2 * (lowEra ? 1 : 36);
                        break;
                    }
                }
                break;
            }
            case 119: {
                price = 271;
                break;
            }
            case 90: {
                price = 2 * (lowEra ? 1 : 36);
                break;
            }
        }
        return price;
    }
    
    public static void removeMatching(final int x, final int y, final Node map) {
        ListNode slot = (ListNode) ((Node) map.slots[8]).slots[0];
        // Only the first matching cell is removed, and it sets the flag of slots[4] to 1.
        while (slot != null) {
            final Cell cell = slot.cell;
            if (CityRules.isAt(x, y, cell)) {
                CityRules.removeItem(cell, (Node) map.slots[8]);
                ((Node) map.slots[4]).flag = 1;
                return;
            }
            slot = slot.next;
        }
    }
    
    public static void updateFlags(final Node node) {
        for (int i = 0; i <= 2; ++i) {
            CityRules.setVisible(node.states[7] == 0, ((Node[]) node.slots[10])[i]);
        }
        CityRules.setVisible(node.states[7] != 0, ((Node[]) node.slots[10])[5]);
        CityRules.setVisible(node.states[7] != 0 && node.states[8] != 0, ((Node[]) node.slots[10])[6]);
        CityRules.setVisible(node.states[7] != 0 && node.states[9] != 0, ((Node[]) node.slots[10])[7]);
    }
    
    // Reads the requested bytes, moving on to the next resource chunk whenever the current one is used up.
    public static int readFully(final byte[] buffer, final int base, final int requested, final Node stream) {
        final int end = base + requested;
        int remaining = requested;
        do {
            // counters[4] is the length of the current chunk and counters[2] is the read position in it.
            // When nothing is left, the stream is closed and chunk counters[0]+1 is opened.
            int available = stream.counters[4] - stream.counters[2];
            if (available <= 0) {
                CityRules.closeStream(stream);
                ++stream.counters[0];
                openResource(stream.counters[0], stream);
                // The new chunk is read from position 0, which openResource has reset, so its
                // whole length is available.
                available = stream.counters[4];
            }
            final int count = (remaining < available) ? remaining : available;
            try {
                int offset = 0;
                do {
                    // Each read writes at the caller's offset plus what has been copied so far. A
                    // read of -1 makes offset drop, which ends the inner loop.
                    offset += ((InputStream) stream.slots[2]).read(buffer, end - remaining + offset, count - offset);
                } while (offset != count && offset >= 0);
                if (offset != count) {
                    throw new IOException();
                }
            }
            catch (Exception ex) {}
            stream.counters[2] += count;
            remaining -= count;
        } while (remaining > 0);
        return requested;
    }
    
    public static void releaseStreams(final Node node) {
        closeSound(node);
        // Each held node is passed to addChild with null before its slot is cleared. The child
        // count is zeroed so nothing is released twice.
        if ((Node) node.slots[5] != null) {
            addChild(null, (Node) node.slots[5]);
            node.slots[5] = null;
        }
        if ((Node) node.slots[4] != null) {
            for (int i = 0; i < ((Node) node.slots[4]).counters[1]; ++i) {
                addChild(null, CityRules.getChild(i, (Node) node.slots[4]));
            }
            ((Node) node.slots[4]).counters[1] = 0;
            node.slots[4] = null;
        }
    }
    
    public static void loadHeader(final Node stats) {
        final Node stack = (Node) CityRules.getCity().slots[1];
        if (stack != null) {
            for (int i = 0; i < 3; ++i) {
                ((int[]) stats.slots[0])[i] = getLevel((byte) 5, i, stack);
            }
            final int stat7 = getStat((byte) 7, stack);
            stats.counters[3] = stat7;
            final int stat8 = getStat((byte) 8, stack);
            stats.counters[4] = stat8;
            final int stat6 = getStat((byte) 6, stack);
            stats.counters[0] = stat6;
            final int progress = CityRules.getProgress(CityRules.getCity()).counters[0];
            stats.counters[1] = progress;
        }
    }
    
    // Finds the entry for value in the sorted keys from table[7]; table[6] caches the last hit.
    public static int findIndex(final int value, final short[] table) {
        // A negative hint in table[6] means there is no cached hit, so the search falls straight
        // through to the binary search below.
        if (table[6] != -1) {
            final int hint = table[6];
            // Tries the cached index first, then the one after it. Both wrap to 0 at the last key,
            // and an index of 0 counts as having no upper bound.
            final int next = (hint < table[0] - 1) ? (hint + 1) : 0;
            if (table[7 + hint] <= value && (next == 0 || table[7 + next] > value)) {
                return hint;
            }
            final int nextHint = (next < table[0] - 1) ? (next + 1) : 0;
            if (table[7 + next] <= value && (nextHint == 0 || table[7 + nextHint] > value)) {
                table[6] = (short)next;
                return next;
            }
        }
        // Binary search over the table[0] sorted keys stored from table[7]. lo always points at a
        // key not above value once any probe has been below it.
        int mid = table[0] >> 1;
        int hi = table[0] - 1;
        int lo = 0;
        while (hi != lo) {
            final short probe = table[7 + mid];
            if (probe < value) {
                lo = mid;
                // Halves the gap to hi but always moves at least one step, so mid cannot stall on
                // lo. For example, lo=2 and hi=3 gives a step of 0, which is raised to 1.
                int step = hi - mid >> 1;
                if (step <= 0) {
                    step = 1;
                }
                mid += step;
                continue;
            }
            // After the check above, probe <= value here can only mean an exact match, which is
            // cached and returned.
            if (probe <= value) {
                table[6] = (short)mid;
                return mid;
            }
            hi = mid - 1;
            mid = hi - (hi - lo >> 1);
        }
        // When value is below the first key there is no entry. If table[5] is set and differs from
        // value, the search is repeated once for table[5] as a fallback.
        if (lo == 0 && table[7] > value) {
            table[6] = -1;
            if (table[5] != 0 && table[5] != value) {
                // Recursion stops because the repeated search uses value == table[5], which skips
                // this branch.
                return findIndex(table[5], table);
            }
            return -1;
        }
        else {
            table[6] = (short)lo;
            return lo;
        }
    }
    
    private static boolean isFree(final int x, final int y, final boolean ignoreBusy, final Node node) {
        for (int i = 0; i < node.counters[3]; ++i) {
            final Building building = ((Building[]) node.slots[0])[i];
            // A wide building also takes up its second tile at (x2, y2).
            if (CityRules.isSet((byte) 14, building) && ((building.x == x && building.y == y) || (building.wide && building.x2 == x && building.y2 == y))) {
                if (ignoreBusy) {
                    // With ignoreBusy set, buildings above level 40 do not block the tile.
                    final int busy = ((building.level > 40) ? 1 : 0);
                    if (busy != 0) {
                        continue;
                    }
                }
                return false;
            }
        }
        return true;
    }
    
    private static Node resolveTarget(Node node) {
        switch (node.kind) {
            case 93: {
                if (node.states[7] != 0 && (Node) node.slots[4] != null) {
                    node = (Node) node.slots[4];
                    break;
                }
                break;
            }
            case 120: {
                if (node.counters[2] != -1) {
                    // Follows the selected child recursively until a node that is not of type 120
                    // is reached.
                    node = resolveTarget(((Node[]) node.slots[4])[node.counters[2]]);
                    break;
                }
                break;
            }
        }
        return node;
    }
    
    public static void setPowered(final boolean powered, final Node screen) {
        // Acts only when the requested state differs from the current one.
        if (((isPowered(screen)) ? 1 : 0) != (powered ? 1 : 0)) {
            release(getPalette((Node) ((Node) screen.slots[9]).slots[4]));
            final Node view = (Node) screen.slots[10];
            view.states[10] = (short)(powered ? 0 : 1);
            view.states[7] = (short)(powered ? 1 : 0);
            CityRules.refresh(view);
            setActive2(powered, (Node) screen.slots[10]);
            reattachSoftKeys(screen);
        }
    }
    
    public static void removeListener(final Command command, final Node node) {
        // Nodes of any other type forward to slots[17] until one of type 39 is reached.
        if (node.kind != 39) {
            removeListener(command, (Node) node.slots[17]);
            return;
        }
        for (int i = 0; i < node.counters[0]; ++i) {
            if (command == ((Command[]) node.slots[0])[i]) {
                // The matched command is replaced by the last one and the last slot is cleared.
                // The loop then carries on from i+1, so the command moved into slot i is not
                // checked again.
                --node.counters[0];
                ((Command[]) node.slots[0])[i] = ((Command[]) node.slots[0])[node.counters[0]];
                ((Command[]) node.slots[0])[node.counters[0]] = null;
            }
        }
    }
    
    public static boolean canSpawn(final Block zone) {
        if (getStat((byte) 5, CityRules.getStats(CityRules.getCity())) > 0) {
            final Node task = CityRules.getTask(CityRules.getCity());
            final int spin = task.counters[2] % 3;
            final int factor = 3 - spin - 1;
            // spin runs 0..2, so factor runs 2..0. The zone count cap is 1 for kind 1 and 2 for
            // any other kind.
            if (10 - task.counters[1] + factor * 10 > 10 && zone.count < ((zone.kind != 1) ? 2 : 1)) {
                final int chance = (zone.kind != 1) ? 3 : 2;
                // The chance is a percentage: 2% for kind 1 and 3% for other kinds.
                if (randomRange((short)1, (short)100) <= chance) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private static void readContainer(final Node source, final Node dest) {
        readBaseFields(source, dest);
        dest.states[5] = CityRules.readShort(source);
        dest.states[6] = CityRules.readShort(source);
        dest.states[3] = (short)((readBoolean(source)) ? 1 : 0);
        dest.states[4] = CityRules.readByte(source);
        for (int count = CityRules.readShort(source), i = 0; i < count; ++i) {
            addChild(dest, (Node) CityRules.readObject((byte) -58, true, false, source));
        }
    }
    
    public static void releaseAll2(final Node node) {
        resetState(node);
        if ((Node) node.slots[20] != null) {
            addChild(null, (Node) node.slots[20]);
            node.slots[20] = null;
        }
        node.slots[21] = (node.slots[19] = (node.slots[22] = (node.slots[23] = null)));
        releaseAll((Node) node.slots[16]);
        releaseAll((Node) node.slots[17]);
        releaseAll((Node) node.slots[18]);
        node.slots[18] = (node.slots[17] = (node.slots[16] = null));
    }
    
    public static void initCache(final Node box) {
        CityRules.prepareList(box);
        final Node parent = (Node) ((Node) box.slots[7]).slots[0];
        parent.counters[1] = 0;
        box.slots[8] = (Node) CityRules.getItem(-1, parent);
        setOwner((Node) CityRules.getItem(-1, parent), (Node) box.slots[14]);
        setPrev((Node) box.slots[8], (Node) box.slots[9]);
    }
    
    public static void reset(final Node node) {
        // counters[3] is adjusted only when count was set and parent.counters[0] is 0.
        if (node.flag != 0) {
            final Node parent = (Node) ((Node) CityRules.getRoot().slots[10]).slots[7];
            if (parent.counters[0] == 0) {
                final int adjusted = CityRules.adjust(node.counters[3], parent);
                node.counters[3] = adjusted;
            }
            node.flag = 0;
        }
        node.counters[1] = 0;
        releaseSlots((Node) node.slots[0]);
    }
    
    public static void setActive2(final boolean powered, final Node view) {
        if (!powered && CityRules.isPaused(CityRules.getTask(CityRules.getCity()))) {
            if ((Node) ((Node) view.slots[5]).slots[11] != null) {
                CityRules.hide((Node) ((Node) view.slots[5]).slots[11]);
            }
        }
        else if ((Node) ((Node) view.slots[5]).slots[11] != null) {
            CityRules.show((Node) ((Node) view.slots[5]).slots[11]);
        }
    }
    
    private static void readBaseFields(final Node source, final Node dest) {
        dest.states[0] = CityRules.readShort(source);
        dest.states[1] = CityRules.readShort(source);
        dest.states[2] = CityRules.readShort(source);
        dest.active = CityRules.readShort(source);
        // Only bit 0 of the flag byte is kept.
        dest.flag = (short)(((CityRules.readByte(source) & 0x1) != 0x0) ? 1 : 0);
    }
    
    public static void openResource(final int index, final Node file) {
        if (file.counters[3] > 0) {
            // Every chunk before the last has length counters[3], and the last gets the remainder of
            // the total counters[1]. For example, a total of 250 with chunks of 100 gives lengths 100,
            // 100 and 50.
            final int fullChunks = file.counters[1] / file.counters[3];
            file.counters[4] = ((index < fullChunks) ? file.counters[3] : (file.counters[1] - fullChunks * file.counters[3]));
        }
        file.counters[2] = 0;
        final String url = CityRules.toAsciiString(appendedTo(new Resource(index, 0), (Resource) file.slots[1]));
        final InputStream stream;
        // A resource that is not found leaves the stream slot null rather than throwing.
        if ((stream = System.out.getClass().getResourceAsStream(url)) == null) {
            file.slots[2] = null;
        }
        else {
            file.slots[2] = stream;
        }
    }
    
    public static void closeSound(final Node node) {
        switch (node.kind) {
            case 153: {
                if ((Node) node.slots[6] != null) {
                    CityRules.bind((Node) null, (Node) node.slots[6]);
                    node.slots[6] = null;
                    break;
                }
                break;
            }
            case 126: {
                if ((Node) node.slots[29] != null) {
                    CityRules.bind((Node) null, (Node) node.slots[29]);
                    node.slots[29] = null;
                    break;
                }
                break;
            }
            default: {
                if ((Node) node.slots[18] != null) {
                    CityRules.bind((Node) null, (Node) node.slots[18]);
                    node.slots[18] = null;
                    break;
                }
                break;
            }
        }
    }
    
    public static void setMimeType(final Node source, final Config sound) {
        String name = "Undefined";
        switch (CityRules.readByte(source)) {
            case 0: {
                name = "audio/x-wav";
                break;
            }
            case 1: {
                name = "audio/midi";
                break;
            }
            case 8: {
                name = "audio/mpeg";
                break;
            }
            case 7: {
                name = "text/x-imelody";
                break;
            }
            case 6: {
                name = "application/x-smaf";
                break;
            }
            case 10: {
                name = "audio/amr";
                break;
            }
            case 3: {
                name = "audio/vnd.qcelp";
                break;
            }
            case 5: {
                name = "audio/x-tone-seq";
                break;
            }
            case 2:
			case 9:
            case 11:
			case 12: {
                name = "Undefined";
                break;
            }
            case 4: {
                name = "audio/aac";
                break;
            }
        }
        sound.node = new Node(16);
        sound.node.slots[1] = name;
        prepareSound(source, sound.node);
    }
    
    public static int getLevel(final byte feature, final int index, final Node stack) {
        final Node progress = CityRules.getProgress(CityRules.getCity());
        if ((Node) stack.slots[2] != null && index == CityRules.getIndex((Node) stack.slots[2]) && !((boolean[]) progress.slots[0])[unlockFlagIndex(index, progress)]) {
            return getStat(feature, (Node) stack.slots[2]);
        }
        return getStat(feature, ((Node[]) stack.slots[3])[index]);
    }
    
    public static boolean isSelected(final Node entry) {
        switch (entry.kind) {
            case 134: {
                return isSelected((Node) entry.slots[14]);
            }
            case 61: {
                return isHeld(entry) && ((Node) CityRules.getItem(0, (Node) ((Node) entry.slots[0]).slots[0])).getOwner() == CityRules.getRoot();
            }
            default: {
                return entry.flag != 0;
            }
        }
    }
    
    public static void addEntry(final int value, final Node city) {
        final Node data = (Node) ((Node) city.slots[3]).slots[4];
        // Values with bit 24 set are also counted in counters[0]. Every value is appended at counters[1],
        // and there is no bounds check.
        if ((value & 0x1000000) != 0x0) {
            ++data.counters[0];
        }
        ((int[]) data.slots[0])[data.counters[1]++] = value;
    }
    
    public static void setEnabled(final boolean enabled, final Node node) {
        // states[7] holds the enabled state as 0 or 1. Disabling first stops playback, which sends
        // event -125, and then clears the state.
        if ((enabled ? 1 : 0) != node.states[7]) {
            if (!enabled) {
                if (node.states[8] != 0) {
                    CityRules.setPlaying(false, node);
                    CityRules.sendMessage(node, -125, 3, node);
                }
                CityRules.setState(false, false, node);
            }
            node.states[7] = (short)(enabled ? 1 : 0);
            CityRules.sendMessage(node, -126, (enabled ? 1 : 0), node);
            if (node.states[7] == 0 && isPlaying(node)) {
                stopSound(node);
            }
        }
    }
    
    public static void resetAll(final Node node) {
        // The root (a choice made on the language menu or the site map) drops the key it held.
        if (node.kind == 50) {
            node.counters[1] = 0;
            return;
        }
        releaseSlots(node);
        node.counters[11] = 0;
        removeMatching((short) 0, (short) 0, (Node) node.slots[23]);
        ((Node) node.slots[23]).states[3] = 0;
        removeMatching((short) 0, (short) 0, (Node) node.slots[22]);
        ((Node) node.slots[22]).states[3] = 0;
    }
    
    // Draws a region of the target at (x, y), cut to the source's clip rectangle unless clipping is off.
    public static void drawClipped(final Surface target, final short x, final short y, final short srcX, final short srcY, final short width, final short height, final Surface source) {
        final short dx = (short)(x + source.offsetX);
        final short dy = (short)(y + source.offsetY);
        short sx = dx;
        short sy = dy;
        short clippedWidth = width;
        short clippedHeight = height;
        if (!source.clipDisabled) {
            final short clipLeft = source.clipX;
            final short clipTop = source.clipY;
            // Both clip edges are found as right and bottom limits. The drawn rectangle is cut to
            // their overlap.
            final int clipRight = clipLeft + source.clipWidth;
            int right = dx + width;
            final int clipBottom = clipTop + source.clipHeight;
            int bottom = dy + height;
            if (clipLeft > dx) {
                sx = clipLeft;
            }
            if (clipTop > dy) {
                sy = clipTop;
            }
            if (clipRight < right) {
                right = clipRight;
            }
            if (clipBottom < bottom) {
                bottom = clipBottom;
            }
            clippedWidth = (short)(right - sx);
            clippedHeight = (short)(bottom - sy);
        }
        // A region that is fully clipped has a width or height of 0 or less, and nothing is drawn.
        if (clippedWidth > 0 && clippedHeight > 0) {
            // The source offset grows by the same amount the start was pushed in by clipping, so
            // the visible part stays aligned.
            source.drawRegion(target, sx, sy, srcX + (sx - dx), srcY + (sy - dy), clippedWidth, clippedHeight, (byte)0);
        }
    }
    
    private static void initView(final Node node) {
        CityRules.prepareView(node);
        node.slots[8] = (Node) CityRules.getItem(-1, (Node) node.slots[4]);
        // slots[9] is an optional part (prepareView tests it too): a screen without one has
        // nothing to hang on its vertical list.
        if (((Node) node.slots[8]).states[7] != 0 && (Node) node.slots[9] != null) {
            ((Node) node.slots[9]).slots[1] = (Node) node.slots[8];
        }
    }
    
    public static boolean canPlace(final Cell entry, final Node node) {
        if (node.kind != 164) {
            return canPlace(entry, (Node) node.slots[6]);
        }
        final byte kind = getKind(entry);
        final short x = entry.x;
        final short y = entry.y;
        boolean available;
        if (available = isAvailable(entry)) {
            final Node trial = new Node(13);
            collectKinds(trial, (byte)5, false, false, true, kind, x, y, node);
            // The cell can be placed only if the trial effect recorded no conflicts in counters[1].
            available = (trial.counters[1] == 0);
        }
        return available;
    }
    
    public static void stopPlayback(final Node node) {
        // A non-zero count is cleared first and returns. Only a later call restores the index
        // saved in counters[3].
        if (node.flag != 0) {
            node.flag = 0;
            return;
        }
        if (node.counters[3] != 0) {
            CityRules.setVisible(false, (Node) ((Node) CityRules.getRoot().slots[10]).slots[6]);
            final int savedIndex = node.counters[3];
            node.counters[3] = 0;
            releaseSlots((Node) node.slots[1]);
            restore(savedIndex, node);
        }
    }
    
    public static void initLayer(final int count, final int trigger, final int speed, final int style, final int value, final Node node) {
        fillArea(count, trigger, node);
        node.slots[11] = new Node(false, true);
        node.counters[9] = count;
        node.counters[10] = speed;
        node.counters[7] = style;
        node.counters[8] = value;
        addMember((Node) node.slots[11], node);
        // A second layer node is created only when count is not 5.
        if (node.counters[9] != 5) {
            node.slots[10] = new Node(false, 118);
            addMember((Node) node.slots[10], node);
        }
    }
    
    public static Cell findItem(final int x, final int y, final Node map) {
        ListNode slot = (ListNode) ((Node) map.slots[8]).slots[0];
        while (slot != null) {
            final Cell cell = slot.cell;
            if (CityRules.isAt(x, y, cell)) {
                return cell;
            }
            slot = slot.next;
        }
        return null;
    }
    
    public static void attachChild(final Node child, final Node parent) {
        switch (parent.kind) {
            case 150: {
                parent.slots[6] = child;
                break;
            }
            case 110: {
                parent.slots[10] = child;
                break;
            }
            case 185: {
                parent.slots[1] = child;
                break;
            }
            case 18: {
                attachChild(child, (Node) parent.slots[0]);
                attachChild(child, (Node) parent.slots[1]);
                break;
            }
            default: {
                parent.slots[3] = child;
                break;
            }
        }
    }
    
    // Resolves the locale once: the Force-Locale property first, then the device locale.
    public static short getLocale() {
        // A non-zero locale is cached. 0 means it has not been resolved yet.
        if (CityRules.locale != 0) {
            return CityRules.locale;
        }
        final Resource forced = new Resource(CityRules.getAppProperty(toBytes("Force-Locale")), 0);
        // 2 is final at once. 1 means the forced value was not recognised, so the device's
        // microedition.locale is tried next.
        if ((CityRules.locale = CityRules.parseLocale(forced)) == 2) {
            return CityRules.locale;
        }
        if (CityRules.locale == 1) {
            String deviceLocale = "NULL";
            try {
                // The property can be missing or throw. Both cases fall back to the text "NULL" so
                // that parsing always gets input.
                deviceLocale = System.getProperty("microedition.locale");
            }
            catch (Exception ex) {}
            if (deviceLocale == null) {
                deviceLocale = "NULL";
            }
            CityRules.locale = CityRules.parseLocale(toBytes(deviceLocale));
        }
        CityRules.locale = normalizeLocale(CityRules.locale);
        if (CityRules.locale == 1) {
            // If the forced value starts with "auto-", the part after that prefix is parsed
            // instead.
            final Resource prefix = sliceBytes(0, 5, forced);
            if (CityRules.textEquals(toBytes("auto-"), prefix)) {
                CityRules.locale = normalizeLocale(CityRules.parseLocale(sliceBytes(5, -1, forced)));
            }
        }
        // An unresolved value defaults to 2, so the cache is never left at 1.
        if (CityRules.locale == 1) {
            CityRules.locale = 2;
        }
        return CityRules.locale;
    }
    
    // Stores the key at index and packs the values as bytes or shorts after the key table.
    public static void storeValue(final int index, final short value, final int[] values, final short[] table) {
        table[7 + index] = value;
        for (int i = 0; i < table[1]; ++i) {
            // A negative shift count in table[3] is masked to its low five bits by Java, so
            // -table[3] acts as a right shift by table[3] only for values 0..31. Note that this
            // rewrites the caller's array.
            values[i] >>= -table[3];
        }
        // Packed values begin right after the 7 header shorts and the table[0] keys.
        final int base = 7 + table[0];
        // table[2] is the byte width of each value and table[1] is the number of values per key.
        // For example, table[2]=1 and table[1]=3 puts index 2 at byte 6.
        int cursor = index * (table[2] * table[1]);
        if (table[2] > 1) {
            // For two-byte values the byte cursor becomes a short index. For one-byte values it
            // stays a byte cursor and is halved at each write below.
            cursor = base + (cursor >> 1);
        }
        for (int j = 0; j < table[1]; ++j) {
            final int current = values[j];
            if (table[2] == 2) {
                table[cursor] = (short)current;
            }
            else {
                // Two bytes share each short. An even cursor writes the high byte and an odd
                // cursor writes the low byte, and the other byte of the short is kept.
                table[base + (cursor >> 1)] = (short)((table[base + (cursor >> 1)] & 255 << ((cursor & 0x1) << 3)) | (current & 0xFF) << ((~cursor & 0x1) << 3));
            }
            ++cursor;
        }
    }
    
    public static void resizeArray(final int size, final Node node) {
        node.counters[0] = size;
        final Node[] arr = new Node[node.counters[0]];
        // Copies min(new size, counters[1]) entries, so both shrinking and growing keep the entries at
        // the front.
        for (int i = 0; i < ((node.counters[0] < node.counters[1]) ? node.counters[0] : node.counters[1]); ++i) {
            arr[i] = ((Node[]) node.slots[4])[i];
        }
        node.slots[4] = arr;
    }


    public static void updateSlots(int slot, Node node) {
        // Each slot uses three consecutive entries starting at 4; findIndex falls back to 0, so an
        // unmatched slot reuses the first group.
        int base = 4 + 3 * CityRules.findIndex(slot, node);
        CityRules.setText((Resource)CityRules.getEntry(base, (Node)node.slots[4]), (Node)node.slots[6]);
        int second = base + 1;
        // Kind 6 takes its second source from the third entry of the group instead of the second.
        if (node.kind == 6) {
            second = base + 2;
        }
        CityRules.setText((Resource)CityRules.getEntry(second, (Node)node.slots[4]), (Node)node.slots[5]);
    }

    public static int computeRate(Viewport viewport) {
        int type = viewport.type;
        if (type != 2) {
            if (type == 0) {
                return 116;
            }
            return 142;
        }
        if (viewport.target == null) {
            return 142;
        }
        // Mode 2 with a source uses the source's value; mode 0 gives 116 and all others 142.
        return CityRules.kindOf(viewport.target);
    }

    public static void removeItem(Cell cell, Node node) {
        for (int i = 0; i < node.flag; ++i) {
            // Unordered removal: the last live entry is moved into the freed position and the old
            // last position is nulled, so order is not kept.
            if (((Cell[])node.slots[1])[i] != cell) continue;
            --node.flag;
            ((Cell[])node.slots[1])[i] = ((Cell[])node.slots[1])[node.flag];
            ((Cell[])node.slots[1])[node.flag] = null;
            // Only the first match is removed; a cell that appears more than once keeps its other
            // copies, and a cell that is absent leaves the array unchanged.
            return;
        }
    }

    private static void insertSorted(Cell cell, Node node) {
        ListNode previous = null;
        ListNode current = (ListNode)node.slots[0];
        // Sort key is twice (col + row - category); entries with an equal key keep insertion order
        // because the scan only stops on a strictly larger key.
        int key = 2 * (cell.x + cell.y - CityRules.getSize(cell));
        // stop at the first entry whose sort key is larger than the new one
        for (; current != null; current = current.next) {
            Cell other = current.cell;
            if (key < 2 * (other.x + other.y - CityRules.getSize(other))) break;
            previous = current;
        }
        ListNode inserted = new ListNode(cell, current);
        // No predecessor means the new entry belongs at the head, including when the list was
        // empty.
        if (previous == null) {
            node.slots[0] = inserted;
            return;
        }
        previous.next = inserted;
    }

    public static void refreshView(Node owner, Node panel) {
        CityRules.setActive(false, panel);
        CityRules.setStateValues(CityRules.getRectWidth((Node)panel.slots[8]), CityRules.getHeight((Node)panel.slots[8]), panel);
        CityRules.centerIn((short)0, (short)0, CityRules.getRectWidth(owner), CityRules.getHeight(owner), panel);
        CityRules.setContainer(panel, (Node)panel.slots[8]);
        CityRules.setContainer(owner, panel);
        for (int i = 0; i < panel.counters[0]; ++i) {
            ((Node[])panel.slots[6])[i].execute();
        }
    }

    public static int getOpcodeValue(Item item) {
        switch (item.kind) {
            case 13: {
                return CityRules.getStoredValue(CityRules.getActiveSession());
            }
            case 28: {
                return CityRules.getStoredValue(CityRules.getSession());
            }
            case 0: {
                return CityRules.getCode(CityRules.getActiveSession());
            }
            case 19: {
                return CityRules.getCode(CityRules.getSession());
            }
            case 11: 
            case 29: 
            case 27: 
            case 1: 
            case 2: 
            case 3: 
            case 7: 
                {
                    return CityRules.getEraClass(CityRules.getEntry());
                }
            case 30: {
                return CityRules.containsByte(27, CityRules.getEntry());
            }
        }
        // Opcodes not listed return -1.
        return -1;
    }

    public static void release(Node node) {
        for (int i = 0; i < node.counters[0]; ++i) {
            ((Node[])node.slots[6])[i].dispose();
        }
        // The target is detached and cleared before the node itself so nothing still points at
        // released data.
        if ((Node)node.slots[8] != null) {
            CityRules.setContainer(null, (Node)node.slots[8]);
            node.slots[8] = null;
        }
        CityRules.setContainer(null, node);
        // Slot 7's buffer is released and the slot nulled so a second release does not free it
        // again.
        CityRules.releaseBuffer((Node)node.slots[7]);
        node.slots[7] = null;
        node.slots[5] = null;
    }

    public static short readShortValue(Node node) {
        byte first = CityRules.readByte(node);
        // Arithmetic shift, so a first byte with its top bit set yields a negative start value
        // before any continuation bits are merged.
        int value = first >> 1;
        // variable-length value: the low bit of each byte flags a following byte
        if ((first & 1) != 0) {
            byte second = CityRules.readByte(node);
            // The second byte supplies bits 7 and up while the first byte keeps bits 0-6; example:
            // bytes 0x05 then 0x04 give 2 from the first and 0x04<<6 = 0x100, so 0x102.
            value = second << 6 & ~0x7F | value & 0x7F;
            if ((second & 1) != 0) {
                // A third byte is read only when the second byte's low bit is set; its bits land
                // from bit 14 upward, and the result is truncated to a short on return.
                value = CityRules.readByte(node) << 13 & ~0x3FFF | value & 0x3FFF;
            }
        }
        return (short)value;
    }

    public static void linkNode(Node node, Node list) {
        // An empty list makes the node both head and tail; otherwise the node points back to the
        // previous tail and becomes the new tail.
        if ((Node)list.slots[0] == null) {
            list.slots[0] = node;
            list.slots[1] = node;
        } else {
            node.slots[0] = (Node)list.slots[1];
            list.slots[1] = node;
        }
        // The count is incremented in both branches.
        list.counters[0] = list.counters[0] + 1;
    }

    public static void initNodeArrays(boolean enabled, Node node) {
        node.slots[1] = null;
        node.slots[4] = null;
        node.slots[0] = null;
        node.slots[3] = null;
        node.slots[1] = new Node[2];
        node.slots[4] = new Node[2];
        node.slots[0] = new Node[2];
        node.slots[3] = new Node[2];
        node.flag = (short)(enabled ? 1 : 0);
    }

    public static void resetSlots(Node node) {
        Node node2 = (Node)((Node)CityRules.getRoot().slots[10]).slots[9];
        CityRules.refreshSource(node2);
        CityRules.getStats(node2);
        CityRules.setOwner(null, node2);
        CityRules.setPrev(null, node2);
        CityRules.clearNodes((Node[])node.slots[1], 4, node);
    }

    public static boolean isAffordable(byte type, Node node) {
        // An active flag 20 makes every cost affordable.
        if (((Flag[])((Node)CityRules.getRoot().slots[10]).slots[10])[20].active) {
            return true;
        }
        if (CityRules.getRequiredLevel(type, (Node)node.slots[0]) > CityRules.getCurrentLimit(CityRules.getCurrentView())) {
            return false;
        }
        return true;
    }

    public static void refreshTarget(Node node) {
        CityRules.refreshLinks(node);
        if (!CityRules.isActivated((Node)((Node)CityRules.getRoot().slots[10]).slots[13])) {
            int index = CityRules.findIndexOf((Node)node.slots[8], -20);
            if (index >= 0) {
                CityRules.removeChildAt((Node)node.slots[8], index);
            }
        }
        CityRules.setValue((Node)node.slots[8], 0, node.counters[6]);
    }

    public static void advanceCycle(Node node) {
        // Cycles through 0..3, wrapping from 3 back to 0.
        node.counters[6] = node.counters[6] + 1;
        if (node.counters[6] > 3) {
            node.counters[6] = 0;
        }
        // The item update runs before the neighbour links are rebuilt, and the slot layout before
        // the second rebuild.
        CityRules.updateItem(node.counters[6], node);
        CityRules.linkNeighbours(CityRules.getRoot());
        CityRules.updateSlots(node.counters[6], node);
        CityRules.linkNeighbours((Node)node.slots[8]);
    }

    public static void updateState(Node node) {
        // Groups 0-2, 3-5 and 6-8 map to base levels 0, 1 and 2, plus one when all flags of the
        // group are set; other groups leave the value untouched.
        boolean groupComplete = CityRules.allFlagsSetForGroup(CityRules.getParentWidth(node), node);
        switch (CityRules.getParentWidth(node)) {
            case 0: 
            case 1: 
            case 2: {
                if (groupComplete) {
                    node.counters[0] = 1;
                    return;
                }
                node.counters[0] = 0;
                return;
            }
            case 3: 
            case 4: 
            case 5: {
                if (groupComplete) {
                    node.counters[0] = 2;
                    return;
                }
                node.counters[0] = 1;
                return;
            }
            case 6: 
            case 7: 
            case 8: {
                if (groupComplete) {
                    node.counters[0] = 3;
                    return;
                }
                node.counters[0] = 2;
                return;
            }
        }
    }

    public static void bindChild(Node node) {
        node.slots[3] = CityRules.lookupSlot(node.counters[2]);
        node.slots[4] = (Node)((Node)node.slots[3]).slots[0];
        for (int i = 0; i < node.counters[0]; ++i) {
            ((Node[])node.slots[2])[i].refresh();
        }
    }

    public static boolean canBuild(Node node) {
        if (CityRules.isFlagFive(node)) {
            return false;
        }
        if (CityRules.isFlagSix(CityRules.getEntry())) {
            return false;
        }
        if (CityRules.mapFaceIndex((Item)CityRules.getTask(CityRules.getCity()).slots[3]) != 0) {
            return false;
        }
        if (!CityRules.hasNoTaskQueued(CityRules.getTask(CityRules.getCity()))) {
            return false;
        }
        return true;
    }

    public static void fillRegion(int x, int y, int size, boolean set, Node node) {
        int left = x - size + 1;
        int top = y - size + 1;
        // The square has side size and ends at (x, y): with size = 3 and corner (10, 5) it covers
        // columns 8..10 and rows 3..5.
        for (y = top; y <= top + size - 1; ++y) {
            for (x = left; x <= left + size - 1; ++x) {
                // The bitmap is indexed as x + y * 141, so rows are 141 cells wide.
                CityRules.setBit(x + y * 141, set, (int[])node.slots[3]);
            }
        }
        // Marks the region as changed after the fill.
        node.flag = 1;
    }

    public static Cell createEntry(byte kind, int x, int y, boolean track, Node map) {
        Cell cell = new Cell((Node)map.slots[1], kind, x, y, 2);
        if (track) {
            Node cells = (Node)map.slots[2];
            if (cells.kind != 42) {
                CityRules.addToDrawList(cell, cells);
            } else {
                CityRules.addToBucket(cell, cells);
            }
        }
        CityRules.updateArea(cell, true, map);
        return cell;
    }

    public static boolean isActive(Node node) {
        if (node.kind == 176) {
            // Type 176 is active with a non-zero counter or a zero second int; other types read
            // the first short while holding the lock.
            if (node.active != 0 || node.counters[1] == 0) {
                return true;
            }
            return false;
        }
        // Lock is taken before reading the short and released right after, so the read is not
        // split by another holder.
        CityRules.acquireLock();
        short s = node.states[0];
        CityRules.releaseLock();
        if (s != 0) {
            return true;
        }
        return false;
    }

    public static void initChildren(int style, int resourceId, Node node) {
        node.slots[2] = new Node[16];
        node.counters[2] = resourceId;
        node.counters[5] = 0;
        node.slots[6] = new Node(19);
        node.slots[5] = new Node(19);
        node.counters[1] = style;
        node.counters[4] = 0;
        node.counters[3] = 0;
    }

    public static void clearAll(Node node) {
        CityRules.release(node);
        // Slot 13 is cleared with its buffer in slot 11, and slot 12 with slot 10.
        if ((Node)node.slots[11] != null) {
            node.slots[13] = null;
            CityRules.releaseBuffer((Node)node.slots[11]);
            node.slots[11] = null;
        }
        if ((Node)node.slots[10] != null) {
            node.slots[12] = null;
            CityRules.releaseBuffer((Node)node.slots[10]);
            node.slots[10] = null;
        }
    }

    public static short getContentY(Node node) {
        switch (node.kind) {
            case 22: {
                return CityRules.getScrollOffset((Node)node.slots[6]);
            }
            case 63: {
                return node.states[1];
            }
        }
        return CityRules.getY(CityRules.getChild(0, (Node)node.slots[5]));
    }

    public static void relinkHead(Node node) {
        Node list = (Node)node.slots[1];
        // Only moves the node when the list has more than one entry; bounds are recomputed either
        // way.
        if ((Node)list.slots[2] != (Node)list.slots[3]) {
            CityRules.unlinkNode(node, list);
            node.slots[0] = (Node)list.slots[3];
            list.slots[3] = node;
        }
        CityRules.computeBounds(node);
    }

    public static void adjustStat(byte stat, int delta, Node node) {
        // Same delegation as adjustValue: only a type 155 node stores the change.
        if (node.kind != 155) {
            CityRules.adjustStat(stat, delta, CityRules.getParentNode(node));
            return;
        }
        Node entry = (Node)node.slots[3];
        CityRules.setValueAt(stat, ((int[][])entry.slots[3])[stat][0] + delta, entry);
    }

    public static int getEffectiveLevel(Palette palette) {
        if (palette.override != 0) {
            return palette.level;
        }
        boolean bl = 1 == palette.mode;
        if (!bl && CityRules.hasValidBuilding(palette)) {
            return palette.building.level;
        }
        return palette.level;
    }

    public static void resetLists(Node node) {
        node.flag = 0;
        CityRules.pushFront(((Node[])node.slots[4])[0]);
        CityRules.rewindFrame(((Node[])node.slots[4])[0]);
        if ((Node)node.slots[5] != null) {
            CityRules.pushFront(((Node[])node.slots[3])[0]);
            CityRules.rewindFrame(((Node[])node.slots[3])[0]);
        }
    }

    public static int getCostForOpcode(Item item) {
        switch (item.kind) {
            case 13: {
                return CityRules.costOf(CityRules.getActiveSession());
            }
            case 28: {
                return CityRules.costOf(CityRules.getSession());
            }
            case 19: {
                return CityRules.costOf(CityRules.getSession());
            }
            case 0: {
                return CityRules.costOf(CityRules.getActiveSession());
            }
            case 11: 
            case 29: 
            case 30: 
            case 1: 
            case 2: 
            case 3: 
            case 7: {
                return CityRules.computeOwnerCost(CityRules.getEntry());
            }
            case 27: {
                return CityRules.computeOwnerCost((Node)CityRules.getTask(CityRules.getCity()).slots[0]);
            }
        }
        // Unlisted opcodes return 225.
        return 225;
    }

    public static void addMember(Node child, Node parent) {
        switch (parent.kind) {
            case 7: 
            case 41: 
            case 56: 
            case 90: 
            case 100: 
            case 103: 
            case 119: 
            case 126: 
            case 128: 
            case 132: 
            case 149: 
            case 157: 
            case 181: {
                ((Node[])parent.slots[6])[parent.counters[0]++] = child;
                return;
            }
        }
        ((Node[])parent.slots[2])[parent.counters[0]++] = child;
    }

    private static void readHeader(Node source, Node target) {
        CityRules.readBaseFields(source, target);
        target.slots[2] = (Surface)CityRules.readObject((byte)-21, true, false, source);
        byte flags = CityRules.readByte(source);
        // Bit 0 and bit 1 of the flag byte are stored as 0/1 shorts used by loadSprite.
        target.states[3] = (short)((flags & 1) != 0 ? 1 : 0);
        target.states[4] = (short)((flags & 2) != 0 ? 1 : 0);
    }

    public static boolean overlapsRect(Surface table, int frame, Node node, int x, int y) {
        int left = x + CityRules.getTileX(frame, table);
        int top = y + CityRules.getTileY(frame, table);
        // Each rect uses 8 ints; offsets 2 and 3 hold width and height, so the far edges are
        // inclusive.
        int right = left + table.frames[(frame << 3) + 2] - 1;
        int bottom = top + table.frames[(frame << 3) + 3] - 1;
        // Inclusive bounds on both sides: rectangles that only share an edge still count as
        // overlapping.
        if (left <= CityRules.getRight(node) && top <= CityRules.getBottom(node) && right >= CityRules.getX(node) && bottom >= CityRules.getY(node)) {
            return true;
        }
        return false;
    }

    public static void checkTrigger(Node node) {
        if (node.kind != 50) {
            return;
        }
        CityRules.setEventId(-46, (Action)((Node)node.slots[10]).slots[11]);
        // Quitting saves the game.
        CityRules.saveGame((Node[])((Node)CityRules.getRoot().slots[10]).slots[3]);
    }

    public static int computeScore(Node node) {
        // Score starts at 300 minus the count and then drops by 3 minus the second count.
        int score = 300 - CityRules.getCount(node);
        CityRules.attachView((Condition)node.slots[4], node, (Node)node.slots[0]);
        return score - (3 - CityRules.getCount((Node)node.slots[0], node));
    }

    public static boolean allDone(Node node) {
        switch (node.kind) {
            case 7: 
            case 41: 
            case 100: 
            case 103: 
            case 126: 
            case 128: 
            case 149: {
                return true;
            }
            case 56: 
            case 90: 
            case 119: 
            case 132: 
            case 157: 
            case 181: {
                if (CityRules.isReady((Node)node.slots[9])) {
                    return true;
                }
                return false;
            }
        }
        boolean allReady = true;
        for (int i = 0; i < node.counters[0]; ++i) {
            // Every child is checked even after one fails; the result is true only if all are
            // ready, and true when there are none.
            allReady = CityRules.isReady(((Node[])node.slots[2])[i]) && allReady;
        }
        return allReady;
    }

    public static void storeSlot(byte code, Node node) {
        if (node.kind != 110) {
            int type = CityRules.getEraClass(CityRules.getParentNode(CityRules.getCity()));
            int offset = CityRules.offsetFor(type, code);
            int id = CityRules.getMappedValue(type, code);
            ((Node[])node.slots[24])[offset] = CityRules.lookupSlot(id);
            return;
        }
        int type = CityRules.getEraClass((Node)node.slots[6]);
        int offset = CityRules.offsetFor(type, code);
        int id = CityRules.getMappedValue(type, code);
        ((Node[])node.slots[5])[offset] = CityRules.lookupSlot(id);
    }

    public static int getMaskForOpcode(Item item) {
        switch (item.kind) {
            case 13: {
                return CityRules.costOf(CityRules.getActiveSession());
            }
            case 28: {
                return CityRules.costOf(CityRules.getSession());
            }
            case 19: {
                return CityRules.costOf(CityRules.getSession());
            }
            case 0: {
                return CityRules.costOf(CityRules.getActiveSession());
            }
            case 11: 
            case 29: 
            case 1: 
            case 2: 
            case 3: 
            case 7: {
                return -2139422553;
            }
            case 27: {
                return -2137784143;
            }
            case 30: {
                int type = CityRules.getEraClass(CityRules.getParentNode(CityRules.getCity()));
                return type == 0 ? -2140078060 : (type == 2 ? -2139750378 : -2139914219);
            }
        }
        return 225;
    }

    public static boolean isReady(Node node) {
        // Values 1, 3 and 4 count as ready without consulting the marker check.
        boolean bl = (byte)node.flag == 3 || (byte)node.flag == 1;
        if (bl || (byte)node.flag == 4 || CityRules.isNotMarker(node)) {
            return true;
        }
        return false;
    }

    public static void stepCounter(boolean extraStep, Node node) {
        short y = CityRules.getContentY(node);
        // Only the remainder modulo 13 is applied; when the flag is set and y exceeds 13 a
        // further 13 is added, so a y of 27 gives 1 + 13 = 14.
        int step = y % 13;
        // A multiple of 13, including zero, applies no step.
        if (step != 0) {
            CityRules.moveSprite(0, step + (extraStep && y > 13 ? 13 : 0), node);
        }
    }

    public static Node applyFilter(byte group, byte kind, Node node) {
        Condition condition = (Condition)node.slots[8];
        condition.group = group;
        condition.kind = kind;
        CityRules.attachView((Condition)node.slots[8], node, (Node)node.slots[0]);
        return (Node)node.slots[0];
    }

    private static void readChild(Node source, Node target) {
        target.slots[0] = (Node)CityRules.readObject((byte)-1, true, false, source);
        int n2 = CityRules.readInt(source);
        target.counters[0] = n2;
        CityRules.setTrackEnabled(CityRules.readBoolean(source), target);
    }

    public static int popIndex(int index, IndexPool pool) {
        int item = pool.items[index];
        // Unordered removal: the last item fills the gap and the old last position is set to -1;
        // the pool must not be empty.
        pool.items[index] = pool.items[pool.size - 1];
        pool.items[pool.size - 1] = -1;
        --pool.size;
        return item;
    }

    private static void computeMetrics(Group group) {
        short tileX = group.building.x;
        short tileY = group.building.y;
        // Isometric projection: x = 8*tileX - 4*tileY and y = 2*tileX + 8*tileY plus offsets; tile
        // (2, 1) gives x 12 and y 12 before offsets.
        int x = tileX * 8 - tileY * 4 + CityRules.getDrawOffsetX(group);
        // Current, draw and last positions start equal so the first frame has no movement.
        group.screenX = x;
        group.drawX = x;
        group.lastX = x;
        int y = tileX * 2 + tileY * 8 + CityRules.getDrawOffsetY(group);
        group.screenY = y;
        group.drawY = y;
        group.lastY = y;
    }

    public static byte getTileByte(Node node) {
        byte[] bytes = (byte[])((Node)node.slots[0]).slots[0];
        int index = ((int[])node.slots[8])[(byte)node.states[2]];
        return bytes[index];
    }

    // linear congruential generator; the flag selects the 15-bit variant
    public static int nextRandom(boolean fifteenBit) {
        int seed = global.counters[0];
        int result;
        if (!fifteenBit) {
            int[] state = global.counters;
            // Long arithmetic keeps the full 64-bit product; the result is the high word with the
            // sign bit cleared, so it is never negative.
            long next = seed * 214013L + 2531011L;
            result = (int)(next >> 32) & Integer.MAX_VALUE;
            // Only the low 32 bits are stored back as the next state, so both variants advance the
            // same int state.
            state[0] = (int)next;
        } else {
            // Int arithmetic wraps silently; bits 16-30 of the new state give a value in 0..32767.
            int next = seed * 214013 + 2531011;
            result = next >> 16 & 0x7FFF;
            global.counters[0] = next;
        }
        return result;
    }

    public static byte findBestDirection(Node node) {
        Node entry = CityRules.getParentNode(CityRules.getCity());
        int count = 0;
        byte[] candidates = new byte[12];
        byte nearest = 6;
        for (int i = 0; i < 12; ++i) {
            byte distance = CityRules.getDistance((byte)i, entry);
            // Distances of 6 or more are ignored, and direction 11 is skipped once a candidate at
            // distance 2 or less has been found.
            if (distance >= 6 || distance > nearest || i == 11 && nearest <= 2) continue;
            // A strictly shorter distance discards all earlier candidates so only the nearest
            // directions remain tied.
            if (distance < nearest) {
                for (int j = 0; j < candidates.length; ++j) {
                    candidates[j] = -1;
                }
                count = 0;
                nearest = distance;
            }
            candidates[count++] = (byte)i;
        }
        byte direction = -1;
        // Returns -1 when no direction qualifies; otherwise picks one of the tied nearest
        // directions at random, with both range ends included.
        if (count > 0) {
            direction = candidates[CityRules.randomRange((short)0, (short)(count - 1))];
        }
        return direction;
    }

    public static void refreshCounter(byte type, boolean show, Node node) {
        if (show) {
            CityRules.loadSprite(CityRules.getRequiredLevel(type, CityRules.getStats(CityRules.getCity())) - CityRules.getViewLevel(CityRules.getCurrentView()) - 1, CityRules.getChild(0, (Node)node.slots[36]));
        }
        CityRules.setActive(show, (Node)node.slots[36]);
    }

    public static void unlinkNode(Node node, Node list) {
        Node after = (Node)node.slots[0];
        Node before = CityRules.getPreviousSibling(node, list);
        // With none after it the removed node was the last (slots[2]), so the one before it becomes
        // the last; with none before it, the one after it becomes the first (slots[3]).
        if (after == null) {
            list.slots[2] = before;
        }
        if (before != null) {
            before.slots[0] = after;
        } else {
            list.slots[3] = after;
        }
        node.slots[0] = null;
        CityRules.computeBounds(node);
    }

    public static void loadSprite(int frame, Node node) {
        Surface surface = (Surface)node.slots[3];
        if (surface != null) {
            // Frame index wraps to the frame count; a negative input stays negative after the
            // remainder.
            frame %= surface.frameCount();
            node.counters[0] = frame;
            short x = surface.getFrameX(frame);
            short y = surface.getFrameY(frame);
            // The flags read from the header put the node's width or height in place of the
            // frame's own x or y.
            if (node.states[3] != 0) {
                x = CityRules.getRectWidth(node);
            }
            if (node.states[4] != 0) {
                y = CityRules.getHeight(node);
            }
            CityRules.setPosition(x, y, node);
        }
    }

    public static void fillArea(int x, int y, Node node) {
        if (node.kind != 108) {
            CityRules.placeAt(x, y, CityRules.getPalette((Node)node.slots[1]));
            return;
        }
        CityRules.placeAt(x, y, CityRules.getPalette((Node)node.slots[4]));
    }

    public static void setViewAngle(byte by, Viewport viewport) {
        switch (by) {
            case 0: {
                // Angles use a 65536-step circle: 16384 is a quarter turn and 49152 three
                // quarters.
                viewport.angleX = 16384;
                return;
            }
            case 1: {
                viewport.angleY = 49152;
                return;
            }
            case 2: {
                viewport.angleX = 49152;
                return;
            }
            case 3: {
                viewport.angleY = 16384;
                return;
            }
        }
    }

    public static boolean rowsOverflow(Node node, int spacing) {
        int available = CityRules.getHeight(node) - 18;
        int count = node.counters[1];
        // Height of count rows plus count - 1 gaps is compared against the height minus an 18-pixel
        // margin; true means the rows do not fit.
        if ((count - 1) * spacing + count * CityRules.getHeight(CityRules.getItemAt(0, node)) > available) {
            return true;
        }
        return false;
    }

    public static int getMode(Node node) {
        int mode = 0;
        int level = CityRules.getViewLevel(node);
        switch (CityRules.getEraClass(CityRules.getParentNode(CityRules.getCity()))) {
            case 0: {
                mode = level == 0 ? 0 : (level == 3 ? 1 : 2);
                break;
            }
            case 1: {
                mode = level == 0 ? 0 : (level == 3 ? 1 : 2);
                break;
            }
            case 2: {
                mode = level == 0 ? 0 : (level == 3 ? 1 : 2);
                break;
            }
        }
        return mode;
    }

    public static int findIndex(int code, Node node) {
        for (int i = 0; i < 5; ++i) {
            if (code != CityRules.mapCode((byte)CityRules.getItemAt(i, (Node)node.slots[8]).states[10])) continue;
            return i;
        }
        // Returns 0 instead of -1 when nothing matches, so callers cannot tell a miss from a match
        // at the first position.
        return 0;
    }

    private static Node selectChild(byte kind, Node node) {
        ((Condition)node.slots[7]).kind = kind;
        CityRules.attachView((Condition)node.slots[7], node, (Node)node.slots[0]);
        return (Node)node.slots[0];
    }

    public static void resetNode(boolean bl, Node node) {
        // The flag has no effect: slot 2 is cleared in both branches.
        node.slots[0] = null;
        node.counters[0] = -1;
        if ((Node)node.slots[2] != null) {
            CityRules.releaseAll(node);
        }
        if (bl) {
            node.slots[2] = null;
            return;
        }
        node.slots[2] = null;
    }

    private static void computeLayout(Group group) {
        short tileX = group.building.targetX;
        short tileY = group.building.targetY;
        group.screenX = tileX * 8 - tileY * 4 + CityRules.getDrawOffsetX(group);
        group.screenY = tileX * 2 + tileY * 8 + CityRules.getDrawOffsetY(group);
    }

    public static void applyOffset(Node node) {
        int width = CityRules.measureText((Resource)node.slots[2], (Config)node.slots[3]);
        CityRules.setPosition((short)width, CityRules.getHeight(node), node);
    }

    public static void adjustValue(byte index, int delta, Node node) {
        // Non-155 nodes pass the change on to their active slot, recursing until a type 155 node
        // is reached.
        if (node.kind != 155) {
            CityRules.adjustValue(index, delta, CityRules.getParentNode(node));
            return;
        }
        int value = delta + ((int[])node.slots[10])[index];
        // Values are clamped to -100..100 after adding the change.
        if (value < -100) {
            value = -100;
        } else if (value > 100) {
            value = 100;
        }
        ((int[])node.slots[10])[index] = value;
    }

    public static int findIndexOf(Node node, int code) {
        int count = node.counters[1];
        for (int i = 0; i < count; ++i) {
            if ((byte)CityRules.getItemAt(i, node).states[10] != code) continue;
            return i;
        }
        // -1 signals no match; refreshTarget only removes a child when the result is non-negative.
        return -1;
    }

    private static boolean allChildrenValid(Node node) {
        for (int i = 0; i < node.counters[0]; ++i) {
            if (CityRules.isLoaded(((Node[])node.slots[6])[i])) continue;
            return false;
        }
        // All children must be valid and the node in slot 7 must be present and valid.
        if ((Node)node.slots[7] != null && CityRules.isLoaded((Node)node.slots[7])) {
            return true;
        }
        return false;
    }

    public static void clearTarget(Node node) {
        if ((Node)node.slots[8] != null) {
            // The target's third int is kept as the cycle index before the target is dropped.
            node.counters[6] = ((Node)node.slots[8]).counters[2];
            node.slots[8] = null;
        }
        CityRules.resetState(node);
    }

    public static int accumulateCost(byte type, Node node) {
        int total = 0;
        Node members = CityRules.selectChild(type, node);
        while (CityRules.hasMore(members)) {
            Cell cell = CityRules.nextItem(members);
            // Each member adds its level delta minus what it already cost.
            total += CityRules.getCellCapacity(cell.type, cell.level) - cell.cost;
        }
        return total;
    }

    public static int countMatches(Node node) {
        int matches = 0;
        if (CityRules.isNotMarker(node)) {
            Resource pool = CityRules.getIdPool(CityRules.getCity());
            int value = CityRules.getRequiredGood(node);
            int count = CityRules.getCapacity(node);
            for (int i = 0; i < count; ++i) {
                int found = CityRules.indexOf(value, pool);
                // Stops at the first value not found, returning the matches removed so far.
                if (found < 0) {
                    return matches;
                }
                ++matches;
                CityRules.removeValueAt(found, pool);
            }
        }
        return matches;
    }


    public static int getEntryValue(int index, Palette widget) {
        return ((Resource) CityRules.elementAt(0, (Node) widget.node.slots[0])).values[index];
    }

    private static int computePercent(Node entity) {
        int percent = 100;
        if ((byte) entity.flag != 4 && (byte) entity.flag != 5) {
            // States 4 and 5 always report 100. Otherwise the result is the city stat times 100
            // over capacity, so a zero capacity throws, and the value can exceed 100.
            percent = CityRules.getStats(CityRules.getCity()).counters[2] * 100 / CityRules.getCapacity(entity);
        }
        return percent;
    }

    private static boolean allChildrenReady(Node entity) {
        Node head = (Node) entity.slots[3];
        boolean ready;
        // A missing or not-ready head makes the result false without checking the children.
        if (head != null && isReady(head)) {
            ready = true;
        } else {
            ready = false;
        }
        // entity.counters[0] is the number of used slots in the slots[2] array.
        for (int index = 0; index < entity.counters[0] && ready; index++) {
            if (!isReady(((Node[]) entity.slots[2])[index])) {
                return false;
            }
        }
        return ready;
    }

    private static void replaceChild(int kind, int variant, Node entity) {
        // Any existing child is disposed before the slot is replaced, so at most one child is
        // held.
        if ((Node) entity.slots[2] != null) {
            ((Node) entity.slots[2]).dispose();
            entity.slots[2] = null;
        }
        // kind 9 leaves the slot empty
        if (kind != 9) {
            Node child = new Node(kind, (byte) variant);
            entity.slots[2] = child;
        }
    }

    public static void applyRecursive(Node target, Node node) {
        switch (node.kind) {
            case 26:
            case 51:
            case 59:
            case 69:
            case 75:
            case 79:
            case 91:
            case 92:
            case 94:
            case 96:
            case 105:
            case 115:
            case 116:
            case 124:
            case 131:
            case 146:
            case 154:
            case 158:
            case 161:
            case 165:
            case 172:
            case 174:
            case 178:
            case 183:
            case 188:
                // These types pass straight through to slots[1] without applying themselves. A null
                // link ends the walk.
                if ((Node) node.slots[1] != null) {
                    applyRecursive(target, (Node) node.slots[1]);
                }
                return;
            case 49:
            case 99:
            case 143:
                CityRules.apply(target, node);
                // These types apply themselves and then recurse into slots[5], which must be
                // non-null.
                applyRecursive(target, (Node) node.slots[5]);
                return;
            default:
                CityRules.apply(target, node);
                return;
        }
    }

    public static void releaseByKind(Node entity) {
        switch (entity.kind) {
            case 7:
            case 41:
            case 100:
            case 103:
            case 126:
            case 128:
            case 149:
                return;
            case 56:
            case 90:
            case 119:
            case 132:
            case 157:
            case 181:
                CityRules.release((Node) entity.slots[9]);
                return;
            default:
                for (int index = 0; index < entity.counters[0]; index++) {
                    CityRules.release(((Node[]) entity.slots[2])[index]);
                }
                return;
        }
    }

    public static void setEnabledState(boolean enabled, int choice, Command control) {
        // Choices 0 and 1 only record a pending phase 4 and do not change enablement.
        if (choice != 0 && choice != 1) {
            control.enabled = enabled;
            CityRules.setEnabled(enabled, control.target);
            control.refresh();
            if (enabled) {
                release(control.target);
                return;
            }
            // On disable, the target's slots[5] subtree is released and the slot is cleared so it
            // is not released twice.
            Node target = control.target;
            release((Node) target.slots[5]);
            target.slots[5] = null;
            return;
        }
        control.reset();
        control.phase = 4;
        control.choice = choice;
    }

    public static void setCurrentValue(short value) {
        ((Node) ((Node) CityRules.getRoot().slots[10]).slots[8]).active = value;
    }

    public static void processAll(Node entity) {
        short type = entity.kind;
        // Type 42 is the leaf that iterates its buildings. Type 155 descends through slots[2], and
        // every other type through its content. The chain must reach a 42 or it recurses without
        // end.
        if (type != 42) {
            if (type != 155) {
                processAll(CityRules.getParentNode(entity));
                return;
            }
            processAll((Node) entity.slots[2]);
            return;
        }
        Node iterator = CityRules.selectChild((byte) 1, entity);
        while (CityRules.hasMore(iterator)) {
            CityRules.process(nextItem(iterator), entity);
        }
    }

    public static short getFirstValue(Node entity) {
        if (entity.kind != 63) {
            return CityRules.getFirstValue(getChild(0, (Node) entity.slots[5]));
        }
        return entity.states[0];
    }

    public static void setToggle(boolean on, Node entity) {
        // Acts only when states[7] is nonzero and the requested state differs from the stored one
        // in states[8], so repeated calls fire no duplicate events.
        if (entity.states[7] != 0 && (on ? 1 : 0) != entity.states[8]) {
            CityRules.setPlaying(on, entity);
            int flag;
            if (on) {
                flag = 1;
            } else {
                flag = 0;
            }
            CityRules.sendMessage(entity, -125, flag, entity);
        }
    }

    public static boolean isOccupied(Node entity) {
        if (entity.kind != 87) {
            if ((byte) entity.flag != 6 && (byte) entity.flag != 0) {
                return true;
            }
            return false;
        }
        if ((Node) entity.slots[1] != null) {
            return true;
        }
        return false;
    }

    // Reads one row of a packed table; entries are shorts when the width is 2, otherwise bytes packed two per short.
    public static void readRow(int row, int[] out, int offset, short[] table) {
        short base = table[0];
        short width = table[2];
        short length = table[1];
        // Rows start after a 7-short header plus the offset held in the first header short.
        int start = 7 + base;
        // The start position counts entries, not shorts. For 2-byte entries it is halved and then
        // offset by start. For 1-byte entries it stays an entry index and is halved only when it
        // is used.
        int pos = findIndex(row, table) * width * length;
        if (width > 1) {
            // When width > 1 but not 2, pos is converted here, yet it is still read as a packed
            // byte index below.
            pos = (pos >> 1) + start;
        }
        for (int index = 0; index < length; index++) {
            short item;
            if (width == 2) {
                item = table[pos];
            } else {
                // In byte mode, even positions take the high byte of a short and odd positions
                // take the low byte. Example: pos 4 reads table[start+2] shifted right by 8, and
                // pos 5 reads it unshifted. The byte cast sign-extends each entry.
                item = (byte) (table[start + (pos >> 1)] >> ((~pos & 1) << 3));
            }
            pos++;
            out[index + offset] = item;
        }
    }

    public static int lookupIndex(byte key, Node entity) {
        // A node without a range table (the rating asks a map) has no entry for any key.
        if (!(entity.slots[3] instanceof short[])) {
            return 255;
        }
        // The key and the stored base are compared as unsigned bytes. Example: key 0x85 with base
        // 0x80 gives offset 5, which is valid if the stored count is above 5.
        short offset = (short) ((key & 0xff) - (((short[]) entity.slots[3])[0] & 0xff));
        if (offset >= 0 && offset < (((short[]) entity.slots[3])[1] & 0xff)) {
            return ((short[]) entity.slots[3])[2 + offset] & 0xff;
        }
        // 255 marks a key outside the stored range, and the stored entries are masked to 0..255 as
        // well.
        return 255;
    }

    private static boolean isOverLimit(byte slot, Node entity) {
        int[] pair = ((int[][]) ((Node) entity.slots[3]).slots[3])[slot];
        if (pair[0] > pair[1]) {
            return true;
        }
        return false;
    }

    public static int getCompletionPercent(Node entity) {
        if (CityRules.meetsAllRequirements(entity)) {
            return 100;
        }
        int used = 0;
        int satisfied = 0;
        // Slots are fixed at 0..11.
        for (int slot = 0; slot < 12; slot++) {
            if (CityRules.isUsed((byte) slot, entity)) {
                used++;
                if (isSatisfied((byte) slot, entity)) {
                    satisfied++;
                }
            }
        }
        if (used > 0) {
            // Only used slots count. Example: 3 satisfied of 4 used gives 75. No used slots gives
            // 0 unless meetsAllRequirements already returned 100.
            return 100 * satisfied / used;
        }
        return 0;
    }

    public static byte getCategory(Node entity) {
        if (entity.kind != 80) {
            return getCategory(((Config) entity.slots[3]).source);
        }
        return ((byte[]) entity.slots[0])[14];
    }

    public static void centerIn(short x, short y, short width, short height, Node entity) {
        // Centres on the difference halved with >>, so an odd surplus rounds down and a child
        // larger than the box ends up left of or above x, y.
        entity.states[0] = (short) (x + (width - entity.states[2] >> 1));
        entity.states[1] = (short) (y + (height - entity.active >> 1));
    }

    public static int getLength(Node entity) {
        // A section (kind 24) answers its size, the level data (kind 187) its level (0..2): the
        // city's era, as advanceTask and crowdType ask it; both keep it in counters[0].
        if (entity.kind != 24 && entity.kind != 187) {
            int length;
            if ((byte[]) entity.slots[0] == null) {
                length = 0;
            } else {
                length = ((byte[]) entity.slots[0]).length;
            }
            return length;
        }
        return entity.counters[0];
    }

    private static short drawFrame(Surface sheet, Surface target, int frame, short x, short y, boolean first, Node entity) {
        short drawX = x;
        short[] frames = sheet.frames;
        // Each frame takes 8 shorts in sheet.frames. Index 4 is the gap, 6 the width and 7 the
        // height passed to draw.
        int base = frame << 3;
        short width = frames[base + 6];
        short gap = frames[base + 4];
        if (first) {
            drawX = (short) (x - gap);
        }
        sheet.draw(frame, target, drawX, y, width, frames[base + 7], false, false);
        // Returns the x just past this frame plus its gap, so successive calls lay frames out left
        // to right.
        return (short) (drawX + width + gap);
    }

    private static void placeAt(int x, int y, int kind, Node map) {
        removeMatching(x, y, map);
        place(x, y, kind, true, (Node) map.slots[4]);
    }

    public static boolean isOwner(Cell building, Node entity) {
        if (entity.kind != 40) {
            if ((Cell) entity.slots[1] == building) {
                return true;
            }
            return false;
        }
        if ((Cell) entity.slots[1] == building) {
            return true;
        }
        return false;
    }

    public static int projectX(int x, int y, Viewport view) {
        if (view.zoom != 2) {
            // At zoom 2 every factor doubles. Example: x=3, y=1 gives 10 normally and 20 at zoom
            // 2.
            return x * 4 - y * 2;
        }
        return x * 8 - y * 4;
    }

    public static void removeFromList(Node item, Node list) {
        int index = ((Vector) list.slots[0]).indexOf(item);
        if (index >= 0) {
            ((Vector) list.slots[0]).setElementAt(null, index);
            list.flag = 1;
        }
    }

    public static boolean isWithinLimit(Node entity) {
        if (getAmount(getChild(0, (Node) entity.slots[5])) <= CityRules.getLimit((Node) entity.slots[5])) {
            return true;
        }
        return false;
    }

    public static void setValue(short value, Node entity) {
        if (entity.kind != 68) {
            entity.active = value;
            return;
        }
        // An unknown value falls back to state 6.
        if (findIndex(value, entity) != -1) {
            entity.flag = value;
            return;
        }
        entity.flag = 6;
    }

    public static void setSettingsEnabled(boolean enabled, Node entity) {
        if (entity.kind != 189) {
            getSettings().flag = (short) (enabled ? 1 : 0);
            if (enabled) {
                applySettings(getSettings());
            }
            return;
        }
        setSettingsEnabled(enabled, (Node) entity.slots[0]);
    }

    public static boolean handleAction(Node source, int action, int param, Node target) {
        int handled = 0;
        if (action == 2) {
            if (target.active != 0) {
                CityRules.cancel((Node) target.slots[1]);
            }
            handled = 1;
        }
        // Action 2 always counts as handled, cancelling slots[1] only when target.active is
        // nonzero. Other actions go to handleMessage.
        if (handled == 0 && !CityRules.handleMessage(source, action, param, target)) {
            return false;
        }
        return true;
    }

    public static void setOrigin(int originX, int originY, Viewport view) {
        if (view.zoom != 2) {
            view.originX = originX;
            view.originY = originY;
            return;
        }
        view.originX = originX;
        view.originY = originY;
        // At zoom 2 the layout of the target is refreshed after moving the origin.
        if (view.target != null) {
            refreshLayout(CityRules.getLayout(view.target));
        }
    }

    public static int getSize(Cell building) {
        byte kind = building.type;
        // Kind 0 has no size (-1), and kind 2 takes its footprint from getFootprintSize. Other kinds map
        // levels 8-9, 10-11 and 12-13 to sizes 2, 3 and 4, and anything else to 1.
        if (kind != 0) {
            if (kind != 2) {
                int size;
                switch (building.level) {
                    case 8:
                    case 9:
                        size = 2;
                        break;
                    case 10:
                    case 11:
                        size = 3;
                        break;
                    case 12:
                    case 13:
                        size = 4;
                        break;
                    default:
                        size = 1;
                        break;
                }
                return size;
            }
            return CityRules.getFootprintSize(building.level, building.variant);
        }
        return -1;
    }

    public static int readInto(Node entity, int length, byte[] buffer, int offset) {
        readFully(buffer, offset, length, (Node) entity.slots[1]);
        return offset + length;
    }

    public static void clearLink(Node entity) {
        CityRules.detach(((Config) entity.slots[0]).handle);
        CityRules.attachHandle((Config) null, ((Config) entity.slots[0]).handle);
    }

    public static boolean isSpecialKind(Node entity) {
        byte kind = getKind((Cell) entity.slots[3]);
        if (kind != 3 && kind != 4 && kind != 7 && kind != 9 && kind != 10 && kind != 11 && kind != 12 && kind != 13 && kind != 14
                && kind != 15 && kind != 16 && kind != 18 && kind != 20 && kind != 21 && kind != 22 && kind != 23 && kind != 24
                && kind != 17 && kind != 26 && kind != 27 && kind != 28) {
            return false;
        }
        return true;
    }

    public static void resetLink(Node entity) {
        CityRules.detach(((Config) entity.slots[0]).handle);
        CityRules.attachHandle((Config) null, ((Config) entity.slots[0]).handle);
    }

    public static boolean checkFlag(int flag, Action flags) {
        if (flags.eventId != 0) {
            return navigate(flag, flags);
        }
        return navigate(flag, flags);
    }

    public static Cell findNearby(int x, int y, Cell footprint) {
        for (int dx = 0; dx < 2; dx++) {
            for (int dy = 0; dy < 2; dy++) {
                // Looks at the 2x2 block ending at (x, y), so a building anchored up to one cell
                // up or left is also found.
                Cell building = buildingAt(x - dx, y - dy, CityRules.getParentNode(CityRules.getCity()));
                if (building != null && CityRules.isPrimary(building) && !CityRules.isTaken(building)) {
                    return building;
                }
            }
        }
        return null;
    }

    // Created on first access.
    public static Node getSettings() {
        // The settings entity lives in global.slots[3], so global must be set before the first call.
        if ((Node) global.slots[3] == null) {
            Node holder = global;
            Node settings = new Node(189);
            holder.slots[3] = settings;
        }
        return (Node) global.slots[3];
    }

    public static byte getIconIndex(int code, Node entity) {
        byte icon = 10;
        switch (code) {
            case 256:
                icon = 0;
                break;
            case 1792:
            case 9984:
                icon = 7;
                break;
            case 8704:
                icon = 2;
                break;
            case 8960:
                icon = 3;
                break;
            case 10240:
                icon = 7;
                break;
            case 17408:
                icon = 4;
                break;
            case 18176:
            case 26368:
                icon = 8;
                break;
            case 29952:
                icon = 5;
                break;
            case 30976:
                // 30976 reuses the icon of 29952. Unlisted codes give 10.
                icon = getIconIndex(29952, entity);
                break;
            case 33024:
                icon = 1;
                break;
            case 34304:
            case 42496:
                icon = 6;
                break;
            default:
                break;
        }
        return icon;
    }

    private static int getLabelId(Node entity) {
        if (isLarge(entity)) {
            return CityRules.getTileByte(27, entity);
        }
        return CityRules.getTileByte(26, entity);
    }

    public static Node findMatching(Node[] items, int size, Resource key, Node context) {
        for (int index = 0; index < size; index++) {
            Node item = items[index];
            if (item != null && CityRules.textEquals(key, (Resource) item.slots[1])) {
                return item;
            }
        }
        return null;
    }

    public static void moveToward(Node source, boolean forward, Node target) {
        short[] position = new short[2];
        CityRules.computeOffset(position, source, forward, target);
        CityRules.setPosition(position[0], position[1], target);
    }

    public static void insertByte(int index, byte value, Resource record) {
        // The text length is taken before growing, so length + 1 bytes are needed for the insert
        // plus the terminator.
        int length = stringLength(record.bytes);
        if (index <= length) {
            ensureCapacity(length + 1, record);
            // Shifting starts at length + 1 so the terminating zero at position length moves up
            // with the text. An index past length leaves the record unchanged.
            for (int pos = length + 1; pos > index; pos--) {
                record.bytes[pos] = record.bytes[pos - 1];
            }
            record.bytes[index] = value;
        }
    }

    public static int scaleCoordinate(int x, int y) {
        // 910 / 65536 is roughly 1/72, so this is (8y - 2x) scaled down with an arithmetic shift.
        // Example: x=0, y=9 gives 72*910>>16 = 0.
        return 910 * (y * 8 - x * 2) >> 16;
    }

    public static void resetSlots(int capacity, Node entity) {
        CityRules.reset(entity);
        entity.states[4] = -1;
        entity.slots[6] = null;
        entity.counters[1] = capacity;
        // The slot array is always rebuilt at 16 entries whatever the capacity, and states[4] = -1
        // marks no selection.
        entity.slots[6] = new Node[16];
    }

    public static void updateValue(short value, Node entity) {
        Node child = getChild(0, (Node) entity.slots[5]);
        applyValue(value, getContext(entity), child);
        CityRules.refresh(entity);
    }

    public static boolean isFreeAt(int x, int y, Node entity) {
        Node map = (Node) CityRules.getCity().slots[4];
        if (CityRules.isInBounds(x, y) && isBuildable(x, y, map)) {
            return true;
        }
        return false;
    }

    public static void setup(Resource[] records, int size, Node owner, int mode, Node target) {
        target.counters[0] = size;
        target.slots[3] = records;
        target.slots[7] = owner;
        target.counters[1] = mode;
        CityRules.start(target);
    }

    public static Cell nextItem(Node iterator) {
        // Reads the item at the current position before advancing, so each call consumes one
        // building.
        Cell building = ((Cell[]) ((Node) iterator.slots[0]).slots[1])[iterator.counters[0]];
        CityRules.advanceUntilMatch(iterator);
        return building;
    }

    public static void resetTable(Node entity) {
        // The widget root (kind 50, as the overview map's minimap passes it) keeps its children
        // in slots[2], no table: nothing to reset.
        if (!(entity.slots[2] instanceof int[])) {
            return;
        }
        // Entries 0-4 are filled with 201 and 5-9 with -1, so slots[2] needs at least 10 ints.
        for (int index = 0; index <= 4; index++) {
            ((int[]) entity.slots[2])[index] = 201;
        }
        for (int index = 5; index <= 9; index++) {
            ((int[]) entity.slots[2])[index] = -1;
        }
        entity.counters[0] = 0;
    }

    public static boolean isIdle(Node entity) {
        if ((Node) entity.slots[0] == null && (isOccupied(entity) || (Node) entity.slots[3] != null)) {
            return true;
        }
        return false;
    }

    public static void setVisible(boolean visible, Node entity) {
        if (entity.kind == 61) {
            // The dialog shows the widget of its group's entry 0 on the root (isSelected).
            entity.flag = (short) (visible ? 1 : 0);
            addChild(visible ? getRoot() : null, (Node) getItem(0, (Node) ((Node) entity.slots[0]).slots[0]));
            return;
        }
        // A widget (a node with a rectangle) is shown or hidden.
        if (entity.states.length > 0) {
            setShown(visible, entity);
            return;
        }
        if (entity.kind != 23) {
            // A part that hangs in nothing (kind 26's slots[12], a widget of its group) has no
            // holder to show it.
            if (entity.slots[1] != null) {
                setVisible(visible, (Node) entity.slots[1]);
            }
            return;
        }
        // The middle toggle (kind 173, 7 states) is shown or hidden.
        CityRules.setShown(visible, ((Node[]) entity.slots[2])[1]);
    }

    public static void createAt(int style, int resourceId, Node entity) {
        initChildren(style, resourceId, entity);
        entity.active = 1;
        Node child = new Node(entity, 1);
        entity.slots[9] = child;
        addMember((Node) entity.slots[9], entity);
    }

    public static boolean isOpen(Node entity) {
        if (entity.kind != 36) {
            if ((byte) entity.active != 2) {
                return true;
            }
            return false;
        }
        if (entity.counters[4] != 0) {
            return true;
        }
        return false;
    }

    // state becomes 1 when the value changes or was already pending.
    public static void setState(boolean on, Node entity) {
        int changed;
        // The state stays 0 only when the value is unchanged and nothing was pending.
        if (entity.active == (on ? 1 : 0) && entity.flag == 0) {
            changed = 0;
        } else {
            changed = 1;
        }
        entity.flag = (short) changed;
        entity.active = (short) (on ? 1 : 0);
    }

    public static boolean isModeSet(Command control) {
        if (control.mode != 0) {
            int single;
            if (1 == control.mode) {
                single = 1;
            } else {
                single = 0;
            }
            // Only modes 0, 1 and 2 count as set.
            if (single == 0 && 2 != control.mode) {
                return false;
            }
        }
        return true;
    }

    public static short[] neighbor(byte direction, int x, int y) {
        switch (direction) {
            case 0:
                // Direction 0 is y+1 here, but countRun steps y by -1 for direction 0. Unknown
                // directions return (0,0).
                return makePair((short) x, (short) (y + 1));
            case 1:
                return makePair((short) (x + 1), (short) y);
            case 2:
                return makePair((short) x, (short) (y - 1));
            case 3:
                return makePair((short) (x - 1), (short) y);
            default:
                return makePair((short) 0, (short) 0);
        }
    }

    public static int countRun(int x, int y, byte direction, Node entity) {
        int stepX = 0;
        int stepY = 0;
        if (direction == 1) {
            stepX = 1;
        }
        if (direction == 3) {
            stepX = -1;
        }
        if (direction == 0) {
            stepY = -1;
        }
        if (direction == 2) {
            stepY = 1;
        }
        int length = 0;
        // Counts clear cells starting at (x, y) itself, so a blocked start gives 0. The walk only
        // ends at a cell that is not clear.
        while (isClear(x, y, entity)) {
            x += stepX;
            y += stepY;
            length++;
        }
        return length;
    }

    public static void clearSelection(Node entity) {
        // The city screen's toolbar (kind 171, three slots) starts over (initList).
        if (entity.kind == 171) {
            initList(entity);
            return;
        }
        if (entity.kind != 164) {
            clearSelection((Node) entity.slots[6]);
            return;
        }
        entity.counters[1] = -1;
        entity.counters[2] = -1;
    }

    // Checks the size-by-size square whose bottom-right corner is (x, y).
    public static boolean isAreaClear(int x, int y, int size, Node entity) {
        // Example: size 2 at (5,5) checks columns and rows 4..5.
        int left = x - size + 1;
        for (int row = y - size + 1; row <= y; row++) {
            for (int col = left; col <= x; col++) {
                if (!isClear(col, row, entity)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void attachTo(Node source, Node target) {
        bind(source, target);
        update((Node) target.slots[10]);
        Node levelTarget = (Node) target.slots[11];
        setLevel(getLevel((Node) target.slots[10]), levelTarget);
    }

    // Writes the chunk length and data into the image buffer before decoding it.
    public static void loadImage(byte[] buffer, byte[] chunk, Picture picture) {
        // The length written is the chunk size minus 4, big-endian in buffer[35..36], with the two
        // high bytes zeroed. Example: a 1004-byte chunk stores 1000 as 0x03,0xE8.
        int length = chunk.length - 4;
        buffer[33] = 0;
        buffer[34] = 0;
        buffer[35] = (byte) (length >>> 8);
        buffer[36] = (byte) (length & 0xff);
        CityRules.writeTag("\u504c\u5445", buffer, 37);
        // The buffer must hold at least 41 + chunk.length bytes. The whole buffer is then decoded,
        // so any bytes after the chunk are passed to createImage as well.
        System.arraycopy(chunk, 0, buffer, 41, chunk.length);
        Image created = Image.createImage(buffer, 0, buffer.length);
        picture.width = (short) created.getWidth();
        picture.height = (short) created.getHeight();
        picture.image = created;
    }

    public static void applyEntry(int index, Node entity) {
        CityRules.assign((Resource) CityRules.elementAt(index, (Node) entity.slots[4]), (Node) entity.slots[6]);
    }

    public static boolean hasFlag(int flag) {
        return checkFlag(flag, (Action) ((Node) CityRules.getRoot().slots[10]).slots[11]);
    }

    public static boolean isSecondReady() {
        return CityRules.hasData(CityRules.getChildOf(2, (Node[]) ((Node) CityRules.getRoot().slots[10]).slots[3]));
    }

    public static void deactivate(Node entity) {
        if (isWidgetEnabled((Node) entity.slots[0])) {
            CityRules.setEnabled(false, (Node) entity.slots[0]);
            CityRules.show((Node) entity.slots[1]);
        }
    }

    public static short getCurrentValue() {
        return getLanguageInUse((Node) ((Node) CityRules.getRoot().slots[10]).slots[8]);
    }

    public static byte evaluate(boolean flag, Node entity) {
        Cell footprint = getCurrentFootprint();
        return CityRules.evaluate(getKind(footprint), CityRules.getRotation(footprint), flag, (Node) entity.slots[1]);
    }

    public static short[] readShorts(int length, Node stream) {
        short[] values = new short[length];
        for (int index = 0; index < length; index++) {
            values[index] = readShort(stream);
        }
        return values;
    }

    private static void finish(Node entity) {
        if (isComplete((Node) entity.slots[9])) {
            CityRules.complete((Node) entity.slots[9]);
        }
        CityRules.close(entity);
    }

    public static boolean isComplete(Node entity) {
        if (2 == getFootprint((Node) entity.slots[4]).state) {
            return true;
        }
        return false;
    }

    public static Node rebuild(Node entity) {
        // A screen being opened (kinds 69, 75, 96, 161, 165, 183) starts again from its top.
        if (!(entity.slots[3] instanceof Condition)) {
            restart(entity);
        } else {
            attachView((Condition) entity.slots[3], entity, (Node) entity.slots[0]);
        }
        return (Node) entity.slots[0];
    }

    public static void setTarget(Node target, Node holder) {
        if (holder.kind != 107) {
            holder.slots[0] = target;
            return;
        }
        setTarget(target, (Node) holder.slots[1]);
    }

    public static void setScaled(byte slot, int amount, Node entity) {
        // Doubles the amount. Example: 30 becomes 60.
        CityRules.setValueAt(slot, amount * 200 / 100, (Node) entity.slots[3]);
    }

    public static boolean isReadyType(Node entity) {
        if ((byte) entity.states[1] == 4 && (Node) entity.slots[4] != null && isReady((Node) entity.slots[4])) {
            return true;
        }
        return false;
    }

    private static boolean hasAnyStatus(byte slot, Node entity) {
        if (!matchesCode(slot, (byte) 3, entity) && !matchesCode(slot, (byte) 5, entity) && !matchesCode(slot, (byte) 4, entity)) {
            return false;
        }
        return true;
    }

    private static boolean isSettingsEnabled(Node entity) {
        if (entity.kind != 189) {
            return getSettings().flag != 0;
        }
        return isSettingsEnabled((Node) entity.slots[0]);
    }

    public static void setMode(int mode, Node entity) {
        // The header mode (kind 88, app state slots[7]) keeps it in counters[0].
        if (entity.kind == 88) {
            entity.counters[0] = mode;
            return;
        }
        // The map's tiles (kind 151) come from the art group of the city's era class (0..2):
        // groups 78..80, nine tile pictures each (fetchParts 151).
        if (entity.kind == 151) {
            if (entity.slots[2] == null) {
                entity.slots[2] = lookupSlot(mapKey(2555982, mode));
            }
            return;
        }
        if (entity.kind != 129) {
            setMode(mode, (Node) entity.slots[3]);
            return;
        }
        entity.counters[3] = mode;
    }

    public static void resetScale(Viewport view) {
        view.scaleX = 32768;
        view.scaleY = 32768;
    }

    public static int measureText(Resource record, Config link) {
        return CityRules.measure(record, 0, stringLength(record.bytes), true, link);
    }

    public static void markCell(byte kind, int x, int y, Node entity) {
        CityRules.createEntry(kind, x, y, true, (Node) entity.slots[1]);
    }

    // The board of a map (kind 71, slots[0]) or the cursor of a map view (kind 143, slots[13]):
    // both are Palettes.
    public static Palette getFootprint(Node entity) {
        if (entity.kind != 71) {
            return (Palette) entity.slots[13];
        }
        return (Palette) entity.slots[0];
    }

    public static int getCellValue(int row, int column, int offset, Node entity) {
        // The cell table is row-major with two ints per cell, and the row stride is twice the
        // building size. Example: size 3, row 1, column 2, offset 1 gives 6+4+1 = 11.
        int index = row * getSize((Cell) entity.slots[1]) * 2 + column * 2 + offset;
        return ((int[]) entity.slots[3])[index];
    }

    public static void clearFlags(Node entity) {
        for (int index = 0; index < ((boolean[]) entity.slots[0]).length; index++) {
            ((boolean[]) entity.slots[0])[index] = false;
        }
        // State 10 follows a full clear of the flags.
        entity.flag = 10;
    }

    public static int getOffset(Palette widget) {
        if (widget.mode != 0) {
            return 0;
        }
        return baseOffset(widget) + 0;
    }

    public static void initOrder(int size, IndexPool order) {
        order.items = null;
        order.size = size;
        order.remaining = size;
        // Fills the indices with the identity permutation 0..size-1, with all of them remaining.
        order.items = new int[size];
        for (int index = 0; index < order.size; index++) {
            order.items[index] = index;
        }
    }

    public static boolean isInside(int x, int y, Cell footprint) {
        // Both the anchor and the opposite corner of the extent must be in bounds unless the
        // footprint is single-cell.
        if (CityRules.isInBounds(x, y) && (CityRules.isSingle(footprint) || CityRules.isInBounds(x - CityRules.getSize(footprint) + 1, y - CityRules.getSize(footprint) + 1))) {
            return true;
        }
        return false;
    }

    // Grows the buffer to a multiple of 16 and copies the old text up to and including its terminating zero.
    public static void ensureCapacity(int length, Resource record) {
        if (length + 1 > capacity(record)) {
            byte[] old = record.bytes;
            // The new size is length + 1 for the terminator, rounded up to the next multiple of
            // 16. When it is already a multiple, a full extra block of 16 is added. Example:
            // length 20 gives (21>>4)+1<<4 = 32, and length 31 gives 48.
            record.bytes = new byte[(length + 1 >> 4) + 1 << 4];
            byte[] grown = record.bytes;
            int index = 0;
            // The copy stops at the first zero byte, so the old buffer has to hold a terminator or
            // the loop reads past its end.
            while (true) {
                byte value = old[index];
                grown[index] = value;
                if (value == 0) {
                    return;
                }
                index++;
            }
        }
    }

    public static void setLink(Config link, Node entity) {
        if ((Config) entity.slots[3] != link) {
            entity.slots[3] = link;
            // Setting the same link again does nothing. A null link is stored without invalidating
            // or refreshing.
            if (link == null) {
                return;
            }
            CityRules.invalidate(entity);
            refreshLayout(entity);
        }
    }

    public static void setParent(Node parent, Node child) {
        if (child.kind != 111) {
            child.slots[8] = parent;
            return;
        }
        child.slots[3] = parent;
    }

// Static helpers for city state, tile and cell checks, layout, reading and writing
// records, and text handling.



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
	// The screen's old widget leaves first, as in initView.
	CityRules.prepareView(node);
	Node parent = CityRules.getChild(-1, (Node) node.slots[4]);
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
	    return getBuildingField(15, board);
	else
	    return getBuildingField(28, board);
    }

    public static void applyCommand(byte code,
	    Command command)
    {
	CityRules.queueTaskCode(code, (Node) (CityRules.getCity().slots[6]));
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
	int newIndex;
	if (index < 0)
	{
	    if (table[5] != 0)
		newIndex = count - 1;
	    else
		newIndex = 0;
	    index = newIndex;
	} else if (index >= count)
	{
	    if (table[5] != 0)
		newIndex = 0;
	    else
		newIndex = count - 1;
	    index = newIndex;
	}
	return index;
    }

    private static short nearestCode(short code)
    {
	short match = 1;
	// An exact match among the first five levelIds wins at once. Otherwise the last entry whose
	// low 12 bits match is returned, and 1 is returned when none match.
	for (int i = 0; i < 5; i++)
	{
	    if (code == levelIds[i])
		return (levelIds[i]);
	    if ((code & 0xfff) == (levelIds[i] & 0xfff))
		match = levelIds[i];
	}
	return match;
    }

    public static void selectNext(Node node)
    {
	// Stepping past the last item goes back to 0. The stored index changes only if canSelect
	// accepts the new one, so a refused frame keeps the current selection.
	int next = node.counters[5] + 1;
	int total = computeCost(false, node);
	if (next >= total)
	    next = 0;
	if (CityRules.canSelect(next, node))
	    node.counters[5] = next;
	return;
    }

    public static boolean isStateClear(Node node)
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

    public static void attachView(Condition view,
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
     * This walks up the parents until it reaches a node of kind 155, then sets that flag in that
     * node's boolean table. The chain must contain such a node.
     */
    private static void markFlag(byte flag, Node node)
    {
	if (node.kind != 155)
	    markFlag(flag, CityRules.getParentNode(node));
	else
	    ((boolean[]) node.slots[0])[flag] = true;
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
	int previous = node.counters[5] - 1;
	if (previous < 0)
	    previous = computeCost(false, node) - 1;
	if (CityRules.canSelect(previous, node))
	    node.counters[5] = previous;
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

    public static byte filterChar(byte ch, boolean last, Node font)
    {
	// The byte is read as unsigned so that values 128..255 match the cases below. Line breaks and
	// the other listed control codes become 0. 160 and 30 become a space (32). 173 becomes '-'
	// (45) only when last is set, and 0 otherwise.
	switch (ch & 0xff)
	{
	case 10: // '\n'
	case 13: // '\r'
	case 29:
	case 31: // '\037'
	case 255: 
	    ch = 0;
	    break;

	case 160: 
	case 30: // '\036'
	    ch = 32;
	    break;

	case 173: 
	    if (last)
	    {
		ch = 45;
		break;
	    }
	    ch = 0;
	    break;
	}
	return ch;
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
		    ((Config[]) node.slots[1])[j].handle);

	CityRules.releaseLock();
	return;
    }

    public static void setPosition(short x, short y, Node node)
    {
	// Bounds are computed both before and after the move, so the old and the new area are both
	// covered.
	computeBounds(node);
	node.states[0] = x;
	node.states[1] = y;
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
	    Node in, boolean full, Cell cell)
    {
	cell.y = (short) CityRules.readByte(in);
	cell.x = (short) CityRules.readByte(in);
	cell.kind = CityRules.readByte(in);
	if (full)
	{
	    cell.count = CityRules.readByte(in);
	    cell.slot = CityRules.readByte(in);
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

    public static Resource appendedTo(Resource suffix,
	    Resource prefix)
    {
	byte buffer[] = suffix.bytes;
	Resource joined = new Resource(prefix.bytes, 0);
	CityRules.copyBytes(buffer, joined);
	return joined;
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
	int requiredLength = size * 3;
	if (currentLength <= requiredLength)
	    currentLength = requiredLength;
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
		drawNode(surface, child);

	return;
    }

    /**
     * The city's map in a map view (kind 49): each tile of the map (kind 71, 141 x 103 words) at
     * its place on the slanted grid, column c and row r at (8c - 4r, 2c + 8r) less the view's
     * scroll (slots[9]) and the offsets the cursor is placed with (56, 141), in the picture of
     * its shape from the view's tile art (kind 151 in slots[8]); then the city's cells; then the
     * cursor (slots[7]) in the frame setCursorFrame gave it, which blinks in mode 1.
     */
    private static void drawMap(Surface surface, Node view) {
        Node map = (Node) getCity().slots[4];
        Surface[] art = (Surface[]) ((Node) view.slots[8]).slots[1];
        if (map == null || art[0] == null) {
            return;
        }
        short[] tiles = (short[]) map.slots[4];
        int scrollX = getOffsetX((Viewport) view.slots[9]) + 56 - view.states[0];
        int scrollY = getOffsetY((Viewport) view.slots[9]) + 141 - view.states[1];
        int width = view.states[2];
        int height = view.active;
        for (int row = 0; row < 103; row++) {
            for (int column = 0; column < 141; column++) {
                int x = column * 8 - row * 4 - scrollX;
                int y = column * 2 + row * 8 - scrollY;
                if (x < -16 || y < -16 || x > width || y > height) {
                    continue;
                }
                Surface picture = art[tileShape(tiles[column + 141 * row])];
                if (picture != null) {
                    picture.blit(0, surface, (short) x, (short) y);
                }
            }
        }
        // The city's cells over the ground: each tile of a cell's square in its colour.
        Node cells = (Node) getEntry().slots[2];
        for (int i = 0; i < cells.flag; i++) {
            Cell cell = ((Cell[]) cells.slots[1])[i];
            int size = Math.max(getSize(cell), 1);
            for (int d = 0; d < size * size; d++) {
                int column = cell.x - d % size;
                int row = cell.y - d / size;
                surface.fill(column * 8 - row * 4 - scrollX + 2, column * 2 + row * 8 - scrollY + 1, 8, 8, colourOf(getKind(cell)));
            }
        }
        Node cursor = (Node) view.slots[7];
        if (cursor != null && (cursor.flag != 0 || boardOf(cursor).mode != 1) && cursor.slots[0] != null) {
            ((Surface) cursor.slots[0]).blit(cursor.counters[1], surface, cursor.states[0], cursor.states[1]);
        }
    }

    // The flat colour a kind is drawn in.
    private static int colourOf(byte kind) {
        return new int[] { 0x909090, 0x90ff90, 0x4080ff, 0xe0c020, 0xff8040, 0x40e0e0, 0x206020, 0xc060c0 }[kind & 7];
    }

    // The shape of a map tile as the overview map sorts terrain (execute 143) by its high byte:
    // 4 road, 7 water or shore, 8 the hills, 6 woods, 5 plain ground; a cell set on the map
    // (0x79) is drawn as homes (1).
    private static int tileShape(int tile) {
        switch (tile & 0xff00) {
            case 0x8600:
            case 0xa600:
                return 4;
            case 0x2300:
            case 0x2800:
                return 8;
            case 0x2700:
            case 0x6700:
            case 0x2200:
            case 0x0700:
            case 0x4700:
                return 7;
            case 0x4400:
                return 6;
            case 0x7900:
                return 1;
            default:
                return 5;
        }
    }

    /**
     * Draws a widget, in its parent's space. The leaves draw themselves: a label (106) its text
     * in its font (slots[3]), one line under the other; a colour box (139) its colour (slots[2])
     * over its rectangle; a sprite (20) the frame counters[0] of its sheet (slots[3]); a picture
     * (the kind-14 family) its image (slots[2]). Any other node is a container: paintClipped
     * draws its children; over those a screen's owner shows its screen's title box and soft keys.
     */
    public static void drawNode(Surface surface, Node node) {
        short x = node.states[0];
        short y = node.states[1];
        switch (node.kind) {
            case 106:
                drawText(surface, (Resource) node.slots[2], (Config) node.slots[3], x, y);
                return;
            case 139: {
                short[] rgb = (short[]) node.slots[2];
                surface.fill(x, y, node.states[2], node.active, rgb[0] << 16 | rgb[1] << 8 | rgb[2]);
                return;
            }
            case 20:
                if (node.slots[3] != null) {
                    ((Surface) node.slots[3]).blit(node.counters[0], surface, x, y);
                }
                return;
            case 93: {
                // The selected row of a list (its rows hang in the list's content) is drawn on a
                // light bar.
                Node list = node.getParent() == null ? null : node.getParent().getParent();
                if (list != null && list.kind == 120 && list.counters[2] >= 0 && list.counters[2] < list.counters[1]
                        && getItemAt(list.counters[2], list) == node) {
                    surface.fill(x, y, node.states[2], node.active, 0x5080C0);
                }
                paintClipped(surface, node);
                return;
            }
            case 14:
            case 58:
            case 64:
            case 85:
            case 144:
            case 153:
            case 184:
                if (node.slots[2] != null) {
                    ((Surface) node.slots[2]).blit(0, surface, x, y);
                }
                return;
            case 49:
                drawMap(surface, node);
                paintClipped(surface, node);
                // Over the map: its date panel (slots[5], initPanel) and its screen's catalogue
                // (the toolbar's slots[0]).
                drawNode(surface, (Node) node.slots[5]);
                drawNode(surface, (Node) ((Node) ((Node) node.slots[4]).slots[8]).slots[0]);
                return;
            case 143: {
                // The overview map's minimap: each square of its 75 x 65 area (from column 33, row
                // 19) in the picture of its shape (slots[6], pictures in slots[12]) in the frame of
                // its corner (slots[7]), on the half-size slanted grid (column c, row r at
                // 4c - 2r, c + 4r) less its viewport's scroll (slots[11]), as layoutLabel places
                // them; over them the cursor's mark (slots[8]) on the cursor's square (slots[13]),
                // then its children (the tip, while showTip shows it).
                Viewport view = (Viewport) node.slots[11];
                int left = x - getOffsetX(view);
                int top = y - getOffsetY(view);
                for (int i = 0; i < 75 * 65; i++) {
                    int px = left + i % 75 * 4 - i / 75 * 2;
                    int py = top + i % 75 + i / 75 * 4;
                    Surface picture = ((Surface[]) node.slots[12])[((byte[]) node.slots[6])[i]];
                    if (picture != null && px > x - 8 && py > y - 8 && px < x + node.states[2] && py < y + node.active) {
                        picture.blit(((byte[]) node.slots[7])[i], surface, (short) px, (short) py);
                    }
                }
                Palette cursor = (Palette) node.slots[13];
                Node mark = (Node) node.slots[8];
                ((Surface) mark.slots[3]).blit(0, surface, (short) (left + (cursor.x - 33) * 4 - (cursor.y - 19) * 2 - 2),
                        (short) (top + cursor.x - 33 + (cursor.y - 19) * 4 - 17));
                paintClipped(surface, node);
                return;
            }
            case 134: {
                // The catalogue, while it shows: its strip (slots[14]), on it a box for each kind
                // the session lists, in the kind's colour, the chosen one framed, and the chosen
                // kind's price in the strip's first child.
                Node strip = (Node) node.slots[14];
                Node list = (Node) getSession().slots[0];
                if (!isSelected(strip) || list.counters[1] == 0) {
                    return;
                }
                int chosen = ((int[]) getSession().slots[8])[getSession().states[2]];
                setText(formatNumber(getPrice(getTileByte(getSession()), getCity())), getFirstChild(strip));
                surface.fill(strip.states[0], strip.states[1], strip.states[2], strip.active, 0x202020);
                drawNode(surface, strip);
                for (int i = 0; i < list.counters[1]; i++) {
                    int left = strip.states[0] + 4 + 18 * i;
                    surface.fill(left, strip.states[1] + 4, 16, 16, i == chosen ? 0xffffff : 0);
                    surface.fill(left + 2, strip.states[1] + 6, 12, 12, colourOf(((byte[]) list.slots[0])[i]));
                }
                return;
            }
            default:
                paintClipped(surface, node);
                // A screen's owner: setOwner put the screen in its slots[4], createOwner the owner
                // in the screen's slots[1].
                if (node.slots.length > 4 && node.slots[4] instanceof Node && ((Node) node.slots[4]).slots.length > 6
                        && ((Node) node.slots[4]).slots[1] == node) {
                    drawTitleAndKeys(surface, (Node) node.slots[4], x, y, node.states[2], node.active);
                }
        }
    }

    // A text in a font from (x, y), one line under the other.
    private static void drawText(Surface surface, Resource text, Config font, int x, int y) {
        if (text == null || font == null || font.sheet == null || text.bytes == null) {
            return;
        }
        int end = stringLength(text.bytes);
        for (int start = 0; start < end; y += font.sheet.frames[3]) {
            int stop = start;
            while (stop < end && text.bytes[stop] != 10) {
                stop++;
            }
            drawTileRun(surface, text, (short) x, (short) y, start, stop - start, font);
            start = stop + 1;
        }
    }

    /**
     * Over a screen's widgets, in the rectangle of its owner, in the font the screen manager's
     * header loads for every screen (group 223's entry 11, the font fetchParts gives kind 95):
     * the text of its title box (kind 95, among its parts in slots[2]) at the place of the part it
     * hangs on (slots[8]), and the texts of its soft keys (kind 19, slots[0]) at the bottom
     * corners, the primary (slots[6], key 11) on the left, the secondary (slots[5], key 13) on the
     * right.
     */
    private static void drawTitleAndKeys(Surface surface, Node screen, int x, int y, int width, int height) {
        Node fonts = ((Node[]) ((Node) ((Node) getAppState().slots[15]).slots[5]).slots[0])[1];
        if (fonts == null || fonts.slots[0] == null) {
            return;
        }
        Config font = (Config) getEntry(11, (Node) fonts.slots[0]);
        for (int i = 0; i < screen.counters[0]; i++) {
            Node box = ((Node[]) screen.slots[2])[i];
            if (box != null && box.kind == 95 && box.slots[8] != null) {
                Node place = (Node) box.slots[8];
                drawText(surface, (Resource) box.slots[2], font, x + place.states[0], y + place.states[1]);
            }
        }
        int top = y + height - font.sheet.frames[3] - 2;
        Node primary = (Node) screen.slots[6];
        Node secondary = (Node) screen.slots[5];
        drawText(surface, (Resource) primary.slots[0], font, x + 2, top);
        if (secondary.slots[0] != null) {
            drawText(surface, (Resource) secondary.slots[0], font, x + width - 2 - measureText((Resource) secondary.slots[0], font), top);
        }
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
	    setZoom((byte) 0, viewport);
	    if (viewport.target != null)
		runCommand((byte) 4, viewport.target);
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
	return (byte) CityRules.getCatalogField(
		cell.kind, 18, cell.owner);
    }

    public static boolean canBuild(Block block)
    {
	if (block.mode != 0)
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
	int word = bit >> 5;
	int position = bit & 0x1f;
	if (flag)
	    bits[word] |= (1 << position);
	else
	    bits[word] &= ~(1 << position);
	return;
    }

    public static void initPanel(Node node)
    {
	CityRules.activate(node);
	node.states[4] = -1;
	Node panel = new Node(130);
	node.slots[5] = panel;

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

    public static void attachEffect(byte mode,
	    Cell cell, Node node)
    {
	Command command = new Command(node, mode, cell, 0);
	node.slots[13] = command;
	CityRules.addItem((Command) node.slots[13], node);
	return;
    }

    public static void openWindow(Node node)
    {
	bindChild(node);
	new Node((Node) CityRules.getMapView(node).slots[5], 122);
	return;
    }

    private static boolean hasChild(Node node)
    {
	if ((Node) node.slots[5] != null
		&& isLoaded((Node) node.slots[5]))
	    return true;
	else
	    return false;
    }

    public static boolean isPrimaryType(byte id,
	    Node node)
    {
	if (!matchesCode(id, (byte) 2, node)
		&& !matchesCode(id, (byte) 5, node))
	    return false;
	else
	    return true;
    }

    public static boolean isSecondaryType(byte id,
	    Node node)
    {
	if (!matchesCode(id, (byte) 1, node)
		&& !matchesCode(id, (byte) 4, node))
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

    public static boolean hasChildAt(Group group)
    {
	if ((Surface) group.node.slots[3] != null)
	    return true;
	else
	    return false;
    }

    public static int lowerBound(Resource resource, int value)
    {
		int index;
		// This has no bound check. values must hold an element >= value, or the scan runs off the end
		// of the array.
		for (index = 0; resource.values[index] < value; index++)
		;
	return index;
    }

    public static Node getCurrentTop()
    {
	// Before a city was ever loaded it has no view: the city stands for its entry, and the
	// site map's choice (handleCommand 188) goes to its counters[0], which the load reads (levelOf).
	if (CityRules.getCityView(CityRules.getCity()) == null)
	    return CityRules.getCity();
	return (Node) CityRules.getCityView(CityRules.getCity()).slots[2];
    }

    public static Node getCurrentView()
    {
	return (Node) CityRules.getParentNode(CityRules.getCity()).slots[6];
    }

    public static boolean hasAttr(int x, int y, Node node)
    {
	if ((getCell(x, y, node) & 0x2000) != 0)
	    return true;
	else
	    return false;
    }

    public static boolean isSet(int x, int y, Node node)
    {
	// The grid is stored row by row, 141 cells wide, so cell (x, y) is at x + 141 * y. For
	// example, (3, 2) is at 285. Nothing checks x against the width.
	return isBitSet(x + 141 * y, (int[]) node.slots[3]);
    }

    public static void initSprite(Node node)
    {
	CityRules.activate(node);
	node.states[4] = -1;
	node.states[8] = 1;
	return;
    }

    public static short getCell(int x, int y, Node node)
    {
	// The cell word uses its top bits as flags: 0x8000 is tested by isFlagged, 0x4000 by
	// isCellMarked and 0x2000 by hasAttr.
	return ((short[]) node.slots[4])[x + 141 * y];
    }

    public static boolean isFlagged(int x, int y, Node node)
    {
	if ((getCell(x, y, node) & 0x8000) != 0)
	    return true;
	else
	    return false;
    }

    public static boolean isCellMarked(int x, int y, Node node)
    {
	if ((getCell(x, y, node) & 0x4000) != 0)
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
	int level;
	if (5 <= CityRules.rateOf(cell.kind, cell.owner))
	    level = 1;
	else
	    level = 0;
	return (byte) level;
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
	return CityRules.getData(CityRules.getTask(CityRules.getCity())).board;
    }

    public static boolean isValid(Block block)
    {
	if (block.parent != null
		&& isLoaded(block.parent)
		&& (block.link == null || hasChildAt(block.link)))
	    return true;
	else
	    return false;
    }

    private static void addDelta(short dx, short dy, Surface surface)
    {
	surface.offsetX += dx;
	surface.offsetY += dy;
	return;
    }

    private static int findIndex(short value, Node node)
    {
	for (int j = 0; j < 5; j++)
	    if (value == ((short[]) node.slots[0])[j])
		return j;

	return -1;
    }

    public static void setText(Resource resource, Node node)
    {
	// A soft key (kind 19) keeps its text.
	if (node.kind == 19) {
	    node.slots[0] = resource;
	    return;
	}
	node.counters[0] = 1;
	node.slots[2] = resource;
	CityRules.layoutLines(node);
	return;
    }

    public static void drawNodeFrame(Surface surface,
	    int frame, int x, int y, Node node)
    {
	((Surface) node.slots[3]).draw(frame, surface, (short) x,
		(short) y, (short) 0, (short) 0, false, false);
	surface.flush();
	return;
    }

    public static void attachViewWith(Node child,
	    Surface table, Node holder)
    {
	CityRules.activate(holder);
	holder.slots[3] = table;
	attachChild(child, holder);
	invalidate(holder);
	return;
    }

    public static Resource loadResource(Node node, byte id)
    {
	return CityRules.readResource(node, id, 1);
    }

    public static Palette getActivePalette()
    {
	return getPalette((Node) CityRules.getCity().slots[4]);
    }

    public static void drawIfVisible(Surface target, Surface source,
	    int frame, int x, int y, Node node)
    {
	if (overlapsRect(source, frame, node, x, y))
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
	return CityRules.getTileByte(attribute, node);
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

    public static void setOffset(short offsetX, short offsetY, Node node)
    {
	node.states[5] = offsetX;
	node.states[6] = offsetY;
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
	    return cell.kind;
	else
	    return cell.kind;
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

    public static int getChildValue(byte slot, Node node)
    {
	return CityRules.getClampedValue(slot, (Node) node.slots[3]);
    }

    static Object getEntry(int key, Node node)
    {
	// Only the low 15 bits of key select the entry.
	return ((Object[]) node.slots[1])[extractBits(key, 32767, 0)];
    }

    private static void applyText(Resource resource, Node node)
    {
	CityRules.setLabel(resource, node);
	CityRules.setVisible(true, (Node) node.slots[28]);
	return;
    }

    public static void setZoom(byte zoom, Viewport viewport)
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

    public static int getCodeAttribute(byte id, Node node)
    {
	return CityRules.getTileByte(CityRules.codeOf(id), node);
    }

    public static int getLimit(byte id, Node node)
    {
	return CityRules.getCatalogField(id, 6, node);
    }

    public static boolean matchesCode(byte id, byte code, Node node)
    {
	if ((byte) CityRules.getCatalogField(id, 0, node) == code)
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
	if (block.mode != 0)
	{
	    CityRules.clearBlock(block);
	    return;
	}
	CityRules.clearBlock(block);
	block.next = CityRules.createCell(2818134);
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
	if (CityRules.getRowCount(node) > CityRules.getCapacity(node))
	    return true;
	else
	    return false;
    }

    public static boolean hasSpecialItem(Node node)
    {
	byte type = mapFaceIndex((Item) node.slots[3]);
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

    public static Resource appendBytes(byte ch)
    {
	byte bytes[] = new byte[2];
	bytes[0] = ch;
	bytes[1] = 0;
	return new Resource(bytes, 0);
    }

    public static short randomRange(short min, short max)
    {
	// The result is in [min, max] inclusive, provided nextRandom(true) is non-negative. For min = 2
	// and max = 5 it is 2 + r % 4.
	if (max != min)
	    return (short) (min + nextRandom(true)
		    % (max - min + 1));
	else
	    return min;
    }

    public static int offsetFor(int type, byte slot)
    {
	int offset;
	// Each type has its own base subtracted from slot: 31 for type 0, 39 for type 1 and 34 for any
	// other type.
	if (type == 0)
	    offset = slot - 31;
	else if (type == 1)
	    offset = slot - 39;
	else
	    offset = slot - 34;
	return offset;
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

    public static void setThreshold(byte threshold, Node node)
    {
	node.states[10] = threshold;
	return;
    }

    public static boolean hasMask(int mask, Node node)
    {
	if ((node.counters[5] & mask) != 0)
	    return true;
	else
	    return false;
    }

    public static void setPrev(Node prev, Node holder)
    {
	holder.slots[6] = prev;
	return;
    }

    public static void setOwner(Node node, Node owner)
    {
	// The sound player (kind 107, two slots) takes a sound group as its jingles (setTarget).
	if (owner.kind == 107) {
	    setTarget(node, owner);
	    return;
	}
	owner.slots[4] = node;
	return;
    }

    public static void setSlotTarget(Node target, Node holder)
    {
	holder.slots[7] = target;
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

    public static int extractBits(int value, int mask, int shift)
    {
	// The shift is unsigned, so a mask with the sign bit set still yields a non-negative field.
	return (value & mask) >>> shift;
    }

    public static void setCounter(int style, int resourceId, Node node)
    {
	initChildren(style, resourceId, node);
	node.counters[5] = 2;
	return;
    }

    public static void allocBuffer(Node node)
    {
	node.slots[1] = new int[12];
	return;
    }

    public static int getScore(byte slot, Node node)
    {
	// This scales a value out of 200 to a percentage; for example, 150 gives 75.
	return (100 * CityRules.getClampedValue(slot, node)) / 200;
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
	return CityRules.isOpenAt(cell.kind, cell.owner);
    }

    public static boolean isLocked(Cell cell)
    {
	return needsUnlock(cell.kind, cell.owner);
    }

    public static short[] makePair(short first, short second)
    {
	short pair[] = new short[2];
	pair[0] = first;
	pair[1] = second;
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
	Resource prefix = toBytes("MG_CATURI_");
	return CityRules.appendedTo(resource, prefix);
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
	Resource prefix = toBytes("MG_BUYURI_");
	return CityRules.appendedTo(resource, prefix);
    }

    // Called first by every Node constructor: sets the kind (nothing else assigns it) and sizes the
    // three arrays (slots, states, counters, in that order). flag and active stay 0.
    public static void initType(short kind, int nSlots, int nStates, int nCounters, Node node) {
        node.kind = kind;
        node.slots = new Object[nSlots];
        node.states = new short[nStates];
        node.counters = new int[nCounters];
        node.flag = 0;
        node.active = 0;
    }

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
            byte ch = resource.bytes[i];
            if (ch >= 65 && ch <= 90) {
                resource.bytes[i] = (byte) (ch + 32);
            }
        }
    }

    // JAD/manifest property named by key, as text; an empty Resource when the property is absent.
    public static Resource getAppProperty(Resource key) {
        String value = null;
        try {
            value = ((javax.microedition.midlet.MIDlet) midlet).getAppProperty(toAsciiString(key));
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
    // An id past the table's entries (the command ids of the language menu's rows) has no text.
    public static Resource getLabel(Node table, byte id) {
        if ((id & 0x7fff) >= ((Object[]) table.slots[1]).length) {
            return null;
        }
        return (Resource) getEntry(id, table);
    }

    // The map node of a city (getCity().slots[4], the node findItem searches), and in general the
    // node a holder keeps in slots[4].
    public static Node getMap(Node node) {
        return (Node) node.slots[4];
    }

    // Byte field of the current record of an item/tile node: the record starts at offset
    // ((int[]) slots[8])[states[2]] of the data bytes of slots[0], as in getTileByte(Node).
    public static int getTileByte(int field, Node node) {
        byte[] data = (byte[]) ((Node) node.slots[0]).slots[0];
        int offset = ((int[]) node.slots[8])[(byte) node.states[2]];
        return data[offset + field];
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
            return getBaseStat(type, node) != -127;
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
        byte[] aBytes = a.bytes;
        byte[] bBytes = b.bytes;
        for (int i = 0; ; i++) {
            // A buffer without a terminator ends where the array ends.
            byte p = aBytes != null && i < aBytes.length ? aBytes[i] : 0;
            byte q = bBytes != null && i < bBytes.length ? bBytes[i] : 0;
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
        short[] frames = font.sheet.frames;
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
        byte[] bytes = name.bytes;
        int length = stringLength(bytes);
        if (length == 0) {
            return 1;
        }
        if (bytes[0] >= '0' && bytes[0] <= '9') {
            int code = 0;
            for (int i = 0; i < length && bytes[i] >= '0' && bytes[i] <= '9'; i++) {
                code = code * 10 + (bytes[i] - '0');
                if (code > 255) {
                    return 1;
                }
            }
            return code < 2 ? 1 : (short) code;
        }
        if (length < 2 || length > 2 && bytes[2] != '-' && bytes[2] != '_') {
            return 1;
        }
        int c0 = bytes[0] | 0x20;
        int c1 = bytes[1] | 0x20;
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

    // Whether the player may choose the language (the options' language row, -35): not when the
    // descriptor's Force-Locale names one, as getLocale then takes it; "auto-xx" only names the
    // one taken when the device names none.
    public static boolean canChooseLocale() {
        return normalizeLocale(parseLocale(new Resource(getAppProperty(toBytes("Force-Locale")), 0))) == 1;
    }

    // The text table messages are looked up in (getMessage): the resource group (slots[4]) of
    // the screen on show, which holds every text of that screen by entry id.
    public static Node getTextTable() {
        Node screen = getScreen();
        if (screen == null) {
            // A screen being opened (its execute) has no screen on show before it.
            screen = (Node) ((Node) getAppState().slots[15]).slots[1];
        }
        return (Node) screen.slots[4];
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

    // ---- the load queue ----

    /**
     * Loads what waits in the load queue (global.slots[4]); the game loop calls it on every
     * pass, until nothing more can be loaded. The kind-0 source opens its chunked stream (kind 38:
     * /gamelib.0, /gamelib.1, ...), which then stands in its slots[1] for its name, so that the
     * source reads through it (readByte, readTextBody); slots[2] gets the group table that follows
     * the stream's 8-byte header: an int count, then the int stream position of each group number
     * (0 = no such group). A kind-133 group waits for its source and for the groups it depends on
     * (slots[2]); it is read at the position of its group number (active): a short entry count,
     * then each entry as a tag byte and what readObject reads for it, or tag 0 and the number of
     * a widget read before in the group (in reading order), into slots[1] for getEntry; slots[3]
     * is entry 0 again.
     * Flag 6 marks it loaded (isLoaded). A queued screen leaves the queue when its own group is
     * loaded, which isLoaded then tells (isNodeActive).
     */
    public static void loadQueued() {
        Vector queue = (Vector) global.slots[4];
        boolean loaded = true;
        while (loaded) {
            loaded = false;
            for (int i = 0; i < queue.size(); i++) {
                Node node = (Node) queue.elementAt(i);
                if (loadNode(node)) {
                    queue.removeElementAt(i--);
                    loaded = true;
                }
            }
        }
    }

    // The widgets read so far from the group being loaded, in their order: an entry of tag 0 is
    // one of them again (shared: a screen's parts are entries and also widgets in its tree).
    private static Vector groupWidgets;

    private static boolean loadNode(Node node) {
        if (node.kind == 0) {
            Node stream = new Node((Resource) node.slots[1], 38);
            if ((InputStream) stream.slots[2] == null) {
                return false;
            }
            seekStream(8, stream);
            int[] table = new int[readInt(stream)];
            for (int i = 0; i < table.length; i++) {
                table[i] = readInt(stream);
            }
            node.slots[1] = stream;
            node.slots[2] = table;
            return true;
        }
        if (node.kind != 133) {
            // A screen (refreshState) leaves once the resource group of its id is loaded.
            return !(node.slots[3] instanceof Node) || isLoaded((Node) node.slots[3]);
        }
        Node source = (Node) node.slots[0];
        Node[] needs = (Node[]) node.slots[2];
        if (!isNodeActive(source)) {
            return false;
        }
        for (int i = 0; i < needs.length; i++) {
            if (needs[i] != null && !isLoaded(needs[i])) {
                return false;
            }
        }
        int[] table = (int[]) source.slots[2];
        if (node.active < 0 || node.active >= table.length || table[node.active] == 0) {
            return false;
        }
        seekStream(table[node.active], (Node) source.slots[1]);
        Object[] entries = new Object[readShort(source)];
        node.slots[1] = entries;
        // What the group refers to (readReference) is found in it and in the groups it needs.
        source.slots[0] = node;
        groupWidgets = new Vector();
        for (int i = 0; i < entries.length; i++) {
            byte tag = CityRules.readByte(source);
            entries[i] = tag == 0 ? groupWidgets.elementAt(readShort(source)) : readObject(tag, false, false, source);
        }
        groupWidgets = null;
        // Its first entry is also its "item -1" (getChild(-1, group), as linkParent reads it).
        node.slots[3] = entries.length > 0 ? entries[0] : null;
        node.flag = 6;
        return true;
    }

    // ---- byte streams ----

    /**
     * Next byte of a stream node. Kind 38 (a chunked resource file) reads through readFully into
     * its byte[4] in slots[0]; records (kind 11) and save sections (kind 24) take the byte at the
     * cursor counters[1] of their bytes in slots[0].
     */
    public static byte readByte(Node node) {
        if (node.kind == 0) {
            return readByte((Node) node.slots[1]);
        }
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
        if (node.kind == 0) {
            return readBytes(count, (Node) node.slots[1]);
        }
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
        // The city screen hands its map view (kind 49) a title when the city's task changes: the
        // view has no text to show it in, so the title is not shown.
        if (node.kind == 49) {
            return;
        }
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

    // Text of a scrolling text box, a list whose first child is the label that shows the text
    // (as layoutChildren fills a list); fromTop scrolls it back to its first line.
    public static void setText(Node box, Resource text, boolean fromTop) {
        setText(text, getChild(0, box));
        if (fromTop && box.states.length > 6) {
            setOffset((short) 0, (short) 0, box);
        }
    }

    // The colour (style byte) of a text label, states[5] as readFields(106) loads it. A kind-19
    // holder (a screen's soft key, slots[6] the primary, slots[5] the secondary) takes the
    // command id of its key (-45: back; 0: none), which pressKey sends.
    public static void setTextColor(int color, Node label) {
        if (label.kind == 19) {
            label.active = (short) color;
            return;
        }
        if (label.states.length > 5) {
            label.states[5] = (short) color;
            invalidate(label);
        }
    }

    // Shows a message in a label (the city screen's overlay, getDialogNode) and shows it.
    public static void showMessage(Resource text, Node dialog) {
        setLabel(text, dialog);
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
     * 94, 105, 115, 116, 124, 174): the children addMember put in slots[2] (count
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
    public static int getRequiredGood(Node item) {
        return getTileByte(9 + 11, item);
    }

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

    // count text bytes from the stream, returned with the 0 terminator that Resource text needs.
    public static byte[] readText(short count, Node node) {
        byte[] bytes = new byte[count + 1];
        for (int i = 0; i < count; i++) {
            bytes[i] = CityRules.readByte(node);
        }
        bytes[count] = 0;
        return bytes;
    }

    // Total length of a kind-38 chunked file (counters[1], from its header).
    public static int getStreamLength(Node node) {
        return node.counters[1];
    }

    // ---- object reader ----

    /**
     * Reads one object of class tag from the stream. With nullable set, a boolean byte first
     * says whether the object is there. Nodes carry their own class code (a short) and are built
     * with new Node(code) and filled by readFields; the other tags are: 4 text or int table,
     * 9 short[], 23 font (Config), 5/-21/-57 image or sprite sheet (Surface), -90 the data of a
     * font (kind 80), 1 Integer, 2 byte[], 3 Picture, 16 sound (Config), 6 an object read before
     * (readReference). No caller sets shared.
     */
    public static Object readObject(byte tag, boolean nullable, boolean shared, Node source) {
        if (nullable && !readBoolean(source)) {
            return null;
        }
        switch (tag) {
            case 1:
                return new Integer(readInt(source));
            case 2:
                return readBytes(readInt(source), source);
            case 3: {
                byte[] png = readBytes(readInt(source), source);
                Picture picture = new Picture();
                setPixels(png, picture);
                return picture;
            }
            case 16: {
                Config sound = new Config(0);
                setMimeType(source, sound);
                return sound;
            }
            case 6:
                return readReference(source);
            case -90:
                return readFontData(source);
            case 4: {
                Resource text = new Resource(0);
                text.mode = CityRules.readByte(source);
                if (text.mode == 2) {
                    // A text that another group holds (a language's words): a copy of it.
                    return new Resource((Resource) readReference(source), 0);
                }
                readTextBody(source, text);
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
                return readFont(source);
            case 5:
            case -21:
            case -57:
                return readSurface(source);
            default: {
                short code = readShort(source);
                // Class code -1: a widget read before in the group, by its number (shared).
                if (code == -1) {
                    return groupWidgets.elementAt(readShort(source));
                }
                Node node = new Node(code);
                if (groupWidgets != null) {
                    groupWidgets.addElement(node);
                }
                readFields(source, node);
                return node;
            }
        }
    }

    /**
     * Tag 6 (and a text of mode 2): something read before, the same object: a short d, the group
     * it is in (-1 the group being read, else the group's d-th dependency, loaded before it), a
     * short, its entry there, then a short count of the child numbers (getChild) that lead from
     * that entry to it.
     */
    public static Object readReference(Node source) {
        Node group = (Node) source.slots[0];
        short d = readShort(source);
        if (d >= 0) {
            group = ((Node[]) group.slots[2])[d];
        }
        Object found = ((Object[]) group.slots[1])[readShort(source)];
        for (int n = readShort(source); n > 0; n--) {
            found = getChild(readShort(source), (Node) found);
        }
        return found;
    }

    /**
     * Tag -90: the data of a font, a kind-80 node: its 15 header bytes in slots[0] (byte 0 the
     * version, 3 at most: no kerning pairs), then the frame table of its glyph sheet in slots[2]
     * (short count, 8 shorts a glyph, glyph code in the low byte of short 7, rows ordered by
     * code). slots[3] gets the empty code-to-row lookup that readFontInto fills.
     */
    public static Node readFontData(Node source) {
        Node font = new Node(80);
        font.slots[0] = readBytes(15, source);
        short[] frames = (short[]) readObject((byte) 9, false, false, source);
        font.slots[2] = frames;
        int count = frames.length >> 3;
        int span = count == 0 ? 0 : (frames[((count - 1) << 3) + 7] & 0xFF) - (frames[7] & 0xFF) + 1;
        font.slots[3] = new short[2 + span];
        return font;
    }

    // Tag 23: a font (the Entry of kind 106 is a Config used as a font), read by readFontInto.
    public static Config readFont(Node source) {
        Config font = new Config(0);
        readFontInto(source, font);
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
        // Without a frame table the sheet is one frame, the whole image (draw reads no table).
        surface.frames = count > 0 ? frames : null;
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
     * store named in slots[2] (mode 1 replaces it, mode 2 adds one). A registry entry (kind 152,
     * a panel's style group) gives its reference back, as a screen's window group does. Other
     * nodes have their stream closed.
     */
    public static void releaseBuffer(Node node) {
        if (node == null) {
            return;
        }
        if (node.kind == 152) {
            releaseEntry(node);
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
    public static boolean hasData(Node section) {
        return section != null && section.active != 0;
    }

    // Ends writing a section: it is marked as holding data (or not) and as changed, so the next
    // loadOrSave(1, ...) writes it.
    public static void closeSection(boolean present, Node section) {
        section.active = (short) (present ? 1 : 0);
        section.flag = 1;
    }

    // Clears section i of the save table: no data, zeroed bytes, changed.
    public static void clearSection(int i, Node[] saves) {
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
        closeSection(false, section);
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

    // The six sections of a save (kind 98), sized to what their writers put in them: 0 one full
    // kind-155 detail (16 + 1 + 96 + 2 + 300*5 + 45), 1 three short ones (3 * (16 + 1 + 96 + 2 +
    // 300*3 + 45)), 2 the kind-35 node (24), 3 the settings (7 shorts, 2 ints, kind 31), 4 the
    // kind-167 stats (25), 5 the kind-129 task (101 + 2 * Block.count, room for 13 values each).
    public static Node[] createSections(Node[] saves) {
        int[] sizes = { 1660, 3180, 24, 32, 25, 128 };
        Node[] sections = new Node[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            sections[i] = new Node(sizes[i], 24);
        }
        return sections;
    }

    // The saved game: section 5 into the kind-108 node of the app state, when it holds data.
    public static void readSection(Condition owner) {
        Node state = (Node) getRoot().slots[10];
        Node section = entryAt(getSaveSlot(), (Node[]) state.slots[3]);
        if (hasData(section)) {
            readState(section, (Node) state.slots[5]);
        }
    }

    /**
     * Writer twin of readState(Node, boolean, Node): a kind-155 detail node (four ints, its
     * kind-142 and kind-72 entries, its map, 45 flags) or a kind-42 map (count, then 300 cell
     * records of 3 bytes, 5 with full).
     */
    public static void writeState(Node out, boolean full, Node node) {
        if (node.kind != 42) {
            for (int i = 0; i < 4; i++) {
                writeInt(((int[]) node.slots[10])[i], out);
            }
            writeNode(out, (Node) node.slots[6]);
            writeNode(out, (Node) node.slots[3]);
            writeState(out, full, (Node) node.slots[2]);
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
            CityRules.writeByte(cell.kind, out);
            if (full) {
                CityRules.writeByte(cell.count, out);
                CityRules.writeByte(cell.slot, out);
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
            closeSection(false, primary);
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
        // same blank board writeRecord wrote it from (newBlankBoard(0, block)), which is dropped.
        Palette board = block.board;
        if (id == -1 || board == null) {
            board = newBlankBoard(0, block);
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
        // The steps are a stack (pushIndex): the next one is below the current top.
        script.counters[0]--;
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

    // ---- save writer helpers ----

    // One boolean as a byte, 1 or 0 (readBoolean and the readState flag loops read it back).
    public static void writeBoolean(boolean value, Node out) {
        CityRules.writeByte((byte) (value ? 1 : 0), out);
    }

    // writeRecord: a block without a board is written through a blank board of kind code, on
    // no cell; readPart reads such a record back into the same kind of board and drops it.
    public static Palette newBlankBoard(int code, Block block) {
        Palette board = new Palette(block.owner, code);
        board.id = -1;
        board.column = -1;
        board.row = -1;
        return board;
    }

    // ---- commands of a screen ----

    // Registers a command with the screen's listener list, the mirror of removeListener: any
    // other kind passes it on to slots[17] until the kind-39 list is reached, which keeps its
    // commands in slots[0] and their count in counters[0].
    public static void addListener(Command command, Node screen) {
        if (screen.kind != 39) {
            addListener(command, (Node) screen.slots[17]);
            return;
        }
        Command[] commands = (Command[]) screen.slots[0];
        for (int i = 0; i < screen.counters[0]; i++) {
            if (commands[i] == command) {
                return;
            }
        }
        if (screen.counters[0] == commands.length) {
            Command[] grown = new Command[commands.length + 5];
            System.arraycopy(commands, 0, grown, 0, commands.length);
            commands = grown;
            screen.slots[0] = grown;
        }
        commands[screen.counters[0]] = command;
        screen.counters[0]++;
    }

    // Ends the placement that key 5 of the game screen (kind 158) began: that key puts the map's
    // palette (slots[9] game, its slots[4] map) in state 2 and opens dialog 0.
    public static void close(Node screen) {
        closeDialog(screen);
        Palette palette = getPalette((Node) ((Node) screen.slots[9]).slots[4]);
        palette.state = 0;
    }

    // ---- level selection screen (kind 188) ----

    /**
     * The marker has reached entry index (message 1, param 1 of the move timer in slots[22]):
     * it is put on the entry's point (slots[27]/[28]) and the hidden slots[13] is shown again.
     * The 800 ms timer in slots[24] then sends param 2, which ends the move (states[0] = 0).
     */
    public static void openEntry(int index, Node screen) {
        setPosition((short) ((int[]) screen.slots[27])[index], (short) ((int[]) screen.slots[28])[index],
                (Node) screen.slots[25]);
        setVisible(true, (Node) screen.slots[13]);
        Node timer = (Node) screen.slots[24];
        timer.counters[1] = 800;
        timer.slots[0] = (Node) screen.slots[1];
        timer.counters[0] = 2;
        startTimer(timer);
    }

    // ---- rating panel (kind 171) ----

    // prepareAndRate has just rebuilt the panel's view: the cached values (slots[2]) and the cached
    // rating (counters[0]) are made to match nothing, so updateRating pushes every value again.
    public static void prepare(Node panel) {
        int[] cache = (int[]) panel.slots[2];
        for (int i = 0; i < cache.length; i++) {
            cache[i] = Integer.MIN_VALUE;
        }
        panel.counters[0] = Integer.MIN_VALUE;
    }

    public static Node getRoot() {
        return root;
    }

    // The current city is the kind-108 progress node of the app state (root.slots[10].slots[5]):
    // slots[0] stats (187), [1] view (193), [3] task (129), [4] map (71), [5] Node(35), [6] Node(164).
    public static Node getCity() {
        return (Node) ((Node) getRoot().slots[10]).slots[5];
    }

    // First child of a container (sibling chain through slots[0]) (slots[3]).
    public static Node getFirstChild(Node node) {
        return (Node) node.slots[3];
    }

    // Kind 129 keeps its info node (kind 27) in slots[0].
    public static Node getInfo(Node task) {
        return (Node) task.slots[0];
    }

    public static Node getParent(Node node) {
        return node.getParent();
    }

    // The city's view node (kind 193): its slots[2] is the current kind-155 entry.
    public static Node getCityView(Node city) {
        return (Node) city.slots[1];
    }

    // The widget added under the city (kind 108 slots[2]).
    public static Node getHeader(Node city) {
        return (Node) city.slots[2];
    }

    // The kind-155 entry that holds the stats and flags.
    public static Node getParentNode(Node node) {
        switch (node.kind) {
            case 155:
                return node;
            case 193:
                return (Node) node.slots[2];
            case 108:
                return getParentNode((Node) node.slots[1]);
            case 86:
            case 120:
                // A scrolling list: its content is the first child.
                return getFirstChild(node);
            default:
                // Anything else (the player, a task, a building) belongs to the current city's entry.
                return getParentNode(getCity());
        }
    }

    // Widget containers keep their children in a chain: slots[3] is the first added (drawn first,
    // so later ones are drawn over it), each child's slots[0] points to the one added after it,
    // slots[2] is the last added, and a child's slots[1] is its parent. A null parent only takes
    // the child out of its old parent.
    public static void addChild(Node parent, Node child) {
        Node old = child.getParent();
        if (old != null && old != parent && hasChildChain(old)) {
            unlinkNode(child, old);
        }
        child.slots[1] = parent;
        if (parent != null && old != parent && hasChildChain(parent)) {
            child.slots[0] = null;
            if ((Node) parent.slots[2] == null) {
                parent.slots[3] = child;
            } else {
                ((Node) parent.slots[2]).slots[0] = child;
            }
            parent.slots[2] = child;
            computeBounds(child);
        }
    }

    // A widget container has a position (states[0..2]) and the child chain in slots[2..3].
    private static boolean hasChildChain(Node node) {
        return node.states.length >= 3 && node.slots.length > 3;
    }

    // The child whose slots[0] link points at node (node was added right after it), or null.
    public static Node getPreviousSibling(Node node, Node parent) {
        for (Node child = (Node) parent.slots[3]; child != null; child = (Node) child.slots[0]) {
            if ((Node) child.slots[0] == node) {
                return child;
            }
        }
        return null;
    }

    // Takes the node out of its parent's child chain.
    public static void detach(Node node) {
        addChild(null, node);
    }

    // Takes child out from under owner, if it is still there.
    public static void detach(Node owner, Node child) {
        if (child.getParent() == owner) {
            addChild(null, child);
        }
    }

    // Removes the cell from the depth-sorted list in list.slots[0] (the inverse of insertSorted).
    public static void detach(Cell cell, Node list) {
        ListNode prev = null;
        for (ListNode entry = (ListNode) list.slots[0]; entry != null; entry = entry.next) {
            if (entry.cell == cell) {
                if (prev == null) {
                    list.slots[0] = entry.next;
                } else {
                    prev.next = entry.next;
                }
                return;
            }
            prev = entry;
        }
    }

    // Puts the content part of a scrolling list under the list.
    public static void attachContent(Node content, Node list) {
        if (content.getParent() != list) {
            addChild(list, content);
        }
    }

    // Puts node under parent and parent under container (a label and its row).
    public static void attachNode(Node parent, Node node, Node container) {
        if (node.getParent() != parent) {
            addChild(parent, node);
        }
        if (parent.getParent() != container) {
            addChild(container, parent);
        }
        computeBounds(parent);
    }

    // Shows a spawned node on the root widget.
    public static void attachNode(Node node) {
        addChild((Node) getRoot().slots[6], node);
    }

    // Links target to its source; a null source unlinks it.
    public static void bind(Node source, Node target) {
        target.slots[1] = source;
    }

    // The screen manager binds the header's sound groups to the sound player (kind 107), whose
    // banks are the kind-166 node in its slots[1] (selectIcon): group 6 gives the jingles of
    // types 2 to 11 (bank 0), group 4 the sound of type 0 (bank 1); bank 2 follows with them.
    public static void bindNext(Node entry, Node player) {
        setTarget(entry, player);
    }

    public static void bindPrevious(Node entry, Node player) {
        ((Node) player.slots[1]).slots[1] = entry;
        bindRefusal(player);
    }

    // Bank 2 of the sound player, the refusal (selectIcon type 1): group 85 over the sound set the
    // options' second row chose (kind 31's value 0..2: group 82..84, as bindVariant picks it); the
    // one it held is given back first.
    public static void bindRefusal(Node player) {
        Node banks = (Node) player.slots[1];
        if (banks.slots[2] != null) {
            releaseEntry((Node) banks.slots[2]);
        }
        bindVariant((byte) getCurrentTool().active, banks);
    }

    /**
     * Section 3 of the kept save, as the start script's step 4 reads it back (Node.update, kind
     * 50): the sound switch (a short, 1 on), six shorts it passes over, the language chosen (kind
     * 68's active), the sound level (kind 189's states[1]), then kind 31; the save is written.
     */
    public static void saveSettings() {
        Node state = getAppState();
        Node save = ((Node[]) state.slots[3])[0];
        Node section = section(3, save);
        prepare(0, section);
        writeShort((short) (isChecked((Node) state.slots[9]) ? 1 : 0), section);
        for (int i = 0; i < 6; i++) {
            writeShort((short) 0, section);
        }
        writeInt(((Node) state.slots[8]).active, section);
        writeInt(getSettings().states[1], section);
        writeNode(section, (Node) state.slots[2]);
        closeSection(true, section);
        loadOrSave(1, save);
    }

    /**
     * The save (quitting, leaving the city screen): a city that was set up (it has its view)
     * goes into its sections, as writeNode writes kind 108 (0 its current entry, 1 the three
     * entries, 2 the progress, its page the city's site, 5 the task), then the kept save writes
     * what changed to its store.
     */
    public static void saveGame(Node[] saves) {
        Node city = getCity();
        if (city.slots[1] != null && city.active == 3) {
            replaceChild(city.counters[0], 0, getProgress(city));
            writeNode(entryAt(5, saves), city);
        }
        loadOrSave(1, saves[0]);
    }

    // An options row that switches a setting, -36 the sound (the sound player's flag) or -30 the
    // sound set (kind 31's value): the screen shows it again, its row still chosen, and the
    // settings are saved.
    private static boolean switchSetting(int id, Node screen) {
        Node player = (Node) getAppState().slots[9];
        if (id == -36) {
            setChecked(!isChecked(player), player);
        } else {
            getCurrentTool().active = (short) ((getCurrentTool().active + 1) % 3);
            bindRefusal(player);
        }
        screen.counters[6] = ((Node) screen.slots[8]).counters[2];
        screen.execute();
        saveSettings();
        return true;
    }

    // A registry entry (kind 152, a block's text) gives its reference back (releaseEntry);
    // any other node is disposed.
    public static void disposeNode(Node node) {
        if (node.kind == 152) {
            releaseEntry(node);
            return;
        }
        node.dispose();
    }

    // Base set-up of a widget (and re-showing it later): visible, and its area marked for redraw
    // once it hangs in the tree. Only slots[0..1] and states[0..2] exist on every widget kind.
    public static void activate(Node node) {
        node.flag = 1;
        if (node.slots.length > 1 && node.slots[1] instanceof Node && node.states.length >= 3) {
            computeBounds(node);
        }
    }

    // A kind-155 entry's id, and for one of a view's three entries its index.
    public static int getIndex(Node node) {
        return node.counters[0];
    }

    // Kind 193 runs its current entry (slots[2]).
    public static Node getCurrentEntry(Node view) {
        return (Node) view.slots[2];
    }

    // The level of a kind-187 level data node (Node(level, 187) keeps it in counters[0]).
    public static int getVariant(Node node) {
        return node.counters[0];
    }

    // Deferred groups wait in the Vector of global.slots[4] until they are registered.
    public static boolean isQueued(Node node) {
        return ((java.util.Vector) global.slots[4]).contains(node);
    }

    public static Object elementAt(int index, Node list) {
        return ((java.util.Vector) list.slots[0]).elementAt(index);
    }

    // Element i of a collection node: a Vector or an array in slots[0] (or an array in slots[1]),
    // a list's row (Node[] in slots[4]), else the i-th child widget.
    public static Object getChildAt(int index, Node node) {
        if (node.slots.length > 0 && node.slots[0] instanceof java.util.Vector) {
            return ((java.util.Vector) node.slots[0]).elementAt(index);
        }
        if (node.slots.length > 0 && node.slots[0] instanceof Object[]) {
            return ((Object[]) node.slots[0])[index];
        }
        if (node.slots.length > 1 && node.slots[1] instanceof Object[]) {
            return ((Object[]) node.slots[1])[index];
        }
        if (node.slots.length > 4 && node.slots[4] instanceof Node[]) {
            return getItemAt(index, node);
        }
        return getChild(index, node);
    }

    // The slot of a progress node's unlock flags that belongs to its current level.
    public static int indexOf(Node progress) {
        return progress.counters[0];
    }

    // An entry's number -> index into the unlock flags of progress.slots[0].
    public static int unlockFlagIndex(int index, Node progress) {
        return index % ((boolean[]) progress.slots[0]).length;
    }

    // The active node is the shared global node.
    public static Node getActiveNode() {
        return global;
    }

    // The city is shared, not cloned, by the nodes that keep it.
    public static Node copyNode(Node node) {
        return node;
    }

    // Moves the kind-18 node of a kind-49 view on by dt.
    public static void advanceNode(int dt, Node node) {
        node.update(0, dt);
    }

    // Iterator nodes: slots[0] the kind-42 map (Cell[] in slots[1], count in flag), slots[1] the
    // filter, counters[0] the position.
    public static boolean hasMore(Node iterator) {
        return iterator.counters[0] < ((Node) iterator.slots[0]).flag;
    }

    public static void advanceUntilMatch(Node iterator) {
        Node map = (Node) iterator.slots[0];
        Cell[] cells = (Cell[]) map.slots[1];
        do {
            iterator.counters[0]++;
        } while (iterator.counters[0] < map.flag && !cellPassesFilter(iterator.slots[1], cells[iterator.counters[0]]));
    }

    // A Condition filter selects cells of its type (kind 0 takes every cell).
    private static boolean cellPassesFilter(Object filter, Cell cell) {
        if (cell == null) {
            return false;
        }
        if (filter instanceof Condition) {
            Condition condition = (Condition) filter;
            return condition.kind == 0 || cell.type == condition.kind;
        }
        return true;
    }

    // Kind 23: empties its container (slots[1]) and shows the three new toggles of slots[2],
    // which are put into the container afterwards.
    public static void initChildren(Node group) {
        Node container = (Node) group.slots[1];
        if (container != null) {
            while ((Node) container.slots[3] != null) {
                addChild(null, (Node) container.slots[3]);
            }
        }
        Node[] toggles = (Node[]) group.slots[2];
        for (int i = 0; i < toggles.length; i++) {
            if (toggles[i] != null) {
                activate(toggles[i]);
            }
        }
    }

    // Kind 95: shows the toggles and commands of its kind-23 group.
    public static void activateGroupParts(Node node) {
        Node group = (Node) node.slots[1];
        Node[] commands = (Node[]) group.slots[0];
        Node[] toggles = (Node[]) group.slots[2];
        for (int i = 0; i < 3; i++) {
            if (toggles[i] != null) {
                activate(toggles[i]);
            }
            if (commands[i] != null) {
                activate(commands[i]);
            }
        }
    }

    // Kind 113 keeps an int list in slots[1] with its length in counters[2]: make room for more.
    public static void expandNode(Node node) {
        // The caller passes the root's slots[1], which stays empty (nothing adopts the root): then
        // there is nothing to grow.
        if (node == null) {
            return;
        }
        int[] old = (int[]) node.slots[1];
        if (node.counters[2] >= old.length) {
            int[] grown = new int[old.length * 2 + 1];
            System.arraycopy(old, 0, grown, 0, old.length);
            node.slots[1] = grown;
        }
    }

    // Kind 129's box at root.slots[10].slots[2] (kind 31) is the tool in use: flag is the tool
    // (action) id, 10 = none, and slots[0] marks the actions already started (tryStartAction).
    public static Node getCurrentTool() {
        return (Node) ((Node) getRoot().slots[10]).slots[2];
    }

    // The id list of a type table node (a Resource int list in slots[0]); collectKinds counts it
    // and then reads its values one by one.
    public static Object getEntries(Node node) {
        return node.slots[0];
    }

    // The pool of ids that countMatches consumes: the city's id list (stats slots[0]).
    public static Resource getIdPool(Node city) {
        return (Resource) getEntries(getStats(city));
    }

    // The saves of the app state (root.slots[10].slots[3], the two kind-98 containers), as
    // checkTrigger passes them to setTarget.
    public static Node[] getSaves() {
        return (Node[]) ((Node) getRoot().slots[10]).slots[3];
    }

    // Element i of a container's child array (slots[0]); for a kind-98 save, its section i.
    public static Node getChildFrom(int index, Node node) {
        Node[] children = (Node[]) node.slots[0];
        if (index < 0 || index >= children.length) {
            return null;
        }
        return children[index];
    }

    // The entry's level index (0..2, counters[0]) is the class the screens pick their ids by.
    public static int getEraClass(Node entry) {
        return entry.counters[0];
    }

    // The session values that getOpcodeValue returns for opcodes 0 (the board) and 19 (the slot).
    public static int getCode(Palette session) {
        return session.code;
    }

    public static int getCode(Node slot) {
        return slot.counters[2];
    }

    // The level count of an entry: its kind-142 node (slots[6]) is seeded from the creator's
    // stat 2, 8 once the creator is complete.
    public static int getQuantity(Node entry) {
        return ((Node) entry.slots[6]).counters[0];
    }

    // An entry shows the extra row when one of its four effect slots (slots[10]) is set.
    public static boolean hasExtra(Node entry) {
        int[] effects = (int[]) entry.slots[10];
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != 0) {
                return true;
            }
        }
        return false;
    }

    // The next sibling of a widget in its parent's chain (slots[0], the one added after it), or null.
    public static Node getSibling(Node node) {
        if (node == null || node.slots.length == 0 || !(node.slots[0] instanceof Node)) {
            return null;
        }
        return (Node) node.slots[0];
    }

    // The event log of a task (kind 129 slots[4], the kind-81 node addEntry fills) is what the
    // status label of kind 158 shows.
    public static Object getEventLog(Node task) {
        return task.slots[4];
    }

    // The first selectable item of a list (items in slots[4], count in counters[1]); the mirror of
    // findLastSelectable, which looks from the end.
    public static Node findActive(Node list) {
        Node[] items = (Node[]) list.slots[4];
        for (int i = 0; i < list.counters[1]; i++) {
            if (isSelectable(items[i])) {
                return items[i];
            }
        }
        return list.counters[1] > 0 ? items[0] : null;
    }

    // The flag read after a track's target and property (kinds 170, 186) switches the track on.
    public static void setTrackEnabled(boolean enabled, Node track) {
        track.flag = (short) (enabled ? 1 : 0);
    }

    // Kind 172: a slot number is clamped to the rows of its list (slots[8], count counters[1]).
    public static int clampIndex(int index, Node screen) {
        int count = ((Node) screen.slots[8]).counters[1];
        if (index >= count) {
            index = count - 1;
        }
        if (index < 0) {
            index = 0;
        }
        return index;
    }

    // A screen's children are built once its resource group (its entry in slots[3]) is loaded
    // and each child says it is.
    public static boolean areChildrenBuilt(Node node) {
        if (node.slots[3] instanceof Node && !isLoaded((Node) node.slots[3])) {
            return false;
        }
        Node[] children = (Node[]) node.slots[2];
        for (int i = 0; i < node.counters[0]; i++) {
            if (children[i] != null && !isLoaded(children[i])) {
                return false;
            }
        }
        return true;
    }

    // The city answers a select key once it has finished loading (active 3) and its task clock
    // is not paused.
    public static boolean canDo(Node city) {
        return (byte) city.active == 3 && !isPaused(getTask(city));
    }

    // The building of the entry (the kind-155 cell node) whose anchor is exactly (x, y).
    public static Cell buildingAt(int x, int y, Node entry) {
        for (ListNode slot = (ListNode) ((Node) entry.slots[8]).slots[0]; slot != null; slot = slot.next) {
            if (slot.cell.x == x && slot.cell.y == y) {
                return slot.cell;
            }
        }
        return null;
    }

    // Takes the cell covering (x, y) off the entry (the inverse of createEntry/updateArea): out of
    // the bucket (slots[2]), the locked list (slots[7]) and the map list (slots[8]); updateTile
    // then frees its size-by-size square on the map. size is that cell's size, as the callers pass.
    public static void removeCellAt(int x, int y, int size, Node entry) {
        Cell cell = findItem(x, y, entry);
        if (cell == null) {
            return;
        }
        // removeItem and detach leave a list alone when the cell is not in it.
        Node bucket = (Node) entry.slots[2];
        if (bucket != null && bucket.kind == 42) {
            removeItem(cell, bucket);
        }
        detach(cell, (Node) entry.slots[7]);
        detach(cell, (Node) entry.slots[8]);
        updateTile(cell, entry);
        ((Node) entry.slots[4]).flag = 1;
    }

    // Places a cell of the tool's kind at (x, y) of the city: into the entry's lists and bucket
    // (createEntry), its square into the map's occupancy bits and its tile into the map, as the
    // kind-164 set-up places the pre-built cells.
    public static void placeCellAt(byte kind, int x, int y, Node city) {
        Node entry = getParentNode(city);
        Node map = (Node) city.slots[4];
        Cell cell = createEntry(kind, x, y, true, entry);
        addCellTo(cell, map);
        setTile(x, y, tileOf(cell), map);
    }

    // After a move the city's map view (kind 164 in slots[6]) is marked to be brought up to date,
    // as kind 175 marks it when its scroll ends.
    public static void markMapViewChanged(Node city) {
        ((Node) city.slots[6]).flag = 1;
    }

    // Kind 158: ends the command of code 0 (slots[11]), as codes 3/11 of other kinds do.
    public static void cleanupNode(Node screen) {
        Command command = (Command) screen.slots[11];
        if (command != null) {
            removeListener(command, screen);
            command.dispose();
            screen.slots[11] = null;
        }
    }

    // Dispose of kind 158, step 1: its commands of slots[11], [13] and [15] (slots[12] and [14]
    // are released by the later steps). slots[9] is the shared city and stays.
    public static void clearCommands(Node screen) {
        for (int i = 11; i <= 15; i += 2) {
            Command command = (Command) screen.slots[i];
            if (command != null) {
                removeListener(command, screen);
                command.dispose();
                screen.slots[i] = null;
            }
        }
    }

    // Dispose of kind 158, step 2: the tool shown and the cached soft-key text ids go back to
    // their start values, so a reopened screen builds them again.
    public static void clearSpecial(Node screen) {
        screen.states[1] = 0;
        screen.counters[7] = -1;
        screen.counters[8] = -1;
    }

    // A task's block starts again: its texts are those of group 86, the group resetBlock names
    // (resolveRefs reads entry 0 of its owner's and its parent's groups; isValid waits for the
    // parent to load).
    public static void clearBlock(Block block) {
        if (block.parent != null) {
            releaseEntry(block.parent);
        }
        block.parent = lookupSlot(2818134);
        block.owner = block.parent;
        block.kind = 0;
        block.state = 0;
        block.index = 0;
        if (block.values != null) {
            for (int i = 0; i < block.values.length; i++) {
                block.values[i] = 0;
            }
        }
        block.primary = null;
        block.secondary = null;
        block.content = null;
        block.next = null;
    }

    // Kind 95: the active and flag states set on it since its group (slots[1], kind 23) was built
    // go into the group and its first two toggles, as the kind-95 build does.
    public static void applyPending(Node node) {
        Node group = (Node) node.slots[1];
        if (group == null) {
            return;
        }
        group.active = node.active;
        group.flag = node.flag;
        Node[] toggles = (Node[]) group.slots[2];
        if (toggles[0] != null) {
            setChecked(node.active != 0, toggles[0]);
        }
        if (toggles[1] != null) {
            setChecked(node.flag != 0, toggles[1]);
        }
    }

    // Sound settings (kind 189): the stored level (states[0]) becomes the level in use
    // (states[1]) and is set on the players of the channels (Config.handle is the sound node,
    // its slots[0].slots[2] the Player, its states[1] its own level, as updatePlayer uses them).
    public static void applySettings(Node settings) {
        settings.states[1] = settings.states[0];
        Config[] channels = (Config[]) settings.slots[1];
        acquireLock();
        for (int i = 0; i < channels.length; i++) {
            Node sound = channels[i] != null ? channels[i].handle : null;
            if (sound == null || (Node) sound.slots[0] == null) {
                continue;
            }
            try {
                javax.microedition.media.Player player = (javax.microedition.media.Player) ((Node) sound.slots[0]).slots[2];
                if (player != null) {
                    javax.microedition.media.control.VolumeControl volume =
                            (javax.microedition.media.control.VolumeControl) player.getControl("VolumeControl");
                    if (volume != null) {
                        volume.setLevel(sound.states[1] * 100 * settings.states[1] / 65025);
                    }
                }
            } catch (Throwable t) {
            }
        }
        releaseLock();
    }

    // Kind 106 label: lays its text (slots[2]) out in lines at its width (states[2]) with its
    // font (slots[3]); the line count goes to counters[0] (readState puts a count from the text
    // there too), and the label is repainted.
    public static void layoutLines(Node label) {
        Resource text = (Resource) label.slots[2];
        Config font = (Config) label.slots[3];
        int lines = 1;
        if (text != null && text.bytes != null) {
            int length = stringLength(text.bytes);
            int width = label.states[2];
            int start = 0;
            for (int i = 0; i < length; i++) {
                if (text.bytes[i] == '\n') {
                    lines++;
                    start = i + 1;
                } else if (font != null && width > 0 && i > start
                        && measure(text, start, i + 1 - start, true, font) > width) {
                    // The character that does not fit starts the next line.
                    lines++;
                    start = i;
                }
            }
        }
        label.counters[0] = lines;
        computeBounds(label);
    }

    // One step of applyRecursive (which has no caller): target is moved into the space of the
    // view node, by the node's position less its scroll offset, as paintClipped translates.
    public static void apply(Node target, Node node) {
        if (node.states.length < 7 || target.states.length < 2) {
            return;
        }
        target.states[0] = (short) (target.states[0] + node.states[0] - node.states[5]);
        target.states[1] = (short) (target.states[1] + node.states[1] - node.states[6]);
    }

    // Action 2 of handleAction (no caller): the pending action of the node is dropped.
    public static void cancel(Node node) {
        if (node == null) {
            return;
        }
        node.active = 0;
        invalidate(node);
    }

    // Rates the current footprint at the cursor of a map node (evaluate(boolean, Node), which has
    // no caller): 1 when the shape fits there, 0 when it does not. Rotation and flag do not
    // change the test.
    public static byte evaluate(int shape, int rotation, boolean flag, Node map) {
        Palette board = boardOf(map);
        return (byte) (canFit((byte) shape, column(board), row(board), map) ? 1 : 0);
    }

    // Kind 158 dispose: its city (slots[9]) has changed when it is being loaded again (its load
    // stage in active is not yet 3, the done stage of kind 108).
    public static boolean hasChanged(Node city) {
        return (byte) city.active != 3;
    }

    // Ticks a unit takes for one move: its display travels from start to target at 4 pixels per
    // status tick (the longer axis counts), at least 1 so the caller can divide by it.
    public static int getSpeed(Building building) {
        Group group = building.group;
        int dx = group.targetX - group.startX;
        int dy = group.targetY - group.startY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int ticks = (dx > dy ? dx : dy) / 4;
        return ticks > 0 ? ticks : 1;
    }

    // Kind 162 timer: slots[0] listener, slots[1] source data, slots[2] the clock or animation that
    // update() advances, counters[0] message id (-1 = none), counters[1] duration (-1 = never ends).
    public static void initTimer(Node data, int duration, Node node) {
        node.slots[0] = null;
        node.slots[1] = data;
        node.slots[2] = data;
        node.counters[0] = -1;
        node.counters[1] = duration;
    }

    // Common set-up of the screen roots (kinds 50 and 67): no parent, no children, empty
    // rectangle, shown. A kind-50 node becomes the root at once: it builds the app state right
    // after this, and its parts already reach the root (kind 29 writes getRoot().slots[9]).
    public static void initObject(Node node) {
        if (node.kind == 50) {
            root = node;
        }
        for (int i = 0; i < node.slots.length; i++) {
            node.slots[i] = null;
        }
        for (int i = 0; i < node.states.length; i++) {
            node.states[i] = 0;
        }
        for (int i = 0; i < node.counters.length; i++) {
            node.counters[i] = 0;
        }
        node.flag = 1;
        node.active = 0;
    }

    // Kind 36 (the product links) keeps its mode in counters[4], not in active: loadProducts sets
    // it from MG_Impl, asks this straight after, and clears it when no listed product is known.
    public static boolean isActivated(Node node) {
        if (node != null && node.kind == 36) {
            return node.counters[4] != 0;
        }
        return node != null && node.active != 0;
    }

    // A group is past drawing once its building has no frame left to show.
    public static boolean isAdvanced(Group group) {
        return group.building == null || group.building.frame < 0;
    }

    // The id a cached item or entry was created for (kind 155 copies it from its data node).
    public static int getCreatedId(Node node) {
        return node.counters[0];
    }

    public static boolean isBlocked(Palette board) {
        return board.state != 0;
    }

    // The sound is on (the sound player's flag, app state slots[9]): the options' sound choice
    // (entry 5) shows it.
    public static boolean isSoundOn() {
        return isChecked((Node) getAppState().slots[9]);
    }

    public static boolean meetsAllRequirements(Node node) {
        int used = 0;
        for (int slot = 0; slot < 12; slot++) {
            if (isUsed((byte) slot, node)) {
                if (!isSatisfied((byte) slot, node)) {
                    return false;
                }
                used++;
            }
        }
        return used > 0;
    }

    // Kind 61: the held item is the first entry of the item list in slots[0].slots[0].
    public static boolean isHeld(Node node) {
        Node list = (Node) node.slots[0];
        return list != null && (Node) list.slots[0] != null && node.flag != 0;
    }

    // Walks up from node through the parent links (slots[1]) looking for ancestor: a list asks
    // whether the sender of -124 sits in row i, isInRootChain whether a node is on the focus path.
    public static boolean isInChain(Node node, Node ancestor) {
        for (Node current = node; current != null; current = current.getParent()) {
            if (current == ancestor) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInRange(int index, Node board) {
        return index >= 0 && (boolean[]) board.slots[1] != null && index < ((boolean[]) board.slots[1]).length;
    }

    // Kind families: list rows (106) include the scroll lines 30/84/130/134, event sources (93)
    // include the buttons 2/14/20 and the list 86, resource tables (80) include the font table 3.
    public static boolean isKindOf(short kind, short base) {
        if (kind == base) {
            return true;
        }
        switch (base) {
            case 106:
                return kind == 30 || kind == 84 || kind == 130 || kind == 134;
            case 93:
                return kind == 2 || kind == 14 || kind == 20 || kind == 86;
            case 80:
                return kind == 3;
            default:
                return false;
        }
    }

    public static boolean isLarge(Node node) {
        return getSize((Cell) node.slots[3]) > 1;
    }

    // The node's own part is loaded unless it still waits in the load queue (register).
    public static boolean isNodeActive(Node node) {
        return !((java.util.Vector) global.slots[4]).contains(node);
    }

    public static boolean isNotMarker(Node node) {
        return (byte) node.flag != 0 && (byte) node.flag != 2;
    }

    public static boolean isOpenFor(Palette palette) {
        return palette != null && palette.mode != 0;
    }

    // canBuild: the city's task node (whose slots[1] is its source block, not a parent) has no task
    // queued.
    public static boolean hasNoTaskQueued(Node node) {
        return (byte) node.states[0] == -1;
    }

    public static boolean isPositive(Palette palette) {
        return palette.value > 0;
    }

    public static boolean isZero(Palette board) {
        return board.value == 0;
    }

    // Command.dispose() drops the owner, so a command with an owner is still registered.
    public static boolean isRegistered(Command command) {
        return command.owner != null;
    }

    public static boolean isRoot(Node node) {
        return node != null && node == CityRules.getRoot();
    }

    public static boolean isFlagSix(Node node) {
        return node != null && (byte) node.flag == 6;
    }

    public static boolean isFlagThree(Node node) {
        return (byte) node.flag == 3;
    }

    public static boolean isToolActive(Node tool) {
        return tool != null && tool.active != 0;
    }

    public static boolean isUnlocked(Node progress) {
        return ((boolean[]) progress.slots[0])[indexOf(progress)];
    }

    // The requirement pairs {current, required} of an entity are in slots[3].slots[3] (as in
    // isOverLimit).
    public static boolean isUsed(byte slot, Node node) {
        int[] pair = ((int[][]) ((Node) node.slots[3]).slots[3])[slot];
        return pair != null && pair[1] > 0;
    }

    public static boolean isSatisfied(byte slot, Node node) {
        int[] pair = ((int[][]) ((Node) node.slots[3]).slots[3])[slot];
        return pair[0] >= pair[1];
    }

    // The mask is tested against the building's level bits.
    public static boolean isSet(byte mask, Building building) {
        return (building.level & mask) != 0;
    }

    public static boolean isWaiting(Node node) {
        return (byte) node.flag == 4;
    }

    // A group node (kinds 7, 41, 100) goes into the container as a whole; its children in
    // slots[6] (counters[0] of them) are laid out again inside it; a bare frame (kind 7 as
    // Node(int) makes it, no counters) has none. A null container detaches it.
    public static void linkChildren(Node container, Node node) {
        setContainer(container, node);
        if (container == null || node.counters.length == 0) {
            return;
        }
        for (int i = 0; i < node.counters[0]; i++) {
            ((Node[]) node.slots[6])[i].execute();
        }
    }

    // Puts child into the holder's display list (menus get their rows this way).
    public static void linkNodes(Node child, Node holder) {
        if (child == null || holder == null) {
            return;
        }
        // A kind-18 pair takes a city entry into both of its parts (as attachMap does for the
        // session); a child link would overwrite the entry's city in slots[1].
        if (holder.kind == 18) {
            attachChild(child, holder);
            // Its layer (kind 150) then asks the art of the entry's era (refreshState).
            ((Node) holder.slots[1]).update();
            return;
        }
        setContainer(holder, child);
    }

    // Moves the active slot (the kind-164 session) to a board cell: it keeps the column and row in
    // counters[1..2], as its set-up stores them; states[1] is its set-up stage.
    public static void moveTo(int column, int row, boolean animate, Node slot) {
        slot.counters[1] = column;
        slot.counters[2] = row;
    }

    // The front layer (root slots[6]) is the main clock (kind 176): a node put there is ticked
    // with it every frame, until pullFront takes it off. Before the clock exists (the root itself
    // is being built) there is nothing to join.
    public static void moveToFront(Node node, Node container) {
        if (container == null) {
            return;
        }
        java.util.Vector running = (java.util.Vector) container.slots[0];
        if (!running.contains(node)) {
            running.addElement(node);
        }
    }

    // Undoes pushFront: takes the node off the main clock, which drops the hole after its pass.
    public static void pullFront(Node node) {
        if (node == null) {
            return;
        }
        stopTimer(node);
    }

    // Puts child under parent in the display tree (the child chain of addChild); a null parent
    // only detaches it.
    public static void setContainer(Node parent, Node child) {
        if (child == null) {
            return;
        }
        addChild(parent, child);
    }

    // Replaces the node attached in slots[6] (kind 22 spawners attach their node there): the old
    // one leaves the display first.
    public static void unlink(Node link, Node node) {
        if (node == null || node.slots.length <= 6) {
            return;
        }
        Node old = (Node) node.slots[6];
        if (old != null && old != link) {
            pullFront(old);
            addChild(null, old);
        }
        node.slots[6] = link;
    }

    // The board palette of a city view (kind 193): the board of the map it was built on (slots[1],
    // kind 71).
    public static Palette paletteOf(Node view) {
        return boardOf((Node) view.slots[1]);
    }

    // Screen style given to the grouped constructor (initChildren keeps it in counters[1]);
    // style 12 screens get the extra box.
    public static int getScreenStyle(Node node) {
        return node.counters[1];
    }

    // Kind 160 free-index stack: int[9] in slots[0], counters[0] the top index (-1 = empty).
    public static void pushIndex(int index, Node node) {
        node.counters[0]++;
        ((int[]) node.slots[0])[node.counters[0]] = index;
    }

    // Kind 23 keeps its three parts in the Node[] of slots[0]; they follow its shown state.
    public static void prepareGroup(Node node) {
        Node[] parts = (Node[]) node.slots[0];
        for (int i = 0; i < 3; i++) {
            if (parts[i].flag != node.flag) {
                setDescriptor(node.flag != 0, parts[i]);
            }
        }
    }

    // Makes a node that was just put in its container visible and marks its area for redraw.
    public static void prepareNode(Node node) {
        node.flag = 1;
        if (node.states.length >= 3) {
            computeBounds(node);
        }
    }

    // First step of initView: the city's view is detached and its item and link slots cleared
    // before they are looked up again.
    public static void prepareView(Node city) {
        if ((Node) city.slots[8] != null) {
            addChild(null, (Node) city.slots[8]);
        }
        city.slots[8] = null;
        if ((Node) city.slots[9] != null) {
            ((Node) city.slots[9]).slots[1] = null;
        }
    }

    // Queues a node for loading (flag 1 = queued, 6 = loaded). The deferred path in the caller
    // appends to the same queue, the direct path puts the node first.
    public static void register(Node node) {
        node.flag = 1;
        java.util.Vector queue = (java.util.Vector) global.slots[4];
        if (!queue.contains(node)) {
            queue.insertElementAt(node, 0);
        }
    }

    // Group kinds release through release(); a kind 162 timer leaves the main clock it was
    // started on (startTimer).
    public static void releaseAll(Node node) {
        if (node == null) {
            return;
        }
        switch (node.kind) {
            case 162: {
                stopTimer(node);
                return;
            }
            default:
                release(node);
                return;
        }
    }

    // Last step of disposeBlock: the block's links are dropped so nothing keeps it alive.
    public static void releaseBlock(Block block) {
        block.next = null;
        block.link = null;
        block.owner = null;
        block.board = null;
        block.primary = null;
        block.secondary = null;
        block.count = 0;
    }

    // Takes a child subtree off the screen and disposes it (the caller clears its slot).
    public static void releaseSubtree(Node node) {
        pullFront(node);
        // A timer (kind 162, three slots) only leaves the main clock.
        if (node.kind == 162) {
            return;
        }
        addChild(null, node);
        node.dispose();
    }

    // A kind 2 group's overlay is done: it leaves the screen and the building shows no overlay.
    public static void releaseWidget(Group group) {
        if (group.node != null) {
            addChild(null, group.node);
        }
        group.building.overlay = null;
    }

    // A list is shown from its first row again; any other node (a screen's owner) is drawn again.
    public static void reload(Node list) {
        if (list.kind != 86 && list.kind != 120) {
            invalidate(list);
            return;
        }
        list.counters[2] = 0;
        refreshLayout(list);
    }

    // Takes a node off the screen; it keeps its own slots.
    public static void remove(Node node) {
        if (node == null) {
            return;
        }
        pullFront(node);
        // A node with no rectangle (the city screen's toolbar, kind 171) is on no screen, and
        // its slots[1] is not a parent.
        if (node.states.length > 2) {
            addChild(null, node);
        }
    }

    // List rows are the container's children (getItemAt); counters[1] is the row count and
    // counters[2] the selected row.
    public static void removeChildAt(Node list, int index) {
        Node row = getItemAt(index, list);
        if (row == null) {
            return;
        }
        addChild(null, row);
        // The rows after it move up one place, as setValue lays out rows 0..count-1.
        Node[] rows = (Node[]) list.slots[4];
        list.counters[1]--;
        for (int i = index; i < list.counters[1]; i++) {
            rows[i] = rows[i + 1];
        }
        rows[list.counters[1]] = null;
        if (list.counters[2] >= list.counters[1] && list.counters[2] > 0) {
            list.counters[2] = list.counters[1] - 1;
        }
    }

    // Removes values[index] of an int table, keeping the order.
    public static void removeValueAt(int index, Resource pool) {
        for (int i = index; i < pool.length - 1; i++) {
            pool.values[i] = pool.values[i + 1];
        }
        pool.length--;
    }

    // The "103 group" (kinds 7, 103, 126, 149, ...) is set up as setStyle does. A kind 24 byte
    // buffer only moves its read cursor.
    public static void resetBuffer(int id, Node node) {
        if (node.kind == 24) {
            node.counters[1] = id;
            return;
        }
        setStyle(id, node);
    }

    // Clocks (kind 176) keep running; any other frame node goes back to its first frame.
    public static void rewindFrame(Node node) {
        if (node.kind == 176) {
            return;
        }
        node.counters[0] = 0;
        if (node.states.length > 2) {
            computeBounds(node);
        }
    }

    // Kind 162 timers go back to unset; other nodes lose the children in their child chain.
    public static void resetNode(Node node) {
        if (node.kind == 162) {
            resetNode(true, node);
            return;
        }
        if (node.states.length < 3 || node.slots.length <= 3) {
            return;
        }
        Node child = (Node) node.slots[3];
        while (child != null) {
            Node next = (Node) child.slots[0];
            addChild(null, child);
            child = next;
        }
        node.slots[3] = null;
        node.slots[2] = null;
    }

    // Root (kind 50): the pending dialog chain and the region mode go back to none.
    public static void resetRoot(Node node) {
        Node root = CityRules.getRoot();
        root.slots[5] = null;
        root.states[10] = 0;
        root.counters[1] = 0;
    }

    // Cost of the session's building (the lookup table picked by count, as getBaseValue).
    public static int costOf(Palette session) {
        return getBaseValue(session);
    }

    // Cost kept by the active slot node.
    public static int costOf(Node slot) {
        return slot.counters[slot.counters.length - 1];
    }

    public static int getStoredValue(Palette session) {
        return session.value;
    }

    public static int getStoredValue(Node slot) {
        return slot.counters[0];
    }

    // The text entry for a cell or place type in a looked-up resource node (getEntry): a group,
    // or a registry entry (kind 152, as lookupSlot gives it) of one.
    public static Resource resourceFor(Node texts, byte type) {
        if (texts == null || type < 0) {
            return null;
        }
        return (Resource) getEntry(type, texts.kind == 152 ? (Node) texts.slots[0] : texts);
    }

    // A screen is opened again from the top: first row, first page (its open state, counters[3],
    // stays the screen manager's).
    public static void restart(Node screen) {
        if (screen.counters.length > 6) {
            screen.counters[6] = 0;
        }
        if (screen.counters.length > 4) {
            screen.counters[4] = 0;
        }
        if ((Node) screen.slots[8] != null) {
            reload((Node) screen.slots[8]);
        }
    }

    // Kind 188 shows page index again; a city reads back the save with that index into its task.
    public static void restore(int index, Node node) {
        if (node.kind == 188) {
            node.counters[7] = index;
            computeBounds(node);
            return;
        }
        Node save = entryAt(index, (Node[]) ((Node) CityRules.getRoot().slots[10]).slots[3]);
        if (hasData(save)) {
            readState(save, (Node) node.slots[3]);
        }
    }

    public static void setBits(int bits, Node node) {
        node.counters[0] = node.counters[0] | bits;
    }

    // Timer nodes: counters[2] is the period, counters[3] the time left; a kind-162 timer has
    // its duration in counters[1] (initTimer), as the overview map's marker restarts it.
    public static void setDelay(int delay, Node node) {
        if (node.kind == 162) {
            node.counters[1] = delay;
            return;
        }
        node.counters[2] = delay;
        node.counters[3] = delay;
    }

    public static void setDescriptor(boolean shown, Node node) {
        node.flag = (short) (shown ? 1 : 0);
        if (node.states.length >= 3) {
            computeBounds(node);
        }
    }

    // The pending task code drained by advanceTask (states[0], -1 = none) of the node's task node
    // (applyCommand hands the city's world node, kind 164).
    public static void queueTaskCode(byte code, Node node) {
        getTask(node).states[0] = code;
    }

    public static void queueTaskCode(byte code, Item task) {
        task.owner.states[0] = code;
    }

    // Kind 106: the style value after the four bounds states.
    public static void setDrawStyle(byte style, Node node) {
        node.states[8] = style;
    }

    // Kind 79, after runCommand 3/11 disposed its handler (slots[11]): its hint goes back to
    // code (0x21, icon 33), as showHint(24) set it when the handler was made (Node, case 79).
    public static void restoreHint(int code, Node node) {
        showHint(code, node);
    }

    // The node a row or panel scrolls with (slots[5]); null unlinks it.
    public static void setLinkedNode(Node target, Node node) {
        node.slots[5] = target;
    }

    public static void setEventId(int event, Action action) {
        action.eventId = event;
    }

    // The board target: setTarget(Palette) aims it at that palette's cell, the Node[] form
    // (the save entries, or getSaves) clears it.
    public static void setTarget(Palette palette) {
        Palette target = getActivePalette();
        if (target != palette) {
            target.column = palette.column;
            target.row = palette.row;
        }
    }

    public static void setTarget(Node[] nodes) {
        // A city whose map is not read yet has no board.
        if (getCity().slots[4] == null) {
            return;
        }
        Palette target = getActivePalette();
        target.column = -1;
        target.row = -1;
    }

    // Windows (kinds 26, 154): the grouped set-up with the message ids and the text entry;
    // boxes (kinds 119, 132, 181): a rectangle and a style.
    public static void setup(int x, int y, int width, int height, int style, Node node) {
        switch (node.kind) {
            case 26:
            case 154:
                initChildren(x, y, node);
                node.counters[6] = 0;
                node.counters[7] = width;
                node.counters[8] = style;
                node.counters[9] = 0;
                node.counters[10] = height;
                // fetchParts and layoutWindow hang the window's parts on its title box
                // (slots[11]) and its arrows box (slots[10]), which the other windows' constructors
                // make in the same way.
                node.slots[11] = new Node(true, true);
                addMember((Node) node.slots[11], node);
                node.slots[10] = new Node(false, 118);
                addMember((Node) node.slots[10], node);
                return;
            default:
                node.states[0] = (short) x;
                node.states[1] = (short) y;
                node.states[2] = (short) width;
                node.active = (short) height;
                node.counters[0] = 0;
                node.counters[1] = style;
                return;
        }
    }

    public static int slotIndex(Node entry) {
        return entry.counters[0];
    }

    // The city screen's event command (its slots[14]) runs (isActive) until it finishes (state 3):
    // it takes the screen's keys as a listener, its accept key shows on a soft key and its panel,
    // a box (Node(int, int) makes kind 157) in the style of group 154, is the screen's (slots[7]),
    // which the command shows once its group is loaded (Command.advance).
    public static void start(Command command, Node owner) {
        command.owner = owner;
        command.enabled = true;
        if (command.state == 3) {
            command.state = 0;
        }
        addListener(command, owner);
        setSlotTarget(new Node(5046426, 119), owner);
        updateSoftKeys(owner);
    }

    // A list set up by setup(records, ...) starts on its first row.
    public static void start(Node list) {
        if (list.counters.length > 2) {
            list.counters[2] = 0;
        }
        list.flag = 1;
    }

    // Stops a moving or timed node; with hide it also leaves the screen.
    public static void stop(boolean hide, Node node) {
        if (node.counters.length > 1) {
            node.counters[1] = 0;
        }
        node.active = 0;
        if (hide) {
            remove(node);
        }
    }

    // The group kinds refresh their members (slots[6], counters[0] of them).
    public static void updateMembers(Node node) {
        for (int i = 0; i < node.counters[0]; i++) {
            ((Node[]) node.slots[6])[i].update();
        }
    }

    // Title of the city screen (kind 158): the entry of its resource node (slots[4]) for the
    // type of the city's task, after the screen's content and its soft keys' labels (70 on).
    public static Resource titleOf(Node screen) {
        return resourceFor((Node) screen.slots[4], (byte) (70 + mapFaceIndex(getItem(getTask(getCity())))));
    }

    public static void toggleMarker(Node marker) {
        marker.states[8] = (short) (marker.states[8] != 0 ? 0 : 1);
    }

    // Marks the game state changed (the static dirty flag), so it is saved and redrawn.
    public static void markChanged(Node city) {
        dirty = true;
    }

    // The screen kept in the manager's slots[2] hands its saved position (states and counters)
    // to the screen being opened, in place of the per-kind reset.
    public static void transfer(Node saved, Node opening, Node manager) {
        int n = Math.min(saved.states.length, opening.states.length);
        for (int i = 0; i < n; i++) {
            opening.states[i] = saved.states[i];
        }
        n = Math.min(saved.counters.length, opening.counters.length);
        for (int i = 0; i < n; i++) {
            opening.counters[i] = saved.counters[i];
        }
        if (opening.states.length >= 3) {
            computeBounds(opening);
        }
    }

    // Rotates the board cursor by a quarter turn when the selected template can turn.
    public static boolean tryRotate(Node node) {
        Palette cursor = getActivePalette();
        if (cursor == null || cursor.template == null || cursor.template.width == cursor.template.height) {
            return false;
        }
        short width = cursor.width;
        cursor.width = cursor.height;
        cursor.height = width;
        return true;
    }

    public static void update(Node node) {
        node.update();
    }

    // Kind 171 (the rating panel: 3 slots, 2 counters) shows a summary where the other rating
    // kinds show statistics. updateRating has already pushed its values to the view (slots[0])
    // and keeps the cache in slots[2] and the rating in counters[0]; counters[1] is the panel's
    // display countdown (prepareAndRate sets 3000, update counts it down). So nothing is
    // written here: like updateStatistics, the view is redrawn.
    public static void updateSummary(Node node) {
        ((Node) node.slots[0]).refresh();
    }


    public static void updateTarget(Node node) {
        node.active = 0;
        update(node);
    }

    // The node and the children in its display chain are brought up to date.
    public static void updateTree(Node node) {
        if (node == null) {
            return;
        }
        // A redraw: update() is the loader (load()), which on a city starts its load again.
        node.refresh();
        // A city or task node keeps no child chain (its slots[3] is the task node or the Item).
        if (!hasChildChain(node) || !(node.slots[3] instanceof Node)) {
            return;
        }
        for (Node child = (Node) node.slots[3]; child != null; ) {
            if (child.getParent() == node) {
                updateTree(child);
            }
            child = child.slots[0] instanceof Node ? (Node) child.slots[0] : null;
        }
    }

    // Group kinds link an inner node in slots[5] (linkNeighbours).
    public static boolean isNeighbourLinked(Node node) {
        return node != null && (Node) node.slots[5] != null;
    }

    // An entry in state 2 has its upgrade built (advanceTask resets the site of such entries).
    public static boolean isUpgraded(Node entry) {
        return entry != null && (byte) entry.flag == 2;
    }

    // A task started in automatic mode (settings 2) has its owner queued like a loading node.
    public static void register(Item task) {
        java.util.Vector queue = (java.util.Vector) global.slots[4];
        if (!queue.contains(task.owner)) {
            queue.addElement(task.owner);
        }
    }

    // writeRecord borrowed a board entry for the block; it is given back.
    public static void releaseWidget(Block block) {
        block.board = null;
    }

    // Kind 164 stages its set-up in states[1] (1..4); stage 5 holds it while a placement dialog
    // is open.
    public static void setSetupStage(byte stage, Node node) {
        node.states[1] = stage;
    }

    // A board target is set when it has a cell (setTarget(Node[]) clears it to -1, -1).
    public static boolean isValid(Palette target) {
        return target != null && target.column != -1 && target.row != -1;
    }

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

    public static int pickVariant(Palette board) {
        return board.variant;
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
        followCursor(board);
    }

    /**
     * The city screen's map view (kind 49, its Viewport in slots[9]) follows the cursor of the
     * map's board: when the cursor's tile comes within a tile's width of the view's edge, the view
     * scrolls to put it in the middle (the map is drawn at 8c - 4r - 56, 2c + 8r - 141, drawMap).
     */
    public static void followCursor(Palette board) {
        Node screen = getScreen();
        // The overview map's minimap (kind 143) keeps its cursor in the middle (layoutLabel).
        if (screen != null && screen.kind == 79 && board == boardOf((Node) screen.slots[13])) {
            layoutLabel(true, (Node) screen.slots[13]);
            return;
        }
        if (screen == null || screen.kind != 158 || board != getActivePalette()) {
            return;
        }
        Node view = (Node) screen.slots[10];
        Viewport viewport = (Viewport) view.slots[9];
        int x = board.x * 8 - board.y * 4 - 56 - getOffsetX(viewport);
        int y = board.x * 2 + board.y * 8 - 141 - getOffsetY(viewport);
        if (x < 16 || y < 16 || x > view.states[2] - 32 || y > view.active - 32) {
            centreView(board, view);
        }
    }

    // The map view (kind 49) scrolls to put the board's cursor in its middle.
    private static void centreView(Palette board, Node view) {
        setOffset(board.x * 8 - board.y * 4 - 56 - view.states[2] / 2, board.x * 2 + board.y * 8 - 141 - view.active / 2,
                (Viewport) view.slots[9]);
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

    // A placement at the cursor: its square lies on free ground of the map (isAreaClear), the
    // chosen kind is open at the city's level (isAffordable; Flag[20] opens every kind) and the
    // funds cover its price.
    public static boolean canPlaceAt(int x, int y, int size, Node city) {
        byte kind = getTileByte(getSession());
        return isAreaClear(x, y, size, city) && isAffordable(kind, city) && getPrice(kind, city) <= getAmount(city);
    }

    // Key 5's placement: the kind is built on the cursor's square among the
    // cells of the city's active entry (kind 155: the cells' owner in slots[1], their list in
    // slots[2]) with the cursor's size, the map counts the square as taken, and the price is paid.
    public static void placeItem(byte kind, int x, int y, Node city) {
        Cell cell = createEntry(kind, x, y, true, getParentNode(city));
        setBuilt(getSize(getActivePalette()), cell);
        addCellTo(cell, getMap(city));
        addAmount(-getPrice(kind, city), getTask(city));
    }

    // A building stands as a primary cell (type 1) on a size-by-size square (getSize reads its
    // level).
    public static void setBuilt(int size, Cell cell) {
        cell.type = 1;
        cell.level = (short) (2 * size + 4);
    }

    // Key 5's feedback: the cursor's frame 3 for a placement made, 2
    // for one refused, which also sounds the refusal (sound type 1).
    public static void showFeedback(int frame, Node screen) {
        setCursorFrame((byte) frame, screen);
        if (frame == 2) {
            selectIcon(1, false, (Node) ((Node) getRoot().slots[10]).slots[9]);
        }
    }

    // Field 1 of a type: its price.
    public static int getPrice(byte id, Node city) {
        return getCatalogField(id, 1, city);
    }

    // The cursor returns to browsing once a placement is confirmed; the map is redrawn.
    public static void beginPlacement(Node city) {
        Palette cursor = getActivePalette();
        cursor.prevMode = cursor.mode;
        cursor.mode = 0;
        ((Node) city.slots[4]).flag = 1;
    }

    // The kind being placed: the one chosen on the city screen's catalogue (getTileByte of the
    // session).
    public static Item getPlacementInfo() {
        return new Item(getTileByte(getSession()));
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

    // ---- scrolling ----

    // Scrolls the map view to tile (x, y): the tile is projected like projectX (4, -2 / 1, 4 per
    // tile, doubled at zoom 2), centred on the screen. With animate the mover of stepMover runs at speed pixels per tick on both axes; otherwise the
    // offset is set at once.
    public static void scrollTo(int x, int y, int speed, boolean animate, boolean center, boolean clamp, Viewport view) {
        int px = projectX(x, y, view);
        int py = x + y * 4;
        if (view.zoom == 2) {
            py = x * 2 + y * 8;
        }
        // Every caller centres and none clamps.
        px -= CityRules.surface.clipWidth / 2;
        py -= CityRules.surface.clipHeight / 2;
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
    // item index is visible, aligned to the far edge with alignEnd, and makes it the list's row
    // (setValue shows a screen's row, counters[6], or a choice's value so); notify sends -111 as
    // a finished scroll does.
    public static void scrollTo(int index, boolean alignEnd, boolean notify, Node list) {
        if (index < 0 || index >= list.counters[1]) {
            return;
        }
        Node item = ((Node[]) list.slots[4])[index];
        if (item == null) {
            return;
        }
        selectIndex(index, false, list);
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
    // resource pack does (getEntry). A cell made in an entry is owned by the entry's city (kind
    // 155 slots[1]), which keeps that table in its level data (getStats).
    public static int getCatalogField(int id, int field, Node node) {
        return ((Resource) ((Object[]) getStats(node).slots[1])[id]).values[field];
    }

    // The kind's rating (the same field getRank reads); getLevel(cell) is 1 from 5 on.
    public static int rateOf(int id, Node node) {
        return getCatalogField(id, 18, node);
    }

    // Field 4 is 1 for the kinds that must be unlocked first (collectKinds reads it the same way).
    public static boolean needsUnlock(int id, Node node) {
        return getCatalogField(id, 4, node) == 1;
    }

    public static boolean isOpenAt(int id, Node node) {
        return !needsUnlock(id, node);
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

    // The three build levels cycle 0, 1, 2 on the map board; advance stores the next one.
    public static byte getNextLevel(boolean advance, Node city) {
        Palette board = boardOf((Node) city.slots[4]);
        byte next = (byte) ((board.level + 1) % 3);
        if (advance) {
            board.level = next;
        }
        return next;
    }

    // A running task (timer not yet back at 0) blocks a new action; the timed steps (advanceTask:
    // kinds 9, 5, 14, 21, the play task of a continued city) keep their leftover time there.
    public static int getTimeLeft(Item item) {
        return item.kind == 9 || item.kind == 5 || item.kind == 14 || item.kind == 21 ? 0 : item.timer;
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
        Node state = CityRules.getProgress(CityRules.getRoot());
        return !((boolean[]) state.slots[1])[getIndexOffset(mode - 1, state)];
    }

    // The city's task (kind 129) is locked while its stored task still runs (as in tryStartAction).
    public static boolean isLocked(Node task) {
        Item item = (Item) task.slots[3];
        return item != null && getTimeLeft(item) != 0;
    }

    // A kind the city owns rather than builds (field 5 of its type: 1), which collectKinds' owned
    // pass offers.
    public static boolean isOwned(byte id, Node owner) {
        return getCatalogField(id, 5, owner) == 1;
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

    // ---- venue ----

    public static boolean hasNoCrowd(byte type, Node venue) {
        return !((boolean[]) venue.slots[1])[type];
    }

    // One of six crowd tables: three per era (the stats length), by type.
    public static int crowdType(int era, byte type) {
        return (era % 2) * 3 + type % 3;
    }

    // The board that a tile widget (kind 188) answers for: the city's progress (kind 35).
    public static Node getCityProgress(Node widget) {
        return getProgress(CityRules.getCity());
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

    // Grid panels (kinds 41 and 100): the resource pack in slots[7] (read by fetchParts), the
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
                // slots[1] is the map's registry entry (kind 152); its group holds the tiles.
                Resource data = (Resource) getEntry(0, (Node) ((Node) node.slots[1]).slots[0]);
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
                // The board starts at the map's anchor (counters[3..4] its column and row): the
                // middle of the part a city is built on (columns 33..107, rows 19..83).
                Palette board = (Palette) node.slots[0];
                if (board.anchor == null) {
                    board.anchor = new Node(70, 51, new Cell(null, (byte) 0, 70, 51, 2));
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

    // x twin of setContentY (moveSprite): kind 63 keeps x in states[0], other kinds move the
    // first child of the view in slots[5] (getContentX reads it back).
    public static void setContentX(short x, Node node) {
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
    // whose counters[1] is the frame drawn (counters[0] times its blink).
    public static void setCursorFrame(byte frame, Node screen) {
        Node marker = (Node) ((Node) screen.slots[10]).slots[7];
        if (marker.counters[1] != frame) {
            marker.counters[1] = frame;
            // The marker keeps its board in slots[1]; the view it is drawn in redraws.
            invalidate((Node) screen.slots[10]);
        }
    }

    // Screen offset of a unit on top of the isometric tile position: its interpolated move
    // offset (x, y); a group in mode 1 is drawn 2 pixels higher (getGroupOffset).
    public static int getDrawOffsetX(Group group) {
        return group.x;
    }

    public static int getDrawOffsetY(Group group) {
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

    // The board size counter read by getSize goes back to 0, so the size follows the variant again.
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
    public static boolean isWidgetEnabled(Node node) {
        return node.states[7] != 0;
    }

    // Mirror of setVisible: kind 23 keeps it in its second part, other kinds ask slots[1].
    public static boolean isVisible(Node node) {
        if (node.kind == 61) {
            return isSelected(node);
        }
        if (node.states.length > 0) {
            return node.flag != 0;
        }
        if (node.kind != 23) {
            return isVisible((Node) node.slots[1]);
        }
        return ((Node[]) node.slots[2])[1].states[7] != 0;
    }

    public static void setHighlighted(boolean on, Node node) {
        // The session (kind 164, three states) is marked in its flag, as isChecked reads it.
        if (node.states.length < 4) {
            setChecked(on, node);
            return;
        }
        if (node.states[3] != (on ? 1 : 0)) {
            node.states[3] = (short) (on ? 1 : 0);
            invalidate(node);
        }
    }

    // ---- screens (children in slots[2], count counters[0]; soft-key labels slots[5]/[6]; the
    // view made by createOwner in slots[1]) ----

    // Per-frame step of a screen: its view is repainted while the screen is shown.
    public static void animate(Node screen) {
        Node view = (Node) screen.slots[1];
        if (view != null && isSelected(view)) {
            invalidate(view);
        }
    }

    // Inverse of createOwner: the view in slots[1] leaves the main clock and the display and is
    // dropped.
    public static void releaseView(Node screen) {
        Node view = (Node) screen.slots[1];
        if (view != null) {
            remove(view);
            view.dispose();
            screen.slots[1] = null;
        }
    }

    // Kind 118: drops the two subviews its execute() built in slots[4].
    public static void releaseSubviews(Node box) {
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
        setText((Resource) getEntry(id, (Node) screen.slots[4]), (Node) screen.slots[6]);
    }

    // Kind 35 saves its page entry (slots[2]) as (counters[1], flag): this rebuilds it.
    public static void replacePageEntry(int page, int state, Node holder) {
        Node old = (Node) holder.slots[2];
        if (old != null) {
            old.dispose();
        }
        holder.slots[2] = new Node(page, (byte) state);
    }

    // Level 0..8 of the current view (kind 142 keeps it in counters[0]).
    public static int getViewLevel(Node node) {
        return node.counters[0];
    }

    // The map view of a screen opened with openWindow, which keeps the date panel (kind 130,
    // initPanel) in its slots[5]: the minimap of kind 79 (slots[13]), else the view in slots[10].
    public static Node getMapView(Node node) {
        return (Node) node.slots[node.kind == 79 ? 13 : 10];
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
    public static void addToDrawList(Cell cell, Node list) {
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
        layoutScreen(panel);
    }

    // Lays out a list with no spacing; true starts at the first row, false keeps the selection.
    // Given a text, the list is a text box (kind 26's message) that shows it in its first child.
    public static void layoutChildren(Node list, Object data, boolean reset) {
        if (data instanceof Resource) {
            setText(list, (Resource) data, reset);
            return;
        }
        setValue(list, 0, reset ? 0 : list.counters[2]);
    }

    // ---- group panels: the resource pack of a style id ----

    // Kind 128 (the option box), the "157 group" (kinds 56, 90, 157) and, through resetBuffer,
    // the "103 group": the style id names the resource pack its initLinks reads
    // (slots[7].slots[0]); the members that addMember adds and refreshView and updateMembers walk
    // (slots[6], counters[0] of them) start empty.
    // A box of the 157 group also gets the two boxes initCache hands its frame, as the windows'
    // setup makes them: its arrows box (slots[9]) and its title box (slots[14]).
    public static void setStyle(int id, Node node) {
        node.counters[0] = 0;
        node.slots[6] = new Node[16];
        node.slots[7] = id != 0 ? lookupSlot(id) : null;
        node.slots[8] = null;
        if (node.kind == 157) {
            node.slots[9] = new Node(false, 118);
            node.slots[14] = new Node(true, true);
        }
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
        layoutLines(label);
    }

    // Kind 119: the preview box (slots[27]) is placed inside the frame (slots[28]), whose
    // coordinates the caller then uses to centre it.
    public static void layoutPair(Node frame, Node box) {
        if (box.getParent() != frame) {
            setContainer(frame, box);
        }
    }

    // ---- the city view (kind 193: slots[0] the city, slots[1] the map, slots[2] the active
    // entry, slots[3] the three entries) ----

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
    // of its list is added to them again next (addToDrawList on the view).
    public static void arrange(Node view) {
        Node entry = (Node) view.slots[2];
        for (int i = 7; i <= 9; i++) {
            ((Node) entry.slots[i]).slots[0] = null;
        }
    }

    // ---- map screens ----

    // Kind 175: the clock (kind 176) still drives the view while the view is in the clock's
    // Vector of driven nodes (moveToFront adds nodes there).
    public static boolean isTracking(Node view, Node clock) {
        return clock != null && clock.slots[0] instanceof java.util.Vector
                && ((java.util.Vector) clock.slots[0]).contains(view);
    }

    // Kind 146 when the session skips the camera move (its flag is set): the details box
    // (slots[11]) is shown at once, as the kind-175 view does when its move ends.
    public static void showDetails(Node screen) {
        activate((Node) screen.slots[11]);
    }

    // Kind 143 (the minimap): its cursor (slots[13]) starts on the city's cursor square, which its
    // viewport (slots[11]) centres (layoutLabel); with animate the mover of stepMover runs (the
    // update disables the minimap while it moves).
    public static void syncMinimapCursor(boolean animate, Node minimap) {
        Palette cursor = getActivePalette();
        placeAt(column(cursor), row(cursor), boardOf(minimap));
        layoutLabel(animate, minimap);
    }

    // Kind 158 while the game runs: the pause overlay (entry 47 of its resources, slots[18]) goes.
    public static void hideOverlay(Node screen) {
        Node overlay = (Node) screen.slots[18];
        if (overlay != null) {
            hide(overlay);
        }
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
        Indicator[] indicators = (Indicator[]) getAppState().slots[12];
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
        Indicator[] indicators = (Indicator[]) getAppState().slots[12];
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
        replacePageEntry(page, 0, (Node) city.slots[5]);
    }

    // After a month step (advanceTask) on the task node and on the city: the game screen's
    // status line is drawn again with the new summary.
    public static void refreshStatusLine(Node node) {
        Node screen = getScreen();
        if (screen != null && screen.kind == 158) {
            updateStatus(true, true, getEventLog(getTask(getCity())), screen);
        }
    }

    // ---- soft-key labels of the game screen (entries of its resource table, slots[4]) ----

    // The label of a command's own action. updateSoftKeys uses 54, 55, 59, 62 and 65..69 for the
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

    // ---- sound and vibration ----

    // Reentrant lock around Player/Config access (the game thread and the event thread both touch
    // the players); every acquireLock() is paired with one releaseLock().
    public static void acquireLock() {
        synchronized (lock) {
            Thread self = Thread.currentThread();
            while (Config.lockOwner != null && Config.lockOwner != self) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
            Config.lockOwner = self;
            Config.lockDepth++;
        }
    }

    public static void releaseLock() {
        synchronized (lock) {
            if (Config.lockDepth > 0 && Config.lockOwner == Thread.currentThread()) {
                Config.lockDepth--;
                if (Config.lockDepth == 0) {
                    Config.lockOwner = null;
                    lock.notifyAll();
                }
            }
        }
    }

    // Kind 158, before a built-in key action (keys 2, 4, 5, 7): the screen is paused (setPaused,
    // which leaves the city screen as it is).
    public static void pauseScreen(Node screen) {
        setPaused(true, screen);
    }

    // Kind 158 key 2: one use of the allowance in counters[4] or counters[5] is spent.
    public static void decrementCounter(int counter, Node screen) {
        if (screen.counters[counter] > 0) {
            screen.counters[counter]--;
        }
    }

    // Kind-16 sound node: slots[0] the data, slots[1] the MIME type, slots[2] the Player. The data
    // is read as in readFields (int length, then the bytes); the Player is made when the sound is
    // first played (updatePlayer).
    public static void prepareSound(Node source, Node sound) {
        sound.slots[0] = readBytes(readInt(source), source);
    }

    // Creates and realizes the Player of a kind-16 sound node; false when the device refuses it,
    // which the log tells.
    public static boolean startPlayer(Node sound) {
        try {
            byte[] data = (byte[]) sound.slots[0];
            if (data == null) {
                return false;
            }
            javax.microedition.media.Player player = javax.microedition.media.Manager.createPlayer(
                    new java.io.ByteArrayInputStream(data), (String) sound.slots[1]);
            player.realize();
            sound.slots[2] = player;
            return true;
        } catch (Throwable t) {
            System.out.println("sound " + sound.slots[1] + " not played: " + t);
            sound.slots[2] = null;
            return false;
        }
    }

    // State of the sound's Player (Player.REALIZED 200, PREFETCHED 300, STARTED 400). With no
    // Player yet it reads 200, so the caller creates and prefetches one. MicroEmulator's players
    // answer 0 in every state: theirs counts as prefetched once updatePlayer has put the sound in
    // a channel (slots[0] of kind 189's kind-9 node), as it does right after prefetch().
    public static int getPlayerState(Node sound) {
        Player player = (Player) sound.slots[2];
        if (player == null) {
            return 200;
        }
        if (player.getState() == Player.CLOSED) {
            Node[] channels = (Node[]) ((Node) getSettings().slots[0]).slots[0];
            for (int i = 0; i < channels.length; i++) {
                if (channels[i] == sound) {
                    return 300;
                }
            }
            return 200;
        }
        return player.getState();
    }

    // The sound is held (kind 189's flag, setSettingsEnabled(true): a pause holds it, the resume
    // gives it back, queueEvent): no player starts.
    public static boolean isSoundHeld(Node settings) {
        return getSettings().flag != 0;
    }

    // The kind-189 settings node of this sound node is playing: its current sound's Player runs.
    public static boolean isPlaying(Node node) {
        Node sound = (Node) node.slots[0];
        if (sound == null || sound.kind != 16 || sound.slots[2] == null) {
            return false;
        }
        return ((Player) sound.slots[2]).getState() == 400;
    }

    // Stops the playing sound of a node and rewinds it.
    public static void stopSound(Node node) {
        acquireLock();
        stopPlayer(node);
        releaseLock();
    }

    // Stops the Player of a sound handle (a channel node whose slots[0] is the kind-16 sound, or the
    // sound node itself) and rewinds it to the start.
    public static void stopPlayer(Object handle) {
        if (!(handle instanceof Node)) {
            return;
        }
        Node node = (Node) handle;
        Node sound = node.kind == 16 ? node : (node.slots.length > 0 && node.slots[0] instanceof Node ? (Node) node.slots[0] : null);
        if (sound == null || sound.kind != 16 || sound.slots[2] == null) {
            return;
        }
        try {
            // A Player that is not playing ignores stop().
            Player player = (Player) sound.slots[2];
            player.stop();
            player.setMediaTime(0);
        } catch (Throwable t) {
        }
    }

    // Binds the sound chosen from a group to a channel handle: slots[0] its kind-16 sound node,
    // slots[1] the Config; the old sound is stopped first.
    public static void applyConfig(Config sound, Node handle) {
        if (handle == null || sound == null) {
            return;
        }
        if (handle.slots[0] != sound.node) {
            stopPlayer(handle);
            handle.slots[0] = sound.node;
        }
        // updatePlayer finds the bound Config again in slots[1] when it evicts a channel.
        if (handle.slots.length > 1) {
            handle.slots[1] = sound;
        }
    }

    // Loop flag of a channel handle, kept in its flag.
    public static void setHandleFlag(boolean loop, Node handle) {
        if (handle != null) {
            handle.flag = (short) (loop ? 1 : 0);
        }
    }

    // Requests a (re)start of the handle's sound (states[0], cleared by updatePlayer on start) and
    // runs the player update at once.
    public static void refreshHandle(Node handle) {
        if (handle == null || handle.slots[0] == null) {
            return;
        }
        handle.states[0] = 1;
        try {
            Player player = (Player) ((Node) handle.slots[0]).slots[2];
            if (player != null) {
                player.setLoopCount(handle.flag != 0 ? -1 : 1);
            }
        } catch (Throwable t) {
        }
        updatePlayer(handle);
    }

    // A channel handle holds a sound whose Player exists.
    public static boolean hasPlayer(Node handle) {
        return handle != null && handle.slots[0] != null && ((Node) handle.slots[0]).slots[2] != null;
    }

    // Removes a sound node from the channel table of the settings' kind-9 node (slots[0] Node[4],
    // slots[1] the int stamps).
    public static void unlinkFrom(Node sound, Node channels) {
        Node[] table = (Node[]) channels.slots[0];
        for (int i = 0; i < table.length; i++) {
            if (table[i] == sound) {
                table[i] = null;
                ((int[]) channels.slots[1])[i] = 0;
            }
        }
    }

    // Disposes the sound channel of a kind-129 block: its Player is stopped and closed, the block's
    // sound node leaves the channel table, and the block keeps nothing.
    public static void freeChannel(Block block) {
        Object content = block.content;
        if (content instanceof Node && ((Node) content).kind == 16) {
            Node sound = (Node) content;
            acquireLock();
            try {
                unlinkFrom(sound, (Node) getSettings().slots[0]);
                if (sound.slots[2] != null) {
                    ((Player) sound.slots[2]).close();
                }
            } catch (Throwable t) {
            }
            sound.slots[2] = null;
            releaseLock();
        }
        block.content = null;
        block.buffer = null;
        block.owner = null;
        block.mode = 0;
    }

    // ---- resources and registry ----

    // Shared resource node (kind 152) for a packed id, loaded and registered on first use in the
    // app's registry (kind 29 at root.slots[10].slots[4]); each call adds a reference (counters[1]),
    // which releaseEntry gives back. A per-language id takes the language in use (kind 68's
    // flag, getCurrentValue).
    public static Node lookupSlot(int id) {
        return findOrCreate(id, getCurrentValue(), 0, (Node) ((Node) getRoot().slots[10]).slots[4]);
    }

    // Loaded state of a registry entry: a kind-152 entry whose group is present.
    public static boolean isGroupLoaded(Node entry) {
        return entry.slots[0] != null;
    }

    // Registry lock (kind 29): with flag 1 new groups register at once instead of queuing on
    // global. Returns the previous state so the caller can restore it.
    public static boolean setLocked(boolean locked, Node registry) {
        boolean was = registry.flag != 0;
        registry.flag = (short) (locked ? 1 : 0);
        return was;
    }

    // ---- global accessors ----

    // The session node (kind 164, app state slots[17]): viewport in slots[6], selection in
    // counters[1..2], category in counters[0].
    public static Node getSession() {
        return (Node) ((Node) getRoot().slots[10]).slots[17];
    }

    // The kind-155 entry of the current city (the one holding the stats and the flags).
    public static Node getEntry() {
        return getParentNode(getCity());
    }

    // Index of an entry in its city's list (its id).
    public static int getEntryIndex(Node entry) {
        return entry.counters[0];
    }

    // The app-state node of the root (kind 37): its slots[4] is the registry, slots[9] the option
    // list, slots[15] the screen manager.
    public static Node getAppState() {
        return (Node) getRoot().slots[10];
    }

    // Where the city screen shows a message: its overlay (slots[18], its group's entry 47), which
    // hideOverlay hides.
    public static Node getDialogNode() {
        return (Node) getScreen().slots[18];
    }

    // The current screen: the one the screen manager (kind 87, app state slots[15]) shows.
    public static Node getScreen() {
        return (Node) ((Node) ((Node) getRoot().slots[10]).slots[15]).slots[0];
    }

    // What the rating bonus is taken from (updateRating): the current city entry, whose stats
    // (slots[3]) hold the requirement pairs getCompletionPercent counts.
    public static Node getFocus() {
        return getCurrentTop();
    }

    // The global selection index kept by the session.
    public static int getCurrentSlot() {
        return getSession().counters[2];
    }

    // Text for a message id: the text table of the app's locale node.
    public static Resource getMessage(byte id) {
        return getLabel(getTextTable(), id);
    }

    // ---- tasks and items ----

    public static Item getItem(Node task) {
        return (Item) task.slots[3];
    }

    public static byte getItemType(Item item) {
        return item.kind;
    }

    // Item of a collection node; -1 takes the item at the node's cursor (counters[1]).
    public static Object getItem(int index, Node list) {
        if (index < 0) {
            index = list.counters.length > 1 ? list.counters[1] : 0;
        }
        return getChildAt(index, list);
    }

    // Row i of a list node (Node[] in slots[4]).
    public static Node getItemAt(int index, Node list) {
        return ((Node[]) list.slots[4])[index];
    }

    // Registers a command with its node: the command acts for it (isRegistered tests the owner).
    public static void addItem(Command command, Node node) {
        command.owner = node;
        command.target = node;
        command.state = 0;
    }

    // Joins a new key handler of the overview map (its slots[11]) to the screen's listeners (the
    // kind-39 list in its slots[14]), which are asked first for keys and frames; runCommand 3 and
    // 11 take it off again.
    public static void attachHandler(Command command, Node listeners) {
        addListener(command, listeners);
    }

    // The command in slot 13 may use its icon: it is still running (not finished, state 3).
    public static boolean isAllowed(Command command) {
        return command.state != 3;
    }

    // handleKey 6 of an event command: the city goes back to its play task (type 0) and the
    // command closes.
    public static void applyCommand(Command command) {
        applyCommand((byte) 0, command);
        resetCommand(command);
    }

    // ---- screens: state, flags and refresh ----

    // State of a screen in the screen manager's open/close sequence (0..6), kept in counters[3];
    // -1 while the manager has no screen in that place.
    public static int stateOf(Node screen) {
        if (screen == null) {
            return -1;
        }
        return screen.counters[3];
    }

    public static void setState(int state, Node screen) {
        screen.counters[3] = state;
    }

    // The screen's transition (0 opening, 1 closing) is over: its kind-19 node in slots[5] (open)
    // or slots[6] (close) has no running animation left.
    public static boolean transitionDone(int which, Node screen) {
        Node transition = (Node) screen.slots[which == 0 ? 5 : 6];
        if (transition == null || !(transition.slots[0] instanceof Node)) {
            return true;
        }
        Node animation = (Node) transition.slots[0];
        return animation.kind != 176 || isActive(animation);
    }

    // The opened screen has its owner and is visible.
    public static boolean isOpened(Node screen) {
        return screen.getOwner() != null && isSelected(screen);
    }

    // Gives the opened screen the focus (root.slots[4], through linkNeighbours); the screen's own
    // slots[4] is its property bag and stays.
    public static void focus(Node screen) {
        linkNeighbours(screen);
        activate(screen);
    }

    // Page shown by a screen (counters[4]).
    public static void setPage(int page, Node screen) {
        screen.counters[4] = page;
    }

    public static void setPageIndex(int page, Node node) {
        node.counters[0] = page;
        invalidate(node);
    }

    public static void refresh(Node node) {
        node.refresh();
    }

    public static void releaseSlots(Node node) {
        node.releaseSlots();
    }

    // Default of update(): a screen built with initChildren (its soft-key holders, kind 19, in
    // slots[5]) binds the resource group of its id (counters[2]), as bindChild does for the kinds
    // that call it; the map layer (kind 150) asks its art; any other node's area is drawn again.
    public static void refreshState(Node node) {
        if (node.slots.length > 5 && node.slots[5] instanceof Node && ((Node) node.slots[5]).kind == 19) {
            bindChild(node);
            register(node);
        } else if (node.kind == 150 && node.slots[5] == null && node.slots[6] != null) {
            // The map layer of an entry (attachChild put the entry in slots[6]) asks the art of
            // the entry's era class.
            bindVariant(getEraClass((Node) node.slots[6]), node);
        } else if (node.states.length >= 3 && node.slots.length > 1 && node.slots[1] instanceof Node) {
            invalidate(node);
        } else if (node.slots.length > 2 && node.slots[2] instanceof Node) {
            refreshState((Node) node.slots[2]);
        }
    }

    // A screen's own view update (the per-key refresh of the game screen and the map views).
    public static void refreshView(Node node) {
        invalidate(node);
        // Only a widget container has a child chain in slots[3] (a panel, kind 95, keeps its texts
        // there, a screen its registry entry).
        if (!hasChildChain(node) || !(node.slots[3] instanceof Node)) {
            return;
        }
        for (Node child = (Node) node.slots[3]; child != null && child != node; child = (Node) child.slots[0]) {
            if (isSelected(child)) {
                invalidate(child);
            }
        }
    }

    // First step of a screen's execute: its children and links are brought up to date, and its
    // soft keys show entries 1 and 2 of its group, as initLinks hands them (a screen's own code may
    // give them other texts after this).
    public static void refreshLinks(Node screen) {
        Node entry = (Node) screen.slots[3];
        if (entry != null && entry.kind == 152 && entry.slots[0] != null) {
            screen.slots[4] = entry.slots[0];
        }
        if (screen.slots[5] instanceof Node && ((Node) screen.slots[5]).kind == 19 && screen.slots[4] != null) {
            ((Node) screen.slots[6]).slots[0] = getEntry(1, (Node) screen.slots[4]);
            ((Node) screen.slots[5]).slots[0] = getEntry(2, (Node) screen.slots[4]);
        }
        Node[] children = (Node[]) screen.slots[2];
        for (int i = 0; i < screen.counters[0]; i++) {
            if (children[i] != null) {
                children[i].refresh();
            }
        }
        invalidate(screen);
    }

    // The city's task changed: the city screen's title and its soft keys' labels (updateSoftKeys,
    // which waits while a task is queued) follow it.
    public static void refreshTitle(Node screen) {
        invalidate((Node) screen.slots[10]);
        updateSoftKeys(screen);
    }

    // Kind 115 changed its selection: the screen tells its parent.
    public static void notifyChanged(Node screen) {
        sendMessage(screen, -111, 0, screen);
    }

    // The app's hint row changed: every widget under the root is drawn again.
    public static void refreshApp(Node root) {
        refreshView((Node) root.slots[6]);
    }

    // The option list (app state slots[9]) is reloaded from its source.
    public static void refreshSource(Node list) {
        list.refresh();
        invalidate(list);
    }

    // Three display flags of the game screen (kind 158): counters[6], counters[7] and counters[8]
    // hold them; all false clears any pending panel.
    public static void setFlags(boolean first, boolean second, boolean third, Node screen) {
        screen.counters[6] = first ? 1 : 0;
        screen.counters[7] = second ? 1 : -1;
        screen.counters[8] = third ? 1 : -1;
        invalidate(screen);
    }

    // Kind 158: the event of this tick has been dealt with.
    public static void markHandled(Node screen) {
        screen.active = 0;
    }

    // Shows hint id on a node: small ids (0..2) are frames of a hint widget, larger ones the icon
    // of a screen (as its update does with 24 and 33).
    public static void showHint(int id, Node node) {
        if (id >= 3) {
            setIcon(id, node);
            return;
        }
        loadSprite(id, node);
        activate(node);
    }

    // The city's task (kind 129) is an event, for which the city screen starts a command: not a
    // timed task (the kinds advanceTask runs) and not one of the two that open a dialog
    // (hasSpecialItem, types 5 and 19).
    public static boolean isEvent(Node node) {
        byte kind = getItem(node).kind;
        return kind != 9 && kind != 5 && kind != 14 && kind != 21 && !hasSpecialItem(node);
    }

    // ---- messages ----

    // Delivers a message to a node: kinds 47, 86, 93 and 120 answer through handleWidgetMessage, every other
    // kind through its own handleMessage. True when the target took it.
    public static boolean sendMessage(Node sender, int message, int param, Node target) {
        if (target == null) {
            return false;
        }
        switch (target.kind) {
            case 47:
            case 86:
            case 93:
            case 120:
                return handleWidgetMessage(sender, message, param, target);
            default:
                return target.handleMessage(sender, message, param);
        }
    }

    // Generic handling shared by list panels and screens. -124: a widget inside a list asks to be
    // selected; -109: close request; -126/-127/-128 from a child toggle refresh the node.
    public static boolean handleMessage(Node sender, int message, int param, Node node) {
        switch (message) {
            case -124:
                if (node.slots.length > 4 && node.slots[4] instanceof Node[] && node.counters.length > 3) {
                    Node[] items = (Node[]) node.slots[4];
                    for (int i = 0; i < node.counters[1] && i < items.length; i++) {
                        if (items[i] != null && isInChain(sender, items[i])) {
                            if (node.counters[2] != i) {
                                selectIndex(i, true, node);
                            }
                            return true;
                        }
                    }
                }
                return false;
            case -109:
                if (sender == node) {
                    return false;
                }
                dismiss(node);
                return true;
            case -126:
            case -127:
            case -128:
                if (sender != node && sender.getParent() == node) {
                    invalidate(node);
                }
                return false;
            default:
                return false;
        }
    }

    // Screens (kinds 79, 91, 94, 105, 116, 124, 158, 174): their commands see the message first
    // (a command's handleCommand takes message ids as well as keys), then the generic handling.
    public static boolean processMessage(Node sender, int message, int param, Node screen) {
        for (int i = 11; i <= 15 && i < screen.slots.length; i++) {
            if (screen.slots[i] instanceof Command) {
                Command command = (Command) screen.slots[i];
                if (command.target == sender && command.handleCommand(message)) {
                    return true;
                }
            }
        }
        return handleMessage(sender, message, param, screen);
    }

    // Kind 50 on -109: the popup closes (its owner shows again).
    public static void dismiss(Node popup) {
        setVisible(false, popup);
        remove(popup);
    }

    // Packs an event for the city's log and the notice: bits 16..23 the code, the low 16 bits the
    // cell data. Both callers pass extra -1 and shown false, which add nothing.
    public static int encodeEvent(byte code, int data, int extra, boolean shown) {
        return (code & 0xFF) << 16 | data & 0xFFFF;
    }

    // Shows an event notice: the code goes to the app state's action object (slots[11]) for the HUD.
    public static void postEvent(int event) {
        post((byte) (event >> 16), (Action) ((Node) getRoot().slots[10]).slots[11]);
    }

    // Raises an event for the app's action object (events -47..-55 and the codes of postEvent): the
    // navigation controller (navigate) takes it.
    public static void post(int event, Action action) {
        navigate(event, action);
    }

    /**
     * The navigation controller (the app state's Action): every command id that a screen does
     * not take itself comes here (hasFlag, post). It opens the screen that follows the id through
     * the screen manager (action.screenManager, kind 87) and says whether the id meant anything:
     * -55 (start done) the title screen, -56 (time out or "ok") the language menu while no
     * language is known, else the main menu (after the language menu, with its choice saved);
     * -45 (back) and the city screen's cancel key (-13) the main menu, leaving the city screen
     * saves the game; the city screen's accept key (-59) the overview map, whose -45 goes back to
     * the city screen; -31 the options; -35 the language menu, unless Force-Locale fixes
     * the language; -36 and -30 switch the options' settings; -20, -21, -22, -25 and -26 the
     * screens createItem builds, -27 and -28 its links; -46 quits (and saves); -49 the site map,
     * whose choice (-48 a new city, -50 the saved one, 8) loads the city, which posts -54 when the
     * city screen can open; the main menu's continue (-50) loads the saved city at its site.
     */
    public static boolean navigate(int event, Action action) {
        Node manager = action.screenManager;
        Node current = (Node) manager.slots[0];
        switch (event) {
            case -55:
                pushFront(manager);
                openScreen(new Node(0, 4456584, 2000, 94), manager);
                return true;
            case -56:
                if (current != null && current.kind == 94 && ((Node) getAppState().slots[8]).active == 2
                        && defaultLanguage() == 2) {
                    openScreen(new Node(12, 4489353, 172), manager);
                    return true;
                }
                if (current != null && current.kind == 172) {
                    saveSettings();
                }
                openScreen(new Node(0, 4391046, 92), manager);
                return true;
            case -49:
                openScreen(new Node(0, 4620429, true), manager);
                return true;
            case -48:
            case -50:
            case 8: {
                // A site was chosen: the city (kind 108) loads in the front layer from its first
                // stage for that site (counters[0], levelOf), continuing the saved city with -50,
                // and posts -54 when it is ready.
                Node city = getCity();
                // The main menu's continue goes on with the saved city at its site, if there is one.
                if (event == -50 && current != null && current.kind == 92) {
                    if (getSavedSite(city) == 9) {
                        return false;
                    }
                    city.counters[0] = getSavedSite(city);
                }
                city.flag = (short) (event == -50 ? 1 : 0);
                if (current != null && current.kind == 188) {
                    city.counters[0] = current.counters[7];
                }
                // The city that starts takes the saved city's site mark over; its save sets it.
                replaceChild(9, 0, getProgress(city));
                city.active = 0;
                city.load();
                pushFront(city);
                return true;
            }
            case -54:
                openScreen(new Node(0, 4554891, 158), manager);
                return true;
            case -59: {
                // The city screen's accept key with no command running: the overview map (kind 79,
                // group 140), whose execute hangs its minimap in the frame (kind 7) that initLinks
                // shows on the screen.
                if (current == null || current.kind != 158) {
                    return false;
                }
                Node overview = new Node(0, 4587660, 79);
                setSlotTarget(new Node(7), overview);
                openScreen(overview, manager);
                return true;
            }
            case -13:
            case -45:
                if (current != null && current.kind == 92) {
                    return false;
                }
                // The overview map goes back to the city screen; the square its select chose
                // (selectTile, the session's selection) is where the city's cursor stands.
                if (current != null && current.kind == 79) {
                    Node session = getSession();
                    if (session.counters[1] >= 0) {
                        placeAt(session.counters[1], session.counters[2], getActivePalette());
                        clearSelection(session);
                    }
                    // The city has not loaded again: the map, stats and entry the session holds are
                    // its own, not a left city's, which the city screen's load disposes.
                    session.slots[5] = null;
                    openScreen(new Node(0, 4554891, 158), manager);
                    return true;
                }
                if (current != null && current.kind == 158) {
                    saveGame((Node[]) getAppState().slots[3]);
                }
                openScreen(new Node(0, 4391046, 92), manager);
                return true;
            case -31:
                openScreen(new Node(0, 4423815, 59), manager);
                return true;
            case -35:
                if (!canChooseLocale()) {
                    return false;
                }
                openScreen(new Node(12, 4489353, 172), manager);
                return true;
            case -36:
            case -30:
                return current != null && current.kind == 59 && switchSetting(event, current);
            case -20:
            case -21:
            case -22:
            case -25:
            case -26:
            case -27:
            case -28:
                openScreen(createItem(event, action), manager);
                return true;
            case -46:
                quitApp(activeMidlet);
                return true;
            default:
                return false;
        }
    }

    /**
     * A game key pressed: the screen the manager shows takes it first (handleKeyPress: the city
     * and map screens and their commands). On a menu, whose widget (slots[8]) is a list, keys 1
     * and 3 select the row before, 2 and 4 the row after (the screen gets -125; on the product list,
     * kind 131, 3 and 4 move its second list, buy or catalogue, slots[12]); 5 and the primary soft key (11) choose
     * the selected row: its command id (states[10]) goes to the screen as a list's choice does
     * (selectItem). 6 and the secondary soft key (13) go back (-45).
     */
    public static void pressKey(int key) {
        Node screen = getScreen();
        if (screen == null || screen.handleKeyPress(key)) {
            return;
        }
        Node list = null;
        if (screen.slots.length > 8 && screen.slots[8] instanceof Node && ((Node) screen.slots[8]).kind == 120) {
            list = (Node) screen.slots[8];
        }
        if (screen.kind == 131 && (key == 3 || key == 4)) {
            list = (Node) screen.slots[12];
        }
        if (list != null && key >= 1 && key <= 4) {
            int index = list.counters[2] + (key == 1 || key == 3 ? -1 : 1);
            if (index >= 0 && index < list.counters[1]) {
                selectIndex(index, false, list);
                // The screen hears that its list's selection moved (kind 188 moves its marker).
                screen.handleMessage(list, -125, index);
            }
        } else if (list != null && list.counters[1] > 0 && (key == 5 || key == 11) && list.counters[2] >= 0) {
            screen.selectItem((byte) getItemAt(list.counters[2], list).states[10]);
        } else if ((key == 11 || key == 13) && softKey(key, screen) != 0) {
            screen.handleCommand(softKey(key, screen));
        } else if (key == 6 || key == 13) {
            screen.handleCommand(-45);
        }
    }

    // The command id of a screen's soft key (11 the primary, slots[6]; 13 the secondary, slots[5],
    // as initLinks hands them their labels, entries 1 and 2).
    private static int softKey(int key, Node screen) {
        Object holder = screen.slots[key == 11 ? 6 : 5];
        return holder instanceof Node && ((Node) holder).kind == 19 ? ((Node) holder).active : 0;
    }

    // The screen manager (kind 87) shows screen next: the one it shows closes first (state 5,
    // slots[3]) and the new one waits in slots[2] until it is gone; with none it opens at once
    // (slots[1], state 0).
    public static void openScreen(Node screen, Node manager) {
        if (screen == null) {
            return;
        }
        Node current = (Node) manager.slots[0];
        if (current == null) {
            manager.slots[1] = screen;
            return;
        }
        setState(5, current);
        manager.slots[3] = current;
        manager.slots[0] = null;
        manager.slots[2] = screen;
    }

    // ---- lists and selection ----

    // Selects row i of a list node (counters[2] current, counters[3] committed); with notify the
    // list's parent gets -111 with param 1.
    public static void selectIndex(int index, boolean notify, Node list) {
        list.counters[2] = index;
        if (list.counters.length > 3) {
            list.counters[3] = index;
        }
        invalidate(list);
        if (notify) {
            sendMessage(list, -111, 1, list.getParent());
        }
    }

    // The session's selection (the slot the player picked).
    public static void selectIndex(int index) {
        getSession().counters[2] = index;
    }

    // moveSelection (carousel): row index becomes current; commit keeps it as counters[3];
    // notify tells the list's parent. The one caller does not scroll.
    public static void selectItem(int index, boolean commit, boolean notify, boolean scroll, Node list) {
        boolean changed = list.counters[2] != index;
        list.counters[2] = index;
        if (commit) {
            list.counters[3] = index;
        }
        invalidate(list);
        if (notify && changed) {
            sendMessage(list, -111, 1, list.getParent());
        }
    }

    // An item may take the focus: it is shown (states[7]) and not disabled (states[4] != -1 marks a
    // separator).
    public static boolean isSelectable(Node item) {
        return item != null && item.states.length > 7 && item.states[7] != 0 && item.flag != 0;
    }

    // Last selectable item of a list (the one the forward arrow leads to).
    public static Node findLastSelectable(Node list) {
        Node[] items = (Node[]) list.slots[4];
        for (int i = list.counters[1] - 1; i >= 0; i--) {
            if (isSelectable(items[i])) {
                return items[i];
            }
        }
        return list.counters[1] > 0 ? items[list.counters[1] - 1] : null;
    }

    // Kind 131 hands the focus of its panel list (slots[9].slots[2]) to an item; null clears it.
    public static void setFocusedItem(Node item, Node list) {
        list.slots[0] = item;
        invalidate(list);
    }

    public static void setSelectedIndex(int index, Node menu) {
        menu.counters[0] = index;
        invalidate(menu);
    }

    // The city's session (kind 164, city slots[6]) keeps the category chosen on the toolbar
    // (counters[0], which the catalogue's execute reads), whose list of kinds getTileByte then
    // reads (states[2]).
    public static void storeSelectedIndex(int index, Node city) {
        Node session = (Node) city.slots[6];
        session.counters[0] = index;
        session.states[2] = (short) index;
    }

    // The city screen's toolbar (kind 171) is expanded while its catalogue (slots[0], kind 134)
    // shows (its strip, slots[14]).
    public static boolean isExpanded(Node menu) {
        return isSelected((Node) menu.slots[0]);
    }

    // Expanding the toolbar lists the kinds of its category the city may build (collectKinds)
    // in the session, from the first, and starts the screen's tool command (runCommand 0, after
    // the one before ends, 3); collapsing it ends the tool unless the board is placing.
    public static void setExpanded(boolean expanded, Node menu) {
        Node catalogue = (Node) menu.slots[0];
        Node screen = (Node) menu.slots[1];
        setShown(expanded, (Node) catalogue.slots[14]);
        if (expanded || !isOpenFor(getActivePalette())) {
            runCommand((byte) 3, screen);
        }
        if (expanded) {
            Node session = getSession();
            storeSelectedIndex(catalogue.counters[0], getCity());
            ((Node) session.slots[0]).counters[1] = 0;
            collectKinds((Node) session.slots[0], (byte) catalogue.counters[0], false, false, false, (byte) 0, 0, 0, getCity());
            ((int[]) session.slots[8])[catalogue.counters[0]] = 0;
            runCommand((byte) 0, screen);
        }
    }

    // Kind 131 list: selection of row i (counters[8]); with apply the choice also becomes the
    // committed one (counters[7]).
    public static void setSelection(int index, boolean apply, Node node) {
        node.counters[8] = index;
        if (apply) {
            node.counters[7] = index;
        }
        invalidate(node);
    }

    // Kind 131 message -127: the chosen row of slots[13] becomes the screen's answer.
    public static void applyChoice(int index, boolean apply, Node screen) {
        setSelection(index, apply, screen);
        screen.states[0] = 0;
        sendMessage(screen, -111, 1, screen.getParent());
    }

    // Kinds 22 and 78 start with nothing selected.
    public static void markSelected(Node node) {
        node.counters[2] = -1;
        node.counters[3] = -1;
    }

    // Kind 171 list: starts empty, on its first row.
    public static void initList(Node list) {
        list.counters[0] = 0;
        list.counters[1] = 0;
        int[] values = (int[]) list.slots[2];
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
    }

    // First step of initCache: the city's cached list (slots[7].slots[0]) starts at its first row.
    public static void prepareList(Node city) {
        Node list = (Node) ((Node) city.slots[7]).slots[0];
        list.counters[1] = 0;
        city.slots[8] = null;
    }

    // The session's selection index (counters[2], -1 when nothing is selected).
    public static int getSelection(Node root) {
        return ((Node) ((Node) root.slots[10]).slots[17]).counters[2];
    }

    public static boolean hasSelection(Node root) {
        return getSelection(root) >= 0;
    }

    // The source block of the current city's task.
    public static Block getTaskBlock() {
        return getData(getTask(getCity()));
    }

    // Tutorial hints option (flag 18 of the app's options).
    public static boolean hasHints() {
        return ((Flag[]) ((Node) getRoot().slots[10]).slots[10])[18].active;
    }

    // ---- toggles and check boxes ----

    // Checked state of a toggle (kind 173: states[5]; other kinds: flag).
    public static void setChecked(boolean checked, Node toggle) {
        if (toggle.kind == 173) {
            toggle.states[5] = (short) (checked ? 1 : 0);
        } else {
            toggle.flag = (short) (checked ? 1 : 0);
        }
        if (toggle.states.length >= 3 && toggle.slots.length > 1 && toggle.slots[1] instanceof Node) {
            invalidate(toggle);
        }
    }

    public static boolean isChecked(Node toggle) {
        if (toggle.kind == 173) {
            return toggle.states[5] != 0;
        }
        return toggle.flag != 0;
    }

    // Kind 112 (a check box with 11 states) starts enabled or not; states[7] shown, states[8] on.
    public static void setOptions(boolean enabled, Node box) {
        box.states[7] = 1;
        box.states[8] = (short) (enabled ? 1 : 0);
        activate(box);
    }

    // On/off state of a toggle (states[8]); the toggle is drawn again with it.
    public static void setPlaying(boolean on, Node toggle) {
        toggle.states[8] = (short) (on ? 1 : 0);
        invalidate(toggle);
    }

    // ---- options, flags and settings ----

    // Flags of the kind-155 entry (boolean[45] in slots[0]); other nodes ask their entry
    // (mirrors markFlag).
    public static boolean hasFlag(byte flag, Node node) {
        if (node.kind != 155) {
            return hasFlag(flag, getParentNode(node));
        }
        return ((boolean[]) node.slots[0])[flag];
    }

    // The three flags of a group (3g .. 3g+2) are all set.
    public static boolean allFlagsSetForGroup(int group, Node node) {
        for (int i = 0; i < 3; i++) {
            if (!hasFlag((byte) (group * 3 + i), node)) {
                return false;
            }
        }
        return true;
    }

    // Any flag of the node's entry is set.
    public static boolean anyFlagSet(Node node) {
        Node entry = node.kind == 155 ? node : getParentNode(node);
        boolean[] flags = (boolean[]) entry.slots[0];
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                return true;
            }
        }
        return false;
    }

    // The city's task has an event waiting (its flag).
    public static boolean hasPendingFlag(Node task) {
        return task.flag != 0;
    }

    // A closed building's cursor may act again (its mode is not 0).
    public static boolean isEnabled(Palette palette) {
        return palette.mode != 0;
    }

    // Raises an option/hint flag (counterpart of updateStatus(Flag)).
    public static void applyFlag(Flag flag) {
        if (!flag.active) {
            flag.active = true;
            if (flag.mode == 1) {
                updateIndicator(true, flag);
            }
        }
    }

    // Kind 188: entry index is already taken (its progress flag is set).
    public static boolean canUse(int index, Node node) {
        boolean[] taken = (boolean[]) getProgress(getRoot()).slots[0];
        return index >= 0 && index < taken.length && taken[index];
    }

    // A building type may be chosen: types outside the progress table always, others once unlocked.
    public static boolean isAllowedType(byte type, Node progress) {
        boolean[] unlocked = (boolean[]) progress.slots[0];
        return type < 0 || type >= unlocked.length || unlocked[type];
    }

    // The language (kind 68, app state slots[8]) becomes mode: its choice (active, as the
    // language menu sets it, the start script restores it and number formats read it) and the
    // language in use (flag, one that kind 68 lists, else 6: setValue; getCurrentValue).
    public static void applyLanguage(short mode) {
        setCurrentValue(mode);
        setValue(mode, (Node) ((Node) getRoot().slots[10]).slots[8]);
    }

    // Language taken while none is chosen ("auto", 2): the one the descriptor or the device
    // names (getLocale), itself 2 when they name none the game has.
    public static short defaultLanguage() {
        return getLocale();
    }

    // Second saved setting: the sound volume (0..255) of the settings node.
    public static void applyVolume(short volume) {
        if (volume >= 0 && volume <= 255) {
            getSettings().states[1] = volume;
        }
    }

    // Category shown by a kind-134 list (counters[0]).
    public static void setCategory(int category, Node node) {
        if (node.counters[0] != category) {
            node.counters[0] = category;
            invalidate(node);
        }
    }

    // Kind 35 section (-51): its offset and page are cleared.
    public static void resetSectionState(Node node) {
        node.flag = 0;
        node.counters[0] = 0;
    }

    // The session must be rebuilt when it still refers to another map than the current city's.
    public static boolean needsRefresh(Node session) {
        return session.slots[5] != getCity().slots[4];
    }

    // The session takes the city's map, stats and entry (slots[5], [1], [7]): a city that loads
    // again takes them over (Node.update 108), the city screen's next load disposes them.
    public static void resetSession(Node root) {
        Node session = (Node) ((Node) root.slots[10]).slots[17];
        session.slots[5] = ((Node) ((Node) root.slots[10]).slots[5]).slots[4];
        session.slots[1] = getStats(getCity());
        session.slots[7] = getParentNode(getCity());
        clearSelection(session);
        session.states[0] = 0;
    }

    // Kind 158: the saved selection of the game state (slots[2]) is selected again in the list
    // (slots[8]); apply also clears it.
    public static void restoreSelection(boolean apply, Node screen) {
        Node state = getProgress(getRoot());
        Node saved = (Node) state.slots[2];
        Node list = (Node) screen.slots[8];
        if (list.slots.length > 4 && list.slots[4] instanceof Node[]) {
            Node[] items = (Node[]) list.slots[4];
            for (int i = 0; i < list.counters[1] && i < items.length; i++) {
                if (items[i] == saved) {
                    selectIndex(i, false, list);
                    break;
                }
            }
        }
        if (apply) {
            state.slots[2] = null;
        }
    }

    // Kind 158 after a key: the hover label (slots[10]) follows the cursor.
    public static void updateHover(Node screen) {
        invalidate((Node) screen.slots[10]);
    }

    // Shown item of a cycling panel (counters[6]).
    public static void updateItem(int item, Node node) {
        node.counters[6] = item;
        invalidate(node);
    }

    // The busy node's flag widgets (Node[] in slots[10]) are all hidden (counterpart of
    // updateFlags).
    public static void resetFlags(Node node) {
        Node[] widgets = (Node[]) node.slots[10];
        for (int i = 0; i < widgets.length; i++) {
            if (widgets[i] != null) {
                setVisible(false, widgets[i]);
            }
        }
    }

    // Sets a boolean on a node and its children (the scroll arrows of kind 95 show when the list
    // overflows).
    public static void setFlagRecursive(boolean on, Node node) {
        node.active = (short) (on ? 1 : 0);
        if (node.kind == 95 && node.slots[1] != null) {
            setVisible(on, node);
        }
        for (Node child = node.slots.length > 3 && node.slots[3] instanceof Node ? (Node) node.slots[3] : null;
                child != null && child != node; child = child.slots[0] instanceof Node ? (Node) child.slots[0] : null) {
            setFlagRecursive(on, child);
        }
        if (node.states.length >= 3 && node.slots.length > 1 && node.slots[1] instanceof Node) {
            invalidate(node);
        }
    }

    // Kind 126: stat row slot shows stat index's icon (slots[17]) and value (slots[16]); -1 hides it.
    public static void setSlotValue(int slot, byte stat, int value, Node panel) {
        Node icon = ((Node[]) panel.slots[17])[slot];
        Node label = ((Node[]) panel.slots[16])[slot];
        if (stat < 0) {
            setActive(false, icon);
            setActive(false, label);
            return;
        }
        loadSprite(stat, icon);
        setText(new Resource(value, 0), label);
        setActive(true, icon);
        setActive(true, label);
    }

    // ---- header buttons ----

    // Releases the header's extra buttons (Node[] in slots[1]); they are looked up again when
    // needed.
    public static void clearSlots(Node header) {
        Node[] extras = (Node[]) header.slots[1];
        releaseButtons(extras, extras.length, header);
    }

    // Releases count entries of a button array and leaves them empty.
    public static void releaseButtons(Node[] buttons, int count, Node header) {
        for (int i = 0; i < count && i < buttons.length; i++) {
            if (buttons[i] != null) {
                releaseEntry(buttons[i]);
                buttons[i] = null;
            }
        }
    }

    // ---- soft keys and cancel ----

    // Soft keys reach the target as message 1: param 1 for the primary (left) key, 2 for the
    // secondary (right) key.
    public static void handlePrimarySoftKey(Node target) {
        sendMessage(target, 1, 1, target);
    }

    public static void handleSecondarySoftKey(Node target) {
        sendMessage(target, 1, 2, target);
    }

    // Kind 69 keeps its command panel in slots[10], which gets the soft keys first.
    public static void onPrimarySoftKey(Node screen) {
        if (screen.slots[10] == null || !sendMessage(screen, 1, 1, (Node) screen.slots[10])) {
            sendMessage(screen, 1, 1, screen);
        }
    }

    public static void onSecondarySoftKey(Node screen) {
        if (screen.slots[10] == null || !sendMessage(screen, 1, 2, (Node) screen.slots[10])) {
            sendMessage(screen, 1, 2, screen);
        }
    }

    // Kind 158 cancel key: a running command (slots[12]) is dropped; true when there was one.
    public static boolean handleCancel(Node screen) {
        Command command = (Command) screen.slots[12];
        if (command == null) {
            return false;
        }
        command.dispose();
        screen.slots[12] = null;
        return true;
    }

    // Keys 1..4 (up, down, left, right) to the board's directions (0 up, 1 right, 2 down, 3 left).
    public static int directionFor(int key) {
        switch (key) {
            case 1:
                return 0;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return 1;
        }
    }

    // ---- timers ----

    // Starts the game screen's clock node again.
    public static void play(Node timer) {
        timer.active = 1;
    }

    // Kind 171: the countdown restarts from its full time (counters[0]).
    public static void replay(Node timer) {
        timer.counters[1] = timer.counters[0];
        timer.active = 1;
    }

    // ---- other ----

    public static short[] makeShortArray(short a, short b, short c, short d) {
        short[] values = new short[4];
        values[0] = a;
        values[1] = b;
        values[2] = c;
        values[3] = d;
        return values;
    }

    // Attribute index of an id byte: the id itself (unsigned).
    public static int codeOf(byte id) {
        return id & 0xFF;
    }

    // The board a cursor marker (kind 62, made by the map view's set-up) shows: the cursor of
    // the city's map.
    public static Palette getMarkerBoard() {
        return getActivePalette();
    }

    // Hash table slot of a key: in [0, count).
    public static int hashSlot(int count, int key) {
        return (key & Integer.MAX_VALUE) % count;
    }

    // Highest prebuilt tile code a level may place: the level's entry of levelIds.
    public static int limitFor(int level) {
        if (level < 0 || level >= levelIds.length) {
            return 0;
        }
        return levelIds[level];
    }

    // Kind-187 stats: the panel code is the number of its texts (slots[1]), and a code stands for
    // that many entries after the title.
    public static int getPanelCode(Node stats) {
        return ((Resource[]) stats.slots[1]).length;
    }

    public static int codeForKind(int code) {
        return code;
    }

    // What sizes a kind-187 table of rows: one row for each building type, as many as a city
    // entry keeps flags for (boolean[45]). update() looks up the level's group meanwhile.
    public static Object countSlots(Node stats) {
        stats.update();
        return new Object[45];
    }

    // Category that follows the slot's current one (counters via active), or -1 after the last.
    public static byte nextCategory(Node slot) {
        int next = (byte) slot.active + 1;
        if (next < 0 || next > 11) {
            return -1;
        }
        return (byte) next;
    }

    // A city (kind 108, slots[9] of the game screen) has its parts present: stats, view, task, map
    // and progress.
    public static boolean hasAllSlots(Node city) {
        return city.slots[0] != null && city.slots[1] != null && city.slots[3] != null
                && city.slots[4] != null && city.slots[5] != null;
    }

    // Kinds 153, 64, 85, 58, 144, 184: a widget built from a loaded template of its kind (data) and
    // the sheet it draws from (slots[3]).
    public static void initFromTable(Node data, Surface table, Node node) {
        if (data != null) {
            int n = Math.min(data.states.length, node.states.length);
            for (int i = 0; i < n; i++) {
                node.states[i] = data.states[i];
            }
            node.active = data.active;
            node.slots[2] = data;
        }
        node.slots[3] = table;
        activate(node);
    }

    // Binds (or with null unbinds) a link object to its handle node.
    public static void attachHandle(Object link, Node handle) {
        if (handle != null) {
            handle.slots[0] = link;
        }
    }

    // ---- economy, simulation and tasks ----
    //
    // Model used here:
    // - The current city (kind 108, getCity()) keeps its level data (kind 187) in slots[0], its view
    //   (kind 193) in slots[1], its task node (kind 129) in slots[3], its map (kind 71) in
    //   slots[4] and its progress (kind 35) in slots[5].
    // - The view (kind 193) keeps the active city entry (kind 155) in slots[2] and the three
    //   entries in slots[3]. An entry keeps its cells (kind 42) in slots[2], its 12 stat pairs
    //   (kind 72, int[12][2]: [0] value, [1] required level) in slots[3], its limit
    //   node (kind 142) in slots[6] and its four effects (-100..100) in slots[10].
    // - The task node (kind 129): counters[0] funds, [1] step in the month (0..9), [2] running month
    //   count, [3] bonus percent; states[0] the queued task code (-1 = none); flag = paused;
    //   active = running; slots[3] the Item, slots[5] the units (kind 159).

    // ---- nodes of the city ----

    // The level data of a city (kind 187, city slots[0]); the root and the app state stand for
    // their current city.
    public static Node getStats(Node node) {
        switch (node.kind) {
            case 50:
                return getStats((Node) node.slots[10]);
            case 37:
                return getStats((Node) node.slots[5]);
            case 108:
                return (Node) node.slots[0];
            default:
                return node;
        }
    }

    // The task node (kind 129) of a city: counters[0] funds, counters[1] step in the month (the date
    // panels show it as the year), counters[2] running month, states[0] queued task (-1 = none).
    public static Node getTask(Node node) {
        switch (node.kind) {
            case 129:
                return node;
            case 50:
                return getTask((Node) node.slots[10]);
            case 37:
                return getTask((Node) node.slots[5]);
            case 108:
                return (Node) node.slots[3];
            default:
                return getTask(getCity());
        }
    }

    // The progress node (kind 35) of a city: slots[0] unlocked and slots[1] completed flags (9 =
    // 3 levels x 3 modes), counters[0] the level.
    public static Node getProgress(Node node) {
        switch (node.kind) {
            case 35:
                return node;
            case 50:
                return getProgress((Node) node.slots[10]);
            case 37:
                return getProgress((Node) node.slots[5]);
            case 108:
                return (Node) node.slots[5];
            default:
                return getProgress(getCity());
        }
    }

    // The progress node against which a type is checked (isAllowedType).
    public static Node getCurrentState() {
        return getProgress(getRoot());
    }

    // ---- stats (12 pairs of the entry's kind-72 node) ----

    // The int[12][2] stat table behind any node: kind 72 holds it, an entry (155) keeps the kind 72
    // in slots[3], and everything else goes through its entry (getParentNode).
    private static int[][] statTable(Node node) {
        switch (node.kind) {
            case 72:
                return (int[][]) node.slots[3];
            case 155:
                return (int[][]) ((Node) node.slots[3]).slots[3];
            default:
                return statTable(getParentNode(node));
        }
    }

    // The node stats are read from: the level data and the city stand for the city's view, so the
    // summed stats 5..8 (computeScore) cover all three entries.
    private static Node statHolder(Node node) {
        switch (node.kind) {
            case 50:
            case 37:
            case 108:
            case 187:
                return getCityView(getCity());
            default:
                return node;
        }
    }

    // Writes the value of stat slot ([0]); [1] is the level the stat is held to, which only the
    // saved game sets (isOverLimit, isUsed, isSatisfied read the pair as {value, required}).
    public static void setValueAt(byte slot, int value, Node node) {
        statTable(node)[slot][0] = value;
    }

    public static int getValueAt(int slot, Node node) {
        return statTable(node)[slot][0];
    }

    // A stat out of 200 (100 = neutral), as getScore reads it.
    public static int getClampedValue(byte slot, Node node) {
        int value = getValueAt(slot, node);
        if (value < 0) {
            return 0;
        }
        if (value > 200) {
            return 200;
        }
        return value;
    }

    // Stat by id. A view (kind 193) sums stats 5..8 over its entries (computeScore); any other id,
    // and any other node, reads the entry's table.
    public static int getStat(byte id, Node node) {
        Node holder = statHolder(node);
        // A city whose view or current entry is still being built (a load) has no stats yet.
        if (holder == null || holder.kind == 193 && holder.slots[2] == null) {
            return 0;
        }
        if (holder.kind == 193 && id >= 5 && id <= 8) {
            return computeScore(id, holder);
        }
        if (id < 0 || id >= 12) {
            return 0;
        }
        return getValueAt(id, holder);
    }

    public static int getStat(int id, Node node) {
        return getStat((byte) id, node);
    }

    // The shop arrows: a stat that has a required level and is below it, or one that meets it.
    public static boolean isBelowRequired(byte type, Node node) {
        if (type < 0 || type >= 12) {
            return false;
        }
        int[] pair = statTable(statHolderEntry(node))[type];
        return pair[1] > 0 && pair[0] < pair[1];
    }

    public static boolean meetsRequired(byte type, Node node) {
        if (type < 0 || type >= 12) {
            return false;
        }
        int[] pair = statTable(statHolderEntry(node))[type];
        return pair[1] > 0 && pair[0] >= pair[1];
    }

    // The entry behind a stats node (the view gives its active entry).
    private static Node statHolderEntry(Node node) {
        Node holder = statHolder(node);
        if (holder.kind == 193) {
            return (Node) holder.slots[2];
        }
        return holder;
    }

    // ---- funds and income ----

    // Funds of a task node (counters[0]); an entry keeps a copy in stat 10 (setTask writes it).
    public static int getAmount(Node node) {
        switch (node.kind) {
            case 129:
                return node.counters[0];
            case 72:
            case 155:
                return getValueAt(10, node);
            case 50:
            case 37:
            case 108:
                return getTask(node).counters[0];
            default:
                return node.counters[0];
        }
    }

    // Credits income to the task node's funds.
    public static void addAmount(int amount, Node owner) {
        owner.counters[0] = owner.counters[0] + amount;
    }

    // Income after the city's effects: the average of the entry's four effects (-100..100) raises
    // or lowers it by up to that percent.
    public static int adjustAmount(int amount, Node owner) {
        Node entry = getParentNode(owner);
        int[] effects = (int[]) entry.slots[10];
        int sum = 0;
        for (int i = 0; i < effects.length; i++) {
            sum += effects[i];
        }
        return amount + amount * (sum / effects.length) / 100;
    }

    // The funds limit of the limit node (kind 142, entry slots[6]).
    public static int getCurrentLimit(Node node) {
        return node.counters[0];
    }

    // The limit a child's amount is held to (isWithinLimit): counters[0] of the holder.
    public static int getLimit(Node node) {
        return node.counters[0];
    }

    // ---- the task node (kind 129) ----

    // A task node runs its task only while it holds one (slots[3]).
    public static boolean hasTask(Node node) {
        return node.slots[3] != null;
    }

    // A node is paused while its flag is set (the task node sets it at a month end while it is not
    // running, and the fast-forward key waits for it through hasValue). The city screen (kind 158)
    // pauses by leaving its update early while a command holds it, and its flag is its shown mark
    // (isOpened): it keeps no pause of its own.
    public static void setPaused(boolean paused, Node node) {
        if (node.kind == 158) {
            return;
        }
        node.flag = (short) (paused ? 1 : 0);
    }

    public static boolean isPaused(Node node) {
        return node.flag != 0;
    }

    // Sets the pause flag and starts the month's steps again (counters[1]).
    public static void resetCounter(boolean paused, Node node) {
        node.flag = (short) (paused ? 1 : 0);
        node.counters[1] = 0;
    }

    // A task is over once its owner has the next task queued (states[0], -1 = none).
    public static boolean isTaskOver(Item task) {
        return (byte) task.owner.states[0] != -1;
    }

    // runCommand code 2 (with the screen's city): the city task is finished when its task node is
    // paused with nothing queued.
    public static boolean checkComplete(Node city) {
        Node task = getTask(city);
        return isPaused(task) && (byte) task.states[0] == -1;
    }

    // Advances a task node or a task's child by dt and reports whether a step finished: a task node
    // (kind 129) runs its simulation (advanceTask), the units (kind 159) look for their next target
    // and are finished when none moves, and any other node runs its own update.
    public static boolean tick(int dt, Node node) {
        if (node == null) {
            return false;
        }
        switch (node.kind) {
            case 129:
                return advanceTask(dt, node);
            case 159: {
                boolean moving = false;
                Building[] units = (Building[]) node.slots[0];
                for (int i = 0; i < node.counters[3]; i++) {
                    Building unit = units[i];
                    if (unit == null) {
                        continue;
                    }
                    if (!unit.done) {
                        updateProgress(unit);
                    }
                    if (unit.moving) {
                        moving = true;
                    }
                }
                return !moving;
            }
            default:
                node.update(0, dt);
                return false;
        }
    }

    // The task node's task has ended: it holds none, or the next task is queued.
    public static boolean isFinished(Node task) {
        return !hasTask(task) || (byte) task.states[0] != -1;
    }

    // Some unit of the task node (its kind-159 slots[5]) is on its way.
    public static boolean isMoving(Node task) {
        Node units = (Node) task.slots[5];
        for (int i = 0; i < units.counters[3]; i++) {
            Building unit = ((Building[]) units.slots[0])[i];
            if (unit != null && unit.moving) {
                return true;
            }
        }
        return false;
    }

    // The city is in debt: the budget menu is enabled.
    public static boolean isInDebt(Node task) {
        return task.counters[0] < 0;
    }

    // Date panel (kind 130 layout): slots[7] holds the 12 month names, slots[10] the month label
    // and slots[5] the year label.
    public static void setMonth(int month, Node panel) {
        Resource name = ((Resource[]) panel.slots[7])[month];
        if (name != null) {
            setText(new Resource(name, 0), (Node) panel.slots[10]);
        }
    }

    public static void setYear(int year, Node panel) {
        setText(new Resource(year, 0), (Node) panel.slots[5]);
    }

    // ---- shop, ratings and bonuses ----

    // The city entry is "type one" while its state (flag) is 1; a screen (kind 158) is powered
    // while its panel (slots[10]) has states[7] set, the flag setPowered writes.
    public static boolean isPowered(Node node) {
        if (node.kind == 155) {
            return (byte) node.flag == 1;
        }
        return ((Node) node.slots[10]).states[7] != 0;
    }

    // The entry behind the node (a task node gives the city's entry) is in state 2.
    public static boolean isEntryUpgraded(Node node) {
        return (byte) getParentNode(node).flag == 2;
    }

    // Base price of shop items 0..4: byte 9 + type of the item record, signed (-127 = none).
    public static int getBaseStat(byte type, Node item) {
        return getTileByte(9 + type, item);
    }

    // Requirement or price of a shop type from the item record, signed (-127 = none): types 0..9
    // are bytes 9..18 (so type 5 is byte 14, as updateInfoPanel reads it), type 10 is byte 23.
    public static int getStatValue(byte type, Node item) {
        if (type == 10) {
            return getTileByte(23, item);
        }
        if (type < 0 || type > 9) {
            return -127;
        }
        return getTileByte(9 + type, item);
    }

    // The mood of an entry: the average of its four effects (-100..100), in tenths.
    public static int getMood(Node node) {
        int[] effects = (int[]) getParentNode(node).slots[10];
        int sum = 0;
        for (int i = 0; i < effects.length; i++) {
            sum += effects[i];
        }
        return sum / effects.length / 10;
    }

    // The number of units a palette places (runCommand code 12).
    public static int getUnitCount(Palette palette) {
        return palette.count;
    }

    // After each simulation step the entry's mood moves its approval stat (6).
    public static void applyStat(int value, Node city) {
        if (value != 0) {
            adjustStat((byte) 6, value, city);
        }
    }

    // The month from which an item is offered: byte 8 of its record.
    public static int getTier(Node item) {
        return getTileByte(8, item);
    }

    // Services are the special kinds (isSpecial) that are not zones.
    public static boolean isServiceType(Cell cell) {
        return !isBuildingType(cell) && isSpecial(getKind(cell));
    }

    // The share (0..100) of its income a zone pays while the era's stats are in their second
    // form: the palette's value, held to 0..100.
    public static int percentOf(Palette board) {
        if (board.value < 0) {
            return 0;
        }
        if (board.value > 100) {
            return 100;
        }
        return board.value;
    }

    // The city task's bonus (counters[3], the percent added to income) is running.
    public static boolean isBonusActive(Node entry) {
        return getTask(getCity()).counters[3] > 0;
    }

    // Capacity of a cell of type at level: its footprint area (levels 8-9, 10-11 and 12-13 are
    // 2, 3 and 4 tiles wide, as getSize reads them) times 10; type 0 holds nothing.
    public static int getCellCapacity(byte type, int level) {
        if (type == 0) {
            return 0;
        }
        int size;
        if (type == 2) {
            size = getFootprintSize(level, 0);
        } else if (level == 8 || level == 9) {
            size = 2;
        } else if (level == 10 || level == 11) {
            size = 3;
        } else if (level == 12 || level == 13) {
            size = 4;
        } else {
            size = 1;
        }
        return size * size * 10;
    }

    // Maps v to one of four ratings: the three thresholds are taken in ascending order and v falls
    // below the first (belowLow), the second (belowMid), the third (belowHigh) or none (above).
    // Example: thresholds -30, -20, -10 with ratings 0, 1, 2, 8 give 1 for v = -25.
    public static byte pickValue(int v, int t1, int t2, int t3, byte belowLow, byte belowMid, byte belowHigh, byte above) {
        int low = t1;
        int mid = t2;
        int high = t3;
        int swap;
        if (low > mid) {
            swap = low; low = mid; mid = swap;
        }
        if (mid > high) {
            swap = mid; mid = high; high = swap;
        }
        if (low > mid) {
            swap = low; low = mid; mid = swap;
        }
        if (v < low) {
            return belowLow;
        }
        if (v < mid) {
            return belowMid;
        }
        if (v < high) {
            return belowHigh;
        }
        return above;
    }

    // ---- catalog fields (entry id of a type table, as getCatalogField reads them) ----

    // Field 2 of a type is the level it needs (compared with the limit node's counters[0]).
    public static int getRequiredLevel(byte id, Node holder) {
        return getCatalogField(id, 2, holder);
    }

    // Field 17 of a type: how many crowd spots the venue shows for it.
    public static int spotCount(byte type, Node venue) {
        return getCatalogField(type, 17, venue);
    }

    // Buildings of kind id among the cells of a list (kind 42: Cell[] in slots[1], count in flag);
    // the type table (collectKinds) counts those of the current entry.
    public static int countOfType(byte id, Node holder) {
        if (holder.kind != 42) {
            holder = (Node) getEntry().slots[2];
        }
        int count = 0;
        Cell[] cells = (Cell[]) holder.slots[1];
        for (int i = 0; i < holder.flag; i++) {
            if (getKind(cells[i]) == id) {
                count++;
            }
        }
        return count;
    }

    // A type is reachable when it is unlocked and its level is within the current limit.
    public static boolean isReachable(byte type, Node world) {
        return hasFlag(type, world) && getRequiredLevel(type, world) <= getCurrentLimit(getCurrentView());
    }

    // Property `index` of a node (counters; collectKinds reads 4, 24 and 25, as isOwned does). A
    // city's property 1 is its site, its only counter.
    public static int getValue(int index, Node node) {
        if (node.kind == 108) {
            return node.counters[0];
        }
        return node.counters[index];
    }

    // ---- timers and emitters ----

    // The clock every running timer hangs on: the main view's kind-176 clock (initMainView).
    private static Node mainClock() {
        Node view = (Node) global.slots[0];
        if (view == null) {
            return null;
        }
        return (Node) view.slots[6];
    }

    // Starts a kind-162 timer: its own clock starts again from 0 and the timer is hung on the main
    // clock, which updates it every frame until it completes.
    public static void startTimer(Node timer) {
        Node clock = (Node) timer.slots[2];
        if (clock != null && clock.kind == 176) {
            clock.counters[0] = 0;
            clock.counters[2] = 0;
        }
        Node main = mainClock();
        if (main != clock) {
            moveToFront(timer, main);
        }
    }

    // Takes a timer off the main clock; the clock drops the hole once its pass is over (flag).
    private static void stopTimer(Node timer) {
        Node main = mainClock();
        if (main == null) {
            return;
        }
        java.util.Vector running = (java.util.Vector) main.slots[0];
        int index = running.indexOf(timer);
        if (index >= 0) {
            running.setElementAt(null, index);
            main.flag = 1;
        }
    }

    // A kind-162 timer that has run its course stops (counters[1] = -1 disables completion) and
    // leaves the main clock; any other node is marked done (flag).
    public static void complete(Node node) {
        if (node.kind == 162) {
            node.counters[1] = -1;
            stopTimer(node);
            return;
        }
        node.flag = 1;
    }

    // Runs a label's own clock (the kind-185 label has advanceLabel instead).
    public static void advanceTimer(int dt, Node label) {
        label.update(0, dt);
    }

    // Kind-22 emitters (counters[0] emitted, counters[1] how many, -1 = no end; counters[2] period
    // and counters[3] countdown, as setDelay writes them; states[8] 0/1 waiting, 2 running, other
    // stopped).
    public static void setRepeatCount(int count, Node emitter) {
        emitter.counters[1] = count;
    }

    // One emission: the count goes up, and the emitter stops once it has emitted `limit` times.
    public static void spawn(int emitted, int limit, Node emitter) {
        emitter.counters[0] = emitted + 1;
        if (limit >= 0 && emitted + 1 >= limit) {
            emitter.states[8] = 3;
        }
        if (emitter.states.length >= 3) {
            computeBounds(emitter);
        }
    }

    // Ends an emitter (message -119/-125): it stops, and an unsuccessful end also takes the node it
    // showed (slots[6]) off the screen.
    public static void finish(boolean ok, Node emitter) {
        emitter.states[8] = 3;
        emitter.counters[3] = 0;
        if (!ok && (Node) emitter.slots[6] != null) {
            remove((Node) emitter.slots[6]);
        }
    }

    // The toggle's pressed and held flags (states[8], states[9]); states[7] is enabled.
    public static void setState(boolean pressed, boolean held, Node toggle) {
        toggle.states[8] = (short) (pressed ? 1 : 0);
        toggle.states[9] = (short) (held ? 1 : 0);
        computeBounds(toggle);
    }

    // Kind 113 shows a message (slots[0]) for 3000 ms: then it leaves the screen.
    public static void expire(Node node) {
        Node message = (Node) node.slots[0];
        if (message != null && message.getParent() != null) {
            remove(message);
        }
    }

    // Kind 132 shakes its two layers while counters[11] runs; then they come back to rest.
    public static void settle(Node node) {
        setOffset((short) 0, (short) 0, (Node) node.slots[23]);
        setOffset((short) 0, (short) 0, (Node) node.slots[22]);
    }

    // Kind 143 (the map board): the idle countdown (counters[0], running while states[8] is 0) has
    // run out; it stops until the board is used again.
    public static void timeout(Node board) {
        board.states[8] = 1;
        board.counters[0] = 0;
    }

    // Kind 158: the screen's countdown (counters[6]) has run out; its menu (slots[8]) closes.
    public static void onTimeUp(Node screen) {
        screen.counters[6] = 0;
        hide((Node) screen.slots[8]);
    }

    // Last step of the city screen's set-up: it runs (states[0]) on the main clock, with the
    // updater (kind 122) openWindow made of the date panel its map view shows, the map view
    // starts with the cursor in its middle, and the soft keys take their labels and ids (the
    // set-up has just cleared their cached ids, counters[7] and counters[8]).
    public static void finishSetup(Node screen) {
        screen.states[0] = 1;
        pushFront(screen);
        Node view = (Node) screen.slots[10];
        // The window openWindow made round the view's date panel (kind 122) shows the funds.
        pushFront(((Node) view.slots[5]).getParent());
        centreView(getActivePalette(), view);
        updateSoftKeys(screen);
    }

    // Third step of the kind-158 release: the screen stops running and its countdown is dropped.
    public static void releaseDone(Node screen) {
        screen.states[0] = 0;
        screen.counters[6] = 0;
    }

    // Kind 158: the result of a placement (3, 4 or 5) is the stage in states[1] (checkStage).
    public static void setResultState(byte result, Node screen) {
        screen.states[1] = result;
    }

    // Widgets with a child chain (kinds 49, 99, 143): the children run on the same clock.
    public static void updateChildren(int tick, int dt, Node node) {
        for (Node child = (Node) node.slots[3]; child != null; child = (Node) child.slots[0]) {
            child.update(tick, dt);
        }
    }

    // A clock (kind 176) stands still while its speed (counters[1], 16.16) is 0.
    public static boolean isFrozen(Node clock) {
        return clock.counters[1] == 0;
    }

    // A closing screen is done once none of its parts still waits in the deferred queue (isQueued).
    public static boolean isDone(Node screen) {
        return !isQueued(screen);
    }

    // ---- counting ----

    // Element count of a list or table: a cell list (kind 42) counts its cells (flag), a byte
    // buffer (kind 24) its length, other nodes counters[0]; text counts its characters, an int
    // table (mode != 0) its values, arrays their length.
    public static int countOf(Object object) {
        if (object == null) {
            return 0;
        }
        if (object instanceof Node) {
            Node node = (Node) object;
            if (node.kind == 42) {
                return node.flag;
            }
            return node.counters[0];
        }
        if (object instanceof Resource) {
            Resource resource = (Resource) object;
            if (resource.mode != 0) {
                return resource.length;
            }
            return stringLength(resource.bytes);
        }
        if (object instanceof byte[]) {
            return stringLength((byte[]) object);
        }
        if (object instanceof int[]) {
            return ((int[]) object).length;
        }
        if (object instanceof Object[]) {
            return ((Object[]) object).length;
        }
        return 0;
    }

    // Tokens of a kind-76 tokenizer (slots[1] text, slots[0] separator): separators plus one, none
    // for an empty text (readRecord then reads that many).
    public static int countRuns(Node tokens) {
        byte[] text = ((Resource) tokens.slots[1]).bytes;
        byte separator = ((Resource) tokens.slots[0]).bytes[0];
        int length = stringLength(text);
        if (length == 0) {
            return 0;
        }
        int count = 1;
        for (int i = 0; i < length; i++) {
            if (text[i] == separator) {
                count++;
            }
        }
        return count;
    }

    // Entries of a keyed list: the ListNode chain held in slots[7].slots[0].
    public static int countEntries(Node list) {
        int count = 0;
        for (ListNode entry = (ListNode) ((Node) list.slots[7]).slots[0]; entry != null; entry = entry.next) {
            count++;
        }
        return count;
    }

    // Counts what a filter iterator (attachView/applyFilter) still yields; the iterator is used
    // up.
    public static int getCount(Node iterator, Node head) {
        int count = 0;
        while (hasMore(iterator)) {
            nextItem(iterator);
            count++;
        }
        return count;
    }

    // Rows a list holds (counters[1]) and rows it shows at once (counters[0]).
    public static int getRowCount(Node list) {
        return list.counters[1];
    }

    public static int getCapacity(Node node) {
        return node.counters[0];
    }

    // Resource id of a map (kind 71): the id of group 66 moved on by the map's number, as mapKey
    // packs ids (maps 0..2 are groups 66..68).
    public static int mapResourceId(int base, int index) {
        return mapKey(base, index);
    }

    // ---- tasks and opcodes ----

    // The city runs the opcode of a finished dialog task (kinds 15, 17, 20, or the item a content
    // panel closes): the main play task (type 0) is queued again.
    public static void applyOpcode(Item item) {
        if (item != null && item.kind != 21) {
            queueTaskCode((byte) 0, item);
        }
    }

    // runCommand code 11 (with the screen's city): the city's task node runs the opcode of its
    // current item.
    public static void dispatchOpcode(Node city) {
        applyOpcode((Item) getTask(city).slots[3]);
    }

    // Cost of an owner entry: computeCost for the era of the current city (level 0 is the early
    // era).
    public static int computeOwnerCost(Node owner) {
        return computeCost(getStats(getCity()).counters[0] == 0, owner);
    }

    // After a new action starts, the map node (kind 49) recomputes its view on the next frame
    // (states[9] is its redraw flag).
    public static void markViewDirty(Node map) {
        map.states[9] = 1;
    }

    // After the power changes, the screen's two icon texts are attached again (updateSoftKeys only
    // re-attaches a changed id).
    public static void reattachSoftKeys(Node screen) {
        screen.counters[8] = -1;
        screen.counters[7] = -1;
        updateSoftKeys(screen);
    }

    // Status line of a kind-158 screen: the map's label (slots[10].slots[12]) is shown. The label
    // (kind 185) keeps its group's registry entry in slots[0], which its dispose gives back, so
    // the summary does not go there.
    public static void updateStatus(boolean shown, boolean refresh, Object summary, Node screen) {
        Node label = (Node) ((Node) screen.slots[10]).slots[12];
        label.flag = (short) (shown ? 1 : 0);
        if (refresh && label.states.length >= 3) {
            computeBounds(label);
        }
    }

    // Shop screen (kind 126): the selected type is kept in counters[0] and its picture (slots[13])
    // shows frame type.
    public static void updateTypeInfo(byte type, Node screen) {
        screen.counters[0] = type;
        loadSprite(type, (Node) screen.slots[13]);
    }

    // The "best type" mark (slots[27]) is shown for the type the player has not unlocked yet.
    public static void setTypeState(byte type, boolean best, Node screen) {
        setActive(best, (Node) screen.slots[27]);
    }

    // ---- values of single nodes ----

    // Fills a new option flag of the app state: id is its slot in the Flag[21] table (the caller
    // stores it at flag.index), the first count values are its table row and mode its style.
    public static void applyValue(int id, int[] values, int count, int mode, Flag flag) {
        flag.index = id;
        flag.values = new int[count];
        for (int i = 0; i < count; i++) {
            flag.values[i] = values[i];
        }
        flag.style = mode;
    }

    // A menu condition takes a child it found: the child is linked to the condition's node and the
    // menu is laid out again (as applyCondition does for its walk order).
    public static void applyValue(Node child, Condition owner) {
        linkNodes(child, owner.node);
        refreshLayout(getSibling(owner.node), owner.action);
    }

    // A meter (updateDemand) shows value as its frame (counters[0]).
    public static void applyValue(int value, Node meter) {
        assignValue(value, meter);
    }

    // A value widget (updateValue): its first child shows the text the context (a property bag)
    // keeps for the value, or the value in digits when there is none.
    public static void applyValue(short value, Object context, Node child) {
        Object text = null;
        if (context instanceof Node) {
            text = getEntry(value, (Node) context);
        }
        if (text instanceof Resource) {
            setText(new Resource((Resource) text, 0), child);
        } else {
            setText(new Resource(value, 0), child);
        }
    }

    // The frame (counters[0]) of a bar or sprite node, redrawn when it hangs in the tree.
    public static void assignValue(int value, Node node) {
        node.counters[0] = value;
        if (node.states.length >= 3) {
            computeBounds(node);
        }
    }

    // Demand shown by a meter: the part (0..100) of the current entry's requirements not yet met.
    public static int getDemand(Node node) {
        return 100 - getCompletionPercent(getCurrentTop());
    }

    // The language in use of kind 68 (app state slots[8]): its flag, one of the languages it
    // lists (setValue), as getPos reads it; active is the choice, 2 while none is made.
    public static short getLanguageInUse(Node settings) {
        return settings.flag;
    }

    // The effective sound status behind the "automatic" setting (2): 2 while the sound settings
    // (kind 189) are enabled, else 0.
    public static short getSoundStatus() {
        if (getSettings().flag != 0) {
            return 2;
        }
        return 0;
    }

    // Kind a view's target node stands for (computeRate gives 116 or 142 otherwise).
    public static int kindOf(Node target) {
        return target.kind;
    }

    // x and y of a node's picture, the twins of getContentY: kind 63 keeps them in states[0..1],
    // a list (kind 22) scrolls its content (slots[6]), and other nodes move the first child of
    // slots[5].
    public static short getContentX(Node node) {
        switch (node.kind) {
            case 22:
                return getX((Node) node.slots[6]);
            case 63:
                return node.states[0];
            default:
                return getX(getChild(0, (Node) node.slots[5]));
        }
    }

    public static void setContentY(short y, Node node) {
        if (node.kind == 63) {
            setPosition(node.states[0], y, node);
            return;
        }
        Node child = getChild(0, (Node) node.slots[5]);
        setPosition(getX(child), y, child);
    }

    // The site of the saved city: the progress node's page (kind 57, counters[1]; replaceChild
    // and section 2 keep it), 9 when there is none.
    public static int getSavedSite(Node widget) {
        Node page = (Node) getProgress(getRoot()).slots[2];
        return page == null ? 9 : page.counters[1];
    }

    // Event of a cell that has just been finished (state 2): the kinds that must be unlocked first
    // announce themselves by their kind; all others post nothing (0).
    public static byte getStateCode(Cell cell) {
        if (cell.state == 2 && isLocked(cell)) {
            return getKind(cell);
        }
        return 0;
    }

    // One simulation step of a building: its timer runs and the share it was given
    // (distributeAmount) is added to its progress.
    public static void process(Cell cell, Node map) {
        cell.timer++;
        cell.progress += cell.allocated;
    }

    // The shared int scratch table goes back to 0.
    public static void resetCounters() {
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
    }

    // Puts a node back to its first step: its frame or step counter (counters[0]) and, for the
    // placed objects (Node(x, y, code)), their two phase counters (counters[3..4]).
    public static void resetState(Node node) {
        if (node.counters.length > 0) {
            node.counters[0] = 0;
        }
        if (node.counters.length >= 6) {
            node.counters[3] = 0;
            node.counters[4] = 0;
        }
    }

    // The state flag of a node (a byte buffer's "expanded" mark, as writeNode saves it; a child of
    // releaseChildren is cleared).
    public static void updateState(boolean on, Node node) {
        // Its callers pass kind-24 sections, whose "holds data" is active (hasData reads it).
        node.active = (short) (on ? 1 : 0);
    }

    // After its bars are set the statistics view (slots[0]) redraws.
    public static void updateStatistics(Node node) {
        ((Node) node.slots[0]).refresh();
    }

    // Kind 56 entry row: an entry (kind 155) is shown with its quantity row when it still has
    // some of its limit left (the kind-142 counter that getQuantity reads).
    public static boolean isEntryAvailable(Node entry) {
        return entry != null && getQuantity(entry) > 0;
    }

    // An iterator over every cell of a kind-42 list: the list's own iterator node (slots[0]) is
    // reset with its unfiltered Condition (slots[4], code 0, kind 0 takes every cell), as
    // computeScore does; hasMore/nextItem then walk it.
    public static Node allCells(Node list) {
        attachView((Condition) list.slots[4], list, (Node) list.slots[0]);
        return (Node) list.slots[0];
    }

    // The second Block of a kind-129 task (slots[2], Block(0)); getData gives the first.
    public static Block secondBlock(Node task) {
        return (Block) task.slots[2];
    }

    // The item a menu condition offers for a code: the row of its action list (rows in slots[4],
    // count in counters[1]) whose code (states[10]) matches, or null when it has none.
    public static Node getChildOf(int code, Condition owner) {
        Node list = owner.action;
        if (list == null || list.slots.length <= 4 || !(list.slots[4] instanceof Node[])) {
            return null;
        }
        int index = findIndexOf(list, code);
        if (index < 0) {
            return null;
        }
        return getItemAt(index, list);
    }

    // A menu condition's list is laid out again after rows were linked into it, and its action
    // node is repainted.
    public static void refreshLayout(Node list, Node action) {
        if (list != null) {
            refreshLayout(list);
        }
        if (action != null) {
            invalidate(action);
        }
    }

    // The status step of the unit display (every 75 time units, tickUnits(int, Node)):
    // each moving unit of a kind-159 node advances one step of progress, which the display turns
    // into its position; after getSpeed steps it stands on its target tile and stops.
    public static void advanceUnits(Node units) {
        Building[] list = (Building[]) units.slots[0];
        for (int i = 0; i < units.counters[3]; i++) {
            Building unit = list[i];
            if (unit == null || !unit.moving) {
                continue;
            }
            if (unit.progress < getSpeed(unit)) {
                unit.progress++;
            } else {
                unit.progress = 0;
                unit.x = unit.targetX;
                unit.y = unit.targetY;
                unit.moving = false;
            }
        }
    }

    // A unit's overlay widget (building.overlay) follows the unit's drawn position; kind-2 groups
    // drop theirs instead (releaseWidget).
    public static void placeOverlay(Group group) {
        Node overlay = group.building.overlay;
        if (overlay == null) {
            return;
        }
        setPosition((short) group.drawX, (short) group.drawY, overlay);
    }

    // Whether an item (a shop record) states a requirement of the shop type, read the way canPlace
    // checks it: type 11 the units it needs, type 10 a price once the item is ready, types 0..4
    // the base stat, other types the record byte; -127 means none.
    public static boolean hasRequirement(byte type, Node item) {
        if (type == 11) {
            return isNotMarker(item);
        }
        if (type == 10) {
            return isReady(item) && getTileByte(23, item) != -127;
        }
        if (type >= 0 && type <= 4) {
            return getBaseStat(type, item) != -127;
        }
        return getStatValue(type, item) != -127;
    }

    // The focus (root.slots[4]) has moved from previous to current (linkNeighbours); depthDiff is
    // current's depth minus previous's depth, both counted up to the top. The deeper chain is
    // first brought to the other's depth, then both are walked up together to their common
    // ancestor (null when they share none). Every ancestor of the new focus up to and including
    // that one gets -124 from it, so a list on the way selects the row that holds the focus
    // (handleMessage/handleWidgetMessage -124); the old and the new focus are repainted.
    public static void notifyFocusChange(Node previous, Node current, int depthDiff) {
        Node oldNode = previous;
        Node newNode = current;
        for (int i = depthDiff; i > 0 && newNode != null; i--) {
            newNode = newNode.getParent();
        }
        for (int i = depthDiff; i < 0 && oldNode != null; i++) {
            oldNode = oldNode.getParent();
        }
        while (oldNode != newNode) {
            oldNode = oldNode.getParent();
            newNode = newNode.getParent();
        }
        Node common = oldNode;
        if (previous != null) {
            invalidate(previous);
        }
        if (current == null) {
            return;
        }
        invalidate(current);
        for (Node node = current; node != common; node = node.getParent()) {
            Node parent = node.getParent();
            if (parent == null) {
                break;
            }
            sendMessage(current, -124, 0, parent);
        }
    }

    // updateTile, kind 129: a locked building went while the task is of kind 14. The task's owner
    // (the kind-129 task node) is set running (active), so advanceTask ticks its child again and
    // does not pause it at the next month.
    public static void activateItem(Item item) {
        if (item != null && item.owner != null) {
            item.owner.active = 1;
        }
    }

    // createItem -27/-28: key is the property name "MG_BUYURI_<x>" / "MG_CATURI_<x>". Its value
    // is the link; without one nothing happens and false is returned (the caller then gives the
    // -53 message). The link is kept in the MIDlet's url/hasUrl, which quitApp opens with
    // platformRequest before notifyDestroyed; with quit the game quits at once. root is the app
    // root that quitApp also works on (CityRules.root).
    public static boolean requestPlatform(Resource key, boolean quit, Node root) {
        Resource link = getAppProperty(key);
        if (!isNonEmptyString(link) || midlet == null) {
            return false;
        }
        midlet.url = toAsciiString(link);
        midlet.hasUrl = true;
        if (quit) {
            quitApp(midlet);
        }
        return true;
    }

    // createItem: the link could not be opened. The message id (-53) is raised on the app's
    // action object, like the other events -47..-55 (post); no item node is built here, so the
    // caller gets none (null), as for ids it does not handle.
    public static Node createMessage(int id, Action action) {
        post(id, action);
        return null;
    }

    // computeScore stats 5 and 6 of a view (kind 193): the stat summed over the three
    // entries (slots[3]); the entry whose index is that of the current entry (slots[2]) is read
    // from the current entry instead, as computeScore does for stats 7 and 8.
    public static int getStatTotal(byte stat, Node view) {
        int total = 0;
        Node current = (Node) view.slots[2];
        for (int i = 0; i < 3; i++) {
            Node entry;
            if (current != null && i == getIndex(current)) {
                entry = current;
            } else {
                entry = ((Node[]) view.slots[3])[i];
            }
            total += getStat(stat, entry);
        }
        return total;
    }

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
    public static boolean hasSavedGame(Node[] saves) {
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
    public static int getBuildingField(int field, Palette board) {
        Cell building = board.building;
        if (building == null) {
            return 0;
        }
        return getCatalogField(building.kind, field, building.owner);
    }

    // resetBlock: the cell a target block (mode 0) starts with. The id is a packed resource id
    // (entry * 32769, as mapKey/getMappedValue make them); its entry number is the cell's kind,
    // and the cell belongs to that id's group, whose int table of that number isLocked reads (as a
    // cell of the city reads its kind's row in the stats). The group's registry entry is the one
    // clearBlock has just taken for the block's parent, so no other reference is added.
    public static Cell createCell(int id) {
        Node entry = (Node) getEntry(id, (Node) ((Node) getRoot().slots[10]).slots[4]);
        return new Cell((Node) entry.slots[0], (byte) (id & 0x7fff), 0, 0, 2);
    }

    // Minimap of kind 143 (Node.java, execute): a cell found at a tile is drawn with its zone
    // shape (pending, residential, industrial, commercial, other) when it has a category; a cell
    // of category 0 (none) leaves the tile to the terrain shape.
    public static boolean isOccupied(Cell cell) {
        return cell.type != 0;
    }

    // Kind 175 blends the speed of its clock (slots[6], a kind-176 node) while the view scrolls.
    // A clock's speed is counters[1] in 16.16 (65536 = normal, 0 = frozen; see isFrozen).
    public static void setSpeed(int speed, Node clock) {
        clock.counters[1] = speed;
    }

    // Screen manager (kind 87): a screen is shown by hanging its view, the owner node that
    // createOwner made in its slots[1] (getOwner), under parent; a null parent takes the view
    // out of the display again (the caller then drops slots[1]).
    public static void attachScreen(Node parent, Node screen) {
        setContainer(parent, screen.getOwner());
        // What the screen shows is the first widget of its resource group ("item -1", which
        // initView keeps in slots[8]) and the list it keeps in slots[8] when that is another
        // one; they hang in the owner while the screen is shown.
        if (parent != null && screen.slots[4] instanceof Node) {
            Node content = (Node) getItem(-1, (Node) screen.slots[4]);
            // The city screen shows its map view (kind 49, slots[10]) under what it shows.
            if (screen.kind == 158 && ((Node) screen.slots[10]).getParent() != screen.getOwner()) {
                setContainer(null, content);
                setContainer(screen.getOwner(), (Node) screen.slots[10]);
            }
            if (content.getParent() != screen.getOwner()) {
                setContainer(screen.getOwner(), content);
            }
            if (screen.slots.length > 8 && screen.slots[8] instanceof Node && ((Node) screen.slots[8]).kind == 120
                    && ((Node) screen.slots[8]).getParent() != screen.getOwner()) {
                setContainer(screen.getOwner(), (Node) screen.slots[8]);
            }
        }
    }
}
