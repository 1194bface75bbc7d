/*
 * Converts between the integer command ids kept in Bundles and the byte frames exchanged with the
 * device. encodeCommand maps an id and its Bundle arguments to one whole frame, laid out by
 * buildPacket, and returns null for ids it has no case for or when required keys are missing.
 * parseResponses walks a buffer frame by frame and hands each frame to parseResponse.
 * parseResponse reads the 16-bit command at bytes 4 and 5 and turns the payload into a Bundle
 * whose "cmd" key mirrors the id used for encoding, for example 0x1506 back to 22. The class holds
 * no state and every shown method is static.
 */
package app.lorvevel.packet;

import android.os.Bundle;
import android.util.Pair;

import app.audio.AudioParamsSpec;
import app.rate.RateCode;
import app.util.BaseUtil;
import app.util.ByteUtil;
import app.util.Logger;

import com.lorvevel.lib153xPeq.Ab153xPeq;

import java.util.ArrayList;

/**
 * Builds and parses 153x packets.
 */
public final class PacketCodec implements ChannelHandle {

    private static int unsignedByte(byte b) {
        return ByteUtil.toUnsignedInt(b);
    }

    /**
     * Callers pass the high byte first. Frames store 16-bit fields low byte first, so parse code
     * passes byte n+1 and then byte n.
     */
    private static int combineBytes(byte h, byte l) {
        return ByteUtil.bytesToShort(h, l);
    }

    /**
     * Reads the 4-byte counters of the 0x1509 and 0x150B replies. writeUint32 passes the same
     * flag, so encode and decode use one byte order.
     */
    private static long readUint32(byte[] bs, int index) {
        return ByteUtil.readLong(bs, index, 4, false);
    }

    private static void writeUint32(byte[] bs, int index, long value) {
        ByteUtil.writeLong(bs, index, 4, false, value);
    }

    /**
     * Base of every decoded Bundle: "cmd" carries the id a caller would pass to encodeCommand for
     * the same command.
     */
    private static Bundle commandBundle(int cmd) {
        Bundle b = new Bundle();
        b.putInt("cmd", cmd);
        return b;
    }

    /**
     * "how" is 1 when the status byte after the header is zero and 2 otherwise. "btVendor" is
     * always 4, the same value RawSession.identify returns on success.
     */
    private static Bundle resultBundle(int cmd, int how) {
        Bundle b = commandBundle(cmd);
        b.putInt("how", how);
        b.putInt("btVendor", 4);
        return b;
    }

    /**
     * Returns null for a null Bundle or for a missing or empty "data" list. Null elements are
     * dropped, so the list can still come back empty. A non-Bundle element makes the cast throw.
     */
    private static ArrayList<Bundle> getBundleList(Bundle in) {
        ArrayList<Bundle> out = null;
        if (in == null)
            return null;
        ArrayList<?> list = in.getParcelableArrayList("data");
        if (list != null && !list.isEmpty()) {
            out = new ArrayList<>();
            for (Object o : list) {
                Bundle b = (Bundle) o;
                if (b != null)
                    out.add(b);
            }
        }
        return out;
    }

    private static void log(String msg) {
        if (msg != null)
            Logger.log("Packet-153x", msg);
    }

