/*
 * Builds request byte arrays. frame() makes a six-byte header with no payload, and withPayload()
 * copies a prefix and a payload into a new array and corrects the length byte.
 */
package app.frame;

/**
 * Fixed 152x request frames: 01 00 FC len ocf ogf [payload], len counting the bytes after it.
 */
public final class FrameCodes {

    /** Battery level request, channel 0; answered by report 0xE0. */
    public static final byte[] CHANNEL_ONE = frame((byte) 0xE0, (byte) 0x48);

    /** Battery level request, channel 2. */
    public static final byte[] CHANNEL_TWO = frame((byte) 0xE0, (byte) 0x44);

    /** Volume set, channel 0; one level byte follows. */
    public static final byte[] VOLUME_PREFIX = frame((byte) 0xE1, (byte) 0x48);

    public static byte[] frame(byte ocf, byte ogf) {
        // The length 0x02 counts only ocf and ogf.
        return new byte[]{0x01, 0x00, (byte) 0xFC, 0x02, ocf, ogf};
    }

    /** Appends payload to prefix and sets the length byte to match. */
    public static byte[] withPayload(byte[] prefix, byte[] payload) {
        byte[] out = new byte[prefix.length + payload.length];
        System.arraycopy(prefix, 0, out, 0, prefix.length);
        System.arraycopy(payload, 0, out, prefix.length, payload.length);
        // The length is the total minus the four bytes up to and including it. For example,
        // VOLUME_PREFIX (6 bytes) plus one level byte makes 7 bytes, so the length is 3. The
        // prefix must be at least 4 bytes long.
        out[3] = (byte) (out.length - 4);
        return out;
    }
}
