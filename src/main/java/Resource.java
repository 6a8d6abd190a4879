/**
 * A text buffer or an int table. With mode 0 the text is the 0-terminated byte string in bytes;
 * with any other mode the entries are the first length ints of values. Every constructor ends in
 * that mode code, and the code uses 0 only.
 */
public class Resource
{
    public byte[] bytes;
    public int[] values;
    public byte mode;
    public int length;

    // An empty text, or an empty int table for a non-zero code.
    public Resource(int code)
    {
        mode = (byte) code;
        if (code == 0)
        {
            // Room for 15 characters before CityRules.ensureCapacity has to grow it.
            bytes = new byte[16];
        } else
        {
            values = new int[0];
        }
    }

    // The decimal text of n, with a leading '-' when n is negative. Byte and short arguments
    // widen to this constructor.
    public Resource(int n, int code)
    {
        mode = (byte) code;
        // Widened to long so that negating Integer.MIN_VALUE cannot overflow: 2147483648 fits only
        // in a long.
        long rest = n;
        boolean negative = rest < 0;
        if (negative)
        {
            rest = -rest;
        }
        // At least one digit, so 0 gives "0". For -305: digits 3, size 4, the text "-305" and then
        // the terminator.
        int digits = 1;
        for (long v = rest; v >= 10; v /= 10)
        {
            digits++;
        }
        int size = negative ? digits + 1 : digits;
        // The extra last byte stays 0 and ends the text.
        bytes = new byte[size + 1];
        for (int i = size - 1; i >= size - digits; i--)
        {
            bytes[i] = (byte) ('0' + (int) (rest % 10));
            rest /= 10;
        }
        if (negative)
        {
            bytes[0] = '-';
        }
    }

    // A copy: the text (or the int table) is copied, not shared.
    public Resource(Resource source, int code)
    {
        // The copy takes source's mode; the code argument is not used.
        mode = source.mode;
        length = source.length;
        if (source.bytes != null)
        {
            bytes = new byte[source.bytes.length];
            System.arraycopy(source.bytes, 0, bytes, 0, bytes.length);
        }
        if (source.values != null)
        {
            values = new int[source.values.length];
            System.arraycopy(source.values, 0, values, 0, values.length);
        }
    }

    // A copy of the text in text, up to its first 0 or its end, always 0-terminated. A null
    // array gives an empty text.
    public Resource(byte[] text, int code)
    {
        mode = (byte) code;
        int count = 0;
        if (text != null)
        {
            while (count < text.length && text[count] != 0)
            {
                count++;
            }
        }
        // With a null array count stays 0, so the result is only the terminator.
        bytes = new byte[count + 1];
        if (count > 0)
        {
            System.arraycopy(text, 0, bytes, 0, count);
        }
    }

    // A slice: count bytes of the source text from start, 0-terminated. CityRules.sliceBytes
    // passes a count already cut to the text; here it is only kept inside the array.
    public Resource(Resource source, int start, int count, int code)
    {
        mode = (byte) code;
        byte[] text = source.bytes;
        if (start < 0)
        {
            start = 0;
        }
        // A negative count, a null text or a start at or past the end gives an empty text. Start 3
        // with count 10 on a 5-byte array keeps 2 bytes.
        if (count < 0 || text == null || start >= text.length)
        {
            count = 0;
        } else if (start + count > text.length)
        {
            count = text.length - start;
        }
        bytes = new byte[count + 1];
        if (count > 0)
        {
            System.arraycopy(text, start, bytes, 0, count);
        }
    }
}
