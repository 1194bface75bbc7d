/*
 * Translates between equaliser settings held in Bundles and the byte frames exchanged with an
 * audio device. On the outgoing side, buildRequest and buildCommand take five AudioParamsSpec
 * entries from a bundle and split the low-frequency bands from the rest. They turn the bands into
 * filter coefficients through PeqJniWrapper and LpfJniWrapper at fixed sample rates, then pack the
 * encoded blocks behind the four-byte prefix from createHeader. On the incoming side, parseBundles
 * cuts a buffer into records, and parseBundle routes each record by header byte and group code to
 * parseIndicate, parseReport or parseResponse. Those build Bundles keyed by "cmd", "channel" and
 * "data". The static halfScale flag is shared by every build path and decides how bandwidth is
 * derived.
 */
package app.peq.packet;

import android.os.Bundle;

import app.audio.AudioParams;
import app.audio.AudioParamsSpec;
import app.convert.FloatCodec;
import app.convert.LevelOffsets;
import app.frame.FrameChecks;
import app.frame.FrameCodes;
import app.frame.StatusCodes;
import app.util.BaseUtil;
import app.util.ByteUtil;
import app.util.Logger;
import app.validate.FrameValidator;

import com.lorvevel.lpflib.LpfJniWrapper;
import com.lorvevel.peqlib.PeqJniWrapper;

import java.util.ArrayList;
import java.util.Locale;

public final class PacketCodec implements PacketMarker {

    /**
     * Converts a value in Hz to kHz, so 2500 becomes 2.5. NaN or infinite input is first replaced
     * by 100, which gives 0.1.
     */
    private static double toUnitScale(double value) {
        return replaceNonFinite(value, 100.0) / 1000.0;
    }

    private static double replaceNonFinite(double value, double fallback) {
        if (Double.isNaN(value)) value = fallback;
        if (Double.isInfinite(value)) value = fallback;
        return value;
    }

    /**
     * Limits a gain to ±6 for the narrow path or ±12 otherwise, and treats NaN or infinite as 0.
     * For example, 9.5 stays 9.5 on the wide path but becomes 6 on the narrow one.
     */
    private static double clampGain(double value, boolean narrowBand) {
        double min = narrowBand ? -6.0 : -12.0;
        double max = narrowBand ? 6.0 : 12.0;
        double gain = replaceNonFinite(value, 0.0);
        gain = Math.max(min, Math.min(max, gain));
        return gain;
    }

    // When set, the bandwidth is half the frequency instead of frequency / quality.
    public static boolean halfScale = true;

    /**
     * Returns the frequency in kHz after clamping it between a slot-dependent floor and 22050 Hz.
     * Slots 0–1 allow 25 Hz, slots 2–4 allow 100 Hz and later slots allow 110 Hz. For slot 3 and
     * 50 Hz, the value rises to 100 and the result is 0.1. A NaN input survives Math.max/min, but
     * toUnitScale turns it into 0.1.
     */
    static double computeFrequency(int slot, double value) {
        double minFreq;
        if (slot < 2) {
            minFreq = 25.0;
        } else if (slot < 5) {
            minFreq = 100.0;
        } else {
            minFreq = 110.0;
        }
        value = Math.max(minFreq, Math.min(22050.0, value));
        double result = toUnitScale(value);
        result = replaceNonFinite(result, minFreq);
        return result;
    }

    /**
     * Clamps the gain between the LevelOffsets bounds for the slot's clamped kHz frequency. A NaN
     * gain passes through Math.max/min unchanged, so the NaN-to-zero replacement has to come last.
     */
    static double computeGain(int slot, double frequency, double gain) {
        frequency = computeFrequency(slot, frequency);
        double lower = LevelOffsets.lower(frequency);
        double upper = LevelOffsets.upper(frequency);
        gain = Math.max(lower, Math.min(upper, gain));
        gain = replaceNonFinite(gain, 0.0);
        return gain;
    }

