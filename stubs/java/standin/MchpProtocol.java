package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN part (see HearingAidStandIn): the MCHP aid (vendor 2). Frames are AA len(2) opcode
 * params checksum, the checksum making bytes 1..end sum to 0. Each command is acknowledged with
 * event 00 opcode status; reads also get their event (18 01 firmware, 2E 03 EQ coefficients,
 * 10 toggle state, licence bytes after the MMI acknowledgement). Opcode 36 carries the hearing-aid
 * frames (00 L action(2) payload): set actions are stored, get actions answered with event
 * 3B 01 L action(2) data from what was stored.
 */
final class MchpProtocol extends Protocol {
    private static final int FIRMWARE = 0x12;
    private static final int FIRMWARE_BUILD = 3;

    /** Get action, the set action whose payload it returns, and the payload length. */
    private static final int[][] RECORDS = {
            {1, 2, 20}, {3, 4, 20}, {10, 11, 4}, {12, 13, 2}, {14, 15, 46}, {21, 22, 8}, {38, 39, 8},
            {242, 243, 250}, {37, 0, 2}, {164, 0, 2}};

    private final Map<Integer, byte[]> coefficients = new HashMap<>();
    private final Map<Integer, byte[]> records = new HashMap<>();
    private int toggleOn;
    private int toggleOff;
    private final int[] modes = new int[4];
    private final int modeCount = 3;
    private int modeIndex;
    private final int levelOffset = 0;
    private final int levelCount = 10;
    private int levelLeft = 5;
    private int levelRight = 5;
    private int afc;
    private int inr;
    private byte[] tone = new byte[16];
    private boolean toneEnabled = true;

    MchpProtocol() {
        byte[] flat = packGains(16);
        records.put(2, flat);
        records.put(4, flat);
        records.put(15, concat(flat, flat, new byte[6]));
    }

    @Override
    int frame(byte[] b, HearingAidStandIn.Link link) {
        if ((b[0] & 0xFF) != 0xAA) return 1;
        if (b.length < 4) return 0;
        int n = u16be(b, 1);
        if (n < 1 || n > 1024) return 1;
        int len = n + 4;
        if (b.length < len) return 0;
        int sum = 0;
        for (int i = 1; i < len; i++) sum += b[i] & 0xFF;
        if ((sum & 0xFF) != 0) return len;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        command(b[3] & 0xFF, Arrays.copyOfRange(b, 4, len - 1), out);
        link.send(out.toByteArray());
        return len;
    }

    @Override
    void wake(HearingAidStandIn.Link link) {
        link.send(bytes(0x0A));
    }

    @Override
    boolean tonePlaying() {
        return toneEnabled && (u16be(tone, 2) != 0 || u16be(tone, 10) != 0);
    }

    private void command(int op, byte[] p, ByteArrayOutputStream out) {
        if (op == 0x14) return; // the phone acknowledges an event
        int status = 0;
        byte[] follow = null;
        if (op == 0x08 && p.length > 0 && p[0] == 1) {
            follow = event(0x18, 0x01, FIRMWARE, FIRMWARE_BUILD);
        } else if (op == 0x02 && p.length > 1) {
            int action = p[1] & 0xFF;
            if (action == 0x73) follow = LICENSE.clone();
            if (action == 0x3F) follow = event(0x10, toggleOn, 0);
            if (action == 0x89) follow = event(0x10, toggleOff, 0);
        } else if (op == 0x1C && p.length > 0) {
            toggleOn = p[0] & 0xFF;
        } else if (op == 0x37 && p.length > 0) {
            toggleOff = p[0] & 0xFF;
        } else if (op == 0x30 && p.length >= 85) {
            coefficients.put(p[0] & 0xFF, Arrays.copyOfRange(p, 1, 85));
        } else if (op == 0x24 && p.length > 1) {
            byte[] c = coefficients.get(p[1] == 0 ? 0x13 : 0x15);
            if (c == null) {
                c = new byte[84];
                c[80] = 0x40; // unity overall gain, no bands
            }
            follow = concat(bytes(0x2E, 0x03), c);
            follow = event(follow);
        } else if (op == 0x36 && p.length >= 4) {
            follow = hearingAid(u16be(p, 2), Arrays.copyOfRange(p, 4, Math.min(p.length, 2 + (p[1] & 0xFF))));
        } else if (op != 0x02) {
            status = 1;
        }
        byte[] ack = event(0x00, op, status);
        out.write(ack, 0, ack.length);
        if (follow != null) out.write(follow, 0, follow.length);
    }