    /**
     * Payload bytes start at index 6 because buildPacket reserves six header bytes. Null means
     * nothing is sent: ids 6 and -2, unknown ids, and branches whose required keys are absent.
     */
    public static byte[] encodeCommand(int cmd, Bundle in) {
        if (cmd == 6) {
            return null;
        }

        // "unitTest" picks a canned 0x1C07 frame. A missing key or an unlisted type gives null.
        if (cmd == -8) {
            byte[] b;
            int type = 0;
            if (in != null) {
                type = in.getInt("unitTest", 0);
            }
            switch (type) {
                case 0x01:
                    b = buildDefaultPacket(0x1C07, 0);
                    break;
                case 0x02:
                    b = buildDefaultPacket(0x1C07, 1);
                    b[6] = 0x00;
                    break;
                case 0x03:
                    b = buildDefaultPacket(0x1C07, 1);
                    b[6] = 0x01;
                    break;
                case 0x04:
                    b = buildDefaultPacket(0x1C07, 1);
                    b[6] = 0x00;
                    break;
                case 0x05:
                    // buildPacket is called directly so the reserved byte is 0x5D instead of the
                    // 0x5A used by buildDefaultPacket.
                    b = buildPacket(0x1C07, (byte) 0x5D, 3);
                    b[6] = 0x00;
                    b[6 + 1] = 0x00;
                    b[6 + 2] = 0x00;
                    break;
                case 0x06:
                    b = buildPacket(0x1C07, (byte) 0x5D, 1);
                    b[6] = 0x00;
                    break;
                default:
                    b = null;
                    break;
            }

            return b;
        }

        // Builds a coefficient frame with command 0xE03 from the AudioParamsSpec entries in
        // "data".
        if (cmd == 2) {
            if (in == null)
                return null;
            if (!in.containsKey("data"))
                return null;
            ArrayList<?> list = in.getParcelableArrayList("data");
            if (list == null || list.isEmpty())
                return null;

            ArrayList<AudioParamsSpec> specs = new ArrayList<>();
            // The limit of seven counts raw list positions, so a null entry still uses one of the
            // seven slots.
            for (int i = 0; i < list.size() && i < 7; i++) {
                // An element of any other type makes this cast throw.
                AudioParamsSpec spec = (AudioParamsSpec) list.get(i);
                if (spec == null)
                    continue;
                specs.add(spec);
            }
            if (specs.isEmpty())
                return null;

            // Only 44.1 kHz is listed, so the payload has one rate block, and the rate count
            // written below follows rates.size().
            ArrayList<Pair<RateCode /*rate*/, Double /*fs*/>> rates = new ArrayList<>();
            rates.add(new Pair<>(RateCode.R441, 44100.0));

            short[] parms;
            short rateCode;
            int index;
            ArrayList<Byte> bbs = new ArrayList<>();

            // Payload prefix: one zero byte, the rate count as two bytes, then two zero bytes.
            bbs.add(encodeByte(0));
            bbs.add(lowByte(rates.size()));
            bbs.add(highByte(rates.size()));
            bbs.add(lowByte(0));
            bbs.add(highByte(0));
            for (Pair<RateCode, Double> p : rates) {
                rateCode = p.first.getCode();
                // Configures slot 0 of the native library for this rate and the number of points.
                // It then sets one point per spec with its frequency, its gain and half the
                // frequency as the fifth argument.
                Ab153xPeq.setParam(0, p.second, specs.size(), 1, 0, 0);

                for (int k = 0; k < specs.size(); k++) {
                    AudioParamsSpec par = specs.get(k);
                    double gain = par.getGain();
                    double freq = par.getFrequency();
                    Ab153xPeq.setPeqPoint(0, k, freq, gain, freq * 0.5);
                }
                // The calls run in this order: points, generation, rescale with -12.0, then count
                // and coefficients. Their return codes are only logged and never stop the build.
                log("build: generateCofe=" + Ab153xPeq.generateCofe(0));
                log("build: changeRescaleCofe=" + Ab153xPeq.changeRescaleCofe(0, -12.0));
                index = Ab153xPeq.getCofeCount(0);
                log("build: getCofeCount=" + index);

                parms = Ab153xPeq.getCofeParam(0);
                // With no coefficients, this rate's block is left out of the payload entirely.
                if (parms == null) {
                    log("build: getCofeParam null");
                    continue;
                }

                // Rate block: rate code, the coefficient count from getCofeCount, then each
                // coefficient as two bytes, low byte first.
                bbs.add(lowByte(rateCode));
                bbs.add(highByte(rateCode));

                bbs.add(lowByte(index));
                bbs.add(highByte(index));

                for (short s : parms) {
                    bbs.add(lowByte(s));
                    bbs.add(highByte(s));
                }
            }

            // prepend the packet header once the payload size is known
            index = bbs.size() + 2;
            // Inserting at positions 0 to 5 in turn leaves the header in the order 05, 5A, length,
            // command. The length in index is the payload plus the two command bytes. For example,
            // one rate block with 10 coefficients gives a 5 + 4 + 20 = 29-byte payload, a length
            // of 31 and a 35-byte frame.
            bbs.add(0, (byte) 0x05);
            bbs.add(1, (byte) 0x5A);
            bbs.add(2, lowByte(index));
            bbs.add(3, highByte(index));
            bbs.add(4, lowByte(0xE03));
            bbs.add(5, highByte(0xE03));
            byte[] result = new byte[bbs.size()];
            for (int i = 0; i < bbs.size(); i++) {
                result[i] = bbs.get(i);
            }
            return result;
        }

        if (cmd == -2) {
            return null;
        }

        // Type 1 queries 0x0C02 with no payload and type 2 queries 0x0CD6 with no payload. Types 3
        // and 4, and any other value including a missing key, send 0x0CD6 with one byte.
        if (cmd == -10) {
            byte[] b;
            int type = 0;
            if (in != null) {
                type = in.getInt("unitTest", 0);
            }
            switch (type) {
                case 0x01:
                    b = buildDefaultPacket(0xC02, 0);
                    break;
                case 0x02:
                    b = buildDefaultPacket(0xCD6, 0);
                    break;
                case 0x03:
                    b = buildDefaultPacket(0xCD6, 1);
                    b[6] = 0x00;
                    break;
                case 0x04:
                    b = buildDefaultPacket(0xCD6, 1);
                    b[6] = 0x01;
                    break;
                default:
                    b = buildDefaultPacket(0xCD6, 1);
                    b[6] = 0x00;
                    break;
            }
            return b;
        }

        if (cmd == -14) {
            return buildDefaultPacket(0xCD3, 0);
        }

        if (cmd == -18) {
            return buildDefaultPacket(0x1507, 0);
        }

        // Ids 22, 23 and 26 send the int under "data" as one payload byte produced by encodeByte.
        if (cmd == 22) {
            if (in != null && in.containsKey("data")) {
                byte[] b = buildDefaultPacket(0x1506, 1);
                b[6] = encodeByte(in.getInt("data"));
                return b;
            }
            return null;
        }

        if (cmd == 23) {
            if (in != null && in.containsKey("data")) {
                byte[] b = buildDefaultPacket(0x1503, 1);
                b[6] = encodeByte(in.getInt("data"));
                return b;
            }
            return null;
        }

        if (cmd == 24) {
            return buildDefaultPacket(0x1504, 0);
        }

        if (cmd == 25) {
            return buildDefaultPacket(0x1505, 0);
        }

        // Payload: a count byte, one type/index pair per entry, then "num" and "interval" as the
        // last two bytes. With two entries len is 7 and the frame is 13 bytes: pairs at 7 to 10,
        // num at 11, interval at 12. "in" is non-null here because getBundleList returned a list.
        if (cmd == -19) {
            ArrayList<Bundle> list = getBundleList(in);
            if (list != null && !list.isEmpty()) {
                int size = list.size();
                byte[] result = buildDefaultPacket(0x1502, size * 2 + 3);
                int length = result.length;
                result[length - 2] = encodeByte(in.getInt("num"));
                result[length - 1] = encodeByte(in.getInt("interval"));
                result[6] = encodeByte(size);
                int index = 6;
                for (Bundle entry : list) {
                    int type = entry.getInt("type");
                    int idx = entry.getInt("index");
                    result[++index] = encodeByte(type);
                    result[++index] = encodeByte(idx);
                }
                return result;
            }
            return null;
        }

        // After the count byte at 6, each entry takes four bytes: type, index, value low, value
        // high. One entry gives len 5 and an 11-byte frame.
        if (cmd == 19) {
            byte[] result = null;
            ArrayList<Bundle> list = getBundleList(in);
            if (list != null && !list.isEmpty()) {
                int size = list.size();
                result = buildDefaultPacket(0x1501, size * 4 + 1);
                result[6] = encodeByte(size);
                int index = 6;
                for (Bundle entry : list) {
                    int type = entry.getInt("type");
                    int idx = entry.getInt("index");
                    int value = entry.getInt("value");
                    result[++index] = encodeByte(type);
                    result[++index] = encodeByte(idx);
                    result[++index] = lowByte(value);
                    result[++index] = highByte(value);
                }
            }
            return result;
        }

        // Bit i of the mask is set when flags[i] is true, and only bits 0 to 15 are sent. For
        // example, {true, false, true} gives mask 5 in the low byte.
        if (cmd == 20) {
            if (in != null && in.containsKey("data")) {
                boolean[] flags = in.getBooleanArray("data");
                if (flags == null)
                    return null;
                int mask = 0;
                for (int i = 0; i < flags.length; i++) {
                    if (flags[i])
                        mask |= 1 << i;
                }
                byte[] b = buildDefaultPacket(0x1500, 2);
                b[6] = lowByte(mask);
                b[7] = highByte(mask);
                return b;
            }
            return null;
        }

        // Same 0x1502 command as id -19, but with a single zero count byte and no entries.
        if (cmd == 21) {
            byte[] b = buildDefaultPacket(0x1502, 1);
            b[6] = 0x00;
            return b;
        }

        if (cmd == 26) {
            if (in != null && in.containsKey("data")) {
                byte[] b = buildDefaultPacket(0x1508, 1);
                b[6] = encodeByte(in.getInt("data"));
                return b;
            }
            return null;
        }

        // Both hour keys are required; start is sent at byte 6 and end at byte 7.
        if (cmd == -20) {
            byte[] result = null;
            if (in != null && in.containsKey("hourStart") && in.containsKey("hourEnd")) {
                int hourEnd = in.getInt("hourEnd");
                int hourStart = in.getInt("hourStart");
                result = buildDefaultPacket(0x1509, 2);
                result[6] = encodeByte(hourStart);
                result[7] = encodeByte(hourEnd);
            }
            return result;
        }

        if (cmd == -21) {
            if (in != null && in.containsKey("hourStart") && in.containsKey("hourEnd")
                    && in.containsKey("type")) {
                byte[] result = buildDefaultPacket(0x150B, 3);
                result[6] = encodeByte(in.getInt("hourStart"));
                result[7] = encodeByte(in.getInt("hourEnd"));
                result[8] = encodeByte(in.getInt("type"));
                return result;
            }
            return null;
        }

        // hourStart, hourEnd, type and value are required. "interval" is not checked, and
        // Bundle.getLong gives 0 when it is absent. The 11 payload bytes are three single bytes at
        // 6 to 8, then 4-byte fields at 9 and 13, in a 17-byte frame.
        if (cmd == 27 && in != null && in.containsKey("hourStart") && in.containsKey("hourEnd")
                && in.containsKey("type") && in.containsKey("value")) {
            byte[] result = buildDefaultPacket(0x150A, 11);
            int index = 6;
            String[] keys = {"hourStart", "hourEnd", "type"};
            for (String key : keys) {
                result[index++] = encodeByte(in.getInt(key));
            }
            writeUint32(result, index, in.getLong("value"));
            writeUint32(result, index + 4, in.getLong("interval"));
            return result;
        }
        return null;
    }