    /**
     * Gives the bandwidth in kHz as either frequency/2 or frequency/Q. For 1000 Hz this is 0.5
     * with halfScale on, or 0.25 with it off and Q 4.
     */
    private static double toBandwidth(AudioParamsSpec params) {
        if (halfScale) {
            return params.getFrequency() / 2 / 1000.0;
        }
        double f = params.getFrequency();
        double q = params.getQuality();
        return f / q / 1000.0;
    }

    /**
     * Returns null for a null buffer or a span outside the array. Otherwise it returns the bundles
     * parsed before the first record that fails a check.
     */
    public static ArrayList<Bundle> parseBundles(byte[] data, int offset, int size) {
        if (data == null) return null;
        if (offset + size < 3) return null;
        if (offset < 0 || offset + size > data.length) return null;
        ArrayList<Bundle> result = new ArrayList<>();
        // Each record needs at least a header byte, one more byte and a length byte, so i + 2 must
        // stay inside the span.
        for (int i = offset; i + 2 < offset + size; ) {
            byte header = data[i];
            int length = ByteUtil.toUnsignedInt(data[i + 2]);
            if (length < 2) return result;
            if (header != 0x04 && header != 0x02 && header != 0x0A) return result;
            // A 0x04 or 0x02 record spans 3 + length bytes, so a length byte of 5 gives 8. A 0x0A
            // record takes size bytes, which also ends the loop.
            if (header != 0x0A) {
                length = 3 + length;
                if (i + length > data.length) return result;
                // Sub-parsers read up to offset+5, so a 0x04 record needs at least 6 bytes.
                if (header == 0x04 && length < 6) return result;
            } else {
                length = size;
            }
            // A record that parses to null is skipped while the walk goes on.
            Bundle msg = parseBundle(data, i, length);
            if (msg != null) {
                result.add(msg);
            }
            i += length;
        }
        return result;
    }

    private static void log(String msg) {
        Logger.log("Packet-152x", msg);
    }

    /**
     * Copies each entry. Among the first two, any entry with frequency between 25 and 100 Hz also
     * goes to narrow as a copy with gain clamped to ±6. Its wide copy then has gain 0, so only the
     * narrow path shapes that band. When wide is non-null, every entry lands in it, so five
     * entries in give five out.
     */
    private static void splitEntries(ArrayList<AudioParamsSpec> source, ArrayList<AudioParamsSpec> wide, ArrayList<AudioParamsSpec> narrow) {
        for (int i = 0; i < source.size(); i++) {
            AudioParamsSpec param = source.get(i).copy();
            double frequency = param.getFrequency();
            if (i < 2 && frequency <= 100.0 && frequency >= 25.0) {
                AudioParamsSpec lowParam = param.copy();
                lowParam.setGain(clampGain(param.getGain(), true));
                narrow.add(lowParam);
                param.setGain(0.0);
            }
            if (wide != null) wide.add(param);
        }
    }

    /**
     * Works only for ids that need no bundle. Ids 2 and 6 read a bundle and so return null here.
     */
    public static byte[] buildPacketForId(int id) {
        return buildRequest(id, null);
    }

