/*
 * Accepts a frame only when its declared length exactly matches the bytes present, e.g. 02 xx xx
 * 03 00 followed by three data bytes, eight bytes in all.
 */
package app.validate;

/**
 * Checks an HCI ACL frame: 02, handle (2 bytes), data length (2 bytes, little-endian), data.
 */
public final class FrameValidator {

    public static boolean isValid(byte[] frame) {
        if (frame == null || frame.length < 5 || frame[0] != 0x02) {
            return false;
        }
        int length = (frame[3] & 0xFF) | ((frame[4] & 0xFF) << 8);
        return frame.length == 5 + length;
    }
}
