package app.util;

public class ByteUtil {

    public final static byte toByte(int val) {
        // Keeps the low 8 bits: 300 gives 44 and 255 gives -1.
        return (byte)(val & 0xFF);
    }

    public final static int toUnsignedInt(byte val) {
        // Drops the sign: (byte) -1 gives 255.
        return (val & 0xFF);
    }

    /**
     * The result is an int in [0, 65535] and is never sign-extended: bytes 0xFF, 0xFE give 65534,
     * not -2.
     */
    public static int bytesToShort(byte highByte, byte lowByte) {
        /*
         * java.lang.Byte -> byte primitive type (8 bits)
         * java.lang.Short -> short primitive type (16 bits)
         *
         * java.lang.Byte.SIZE (=8)
         *
         * A signed byte range is:
         *      [–128 … 127]
         * An unsigned byte range is:
         *      [0 … 255]
         *
         * A signed short range is:
         *      [–32768 … 32767]
         * An unsigned short range is:
         *      [0 … 65535]
         */

        // Bár azonnali komplement szerint ábrázolja már jóval korábban
        // azonban teljes javas integer/short/char/byte -> még nem támogatja
        // az "unsigned" típusokat. Ha mégis "kezelni" kell azokat, akkor
        // erre lehet szükség:

        return ((highByte & 0xFF) << Byte.SIZE)
                | (lowByte & 0xFF);
    }

    /**
     * Reads an unsigned value from the given buffer.
     *
     * @param data The source buffer
     * @param offset The byte offset where the read operation starts
     * @param length The number of bytes to read
     * @param isBigEndian The byte order of the data
     *
     * @return The value read or {@link Long#MIN_VALUE} if the buffer
     *         is <code>null</code> or too short
     */
    public final static long readLong(byte[] data,
                                      int offset,
                                      int length,
                                      boolean isBigEndian) {
        // Meant for lengths 1 to 8, and a length of 0 gives 0. With length 8 and the top bit set
        // the result is negative, and 0x8000000000000000 cannot be told apart from the error
        // value.
        if (null == data) return Long.MIN_VALUE;
        if (data.length < (offset + length)) return Long.MIN_VALUE;

        int index = 0;
        long value = 0;
        // Bytes {0x12, 0x34} read as 4660 (0x1234) big-endian and 13330 (0x3412) little-endian.
        if (isBigEndian) {
            for (int i = (length - 1); i > -1; i--) {
                value |= ((long) (data[offset + index++] & 0xFF)) << (i * 8);
            }
        } else /* little-endian */ {
            for (int i = 0; i < length; i++) {
                value |= ((long) (data[offset + i] & 0xFF)) << (i * 8);
            }
        }

        return value;
    }

    /**
     * Writes a value to the given buffer.
     *
     * @param buffer The destination buffer the data will be written to
     * @param offset The byte offset where the write operation starts
     * @param length The number of bytes to write
     * @param isBigEndian The byte order of the data
     * @param value The value to write
     */
    public final static void writeLong(byte[] buffer,
                                       int offset,
                                       int length,
                                       boolean isBigEndian,
                                       long value) {
        if (null == buffer) return;
        // A buffer that is too short returns without writing anything. Only the low length*8 bits
        // are written: 0x1234 with length 2 writes {0x12, 0x34} big-endian.
        if (buffer.length < (offset + length)) return;

        if (isBigEndian) {
            for (int i = (length - 1); i > -1; i--) {
                buffer[offset++] = (byte) ((value >> (i * 8)) & 0xFF);
            }
        } else {
            for (int i = 0; i < length; i++) {
                buffer[offset + i] = (byte) ((value >> (i * 8)) & 0xFF);
            }
        }
    }

    /**
     * Returns the second lowest 8 bits (bit 15 to bit 8) of an
     * <code>int</code>.
     *
     * @param value The input value
     * @return The byte taken from the value
     */
    public final static byte highByte(int value) {
        // 0x1234 gives 0x12, and bits above 15 are discarded.
        return (byte) ((value >> 8) & 0xFF);
    }

    /**
     * Returns the lowest 8 bits (bit 7 to bit 0) of an <code>int</code>.
     *
     * @param value The input value
     * @return The byte taken from the value
     */
    public final static byte lowByte(int value) {
        return (byte) (value & 0xFF);
    }
}