    /**
     * Computes coefficient bytes for one sample rate. Type 3 runs the PEQ library on exactly five
     * bands at 32, 44.1 or 48. Type 2 runs the LPF library on one or two bands at 4, 5.5125 or 6.
     * Any other type gives null. Rates are compared exactly, so callers must pass the same
     * literals getSampleRates returns.
     */
    private static byte[] buildParams(int pktType, double sampleRate, ArrayList<AudioParamsSpec> entries) {
        if (entries == null) return null;
        if (sampleRate < 1.0) return null;
        log("calcParams: id=" + pktType);
        if (pktType == 0x03) {
            boolean match = true;
            if (sampleRate != 32.0 && sampleRate != 44.1 && sampleRate != 48.0) match = false;
            if (!match) return null;
            int count = entries.size();
            if (count != 5) return null;

            double[] gains = new double[count];
            double[] freqs = new double[count];
            double[] widths = new double[count];
            // Bands reach the library in kHz, with gains limited to ±12.
            for (int i = 0; i < count; i++) {
                AudioParamsSpec p = entries.get(i);
                widths[i] = toBandwidth(p);
                freqs[i] = toUnitScale(p.getFrequency());
                gains[i] = clampGain(p.getGain(), false);
            }

            log("calcParams: peqJniWrapper calc params start");

            // The first pass uses a scale of 1.0. A -1 result from exec is only logged, and the
            // run continues.
            PeqJniWrapper.setParam(pktType, sampleRate, 0, 1, 0, 0, 1.0);
            for (int i = 0; i < count; i++) {
                PeqJniWrapper.setPeqPoint(pktType, i, freqs[i], gains[i], widths[i]);
            }
            int ret = PeqJniWrapper.exec(pktType);
            log("calcParams: peqJniWrapper.exec(id)=" + ret + " #first");
            if (ret == -1) {
                log("calcParams: calc peq fails > 50 !");
            }
            // A nonzero check value triggers a second full pass with that value as the scale.
            // setParam and every setPeqPoint are repeated before exec runs again.
            double v = PeqJniWrapper.getFgainCheckGscalValue(pktType);
            if (v != 0.0) {
                PeqJniWrapper.setParam(pktType, sampleRate, 0, 1, 0, 0, v);
                for (int i = 0; i < count; i++) {
                    PeqJniWrapper.setPeqPoint(pktType, i, freqs[i], gains[i], widths[i]);
                }
                ret = PeqJniWrapper.exec(pktType);
                log("calcParams: peqJniWrapper.exec(id)=" + ret + " #last");
            }
            // Parameters are read before destroy, and destroy is called for this pktType on both
            // the failure and success paths.
            double[] source = PeqJniWrapper.getFwParam(pktType);
            if (source == null) {
                log("calcParams: peqJniWrapper calc params fail");
                PeqJniWrapper.destroy(pktType);
                log("calcParams: peqJniWrapper calc params stop");
                return null;
            }
            log("calcParams: peqJniWrapper src.length=" + source.length);

            // Only the first 37 values are kept; a shorter source would make arraycopy throw.
            double[] data = new double[37];
            System.arraycopy(source, 0, data, 0, data.length);
            PeqJniWrapper.destroy(pktType);
            log("calcParams: peqJniWrapper calc params stop");

            // The last value is multiplied by 10^-0.6, about 0.251, so 2.0 becomes roughly 0.502.
            double exponent = -0.6;
            double scaler = Math.pow(10.0, exponent);
            data[data.length - 1] = data[data.length - 1] * scaler;

            byte[] pl = FloatCodec.encodeDoubles(data);
            log("calcParams: pl.length=" + pl.length);
            return pl;
        } else if (pktType == 0x02) {
            boolean match = true;
            if (sampleRate != 4.0 && sampleRate != 5.5125 && sampleRate != 6.0) match = false;
            if (!match) return null;
            int count = entries.size();
            // The narrow path takes one or two bands, since splitEntries can put at most two
            // entries in narrow.
            if (count < 1 || count > 2) return null;
            double[] gains = new double[count];
            double[] freqs = new double[count];
            double[] widths = new double[count];
            for (int i = 0; i < count; i++) {
                AudioParamsSpec p = entries.get(i);
                widths[i] = toBandwidth(p);
                freqs[i] = toUnitScale(p.getFrequency());
                // Gains are limited to ±6 here, the same bound splitEntries applies.
                gains[i] = clampGain(p.getGain(), true);
            }

            log("calcParams: lpfJniWrapper calc params start");
            LpfJniWrapper.setParam(pktType, sampleRate, 0, 1, 0, 0, 1.0, count);
            for (int i = 0; i < count; i++) {
                LpfJniWrapper.setPeqPoint(pktType, i, freqs[i], gains[i], widths[i]);
            }
            int ret = LpfJniWrapper.exec(pktType);
            log("calcParams: lpfJniWrapper.exec(id)=" + ret + " #first");
            if (ret == -1) {
                log("calcParams: calc lpf fails > 50 !");
            }
            double vLpf = LpfJniWrapper.getFgainCheckGscalValue(pktType);
            if (vLpf != 0.0) {
                LpfJniWrapper.setParam(pktType, sampleRate, 0, 1, 0, 0, vLpf, count);
                for (int i = 0; i < count; i++) {
                    LpfJniWrapper.setPeqPoint(pktType, i, freqs[i], gains[i], widths[i]);
                }
                ret = LpfJniWrapper.exec(pktType);
                log("calcParams: lpfJniWrapper.exec(id)=" + ret + " #last");
            }
            double[] source = LpfJniWrapper.getFwParam(pktType);
            if (source == null) {
                log("calcParams: lpfJniWrapper calc params fail");
                LpfJniWrapper.destroy(pktType);
                log("calcParams: lpfJniWrapper calc params stop");
                return null;
            }
            log("calcParams: lpfJniWrapper src.length=" + source.length);

            // The LPF branch keeps 15 values and applies no final scaling, unlike the PEQ branch.
            double[] data = new double[15];
            System.arraycopy(source, 0, data, 0, data.length);
            LpfJniWrapper.destroy(pktType);
            log("calcParams: lpfJniWrapper calc params stop");
            byte[] pl = FloatCodec.encodeDoubles(data);
            log("calcParams: pl.length=" + pl.length);
            return pl;
        }
        return null;
    }