    /** One hearing-aid frame; returns the answering event, or null when only the ack goes back. */
    private byte[] hearingAid(int action, byte[] p) {
        byte[] data = null;
        if (action == 5) {
            data = words(afc, modes[modeIndex] & 1, (modes[modeIndex] >> 1) & 1, (modes[modeIndex] >> 2) & 1,
                    (modes[modeIndex] >> 3) & 1, (modes[modeIndex] >> 4) & 7, inr);
        } else if (action == 7) {
            data = words(modes[0], modes[1], modes[2], modes[3], modeCount, modeIndex, levelOffset, levelCount,
                    levelLeft, levelRight, afc, inr, 0, 0, 0, 0);
        } else if (action == 240) {
            data = info(true);
        } else if (action == 6 && p.length >= 12) {
            afc = u16be(p, 0);
            modes[modeIndex] = (u16be(p, 2) & 1) | (u16be(p, 4) & 1) << 1 | (u16be(p, 6) & 1) << 2
                    | (u16be(p, 8) & 1) << 3 | (u16be(p, 10) & 7) << 4;
            if (p.length >= 14) inr = u16be(p, 12);
        } else if (action == 8 && p.length >= 2) {
            int index = u16be(p, 0);
            if (index <= modeCount) modeIndex = index;
        } else if (action == 9 && p.length >= 4) {
            levelLeft = u16be(p, 0);
            levelRight = u16be(p, 2);
        } else if (action == 161) {
            tone = Arrays.copyOf(p, 16);
        } else if (action == 162 || action == 163) {
            toneEnabled = action == 162;
        } else {
            for (int[] r : RECORDS) {
                if (r[0] == action) {
                    byte[] stored = records.get(r[1]);
                    data = stored != null ? stored : new byte[r[2]];
                }
            }
            if (data == null) records.put(action, p);
        }
        if (data == null) return null;
        byte[] frame = new byte[5 + data.length];
        frame[0] = 0x3B;
        frame[1] = 0x01;
        frame[2] = (byte) (data.length + 2);
        put16be(frame, 3, action);
        System.arraycopy(data, 0, frame, 5, data.length);
        return event(frame);
    }

    /** AA len(2) body checksum. */
    private static byte[] event(int... body) {
        return event(bytes(body));
    }

    private static byte[] event(byte[] body) {
        byte[] out = new byte[body.length + 4];
        out[0] = (byte) 0xAA;
        put16be(out, 1, body.length);
        System.arraycopy(body, 0, out, 3, body.length);
        int sum = 0;
        for (int i = 1; i < out.length - 1; i++) sum += out[i] & 0xFF;
        out[out.length - 1] = (byte) -sum;
        return out;
    }

    private static byte[] words(int... values) {
        byte[] out = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) put16be(out, i * 2, values[i]);
        return out;
    }

    /** 32 band gains of 5 bits, least significant first, in big-endian 16-bit words (20 bytes). */
    private static byte[] packGains(int raw) {
        byte[] out = new byte[20];
        long acc = 0;
        int bits = 0;
        int pos = 0;
        for (int i = 0; i < 32; i++) {
            acc |= (long) raw << bits;
            bits += 5;
            if (bits >= 16) {
                put16be(out, pos, (int) (acc & 0xFFFF));
                pos += 2;
                acc >>>= 16;
                bits -= 16;
            }
        }
        return out;
    }
}
