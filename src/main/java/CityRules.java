import javax.microedition.lcdui.Image;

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
}
