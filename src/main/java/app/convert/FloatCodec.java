/*
 * Converts between floats and their four-byte form, least significant byte first, in both
 * directions.
 */
package app.convert;

/**
 * 32-bit IEEE floats, little-endian, as the 152x frames carry them.
 */
public final class FloatCodec {

    public static byte[] encodeFloats(float[] values) {
        byte[] out = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            int bits = Float.floatToIntBits(values[i]);
            for (int k = 0; k < 4; k++) {
                // Shifting by 8·k and casting keeps byte k. For example, 1.0f has bits 0x3F800000
                // and is written as 00 00 80 3F.
                out[i * 4 + k] = (byte) (bits >> (8 * k));
            }
        }
        return out;
    }

    public static byte[] encodeDoubles(double[] values) {
        float[] floats = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            // Narrowing to float drops any precision beyond float range.
            floats[i] = (float) values[i];
        }
        return encodeFloats(floats);
    }

    /**
     * Only the first four bytes are read. An array shorter than four throws
     * ArrayIndexOutOfBoundsException.
     */
    public static float readFloat(byte[] bytes) {
        int bits = 0;
        for (int k = 0; k < 4; k++) {
            // The mask stops a negative byte from sign-extending over the higher bits.
            bits |= (bytes[k] & 0xFF) << (8 * k);
        }
        return Float.intBitsToFloat(bits);
    }
}