    /**
     * Needs a bundle with exactly five bands. A "channel" of 2 puts 0x44 in byte 5, and any other
     * value puts 0x48.
     */
    public static byte[] buildCommand(int cmd, Bundle bundle) {
        ArrayList<AudioParamsSpec> entries = extractEntries(bundle);
        if (entries == null) return null;
        int channelVal = 0x48;
        int channel = bundle.getInt("channel", 0);
        if (channel == 2) channelVal = 0x44;

        // Command 1 sends raw band values instead of coefficients. It writes five kHz frequencies,
        // five bandwidth factors and five gains as floats, in that order, which is the layout
        // parseIndicate reads back under 0x6C.
        if (cmd == 1) {
            int count = entries.size();
            if (count != 5) return null;
            float[] freq = new float[count];
            float[] gain = new float[count];
            float[] factor = new float[count];
            int idx = 0;
            for (AudioParamsSpec param : entries) {
                freq[idx] = (float) computeFrequency(idx, param.getFrequency());
                idx++;
            }
            idx = 0;
            for (AudioParamsSpec param : entries) {
                gain[idx] = (float) computeGain(idx, param.getFrequency(), param.getGain());
                idx++;
            }
            idx = 0;
            // The factor is taken from the kHz frequency already stored in freq. So 1000 Hz with
            // halfScale gives 0.5, rounded to two decimals.
            for (AudioParamsSpec param : entries) {
                double q;
                if (halfScale) {
                    q = freq[idx] / 2.0f;
                } else {
                    q = freq[idx];
                    q = q / param.getQuality();
                }
                factor[idx] = (float) BaseUtil.round(q, 2);
                idx++;
            }
            ArrayList<byte[]> items = new ArrayList<>();
            items.add(FloatCodec.encodeFloats(freq));
            items.add(FloatCodec.encodeFloats(factor));
            items.add(FloatCodec.encodeFloats(gain));

            // The size assumes four bytes per float: 4 × 5 × 3 + 6 = 66, which leaves 62 in the
            // length byte.
            byte[] pkt = createHeader(4 * count * items.size() + 6);
            pkt[4] = 0x6D;
            pkt[5] = (byte) channelVal;
            int offset = 6;
            for (byte[] item : items) {
                System.arraycopy(item, 0, pkt, offset, item.length);
                offset += item.length;
            }
            return pkt;

        } else if (cmd == 2) {
            // Command 2 sends LPF coefficients for the low bands only, one block per rate in
            // ascending order, after a 7-byte prefix whose byte 6 is 0x08. It returns null when no
            // entry in the first two slots lies between 25 and 100 Hz, or when any block fails.
            int offset = 7;
            ArrayList<AudioParamsSpec> lowList = new ArrayList<>();
            // Passing null for wide keeps only the narrow entries.
            splitEntries(entries, null, lowList);
            if (lowList.isEmpty()) return null;

            ArrayList<byte[]> bands = new ArrayList<>();
            double[] rates = getSampleRates(false, false);
            for (double r : rates) {
                bands.add(buildParams(cmd, r, lowList));
            }
            if (bands.isEmpty()) return null;

            int totalLen = 0;
            for (byte[] b : bands) {
                if (b == null) return null;
                totalLen += b.length;
            }
            byte[] pkt = createHeader(totalLen + offset);
            pkt[4] = (byte) 0xBB;
            pkt[5] = (byte) channelVal;
            pkt[6] = 0x08;
            int pos = 7;
            for (byte[] b : bands) {
                System.arraycopy(b, 0, pkt, pos, b.length);
                pos += b.length;
            }
            return pkt;

        } else if (cmd == 3) {
            // Command 3 runs the PEQ library on all five entries, where the low bands have gain 0,
            // and marks byte 6 with 0x01.
            int offset = 7;
            ArrayList<AudioParamsSpec> highList = new ArrayList<>();
            splitEntries(entries, highList, new ArrayList<>());
            if (highList.isEmpty()) return null;

            ArrayList<byte[]> bands = new ArrayList<>();
            double[] rates = getSampleRates(true, false);
            for (double r : rates) {
                bands.add(buildParams(cmd, r, highList));
            }
            if (bands.isEmpty()) return null;

            int totalLen = 0;
            for (byte[] b : bands) {
                if (b == null) return null;
                totalLen += b.length;
            }
            byte[] pkt = createHeader(totalLen + offset);
            pkt[4] = (byte) 0xBB;
            pkt[5] = (byte) channelVal;
            pkt[6] = 0x01;
            int pos = 7;
            for (byte[] b : bands) {
                System.arraycopy(b, 0, pkt, pos, b.length);
                pos += b.length;
            }
            return pkt;
        }
        return null;
    }

