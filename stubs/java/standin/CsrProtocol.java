package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * STAND-IN part (see HearingAidStandIn): the CSR/GAIA aid (vendor 1). Frames are
 * FF 01 flags len vendor(2) command(2) payload [xor when flags bit 0]; each command is answered
 * with command|0x8000 and a status byte first. A set command (bit 0x80 of the low byte clear) is
 * stored and its get (bit set) returns it; EQ parameters and selector values are stored one by one.
 */
final class CsrProtocol extends Protocol {
    private static final int SUCCESS = 0;
    private static final int NOT_SUPPORTED = 1;

    private final Map<Integer, byte[]> settings = new HashMap<>();
    private final Map<Integer, Integer> eqParams = new HashMap<>();
    private final Map<Integer, Integer> selectors = new TreeMap<>();
    private final int batteryMillivolts = 3900;

    CsrProtocol() {
        // parameter 0x2000 (group 2, no band) tells the phone the bands are kept per channel
        eqParams.put(0x2000, 1);
    }

    @Override
    int frame(byte[] b, HearingAidStandIn.Link link) {
        if ((b[0] & 0xFF) != 0xFF) return 1;
        if (b.length < 4) return 0;
        if (b[1] != 1) return 1;
        boolean checked = (b[2] & 1) != 0;
        int payloadLen = b[3] & 0xFF;
        int len = payloadLen + 8 + (checked ? 1 : 0);
        if (b.length < len) return 0;
        if (checked) {
            byte x = 0;
            for (int i = 0; i < len - 1; i++) x ^= b[i];
            if (x != b[len - 1]) return len;
        }
        int vendorId = u16be(b, 4);
        int command = u16be(b, 6);
        byte[] payload = Arrays.copyOfRange(b, 8, 8 + payloadLen);
        byte[] answer = answer(vendorId, command, payload);
        if (answer != null) link.send(answer);
        return len;
    }

    private byte[] answer(int vendorId, int command, byte[] p) {
        // acknowledgements and event notifications from the phone get no answer
        if ((command & 0x8000) != 0 || command == 0x4003) return null;
        switch (command) {
            case 0x0300: // protocol version
                return reply(vendorId, command, SUCCESS, bytes(INFO[2], INFO[3], 0));
            case 0x0302: // battery voltage
                return reply(vendorId, command, SUCCESS, bytes(batteryMillivolts >> 8, batteryMillivolts));
            case 0x02C4: // licence
                return reply(vendorId, command, SUCCESS, Arrays.copyOf(LICENSE, 8));
            case 0x02C5: // device information, two parts
            case 0x02B5: {
                byte[] info = info(true);
                int half = info.length / 2;
                return concat(reply(vendorId, command, SUCCESS, Arrays.copyOfRange(info, 0, half)),
                        reply(vendorId, command + 1, SUCCESS, Arrays.copyOfRange(info, half, info.length)));
            }
            case 0x021A: // set one EQ parameter: word, value, update flag
                eqParams.put(u16be(p, 0), u16be(p, 2));
                return reply(vendorId, command, SUCCESS, null);
            case 0x029A: { // get one EQ parameter
                int param = u16be(p, 0);
                byte[] out = new byte[4];
                put16be(out, 0, param);
                put16be(out, 2, eqParams.getOrDefault(param, 0));
                return reply(vendorId, command, SUCCESS, out);
            }
            case 0x021B: // set EQ parameters: count, (word, value)..., then three trailing bytes
            case 0x0248: {
                int count = u16be(p, 0);
                for (int i = 0; i < count && 2 + i * 4 + 3 < p.length; i++) {
                    eqParams.put(u16be(p, 2 + i * 4), u16be(p, 4 + i * 4));
                }
                return reply(vendorId, command, SUCCESS, null);
            }
            case 0x029B: // get EQ parameters: count, (word, ignored)...
            case 0x02C8: {
                int count = u16be(p, 0);
                byte[] out = new byte[2 + count * 4];
                put16be(out, 0, count);
                for (int i = 0; i < count; i++) {
                    int param = u16be(p, 2 + i * 4);
                    put16be(out, 2 + i * 4, param);
                    put16be(out, 4 + i * 4, eqParams.getOrDefault(param, 0));
                }
                return reply(vendorId, command, SUCCESS, out);
            }
            case 0x0233: { // set selector values: count, (type, index, value lo, value hi)...
                int count = p.length > 0 ? p[0] & 0xFF : 0;
                for (int i = 0; i < count && 1 + i * 4 + 3 < p.length; i++) {
                    int at = 1 + i * 4;
                    selectors.put(((p[at] & 0xFF) << 8) | (p[at + 1] & 0xFF), u16le(p, at + 2));
                }
                return reply(vendorId, command, SUCCESS, null);
            }
            case 0x02B3: { // get selector values: count, (type, index)..., num, interval
                int count = p.length > 0 ? p[0] & 0xFF : 0;
                if (count == 0) return reply(vendorId, command, SUCCESS, null);
                byte[] out = new byte[1 + count * 4];
                out[0] = (byte) count;
                for (int i = 0; i < count && 2 + i * 2 < p.length; i++) {
                    int key = ((p[1 + i * 2] & 0xFF) << 8) | (p[2 + i * 2] & 0xFF);
                    out[1 + i * 4] = p[1 + i * 2];
                    out[2 + i * 4] = p[2 + i * 2];
                    put16le(out, 3 + i * 4, selectors.getOrDefault(key, 0));
                }
                return reply(vendorId, command, SUCCESS, out);
            }
            default:
                break;
        }
        if ((command & 0xFF00) != 0x0200) return reply(vendorId, command, NOT_SUPPORTED, null);
        if ((command & 0x80) == 0) {
            settings.put(command, p);
            return reply(vendorId, command, SUCCESS, null);
        }
        byte[] stored = settings.get(command & ~0x80);
        return reply(vendorId, command, SUCCESS, stored == null || stored.length == 0 ? new byte[1] : stored);
    }

    private static byte[] reply(int vendorId, int command, int status, byte[] data) {
        int dataLen = data == null ? 0 : data.length;
        byte[] out = new byte[9 + dataLen];
        out[0] = (byte) 0xFF;
        out[1] = 1;
        out[2] = 0;
        out[3] = (byte) (dataLen + 1);
        put16be(out, 4, vendorId);
        put16be(out, 6, command | 0x8000);
        out[8] = (byte) status;
        if (data != null) System.arraycopy(data, 0, out, 9, dataLen);
        return out;
    }
}