    private static byte encodeByte(int n) {
        return ByteUtil.toByte(n);
    }

    private static byte highByte(int n) {
        return ByteUtil.highByte(n);
    }

    private static byte lowByte(int n) {
        return ByteUtil.lowByte(n);
    }

    /**
     * Outgoing default frames carry reserved byte 0x5A, while replies are accepted only with 0x5B
     * or 0x5D.
     */
    private static byte[] buildDefaultPacket(int cmd, int len) {
        return buildPacket(cmd, (byte) 0x5A, len);
    }

    // header, reserved, length (lo, hi), command (lo, hi), then len payload bytes
    private static byte[] buildPacket(int cmd, byte resv, int len) {
        // The length field is len + 2 because it also covers the two command bytes, and a parser
        // adds 4 to get the whole frame. For example, len 1 gives a 7-byte array with length field
        // 3. Payload bytes are left zero for the caller to fill.
        byte[] packet = new byte[len + 6];
        int value = len + 2;
        packet[0] = 0x05;
        packet[1] = resv;
        packet[2] = lowByte(value);
        packet[3] = highByte(value);
        packet[4] = lowByte(cmd);
        packet[5] = highByte(cmd);
        return packet;
    }

    /**
     * Returns null only when the arguments fail these checks, otherwise a list that can be empty.
     * No frame can be shorter than 7 bytes, so shorter ranges are rejected up front.
     */
    public static ArrayList<Bundle> parseResponses(byte[] btPks, int offset, int len) {
        if (btPks == null)
            return null;
        if (offset < 0)
            return null;
        if (len < 1)
            return null;
        if (offset + len > btPks.length)
            return null;
        if (len < 7)
            return null;
        if (btPks.length - offset < 7)
            return null;
        if (btPks.length < 7)
            return null;

        ArrayList<Bundle> list = new ArrayList<>();
        int frameLength;
        int pos = offset;
        Bundle response;
        byte resv;
        // Stops at the first bad start byte, bad reserved byte, length below 2, or frame running
        // past the array, and keeps the frames decoded so far. Frames parseResponse cannot decode
        // are dropped but still skipped by their length.
        while (pos < offset + len) {
            if (pos + 4 > btPks.length)
                break;
            if (btPks[pos] != 0x05)
                break;
            resv = btPks[pos + 1];
            if (resv != (byte) 0x5B && resv != (byte) 0x5D)
                break;
            int size = combineBytes(btPks[pos + 3], btPks[pos + 2]);
            if (size < 2)
                break;
            // The whole frame is the length field plus the four bytes before the command, so a
            // length of 3 gives 7 bytes.
            frameLength = size + 4;
            if ((pos + frameLength) > btPks.length)
                break;
            response = parseResponse(btPks, pos, frameLength);
            if (response != null)
                list.add(response);
            pos += frameLength;
        }
        return list;
    }