    /**
     * Builds the combined frame with PEQ coefficients at 44.1 only. If any low band exists, LPF
     * coefficients at 5.5125 are appended, and byte 6 becomes 0x19 instead of 0x11.
     */
    public static byte[] buildEqPacket(Bundle bundle) {
        ArrayList<AudioParamsSpec> entries = extractEntries(bundle);
        if (entries == null) return null;
        ArrayList<AudioParamsSpec> lowList = new ArrayList<>();
        ArrayList<AudioParamsSpec> highList = new ArrayList<>();
        splitEntries(entries, highList, lowList);
        if (highList.isEmpty()) return null;

        ArrayList<byte[]> bands = new ArrayList<>();
        double[] rates = getSampleRates(true, true);
        for (double r : rates) {
            bands.add(buildParams(0x03, r, highList));
        }
        if (bands.isEmpty()) return null;

        int bandType = 0x11;
        if (!lowList.isEmpty()) {
            bandType = 0x19;
            rates = getSampleRates(false, true);
            for (double r : rates) {
                bands.add(buildParams(0x02, r, lowList));
            }
        }

        int totalLen = 0;
        for (byte[] b : bands) {
            // A single failed coefficient block discards the whole frame.
            if (b == null) return null;
            totalLen += b.length;
        }
        int channel = bundle.getInt("channel", 0);
        int channelVal = 0x48;
        if (channel == 2) channelVal = 0x44;

        byte[] pkt = createHeader(totalLen + 7);
        // -69 is the signed form of 0xBB, the same code that commands 2 and 3 write.
        pkt[4] = -69;
        pkt[5] = (byte) channelVal;
        pkt[6] = (byte) bandType;
        int pos = 7;
        for (byte[] b : bands) {
            System.arraycopy(b, 0, pkt, pos, b.length);
            pos += b.length;
        }
        return pkt;
    }

    /**
     * With legacy set, it returns only the middle rate: 44.1 for the high band, 5.5125 for the low
     * band. Otherwise it returns all three rates in ascending order, which also fixes the order of
     * the blocks in the frame.
     */
    private static double[] getSampleRates(boolean highBand, boolean legacy) {
        if (highBand) {
            if (legacy) return new double[]{44.1};
            return new double[]{32.0, 44.1, 48.0};
        }
        if (legacy) return new double[]{5.5125};
        return new double[]{4.0, 5.5125, 6.0};
    }

