package app.equalizer.raw;

class ByteUtils {

    /**
     * Returns 0 for null or empty input. Otherwise it returns the low byte of 426 minus the sum of
     * all bytes, each taken as signed.
     */
    static byte checksum(byte[] data) {
        if (data == null || data.length < 1) return 0;
        int sum = 0;
        for (byte b : data) sum += b;
        return (byte) ((426 - sum) & 0xFF);
    }

    /** Applies the mask to a byte widened to int. */
    static int maskByte(byte value, int mask) {
        return value & mask;
    }

    /** Reads a big-endian short from data at pos. */
    static int readShort(byte[] data, int pos) {
        return readBigEndianShort(data, pos);
    }

    /** Reads an unsigned 16-bit value from data at pos in the given byte order. */
    static int readShort(byte[] data, int pos, boolean bigEndian) {
        // Both bytes are masked to 0..255, so the result is unsigned, 0..65535. For example, 0x12
        // then 0x34 read big-endian give 0x1234.
        int hi, lo;
        if (bigEndian) {
            hi = maskByte(data[pos], 0xFF) << 8;
            lo = maskByte(data[pos + 1], 0xFF);
        } else {
            hi = maskByte(data[pos + 1], 0xFF) << 8;
            lo = maskByte(data[pos], 0xFF);
        }
        return hi | lo;
    }

    static void writeShort(byte[] data, int pos, int value) {
        writeShort(data, pos, value, true);
    }

    /** Writes a 16-bit value to data at pos in the given byte order. */
    private static void writeShort(byte[] data, int pos, int value, boolean bigEndian) {
        // Only the low 16 bits of value are stored; higher bits are dropped.
        if (bigEndian) {
            data[pos] = (byte) ((value >> 8) & 0xFF);
            data[pos + 1] = (byte) (value & 0xFF);
        } else {
            data[pos] = (byte) (value & 0xFF);
            data[pos + 1] = (byte) ((value >> 8) & 0xFF);
        }
    }

    /** Reads a big-endian short from data[pos:pos+2]. */
    static int readBigEndianShort(byte[] data, int pos) {
        return readShort(data, pos, true);
    }
}
