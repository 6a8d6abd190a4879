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

    public static simcitymetropolis city;

    public static Object lock;

    public static int[] counters;

    public static int[] pair;

    public static short[] levelIds;

    public static MainCanvas handler;

    public static byte[] buffer;

    public static short index;

    public static boolean active;

    public static simcitymetropolis activeCity;

    public static Surface surface;

    public static Image icon;

    public static short[] offsets;

    public static Node currentNode;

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
        byte[] array14 = new byte[5];
        array14[0] = -1;
        array14[1] = -1;
        array14[2] = -1;
        array14[3] = -1;
        array14[4] = -1;
        // Starts with all five slots at -1, so every slot reads as unset until something writes to
        // it.
        buffer = array14;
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
        active = true;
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
        index = 0;
        // Holds 194 entries in which -1 marks an index with no value; a reader must test for -1
        // before using an entry.
        short[] var1 = new short[194];
        var1[0] = -1;
        var1[1] = 136;
        var1[2] = 73;
        var1[3] = 52;
        var1[4] = 32;
        var1[5] = -1;
        var1[6] = -1;
        var1[7] = 103;
        var1[8] = -1;
        var1[9] = -1;
        var1[10] = -1;
        var1[11] = 156;
        var1[12] = -1;
        var1[13] = -1;
        var1[14] = 2;
        var1[15] = -1;
        var1[16] = -1;
        var1[17] = -1;
        var1[18] = -1;
        var1[19] = -1;
        var1[20] = 14;
        var1[21] = -1;
        var1[22] = 78;
        var1[23] = 73;
        var1[24] = -1;
        var1[25] = 52;
        var1[26] = 51;
        var1[27] = -1;
        var1[28] = -1;
        var1[29] = -1;
        var1[30] = 173;
        var1[31] = -1;
        var1[32] = -1;
        var1[33] = -1;
        var1[34] = -1;
        var1[35] = -1;
        var1[36] = -1;
        var1[37] = -1;
        var1[38] = 156;
        var1[39] = -1;
        var1[40] = -1;
        var1[41] = 7;
        var1[42] = -1;
        var1[43] = -1;
        var1[44] = -1;
        var1[45] = -1;
        var1[46] = -1;
        var1[47] = 173;
        var1[48] = -1;
        var1[49] = 99;
        var1[50] = 67;
        var1[51] = 96;
        var1[52] = -1;
        var1[53] = -1;
        var1[54] = -1;
        var1[55] = -1;
        var1[56] = 157;
        var1[57] = -1;
        var1[58] = 184;
        var1[59] = 51;
        var1[60] = 52;
        var1[61] = -1;
        var1[62] = -1;
        var1[63] = -1;
        var1[64] = 184;
        var1[65] = -1;
        var1[66] = -1;
        var1[67] = 173;
        var1[68] = -1;
        var1[69] = 75;
        var1[70] = -1;
        var1[71] = -1;
        var1[72] = -1;
        var1[73] = -1;
        var1[74] = -1;
        var1[75] = 96;
        var1[76] = -1;
        var1[77] = -1;
        var1[78] = 30;
        var1[79] = 124;
        var1[80] = 5;
        var1[81] = -1;
        var1[82] = -1;
        var1[83] = -1;
        var1[84] = 30;
        var1[85] = 184;
        var1[86] = 173;
        var1[87] = 138;
        var1[88] = -1;
        var1[89] = -1;
        var1[90] = 157;
        var1[91] = 105;
        var1[92] = 51;
        var1[93] = 173;
        var1[94] = 105;
        var1[95] = 32;
        var1[96] = 174;
        var1[97] = -1;
        var1[98] = -1;
        var1[99] = 30;
        var1[100] = 7;
        var1[101] = -1;
        var1[102] = -1;
        var1[103] = 30;
        var1[104] = -1;
        var1[105] = 116;
        var1[106] = 2;
        var1[107] = -1;
        var1[108] = 138;
        var1[109] = -1;
        var1[110] = -1;
        var1[111] = 32;
        var1[112] = 78;
        var1[113] = 138;
        var1[114] = -1;
        var1[115] = 51;
        var1[116] = 138;
        var1[117] = -1;
        var1[118] = 32;
        var1[119] = 181;
        var1[120] = 86;
        var1[121] = -1;
        var1[122] = 138;
        var1[123] = -1;
        var1[124] = 116;
        var1[125] = 138;
        var1[126] = 103;
        var1[127] = -1;
        var1[128] = 103;
        var1[129] = -1;
        var1[130] = 30;
        var1[131] = 51;
        var1[132] = 181;
        var1[133] = -1;
        var1[134] = 30;
        var1[135] = -1;
        var1[136] = 32;
        var1[137] = -1;
        var1[138] = -1;
        var1[139] = 2;
        var1[140] = -1;
        var1[141] = -1;
        var1[142] = -1;
        var1[143] = 99;
        var1[144] = 184;
        var1[145] = -1;
        var1[146] = 92;
        var1[147] = 30;
        var1[148] = -1;
        var1[149] = 103;
        var1[150] = -1;
        var1[151] = -1;
        var1[152] = -1;
        var1[153] = 184;
        var1[154] = 26;
        var1[155] = -1;
        var1[156] = -1;
        var1[157] = 103;
        var1[158] = 124;
        var1[159] = -1;
        var1[160] = -1;
        var1[161] = 75;
        var1[162] = 125;
        var1[163] = -1;
        var1[164] = 138;
        var1[165] = 75;
        var1[166] = -1;
        var1[167] = -1;
        var1[168] = -1;
        var1[169] = -1;
        var1[170] = 73;
        var1[171] = 138;
        var1[172] = 51;
        var1[173] = 2;
        var1[174] = 116;
        var1[175] = 147;
        var1[176] = 73;
        var1[177] = -1;
        var1[178] = 51;
        var1[179] = 52;
        var1[180] = -1;
        var1[181] = 157;
        var1[182] = -1;
        var1[183] = 75;
        var1[184] = 14;
        var1[185] = -1;
        var1[186] = 170;
        var1[187] = -1;
        var1[188] = 51;
        var1[189] = -1;
        var1[190] = 32;
        var1[191] = 52;
        var1[192] = -1;
        var1[193] = -1;
        offsets = var1;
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
        // Returns 2 when the board is zero by ActionHandler.isZero, and 5 in every other case.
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
        if (getTextHeight(node) != -127)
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
 * activateRules itself never reads or writes.
 */

    // Fetches the child nodes and resources a node needs, depending on its kind.
    public static void activateRules(Node node) {
        switch (node.kind) {
            case 1:
                // Reads two levels down, slots[0] and then its slots[0]; both must already hold a
                // Node or this throws before any slot is written.
                node.slots[2] = (Node) CityRules.getEntry(0, (Node) ((Node) node.slots[0]).slots[0]);
                return;
            case 4:
                // The same source node supplies child 1 and child 0, so it is read once and
                // reused.
                Node action = (Node) ((Node) node.slots[0]).slots[0];
                node.slots[1] = new Node((Node) CityRules.getEntry(1, action), 162);
                node.slots[2] = (Node) CityRules.getEntry(0, action);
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
                Node actionInit = (Node) ((Node) node.slots[3]).slots[0];
                Node linkNode = ((Node) CityRules.getEntry(4, actionInit)).getParent();
                setParent(linkNode, (Node) node.slots[11]);
                node.slots[12] = (Node) CityRules.getEntry(9, actionInit);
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
                Node actionResources = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[8] = (Node) CityRules.getEntry(0, actionResources);
                node.slots[10] = (Node) CityRules.getEntry(2, actionResources);
                node.slots[13] = (Node) CityRules.getEntry(5, actionResources);
                Resource action2 = null, action3 = null;
                // states[8] is cut to a signed byte, so any value above 127 reads as negative and
                // falls through both tests.
                byte b = (byte) node.states[8];
                if (b >= 0 && b <= 8) {
                    // Values 0 to 8 pick child 7 + b, so 0 gives child 7 and 8 gives child 15;
                    // child 6 is the paired resource for all of them.
                    action2 = (Resource) CityRules.getEntry(7 + (byte) node.states[8], actionResources);
                    action3 = (Resource) CityRules.getEntry(6, actionResources);
                } else if (9 == (byte) node.states[8]) {
                    action2 = (Resource) CityRules.getEntry(29, actionResources);
                    action3 = (Resource) CityRules.getEntry(30, actionResources);
                }
                // For any other states[8] value action2 and action3 stay null, and both are still
                // passed on below.
                CityRules.setText(new Resource(action2, 0), (Node) node.slots[13]);
                appendText(action3, (Node) node.slots[11]);
                Node action6 = (Node) CityRules.getEntry(1, actionResources);
                setParent(action6, (Node) node.slots[11]);
                node.slots[12] = action6;
                return;
            case 49:
                // Recursing into the nodes held in slots[5] and slots[8] sets them up before this
                // node loads its own tile data; any kind can be reached this way, so a cycle among
                // these slots would recurse without end.
                activateRules((Node) node.slots[5]);
                activateRules((Node) node.slots[8]);
                Node action1 = (Node) node.slots[6];
                // Tile data is loaded against the parent of the current node rather than against
                // this node.
                Node gameNode = CityRules.getParent(CityRules.getCity());
                CityRules.loadTileData(gameNode, action1);
                // action1 is reused here to point at the resource source in slots[10] once the
                // tile load is done.
                action1 = (Node) ((Node) node.slots[10]).slots[0];
                node.slots[11] = (Node) CityRules.getEntry(5, action1);
                node.slots[13] = (Node) CityRules.getEntry(3, action1);
                node.slots[7] = new Node((Surface) CityRules.getEntry(4, action1), 62);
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
                action = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[26] = (Node) CityRules.getEntry(2, action);
                node.slots[31] = (Node) CityRules.getEntry(3, action);
                node.slots[30] = (Node) CityRules.getEntry(4, action);
                node.slots[22] = (Resource) CityRules.getEntry(5, action);
                node.slots[21] = (Resource) CityRules.getEntry(6, action);
                // Child 94 is the table that each of the 24 wrappers built in the last loop
                // shares.
                node.slots[16] = (Surface) CityRules.getEntry(94, action);
                // Children 7 to 13 go to slots[24]; child 14 is fetched on its own further down.
                for (int n = 0; n < 7; n++) {
                    ((Resource[]) node.slots[24])[n] = (Resource) CityRules.getEntry(7 + n, action);
                }
                // The two arrays take interleaved ranges: slots[33] gets children 15 to 26 and
                // slots[20] gets children 27 to 38.
                for (int n = 0; n < 12; n++) {
                    ((Node[]) node.slots[33])[n] = (Node) CityRules.getEntry(15 + n, action);
                    ((Node[]) node.slots[20])[n] = (Node) CityRules.getEntry(27 + n, action);
                }
                for (int n = 0; n < 8; n++) {
                    ((Node[]) node.slots[19])[n] = (Node) CityRules.getEntry(39 + n, action);
                }
                node.slots[23] = (Resource) CityRules.getEntry(14, action);
                // slots[29] gets children 47 to 54 and slots[18] gets children 55 to 62, picking
                // up where the previous run stopped.
                for (int n = 0; n < 8; n++) {
                    ((Node[]) node.slots[29])[n] = (Node) CityRules.getEntry(47 + n, action);
                    ((Node[]) node.slots[18])[n] = (Node) CityRules.getEntry(55 + n, action);
                }
                for (int n = 0; n < 4; n++) {
                    ((Node[]) node.slots[28])[n] = (Node) CityRules.getEntry(63 + n, action);
                }
                // Children 67 to 90 are stored, and each one is wrapped with the shared table and
                // then has its slots released straight away.
                for (int n = 0; n < 24; n++) {
                    ((Node[]) node.slots[32])[n] = (Node) CityRules.getEntry(67 + n, action);
                    ((Node[]) node.slots[17])[n] = new Node(((Node[]) node.slots[32])[n], (Surface) node.slots[16], 64);
                    ((Node[]) node.slots[17])[n].releaseSlots();
                }
                return;
            case 59:
                initView(node);
                Node action4 = (Node) CityRules.getEntry(4, (Node) node.slots[4]);
                setParent(action4, (Node) node.slots[11]);
                setPrev(action4, (Node) node.slots[10]);
                appendText((Resource) CityRules.getEntry(7, (Node) node.slots[4]), (Node) node.slots[11]);
                return;
            case 69:
                linkParent(node);
                Node action5 = (Node) ((Node) node.slots[3]).slots[0];
                action4 = (Node) CityRules.getEntry(7, action5);
                setParent(action4, (Node) node.slots[12]);
                node.slots[15] = (Node) CityRules.getEntry(4, action5);
                setPrev(action4, (Node) node.slots[9]);
                ((Node) node.slots[9]).slots[5] = (Node) CityRules.getEntry(6, action5);
                // Reads counters[0] of the node to the right of the current node; updateItem is
                // called after slots[9] has gained its slots[5] entry and before slots[14] and
                // slots[13] are filled.
                CityRules.updateItem(CityRules.getGameState(CityRules.getCity()).counters[0], node);
                node.slots[14] = (Node) CityRules.getEntry(6, action5);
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
                activateRules((Node) node.slots[13]);
                for (int n = 0; n < 3; n++) {
                    ((Resource[]) node.slots[10])[n] = (Resource) CityRules.getEntry(18 + n, (Node) node.slots[4]);
                }
                return;
            case 90:
                initCache(node);
                action1 = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[20] = (Node) CityRules.getEntry(2, action1);
                node.slots[22] = (Node) CityRules.getEntry(5, action1);
                node.slots[24] = (Node) CityRules.getEntry(4, action1);
                node.slots[19] = (Node) CityRules.getEntry(6, action1);
                node.slots[23] = (Node) CityRules.getEntry(7, action1);
                node.slots[25] = (Node) CityRules.getEntry(8, action1);
                node.slots[21] = (Node) CityRules.getEntry(9, action1);
                action2 = (Resource) CityRules.getEntry(0, (Node) ((Node) node.slots[18]).slots[0]);
                // Child 4 of the source is stored in slots[24] and then becomes the target that
                // the copy of child 0 from slots[18] is attached to.
                final Node finalNode = (Node) node.slots[24];
                CityRules.setText(new Resource(action2, 0), finalNode);
                return;
            case 95:
                node.slots[0] = (Surface) CityRules.getEntry(0, (Node) ((Node) node.slots[5]).slots[0]);
                node.slots[4] = (Config) CityRules.getEntry(11, (Node) ((Node) node.slots[6]).slots[0]);
                return;
            case 99:
                activateRules((Node) node.slots[5]);
                return;
            case 100:
                CityRules.releaseAll(node);
                action = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[8] = (Node) CityRules.getEntry(0, action);
                node.slots[10] = (Node) CityRules.getEntry(2, action);
                node.slots[18] = (Node) CityRules.getEntry(4, action);
                // b2 shifts both index ranges below; when states[8] is 7 it is 5, and child 8 is
                // used instead of child 7.
                int b2 = 0;
                node.slots[15] = (Node) CityRules.getEntry(9, action);
                if ((byte) node.states[8] == 7) {
                    action2 = (Resource) CityRules.getEntry(8, action);
                    b2 = 5;
                } else {
                    action2 = (Resource) CityRules.getEntry(7, action);
                }
                CityRules.setText(action2, (Node) node.slots[15]);
                node.slots[16] = (Node) CityRules.getEntry(10, action);
                // counters[2] sets how many entries are filled. With b2 = 0 and counters[2] = 3,
                // slots[19] gets children 22 to 24 and slots[17] gets children 12 to 14. Both
                // arrays must hold at least counters[2] entries.
                for (int n = 0; n < node.counters[2]; n++) {
                    ((Node[]) node.slots[19])[n] = (Node) CityRules.getEntry(22 + b2 + n, action);
                    ((Node[]) node.slots[17])[n] = (Node) CityRules.getEntry(12 + b2 + n, action);
                }
                appendText((Resource) CityRules.getEntry(6, action), (Node) node.slots[11]);
                action6 = (Node) CityRules.getEntry(1, action);
                setParent(action6, (Node) node.slots[11]);
                node.slots[12] = action6;
                node.slots[13] = (Surface) CityRules.getEntry(11, action);
                return;
            case 111:
                node.slots[0] = (Surface) CityRules.getEntry(0, (Node) ((Node) node.slots[2]).slots[0]);

                return;
            case 115:
                initView(node);
                node.slots[8] = (Node) CityRules.getEntry(3, (Node) node.slots[4]);
                node.slots[15] = (Node) CityRules.getEntry(4, (Node) node.slots[4]);
                action2 = (Resource) CityRules.getEntry(8, (Node) node.slots[4]);
                // Builds six labels, each a copy of child 8 followed by " - " and then one of
                // children 9 to 14, and lays each one out into the matching entry of slots[14].
                for (int n = 0; n < 6; n++) {
                    Resource action13 = new Resource(action2, 0);
                    CityRules.appendResource(toBytes(" - "), action13);
                    CityRules.appendResource((Resource) CityRules.getEntry(9 + n, (Node) node.slots[4]), action13);
                    CityRules.copyResource(action13, ((Resource[]) node.slots[14])[n]);
                }
                action2 = (Resource) CityRules.getEntry(15, (Node) node.slots[4]);
                ((Resource[]) node.slots[13])[0] = action2;
                action2 = (Resource) CityRules.getEntry(16, (Node) node.slots[4]);
                ((Resource[]) node.slots[13])[1] = action2;
                action2 = (Resource) CityRules.getEntry(17, (Node) node.slots[4]);
                ((Resource[]) node.slots[13])[2] = action2;
                ((Resource[]) node.slots[13])[3] = null;
                ((Resource[]) node.slots[13])[4] = null;
                action2 = (Resource) CityRules.getEntry(18, (Node) node.slots[4]);
                ((Resource[]) node.slots[13])[5] = action2;
                node.slots[11] = (Surface) CityRules.getEntry(7, (Node) node.slots[4]);
                linkNode = (Node) CityRules.getEntry(6, (Node) node.slots[4]);
                setParent(linkNode, (Node) node.slots[16]);
                setPrev(linkNode, (Node) node.slots[10]);
                // initSlots runs after all six labels are laid out into slots[14].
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
                action = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[24] = (Surface) CityRules.getEntry(8, action);
                node.slots[27] = (Node) CityRules.getEntry(9, action);
                node.slots[28] = (Node) CityRules.getEntry(1, action);
                node.slots[26] = (Node) CityRules.getEntry(10, action);
                return;
            case 126:
                CityRules.releaseAll(node);
                action = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[33] = (Node) CityRules.getEntry(0, action);
                node.slots[25] = (Node) CityRules.getEntry(2, action);
                node.slots[35] = (Node) CityRules.getEntry(1, action);
                node.slots[28] = (Node) CityRules.getEntry(4, action);
                node.slots[13] = (Node) CityRules.getEntry(6, action);
                node.slots[34] = (Node) CityRules.getEntry(7, action);
                node.slots[37] = (Node) CityRules.getEntry(14, action);
                node.slots[27] = (Node) CityRules.getEntry(13, action);
                node.slots[15] = (Node) CityRules.getEntry(27, action);
                node.slots[36] = (Node) CityRules.getEntry(15, action);
                for (int n = 0; n < 5; n++) {
                    ((Node[]) node.slots[30])[n] = (Node) CityRules.getEntry(8 + n, action);
                }
                int actionInit2;
                // Builds a 4 by 8 grid from children 28 to 59. toIndex is given a width of 8, and
                // the child index is row * 8 + column, so row 1, column 2 reads child 38.
                for (int n = 0; n < 4; n++) {
                    for (int n1 = 0; n1 < 8; n1++) {
                        actionInit2 = toIndex(n, n1, 8);
                        ((Node[]) node.slots[18])[actionInit2] = (Node) CityRules.getEntry(28 + n * 8 + n1, action);
                    }
                }
                node.slots[14] = (Node) CityRules.getEntry(16, action);
                for (int n = 0; n < 4; n++) {
                    ((Node[]) node.slots[38])[n] = (Node) CityRules.getEntry(17 + n, action);
                }
                for (int n = 0; n < 3; n++) {
                    ((Node[]) node.slots[17])[n] = (Node) CityRules.getEntry(21 + n, action);
                    ((Node[]) node.slots[16])[n] = (Node) CityRules.getEntry(24 + n, action);
                }
                node.slots[8] = (Node) CityRules.getEntry(60, action);
                node.slots[32] = (Node) CityRules.getEntry(5, action);
                // Child 62 is stored as a raw short array, not as a Node.
                node.slots[39] = (short[]) CityRules.getEntry(62, action);
                node.slots[19] = (Resource) CityRules.getEntry(63, action);
                node.slots[20] = (Resource) CityRules.getEntry(64, action);
                setParent((Node) node.slots[33], (Node) node.slots[26]);
                node.slots[9] = (Surface) CityRules.getEntry(65, action);
                return;
            case 128:
                CityRules.releaseAll(node);
                action = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[8] = (Node) CityRules.getEntry(6, action);
                for (int n = 0; n < 8; n++) {
                    ((Node[]) node.slots[10])[n] = (Node) CityRules.getEntry(7 + n, action);
                }
                action5 = (Node) CityRules.getEntry(15, action);
                node.slots[9] = (Node) CityRules.getEntry(16, action);
                node.slots[11] = new Node(action5, 300, 162);
                return;
            case 129:
                // Resolves both blocks, the one in slots[1] and then the one in slots[2].
                resolveRefs((Block) node.slots[1]);
                resolveRefs((Block) node.slots[2]);
                return;
            case 130:
                action = (Node) ((Node) node.slots[8]).slots[0];
                node.slots[10] = (Node) CityRules.getEntry(2, action);
                node.slots[5] = (Node) CityRules.getEntry(3, action);
                node.slots[6] = (Node) CityRules.getEntry(5, action);
                for (int n = 0; n < 12; n++) {
                    ((Resource[]) node.slots[7])[n] = (Resource) CityRules.getEntry(6 + n, action);
                }
                node.slots[9] = (Node) CityRules.getEntry(1, action);
                node.slots[13] = (Node) CityRules.getEntry(0, action);
                // visitNode2 runs on child 0 straight after it is stored in slots[13], before
                // slots[12] and slots[11] are filled.
                setContainer(node, (Node) node.slots[13]);
                node.slots[12] = (Node) CityRules.getEntry(4, action);
                node.slots[11] = new Node((Node) CityRules.getEntry(18, action), 162);
                return;
            case 131:
                initView(node);
                action4 = (Node) CityRules.getEntry(10, (Node) node.slots[4]);
                setParent(action4, (Node) node.slots[14]);
                setPrev(action4, (Node) node.slots[10]);
                node.slots[12] = (Node) CityRules.getEntry(3, (Node) node.slots[4]);
                node.slots[13] = (Node) CityRules.getEntry(4, (Node) node.slots[4]);
                appendText((Resource) CityRules.getEntry(11, (Node) node.slots[4]), (Node) node.slots[14]);
                return;
            case 132:
            case 181:
                CityRules.initLinks(node);
                return;
            case 134:
                action1 = (Node) ((Node) node.slots[10]).slots[0];
                for (int n = 0; n < 3; n++) {
                    ((Node[]) node.slots[16])[n] = (Node) CityRules.getEntry(17 + n, action1);
                }
                for (int n = 0; n < 9; n++) {
                    ((Node[]) node.slots[8])[n] = (Node) CityRules.getEntry(20 + n, action1);
                }
                node.slots[11] = (Node) CityRules.getEntry(32, action1);
                node.slots[12] = (Node) CityRules.getEntry(29, action1);
                node.slots[9] = (Resource) CityRules.getEntry(30, action1);
                for (int n = 0; n < 10; n++) {
                    ((Node[]) node.slots[15])[n] = (Node) CityRules.getEntry(33 + n, action1);
                }
                node.slots[5] = (Surface) CityRules.getEntry(45, action1);
                node.slots[14] = (Node) CityRules.getEntry(31, action1);
                return;
            case 143:
                activateRules((Node) node.slots[5]);
                action1 = (Node) ((Node) node.slots[14]).slots[0];
                for (int n = 0; n < 9; n++) {
                    ((Surface[]) node.slots[12])[n] = (Surface) CityRules.getEntry(3 + n, action1);
                }
                node.slots[21] = (Node) CityRules.getEntry(22, action1);
                node.slots[22] = (Node) CityRules.getEntry(21, action1);
                node.slots[8] = (Node) CityRules.getEntry(13, action1);
                node.slots[9] = (Node) CityRules.getEntry(14, action1);
                node.slots[20] = (Node) CityRules.getEntry(15, action1);
                node.slots[17] = (Node) CityRules.getEntry(16, action1);
                node.slots[16] = (Node) CityRules.getEntry(17, action1);
                // A wrapper is built around child 23 and gets this node as its slots[0] and a
                // counter starting at 0, so that it refers back to its owner.
                node.slots[19] = new Node((Node) CityRules.getEntry(23, action1), 800, 162);
                ((Node) node.slots[19]).slots[0] = node;
                ((Node) node.slots[19]).counters[0] = 0;
                return;
            case 146:
                initView(node);
                setParent((Node) CityRules.getEntry(4, (Node) node.slots[4]), (Node) node.slots[12]);
                setPrev((Node) CityRules.getEntry(6, (Node) node.slots[4]), (Node) node.slots[11]);
                action5 = (Node) CityRules.getEntry(7, (Node) node.slots[4]);
                gameNode = (Node) node.slots[10];
                // The same states[3] assignment and visit are made twice in a row against
                // slots[10].slots[2], so each case 146 activation visits action5 twice.
                action5.states[3] = 1;
                setContainer(action5, (Node) gameNode.slots[2]);
                gameNode = (Node) node.slots[10];
                action5.states[3] = 1;
                setContainer(action5, (Node) gameNode.slots[2]);
                return;
            case 149:
                CityRules.releaseAll(node);
                action = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[8] = (Node) CityRules.getEntry(48, action);
                node.slots[9] = (Node) CityRules.getEntry(49, action);
                node.slots[10] = (Node) CityRules.getEntry(50, action);
                setParent((Node) node.slots[8], (Node) node.slots[11]);
                return;
            case 150:
                action1 = (Node) ((Node) node.slots[5]).slots[0];
                node.slots[3] = (Surface) CityRules.getEntry(0, action1);
                node.slots[0] = (Surface) CityRules.getEntry(1, action1);
                node.slots[1] = (Surface) CityRules.getEntry(2, action1);
                node.slots[2] = (Surface) CityRules.getEntry(3, action1);
                node.slots[4] = (Surface) CityRules.getEntry(4, action1);
                return;
            case 151:
                action1 = (Node) ((Node) node.slots[2]).slots[0];
                for (int n = 0; n < 9; n++) {
                    ((Surface[]) node.slots[1])[n] = (Surface) CityRules.getEntry(n, action1);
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
                activateRules((Node) node.slots[10]);
                ((Node) node.slots[8]).refresh();
                node.slots[18] = (Node) CityRules.getEntry(47, (Node) node.slots[4]);
                return;
            case 161:
                linkParent(node);
                action5 = (Node) ((Node) node.slots[3]).slots[0];
                gameNode = (Node) CityRules.getEntry(4, action5);
                setParent(gameNode, (Node) node.slots[10]);
                setPrev(gameNode, (Node) node.slots[9]);
                appendText((Resource) CityRules.getEntry(13, action5), (Node) node.slots[10]);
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
                action4 = (Node) CityRules.getEntry(20, (Node) node.slots[4]);
                setParent(action4, (Node) node.slots[11]);
                // A null slots[10] only skips the previous link; the parent link is always set.
                if ((Node) node.slots[10] != null) {
                    setPrev(action4, (Node) node.slots[10]);
                }
                boolean b3;
                // The child-19 node is set active exactly when this node's active field is 0.
                if (node.active == 0) {
                    b3 = true;
                } else {
                    b3 = false;
                }
                CityRules.setActive(b3, (Node) CityRules.getEntry(19, (Node) node.slots[4]));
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
                action5 = (Node) ((Node) node.slots[2]).slots[0];
                node.slots[0] = (Resource) CityRules.getEntry(0, action5);
                // The count comes from the panel code: with codeForKind returning 3, children 1 to
                // 3 fill slots[1][0..2], and child 0 is stored separately in slots[0].
                int limit = 1 + codeForKind(CityRules.getPanelCode(node));
                for (int n1 = 1; n1 < limit; n1++) {
                    ((Resource[]) node.slots[1])[n1 - 1] = (Resource) CityRules.getEntry(n1, action5);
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
                // setPrev on linkNode is deferred until the other slots are filled and initSlots
                // has run.
                setPrev(linkNode, (Node) node.slots[11]);
                return;
            case 193:
                // Kind 193 does no setup of its own; it sets up the node returned by getSourceNode
                // instead.
                activateRules(CityRules.getParentNode(node));
                return;
            default:
                // Any kind without its own case falls through to resetState.
                CityRules.resetState(node);
                return;
        }
    }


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
                    short width = CityRules.getRectWidth((Node) node.slots[19]);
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
                CityRules.setText(CityRules.formatNumber2(-CityRules.getOffset(board)), costLabel);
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
                if (isEntryAvailable(selected)) {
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
                            if (CityRules.hasFlagA((byte) 11, owner)) {
                                frame = 4;
                            } else if (hasFlagB((byte) 11, owner)) {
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
                int n2 = getBottom((Node) node2.slots[15]) + 1 + 10;
                // Counter 2 gives the item count. It must not exceed the lengths of the arrays in
                // slots 14, 17 and 19.
                for (int slot = 0; slot < node2.counters[2]; ++slot) {
                    ((Node[]) node2.slots[14])[slot] = new Node(((Node[]) node2.slots[19])[slot], (Surface) node2.slots[13], 64);
                    setPosition((short) n, (short) n2, ((Node[]) node2.slots[19])[slot]);
                    CityRules.setActive(true, ((Node[]) node2.slots[19])[slot]);
                    ((Node[]) node2.slots[14])[slot].execute();
                    setPosition((short) 0, (short) (getBottom(((Node[]) node2.slots[19])[slot]) + 1 + 3), ((Node[]) node2.slots[17])[slot]);
                    CityRules.setActive(true, ((Node[]) node2.slots[17])[slot]);
                    n2 = getBottom(((Node[]) node2.slots[17])[slot]) + 1 + 10;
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
                    Resource resource = (Resource) CityRules.getEntry(CityRules.getStatValue(board), node13);
                    ((Resource[]) node2.slots[17])[i] = new Resource(resource, 0);
                }
                Resource resource = (Resource) CityRules.getEntry(10, (Node) ((Node) node2.slots[7]).slots[0]);
                ((Resource[]) node2.slots[17])[2] = new Resource(resource, 0);
                ((Node) node2.slots[14]).execute();
                Node node14 = (Node) node2.slots[20];
                setup((Resource[]) node2.slots[17], 3, node14, -59, (Node) node2.slots[14]);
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
                        setThreshold((byte) 0, (Node) CityRules.getChildAt(i, node14));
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

	final static int BUILDING_SIM_INTERVAL = 2000;

	public static boolean advanceTask(int elapsed, Node node)
	{
		if(node.kind != 40)
		{
			boolean flag = false;
			if(CityRules.getState(node))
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
					CityRules.touch(CityRules.getCity());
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
						if(computeScore((byte)6, source) >= 120)
							factor = CityRules.getStat((byte)6, source) + 10 + owner.counters[3];
						int amount = 50;
						// Integer division order matters: the stat product is divided by 100
						// before multiplying by factor, so a product under 100 yields zero.
						// Example: stat 8 = 20, level 5 = 4 gives 80/100 = 0 and no income; stat 8
						// = 30, level 5 = 10 gives 50 * 3 * factor, and with factor 110 that is
						// 16500, paid as 16500/10000 = 1.
						amount = amount * ((CityRules.getStat((byte)8, source) * computeScore((byte)5, source)) / 100) * factor;
						CityRules.addAmount(CityRules.adjustAmount(amount / 10000, owner), owner);
						CityRules.updateTree(CityRules.getCity());

						if(!CityRules.complete(task))
						{
							boolean flag1 = false;
							if (task.kind == 21)
							{
								if (CityRules.canBuild(task.source))
								{
									CityRules.setDirection((byte)3, task);
									flag1 = true;
								}
							}
							if (!flag1)
							{
								if (task.kind == 21)
								{
									if (CityRules.canBuild(task.target))
									{
										CityRules.setDirection((byte)27, task);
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

								CityRules.updateSlotLayout(task.owner);
								target = task.owner;
								Node buildings = (Node)CityRules.getStats(CityRules.getCity()).slots[2];

								int total = 0;
								Node iterator = CityRules.allCells(buildings);
								// nextCell moves the iterator on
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

								CityRules.updateSlotLayout(CityRules.getCity());

								if((byte)task.owner.states[0] == -1)
								{
									CityRules.complete(task);
								}

								if(task.owner.active == 0)
									CityRules.setPaused(true, task.owner);

								// Every third value of counters[2], including 0 after the wrap,
								// resets both block counters and may pick a new slot category and
								// frame.
								if(task.owner.counters[2] % 3 == 0)
								{
									blockOf(task.owner).count = 0;
									CityRules.secondBlock(task.owner).count = 0;

									if((byte)task.owner.states[0] == -1 && !CityRules.isTypeTwo(task.owner))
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

										CityRules.setDirection((byte)9, task);
									}
								}
							}
						}

						Node active = CityRules.getCity();
						int stat = getStatValue(getEntry());
						applyStat(stat, active);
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
		short t = node.kind;
		if(t == 27)
		{
			CityRules.writeByte((byte)node.active, out);
			CityRules.writeByte((byte)node.flag, out);
		}
		else
		if(t == 57)
		{
			writeShort((short)node.counters[0], out);
		}
		else
		if(t == 35)
		{
			// A missing child still writes four placeholder bytes, values 0, 2, 0, 0, so the
			// record keeps a fixed size.
			boolean flag = (Node)node.slots[2] != null;
			CityRules.setFlag(flag, out);
			if(flag)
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
				CityRules.setFlag(((boolean[])node.slots[0])[i], out);
				CityRules.setFlag(((boolean[])node.slots[1])[i], out);
			}
			CityRules.setFlag(node.flag != 0, out);
		}
		else
		if(t == 81)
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
		if(t == 129)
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
		if(t == 167)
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
			closeBlock(true, out);
		}
		else
		if(t == 142)
		{
			CityRules.writeByte((byte)node.counters[0], out);
		}
		else
		if(t == 108)
		{
			// The requirement, primary and secondary entries come from fixed indices 2, 0 and 1 of
			// the root's entry table and each is closed after writing.
			Node requirement = entryAt(2, (Node[])((Node)CityRules.getRoot().slots[10]).slots[3]);
			writeNode(requirement, (Node)node.slots[5]);
			closeBlock(true, requirement);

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
					CityRules.addEntry(primary, true, (Node)details.slots[2]);
					closeBlock(true, primary);
				}

				Node secondary = entryAt(1, (Node[])((Node)CityRules.getRoot().slots[10]).slots[3]);
				for(int i = 0; i < 3; i++)
					CityRules.addEntry(secondary, false, ((Node[])details.slots[3])[i]);

				closeBlock(true, secondary);
			}
			writeNode(out, (Node)node.slots[3]);
			closeBlock(true, out);
		}
		else
		if(t == 24)
		{
			prepare(0, node);
			boolean flag1 = CityRules.getFlag(node);
			CityRules.writeInt(flag1 ? 1 : 0, out);
			CityRules.writeBytes((byte[])node.slots[0], getLength(node), out);
			// The state flag is cleared once the data has been written.
			node.flag = 0;
		}
		else
		if(t == 31)
		{
			for(int i = 0; i < 9; i++)
				CityRules.setFlag(((boolean[])node.slots[0])[i], out);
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
				CityRules.setTarget(CityRules.defaultTarget());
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
				CityRules.setTarget(CityRules.defaultTarget());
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
				CityRules.setValueAt((byte)10, CityRules.getFirstChild(CityRules.getCity()).counters[0], site);
				CityRules.setValueAt((byte)11, slotIndex(getEntry()), site);
			}
			break;

			case 25:
			{
				Node site = CityRules.getCity();
				if((byte)getEntry().flag == 2)
					CityRules.resetNode((Node)CityRules.getCity().slots[5]);
				CityRules.setValueAt((byte)10, CityRules.getFirstChild(CityRules.getCity()).counters[0], site);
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
		Node venue = CityRules.getVenue(CityRules.getCity());
		int hue = CityRules.getStat(type, 13, venue);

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
		if(hasNoCrowd(type, CityRules.getVenue(CityRules.getCity())))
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
		short display_top = CityRules.getTop(crowds_display);
		// vertical position of the crowd relative to the table frame
		int disty = display_top - crowd_height - 98;

		short dispStartY = CityRules.getX(crowds_display);
		short dispStartX = (short) (98 - display_top);

		CityRules.stopPlayer(crowds_rotate);
		// A crowd lower than 5 px above the frame gets a keyframed path; otherwise it is shifted
		// by half the distance with no animation.
		if(disty > -5)
		{
			setPosition(dispStartY, dispStartX, crowds_display);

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

			CityRules.resetIfNot176(crowds_rotate);
		}
		else
		{
			setPosition(dispStartY, (short) (disty / 2 + dispStartX), crowds_display);
		}

		int spot_container = 8;
		int spot_count = CityRules.spotCount(type, CityRules.getVenue(CityRules.getCity()));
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
			int val = CityRules.getStat(type, 7 + (byte)i, venue);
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
     * fixed order, so the order must match the stream exactly.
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
                readBaseFields(source, target);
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
                readBaseFields(source, target);
                Surface loaded = (Surface) CityRules.readObject((byte) -57, true, false, source);
                target.slots[3] = loaded;
                int count = CityRules.readInt(source);
                target.counters[0] = count;
                setCapacity(target.counters[0], target);
                return;
            }
            case 86:
                readHeader(source, target);
                return;
            case 93: {
                readBaseFields(source, target);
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
                CityRules.finishLoad(target);
                return;
            }
            case 120: {
                readHeader(source, target);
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
                readBaseFields(source, target);
                return;
        }
    }

    public static void runCommand(byte code, Node sourceNode) {
        short kind = sourceNode.kind;
        // Only kind 158 runs the full command table and the refresh at the end. Kind 124 ignores
        // every code, and every other kind only responds to 3 and 11, by disposing the command in
        // slot 11.
        if (kind != 158) {
            if (kind != 124) {
                switch (code) {
                    case 3:
                    case 11:
                        if ((Command) sourceNode.slots[11] != null) {
                            removeListener((Command) sourceNode.slots[11],
                                    (Node) sourceNode.slots[14]);
                            ((Command) sourceNode.slots[11]).dispose();
                            sourceNode.slots[11] = null;
                            // Clears link 0x21 after slot 11 is disposed and nulled, so the link
                            // is never left pointing at a disposed command.
                            setLinkAt(0x21, sourceNode);
                        }
                        break;
                    default:
                        break;
                }
            }
            return;
        }

        Node taskNode = (Node) sourceNode.slots[9];
        Palette p = getActivePalette();
        switch (code) {
            case 0:
                Command cmd1 = new Command(sourceNode, CityRules.isOpenFor(p), 2);
                sourceNode.slots[11] = cmd1;
                CityRules.addListener((Command) sourceNode.slots[11], sourceNode);
                break;

            case 1:
                CityRules.prepareNode(sourceNode);
                break;

            case 2:
                CityRules.prepareNode(sourceNode);
                if (CityRules.checkComplete((Node) taskNode)) {
                    Command c = new Command(sourceNode, (byte) 0x09, false, 0x05);
                    sourceNode.slots[12] = c;
                } else {
                    setTaskType((byte) 0, (Cell) null, sourceNode);
                }
                break;

            case 3:
                cleanupNode(sourceNode);
                break;

            case 4: {
                Item item = CityRules.getItem((CityRules.getFirstChild(CityRules.getCity())));
                byte b = item.kind;
                if (b == 20) {
                    CityRules.applyOpcode(item);
                } else if (b == 17) {
                    CityRules.applyOpcode(item);
                } else if (b == 15) {
                    CityRules.applyOpcode(item);
                }
                break;
            }

            case 5: {
                CityRules.prepareNode(sourceNode);
                Cell region = p.cell;
                setTaskType((byte) 3, region, sourceNode);
                break;
            }

            // Code 7 has no break: it resets counters and then falls into code 10, releasing the
            // handler as well.
            case 7:
                CityRules.resetCounters();

            case 10:
                releaseHandler(sourceNode);
                break;

            case 8: {
                int frame = 6 + (CityRules.getActiveSlot()).counters[0];
                updateSprites((byte) frame, sourceNode);
                break;
            }

            case 9: {
                byte frame;
                if (CityRules.isOpenFor(p)) {
                    frame = 2;
                } else {
                    frame = 1;
                }
                updateSprites(frame, sourceNode);
                break;
            }

            case 11: {
                Node hasTaskA4 = CityRules.getFirstChild(CityRules.getCity());
                if (hasTerrainType(hasTaskA4)) {
                    CityRules.getHalfDiff((Node) taskNode);
                    cleanupNode(sourceNode);
                    CityRules.dispatchOpcode((Node) taskNode);
                } else {
                    cleanupNode(sourceNode);
                    // Without terrain, 11 cleans up and re-runs code 0, creating a new command in
                    // slot 11; the recursive call refreshes once and the outer call refreshes
                    // again.
                    runCommand((byte) 0, sourceNode);
                }
                break;
            }

            case 12:
                Node hasTaskA4 = CityRules.getFirstChild(CityRules.getCity());
                if (hasTerrainType(hasTaskA4)) {
                    // Slot 13 must hold a Command here; the move is applied only when its state is
                    // 1, while the half-diff and close below run either way.
                    if (1 == ((Command) sourceNode.slots[13]).state) {
                        byte tile = getTileByte(CityRules.getActiveSlot());
                        int rand = getEffectiveLevel(p);
                        int count = CityRules.getStatValue(p);
                        applyMove(tile, rand, count, (Node) taskNode);
                        CityRules.getLevelByte(tile, (Node) sourceNode.slots[10]);
                    }

                    CityRules.getHalfDiff((Node) taskNode);
                    closeContent((Node) taskNode);
                } else {
                    if (CityRules.isOpenFor(p)) {
                        byte tile = getTileByte(CityRules.getActiveSlot());
                        Cell sel = p.cell;
                        short _x = sel.x;
                        short _y = sel.y;
                        getNextLevel(true, (Node) taskNode);
                        applyMove(tile, _x, _y, (Node) taskNode);
                        CityRules.getHalfDiff((Node) taskNode);
                        Cell cell = findItem(_x, _y, CityRules.getLocale(CityRules.getCity()));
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
                                false, sourceNode);
                    }
                    // Both branches of the terrain test end here; the outer break is reached only
                    // from the terrain branch.
                    break;
                }
                break;

            case 13:
            case 14:
            case 16: {
                CityRules.prepareNode(sourceNode);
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
                Command follow4 = new Command(sourceNode, mode, 3);
                sourceNode.slots[15] = follow4;
                CityRules.addListener((Command) sourceNode.slots[15], sourceNode);
                break;
            }

            case 6:
                // Code 6 expects slot 14 to hold a command; when it is null the dispose call
                // throws after removeListener.
                removeListener((Command) sourceNode.slots[14], sourceNode);
                ((Command) sourceNode.slots[14]).dispose();
                sourceNode.slots[14] = null;
                break;

            case 15:
                sourceNode.counters[6] = 44000;
                break;

            case 17:
                CityRules.refreshLayout((Node) sourceNode.slots[10]);
                break;

            default:
                break;
        }

        refreshNode(sourceNode);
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
                applyOffset(page, offset, targetNode);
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
            if (CityRules.isBitSetRoot(sourceNode)) {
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
            Node menu = CityRules.getRoot();
            Node[] nodes = (Node[]) ((Node) menu.slots[10]).slots[3];
            Node second = CityRules.entryAt(2, nodes);
            if (CityRules.isBitSetRoot(second)) {
                readState(second, (Node) targetNode.slots[5]);
            }

            if (CityRules.isBitSetRoot(sourceNode)) {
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
                                    status = getStatus();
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
                    CityRules.skipUntil(0, node);
                    node = CityRules.getChildOf(0xfffffff5, owner);
                    CityRules.applyValue(node, owner);
                    break;

                case 0xffffffcb:
                    CityRules.skipUntil(0, node);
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
                    CityRules.skipUntil(0, node);
                    break;

                default:
                    Node node2 = CityRules.getChildOf(code, owner);
                    if (node2 != null) {
                        CityRules.applyValue(node2, owner);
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
            Node panel = (Node) ((Node) node.slots[10]).slots[5];
            Node[] array = (Node[]) ((Node) node.slots[10]).slots[3];
            Node master = (Node) ((Node) node.slots[10]).slots[2];

            switch (code) {
                case 0xffffffc2:
                    Node slots_0 = CityRules.entryAt(5, array);
                    if (CityRules.isBitSetRoot(slots_0)) {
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
                // into the 0xffffffce panel update with enabled set to 0.
                case 0xffffffd0: {
                    Node node2 = (Node) ((Node) CityRules.getRoot().slots[10]).slots[2];
                    byte b = (byte) node2.active;
                    if (b == 1) {
                        updateTarget(node2);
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

                    ((Node) panel.slots[5]).flag = 1;
                    panel.flag = (short) enabled;
                    // Only when disabling, the child is shifted by the panel's offset with a step
                    // of 6 or 2, depending on isThree.
                    if (enabled == 0) {
                        Node child = (Node) panel.slots[5];
                        int offset = panel.counters[0];
                        int step;
                        if (CityRules.isThree((Node) panel.slots[5])) {
                            step = 6;
                        } else {
                            step = 2;
                        }

                        applyOffset(offset, step, child);
                    }

                    panel.active = 0;
                    panel.refresh();
                    CityRules.resetCounters();
                    break;
                }

                // resetCounters is called both before and after resetRange; the range reset runs
                // between two counter resets.
                case 0xffffffcf:
                    CityRules.resetCounters();
                    CityRules.resetRange(5, array);
                    CityRules.resetCounters();
                    applyCondition(0xffffffcb, owner);
                    break;

                case 0xffffffd2: {
                    Node[] nodes = (Node[]) ((Node) CityRules.getRoot().slots[10]).slots[3];
                    // Resets ranges 3, 4 and 5 of the menu node array; the upper bound is
                    // exclusive.
                    for (int i = 3; i < 6; i++) {
                        CityRules.resetRange(i, nodes);
                    }

                    Node target = (Node) owner.action.slots[0];
                    if (target != null) {
                        CityRules.setCount(1, target);
                    }
                    break;
                }

                case 0xffffffd4:
                    CityRules.resetRange(5, array);
                    CityRules.resetRoot(node);
                    break;

                case 0xffffffdc:
                    CityRules.nextRandom(false);
                    break;

                case 0xffffffdd:
                    CityRules.nextRandom(true);
                    break;

                case 0x12:
                    CityRules.setPaused((byte) 0, master);
                    break;

                case 0x13:
                    CityRules.setPaused((byte) 1, master);
                    break;

                case 0x14:
                    CityRules.setPaused((byte) 2, master);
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
     * locale id that passes the unlock, category, ownership, count and placement tests. The same
     * id is never added twice in one pass, but ids already in the list are not checked.
     */
    public static void attachEffect(Node owner, byte categoryId, boolean skipCategoryTest, boolean typeOverride, boolean extraFlag,
            byte referenceId, int column, int row, Node targetNode) {
        Node target = CityRules.getTarget();
        Node locale = CityRules.getLocaleNode(CityRules.getCity());

        int len = countOf(CityRules.getEntries(locale));
        for (int i = 0; i < len; i++) {
            byte val = (byte) ((Resource) locale.slots[0]).values[i];
            Node unlocked = CityRules.getLocale(target);

            if ((CityRules.scaleValue(val, 4, CityRules.getLocaleNode(CityRules.getCity())) != 1
                    || ((Flag[]) ((Node) CityRules.getRoot().slots[10]).slots[10])[20].active
                    || ((boolean[]) unlocked.slots[0])[val])
                    && (skipCategoryTest || typeOverride || extraFlag
                            || CityRules.matchesCode(val, categoryId, (Node) target.slots[0]))
                    && skipCategoryTest == isOwned(val, (Node) target.slots[0])) {
                // In owned mode only the ids held in owner values 24 and 25 qualify; others are
                // skipped before the capacity and cost tests.
                if (skipCategoryTest) {
                    Node ownerNode = getOwnerNode();
                    if (CityRules.getValue(24, ownerNode) != val && CityRules.getValue(25, ownerNode) != val) {
                        continue;
                    }
                }

                // Accepts an id while its count is below the selection width plus 3; with
                // typeOverride only the owner's value 4 passes, and with extraFlag the id must
                // differ from referenceId, cost the same and fit at column, row.
                if (getCategoryWidth(getSelection()) + 3 > CityRules.countOfType(val, (Node) target.slots[0])
                        && (!typeOverride || val == (byte) CityRules.getValue(4, getOwnerNode()))
                        && (!extraFlag || referenceId != val
                                && CityRules.getCost(referenceId, (Node) target.slots[0]) == CityRules.getCost(val, (Node) target.slots[0])
                                && CityRules.canFit(val, column, row, target))) {
                    // Append the id to the byte list, growing the array when it is full
                    int idx = owner.counters[1];
                    // Always true here because idx was just set to counters[1]; the id is always
                    // appended at the end, and the shift loop below then runs zero times.
                    if (idx >= 0 && idx <= owner.counters[1]) {
                        int newCapacity = owner.counters[1] + 1;
                        int cap = newCapacity;
                        int slotLen = getLength((Node) owner);

                        // Grows only when the byte array is full. Growth is at least counters[0]
                        // slots when that step exceeds the shortfall, e.g. length 4, count 4, step
                        // 8 gives a new array of 12; with step 0 it grows by exactly one.
                        if (slotLen < newCapacity) {
                            if (newCapacity - slotLen < owner.counters[0]) {
                                cap = slotLen + owner.counters[0];
                            }
                            byte[] tmp = new byte[cap];
                            // Copies only the counters[1] used entries; bytes beyond the count are
                            // not carried over.
                            for (int i2 = 0; i2 < owner.counters[1]; i2++) {
                                tmp[i2] = ((byte[]) owner.slots[0])[i2];
                            }
                            owner.slots[0] = tmp;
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
     * drawn come from the current node's first child.
     */
    public static void updateInfoPanel(int deltaTime, Node node) {
        Node buildings = (Node) CityRules.getFirstChild(CityRules.getCity()).slots[5];
        boolean updatedAny = false;

        if (CityRules.isReadyNode(CityRules.getFirstChild(CityRules.getCity()))) {
            node.counters[0] = node.counters[0] + deltaTime;
            // Accumulates elapsed time and fires the status update once it passes 75, then
            // restarts from zero; any overshoot past 75 is discarded rather than carried over.
            if (node.counters[0] > 75) {
                node.counters[0] = 0;
                updateStatus((Node) node.slots[1]);
                updatedAny = true;
            }
        }

        for (int i = 0; i < buildings.counters[3]; i++) {
            Group group = ((Building[]) buildings.slots[0])[i].group;

            if (!isAdvanced(group)) {
                Node slots_0 = (Node) node.slots[0];
                if (group.kind != 2) {
                    CityRules.drawTile((Node) slots_0.slots[0], group.building.frame, -1,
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
                    CityRules.drawTile((Node) slots_0.slots[0],
                            opcode + variant, leaderStatus, group);
                }

                stepAnimation(group);
                if (group.building.overlay != null) {
                    if (group.kind != 2) {
                        updateCounter(group);
                    } else {
                        CityRules.releaseWidget(group);
                    }
                }
            }

            if (CityRules.isReadyNode(CityRules.getFirstChild(CityRules.getCity()))) {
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
                        updateCounter(group);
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
                        short extent = CityRules.getItemExtent(items[target]);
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
        int levelCount = mapTileFrames(typeId, levels, id, parent);
        Node found = (Node) getEntry(typeId, parent);
        Node entry = found;
        boolean exists = found != null && CityRules.hasSettings(found);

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

        if (!isPure(group) && !hasLink(group)) {
            // Under a parent with flag 0, registration is deferred by queuing on currentNode.
            // Either way the group's flag is set first, so it is not registered twice.
            boolean deferred = parent.flag == 0;

            // Memory pressure check
            if (active) {
                Runtime.getRuntime().gc();
            }

            if (deferred) {
                Vector queue = (Vector) currentNode.slots[4];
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
        Node pl = (Node) ((Node) node.slots[3]).slots[0];
        Node pl1 = (Node) ((Node) CityRules.getRoot().slots[10]).slots[16];

        Resource dash = new Resource(toBytes("-"), 0);
        Resource totalText = new Resource(dash, 0);
        Resource ratingText = new Resource(dash, 0);
        Resource valueText = new Resource(dash, 0);
        Resource countText = new Resource(dash, 0);
        Resource levelText = new Resource(dash, 0);

        // Sum of the three values, or -1 if any of them is missing
        int total = 0;

        for (int i = 0; i < 3; i++) {
            if (((int[]) pl1.slots[0])[i] == -1) {
                total = -1;
                break;
            }

            total += ((int[]) pl1.slots[0])[i];
        }

        int i0 = 0;

        while (i0 < 3) {
            int i1 = ((int[]) pl1.slots[0])[i0];
            Node nodeChild = (Node) CityRules.getEntry(7 + i0, pl);

            if (i1 != -1) {
                CityRules.setText(new Resource(i1, 0), nodeChild);
            } else {
                CityRules.setText(new Resource(dash, 0), nodeChild);
            }

            i0++;
        }

        int i3 = pl1.counters[0];
        int i4 = pl1.counters[4];
        int i5 = pl1.counters[3];
        int i6 = pl1.counters[1];

        if (total != -1) {
            CityRules.copyResource(new Resource(total, 0), totalText);
        }

        if (i3 != -1) {
            int i7 = -1;

            // The value is mapped onto rating resources 23–29 in bands. Values outside 0–200 leave
            // i7 at -1.
            if (i3 >= 0 && i3 <= 25) {
                i7 = 23;
            } else if (i3 >= 26 && i3 <= 50) {
                i7 = 24;
            } else if (i3 >= 51 && i3 <= 80) {
                i7 = 25;
            } else if (i3 >= 81 && i3 <= 120) {
                i7 = 26;
            } else if (i3 >= 121 && i3 <= 150) {
                i7 = 27;
            } else if (i3 >= 151 && i3 <= 175) {
                i7 = 28;
            } else if (i3 >= 176 && i3 <= 200) {
                i7 = 29;
            }

            CityRules.copyResource((Resource) CityRules.getEntry(i7, pl), ratingText);
        }

        if (i5 != -1) {
            CityRules.copyResource(new Resource(i5, 0), valueText);
        }

        if (i4 != -1) {
            CityRules.copyResource(new Resource(i4, 0), countText);
        }

        if (i6 != -1) {
            int i8 = -1;

            // Level 0 maps to resource 30, level 1 to 31, and levels 2 and 3 both map to 32. Any
            // other level keeps -1.
            if (i6 == 0) {
                i8 = 30;
            } else if (i6 == 1) {
                i8 = 31;
            } else if (i6 == 2 || i6 == 3) {
                i8 = 32;
            }

            CityRules.copyResource((Resource) CityRules.getEntry(i8, pl), levelText);
        }

        Node nodeChild1 = (Node) CityRules.getEntry(6, pl);
        Node nodeChild2 = (Node) CityRules.getEntry(12, pl);
        Node nodeChild3 = (Node) CityRules.getEntry(10, pl);
        Node nodeChild4 = (Node) CityRules.getEntry(11, pl);
        Node nodeChild5 = (Node) CityRules.getEntry(5, pl);

        CityRules.setText(totalText, nodeChild1);
        CityRules.setText(ratingText, nodeChild2);
        CityRules.setText(valueText, nodeChild3);
        CityRules.setText(countText, nodeChild4);
        CityRules.setText(levelText, nodeChild5);
        CityRules.layoutChildren((Node) node.slots[8], null, true);

        Node nodeChild6 = (Node) node.slots[10];

        // The child in slot 10 is flagged according to whether the laid-out content in slot 8
        // overflows.
        setFlagRecursive(isOverCapacity((Node) node.slots[8]), nodeChild6);
    }

    // Player Management
    private static void updatePlayer(Node node) {
        Node buildingChild = (Node) node.slots[0];

        if (CityRules.getPlayerState(buildingChild) == 200 && ((Player) buildingChild.slots[2] != null || CityRules.startPlayer(buildingChild))) {
            Node world = getSettings();
            boolean count = true;
            boolean playerRecord = false;

            while (!playerRecord) {
                CityRules.acquireLock();

                attempt: {
                    try {
                        // 300 is Player.PREFETCHED
                        if (((Player) buildingChild.slots[2]).getState() != 300) {
                            Node buildingChild0 = (Node) world.slots[0];
                            String s = (String) buildingChild.slots[1];
                            boolean count0 = count;
                            int best = Integer.MAX_VALUE;
                            int bestIndex = -1;
                            Node[] activeRecord = (Node[]) buildingChild0.slots[0];

                            CityRules.acquireLock();

                            int i1 = 0;

                            // Take a free channel, or else evict the one with the lowest score
                            while (true) {
                                int slot;

                                pick: {
                                    // Four channel slots are scanned. An occupied slot is scored
                                    // by its stamp, plus 1879048192 when it holds a different
                                    // source string, so a record with the same source is always
                                    // evicted before any other.
                                    if (i1 < 4) {
                                        if (activeRecord[i1] != null) {
                                            int j = ((int[]) buildingChild0.slots[1])[i1];
                                            int j0;

                                            // This is a reference comparison, so only the
                                            // identical String object counts as the same source,
                                            // not an equal copy.
                                            if ((String) activeRecord[i1].slots[1] == s) {
                                                j0 = 0;
                                            } else {
                                                j0 = 1879048192;
                                            }

                                            int score = j + j0;
                                            if (score < best) {
                                                best = score;
                                                bestIndex = i1;
                                            }

                                            i1++;
                                            continue;
                                        }

                                        // After a failed attempt, count is false, so empty slots
                                        // are skipped and the player has to evict an occupied
                                        // channel instead of taking a free one.
                                        if (!count0) {
                                            i1++;
                                            continue;
                                        }

                                        CityRules.decrementCounter();
                                        slot = i1;
                                    } else if (bestIndex != -1) {
                                        Node record0 = activeRecord[bestIndex];

                                        // Only the first side config is checked. If it holds the
                                        // chosen record, that record is unlinked and deallocated
                                        // instead of closed, and two counter releases balance the
                                        // extra lock taken here.
                                        for (int i2 = 0; i2 < 1; i2++) {
                                            if (((Config) ((Config[]) getSettings().slots[1])[i2].handle.slots[1]).node == record0) {
                                                CityRules.acquireLock();

                                                try {
                                                    CityRules.unlinkFrom(record0, (Node) getSettings().slots[0]);
                                                    ((Player) record0.slots[2]).deallocate();
                                                } catch (Throwable throwable) {
                                                }

                                                CityRules.decrementCounter();
                                                CityRules.decrementCounter();

                                                slot = bestIndex;
                                                break pick;
                                            }
                                        }

                                        if (record0.kind != 11) {
                                            CityRules.closeStream(record0);
                                        } else {
                                            CityRules.releaseBuffer(record0);
                                        }

                                        CityRules.decrementCounter();
                                        slot = bestIndex;
                                    } else {
                                        CityRules.decrementCounter();
                                        slot = bestIndex;
                                    }
                                }

                                // A slot of -1 means no channel was free and there was nothing to
                                // evict, so the player is not prefetched.
                                if (slot == -1) {
                                    break;
                                }

                                ((Player) buildingChild.slots[2]).prefetch();

                                Node buildingChild1 = (Node) world.slots[0];

                                CityRules.acquireLock();

                                ((Node[]) buildingChild1.slots[0])[slot] = buildingChild;
                                // Each new occupant gets the next value of a running stamp, so
                                // older channels carry lower stamps and are evicted first. For
                                // example, stamps 5, 9, 7, 8 make slot 0 the victim.
                                int[] stamps = (int[]) buildingChild1.slots[1];
                                int stamp = buildingChild1.counters[0];
                                buildingChild1.counters[0] = stamp + 1;
                                stamps[slot] = stamp;

                                CityRules.decrementCounter();

                                break attempt;
                            }
                        }

                        playerRecord = true;
                    } catch (Throwable throwable1) {
                        // A throw during prefetch or eviction leaves playerRecord false, so the
                        // outer loop tries again with free slots disallowed.
                        count = false;
                    }
                }

                // Each pass of the retry loop takes the lock once at its top and gives it back
                // here, including when it exits by break.
                CityRules.decrementCounter();
            }
        }

        CityRules.acquireLock();

        try {
            if (CityRules.getPlayerState(buildingChild) == 300 && node.active == 0 && !isActiveState(getSettings())) {
                try {
                    CityRules.acquireLock();

                    VolumeControl audioControl = (VolumeControl) ((Player) ((Node) node.slots[0]).slots[2]).getControl("VolumeControl");

                    if (audioControl != null) {
                        // The node level and the side level both look like values from 0 to 255,
                        // and their product is scaled to a 0–100 volume. For example, 255 × 100 ×
                        // 255 / 65025 = 100, and 128 × 100 × 255 / 65025 = 50.
                        audioControl.setLevel(node.states[1] * 100 * getSettings().states[1] / 65025);
                    }

                    CityRules.decrementCounter();
                } catch (Exception exception) {
                }

                // The start flag is cleared before start() is called. If start throws, the flag is
                // still cleared.
                if (node.states[0] != 0) {
                    node.states[0] = 0;
                }

                ((Player) buildingChild.slots[2]).start();
            }
        } catch (Throwable throwable2) {
        }

        CityRules.decrementCounter();
    }

    public static void updateColors(Node city) {
        Node buildingChild = (Node) ((Node) city.slots[7]).slots[0];
        Node widget = (Node) city.slots[12];
        short[] array = makePair(CityRules.getRectWidth(widget), CityRules.getHeight(widget));

        // States[7] switches between the two layouts. Each widget's width and position is set for
        // that layout.
        CityRules.setStateValues(array[0], (short) (city.states[7] != 0 ? 180 : 142), widget);

        Node buildingChild0 = (Node) city.slots[8];
        Node widget0 = (Node) city.slots[8];
        short[] array0 = makePair(CityRules.getRectWidth(widget0), CityRules.getHeight(widget0));

        CityRules.setStateValues(array0[0], (short) (city.states[7] != 0 ? 180 : 142), buildingChild0);

        Node buildingChild1 = (Node) city.slots[10];
        short[] array1 = makePair(CityRules.getRectWidth(buildingChild1), CityRules.getHeight(buildingChild1));

        CityRules.setStateValues(array1[0], (short) (city.states[7] != 0 ? 117 : 78), buildingChild1);

        Node widget1 = (Node) CityRules.getEntry(4, buildingChild);
        short[] array2 = makePair(CityRules.getRectWidth(widget1), CityRules.getHeight(widget1));

        CityRules.setStateValues(array2[0], (short) (city.states[7] != 0 ? 117 : 78), widget1);

        Node widget2 = (Node) CityRules.getEntry(3, buildingChild);
        short short0 = CityRules.getX(widget2);

        setPosition(short0, (short) (city.states[7] != 0 ? 152 : 114), widget2);
        centerIn((short) 0, (short) 0, CityRules.getRectWidth((Node) city.slots[8]), CityRules.getHeight((Node) city.slots[8]), widget);
    }

    public static boolean handleKey(Node node, int key, int width, Node segment) {
        boolean result = false;
        short kind;

        kind = (short) segment.kind;
        switch (kind) {
            case 86:
                result = CityRules.handleMessage(node, (int) key, (int) width, (Node) segment);
                break;
            case 93:
                // Keys -121 to -119 with width 5 toggle the flag. The flag is false only for -121.
                if (key >= -121 && key <= -119 && width == 5) {
                    setToggle(((boolean) (key != -121)), (Node) segment);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case 120:
                switch (key) {
                    // The case falls through to default, so after the matching item is selected,
                    // the event is still passed on. Setting the index to counters[1] ends the loop
                    // early.
                    case -124: {
                        for (int selectionCount = 0; selectionCount < segment.counters[1]; selectionCount++) {
                            if (CityRules.isInChain(node, (Node) CityRules.getChildAt(selectionCount, (Node) segment))) {
                                CityRules.selectIndex(selectionCount, true, (Node) segment);
                                CityRules.sendMessage((Node) segment, (int) -111, (int) width, (Node) segment);
                                selectionCount = segment.counters[1];
                            }
                        }
                    }
                    default:
                        result = CityRules.handleMessage(node, (int) key, (int) width, (Node) segment);
                        break;
                }
                break;
            case 47:
                switch (key) {
                    case -118:
                        Node start = null;

                        Node left = node;

                        Node right = left;

                        setContainer(start, right);

                        result = true;
                        break;
                    case -117: {
                        Node root = CityRules.getRoot();
                        byte region = (byte) root.states[10];
                        Node prev = region == 1 ? (Node) root.slots[5] : (Node) segment.slots[4];
                        Node next = null;
                        if (prev != null) {
                            if (segment.getParent() == null) {
                                next = prev.getParent();
                            }
                            if (region == 1) {
                                CityRules.sendMessage(prev, (int) -116, (int) -1, (Node) segment);
                                root.slots[5] = segment;
                            } else if (region == 2) {
                                setContainer(null, prev);
                            }
                            if (next != null) {
                                setContainer(next, segment);
                            }
                        }
                        root.counters[1] = 0;
                        linkNeighbours((Node) segment);
                        root.states[10] = 0;
                        result = true;
                        break;
                    }
                    case -116: {
                        Node temp;
                        // The chain is walked from node to segment, and each slots[4] link is
                        // cleared before -118 is sent. This is why the next node has to be read
                        // into temp first.
                        for (Node current = node; current != segment; current = temp) {
                            temp = (Node) current.slots[4];
                            current.slots[4] = null;
                            CityRules.sendMessage(current, (int) -118, (int) -1, temp);
                        }
                        result = true;
                        break;
                    }
                    case -115:
                        if ((Node) segment.slots[4] != null) {
                            setContainer(null, (Node) segment);
                            CityRules.sendMessage((Node) node, (int) key, (int) width, (Node) segment.slots[4]);
                        } else {
                            // When there is no parent link, this segment becomes the root's
                            // current node in slots[5]. The event then goes on to the next linked
                            // node, or the chain is closed when there is none.
                            Node root = CityRules.getRoot();
                            CityRules.sendMessage((Node) root.slots[5], (int) -116, (int) -1, (Node) segment);
                            root.slots[5] = segment;
                            root.states[10] = 0;
                            Node root1 = CityRules.getRoot();
                            Node current = (Node) root1.slots[5];
                            Node nodeChild = (Node) current.slots[4];
                            if (nodeChild != null) {
                                Node root2 = CityRules.getRoot();
                                root2.states[10] = 1;
                                linkNeighbours(root2);
                                CityRules.sendMessage((Node) ((Node) root2.slots[5]), (int) -117, (int) -3, (Node) nodeChild);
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

    public static void updateIcons(Node target) {
        Node buildingChild = (Node) CityRules.getFirstChild(CityRules.getCity());
        byte b0 = (byte) buildingChild.states[0];
        byte b1 = -1;

        // Icons are updated only while the first child's state is -1.
        if (b0 != b1) {
            return;
        }

        Command item = (Command) target.slots[12];
        Command record = (Command) target.slots[14];
        Command memoryRecord = (Command) target.slots[11];
        Command memoryBuffer = (Command) target.slots[13];
        Palette closed = getActivePalette();
        int i = 65;
        int i0 = 55;

        // Icon priority follows the order of the command slots 12, 14, 11, 13, then the palette
        // state. A pending flag always forces icon 54.
        if (item != null) {
            i = (int) (CityRules.pickIconId(item));
            i0 = (int) (CityRules.pickAltIconId(item));
        } else if (record != null) {
            i = (int) (CityRules.pickIconId(record));
            i0 = (int) (CityRules.pickAltIconId(record));
        } else if (memoryRecord != null) {
            i = CityRules.hasValidBuilding(closed) ? 68 : 69;
            i0 = 59;
        } else if (memoryBuffer != null) {
            i = isAllowed(memoryBuffer) ? (2 == memoryBuffer.level || (CityRules.anyFlagSet((Node) target.slots[9])) ? CityRules.pickIconId(memoryBuffer) : 54) : 54;
            i0 = 59;
        } else if (CityRules.hasValidBuilding(closed)) {
            i = 62;

            if ((Command) target.slots[15] != null) {
                i0 = 59;
            }
        } else if (1 != closed.variant && 2 != closed.variant) {
            if ((Command) target.slots[15] != null) {
                i = 62;
                i0 = 59;
            }
        } else {
            i = CityRules.isEnabled(closed) ? 67 : 54;
            i0 = 66;
        }

        if (CityRules.hasPendingFlag(buildingChild)) {
            i = 54;
        }

        // A resource is attached again only when its icon id changes, but the flags are reapplied
        // on every call.
        if (target.counters[8] != i) {
            target.counters[8] = i;

            Resource resource = (Resource) CityRules.getEntry(i, (Node) target.slots[4]);

            CityRules.setText(resource, (Node) target.slots[6]);
        }

        CityRules.setThreshold((byte) -59, (Node) target.slots[6]);

        if (target.counters[7] != i0) {
            target.counters[7] = i0;

            Resource resource0 = (Resource) CityRules.getEntry(i0, (Node) target.slots[4]);

            CityRules.setText(resource0, (Node) target.slots[5]);
        }

        CityRules.setThreshold((byte) -13, (Node) target.slots[5]);
    }

    // Save and Load
    public static void loadRecord(Resource resource, byte type, int index, boolean append, Node target) {
        target.slots[1] = new byte[4];
        target.active = type;
        target.counters[3] = -1;

        Resource local = new Resource(resource, 0);
        target.slots[2] = local;

        switch ((byte) target.active) {
            case 0:
                // The size is the size of the last record ID. If opening fails, counters[3] stays
                // -1 and nothing is loaded.
                if (target.counters[3] < 0) {
                    Resource local0 = (Resource) target.slots[2];
                    int itemCount = 0;
                    RecordStore store = null;

                    try {
                        // The store is opened with create set to true, so a store that is missing
                        // is created empty and yields no size.
                        store = RecordStore.openRecordStore(CityRules.toAsciiString(local0), true);
                        itemCount = store.getRecordSize(store.getNextRecordID() - 1);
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
                    if (itemCount > 0) {
                        target.counters[3] = itemCount;
                    }
                }

                target.counters[0] = target.counters[3];

                if (target.counters[0] > 0) {
                    target.slots[0] = new byte[target.counters[0]];
                }

                if ((byte[]) target.slots[0] != null) {
                    byte[] b = CityRules.readRecordBytes((Resource) target.slots[2], null, 0, false);

                    target.slots[0] = b;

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
                        int flag;

                        // The record is valid when the stored checksum matches the payload after the header
                        if (target.counters[3] > CityRules.getHeaderSize()) {
                            // The read position is reset to 0 to read the stored checksum from the
                            // header, then set back to the payload start.
                            int sum = (int) CityRules.checksum((byte[]) target.slots[0], CityRules.getHeaderSize(), target.counters[2] - CityRules.getHeaderSize());

                            target.counters[1] = 0;

                            int i1 = CityRules.readInt(target);

                            target.counters[1] = CityRules.getHeaderSize();
                            flag = sum == i1 ? 1 : 0;
                        } else {
                            flag = 0;
                        }

                        target.flag = (short) flag;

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


	public static void updateInfoPanel(int slot, byte shopId, Node state) {
		int arrowState;
		boolean hasSelection = true;
		int row = slot;
		int slot2 = slot * 2;

		Node activeTile = getCurrentTop();
		Node wallet = CityRules.getStats(CityRules.getRoot());
		boolean typeOne = isTypeOne(activeTile);
		boolean canBuy = canPlace(shopId, activeTile);

		int limitRaw = getStat((byte) 5, wallet);
		int itemLimit;
		int itemPrice;
		if (shopId == 5) {
			itemLimit = getStat(shopId, wallet);
			itemPrice = CityRules.getTileByte(14, activeTile);
		} else if (shopId == 10) {
			itemLimit = CityRules.getCityData(CityRules.getRoot()).counters[0];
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
			Resource text21 = (Resource) state.slots[23];
			int itemPrice2 = lowerBound(text21, itemPrice);
			int itemLimit2 = lowerBound(text21, itemLimit);
			setAt((Node[]) state.slots[18], slot2 + 0, itemLimit2);
			setAt((Node[]) state.slots[18], slot2 + 1, itemPrice2);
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

			CityRules.setText(limitText, ((Node[]) state.slots[29])[slot2 + 0]);
			CityRules.setText(priceText, ((Node[]) state.slots[29])[slot2 + 1]);
		}

		if (typeOne) {
			if (canBuy) {
				arrowState = 1;
			} else {
				arrowState = 2;
			}
		} else if (canBuy) {
			arrowState = 1;
		} else if (CityRules.isTypeTwo(shopId, wallet)) {
			arrowState = 4;
		} else if (isBetter(shopId, wallet)) {
			arrowState = 3;
		} else {
			arrowState = 0;
		}

		loadSprite(arrowState, ((Node[]) state.slots[20])[row]);

		// Ids 10 and 11 map to icons 13 and 14. Every other shop id is used directly as the icon
		// id.
		int iconId = shopId == 10 ? 13 : shopId == 11 ? 14 : shopId - 0;
		Node listItem = ((Node[]) state.slots[19])[row];
		loadSprite(iconId, listItem);

		CityRules.setActive(hasSelection, ((Node[]) state.slots[33])[row]);
	}

	public static byte rateSatisfaction(byte type, Node game) {
		int rawDiff;
		int normalizedDiff;
		int index;
		int index2;
		int index3;
		byte result = 8;

		if (type != -1 && ((Node) CityRules.getSession(CityRules.getRoot()).slots[2]) != null) {
			Node item = getCurrentTop();
			if (CityRules.hasRequirement(type, item)) {
				if (type == 11) {
					if (canPlace((byte) 11, item)) {
						result = 6;
					} else {
						rawDiff = CityRules.getTier(item)
								- CityRules.getCityData(CityRules.getRoot()).counters[2];
						// A smaller tier gap gives a better result. Gaps of 2 or less map to 0, up
						// to 4 to 1, up to 6 to 2, and anything larger to 6.
						if (2 >= rawDiff) {
							index2 = 5;
						} else if (4 >= rawDiff) {
							index2 = 4;
						} else if (6 >= rawDiff) {
							index2 = 3;
						} else {
							index2 = 0;
						}
						switch (index2) {
						default:
							index3 = 6;
							break;
						case 5:
							index3 = 0;
							break;
						case 4:
							index3 = 1;
							break;
						case 3:
							index3 = 2;
							break;
						}
						result = (byte) index3;
					}
				} else if (type == 10) {
					if (canPlace((byte) 10, item)) {
						result = 6;
					} else {
						rawDiff = CityRules.getTier(item)
								- CityRules.getCityData(CityRules.getRoot()).counters[2];
						if (2 >= rawDiff) {
							index = 5;
						} else if (4 >= rawDiff) {
							index = 4;
						} else if (6 >= rawDiff) {
							index = 3;
						} else {
							index = 0;
						}
						switch (index) {
						default:
							index3 = 6;
							break;
						case 5:
							index3 = 0;
							break;
						case 4:
							index3 = 1;
							break;
						case 3:
							index3 = 2;
							break;
						}
						result = (byte) index3;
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
				Resource resource = new Resource(CityRules.getAppProperty(toBytes("MG_PRODUCTS")), 0);
				int j = 0;
				if (CityRules.isNonEmptyString(resource)) {
					Resource resource2 = new Resource(toBytes(","), 0);
					Node node3 = new Node(resource, resource2, 76);
					j = CityRules.countRuns(node3);
					product.slots[1] = CityRules.readRecord(node3, j, product);
				}
				// In mode 2 the matching entries are packed to the front, in their original order.
				// idx ends as the number kept and the trailing array slots stay null.
				if (product.counters[4] == 2) {
					Resource[] resource3 = new Resource[j];
					idx = 0;
					for (int i1 = 0; i1 < j; i1++) {
						resource3[i1] = null;
						if (checkTarget(((Resource[]) product.slots[1])[i1], product) || checkPath(((Resource[]) product.slots[1])[i1], product)) {
							resource3[idx] = ((Resource[]) product.slots[1])[i1];
							idx++;
						} else {
							((Resource[]) product.slots[1])[i1] = null;
						}
					}
					product.slots[1] = null;
					product.slots[1] = resource3;
				} else {
					idx = j;
				}
				product.counters[2] = idx;
				product.counters[5] = idx;
			}

			if (((Resource[]) product.slots[2]) == null) {
				Resource resource5 = (Resource) CityRules.getChildAt(0, (Node) ((Node) product.slots[3]).slots[0]);
				Resource resource6 = new Resource(toBytes(","), 0);
				Node node5 = new Node(resource5, resource6, 76);
				product.counters[3] = CityRules.countRuns(node5);
				product.slots[2] = CityRules.readRecord(node5, product.counters[3], product);
			}
			// counters[4] keeps idx only when one of the listed products matches a known range.
			// Otherwise it is reset to 0.
			if (product.counters[2] > 0) {
				for (int i2 = 0; i2 < product.counters[3]; i2++) {
					Resource resource8 = ((Resource[]) product.slots[2])[i2];
					for (int j2 = 0; j2 < product.counters[2]; j2++) {
						if (CityRules.textEquals(((Resource[]) product.slots[1])[j2], resource8)) {
							return;
						}
					}
				}
			}
			// no listed product matched
			product.counters[4] = 0;
		}
	}

	public static boolean stepMover(int j, Viewport state) {
		int posX;
		int posY;
		if (state.active != 0) {
			state.elapsed += j;
			// The position is recomputed from the start point and the total elapsed time, not
			// stepped from the last frame, so rounding errors do not build up.
			j = state.speedX * state.elapsed;
			int i2 = state.speedY * state.elapsed;

			posX = state.currentX;
			posY = state.currentY;

			if (state.currentX < state.targetX) {
				posX = state.startX + j;
				// Each axis is clamped at its target. Once both axes arrive, the mover is reset,
				// and the call still returns true for that final step.
				if (posX >= state.targetX) {
					posX = state.targetX;
				}
			} else if (state.currentX > state.targetX) {
				posX = state.startX - j;
				if (posX <= state.targetX) {
					posX = state.targetX;
				}
			}

			if (state.currentY < state.targetY) {
				posY = state.startY + i2;
				if (posY >= state.targetY) {
					posY = state.targetY;
				}
			} else if (state.currentY > state.targetY) {
				posY = state.startY - i2;
				if (posY <= state.targetY) {
					posY = state.targetY;
				}
			}

			setOffset(posX, posY, state);
			if (posX == state.targetX && posY == state.targetY) {
				resetItem(state);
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
				Node startItem = (Node) node.slots[7];
				CityRules.computeOffset(out, CityRules.findActive(node), false, startItem);

				Node leftItem = (Node) node.slots[6];
				setEnabled(out[1] < 0, leftItem);

				Node rightItem = (Node) node.slots[7];
				CityRules.computeOffset(out, CityRules.findSelectable(node), true, rightItem);

				Node leftNode = (Node) node.slots[5];
				setEnabled(out[1] > 0, leftNode);
			}
		} else if (((Node) node.slots[5]) != null) {
			if (node.states[10] != 0) {
				setEnabled(true, (Node) node.slots[5]);
				Node leftScrollItem = (Node) node.slots[6];
				setEnabled(true, leftScrollItem);
			} else {

				int prevIndex = node.counters[2];
				int lastIndex = node.counters[1] - 1;
				int lastActive = -1;
				int firstActive = -1;
				for (int i = 0; i < node.counters[1]; i++) {
					if (firstActive == -1 && ((Node[]) node.slots[4])[i].states[7] != 0) {
						firstActive = i;
					}
					// The array is scanned from both ends at once. The loop stops as soon as
					// either index is found, so the other one may still be -1.
					if (lastActive == -1 && ((Node[]) node.slots[4])[lastIndex - i].states[7] != 0) {
						lastActive = lastIndex - i;
					}
					// With lastActive at -1, the forward arrow is disabled. With firstActive at
					// -1, the back arrow is enabled for any prevIndex of 0 or more.
					if ((firstActive | lastActive) != -1) {
						break;
					}
				}
				setEnabled(prevIndex < lastActive, (Node) node.slots[5]);
				setEnabled(prevIndex > firstActive, (Node) node.slots[6]);
			}
		}
	}

	public static void setGameState(int code, int eventType, simcitymetropolis game) {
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
				game.wasActive = isActiveState(getSettings());
				if (getSettings().active != 0) {
					Node side = getSettings();
					CityRules.acquireLock();
					for (int k2 = 0; k2 < 1; k2++) {
						CityRules.stopPlayer(((Config[]) side.slots[1])[k2].handle);
					}
					CityRules.decrementCounter();
				} else {
					setActive(true, getSettings());
				}
				if (currentNode.flag == 0) {
					currentNode.flag = 0;
				}
				if (currentNode.flag != 0) {
					Display.getDisplay((simcitymetropolis) currentNode.slots[5]).vibrate(0);
					System.currentTimeMillis();
				}
				// The count is reset under the same lock as the enqueue below, so a pause throws
				// away any input still queued.
				synchronized (game.eventQueue) {
					game.eventCount = 0;
				}
				break;
			case 4:
				if (getSettings().active != 0) {
					Node side = getSettings();
					CityRules.acquireLock();
					for (int l2 = 0; l2 < 1; l2++) {
						if (isReadyOne(((Config[]) side.slots[1])[l2].handle)) {
							refreshHandle(((Config[]) side.slots[1])[l2].handle);
						}
					}
					CityRules.decrementCounter();
				}
				setActive(false, getSettings());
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
			}
			if (capacityOk) {
				game.lastEventType = eventType;
				// low 32 bits carry the code, the high bits the event type
				game.eventQueue[game.eventCount++] = code & 0xFFFFFFFFL | (long) eventType << 32;
			}
		}
	}

	public static void setupScreen(byte type, Command command) {
		boolean inModeTwo;
		boolean shouldShow;
		boolean isBestType;
		int score;
		int nextTarget;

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
		final Node world = CityRules.getWorld(CityRules.getRoot());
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

		nextTarget = getCost(type, world);
		Node targetNode = ((Node[]) ctx.slots[30])[3];
		CityRules.setText(new Resource(nextTarget, 0), targetNode);

		CityRules.setActive(true, ((Node[]) ctx.slots[30])[3]);
		CityRules.setActive(false, ((Node[]) ctx.slots[30])[2]);
		CityRules.setActive(false, ((Node[]) ctx.slots[30])[4]);
		CityRules.setActive(false, (Node) ctx.slots[27]);

		int iconId;
		if (CityRules.isReachable(type, world)) {
			iconId = 10;
		} else if (isIdAllowed(type, world)) {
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
				int kind = CityRules.measureSize(container);
				Node backup = new Node((Resource) container.slots[1], (byte) 1, kind);
				// record header marker
				CityRules.writeInt(1612488696, backup);
				// The version goes up by one on every write that is actually made.
				int version = container.counters[1] + 1;
				container.counters[1] = version;
				CityRules.writeInt(version, backup);
				for (int i = 0; i < container.counters[0]; i++) {
					writeNode(backup, ((Node[]) container.slots[0])[i]);
				}
				if (backup.kind != 11) {
					CityRules.closeStream(backup);
				} else {
					CityRules.releaseBuffer(backup);
				}
			}
			return true;
		}

		Resource txt_state = (Resource) container.slots[1];
		RecordStore rs = null;
		boolean ok = true;
		// Opening with createIfNecessary=false only checks that the store exists. Any failure
		// while opening or closing skips the load, and existing children are left untouched.
		try {
			rs = RecordStore.openRecordStore(CityRules.toAsciiString(txt_state), false);
		} catch (Throwable t1) {
			ok = false;
		}

		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Throwable t1) {
			ok = false;
		}

		if (ok) {
			int kind = CityRules.measureSize(container);
			Node backup = new Node((Resource) container.slots[1], (byte) 0, kind);
			releaseChildren(container);
			// When the marker does not match, the children have already been released and nothing
			// is loaded in their place. The stream is still closed or released.
			if (CityRules.openStream(backup) && CityRules.readInt(backup) == 1612488696) {
				int val = CityRules.readInt(backup);
				container.counters[1] = val;
				for (int i = 0; i < container.counters[0]; i++) {
					readState(backup, ((Node[]) container.slots[0])[i]);
				}
			}
			if (backup.kind != 11) {
				CityRules.closeStream(backup);
			} else {
				CityRules.releaseBuffer(backup);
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
			Cell obj = new Cell(CityRules.getWorld(CityRules.getRoot()), (byte) 0, 0, 0, 2);
			readCell(in, full, obj);
			((Cell[]) target.slots[1])[i] = obj;
			if (full) {
				byte kind = getKind(obj);
				if (kind != 0) {
					CityRules.addEntry(CityRules.encodeEvent(kind, CityRules.getCellData(obj), -1, false), CityRules.getCity());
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

		Node currentTile = CityRules.getCurrentTool();
		Item storedItem = (Item) CityRules.getCityData(CityRules.getRoot()).slots[3];
		if (getLevelOf(storedItem) != 0 || !isActivated(currentTile)) {
			return false;
		}

		// This fails when the action is already flagged on the tile but is not the tile's current
		// action. Re-selecting the current action is allowed.
		if ((byte) currentTile.flag != actionId && ((boolean[]) currentTile.slots[0])[actionId]) {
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

		Node selectedItem = (Node) ((Node) CityRules.getRoot().slots[10]).slots[2];
		selectedItem.flag = actionId;
		((boolean[]) selectedItem.slots[0])[actionId] = true;
		int cmdId = 0 + actionId;
		Command cmd = new Command(ctx, (byte) cmdId, trackValue == 1, 5);
		ctx.slots[12] = cmd;

		CityRules.computePercentage((Node) ctx.slots[10]);
		updateIcons(ctx);
		return true;
	}



   public static void drawTileRun(Surface surface, Resource text, short x, short y, int start,
                                  int count, Config config) {
      Node font = config.source;
      Surface table = config.table;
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
         // The do-while runs at least once, so remaining must be positive here; the zero case
         // already returned above.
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
         } while(--remaining != 0);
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
            // and present must agree after addItem or applyPair.
            updateEdges(topX, topY, 1, map);
         } else if(!wanted && present) {
            applyPair(topX, topY, 1, map);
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
            applyPair(bottomX, bottomY, 1, map);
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
            applyPair(rightX, rightY, 1, map);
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
            applyPair(leftX, leftY, 1, map);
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
         // to the top so that insertAt receives the difference in depth between the new node and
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

         CityRules.insertAt(previous, replacement, replacementDepth - oldDepth);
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
               int capacity = getBonus(cell.type, cell.level);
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
               int capacity = percent * getBonus(cell.type, cell.level) / 100;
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
               int room = getBonus(cell.type, cell.level) - cell.allocated;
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
            Resource pool = CityRules.getAction(CityRules.getCity());
            int value = getTextHeight(node);
            int count = CityRules.countOf(node);
            for(int i = 0; i < count; i++) {
               int found = indexOf(value, pool);
               if(found < 0) {
                  return false;
               }

               CityRules.removeChildAt(found, pool);
            }
         }

         return true;
      }

      if(type == 10) {
         // Type 10 fails only when the node is ready and its counter 23 exceeds the owner's
         // counter 0.
         if(isReady(node) && CityRules.getTileByte(23, node) > CityRules.getCalendar(CityRules.getCity()).counters[0]) {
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
            if(-127 != required && required > CityRules.getCalendar(CityRules.getCity()).counters[0]) {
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
      readState2(source, target);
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
            short targetX = getDefaultValue(target);
            short targetY = getTimerValue(target);
            int keepDirection;
            if(2 == (byte)target.active) {
               keepDirection = 1;
            } else {
               keepDirection = 0;
            }

            short[] ahead = neighbor(direction, targetX, targetY);
            Node map = (Node)CityRules.getCalendar(CityRules.getCity()).slots[5];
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

         building.targetX = getDefaultValue(building.target);
         building.targetY = getTimerValue(building.target);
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
                     adjustStat((byte)stat, CityRules.scaleValue(getKind(cell), 7 + (byte)stat, values), stats);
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
         Node viewport = CityRules.getViewport(list);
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
      // footprint: primary overlapping items are removed through applyPair, and other items are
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
                     applyPair(x, y, getSize(other), map);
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
      // The view becomes the shared root2 entry and also refers to itself through slots[4].
      currentNode.slots[0] = view;
      view.slots[4] = view;
      short[] rect = Cell.defaultRect;
      CityRules.setRect(rect[0], rect[1], rect[2], rect[3], view);
      CityRules.setProperty(22, 6, view);
      CityRules.setProperty(23, 6, view);
      CityRules.setProperty(20, 5, view);
      CityRules.setProperty(24, 5, view);
      CityRules.setProperty(25, 6, view);
   }


	public static void layoutChildren(final Node root) {
        CityRules.refreshLinks(root);
		final Node counter3 = (Node)root.slots[4];
		final Node node = (Node)CityRules.getEntry(7, counter3);
        final Node counter4 = (Node)CityRules.getEntry(8, counter3);
		setThreshold((byte)root.counters[10], node);
        setThreshold((byte)root.counters[7], counter4);
		CityRules.layoutList((Node)root.slots[8], root.counters[6]);
		final Resource resource = (Resource)CityRules.getEntry(root.counters[8], counter3);
		final Node node2 = (Node)CityRules.getEntry(4, counter3);
        // Mode 5 of counters[9] marks the first entry of node2's list before the layout runs, so
        // the layout sees the flag.
        if (root.counters[9] == 5) {
			CityRules.setThreshold((byte)1, ((Node[])node2.slots[4])[0]);
        }
		CityRules.layoutChildren(node2, resource, false);
		final Node target = (Node)root.slots[11];
        setFlagRecursive(isOverCapacity(node2), target);
        CityRules.setActive(false, (Node)root.slots[12]);
    }
    
    // Fills array with the ids that depend on the given id and returns how many there are.
    private static int mapTileFrames(final int n, final int[] array, final short n2, final Node node) {
        int n3 = 0;
        switch (n) {
            case -2139422553:
            case -2139258712: {
                array[n3++] = -2139586394;
                break;
            }
            case 65538: {
                array[n3++] = 98307;
                break;
            }
            case 196614:
            case 229383: {
                array[n3++] = 163845;
                break;
            }
            case 262152:
            case 294921:
            case 327690: {
                array[n3++] = 229383;
                break;
            }
            case 425997: {
                array[n3++] = 393228;
                break;
            }
            case 557073:
            case 589842:
            case 622611: {
                array[n3++] = 425997;
                break;
            }
            case 2457675:
            case 2490444:
            case 2523213: {
                array[n3++] = 2555982;
                array[n3++] = 2588751;
                array[n3++] = 2621520;
                array[n3++] = 2654289;
                break;
            }
            case 2785365: {
                array[n3++] = node.counters[0];
                break;
            }
            case 4391046:
            case 4489353: {
                array[n3++] = 7307487;
                array[n3++] = -2139586394;
                array[n3++] = -2139258712;
                array[n3++] = 65538;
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
                array[n3++] = 7307487;
                array[n3++] = -2139586394;
                array[n3++] = -2139258712;
                array[n3++] = 65538;
                break;
            }
            case 4456584: {
                array[n3++] = 7307487;
                array[n3++] = 65538;
                break;
            }
            case 4522122: {
                array[n3++] = 7307487;
                array[n3++] = -2139586394;
                array[n3++] = -2139258712;
                array[n3++] = 65538;
                array[n3++] = 2129985;
                break;
            }
            case 4718736:
            case 4751505:
            case 5243040: {
                array[n3++] = 7307487;
                array[n3++] = -2139586394;
                array[n3++] = -2139422553;
                array[n3++] = 5079195;
                array[n3++] = 1802295;
                array[n3++] = 2129985;
                break;
            }
            case 4948119:
            case 4980888:
            case 5013657:
            case 5046426:
            case 5177502:
            case 5210271: {
                array[n3++] = 7307487;
                array[n3++] = -2139422553;
                array[n3++] = 5079195;
                array[n3++] = 1802295;
                break;
            }
            case 5079195: {
                array[n3++] = 98307;
                array[n3++] = 2129985;
                break;
            }
            case 5144733: {
                array[n3++] = 7307487;
                array[n3++] = -2139258712;
                array[n3++] = 5079195;
                break;
            }
            case 5308578:
            case 5341347:
            case 5374116: {
                array[n3++] = 7307487;
                break;
            }
            case 7307487: {
                array[n3++] = 360459;
                break;
            }
        }
        return n3;
    }
    
	public static boolean updateSelection(final int n, final Node node) {
		final int flag = CityRules.mapKey(1343529, n);
        // A new item is created only when there is none, or when the mapped id differs from the
        // current item's id. Before it is replaced, the old item's visited link in slot 20 is
        // cleared and its use count is released.
        if ((Node)node.slots[16] == null || flag != CityRules.isAffordable((Node)node.slots[16])) {
            if ((Node)node.slots[16] != null) {
                if ((Node)node.slots[20] != null) {
					visitNode(null, (Node)node.slots[20]);
					node.slots[20] = null;
                }
				updateAnimation((Node)node.slots[16]);
				node.slots[16] = null;
            }
			final Node item = CityRules.createItem(flag);
			node.slots[16] = item;
        }
		// Slot 20 is refreshed only for pure items. Otherwise the call reports false and leaves
		// slot 20 as it is.
		if (isPure((Node)node.slots[16])) {
			final Node counted = (Node)CityRules.getEntry(0, (Node)((Node)node.slots[16]).slots[0]);
			node.slots[20] = counted;
			visitNode((Node)node.slots[22], (Node)node.slots[20]);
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
    
	public static void appendNumber(final Resource resource, final byte b, final int n) {
		final int n2 = CityRules.indexOfByte(b, 0, resource);
		final Resource resource2 = new Resource(n, 0);
		final int digitCount = stringLength(resource2.bytes);
        // digitCount is 0 here. The single placeholder byte at n2 is removed by shifting the tail
        // left by one.
        if (digitCount < 1) {
            for (int i = 0; i < digitCount; ++i) {
				resource.bytes[n2 + i] = resource2.bytes[i];
            }
			removeBytes(n2 + digitCount, 1 - digitCount, resource);
        }
        else {
            // The first digit overwrites the placeholder byte at n2, and the remaining digits are
            // inserted after it. Example: with digits 4, 2 the placeholder becomes 4 and 2 is
            // inserted at n2 + 1.
            for (int j = 0; j < 1; ++j) {
				resource.bytes[n2 + j] = resource2.bytes[j];
            }
            for (int k = 1; k < digitCount; ++k) {
				insertByte(n2 + k, resource2.bytes[k], resource);
            }
        }
    }
    
    // Formats a money value in groups of three digits; the separator and the
    // position of the currency sign depend on the current setting.
	public static Resource formatNumber2(final int n) {
		// 44 and 46 are the ASCII codes for ',' and '.', used as the group separator. n2 == 1
		// moves the '$' sign (36) from the front to the end.
		int n2 = 0;
        int n3 = 44;
		Node root = CityRules.getRoot();
        final Node node = (Node)root.slots[10];
        root = (Node)node.slots[8];
        switch (root.active) {
            case 5:
            case 11: {
                n3 = 46;
                break;
            }
            case 9: {
                n2 = 1;
                break;
            }
        }
        // Negative amounts skip the grouping and the currency sign and come back as plain text.
        if (n < 0) {
			return CityRules.toPlainText(n);
        }
		final Resource resource = new Resource(0);
        int n4;
        Resource resource3;
        for (n4 = n; n4 >= 1000; n4 /= 1000) {
			final Resource resource2 = new Resource(n4 % 1000, 0);
            // Inner groups are left-padded with '0' (48) to three digits, so 1005 keeps its inner
            // group as 005. The leading group, added after the loop, is not padded.
            while (stringLength(resource2.bytes) < 3) {
				insertByte(0, (byte)48, resource2);
            }
			resource3 = duplicate(resource, resource2);
			CityRules.copyResource(resource3, resource);
			insertByte(0, (byte)n3, resource);
        }
		resource3 = duplicate(resource, new Resource(n4, 0));
		CityRules.copyResource(resource3, resource);
        if (n2 == 1) {
			insertByte(stringLength(resource.bytes), (byte)36, resource);
        }
        else {
			insertByte(0, (byte)36, resource);
        }
        return resource;
    }
    
	public static void advanceStage(final int n, final Node node) {
        // This walks up through slot 2 until it reaches a kind-155 node. The chain must contain
        // one, or this recurses until null.
        if (node.kind != 155) {
			advanceStage(n, (Node)node.slots[2]);
            return;
        }
		final Node currentTop = getCurrentTop();
		final Node node2 = (Node)node.slots[6];
        final int n2 = (isReady(currentTop) || CityRules.isSix(currentTop)) ? 1 : 0;
        // Stages come in triplets: 0-2, 3-5 and 6-8. The middle of the triplet is the default. A
        // ready top with n >= 50 moves to the upper value. Neither condition holding moves to the
        // lower value. Exactly one holding keeps the middle.
        switch (node2.counters[0]) {
            case 0:
            case 1:
            case 2: {
				node2.counters[0] = 1;
                if (n2 != 0 && n >= 50) {
					node2.counters[0] = 2;
                    return;
                }
                if (n2 != 0 || n >= 50) {
                    break;
                }
				node2.counters[0] = 0;
                return;
            }
            case 3:
            case 4:
            case 5: {
				node2.counters[0] = 4;
                if (n2 != 0 && n >= 50) {
					node2.counters[0] = 5;
                    return;
                }
                if (n2 != 0 || n >= 50) {
                    break;
                }
				node2.counters[0] = 3;
                return;
            }
            case 6:
            case 7:
            case 8: {
				node2.counters[0] = 7;
                if (n2 != 0 && n >= 50) {
					node2.counters[0] = 8;
                    return;
                }
                if (n2 != 0 || n >= 50) {
                    break;
                }
				node2.counters[0] = 6;
                break;
            }
        }
    }
    
	public static void refreshStatus(final Node node) {
		if ((Node)node.slots[5] != null) {
            boolean b = false;
            if (node.counters[1] > 0) {
				final short[] array = new short[2];
				final Node node2 = (Node)node.slots[7];
				CityRules.computeOffset(array, CityRules.findActive(node), false, node2);
				final boolean b2 = array[0] == 0;
				final boolean b3 = array[1] == 0;
				final Node node3 = (Node)node.slots[7];
				CityRules.computeOffset(array, CityRules.findSelectable(node), true, node3);
				final boolean b4 = array[0] == 0;
				final boolean b5 = array[1] == 0;
                b = !(b2 && b3 && b4 && b5);
            }
			CityRules.setActive(b, (Node)node.slots[5]);
			CityRules.setActive(b, (Node)node.slots[6]);
        }
    }
    
	public static void moveSprite(final int n, final int n2, final Node node) {
        if (node.kind != 22) {
			setOffset((short)(getDefaultValue(node) + n), node);
			CityRules.setShortValue((short)(getTimerValue(node) + n2), node);
            return;
        }
        // This only scrolls while the content, the child's height minus the view's height, is
        // longer than the current offset. Otherwise the counters are reset. states[7] selects
        // vertical over horizontal scrolling.
        if (isOverCapacity((Node)node.slots[6])) {
			final short flagValue = CityRules.getScrollOffset((Node)node.slots[6]);
            if (flagValue < CityRules.getHeight(getChild(0, (Node)node.slots[5])) - CityRules.getHeight((Node)node.slots[5])) {
				final Node node2 = (Node)node.slots[6];
				final short n3 = (short)(flagValue - n2);
				short n4 = 0;
				short n5 = 0;
                if (node2.states[7] != 0) {
                    n5 = n3;
                }
                else {
                    n4 = n3;
                }
				setOffset(n4, n5, (Node)node2.slots[7]);
            }
            else {
				CityRules.resetScroll(node);
            }
        }
    }
    
	/**
	 * Decrements the use count. When it reaches zero, the owned node in slot 0 is disposed if pure
	 * or linked, and the node returns to mode 6. The ids that depend on this node are then
	 * released recursively through mapTileFrames.
	 */
	public static void updateAnimation(final Node node) {
		final Node root = (Node)((Node)CityRules.getRoot().slots[10]).slots[4];
		final short lo = getPos(node);
        --node.counters[1];
        final int id = CityRules.isAffordable(node);
        if (node.counters[1] == 0) {
			final Node node2 = (Node)node.slots[0];
            if (node2 != null) {
                if (isPure(node2) || hasLink(node2)) {
					node2.dispose();
                }
                node.slots[0] = null;
            }
            node.counters[1] = 0;
            node.active = 6;
            node.flag = 0;
        }
        // Nine entries cover the largest dependency list, which has six ids.
        final int[] array = new int[9];
        final int array2 = mapTileFrames(id, array, lo, root);
        for (int i = 0; i < array2; ++i) {
            updateAnimation((Node)getEntry(array[i], root));
        }
    }
    
    // Clips the node's rectangle against its clipping ancestors and, if it stays
    // visible up to the root, sets it on the menu surface.
    public static void computeBounds(Node node) {
        final Surface menu = CityRules.surface;
        short lo = CityRules.getX(node);
        short shortD = CityRules.getY(node);
        short short0 = CityRules.getRectWidth(node);
        short byteAt13 = CityRules.getHeight(node);
        // The rectangle moves into each parent's space by adding the parent's origin and
        // subtracting its scroll offset in states[5] and states[6]. It is intersected only with
        // parents whose states[3] is set.
        for (Node node2 = node.getParent(); node2 != null; node2 = node2.getParent()) {
            // Any unselected ancestor hides the node, so nothing is set on the menu.
            if (!isSelected(node2)) {
                return;
            }
            final short short2 = CityRules.getX(node2);
            final short shortD2 = CityRules.getY(node2);
            final short short3 = CityRules.getRectWidth(node2);
            final short byteAt14 = CityRules.getHeight(node2);
            lo = (short)(lo + CityRules.getX(node2) - node2.states[5]);
            shortD = (short)(shortD + CityRules.getY(node2) - node2.states[6]);
            if (node2.states[3] != 0) {
                final int n = short2 + short3;
                final int n2 = lo + short0;
                final int n3 = shortD2 + byteAt14;
                final int n4 = shortD + byteAt13;
                if (short2 > lo) {
                    lo = short2;
                }
                if (shortD2 > shortD) {
                    shortD = shortD2;
                }
                int n5;
                if (n < n2) {
                    n5 = n;
                }
                else {
                    n5 = n2;
                }
                final int n6 = n5;
                int n7;
                if (n3 < n4) {
                    n7 = n3;
                }
                else {
                    n7 = n4;
                }
                final int n8 = n7;
                short0 = (short)(n6 - lo);
                byteAt13 = (short)(n8 - shortD);
                // An empty intersection means the node is clipped away entirely. In that case the
                // surface rectangle is left unchanged.
                if (short0 <= 0) {
                    return;
                }
                if (byteAt13 <= 0) {
                    return;
                }
            }
            node = node2;
        }
        // The rectangle is applied only if the walk reached the root. A detached subtree leaves
        // the menu untouched.
        if (CityRules.getRoot() != node) {
            return;
        }
        CityRules.setRect(lo, shortD, short0, byteAt13, menu);
    }
    
	public static void layoutLabel(final boolean b, final Node node) {
        final int n = CityRules.column((Palette)node.slots[13]) - 33;
		final int n2 = CityRules.row((Palette)node.slots[13]) - 19;
        int n3 = -2;
        int n4 = -17;
		final Palette palette = (Palette)node.slots[13];
        if (CityRules.isPositive(palette) && (singleByte(palette.code) & 0x1) == 0x0) {
            n3 = 0;
            n4 = -15;
        }
		final Viewport viewport = (Viewport)node.slots[11];
		CityRules.scrollTo(n, n2, 1, b, true, false, viewport);
		// Grid coordinates are projected to the screen as x = 4n - 2n2 and y = n + 4n2, minus the
		// viewport offset. Example: n = 2 and n2 = 1 give x = 6 and y = 6 before offsets. The
		// extra (-2, -17) or (0, -15) adjusts for the palette's parity bit.
		setPosition((short)(n * 4 - n2 * 2 - getOffsetX(viewport) + n3), (short)(n * 1 + n2 * 4 - getOffsetY(viewport) + n4), (Node)node.slots[8]);
		computeBounds(node);
    }
    
	public static void updateCounter(final Palette board) {
        switch (board.kind) {
            case 0: {
                Object o = null;
                if (board.status != 2) {
                    CityRules.resetSize(board);
                    o = CityRules.getRoot2();
                    final boolean b = board.status == 2;
                    int n;
                    if (!b) {
                        if (CityRules.isZero(board)) {
                            n = 1;
                        }
                        else {
                            n = -1;
                        }
                    }
                    else {
                        n = 0;
                    }
					final Node node = (Node)o;
                    final Node node2 = (Node)node.slots[5];
					final Node node3 = (Node)node2.slots[2];
                    // This adds 1 or -1 to the shared counter, depending on isZero.
                    final int n2 = node3.counters[0] + n;
                    node3.counters[0] = n2;
                }
                break;
            }
            case 2: {
                CityRules.resetSize(board);
                if (CityRules.isPlaced(board)) {
                    final Node activeSlot = CityRules.getActiveSlot();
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
    
	public static void readFrameData(final Node node, final Resource resource) {
        if (resource.mode != 0) {
			resource.length = CityRules.readInt(node);
			final int size = resource.length;
			// The buffer holds size * 4 bytes. Overflow is not checked, so a size read above about
			// 536 million wraps the length.
			final byte[] array = new byte[size * 4];
			readFully(array, 0, size * 4, (Node)node.slots[1]);
			final int[] values = new int[size];
			// four big-endian bytes per value
			for (int i = 0, n = 0; i < size << 2; i += 4, ++n) {
				values[n] = (array[i] << 24) | ((array[i + 1] & 0xFF) << 16) | ((array[i + 2] & 0xFF) << 8) | (array[i + 3] & 0xFF);
			}
			resource.values = values;
        }
        else {
			final short shortint = CityRules.readShort(node);
			resource.bytes = null;
			resource.bytes = CityRules.readIndexTable(shortint, node);
        }
    }
    
    public static void initLinks(final Node node) {
        if ((Node)node.slots[7] != null) {
			final Node counted = (Node)CityRules.getEntry(1, (Node)node.slots[4]);
			((Node)node.slots[6]).slots[0] = counted;
			final Node counted2 = (Node)CityRules.getEntry(2, (Node)node.slots[4]);
			((Node)node.slots[5]).slots[0] = counted2;
			visitNode((Node)node.slots[1], (Node)node.slots[7]);
        }
        // Every child up to counters[0] is executed, whether or not the links above were set.
        for (int i = 0; i < node.counters[0]; ++i) {
			((Node[])node.slots[2])[i].execute();
        }
    }
    
	public static void addSlot(final Node node) {
		final int i = CityRules.isAffordable((Node)node.slots[2]);
		((Node[])node.slots[3])[i] = null;
		((Node[])node.slots[3])[i] = new Node((Node)node.slots[2], 155);
		final Node root = CityRules.getRoot();
		final Node node2 = (Node)root.slots[10];
		final Node child = (Node)node2.slots[16];
        Node node2_ = CityRules.getRoot2();
        final Node right = (Node)node2_.slots[5];
        node2_ = (Node)right.slots[2];
		final int n = child.counters[2] + node2_.counters[0];
        child.counters[2] = n;
    }
    
	public static boolean handleKey(final int n, final Command command) {
        if (CityRules.isReady(command) && command.isActive()) {
			final Node root = CityRules.getRoot();
			final Node node = (Node)root.slots[10];
			final Flag[] array = (Flag[])node.slots[10];
            final boolean b = array[18].active;
            switch (n) {
                case 6: {
					if (CityRules.canDo((Node)((Node)CityRules.getRoot().slots[10]).slots[5])) {
						applyCommand(command);
                        break;
                    }
					CityRules.setEnabledState(false, 1, command);
                    break;
                }
                case 11: {
                    if (b) {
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
                    if (b) {
						final Node target2 = command.target;
                        switch (target2.kind) {
                            case 69: {
								onSecondarySoftKey(target2);
                                break;
                            }
                            default: {
								handleSecondarySoftKey(target2);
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
    
    public static void seekStream(final int n, final Node node) {
        if (node.kind != 38) {
			node.counters[1] = n;
            return;
        }
		final int tileId = CityRules.getTileId(node);
		final int n2 = node.counters[3];
        int n3 = 0;
        int n4 = 0;
        // Positions at or past the total length given by getTileId are clamped to the chunk
        // holding the last position. Example: total 1000 and chunk size 256 give chunk 3 and
        // offset 1000 - 768 = 232. A position of 300 gives chunk 1 and offset 44.
        if (n >= tileId) {
            n3 = (tileId - 1) / n2;
            n4 = tileId - n3 * n2;
        }
        else {
            n3 = n / n2;
            n4 = n % n2;
        }
        // reopen the chunk unless the position lies ahead in the chunk already open
        if (node.counters[0] != n3 || n4 < node.counters[2]) {
			node.counters[0] = n3;
			CityRules.closeStream(node);
			openResource(node.counters[0], node);
        }
        else {
            n4 -= node.counters[2];
        }
        int n5 = 0;
        int n6 = -1;
        try {
            // skip may move fewer bytes than asked, so it is repeated. The loop stops when skip
            // returns 0 so it cannot spin at end of stream.
            while (n5 < n4 && n6 != 0) {
				final InputStream stream = (InputStream)node.slots[2];
				n6 = (int)stream.skip(n4 - n5);
				n5 += n6;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
		final Node node2 = node;
        node2.counters[2] += n5;
    }
    
    public static void fillSlotIndex(final Node node, final Config config) {
		config.source = (Node)CityRules.readObject((byte)(-90), true, false, node);
		config.table = (Surface)CityRules.readObject((byte)5, true, false, node);
		final Node source = config.source;
        if (source instanceof Node && CityRules.isKindOf(source.kind, (short)80)) {
            config.table.frames = (short[])config.source.slots[2];
			final short[] table = config.table.frames;
			final int count = config.table.frameCount();
            // The lookup array is built only while its span entry, index 1, is still 0, so it is
            // filled once. Its layout is [lowest id, id count, then one row index per id]. Ids
            // with no row hold -1.
            if (((short[])config.source.slots[3])[1] == 0) {
				// Each table row is 8 shorts, and the id is the low byte of column 7. The range is
				// taken from the first and last rows, so this relies on rows being ordered by id.
				// Example: ids 3..6 give span 4, and id 5 maps to array6[4].
				final int n = table[7] & 0xFF;
				final int n2 = table[(count - 1 << 3) + 7] & 0xFF;
				final short[] array6 = (short[])config.source.slots[3];
                for (int i = n; i <= n2; ++i) {
                    array6[i - n + 2] = -1;
                }
                for (int n3 = 0; n3 < count; ++n3) {
                    array6[(table[(n3 << 3) + 7] & 0xFF) - n + 2] = (short)n3;
                }
                array6[0] = (short)n;
                array6[1] = (short)(n2 - n + 1);
            }
        }
    }
    
	public static void setPaused(final int n, final Node node) {
        if (node.kind != 150) {
            int n2 = 0;
            switch (n) {
                case 0: {
                    n2 = 2687058;
                    break;
                }
                case 1: {
                    n2 = 2719827;
                    break;
                }
                case 2: {
                    n2 = 2752596;
                    break;
                }
                default: {
                    n2 = 225;
                    break;
                }
            }
            final Node root = CityRules.getRoot();
            final Node node2 = (Node)root.slots[10];
            final Node node3 = (Node)node2.slots[4];
            // Writes only on change, so an unchanged id leaves the counter untouched.
            if (n2 != node3.counters[0]) {
                node3.counters[0] = n2;
            }
			final Node item = CityRules.createItem(2785365);
			node.slots[2] = item;
            return;
        }
        Node item2 = null;
        switch (n) {
            case 0: {
                item2 = CityRules.createItem(2457675);
                break;
            }
            case 2: {
                item2 = CityRules.createItem(2523213);
                break;
            }
            default: {
                item2 = CityRules.createItem(2490444);
                break;
            }
        }
		node.slots[5] = item2;
    }
    
	private static void writeRecord(final Node node, final Block block) {
        // A missing board is written as id -1. A temporary entry is then fetched so the position
        // or value fields can still be written, and it is released afterwards. The reader must
        // expect the same field order: id, kind, state, values, then either col/row shorts or
        // value/status.
        final boolean b = block.board == null;
        CityRules.writeByte((byte)(b ? -1 : block.board.id), node);
        CityRules.writeByte((byte)block.kind, node);
        CityRules.writeByte((byte)block.state, node);
        for (int i = 0; i < block.count; ++i) {
            CityRules.writeByte((byte)block.values[i], node);
        }
        if (b) {
            block.board = CityRules.getEntry(0, block);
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
        if (b) {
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
                boolean b = true;
                if (n == 1) {
					final Node root = CityRules.getRoot();
					final Node node2 = (Node)root.slots[10];
                    b = CityRules.allChildrenValid((Node[])node2.slots[3]);
                }
                return b;
            }
            case 158: {
                return true;
            }
            case 146:
            case 188:
            case 92: {
                boolean b2 = true;
                if (n == 0) {
					final Node root2 = CityRules.getRoot();
					final Node node3 = (Node)root2.slots[10];
                    b2 = CityRules.allChildrenValid((Node[])node3.slots[3]);
                }
                return b2;
            }
            default: {
                return true;
            }
        }
    }
    
	public static boolean canPlaceAll(final Node node) {
        // In this state, flag 14 is applied and placing is refused.
        if (CityRules.isSix(node)) {
			final Node root = CityRules.getRoot();
			final Node node2 = (Node)root.slots[10];
			final Flag[] array = (Flag[])node2.slots[10];
			applyFlag(array[14]);
            return false;
        }
        boolean b = true;
        final Node root2 = CityRules.getRoot();
        final Node node3 = (Node)root2.slots[10];
        if (!((Flag[])node3.slots[10])[14].active) {
            // Checks the 12 levels in order and stops at the first one that cannot be placed.
            // Levels not flagged are skipped, so if none are flagged the result is true.
            for (int i = 0; i < 12; ++i) {
                if (CityRules.getLevelByte((byte)i, node)) {
                    b = canPlace((byte)i, node);
                    if (!b) {
                        return false;
                    }
                }
            }
        }
        return b;
    }


    public static void addToBucket(Cell entry, Node city) {
        // The timer is reset and the state set to 2 before the event code is read, so getStateCode
        // sees the new state.
        entry.timer = 0;
        entry.state = 2;
        final byte code = getStateCode(entry);
        // A code of 0 means no event, so nothing is posted or logged.
        if (code != 0) {
            final int style = CityRules.encodeEvent(code, CityRules.getCellData(entry), -1, false);
            CityRules.postEvent(style);
            CityRules.addEntry(style, CityRules.getCity());
        }
        // Locked entries are kept ahead of the others.
        if (isLocked(entry) && city.flag > 0) {
            int i;
            for(i = 0; i + 1 < city.flag && isLocked(((Cell[]) city.slots[1])[i]); ++i) {
            }
            final Cell tmp = ((Cell[]) city.slots[1])[i];
            ((Cell[]) city.slots[1])[i] = entry;
            entry = tmp;
        }
        ((Cell[]) city.slots[1])[city.flag++] = entry;
    }
    
    public static int computeCost(final boolean lowEra, final Node city) {
        int price = 0;
        switch (city.kind) {
            case 181:
			case 132: {
                final int terrain = CityRules.getTerrain(CityRules.getCity(CityRules.getCity()));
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
    
    public static void removeMatching(final int kind, final int entry, final Node city) {
        ListNode slot = (ListNode) ((Node) city.slots[8]).slots[0];
        // Only the first matching cell is removed, and it flags slots[4] with count = 1.
        while (slot != null) {
            final Cell e = slot.cell;
            if (CityRules.isAt(kind, entry, e)) {
                CityRules.removeItem(e, (Node) city.slots[8]);
                ((Node) city.slots[4]).flag = 1;
                return;
            }
            slot = slot.next;
        }
    }
    
    public static void updateFlags(final Node city) {
        for (int i = 0; i <= 2; ++i) {
            CityRules.setVisible(city.states[7] == 0, ((Node[]) city.slots[10])[i]);
        }
        CityRules.setVisible(city.states[7] != 0, ((Node[]) city.slots[10])[5]);
        CityRules.setVisible(city.states[7] != 0 && city.states[8] != 0, ((Node[]) city.slots[10])[6]);
        CityRules.setVisible(city.states[7] != 0 && city.states[9] != 0, ((Node[]) city.slots[10])[7]);
    }
    
    // Reads the requested bytes, moving on to the next resource chunk whenever the current one is used up.
    public static int readFully(final byte[] cache, final int base, final int requested, final Node city) {
        final int end = base + requested;
        int remaining = requested;
        do {
            // ints[4] is the length of the current chunk and ints[2] is the read position in it.
            // When nothing is left, the stream is closed and chunk ints[0]+1 is opened.
            int n = city.counters[4] - city.counters[2];
            if (n <= 0) {
                CityRules.closeStream(city);
                final Node node = city;
                final int n2 = 0;
                ++node.counters[n2];
                openResource(city.counters[n2], city);
                // The new chunk is read from position 0, which openResource has reset, so its
                // whole length is available.
                n = city.counters[4];
            }
            final int count = (remaining < n) ? remaining : n;
            try {
                int offset = 0;
                do {
                    // Each read writes at the caller's offset plus what has been copied so far. A
                    // read of -1 makes offset drop, which ends the inner loop.
                    offset += ((InputStream) city.slots[2]).read(cache, end - remaining + offset, count - offset);
                } while (offset != count && offset >= 0);
                if (offset != count) {
                    throw new IOException();
                }
            }
            catch (Exception ex) {}
            final Node node2 = city;
            final int n3 = 2;
            node2.counters[n3] += count;
            remaining -= count;
        } while (remaining > 0);
        return requested;
    }
    
    public static void releaseStreams(final Node city) {
        closeSound(city);
        // Each held node is passed to addEntry2 with null before its slot is cleared. The child
        // count is zeroed so nothing is released twice.
        if ((Node) city.slots[5] != null) {
            addChild(null, (Node) city.slots[5]);
            city.slots[5] = null;
        }
        if ((Node) city.slots[4] != null) {
            for (int i = 0; i < ((Node) city.slots[4]).counters[1]; ++i) {
                addChild(null, CityRules.getChild(i, (Node) city.slots[4]));
            }
            ((Node) city.slots[4]).counters[1] = 0;
            city.slots[4] = null;
        }
    }
    
    public static void loadHeader(final Node city) {
        final Node parent = (Node) CityRules.getCity().slots[1];
        if (parent != null) {
            for (int i = 0; i < 3; ++i) {
                ((int[]) city.slots[0])[i] = getLevel((byte) 5, i, parent);
            }
            final Node node = city;
            final int n = 3;
            final int readInt = getCityStat((byte) 7, parent);
            node.counters[n] = readInt;
            final int readInt2 = getCityStat((byte) 8, parent);
            city.counters[4] = readInt2;
            final Node node2 = city;
            final int n2 = 0;
            final int readInt3 = getCityStat((byte) 6, parent);
            node2.counters[n2] = readInt3;
            final Node node3 = city;
            final int n3 = 1;
            final int q = CityRules.getProgress(CityRules.getCity()).counters[0];
            node3.counters[n3] = q;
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
    
    public static void setPowered(final boolean powered, final Node city) {
        // Acts only when the requested state differs from the current one.
        if (((isTypeOne(city)) ? 1 : 0) != (powered ? 1 : 0)) {
            release(getPalette((Node) ((Node) city.slots[9]).slots[4]));
            final Node view = (Node) city.slots[10];
            view.states[10] = (short)(powered ? 0 : 1);
            view.states[7] = (short)(powered ? 1 : 0);
            CityRules.refresh(view);
            setActive2(powered, (Node) city.slots[10]);
            syncCount(city);
        }
    }
    
    public static void removeListener(final Command command, final Node city) {
        // Nodes of any other type forward to slots[17] until one of type 39 is reached.
        if (city.kind != 39) {
            removeListener(command, (Node) city.slots[17]);
            return;
        }
        for (int i = 0; i < city.counters[0]; ++i) {
            if (command == ((Command[]) city.slots[0])[i]) {
                final Node node = city;
                final int n = 0;
                // The matched command is replaced by the last one and the last slot is cleared.
                // The loop then carries on from i+1, so the command moved into slot i is not
                // checked again.
                --node.counters[n];
                ((Command[]) city.slots[0])[i] = ((Command[]) city.slots[0])[city.counters[n]];
                ((Command[]) city.slots[0])[city.counters[0]] = null;
            }
        }
    }
    
    public static boolean canSpawn(final Block zone) {
        if (getCityStat((byte) 5, CityRules.getStats(CityRules.getCity())) > 0) {
            final Node root = CityRules.getCity(CityRules.getCity());
            final int spin = root.counters[2] % 3;
            final int divisor = 3 - spin - 1;
            // spin runs 0..2, so divisor runs 2..0. The zone count cap is 1 for kind 1 and 2 for
            // any other kind.
            if (10 - root.counters[1] + divisor * 10 > 10 && zone.count < ((zone.kind != 1) ? 2 : 1)) {
                final int chance = (zone.kind != 1) ? 3 : 2;
                // The chance is a percentage: 2% for kind 1 and 3% for other kinds.
                if (randomRange((short)1, (short)100) <= chance) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private static void readState2(final Node source, final Node dest) {
        readBaseFields(source, dest);
        dest.states[5] = CityRules.readShort(source);
        dest.states[6] = CityRules.readShort(source);
        dest.states[3] = (short)((readBoolean(source)) ? 1 : 0);
        dest.states[4] = CityRules.readByte(source);
        for (int count = CityRules.readShort(source), i = 0; i < count; ++i) {
            addChild(dest, (Node) CityRules.readObject((byte) -58, true, false, source));
        }
    }
    
    public static void releaseAll2(final Node city) {
        resetState(city);
        if ((Node) city.slots[20] != null) {
            addChild(null, (Node) city.slots[20]);
            city.slots[20] = null;
        }
        city.slots[21] = (city.slots[19] = (city.slots[22] = (city.slots[23] = null)));
        releaseAll((Node) city.slots[16]);
        releaseAll((Node) city.slots[17]);
        releaseAll((Node) city.slots[18]);
        city.slots[18] = (city.slots[17] = (city.slots[16] = null));
    }
    
    public static void initCache(final Node city) {
        CityRules.prepareList(city);
        final Node parent = (Node) ((Node) city.slots[7]).slots[0];
        parent.counters[1] = 0;
        city.slots[8] = (Node) CityRules.getItem(-1, parent);
        setOwner((Node) CityRules.getItem(-1, parent), (Node) city.slots[14]);
        setPrev((Node) city.slots[8], (Node) city.slots[9]);
    }
    
    public static void reset(final Node city) {
        // ints[3] is adjusted only when count was set and parent.ints[0] is 0.
        if (city.flag != 0) {
            final Node parent = (Node) ((Node) CityRules.getRoot().slots[10]).slots[7];
            if (parent.counters[0] == 0) {
                final Node node = city;
                final int n = 3;
                final int r = CityRules.adjust(node.counters[n], parent);
                city.counters[n] = r;
            }
            city.flag = 0;
        }
        city.counters[1] = 0;
        releaseSlots((Node) city.slots[0]);
    }
    
    public static void setActive2(final boolean powered, final Node city) {
        if (!powered && CityRules.isPaused(CityRules.getCity(CityRules.getCity()))) {
            if ((Node) ((Node) city.slots[5]).slots[11] != null) {
                CityRules.hide((Node) ((Node) city.slots[5]).slots[11]);
            }
        }
        else if ((Node) ((Node) city.slots[5]).slots[11] != null) {
            CityRules.show((Node) ((Node) city.slots[5]).slots[11]);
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
    
    public static void openResource(final int index, final Node city) {
        if (city.counters[3] > 0) {
            // Every chunk before the last has length ints[3], and the last gets the remainder of
            // the total ints[1]. For example, a total of 250 with chunks of 100 gives lengths 100,
            // 100 and 50.
            final int n = city.counters[1] / city.counters[3];
            city.counters[4] = ((index < n) ? city.counters[3] : (city.counters[1] - n * city.counters[3]));
        }
        city.counters[2] = 0;
        final String url = CityRules.toAsciiString(duplicate(new Resource(index, 0), (Resource) city.slots[1]));
        final InputStream stream;
        // A resource that is not found leaves the stream slot null rather than throwing.
        if ((stream = System.out.getClass().getResourceAsStream(url)) == null) {
            city.slots[2] = null;
        }
        else {
            city.slots[2] = stream;
        }
    }
    
    public static void closeSound(final Node city) {
        switch (city.kind) {
            case 153: {
                if ((Node) city.slots[6] != null) {
                    CityRules.bind((Node) null, (Node) city.slots[6]);
                    city.slots[6] = null;
                    break;
                }
                break;
            }
            case 126: {
                if ((Node) city.slots[29] != null) {
                    CityRules.bind((Node) null, (Node) city.slots[29]);
                    city.slots[29] = null;
                    break;
                }
                break;
            }
            default: {
                if ((Node) city.slots[18] != null) {
                    CityRules.bind((Node) null, (Node) city.slots[18]);
                    city.slots[18] = null;
                    break;
                }
                break;
            }
        }
    }
    
    public static void setMimeType(final Node source, final Config root) {
        String name = "Undefined";
        switch (CityRules.getFormat(source)) {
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
        root.node = new Node(16);
        root.node.slots[1] = name;
        prepareSound(source, root.node);
    }
    
    public static int getLevel(final byte feature, final int planet, final Node city) {
        final Node level = CityRules.getProgress(CityRules.getCity());
        if ((Node) city.slots[2] != null && planet == CityRules.getIndex((Node) city.slots[2]) && !((boolean[]) level.slots[0])[indexOfPlanet(planet, level)]) {
            return getCityStat(feature, (Node) city.slots[2]);
        }
        return getCityStat(feature, ((Node[]) city.slots[3])[planet]);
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
        // Values with bit 24 set are also counted in ints[0]. Every value is appended at ints[1],
        // and there is no bounds check.
        if ((value & 0x1000000) != 0x0) {
            final Node node = data;
            final int n = 0;
            ++node.counters[n];
        }
        ((int[]) data.slots[0])[data.counters[1]++] = value;
    }
    
    public static void setEnabled(final boolean enabled, final Node city) {
        // shorts[7] holds the enabled state as 0 or 1. Disabling first stops playback, which sends
        // event -125, and then clears the state.
        if ((enabled ? 1 : 0) != city.states[7]) {
            if (!enabled) {
                if (city.states[8] != 0) {
                    CityRules.setPlaying(false, city);
                    CityRules.sendMessage(city, -125, 3, city);
                }
                CityRules.setState(false, false, city);
            }
            city.states[7] = (short)(enabled ? 1 : 0);
            CityRules.sendMessage(city, -126, (enabled ? 1 : 0), city);
            if (city.states[7] == 0 && isPlaying(city)) {
                stopSound(city);
            }
        }
    }
    
    public static void resetAll(final Node city) {
        releaseSlots(city);
        city.counters[11] = 0;
        removeMatching((short) 0, (short) 0, (Node) city.slots[23]);
        ((Node) city.slots[23]).states[3] = 0;
        removeMatching((short) 0, (short) 0, (Node) city.slots[22]);
        ((Node) city.slots[22]).states[3] = 0;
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
            final short clipL = source.clipX;
            final short clipT = source.clipY;
            // Both clip edges are found as right and bottom limits. The drawn rectangle is cut to
            // their overlap.
            final int clipR_ = clipL + source.clipWidth;
            int right = dx + width;
            final int clipB_ = clipT + source.clipHeight;
            int bottom = dy + height;
            if (clipL > dx) {
                sx = clipL;
            }
            if (clipT > dy) {
                sy = clipT;
            }
            if (clipR_ < right) {
                right = clipR_;
            }
            if (clipB_ < bottom) {
                bottom = clipB_;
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
    
    private static void initView(final Node city) {
        CityRules.prepareView(city);
        city.slots[8] = (Node) CityRules.getItem(-1, (Node) city.slots[4]);
        if (((Node) city.slots[8]).states[7] != 0) {
            ((Node) city.slots[9]).slots[1] = (Node) city.slots[8];
        }
    }
    
    public static boolean canPlace(final Cell entry, final Node city) {
        if (city.kind != 164) {
            return canPlace(entry, (Node) city.slots[6]);
        }
        final byte kind = getKind(entry);
        final short x = entry.x;
        final short y = entry.y;
        boolean available;
        if (available = isAvailable(entry)) {
            final Node node = new Node(13);
            attachEffect(node, (byte)5, false, false, true, kind, x, y, city);
            // The cell can be placed only if the trial effect recorded no conflicts in ints[1].
            available = (node.counters[1] == 0);
        }
        return available;
    }
    
    public static void stopPlayback(final Node city) {
        // A non-zero count is cleared first and returns. Only a later call restores the index
        // saved in ints[3].
        if (city.flag != 0) {
            city.flag = 0;
            return;
        }
        if (city.counters[3] != 0) {
            CityRules.setVisible(false, (Node) ((Node) CityRules.getRoot().slots[10]).slots[6]);
            final int savedIndex = city.counters[3];
            city.counters[3] = 0;
            releaseSlots((Node) city.slots[1]);
            restore(savedIndex, city);
        }
    }
    
    public static void initLayer(final int count, final int trigger, final int speed, final int style, final int value, final Node city) {
        fillArea(count, trigger, city);
        city.slots[11] = new Node(false, true);
        city.counters[9] = count;
        city.counters[10] = speed;
        city.counters[7] = style;
        city.counters[8] = value;
        attachChild2((Node) city.slots[11], city);
        // A second layer node is created only when count is not 5.
        if (city.counters[9] != 5) {
            city.slots[10] = new Node(false, 118);
            attachChild2((Node) city.slots[10], city);
        }
    }
    
    public static Cell findItem(final int x, final int y, final Node city) {
        ListNode slot = (ListNode) ((Node) city.slots[8]).slots[0];
        while (slot != null) {
            final Cell e = slot.cell;
            if (CityRules.isAt(x, y, e)) {
                return e;
            }
            slot = slot.next;
        }
        return null;
    }
    
    public static void attachChild(final Node child, final Node city) {
        switch (city.kind) {
            case 150: {
                city.slots[6] = child;
                break;
            }
            case 110: {
                city.slots[10] = child;
                break;
            }
            case 185: {
                city.slots[1] = child;
                break;
            }
            case 18: {
                attachChild(child, (Node) city.slots[0]);
                attachChild(child, (Node) city.slots[1]);
                break;
            }
            default: {
                city.slots[3] = child;
                break;
            }
        }
    }
    
    // Resolves the locale once: the Force-Locale property first, then the device locale.
    public static short getLocale() {
        // A non-zero locale is cached. 0 means it has not been resolved yet.
        if (CityRules.index != 0) {
            return CityRules.index;
        }
        final Resource resource = new Resource(CityRules.getAppProperty(toBytes("Force-Locale")), 0);
        // 2 is final at once. 1 means the forced value was not recognised, so the device's
        // microedition.locale is tried next.
        if ((CityRules.index = CityRules.parseLocale(resource)) == 2) {
            return CityRules.index;
        }
        if (CityRules.index == 1) {
            String available = "NULL";
            try {
                // The property can be missing or throw. Both cases fall back to the text "NULL" so
                // that parsing always gets input.
                available = System.getProperty("microedition.locale");
            }
            catch (Exception ex) {}
            if (available == null) {
                available = "NULL";
            }
            CityRules.index = CityRules.parseLocale(toBytes(available));
        }
        CityRules.index = normalizeLocale(CityRules.index);
        if (CityRules.index == 1) {
            // If the forced value starts with "auto-", the part after that prefix is parsed
            // instead.
            final Resource prefix = sliceBytes(0, 5, resource);
            if (CityRules.textEquals(toBytes("auto-"), prefix)) {
                CityRules.index = normalizeLocale(CityRules.parseLocale(sliceBytes(5, -1, resource)));
            }
        }
        // An unresolved value defaults to 2, so the cache is never left at 1.
        if (CityRules.index == 1) {
            CityRules.index = 2;
        }
        return CityRules.index;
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
    
    public static void resizeArray(final int size, final Node city) {
        city.counters[0] = size;
        final Node[] arr = new Node[city.counters[0]];
        // Copies min(new size, ints[1]) entries, so both shrinking and growing keep the entries at
        // the front.
        for (int i = 0; i < ((city.counters[0] < city.counters[1]) ? city.counters[0] : city.counters[1]); ++i) {
            arr[i] = ((Node[]) city.slots[4])[i];
        }
        city.slots[4] = arr;
    }


    public static void updateSlots(int slot, Node node) {
        // Each slot uses three consecutive entries starting at 4; findIndex falls back to 0, so an
        // unmatched slot reuses the first group.
        int n2 = 4 + 3 * CityRules.findIndex(slot, node);
        CityRules.setText((Resource)CityRules.getEntry(n2, (Node)node.slots[4]), (Node)node.slots[6]);
        int n3 = n2 + 1;
        // Kind 6 takes its second source from the third entry of the group instead of the second.
        if (node.kind == 6) {
            n3 = n2 + 2;
        }
        CityRules.setText((Resource)CityRules.getEntry(n3, (Node)node.slots[4]), (Node)node.slots[5]);
    }

    public static int computeRate(Viewport viewport) {
        int n2 = viewport.type;
        if (n2 != 2) {
            if (n2 == 0) {
                return 116;
            }
            return 142;
        }
        if (viewport.target == null) {
            return 142;
        }
        // Mode 2 with a source uses the source's value; mode 0 gives 116 and all others 142.
        return CityRules.getSourceValue(viewport.target);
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
        ListNode listNode2 = null;
        ListNode listNode = (ListNode)node.slots[0];
        // Sort key is twice (col + row - category); entries with an equal key keep insertion order
        // because the scan only stops on a strictly larger key.
        int n2 = 2 * (cell.x + cell.y - CityRules.getSize(cell));
        // stop at the first entry whose sort key is larger than the new one
        for (; listNode != null; listNode = listNode.next) {
            Cell cell2 = listNode.cell;
            if (n2 < 2 * (cell2.x + cell2.y - CityRules.getSize(cell2))) break;
            listNode2 = listNode;
        }
        ListNode listNode3 = new ListNode(cell, listNode);
        // No predecessor means the new entry belongs at the head, including when the list was
        // empty.
        if (listNode2 == null) {
            node.slots[0] = listNode3;
            return;
        }
        listNode2.next = listNode3;
    }

    public static void refreshView(Node node, Node node2) {
        CityRules.setActive(false, node2);
        CityRules.setPosition(CityRules.getRectWidth((Node)node2.slots[8]), CityRules.getHeight((Node)node2.slots[8]), node2);
        CityRules.centerIn((short)0, (short)0, CityRules.getRectWidth(node), CityRules.getHeight(node), node2);
        CityRules.setContainer(node2, (Node)node2.slots[8]);
        CityRules.setContainer(node, node2);
        for (int i = 0; i < node2.counters[0]; ++i) {
            ((Node[])node2.slots[6])[i].execute();
        }
    }

    public static int getOpcodeValue(Item item) {
        switch (item.kind) {
            case 13: {
                return CityRules.storeAt(CityRules.getActiveSession());
            }
            case 28: {
                return CityRules.storeAt(CityRules.getActiveSlot());
            }
            case 0: {
                return CityRules.getCode(CityRules.getActiveSession());
            }
            case 19: {
                return CityRules.getCode(CityRules.getActiveSlot());
            }
            case 11: 
            case 29: 
            case 27: 
            case 1: 
            case 2: 
            case 3: 
            case 7: 
                {
                    return CityRules.classifyTarget(CityRules.resolveOwner());
                }
            case 30: {
                return CityRules.containsByte(27, CityRules.resolveOwner());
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
        byte by = CityRules.readByte(node);
        // Arithmetic shift, so a first byte with its top bit set yields a negative start value
        // before any continuation bits are merged.
        int n2 = by >> 1;
        // variable-length value: the low bit of each byte flags a following byte
        if ((by & 1) != 0) {
            byte by2 = CityRules.readByte(node);
            // The second byte supplies bits 7 and up while the first byte keeps bits 0-6; example:
            // bytes 0x05 then 0x04 give 2 from the first and 0x04<<6 = 0x100, so 0x102.
            n2 = by2 << 6 & ~0x7F | n2 & 0x7F;
            if ((by2 & 1) != 0) {
                // A third byte is read only when the second byte's low bit is set; its bits land
                // from bit 14 upward, and the result is truncated to a short on return.
                n2 = CityRules.readByte(node) << 13 & ~0x3FFF | n2 & 0x3FFF;
            }
        }
        return (short)n2;
    }

    public static void linkNode(Node node, Node node2) {
        // An empty list makes the node both head and tail; otherwise the node points back to the
        // previous tail and becomes the new tail.
        if ((Node)node2.slots[0] == null) {
            node2.slots[0] = node;
            node2.slots[1] = node;
        } else {
            node.slots[0] = (Node)node2.slots[1];
            node2.slots[1] = node;
        }
        // The count is incremented in both branches.
        node2.counters[0] = node2.counters[0] + 1;
    }

    public static void initNodeArrays(boolean bl, Node node) {
        node.slots[1] = null;
        node.slots[4] = null;
        node.slots[0] = null;
        node.slots[3] = null;
        node.slots[1] = new Node[2];
        node.slots[4] = new Node[2];
        node.slots[0] = new Node[2];
        node.slots[3] = new Node[2];
        node.flag = (short)(bl ? 1 : 0);
    }

    public static void resetSlots(Node node) {
        Node node2 = (Node)((Node)CityRules.getRoot().slots[10]).slots[9];
        CityRules.refreshSource(node2);
        CityRules.getStats(node2);
        CityRules.setOwner(null, node2);
        CityRules.setPrev(null, node2);
        CityRules.clearNodes((Node[])node.slots[1], 4, node);
    }

    public static boolean isAffordable(byte by, Node node) {
        // An active flag 20 makes every cost affordable.
        if (((Flag[])((Node)CityRules.getRoot().slots[10]).slots[10])[20].active) {
            return true;
        }
        if (CityRules.getCost(by, (Node)node.slots[0]) > CityRules.getCurrentLimit(CityRules.getCurrentView())) {
            return false;
        }
        return true;
    }

    public static void refreshTarget(Node node) {
        CityRules.refreshLinks(node);
        if (!CityRules.isActivated((Node)((Node)CityRules.getRoot().slots[10]).slots[13])) {
            int n2 = CityRules.findIndexOf((Node)node.slots[8], -20);
            if (n2 >= 0) {
                CityRules.removeChildAt((Node)node.slots[8], n2);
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
        boolean bl = CityRules.allFlagsSetForGroup(CityRules.getParentWidth(node), node);
        switch (CityRules.getParentWidth(node)) {
            case 0: 
            case 1: 
            case 2: {
                if (bl) {
                    node.counters[0] = 1;
                    return;
                }
                node.counters[0] = 0;
                return;
            }
            case 3: 
            case 4: 
            case 5: {
                if (bl) {
                    node.counters[0] = 2;
                    return;
                }
                node.counters[0] = 1;
                return;
            }
            case 6: 
            case 7: 
            case 8: {
                if (bl) {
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
        if (CityRules.isBusy(node)) {
            return false;
        }
        if (CityRules.isSix(CityRules.resolveOwner())) {
            return false;
        }
        if (CityRules.mapFaceIndex((Item)CityRules.getCalendar(CityRules.player()).slots[3]) != 0) {
            return false;
        }
        if (!CityRules.isOrphan(CityRules.getCalendar(CityRules.player()))) {
            return false;
        }
        return true;
    }

    public static void fillRegion(int n2, int n3, int n4, boolean bl, Node node) {
        int n5 = n2 - n4 + 1;
        int n6 = n3 - n4 + 1;
        // The square has side n4 and ends at (n2, n3): with n4 = 3 and corner (10, 5) it covers
        // columns 8..10 and rows 3..5.
        for (n3 = n6; n3 <= n6 + n4 - 1; ++n3) {
            for (n2 = n5; n2 <= n5 + n4 - 1; ++n2) {
                // The bitmap is indexed as x + y * 141, so rows are 141 cells wide.
                CityRules.setBit(n2 + n3 * 141, bl, (int[])node.slots[3]);
            }
        }
        // Marks the region as changed after the fill.
        node.flag = 1;
    }

    public static Cell createEntry(byte by, int n2, int n3, boolean bl, Node node) {
        Cell cell = new Cell((Node)node.slots[1], by, n2, n3, 2);
        if (bl) {
            Node node2 = (Node)node.slots[2];
            if (node2.kind != 42) {
                CityRules.drawSprite(cell, node2);
            } else {
                CityRules.addToBucket(cell, node2);
            }
        }
        CityRules.updateArea(cell, true, node);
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
        CityRules.decrementCounter();
        if (s != 0) {
            return true;
        }
        return false;
    }

    public static void initChildren(int n2, int n3, Node node) {
        node.slots[2] = new Node[16];
        node.counters[2] = n3;
        node.counters[5] = 0;
        node.slots[6] = new Node(19);
        node.slots[5] = new Node(19);
        node.counters[1] = n2;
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

    public static short getTimerValue(Node node) {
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
        Node node2 = (Node)node.slots[1];
        // Only moves the node when the list has more than one entry; bounds are recomputed either
        // way.
        if ((Node)node2.slots[2] != (Node)node2.slots[3]) {
            CityRules.unlinkNode(node, node2);
            node.slots[0] = (Node)node2.slots[3];
            node2.slots[3] = node;
        }
        CityRules.computeBounds(node);
    }

    public static void adjustStat(byte by, int n2, Node node) {
        // Same delegation as adjustValue: only a type 155 node stores the change.
        if (node.kind != 155) {
            CityRules.adjustStat(by, n2, CityRules.getParentNode(node));
            return;
        }
        Node node2 = (Node)node.slots[3];
        CityRules.setValueAt(by, ((int[][])node2.slots[3])[by][0] + n2, node2);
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
        CityRules.resetIfNot176(((Node[])node.slots[4])[0]);
        if ((Node)node.slots[5] != null) {
            CityRules.pushFront(((Node[])node.slots[3])[0]);
            CityRules.resetIfNot176(((Node[])node.slots[3])[0]);
        }
    }

    public static int getCostForOpcode(Item item) {
        switch (item.kind) {
            case 13: {
                return CityRules.resolveNode(CityRules.getActiveSession());
            }
            case 28: {
                return CityRules.resolveNode(CityRules.getActiveSlot());
            }
            case 19: {
                return CityRules.resolveNode(CityRules.getActiveSlot());
            }
            case 0: {
                return CityRules.resolveNode(CityRules.getActiveSession());
            }
            case 11: 
            case 29: 
            case 30: 
            case 1: 
            case 2: 
            case 3: 
            case 7: {
                return CityRules.computeOwnerCost(CityRules.resolveOwner());
            }
            case 27: {
                return CityRules.computeOwnerCost((Node)CityRules.getCalendar(CityRules.player()).slots[0]);
            }
        }
        // Unlisted opcodes return 225.
        return 225;
    }

    public static void attachChild2(Node node, Node node2) {
        switch (node2.kind) {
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
                ((Node[])node2.slots[6])[node2.counters[0]++] = node;
                return;
            }
        }
        ((Node[])node2.slots[2])[node2.counters[0]++] = node;
    }

    private static void readHeader(Node node, Node node2) {
        CityRules.readBaseFields(node, node2);
        node2.slots[2] = (Surface)CityRules.readObject((byte)-21, true, false, node);
        byte by = CityRules.readByte(node);
        // Bit 0 and bit 1 of the flag byte are stored as 0/1 shorts used by loadSprite.
        node2.states[3] = (short)((by & 1) != 0 ? 1 : 0);
        node2.states[4] = (short)((by & 2) != 0 ? 1 : 0);
    }

    public static boolean overlapsRect(Surface table, int n2, Node node, int n3, int n4) {
        int n5 = n3 + CityRules.getTileX(n2, table);
        int n6 = n4 + CityRules.getTileY(n2, table);
        // Each rect uses 8 ints; offsets 2 and 3 hold width and height, so the far edges are
        // inclusive.
        int n7 = n5 + table.frames[(n2 << 3) + 2] - 1;
        int n8 = n6 + table.frames[(n2 << 3) + 3] - 1;
        // Inclusive bounds on both sides: rectangles that only share an edge still count as
        // overlapping.
        if (n5 <= CityRules.getRight(node) && n6 <= CityRules.getBottom(node) && n7 >= CityRules.getX(node) && n8 >= CityRules.getY(node)) {
            return true;
        }
        return false;
    }

    public static void checkTrigger(Node node) {
        if (node.kind != 50) {
            return;
        }
        CityRules.setRemaining(-46, (Action)((Node)node.slots[10]).slots[11]);
        CityRules.setTarget((Node[])((Node)CityRules.getRoot().slots[10]).slots[3]);
    }

    public static int computeScore(Node node) {
        // Score starts at 300 minus the count and then drops by 3 minus the second count.
        int n2 = 300 - CityRules.getCount(node);
        CityRules.attachView((Condition)node.slots[4], node, (Node)node.slots[0]);
        return n2 - (3 - CityRules.getCount((Node)node.slots[0], node));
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
        boolean bl = true;
        for (int i = 0; i < node.counters[0]; ++i) {
            // Every child is checked even after one fails; the result is true only if all are
            // ready, and true when there are none.
            bl = CityRules.isReady(((Node[])node.slots[2])[i]) && bl;
        }
        return bl;
    }

    public static void storeSlot(byte by, Node node) {
        if (node.kind != 110) {
            int n2 = CityRules.classifyTarget(CityRules.getParentNode(CityRules.player()));
            int n3 = CityRules.offsetFor(n2, by);
            int n4 = CityRules.getMappedValue(n2, by);
            ((Node[])node.slots[24])[n3] = CityRules.lookupSlot(n4);
            return;
        }
        int n5 = CityRules.classifyTarget((Node)node.slots[6]);
        int n6 = CityRules.offsetFor(n5, by);
        int n7 = CityRules.getMappedValue(n5, by);
        ((Node[])node.slots[5])[n6] = CityRules.lookupSlot(n7);
    }

    public static int getMaskForOpcode(Item item) {
        switch (item.kind) {
            case 13: {
                return CityRules.resolveNode(CityRules.getActiveSession());
            }
            case 28: {
                return CityRules.resolveNode(CityRules.getActiveSlot());
            }
            case 19: {
                return CityRules.resolveNode(CityRules.getActiveSlot());
            }
            case 0: {
                return CityRules.resolveNode(CityRules.getActiveSession());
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
                int n2 = CityRules.classifyTarget(CityRules.getParentNode(CityRules.player()));
                return n2 == 0 ? -2140078060 : (n2 == 2 ? -2139750378 : -2139914219);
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

    public static void stepCounter(boolean bl, Node node) {
        short s = CityRules.getTimerValue(node);
        // Only the remainder modulo 13 is applied; when the flag is set and the timer exceeds 13 a
        // further 13 is added, so a timer of 27 gives 1 + 13 = 14.
        int n2 = s % 13;
        // A multiple of 13, including zero, applies no step.
        if (n2 != 0) {
            CityRules.moveSprite(0, n2 + (bl && s > 13 ? 13 : 0), node);
        }
    }

    public static Node applyFilter(byte by, byte by2, Node node) {
        Condition condition = (Condition)node.slots[8];
        condition.group = by;
        condition.kind = by2;
        CityRules.attachView((Condition)node.slots[8], node, (Node)node.slots[0]);
        return (Node)node.slots[0];
    }

    private static void readChild(Node node, Node node2) {
        Node node3;
        node2.slots[0] = node3 = (Node)CityRules.readObject((byte)-1, true, false, node);
        int n2 = CityRules.readInt(node);
        node2.counters[0] = n2;
        CityRules.findMatching(CityRules.readBoolean(node), node2);
    }

    public static int popIndex(int n2, IndexPool pool) {
        int n3 = pool.items[n2];
        // Unordered removal: the last item fills the gap and the old last position is set to -1;
        // the pool must not be empty.
        pool.items[n2] = pool.items[pool.size - 1];
        pool.items[pool.size - 1] = -1;
        --pool.size;
        return n3;
    }

    private static void computeMetrics(Group group) {
        short s = group.building.x;
        short s2 = group.building.y;
        // Isometric projection: x = 8*tileX - 4*tileY and y = 2*tileX + 8*tileY plus offsets; tile
        // (2, 1) gives x 12 and y 12 before offsets.
        int n2 = s * 8 - s2 * 4 + CityRules.getPenalty(group);
        // Current, draw and last positions start equal so the first frame has no movement.
        group.screenX = n2;
        group.drawX = n2;
        group.lastX = n2;
        int n3 = s * 2 + s2 * 8 + CityRules.getPenaltyY(group);
        group.screenY = n3;
        group.drawY = n3;
        group.lastY = n3;
    }

    public static byte getTileByte(Node node) {
        byte[] byArray = (byte[])((Node)node.slots[0]).slots[0];
        int n2 = ((int[])node.slots[8])[(byte)node.states[2]];
        return byArray[n2];
    }

    // linear congruential generator; the flag selects the 15-bit variant
    public static int nextRandom(boolean bl) {
        int n2 = currentNode.counters[0];
        int n3;
        if (!bl) {
            int[] state = currentNode.counters;
            // Long arithmetic keeps the full 64-bit product; the result is the high word with the
            // sign bit cleared, so it is never negative.
            long l = n2 * 214013L + 2531011L;
            n3 = (int)(l >> 32) & Integer.MAX_VALUE;
            // Only the low 32 bits are stored back as the next state, so both variants advance the
            // same int state.
            state[0] = (int)l;
        } else {
            // Int arithmetic wraps silently; bits 16-30 of the new state give a value in 0..32767.
            int n4 = n2 * 214013 + 2531011;
            n3 = n4 >> 16 & 0x7FFF;
            currentNode.counters[0] = n4;
        }
        return n3;
    }

    public static byte findBestDirection(Node node) {
        Node node2 = CityRules.getParentNode(CityRules.player());
        int n2 = 0;
        byte[] byArray = new byte[12];
        byte by = 6;
        for (int i = 0; i < 12; ++i) {
            byte by2 = CityRules.getDistance((byte)i, node2);
            // Distances of 6 or more are ignored, and direction 11 is skipped once a candidate at
            // distance 2 or less has been found.
            if (by2 >= 6 || by2 > by || i == 11 && by <= 2) continue;
            // A strictly shorter distance discards all earlier candidates so only the nearest
            // directions remain tied.
            if (by2 < by) {
                for (int j = 0; j < byArray.length; ++j) {
                    byArray[j] = -1;
                }
                n2 = 0;
                by = by2;
            }
            byArray[n2++] = (byte)i;
        }
        byte by3 = -1;
        // Returns -1 when no direction qualifies; otherwise picks one of the tied nearest
        // directions at random, with both range ends included.
        if (n2 > 0) {
            by3 = byArray[CityRules.randomRange((short)0, (short)(n2 - 1))];
        }
        return by3;
    }

    public static void refreshCounter(byte by, boolean bl, Node node) {
        if (bl) {
            CityRules.loadSprite(CityRules.getCost(by, CityRules.getStats(CityRules.player())) - CityRules.getCategoryWidth(CityRules.getCurrentView()) - 1, CityRules.getChild(0, (Node)node.slots[36]));
        }
        CityRules.setActive(bl, (Node)node.slots[36]);
    }

    public static void unlinkNode(Node node, Node node2) {
        Node node3 = (Node)node.slots[0];
        Node node4 = CityRules.getNeighbor(node, node2);
        // With no previous node the removed node was the head, so its neighbour becomes the head;
        // with no neighbour the previous node becomes the tail.
        if (node3 == null) {
            node2.slots[2] = node4;
        }
        if (node4 != null) {
            node4.slots[0] = node3;
        } else {
            node2.slots[3] = node3;
        }
        node.slots[0] = null;
        CityRules.computeBounds(node);
    }

    public static void loadSprite(int n2, Node node) {
        Surface surface = (Surface)node.slots[3];
        if (surface != null) {
            // Frame index wraps to the frame count; a negative input stays negative after the
            // remainder.
            n2 %= surface.frameCount();
            node.counters[0] = n2;
            short n3 = surface.getFrameX(n2);
            short n4 = surface.getFrameY(n2);
            // The flags read from the header keep the existing x or y instead of the frame's own
            // coordinate.
            if (node.states[3] != 0) {
                n3 = CityRules.getRectWidth(node);
            }
            if (node.states[4] != 0) {
                n4 = CityRules.getHeight(node);
            }
            CityRules.setPosition(n3, n4, node);
        }
    }

    public static void fillArea(int n2, int n3, Node node) {
        if (node.kind != 108) {
            CityRules.placeAt(n2, n3, CityRules.getPalette((Node)node.slots[1]));
            return;
        }
        CityRules.placeAt(n2, n3, CityRules.getPalette((Node)node.slots[4]));
    }

    public static void setFlag(byte by, Viewport viewport) {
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

    public static boolean hasEnoughSpace(Node node, int n2) {
        int n3 = CityRules.getHeight(node) - 18;
        int n4 = node.counters[1];
        // Height of n4 rows plus n4 - 1 gaps is compared against the height minus an 18-pixel
        // margin; true means the rows do not fit.
        if ((n4 - 1) * n2 + n4 * CityRules.getHeight(CityRules.getItemAt(0, node)) > n3) {
            return true;
        }
        return false;
    }

    public static int getMode(Node node) {
        int n2 = 0;
        int n3 = CityRules.getCategoryWidth(node);
        switch (CityRules.classifyTarget(CityRules.getParentNode(CityRules.player()))) {
            case 0: {
                n2 = n3 == 0 ? 0 : (n3 == 3 ? 1 : 2);
                break;
            }
            case 1: {
                n2 = n3 == 0 ? 0 : (n3 == 3 ? 1 : 2);
                break;
            }
            case 2: {
                n2 = n3 == 0 ? 0 : (n3 == 3 ? 1 : 2);
                break;
            }
        }
        return n2;
    }

    public static int findIndex(int n2, Node node) {
        for (int i = 0; i < 5; ++i) {
            if (n2 != CityRules.mapCode((byte)CityRules.getItemAt(i, (Node)node.slots[8]).states[10])) continue;
            return i;
        }
        // Returns 0 instead of -1 when nothing matches, so callers cannot tell a miss from a match
        // at the first position.
        return 0;
    }

    private static Node selectChild(byte by, Node node) {
        ((Condition)node.slots[7]).kind = by;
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
        short s = group.building.targetX;
        short s2 = group.building.targetY;
        group.screenX = s * 8 - s2 * 4 + CityRules.getPenalty(group);
        group.screenY = s * 2 + s2 * 8 + CityRules.getPenaltyY(group);
    }

    public static void applyOffset(Node node) {
        int n2 = CityRules.measureText((Resource)node.slots[2], (Config)node.slots[3]);
        CityRules.setPosition((short)n2, CityRules.getHeight(node), node);
    }

    public static void adjustValue(byte by, int n2, Node node) {
        // Non-155 nodes pass the change on to their active slot, recursing until a type 155 node
        // is reached.
        if (node.kind != 155) {
            CityRules.adjustValue(by, n2, CityRules.getParentNode(node));
            return;
        }
        int n3 = n2 + ((int[])node.slots[10])[by];
        // Values are clamped to -100..100 after adding the change.
        if (n3 < -100) {
            n3 = -100;
        } else if (n3 > 100) {
            n3 = 100;
        }
        ((int[])node.slots[10])[by] = n3;
    }

    public static int findIndexOf(Node node, int n2) {
        int n3 = node.counters[1];
        for (int i = 0; i < n3; ++i) {
            if ((byte)CityRules.getItemAt(i, node).states[10] != n2) continue;
            return i;
        }
        // -1 signals no match; refreshTarget only removes a child when the result is non-negative.
        return -1;
    }

    private static boolean allChildrenValid(Node node) {
        for (int i = 0; i < node.counters[0]; ++i) {
            if (CityRules.isPure(((Node[])node.slots[6])[i])) continue;
            return false;
        }
        // All children must be valid and the node in slot 7 must be present and valid.
        if ((Node)node.slots[7] != null && CityRules.isPure((Node)node.slots[7])) {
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

    public static int accumulateCost(byte by, Node node) {
        int n2 = 0;
        Node node2 = CityRules.selectChild(by, node);
        while (CityRules.hasMore(node2)) {
            Cell cell = CityRules.nextItem(node2);
            // Each member adds its level delta minus what it already cost.
            n2 += CityRules.getBonus(cell.type, cell.level) - cell.cost;
        }
        return n2;
    }

    public static int countMatches(Node node) {
        int n2 = 0;
        if (CityRules.isNotMarker(node)) {
            Resource resource = CityRules.getAction(CityRules.getCity());
            int n3 = CityRules.getTextHeight(node);
            int n4 = CityRules.getCapacity(node);
            for (int i = 0; i < n4; ++i) {
                int n5 = CityRules.indexOf(n3, resource);
                // Stops at the first value not found, returning the matches removed so far.
                if (n5 < 0) {
                    return n2;
                }
                ++n2;
                CityRules.removeChildAt(n5, resource);
            }
        }
        return n2;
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
        // entity.ints[0] is the number of used slots in the refs[2] array.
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
                // These types pass straight through to refs[1] without applying themselves. A null
                // link ends the walk.
                if ((Node) node.slots[1] != null) {
                    applyRecursive(target, (Node) node.slots[1]);
                }
                return;
            case 49:
            case 99:
            case 143:
                CityRules.apply(target, node);
                // These types apply themselves and then recurse into refs[5], which must be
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
            // On disable, the target's refs[5] subtree is released and the slot is cleared so it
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
        // Type 42 is the leaf that iterates its buildings. Type 155 descends through refs[2], and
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
            return CityRules.getId(getChild(0, (Node) entity.slots[5]));
        }
        return entity.states[0];
    }

    public static void setToggle(boolean on, Node entity) {
        // Acts only when shorts[7] is nonzero and the requested state differs from the stored one
        // in shorts[8], so repeated calls fire no duplicate events.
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
        if (CityRules.isFull(entity)) {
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
            // 0 unless isFull already returned 100.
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
        if (entity.kind != 24) {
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

    private static short drawFrame(Surface sheet, Surface target, int frame, short x, short y, boolean alignRight, Node entity) {
        short drawX = x;
        short[] frames = sheet.frames;
        // Each frame takes 8 shorts in sheet.frames. Index 4 is the gap, 6 the width and 7 the
        // height passed to draw.
        int base = frame << 3;
        short width = frames[base + 6];
        short gap = frames[base + 4];
        if (alignRight) {
            drawX = (short) (x - gap);
        }
        sheet.draw(frame, target, drawX, y, width, frames[base + 7], false, false);
        // Returns the x just past this frame plus its gap, so successive calls lay frames out left
        // to right.
        return (short) (drawX + width + gap);
    }

    private static void placeAt(int x, int y, int kind, Node entity) {
        removeMatching(x, y, entity);
        place(x, y, kind, true, (Node) entity.slots[4]);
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
        int indexOf = ((Vector) list.slots[0]).indexOf(item);
        if (indexOf >= 0) {
            ((Vector) list.slots[0]).setElementAt(null, indexOf);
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
        if (indexOfState(value, entity) != -1) {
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
        // Action 2 always counts as handled, cancelling refs[1] only when value is nonzero. Other
        // actions go to Logic.handle.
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
        // Kind 0 has no size (-1), and kind 2 takes its footprint from Logic. Other kinds map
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

    public static int writeBytes(Node entity, int length, byte[] buffer, int offset) {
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
        if (flags.count != 0) {
            return testFlag(flag, flags);
        }
        return testFlag(flag, flags);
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
        // The settings entity lives in root.refs[3], so root must be set before the first call.
        if ((Node) currentNode.slots[3] == null) {
            Node holder = currentNode;
            Node settings = new Node(189);
            holder.slots[3] = settings;
        }
        return (Node) currentNode.slots[3];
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
            return CityRules.getText(27, entity);
        }
        return CityRules.getText(26, entity);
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

    public static void moveToward(Node source, boolean flag, Node target) {
        short[] position = new short[2];
        CityRules.computeOffset(position, source, flag, target);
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
        // The slot array is always rebuilt at 16 entries whatever the capacity, and shorts[4] = -1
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
        // Entries 0-4 are filled with 201 and 5-9 with -1, so refs[2] needs at least 10 ints.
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
        if (entity.kind != 23) {
            setVisible(visible, (Node) entity.slots[1]);
            return;
        }
        CityRules.setEnabled(visible, ((Node[]) entity.slots[2])[1]);
    }

    public static void createAt(int x, int y, Node entity) {
        initChildren(x, y, entity);
        entity.active = 1;
        Node child = new Node(entity, 1);
        entity.slots[9] = child;
        attachChild2((Node) entity.slots[9], entity);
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
        if (isShown((Node) entity.slots[0])) {
            CityRules.setEnabled(false, (Node) entity.slots[0]);
            CityRules.show((Node) entity.slots[1]);
        }
    }

    public static short getCurrentValue() {
        return getNodeValue((Node) ((Node) CityRules.getRoot().slots[10]).slots[8]);
    }

    public static byte evaluate(boolean flag, Node entity) {
        Cell footprint = getCurrentFootprint();
        return CityRules.evaluate(shapeCode(footprint), CityRules.getRotation(footprint), flag, (Node) entity.slots[1]);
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
        attachView((Condition) entity.slots[3], entity, (Node) entity.slots[0]);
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

    public static Cell getFootprint(Node entity) {
        if (entity.kind != 71) {
            return (Cell) entity.slots[13];
        }
        return (Cell) entity.slots[0];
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
        if (CityRules.isInBounds(x, y) && (CityRules.isSingle(footprint) || CityRules.isInBounds(x - CityRules.getExtent(footprint) + 1, y - CityRules.getExtent(footprint) + 1))) {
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
	CityRules.detach(node);
	Node parent = (Node) CityRules.getChild(-1, (Node) node.slots[4]);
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
	    return createItem(15, board);
	else
	    return createItem(28, board);
    }

    public static void applyCommand(byte b,
	    Command command)
    {
	CityRules.setDirection(b, (Node) (CityRules.getActiveRoot().slots[6]));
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
	int rv;
	if (index < 0)
	{
	    if (table[5] != 0)
		rv = count - 1;
	    else
		rv = 0;
	    index = rv;
	} else if (index >= count)
	{
	    if (table[5] != 0)
		rv = 0;
	    else
		rv = count - 1;
	    index = rv;
	}
	return index;
    }

    private static short nearestCode(short s1)
    {
	short short1 = 1;
	// An exact match among the first five tileHeights wins at once. Otherwise the last entry whose
	// low 12 bits match is returned, and 1 is returned when none match.
	for (int i = 0; i < 5; i++)
	{
	    if (s1 == levelIds[i])
		return (levelIds[i]);
	    if ((s1 & 0xfff) == (levelIds[i] & 0xfff))
		short1 = levelIds[i];
	}
	return short1;
    }

    public static void selectNext(Node node)
    {
	// Stepping past the last item goes back to 0. The stored index changes only if prepareFrame
	// accepts the new one, so a refused frame keeps the current selection.
	int count = node.counters[5] + 1;
	int total = computeCost(false, node);
	if (count >= total)
	    count = 0;
	if (CityRules.canSelect(count, node))
	    node.counters[5] = count;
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
     * This walks up the parents until it reaches a node of kind 155, then sets flag b in that
     * node's boolean table. The chain must contain such a node.
     */
    private static void markFlag(byte b, Node node)
    {
	if (node.kind != 155)
	    markFlag(b, CityRules.getParentNode(node));
	else
	    ((boolean[]) node.slots[0])[b] = true;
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
	int count = node.counters[5] - 1;
	if (count < 0)
	    count = computeCost(false, node) - 1;
	if (CityRules.canSelect(count, node))
	    node.counters[5] = count;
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

    public static byte filterChar(byte b, boolean flag, Node node)
    {
	// The byte is read as unsigned so that values 128..255 match the cases below. Line breaks and
	// the other listed control codes become 0. 160 and 30 become a space (32). 173 becomes '-'
	// (45) only when flag is set, and 0 otherwise.
	int j = b & 0xff;
	switch (j)
	{
	case 10: // '\n'
	case 13: // '\r'
	case 29:
	case 31: // '\037'
	case 255: 
	    b = 0;
	    break;

	case 160: 
	case 30: // '\036'
	    b = 32;
	    break;

	case 173: 
	    if (flag)
	    {
		b = 45;
		break;
	    }
	    b = 0;
	    break;
	}
	return b;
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

	CityRules.decrementCounter();
	return;
    }

    public static void setPosition(short s1, short s2, Node node)
    {
	// Bounds are computed both before and after the move, so the old and the new area are both
	// covered.
	computeBounds(node);
	node.states[0] = s1;
	node.states[1] = s2;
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
	    Node node, boolean flag, Cell cell)
    {
	cell.y = (short) CityRules.readByte(node);
	cell.x = (short) CityRules.readByte(node);
	cell.value = CityRules.readByte(node);
	if (flag)
	{
	    cell.count = CityRules.readByte(node);
	    cell.slot = CityRules.readByte(node);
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

    public static Resource duplicate(Resource resource,
	    Resource resource1)
    {
	byte buffer[] = resource.bytes;
	Resource resource2 = new Resource(resource1.bytes, 0);
	CityRules.copyBytes(buffer, resource2);
	return resource2;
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
	int previousLength = size * 3;
	if (currentLength <= previousLength)
	    currentLength = previousLength;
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
		CityRules.paintClipped(surface, child);

	return;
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
	    setSlot((byte) 0, viewport);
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
	return (byte) CityRules.scaleValue(
		cell.value, 18, cell.index);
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
	int j = bit >> 5;
	int k = bit & 0x1f;
	if (flag)
	    bits[j] |= (1 << k);
	else
	    bits[j] &= ~(1 << k);
	return;
    }

    public static void initPanel(Node node)
    {
	CityRules.activate(node);
	node.states[4] = -1;
	Node node1 = new Node(130);
	node.slots[5] = node1;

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

    public static void attachEffect(byte b,
	    Cell cell, Node node)
    {
	Command command = new Command(node, b, cell, 0);
	node.slots[13] = command;
	CityRules.addItem((Command) node.slots[13], node);
	return;
    }

    public static void openWindow(Node node)
    {
	bindChild(node);
	new Node((Node) CityRules.getBoundsNode(node).slots[5], 122);
	return;
    }

    private static boolean hasChild(Node node)
    {
	if ((Node) node.slots[5] != null
		&& isPure((Node) node.slots[5]))
	    return true;
	else
	    return false;
    }

    public static boolean hasFlagA(byte b,
	    Node node)
    {
	if (!matchesCode(b, (byte) 2, node)
		&& !matchesCode(b, (byte) 5, node))
	    return false;
	else
	    return true;
    }

    public static boolean hasFlagB(byte b,
	    Node node)
    {
	if (!matchesCode(b, (byte) 1, node)
		&& !matchesCode(b, (byte) 4, node))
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

    public static boolean hasChildAt(Group g)
    {
	if ((Surface) g.node.slots[3] != null)
	    return true;
	else
	    return false;
    }

    public static int lowerBound(Resource resource, int i)
    {
		int j;
		// This has no bound check. values must hold an element >= i, or the scan runs off the end
		// of the array.
		for (j = 0; resource.values[j] < i; j++)
		;
	return j;
    }

    public static Node getCurrentTop()
    {
	return (Node) CityRules.getStack(CityRules.getActiveRoot()).slots[2];
    }

    public static Node getCurrentView()
    {
	return (Node) CityRules.getParentNode(CityRules.getActiveRoot()).slots[6];
    }

    public static boolean hasAttr(int i, int j, Node node)
    {
	if ((getCell(i, j, node) & 0x2000) != 0)
	    return true;
	else
	    return false;
    }

    public static boolean isSet(int i, int j, Node node)
    {
	// The grid is stored row by row, 141 cells wide, so cell (i, j) is at i + 141 * j. For
	// example, (3, 2) is at 285. Nothing checks i against the width.
	return isBitSet(i + 141 * j, (int[]) node.slots[3]);
    }

    public static void initSprite(Node node)
    {
	CityRules.activate(node);
	node.states[4] = -1;
	node.states[8] = 1;
	return;
    }

    public static short getCell(int i, int j, Node node)
    {
	// The cell word uses its top bits as flags: 0x8000 is tested by isFlagged, 0x4000 by
	// isCellMarked and 0x2000 by hasAttr.
	return ((short[]) node.slots[4])[i + 141 * j];
    }

    public static boolean isFlagged(int i, int j, Node node)
    {
	if ((getCell(i, j, node) & 0x8000) != 0)
	    return true;
	else
	    return false;
    }

    public static boolean isCellMarked(int i, int j, Node node)
    {
	if ((getCell(i, j, node) & 0x4000) != 0)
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
	int j;
	if (5 <= CityRules.rateOf(cell.value, cell.index))
	    j = 1;
	else
	    j = 0;
	return (byte) j;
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
	return CityRules.blockOf(CityRules.getFirstChild(CityRules.getActiveRoot())).board;
    }

    private static boolean isValid(Block block)
    {
	if (block.parent != null
		&& isPure(block.parent)
		&& (block.link == null || hasChildAt(block.link)))
	    return true;
	else
	    return false;
    }

    private static void addDelta(short s, short s1, Surface surface)
    {
	surface.offsetX += s;
	surface.offsetY += s1;
	return;
    }

    private static int findIndex(short s1, Node node)
    {
	for (int j = 0; j < 5; j++)
	    if (s1 == ((short[]) node.slots[0])[j])
		return j;

	return -1;
    }

    public static void setText(Resource resource, Node node)
    {
	node.counters[0] = 1;
	node.slots[2] = resource;
	CityRules.buildChildren(node);
	return;
    }

    public static void sendEvent(Surface surface,
	    int frame, int x, int y, Node node)
    {
	((Surface) node.slots[3]).draw(frame, surface, (short) x,
		(short) y, (short) 0, (short) 0, false, false);
	surface.flush();
	return;
    }

    public static void attachViewWith(Node node,
	    Surface table, Node node1)
    {
	CityRules.activate(node1);
	node1.slots[3] = table;
	attachChild(node, node1);
	refreshNode(node1);
	return;
    }

    public static Resource loadResource(Node node, byte id)
    {
	return CityRules.readResource(node, id, 1);
    }

    public static Palette getActivePalette()
    {
	return getPalette((Node) CityRules.getActiveRoot().slots[4]);
    }

    public static void drawIfVisible(Surface target, Surface source,
	    int frame, int x, int y, Node node)
    {
	if (overlapsRect((Surface) source, frame, node, x, y))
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
	return CityRules.getAttribute(attribute, node);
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

    public static void setOffset(short s1, short s2, Node node)
    {
	node.states[5] = s1;
	node.states[6] = s2;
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
	    return cell.value;
	else
	    return cell.value;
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

    public static int getChildValue(byte b, Node node)
    {
	return CityRules.getClampedValue(b, (Node) node.slots[3]);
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

    public static void setSlot(byte zoom, Viewport viewport)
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

    public static int getCodeAttribute(byte b, Node node)
    {
	return CityRules.getAttribute(CityRules.codeOf(b), node);
    }

    public static int getLimit(byte b, Node node)
    {
	return CityRules.scaleValue(b, 6, node);
    }

    public static boolean matchesCode(byte b, byte code, Node node)
    {
	if ((byte) CityRules.scaleValue(b, 0, node) == code)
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
	if (CityRules.getPopulation(node) > CityRules.getCapacity(node))
	    return true;
	else
	    return false;
    }

    public static boolean hasSpecialItem(Node node)
    {
	byte type = getItemType((Item) node.slots[3]);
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

    public static Resource appendBytes(byte b)
    {
	byte bytes[] = new byte[2];
	bytes[0] = b;
	bytes[1] = 0;
	return new Resource(bytes, 0);
    }

    public static short randomRange(short s1, short s2)
    {
	// The result is in [s1, s2] inclusive, provided nextRandom(true) is non-negative. For s1 = 2
	// and s2 = 5 it is 2 + r % 4.
	if (s2 != s1)
	    return (short) (s1 + nextRandom(true)
		    % (s2 - s1 + 1));
	else
	    return s1;
    }

    public static int offsetFor(int type, byte b)
    {
	int j;
	// Each type has its own base subtracted from b: 31 for type 0, 39 for type 1 and 34 for any
	// other type.
	if (type == 0)
	    j = b - 31;
	else if (type == 1)
	    j = b - 39;
	else
	    j = b - 34;
	return j;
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

    public static void setThreshold(byte b, Node node)
    {
	node.states[10] = b;
	return;
    }

    public static boolean hasMask(int mask, Node node)
    {
	if ((node.counters[5] & mask) != 0)
	    return true;
	else
	    return false;
    }

    public static void setPrev(Node node, Node node2)
    {
	node2.slots[6] = node;
	return;
    }

    public static void setOwner(Node node, Node node2)
    {
	node2.slots[4] = node;
	return;
    }

    public static void setSlotTarget(Node node, Node node2)
    {
	node2.slots[7] = node;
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

    public static int extractBits(int i, int mask, int shift)
    {
	// The shift is unsigned, so a mask with the sign bit set still yields a non-negative field.
	return (i & mask) >>> shift;
    }

    public static void setCounter(int x, int y, Node node)
    {
	initChildren(x, y, node);
	node.counters[5] = 2;
	return;
    }

    public static void allocBuffer(Node node)
    {
	node.slots[1] = new int[12];
	return;
    }

    public static int getScore(byte b, Node node)
    {
	// This scales a value out of 200 to a percentage; for example, 150 gives 75.
	return (100 * CityRules.getClampedValue(b, node)) / 200;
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
	return CityRules.isOpenAt(cell.value, cell.index);
    }

    public static boolean isLocked(Cell cell)
    {
	return isAnyValid(cell.value, cell.index);
    }

    public static short[] makePair(short s1, short s2)
    {
	short pair[] = new short[2];
	pair[0] = s1;
	pair[1] = s2;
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
	Resource resource1 = toBytes("MG_CATURI_");
	return CityRules.duplicate(resource, resource1);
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
	Resource resource1 = toBytes("MG_BUYURI_");
	return CityRules.duplicate(resource, resource1);
    }


}