    /**
     * Decodes one record starting at off. It returns a Bundle only for a 9-byte 0x0A record or a
     * 0x04 record that a sub-parser accepts; otherwise it returns null.
     */
    public static Bundle parseBundle(byte[] buf, int off, int len) {
        if (buf == null) return null;
        if (buf.length < 1) return null;
        log("translate: bytes=" + BaseUtil.bytesToHexWithSeparator(buf, off, len, " "));
        byte kind = buf[off];
        log("translate: header type=" + kind);
        // A 0x0A record of exactly 9 bytes becomes cmd -15, with the 8 bytes after the header
        // stored as a hex string.
        if (kind == 0x0A && len == 9) {
            Bundle msg = createBundle(-15);
            msg.putString("license", BaseUtil.bytesToHex(buf, off + 1, len - 1));
            return msg;
        }

        if (kind == 0x04) {
            if (buf.length < 6) return null;
            int sz = ByteUtil.toUnsignedInt(buf[off + 2]);
            // The length byte must match the record: 5 for an 8-byte record.
            if (sz + 3 != len) return null;
            // Records whose codes are 0xE8/0x4A, or whose first code is 0x10 or 0x11, yield no
            // bundle.
            if (buf[off + 3] == -24 && buf[off + 4] == 0x4A) return null;
            byte c = buf[off + 3];
            byte g = buf[off + 4];
            if (c == 0x11 || c == 0x10) return null;
            // A five-byte body holds two key-code bytes and a status. Role-switch and
            // audio-transparency matches are only logged, and this shape always yields null.
            if (sz == 5) {
                if (len == 8) {
                    byte k0 = buf[off + 5];
                    byte k1 = buf[off + 6];
                    log("translate: keyCode kc1=" + k0 + " kc2=" + k1 + " status=" + buf[off + 7]);
                    byte[] role = StatusCodes.ROLE_SWITCH_CODE;
                    if (k0 == role[0] && k1 == role[1]) {
                        log("translate: role-switch");
                    }
                    byte[] audio = StatusCodes.AUDIO_TRANSPARENCY_CODE;
                    if (k0 == audio[0] && k1 == audio[1]) {
                        log("translate: audio-transparency");
                    }
                }
                return null;
            }
            // Byte 4 selects the sub-parser, tested in report, response, indicate order. A byte
            // matching none of them falls through to null.
            if (FrameChecks.isReport(g)) {
                return parseReport(buf, off, len);
            }
            if (FrameChecks.isResponse(g)) {
                return parseResponse(buf, off, len);
            }
            if (FrameChecks.isIndicate(g)) {
                return parseIndicate(buf, off, len);
            }
        }

        if (kind == 0x02) {
            // No bundle is built for a 0x02 record, whatever the validator returns.
            FrameValidator.isValid(buf);
        }
        return null;
    }

    /**
     * Returns the "data" list only when it has exactly five entries and none is null. Anything
     * else gives null, which every builder turns into a null frame.
     */
    private static ArrayList<AudioParamsSpec> extractEntries(Bundle bundle) {
        if (bundle == null) return null;
        if (!bundle.containsKey("data")) return null;
        ArrayList<AudioParamsSpec> raw = bundle.getParcelableArrayList("data");
        if (raw == null) return null;
        if (raw.size() != 5) return null;
        ArrayList<AudioParamsSpec> result = new ArrayList<>();
        for (AudioParamsSpec p : raw) {
            if (p != null) result.add(p);
        }
        if (result.size() != 5) return null;
        return result;
    }

    /**
     * Allocates the whole frame with the prefix 01 00 FC and the length of what follows. The cast
     * keeps only the low eight bits, so a 66-byte frame stores 62.
     */
    private static byte[] createHeader(int totalLength) {
        byte[] data = new byte[totalLength];
        data[0] = 0x01;
        data[1] = 0;
        data[2] = -4;
        data[3] = (byte) (totalLength - 4);
        return data;
    }

