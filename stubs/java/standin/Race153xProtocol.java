package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * STAND-IN part (see HearingAidStandIn): the "153x" aid (vendor 4). Frames are
 * 05 type len(2, little-endian) id(2, little-endian) payload, len counting id and payload; the phone
 * sends type 0x5A (or 0x5D) and the aid answers 0x5B (or 0x5D) with the same id, a status byte and
 * its data, all little-endian. Settings, selector values, usage values and EQ coefficients are
 * stored and returned by the matching get.
 */
final class Race153xProtocol extends Protocol {
    private static final int OK = 0;
    private static final int FAILED = 1;

    private final Map<Integer, byte[]> settings = new HashMap<>();
    private final Map<Integer, Integer> selectors = new TreeMap<>();
    private final Map<Integer, Long> usage = new TreeMap<>();
    private final boolean remoteFlag = true;

    @Override
    int frame(byte[] b, HearingAidStandIn.Link link) {
        if (b[0] != 0x05) return 1;
        if (b.length < 4) return 0;
        int type = b[1] & 0xFF;
        if (type != 0x5A && type != 0x5D) return 1;
        int len = u16le(b, 2) + 4;
        if (len < 6) return 1;
        if (b.length < len) return 0;
        int id = u16le(b, 4);
        byte[] p = Arrays.copyOfRange(b, 6, len);
        link.send(answer(type == 0x5D ? 0x5D : 0x5B, id, p));
        return len;
    }

    private byte[] answer(int type, int id, byte[] p) {
        int role = p.length > 0 ? p[0] : 0;
        switch (id) {
            case 0x1C07: // version: reserved, agent or client, length, version bytes
                return reply(type, id, OK, bytes(0, role, 3, INFO[2], INFO[3], 0));
            case 0x0C02:
                return reply(type, id, OK, bytes(BATTERY_PERCENT));
            case 0x0CD6:
                return reply(type, id, OK, bytes(role, BATTERY_PERCENT));
            case 0x0CD3:
                return reply(type, id, OK, bytes(remoteFlag ? 1 : 0));
            case 0x1507:
                return reply(type, id, OK, info(false));
            case 0x1506: // set a byte and echo it
                settings.put(id, p);
                return reply(type, id, OK, Arrays.copyOf(p, 1));
            case 0x1501: { // selector values: count, (type, index, value lo, value hi)...
                int count = p.length > 0 ? p[0] & 0xFF : 0;
                for (int i = 0; i < count && 1 + i * 4 + 3 < p.length; i++) {
                    int at = 1 + i * 4;
                    selectors.put(((p[at] & 0xFF) << 8) | (p[at + 1] & 0xFF), u16le(p, at + 2));
                }
                return reply(type, id, OK, null);
            }
            case 0x1502: { // get selector values: count, (type, index)..., num, interval
                int count = p.length > 0 ? p[0] & 0xFF : 0;
                byte[] out = new byte[1 + count * 4];
                out[0] = (byte) count;
                for (int i = 0; i < count && 2 + i * 2 < p.length; i++) {
                    out[1 + i * 4] = p[1 + i * 2];
                    out[2 + i * 4] = p[2 + i * 2];
                    int key = ((p[1 + i * 2] & 0xFF) << 8) | (p[2 + i * 2] & 0xFF);
                    put16le(out, 3 + i * 4, selectors.getOrDefault(key, 0));
                }
                return reply(type, id, OK, out);
            }
            case 0x150A: { // store a usage value: hour start, hour end, type, value, interval
                if (p.length >= 7) usage.put(p[2] & 0xFF, readU32(p, 3));
                return reply(type, id, OK, hours(p));
            }
            case 0x1509: { // usage totals: listening (type 0), cost (type 1), hour count
                byte[] out = new byte[8];
                writeU32(out, 0, usage.getOrDefault(0, 0L));
                writeU32(out, 4, usage.getOrDefault(1, 0L));
                return reply(type, id, OK, concat(out, hours(p)));
            }
            case 0x150B: { // usage values by type, then the hour count
                int num = usage.isEmpty() ? 0 : ((TreeMap<Integer, Long>) usage).lastKey() + 1;
                byte[] out = new byte[1 + num * 4];
                out[0] = (byte) num;
                for (int i = 0; i < num; i++) writeU32(out, 1 + i * 4, usage.getOrDefault(i, 0L));
                return reply(type, id, OK, concat(out, hours(p)));
            }
            case 0x1500:
            case 0x1503:
            case 0x1504:
            case 0x1505:
            case 0x1508:
            case 0x0E03: // EQ coefficients
                settings.put(id, p);
                return reply(type, id, OK, null);
            default:
                return reply(type, id, FAILED, null);
        }
    }

    private static byte[] hours(byte[] p) {
        byte[] out = new byte[2];
        if (p.length >= 2) put16le(out, 0, Math.max(0, (p[1] & 0xFF) - (p[0] & 0xFF)));
        return out;
    }

    private static long readU32(byte[] b, int off) {
        return (b[off] & 0xFFL) | (b[off + 1] & 0xFFL) << 8 | (b[off + 2] & 0xFFL) << 16 | (b[off + 3] & 0xFFL) << 24;
    }

    private static void writeU32(byte[] b, int off, long v) {
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >> (8 * i));
    }

    private static byte[] reply(int type, int id, int status, byte[] data) {
        int dataLen = data == null ? 0 : data.length;
        byte[] out = new byte[7 + dataLen];
        out[0] = 0x05;
        out[1] = (byte) type;
        put16le(out, 2, dataLen + 3);
        put16le(out, 4, id);
        out[6] = (byte) status;
        if (data != null) System.arraycopy(data, 0, out, 7, dataLen);
        return out;
    }
}
