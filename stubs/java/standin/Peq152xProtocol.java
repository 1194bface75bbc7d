package standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN part (see HearingAidStandIn): the "152x" aid (vendor 3). The phone sends
 * 01 00 FC len ocf ogf payload, ogf 0x48 for channel 0 and 0x44 for channel 2; the aid answers
 * 04 FF len ocf ogf' data with ogf' = ogf+1 (response), +2 (report) or +3 (indication). On each new
 * link it reports its remote flag (ocf 0xED) unasked; 0xE0 reports the battery level. EQ frames
 * (0xBB coefficients, 0x6D band points) and settings are stored per channel; 0x6C returns the
 * stored band points.
 */
final class Peq152xProtocol extends Protocol {
    private static final int[] FIRMWARE = {1, 2, 0, 3};

    private final Map<Integer, byte[]> bandPoints = new HashMap<>();
    private final Map<Integer, byte[]> coefficients = new HashMap<>();
    private final Map<Integer, byte[]> settings = new HashMap<>();
    private final boolean remoteFlag = true;

    @Override
    int frame(byte[] b, HearingAidStandIn.Link link) {
        if (b[0] != 0x01) return 1;
        if (b.length < 4) return 0;
        if (b[1] != 0 || b[2] != (byte) 0xFC) return 1;
        int len = (b[3] & 0xFF) + 4;
        if (len < 6) return len;
        if (b.length < len) return 0;
        int ocf = b[4] & 0xFF;
        int ogf = b[5] & 0xFF;
        byte[] p = Arrays.copyOfRange(b, 6, len);
        link.send(answer(ocf, ogf, p));
        return len;
    }

    @Override
    void onLinkOpen(HearingAidStandIn.Link link) {
        link.send(packet(0xED, 0x48 + 2, bytes(remoteFlag ? 1 : 0)));
    }

    private byte[] answer(int ocf, int ogf, byte[] p) {
        if (ocf == 0xF0) {
            return packet(ocf, ogf + 3, bytes(FIRMWARE[0], FIRMWARE[1], 0, FIRMWARE[2], 0, FIRMWARE[3]));
        }
        if (ocf == 0x6C) {
            byte[] points = bandPoints.get(ogf);
            return packet(ocf, ogf + 3, points != null ? points : flatPoints());
        }
        if (ocf == 0xB0) {
            return packet(0xED, ogf + 2, bytes(remoteFlag ? 1 : 0));
        }
        if (ocf == 0xE0) { // battery level, reported
            return packet(ocf, ogf + 2, bytes(BATTERY_PERCENT));
        }
        if (ocf == 0x6D) {
            bandPoints.put(ogf, Arrays.copyOf(p, 60));
        } else if (ocf == 0xBB) {
            coefficients.put(ogf, p);
        } else {
            settings.put((ocf << 8) | ogf, p);
        }
        return packet(ocf, ogf + 1, bytes(0));
    }

    /** Five band points: frequencies in kHz, widths in kHz, gains in dB, as little-endian floats. */
    private static byte[] flatPoints() {
        float[] freq = {0.25f, 0.5f, 1f, 2f, 4f};
        ByteBuffer out = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : freq) out.putFloat(f);
        for (float f : freq) out.putFloat(f / 2);
        for (int i = 0; i < 5; i++) out.putFloat(0f);
        return out.array();
    }

    private static byte[] packet(int ocf, int ogf, byte[] data) {
        byte[] out = new byte[5 + data.length];
        out[0] = 0x04;
        out[1] = (byte) 0xFF;
        out[2] = (byte) (data.length + 2);
        out[3] = (byte) ocf;
        out[4] = (byte) ogf;
        System.arraycopy(data, 0, out, 5, data.length);
        return out;
    }
}