    /**
     * Dispatches outgoing requests by cmd; unknown values give null.
     */
    public static byte[] buildRequest(int cmd, Bundle bundle) {
        if (cmd == 2) {
            return buildEqPacket(bundle);
        }
        // 0x6C in byte 4 is the same code that parseIndicate decodes into cmd -2 band settings.
        if (cmd == -2) {
            int data = bundle != null ? bundle.getInt("data", 0) : 0;
            byte[] frame = createHeader(6);
            frame[4] = (byte) 0x6C;
            // Data 2 selects 68 (0x44) and anything else 72 (0x48), as in the -8 branch.
            frame[5] = data == 2 ? (byte) 68 : (byte) 72;
            return frame;
        }
        if (cmd == 6) {
            if (bundle == null || !bundle.containsKey("data")) return null;
            int level = bundle.getInt("data");
            // The level is clamped to 0–127 so it fits in one byte without turning negative; 200
            // becomes 127 and -5 becomes 0.
            level = Math.max(0, Math.min(127, level));
            return FrameCodes.withPayload(FrameCodes.VOLUME_PREFIX, new byte[]{(byte) level});
        }
        if (cmd == -10) {
            // The default is 1, so a missing bundle or key selects CHANNEL_ONE; only 2 selects
            // CHANNEL_TWO.
            int data = bundle != null ? bundle.getInt("data", 1) : 1;
            if (data == 2) {
                return FrameCodes.CHANNEL_TWO;
            }
            return FrameCodes.CHANNEL_ONE;
        }
        // -16 (0xF0) is the code that parseIndicate decodes as cmd -8 with a version string.
        if (cmd == -8) {
            int data = bundle != null ? bundle.getInt("data", 0) : 0;
            if (data == 2) {
                return FrameCodes.frame((byte) -16, (byte) 68);
            }
            return FrameCodes.frame((byte) -16, (byte) 72);
        }
        if (cmd == 0x0E) {
            // A fixed frame in the createHeader layout, where length byte 2 covers the trailing
            // 0xB0 and 72.
            return new byte[]{1, 0, -4, 2, ByteUtil.toByte(176), 72};
        }
        return null;
    }

    /**
     * Every parsed bundle carries its message kind under "cmd".
     */
    private static Bundle createBundle(int cmd) {
        Bundle message = new Bundle();
        message.putInt("cmd", cmd);
        return message;
    }

