package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * STAND-IN part (see HearingAidStandIn): one chip vendor's side of the link. It frames what the
 * phone sends, decodes each frame and answers from the state it keeps.
 */
abstract class Protocol {
    /**
     * The aid's identity, served by the vendors' device-information commands in this field order:
     * apiVer, prodNum, fwMajor, fwMinor, e2promVer, fk1, fk2, sn1, sn2, restoreRecord.
     */
    static final int[] INFO = {3, 1, 1, 2, 1, 0, 0, 0x1234, 0x5678, 0};
    /** The aid holds no licence: its licence bytes are all zero. */
    static final byte[] LICENSE = new byte[12];
    static final int BATTERY_PERCENT = 80;

    private byte[] pending = new byte[0];

    /**
     * Handles the frame at the start of buf. Returns how many bytes it used (a byte that starts no
     * frame is used and dropped), or 0 when the frame is not complete yet.
     */
    abstract int frame(byte[] buf, HearingAidStandIn.Link link);

    void onLinkOpen(HearingAidStandIn.Link link) {
    }

    void wake(HearingAidStandIn.Link link) {
    }

    boolean tonePlaying() {
        return false;
    }

    final synchronized void receive(byte[] chunk, HearingAidStandIn.Link link) {
        pending = concat(pending, chunk);
        while (pending.length > 0) {
            int used = frame(pending, link);
            if (used <= 0) break;
            pending = Arrays.copyOfRange(pending, Math.min(used, pending.length), pending.length);
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            if (part != null) out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static int u16be(byte[] b, int off) {
        return off + 1 < b.length ? ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF) : 0;
    }

    static int u16le(byte[] b, int off) {
        return off + 1 < b.length ? ((b[off + 1] & 0xFF) << 8) | (b[off] & 0xFF) : 0;
    }

    static void put16be(byte[] b, int off, int value) {
        b[off] = (byte) (value >> 8);
        b[off + 1] = (byte) value;
    }

    static void put16le(byte[] b, int off, int value) {
        b[off] = (byte) value;
        b[off + 1] = (byte) (value >> 8);
    }

    static byte[] info(boolean bigEndian) {
        byte[] out = new byte[INFO.length * 2];
        for (int i = 0; i < INFO.length; i++) {
            if (bigEndian) put16be(out, i * 2, INFO[i]);
            else put16le(out, i * 2, INFO[i]);
        }
        return out;
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }
}