    /**
     * Expects one frame at offset: start byte 0x05, reserved byte 0x5B or 0x5D and a length of at
     * least 2. After the increment below, index points at offset+7, the first byte after the
     * status.
     */
    public static Bundle parseResponse(byte[] btPks, int offset, int len) {
        if (btPks == null)
            return null;
        if (btPks.length < 6)
            return null;
        if (offset + len > btPks.length)
            return null;
        if (len < 6)
            return null;
        if (btPks[offset] != 0x05)
            return null;
        log("translate: " + BaseUtil.bytesToHexWithSeparator(btPks, offset, len, " "));

        if (btPks.length - offset < 6)
            return null;

        int index = offset + 6;
        byte resv, h;

        resv = btPks[offset + 1];
        if (resv != (byte) 0x5B && resv != (byte) 0x5D)
            return null;

        h = btPks[offset + 3];
        if (combineBytes(h, btPks[offset + 2]) < 2)
            return null;

        h = btPks[offset + 5];
        byte l = btPks[offset + 4];
        int cmd = combineBytes(h, l);

        // status byte follows the header
        index += 1;
        if (btPks.length < index)
            return null;
        byte executed = btPks[index - 1];
        log("translate: status=" + executed);

        // Rejected unless the status is zero. Byte offset+7 is skipped, offset+8 is only logged
        // and offset+9 holds the version length. That many bytes after it become a hex string
        // under "data" with cmd -8. A length byte above 127 reads as negative and is rejected.
        if (cmd == 0x1C07) {
            if (btPks.length < index + 3)
                return null;

            if (executed != (byte) 0x0)
                return null;

            index++;
            byte agentOrClient = btPks[index];
            log("translate: agentOrClient=" + agentOrClient);

            index++;
            byte verLen = btPks[index];
            log("translate: verLen=" + verLen);

            if (verLen < 1)
                return null;
            if (index + 1 + verLen > btPks.length)
                return null;

            String ver = BaseUtil.bytesToHex(btPks, index + 1, verLen);

            log("translate: ver=" +
                    ver);
            Bundle b = commandBundle(-8);
            b.putString("data", ver);
            return b;
        }

        // The level at offset+7 is clamped to 0..100. This reply, 0x0CD6 and 0x0CD3 are decoded
        // without looking at the status byte.
        if (cmd == 0xC02) {
            if (btPks.length < index + 1)
                return null;
            log("translate: battery level=" + (btPks[index] & 0xffff));

            int level = unsignedByte(btPks[index]);
            Bundle b = commandBundle(-10);
            b.putInt("data", Math.max(0, Math.min(100, level)));
            return b;
        }

        // Only the second payload byte is reported, as a signed byte clamped to 0..100, so 0x80
        // and above become 0. It is reported under cmd -10, the same id as the 0x0C02 reply.
        if (cmd == 0xCD6) {
            if (btPks.length < index + 2)
                return null;
            log("translate: test battery lv=" + (btPks[index] & 0xffff));
            log("translate: test battery lv=" + (unsignedByte(btPks[index])));

            byte LB = btPks[index];
            byte HB = btPks[index + 1];
            log("translate: test battery level=" + (combineBytes(HB, LB)));

            log("translate: agentOrClient=" + LB + ", battery=" + HB);

            Bundle b = commandBundle(-10);
            b.putInt("data", Math.max(0, Math.min(100, HB)));
            return b;
        }

        // "data" is true only when the byte is exactly 1.
        if (cmd == 0xCD3) {
            if (btPks.length < index + 1)
                return null;

            boolean useChannel = btPks[index] == 1;
            Bundle out = commandBundle(-14);
            out.putBoolean("data", useChannel);
            return out;
        }

        // Replies from here on return a Bundle even when the payload is short; fields that don't
        // fit are simply absent.
        int how = executed == 0 ? 1 : 2;

        // Needs 20 bytes from offset+7 for ten 16-bit fields, stored in key order. With fewer
        // bytes only cmd, how and btVendor are returned.
        if (cmd == 0x1507) {
            Bundle rs = resultBundle(-18, how);
            if (index + 20 > btPks.length)
                return rs;

            String[] keys = {"apiVer", "prodNum", "fwMajor", "fwMinor", "e2promVer", "fk1", "fk2", "sn1", "sn2", "restoreRecord"};
            for (String key : keys) {
                byte LB = btPks[index];
                byte HB = btPks[index + 1];
                int field = combineBytes(HB, LB);
                log("translate: " + key + "=" + field);
                rs.putInt(key, field);
                index += 2;
            }
            return rs;
        }

        if (cmd == 0x1506) {
            Bundle b = resultBundle(22, how);
            // The byte is stored as a signed value.
            if (index + 1 <= btPks.length)
                b.putInt("data", btPks[index]);
            return b;
        }

        if (cmd == 0x1503) {
            return resultBundle(23, how);
        }

        // The entry count at offset+7 is a signed byte, and each entry is type, index and a 16-bit
        // value. For example, count 2 needs bytes up to offset+15 (end is offset+16), with entries
        // read from offset+8 and offset+12. A count of 0, or one that reads as negative, leaves
        // out "data".
        if (cmd == 0x1502) {
            Bundle b = resultBundle(-19, how);
            if (index + 1 > btPks.length)
                return b;

            byte count = btPks[index];
            int end = index + 1 + count * 4;
            if (btPks.length < end)
                return b;
            if (count < 1)
                return b;

            ArrayList<Bundle> list = new ArrayList<>();
            while (index < end && list.size() < count) {
                Bundle entry = new Bundle();
                entry.putInt("type", btPks[++index]);
                entry.putInt("index", btPks[++index]);
                byte LB = btPks[++index];
                byte HB = btPks[++index];
                entry.putInt("value", combineBytes(HB, LB));
                list.add(entry);
            }
            b.putParcelableArrayList("data", list);
            return b;
        }

        if (cmd == 0x1501) {
            return resultBundle(19, how);
        }

        if (cmd == 0x1500) {
            return resultBundle(20, how);
        }

        if (cmd == 0x1504) {
            return resultBundle(24, how);
        }

        if (cmd == 0x1505) {
            return resultBundle(25, how);
        }

        if (cmd == 0x1508) {
            return resultBundle(26, how);
        }

        int hourCount;

        // Needs 10 bytes: two 4-byte counters, "listening" then "hadCost", then a 16-bit
        // hourCount.
        if (cmd == 0x1509) {
            Bundle b = resultBundle(-20, how);
            if (index + 10 > btPks.length)
                return b;

            long listening = readUint32(btPks, index);
            b.putLong("listening", listening);
            log("translate: listening=" + listening);

            index += 4;

            long hadCost = readUint32(btPks, index);
            b.putLong("hadCost", hadCost);
            log("translate: hadCost=" + hadCost);
            index += 4;

            hourCount = combineBytes(btPks[index + 1], btPks[index]);
            b.putInt("hourCount", hourCount);
            log("translate: hourCount=" + hourCount);
            return b;
        }

        // After the count byte come that many 4-byte values and then hourCount. "type" in each
        // entry is just its position. For example, count 2 reads values at offset+8 and offset+12
        // and hourCount at offset+16, so offset+18 bytes are required.
        if (cmd == 0x150B) {
            Bundle b = resultBundle(-21, how);
            if (index + 3 > btPks.length)
                return b;

            int num = unsignedByte(btPks[index]);
            ++index;
            log("translate: daily num=" + num);
            if (index + num * 4 + 2 > btPks.length)
                return b;
            if (num > 0) {
                ArrayList<Bundle> list = new ArrayList<>();
                Bundle entry;
                for (int i = 0; i < num; i++, index += 4) {
                    entry = new Bundle();
                    entry.putInt("type", i);
                    entry.putLong("value", readUint32(btPks, index));
                    list.add(entry);
                }
                b.putParcelableArrayList("data", list);
            }

            hourCount = combineBytes(btPks[index + 1], btPks[index]);
            b.putInt("hourCount", hourCount);
            return b;
        }

        if (cmd == 0x150A) {
            Bundle b = resultBundle(27, how);
            if (index + 2 > btPks.length)
                return b;

            hourCount = combineBytes(btPks[index + 1], btPks[index]);
            b.putInt("hourCount", hourCount);
            return b;
        }

        // Unknown commands give null, which parseResponses drops.
        return null;
    }

}