    /**
     * Dispatches on the code at offset+3 and reads the body from offset+5. ogf 75 maps to channel
     * 0, 71 maps to channel 2, and any other value to Integer.MIN_VALUE.
     */
    private static Bundle parseIndicate(byte[] data, int offset, int length) {
        if (data == null) return null;
        if (data.length < 6) return null;
        if (offset + length > data.length) return null;
        if (length < 6) return null;

        int sz = ByteUtil.toUnsignedInt(data[offset + 2]);
        if (sz < 2) return null;
        byte ocf = data[offset + 3];
        byte ogf = data[offset + 4];
        log("parseIndicate: ocf=" + ocf + " ogf=" + ogf);
        int pos = offset + 5;

        if (ocf == -7) {
            if (pos + 1 > data.length) return null;
            int ch = Integer.MIN_VALUE;
            if (ogf == 71) {
                ch = 2;
            } else if (ogf == 75) {
                ch = 0;
            }
            Bundle message = createBundle(-10);
            message.putInt("channel", ch);
            // The byte is signed, so 0x80–0xFF reads as negative and clamps to 0, and anything
            // above 100 clamps to 100.
            int b = data[pos];
            message.putInt("data", Math.max(0, Math.min(100, b)));
            return message;
        }

        // 0xB8 reports a level, always for channel 2.
        if (ocf == -72) {
            if (pos + 1 > data.length) return null;
            Bundle message = createBundle(-10);
            message.putInt("channel", 2);
            int b = data[pos];
            message.putInt("data", Math.max(0, Math.min(100, b)));
            return message;
        }

        // The version is two unsigned bytes followed by two 16-bit values from bytesToShort. For
        // example, 1, 2, 3 and 4 format as 1.2.3.4.
        if (ocf == -16) {
            if (pos + 6 > data.length) return null;
            int major = ByteUtil.toUnsignedInt(data[pos]);
            int minor = ByteUtil.toUnsignedInt(data[pos + 1]);
            int patch = ByteUtil.bytesToShort(data[pos + 2], data[pos + 3]);
            int build = ByteUtil.bytesToShort(data[pos + 4], data[pos + 5]);

            int channel = Integer.MIN_VALUE;
            if (ogf == 75) {
                channel = 0;
            }
            if (ogf == 71) {
                channel = 2;
            }

            String version = String.format(Locale.getDefault(), "%d.%d.%d.%d", major, minor, patch, build);
            log("parseIndicate: fwVer=" + version + " channel=" + channel);
            Bundle msg = createBundle(-8);
            msg.putString("data", version);
            msg.putInt("channel", channel);
            return msg;
        }

        // Band settings use the command-1 layout of 60 float bytes. The length byte minus the two
        // code bytes must also cover them.
        if (ocf == 0x6C) {
            if (pos + 60 > data.length) return null;
            sz = sz - 2;
            if (sz < 60) return null;

            ArrayList entries = new ArrayList<>();
            byte[] buf = new byte[4];
            for (int i = 0; i < 5; i++) {
                System.arraycopy(data, pos, buf, 0, buf.length);
                // Frequencies are stored in kHz, so 1.0 becomes 1000 Hz.
                float freq = (float) (FloatCodec.readFloat(buf) * 1000.0);
                pos = pos + 4;

                // pos has already moved by 4, so +16 lands 20 bytes past this frequency and
                // +36 lands 40 past it.
                System.arraycopy(data, pos + 16, buf, 0, buf.length);
                double quality = FloatCodec.readFloat(buf);
                quality = quality * 1000.0;

                System.arraycopy(data, pos + 36, buf, 0, buf.length);
                float gain = FloatCodec.readFloat(buf);

                AudioParams p = AudioParams.create();
                p.setFrequency((int) freq);
                // Q is frequency over bandwidth in Hz, so 1000 Hz with factor 0.5 gives 500 and Q
                // 2. The entry's frequency is truncated to int, but Q uses the unrounded float.
                p.setQuality(freq / (float) quality);
                p.setGain(gain);
                entries.add(p);
            }

            int channel = Integer.MIN_VALUE;
            if (ogf == 75) {
                channel = 0;
            }
            if (ogf == 71) {
                channel = 2;
            }
            Bundle msg = createBundle(-2);
            msg.putParcelableArrayList("data", entries);
            msg.putInt("channel", channel);
            return msg;
        }
        return null;
    }

    /**
     * 0xED gives cmd -14 whose flag is true only for body byte 1. 0xE0 gives a level as cmd -10,
     * with ogf 74 mapping to channel 0 and 70 to channel 2. The length byte is not consulted here.
     */
    private static Bundle parseReport(byte[] data, int offset, int length) {
        if (data == null) return null;
        if (data.length < 6) return null;
        if (offset + length > data.length) return null;
        if (length < 6) return null;

        byte ocf = data[offset + 3];
        byte ogf = data[offset + 4];
        log("parseReport: ocf=" + ocf + " ogf=" + ogf);
        int pos = offset + 5;

        if (ocf == -19) {
            if (pos + 1 > data.length) return null;
            Bundle msg = createBundle(-14);
            boolean active = data[pos] == 0x01;
            msg.putBoolean("data", active);
            return msg;
        }

        if (ocf == -32) {
            if (pos + 1 > data.length) return null;
            int ch = Integer.MIN_VALUE;
            if (ogf == 70) {
                ch = 2;
            }
            if (ogf == 74) {
                ch = 0;
            }
            Bundle msg = createBundle(-10);
            msg.putInt("channel", ch);
            int v = data[pos];
            msg.putInt("data", Math.max(0, Math.min(100, v)));
            return msg;
        }
        return null;
    }

    /**
     * Only logs the code pair and the first body byte; every response yields null.
     */
    private static Bundle parseResponse(byte[] data, int offset, int length) {
        if (data == null) return null;
        if (data.length < 6) return null;
        if (offset + length > data.length) return null;
        if (length < 6) return null;
        byte ocf = data[offset + 3];
        byte ogf = data[offset + 4];
        byte resp = data[offset + 5];
        log("parseResp: ocf=" + ocf + " ogf=" + ogf + " resp=" + resp);
        return null;
    }
}
