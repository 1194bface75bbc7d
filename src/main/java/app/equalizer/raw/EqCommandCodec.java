/*
 * Encodes equalizer and hearing-related requests into framed byte packets for an MchpTransport and
 * decodes the device's reply frames into Bundles. Outgoing requests enter through onCommand, which
 * maps a command number to an action code and optional payload, wraps it with wrapFrame and writes
 * it; bare read requests are followed by a second write of an empty array. Incoming bytes enter
 * through receive, where dispatchFrame checks the header and lengths, picks a decoder by action
 * code and forwards the result with sendVendorCommand. Each reply Bundle carries a negative "cmd"
 * number equal to the onCommand number that requests that action. payloadLength is the size table
 * both directions share.
 */
package app.equalizer.raw;

import android.os.Bundle;

import app.audio.AudioParams;
import app.audio.AudioParamsSpec;
import app.util.BaseUtil;
import app.util.Logger;
import app.util.ValueCodec;

import app.bluetooth.BundleDecoder;

import java.util.ArrayList;

/**
 * All helpers are static and take the transport as an argument; the only field is the shared empty
 * array below.
 */
class EqCommandCodec extends BaseHandler {

    /**
     * Zero-length array written after each bare read request in sendFramed and for command -22;
     * nothing here ever writes into it.
     */
    private static final byte[] emptyPayload = newEmptyPayload();

    EqCommandCodec(MchpTransport transport) {
        super(transport);
    }

    /**
     * 返回数据的长度，不包含包头和包尾的长度
     */
    private static int payloadLength(int actionCode, boolean bothOut) {
        // With bothOut true the keys are outgoing onCommand numbers (45, 39, 37, ...); with false
        // they are incoming action codes. Sizes exclude the frame header, the checksum and the
        // 2-byte action code. Codes 1, 37 and 38 appear in both tables, and 38 has a different
        // size in each (4 outgoing, 8 incoming).
        if (bothOut) {
            switch (actionCode) {
                case 1: return 20;
                case 45: return 46;
                case 39: return 250;
                case 37: return 2;
                case 38: return 4;
                case 42: return 4;
                case 40: return 2;
                case 46: return 4;
                case 47: return 8;
                case 48: return 16;
            }
        } else {
            switch (actionCode) {
                case 1: return 20;
                case 3: return 20;
                case 14: return 46;
                case 5: return 12;
                case 7: return 22;
                case 21: return 8;
                case 10: return 4;
                case 12: return 2;
                case 38: return 8;
                case 164: return 2;
                case 37: return 2;
            }
        }
        // Unlisted codes yield Integer.MIN_VALUE. A reply check of the form lenDataPart <
        // MIN_VALUE can never fail, and new byte[MIN_VALUE] throws, so callers must pass only
        // listed codes.
        return Integer.MIN_VALUE;
    }

    /**
     * Turns one packed 20-byte block into one AudioParams per unpacked value. Every entry gets the
     * given channel and a gain decoded with clampRange(..., false). This mirrors encodeEqBands. A
     * null or wrong-sized block, or a failed unpack, gives null, and callers treat that as a bad
     * frame.
     */
    private static ArrayList<AudioParamsSpec> parseEqBands(int channel, byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // 20 is the size payloadLength(1, ...) gives and the size encodeEqBands requires of its
        // own packed output.
        if (bytes.length != 20) {
            return null;
        }
        // Uses the same BitPacker arguments as encodeEqBands, so a block packed there unpacks
        // here.
        short[] bands = new BitPacker(38, 0, 5, 32).unpack(bytes);
        if (bands == null) {
            return null;
        }
        ArrayList<AudioParamsSpec> list = new ArrayList<>();
        for (int index = 0; index < bands.length; index++) {
            AudioParams band = AudioParams.create();
            band.setChannel(channel);
            band.setGain(ValueCodec.clampRange(bands[index], false));
            list.add(band);
        }
        return list;
    }

    /**
     * All debug output of this class goes through here with an empty tag.
     */
    private static void log(String msg){
        Logger.log("", msg);
    }


    /**
     * Checks one inbound frame starting at wp and decodes its data part. The layout is the one
     * wrapFrame writes: 0xAA, a 2-byte length, two fixed bytes, a 1-byte data-part length, a
     * 2-byte big-endian action code, the payload and a trailing byte. Decoders read only the
     * payload copy, never the original buffer. The method returns true only after a decoder has
     * built a Bundle and passed it to sendVendorCommand.
     */
    private static boolean dispatchFrame(MchpTransport from, byte[] pData, int wp) {
        if (from == null) {
            return false;
        }
        if (pData != null && wp >= 0) {
            if (from.getSink() == null) {
                return false;
            } else if (ByteUtils.maskByte(pData[wp], 255) != 170) {
                return false;
            }else {
                // The length field counts everything after itself except the final byte. For an
                // action with no payload it is 5, and the whole frame is 5 + 4 = 9 bytes, which is
                // what the next check requires to be present.
                int nPayloadLen = ByteUtils.readShort(pData, wp + 1);
                if (nPayloadLen >= 0) {
                    // Six bytes is the smallest span that holds the start byte, the length, the
                    // two fixed bytes and the data-length byte.
                    if (pData.length - wp < nPayloadLen + 4 || pData.length - wp < 6) {
                        return false;
                    } else {
                        log("" + nPayloadLen);
                        wp += 3;//跳过包头和2字节长度
                        // These are the two fixed bytes wrapFrame writes after the length field.
                        wp += 2;//跳过2字节
                        int lenDataPart = ByteUtils.maskByte(pData[wp++], 255);//再1字节长度是数据部分的长度
                        // The data-part length includes the 2-byte action code and must fit in
                        // what is left of the buffer. A value of 2 means an action with no
                        // payload.
                        if (lenDataPart < 0 || lenDataPart > pData.length - wp) {
                            return false;
                        }
                        log("" + lenDataPart);
                        int actionCode = ByteUtils.readBigEndianShort(pData, wp);
                        log("" + actionCode);
                        wp += 2;//跳过action
                        // From here on, lenDataPart is the payload length alone. A data part
                        // shorter than the action code rejects the frame.
                        if ((lenDataPart -= 2) < 0) {
                            return false;
                        }
                        log("doD2Hr: data length=" + lenDataPart);
                        byte[] data = new byte[lenDataPart];
                        System.arraycopy(pData, wp, data, 0, lenDataPart);
                        // offset walks the payload copy in the decoders that read fields in
                        // sequence. Other decoders read fixed byte positions.
                        int offset = 0;

                        // Combined user EQ read: a 20-byte left block, a 20-byte right block, two
                        // signed pre-gain words and a mode word, 46 bytes in all.
                        if (actionCode == 14) {
                            if (lenDataPart < payloadLength(actionCode, false)) {
                                return false;
                            }
                            Bundle bundle = new Bundle();
                            // Each channel's block is copied into tmp because parseEqBands accepts
                            // only an array of exactly 20 bytes.
                            byte[] tmp  = new byte[20];
                            int[] channels = new int[]{1, 2};
                            for (int channel : channels) {
                                System.arraycopy(data, offset, tmp, 0, tmp.length);
                                offset += tmp.length;
                                ArrayList<AudioParamsSpec> list = parseEqBands(channel, tmp);
                                // If either block fails to decode, the whole frame is dropped, so
                                // this Bundle never carries just one channel.
                                if (list != null && !list.isEmpty()) {
                                    bundle.putParcelableArrayList(channel == 1 ? "eqLeft" : "eqRight", list);
                                }else {
                                    return false;
                                }
                            }
                            for (String s : new String[]{"userPreGainLeft", "userPreGainRight"}) {
                                // The short cast sign-extends the word, so a raw 0xFFF6 becomes
                                // -10 before clampOffset decodes it.
                                short a = (short) ByteUtils.readBigEndianShort(data, offset);
                                bundle.putInt(s, ValueCodec.clampOffset(a, false));
                                offset += 2;
                            }
                            // Mode is true only for the all-ones word 0xffff; any other value,
                            // including 1, reads as false.
                            bundle.putBoolean("mode", ByteUtils.readBigEndianShort(data, offset) == 0xffff);
                            offset +=2;
                            // offset is 46 at this point, so a payload longer than 46 bytes is
                            // rejected rather than partly read.
                            if (offset != lenDataPart) {
                                log("doD2Hr: detect position error at GET_HA_USER_EQ_AND_PRE_GAIN");
                                return false;
                            }
                            // -32 is also the onCommand number that requests action 14.
                            bundle.putInt("cmd", -32);
                            BaseHandler.sendVendorCommand(from, bundle);
                        }
                        // Actions 1 and 3 skip this chain and go to the single-channel EQ decoder
                        // in the final branch.
                        if (actionCode != 1 && actionCode != 3) {
                            if (actionCode == 240) {
                                // The whole action-240 payload goes to BundleDecoder with the
                                // argument 2. A null result rejects the frame.
                                Bundle bundle = BundleDecoder.decode(data, 2);
                                if (bundle == null) {
                                    return false;
                                } else {
                                    bundle.putInt("cmd", -27);
                                    BaseHandler.sendVendorCommand(from, bundle);
                                    return true;
                                }
                            } else if (actionCode == 5) {
                                // Status read: six big-endian words in 12 bytes (afc, mfaLeft,
                                // mfaRight, lowCutLeft, lowCutRight, nrVadLevel), with an optional
                                // seventh word for inr. Each flag is true only when its word
                                // equals 1.
                                if (lenDataPart < payloadLength(actionCode, false)) {
                                    return false;
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("afc", ByteUtils.readBigEndianShort(data, offset) == 1);
                                    offset += 2;
                                    bundle.putBoolean("mfaLeft", ByteUtils.readBigEndianShort(data, offset) == 1);
                                    offset += 2;
                                    bundle.putBoolean("mfaRight", ByteUtils.readBigEndianShort(data, offset) == 1);
                                    offset += 2;
                                    bundle.putBoolean("lowCutLeft", ByteUtils.readBigEndianShort(data, offset) == 1);
                                    offset += 2;
                                    bundle.putBoolean("lowCutRight", ByteUtils.readBigEndianShort(data, offset) == 1);
                                    offset += 2;
                                    bundle.putInt("nrVadLevel", ValueCodec.clampThreeBitsAlt(ByteUtils.readBigEndianShort(data, offset), false));
                                    offset += 2;
                                    // offset is 12 here. Advancing it to 14 first means inr is
                                    // read from bytes 12-13 only when the payload holds at least
                                    // 14 bytes, so a 12-byte reply leaves "inr" out of the Bundle.
                                    if (lenDataPart >= (offset+=2)) {
                                        bundle.putBoolean("inr", ByteUtils.readBigEndianShort(data, offset - 2) == 1);
                                    }
                                    bundle.putInt("cmd", -30);
                                    BaseHandler.sendVendorCommand(from, bundle);
                                    return true;
                                }
                            } else if (actionCode == 7) {
                                if (lenDataPart < payloadLength(actionCode, false)) {
                                    return false;
                                } else {
                                    // Mode selection read: the mode count and mode index sit at
                                    // fixed bytes 8 and 10, while the per-mode words are read from
                                    // byte 0 onward.
                                    int modeIndex = ByteUtils.readBigEndianShort(data, 10);
                                    int modeCount = ByteUtils.readBigEndianShort(data, 8);
                                    ArrayList<Bundle> parcelableList = new ArrayList<>();
                                    // 模式列表从数据开头读取，共 modeCount + 1 项
                                    for (int mode = 0; mode <= modeCount; mode++) {
                                        // Each word is bounds-checked against the payload, so a
                                        // modeCount too large for the reply rejects the frame
                                        // instead of reading past the array.
                                        if (offset + 2 > lenDataPart) {
                                            return false;
                                        }
                                        // Only the low 7 bits are used: bits 0-3 are the four
                                        // flags and bits 4-6 the NR/VAD level. For example, 0x35
                                        // sets mfaLeft and lowCutLeft true and the other two
                                        // false, and gives a level of (0x30 >> 4) = 3 before
                                        // clampThreeBitsAlt.
                                        int modeBits = ByteUtils.readBigEndianShort(data, offset) & 127;
                                        offset += 2;
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("mfaLeft", (modeBits & 1) == 1);
                                        bundle.putBoolean("mfaRight", (modeBits & 2) == 2);
                                        bundle.putBoolean("lowCutLeft", (modeBits & 4) == 4);
                                        bundle.putBoolean("lowCutRight", (modeBits & 8) == 8);
                                        bundle.putInt("nrVadLevel", ValueCodec.clampThreeBitsAlt((modeBits & 112) >> 4, false));
                                        parcelableList.add(bundle);
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("modeIndex", modeIndex);
                                    bundle.putInt("modeCount", modeCount);
                                    bundle.putParcelableArrayList("mode", parcelableList);
                                    bundle.putInt("levelOffset", ByteUtils.readBigEndianShort(data, 12));
                                    int levelCount = ByteUtils.readBigEndianShort(data, 14);
                                    bundle.putInt("levelCount", levelCount);
                                    // Each level is clamped into 0..levelCount; with levelCount 5,
                                    // a raw 9 becomes 5.
                                    bundle.putInt("levelLeft", Math.max(0, Math.min(levelCount, ByteUtils.readBigEndianShort(data, 16))));
                                    bundle.putInt("levelRight", Math.max(0, Math.min(levelCount, ByteUtils.readBigEndianShort(data, 18))));
                                    bundle.putBoolean("afc", ByteUtils.readBigEndianShort(data, 20) == 1);
                                    // The later fields are optional and are added only when the
                                    // payload is long enough: inr needs 24 bytes, the two AFC
                                    // extras 28, and the last pair of flags 32.
                                    if (lenDataPart >= 24) {
                                        bundle.putBoolean("inr", ByteUtils.readBigEndianShort(data, 22) == 1);
                                    }
                                    if (lenDataPart >= 28) {
                                        bundle.putDouble("afcExtraLeft", ValueCodec.bytesToDouble(data, 24));
                                        bundle.putDouble("afcExtraRight", ValueCodec.bytesToDouble(data, 26));
                                    }
                                    if (lenDataPart >= 32) {
                                        bundle.putBoolean("", ByteUtils.readBigEndianShort(data, 28) != 0);
                                        bundle.putBoolean("", ByteUtils.readBigEndianShort(data, 30) != 0);
                                    }
                                    bundle.putInt("cmd", -31);
                                    BaseHandler.sendVendorCommand(from, bundle);
                                    return true;
                                }
                            } else if (actionCode == 21) {
                                if (lenDataPart < payloadLength(actionCode, false)) {
                                    return false;
                                } else {
                                    // Low-cut thresholds: two on levels at bytes 0 and 2 and two
                                    // off levels at bytes 4 and 6, each decoded with
                                    // clampThreeBits(..., false).
                                    int[] lowCutOnLevel = new int[]{ByteUtils.readBigEndianShort(data, 0), ByteUtils.readBigEndianShort(data, 2)};
                                    int[] lowCutOffLevel = new int[]{ByteUtils.readBigEndianShort(data, 4), ByteUtils.readBigEndianShort(data, 6)};

                                    for (int index = 0; index < 2; ++index) {
                                        lowCutOnLevel[index] = ValueCodec.clampThreeBits(lowCutOnLevel[index], false);
                                        lowCutOffLevel[index] = ValueCodec.clampThreeBits(lowCutOffLevel[index], false);
                                    }

                                    Bundle bundle = new Bundle();
                                    // The keys and 2-element arrays match what onCommand 41 reads,
                                    // so a decoded reply can be sent back as a set request.
                                    bundle.putIntArray("lowCutOffLevel", lowCutOffLevel);
                                    bundle.putIntArray("lowCutOnLevel", lowCutOnLevel);
                                    bundle.putInt("cmd", -28);
                                    BaseHandler.sendVendorCommand(from, bundle);
                                    return true;
                                }
                            } else if (actionCode == 10) {
                                if (lenDataPart < payloadLength(actionCode, false)) {
                                    return false;
                                } else {
                                    Bundle bundle = new Bundle();
                                    for (String s : new String[]{"userPreGainLeft", "userPreGainRight"}) {
                                        // Signed decode, the same as for the pre-gain words of
                                        // action 14.
                                        bundle.putInt(s, ValueCodec.clampOffset((short) ByteUtils.readBigEndianShort(data, offset), false));
                                        offset += 2;
                                    }
                                    bundle.putInt("cmd", -29);
                                    BaseHandler.sendVendorCommand(from, bundle);
                                    return true;
                                }
                            } else if (actionCode == 12) {
                                if (lenDataPart < payloadLength(actionCode, false)) {
                                    return false;
                                } else {
                                    int volume = ByteUtils.readBigEndianShort(data, offset);
                                    // The raw word is decoded with clampThreeBitsCopy and stored
                                    // under the empty key, the same key onCommand 40 reads back.
                                    volume = ValueCodec.clampThreeBitsCopy(volume, false);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("", volume);
                                    bundle.putInt("cmd", -26);
                                    BaseHandler.sendVendorCommand(from, bundle);
                                    return true;
                                }
                            } else if (actionCode == 37) {
                                if (lenDataPart < payloadLength(actionCode, false)) {
                                    return false;
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("cmd", -33);
                                    // State is true only when the word equals 1.
                                    bundle.putBoolean("state", ByteUtils.readBigEndianShort(data, offset) == 1);
                                    BaseHandler.sendVendorCommand(from, bundle);
                                    return true;
                                }
                            } else if (actionCode == 164) {
                                if (lenDataPart < payloadLength(actionCode, false)) {
                                    return false;
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("cmd", -34);
                                    // The two payload bytes are converted with bytesToDouble, the
                                    // same helper used for the AFC extras of action 7.
                                    bundle.putDouble("data", ValueCodec.bytesToDouble(data, offset));
                                    BaseHandler.sendVendorCommand(from, bundle);
                                    return true;
                                }
                            } else if (actionCode != 38) {
                                return false;
                            } else if (lenDataPart < payloadLength(actionCode, false)) {
                                return false;
                            } else {
                                // INR read: words 0-3 are the auto-mute flag, sensitivity, level
                                // and frequency. The variable first holds the flag and is then
                                // reused for the frequency word. The order and the clampByMode
                                // modes (3 for sensitivity, 2 for level, 1 for frequency) match
                                // onCommand 47.
                                int xBandActive = ByteUtils.readBigEndianShort(data, offset);
                                boolean autoMute = xBandActive == 1;
                                offset += 2;
                                int dataForInrSense = ByteUtils.readBigEndianShort(data, offset);
                                offset += 2;
                                int dataForInrLevel = ByteUtils.readBigEndianShort(data, offset);
                                offset += 2;
                                xBandActive = ByteUtils.readBigEndianShort(data, offset);
                                xBandActive = ValueCodec.clampByMode(xBandActive, 1);
                                dataForInrSense = ValueCodec.clampByMode(dataForInrSense, 3);
                                dataForInrLevel = ValueCodec.clampByMode(dataForInrLevel, 2);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("inr", autoMute);
                                bundle.putInt("inrFreq", xBandActive);
                                bundle.putInt("inrSense", dataForInrSense);
                                bundle.putInt("inrLevel", dataForInrLevel);
                                bundle.putInt("cmd", -35);
                                BaseHandler.sendVendorCommand(from, bundle);
                                return true;
                            }
                        } else if (lenDataPart < payloadLength(actionCode, false)) {
                            return false;
                        } else {
                            // Action 1 carries the channel-1 EQ block and action 3 the channel-2
                            // block. parseEqBands further requires the payload to be exactly 20
                            // bytes, not just at least 20. The channel goes under the empty key,
                            // the same key onCommand -1 reads.
                            int chn = actionCode == 1 ? 1 : 2;
                            ArrayList<AudioParamsSpec> list = parseEqBands(chn, data);
                            if (list == null || list.isEmpty()) {
                                return false;
                            }
                            Bundle bundle = new Bundle();
                            bundle.putInt("", chn);
                            bundle.putInt("cmd", -1);
                            bundle.putParcelableArrayList("data", list);
                            BaseHandler.sendVendorCommand(from, bundle);
                            return true;
                        }
                    }
                }else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }


    /**
     * Bare read request: a frame holding only the action code, followed by the empty write.
     */
    private static boolean sendCommand(MchpTransport codec, int code) {

        return sendFramed(codec, code, null, true);

    }

    /**
     * Maps an onCommand number to a wire request. Negative numbers are reads that send a bare
     * action code. Most positive numbers build a payload from the Bundle and send it through
     * sendRawPayload, and a few write raw 7-byte packets or empty arrays. Returns false for a null
     * transport, Integer.MIN_VALUE, an unknown number, or a Bundle that lacks a required value.
     */
    private static boolean sendCommandWithArgs(MchpTransport codec, int i, Bundle bundle) {
        if (codec == null) {
            return false;
        } else if (i == Integer.MIN_VALUE) {
            return false;
        } else {
            if (i == -22) {
                return codec.write(emptyPayload);
            } else if (i == -24) {
                // With no Bundle, the empty write is sent. With a Bundle, "data" defaults to true,
                // so only an explicit false skips the 240 request.
                if (bundle != null && bundle.getBoolean("data", true)) {
                    return sendCommand(codec, 240);
                } else {
                    return codec.write(newEmptyPayload());
                }
            } else if (i == -1) {
                boolean handled = false;
                // Channel 1 requests action 1 and channel 2 requests action 3. Any other value, or
                // a missing empty key, returns false without writing.
                if (bundle != null && bundle.containsKey("")) {
                    int id = bundle.getInt("", Integer.MIN_VALUE);
                    if (id == 1) {
                        return sendCommand(codec, 1);
                    }
                    if (id == 2 && sendCommand(codec, 3)) {
                        handled = true;
                    }
                }
                return handled;
            } else if (i == -25) {
                return sendCommand(codec, 242);
            } else if (i == -27) {
                return sendCommand(codec, 240);
            } else if (i == -30) {
                return sendCommand(codec, 5);
            } else if (i == -31) {
                return sendCommand(codec, 7);
            } else if (i == -28) {
                return sendCommand(codec, 21);
            } else if (i == -29) {
                return sendCommand(codec, 10);
            } else if (i == -26) {
                return sendCommand(codec, 12);
            } else if (i == -32) {
                return sendCommand(codec, 14);
            } else if (i == -33) {
                return sendCommand(codec, 37);
            } else if (i == -34) {
                return sendCommand(codec, 164);
            } else if (i == -35) {
                return sendCommand(codec, 38);
            } else if (i == 45) {
                // Combined EQ write, the mirror of action 14. All five keys must be present. The
                // 46-byte payload holds the left block, the right block, two pre-gain words and a
                // mode word, and goes out as action 15.
                if (bundle != null && !bundle.isEmpty()) {
                    for (String s : new String[]{"eqLeft", "eqRight", "userPreGainLeft", "userPreGainRight", "mode"}) {
                        if (!bundle.containsKey(s)) {
                            return false;
                        }
                    }
                    ArrayList<AudioParamsSpec> bands;
                    byte[] tmp;
                    int wp = 0;
                    byte[] payload = new byte[payloadLength(i, true)];
                    for (String s : new String[]{"eqLeft", "eqRight"}) {
                        bands = bundle.getParcelableArrayList(s);

                        tmp = encodeEqBands(bands);
                        if (tmp == null) {
                            return false;
                        } else {
                            System.arraycopy(tmp, 0, payload, wp, tmp.length);
                            wp += tmp.length;
                        }
                    }
                    for (String key : new String[]{"userPreGainLeft", "userPreGainRight"}) {
                        ByteUtils.writeShort(payload, wp, ValueCodec.clampOffset(bundle.getInt(key), true));
                        wp += 2;
                    }
                    // Mode true is written as 0xffff, the only value the action-14 decoder reads
                    // back as true.
                    ByteUtils.writeShort(payload, wp, bundle.getBoolean("mode") ? 0xffff: 0);
                    wp += 2;
                    // A layout mismatch is only logged; the send still goes ahead.
                    if (wp != payload.length) {
                        log("doD2Hr: detect position error at SET_HA_USER_EQ_AND_PRE_GAIN");
                    }
                    return sendRawPayload(codec, 15, payload);
                }
                return false;
            } else if (i == 44) {
                // Sends action 241 with no payload, as a framed write without the trailing empty
                // write.
                return sendRawPayload(codec, 241, null);
            } else if (i == 39) {
                byte[] bytes = bundle != null ? bundle.getByteArray("data") : null;
                // Passes a caller-built payload through unchanged. It must be exactly 250 bytes,
                // which gives a data part of 252 that still fits the one-byte length in wrapFrame.
                return bytes != null && bytes.length == payloadLength(i, true) && sendRawPayload(codec, 243, bytes);
            } else if (i == 1) {
                boolean result = false;
                if (bundle != null && !bundle.isEmpty()) {
                    ArrayList<AudioParamsSpec> bands = bundle.getParcelableArrayList("data");
                    if (bands != null && !bands.isEmpty()) {
                        byte[] payload = null;
                        // Channel 1 is written as action 2 and channel 2 as action 4. Any other
                        // value returns false before anything is encoded.
                        int action = bundle.getInt("", Integer.MIN_VALUE);
                        if (action == 1) {
                            action = 2;
                        } else if (action == 2) {
                            action = 4;
                        } else {
                            action = Integer.MIN_VALUE;
                        }
                        if (action == Integer.MIN_VALUE) {
                            return false;
                        }
                        payload = encodeEqBands(bands);
                        result = payload != null && sendRawPayload(codec, action, payload);
                    }
                }
                return result;
            } else if (i == 37) {
                if (bundle == null || bundle.isEmpty()) {
                    return false;
                } else {
                    int threshold = bundle.getInt("data", Integer.MIN_VALUE);
                    if (threshold == Integer.MIN_VALUE) {
                        return false;
                    } else if (threshold < 0 || threshold >= 4) {
                        return false;
                    } else {
                        byte[] bytes = new byte[payloadLength(i, true)];
                        ByteUtils.writeShort(bytes, 0, threshold);
                        return sendRawPayload(codec, 8, bytes);
                    }
                }
            } else if (i == 38) {
                if (bundle == null || bundle.isEmpty()) {
                    return false;
                } else {
                    int levelLeft = bundle.getInt("levelLeft", Integer.MIN_VALUE);
                    if (levelLeft == Integer.MIN_VALUE) {
                        return false;
                    } else {
                        int levelRight = bundle.getInt("levelRight", Integer.MIN_VALUE);
                        if (levelRight == Integer.MIN_VALUE) {
                            return false;
                        } else {
                            // Both levels are written as given, as two words, and sent as action
                            // 9.
                            byte[] bytes = new byte[payloadLength(i, true)];
                            ByteUtils.writeShort(bytes, 0, levelLeft);
                            ByteUtils.writeShort(bytes, 2, levelRight);
                            return sendRawPayload(codec, 9, bytes);
                        }
                    }
                }
            } else if (i == 43) {
                if (bundle == null || bundle.isEmpty()) {
                    return false;
                } else {
                    // Status write, the mirror of action 5. Each flag becomes a word 0 or 1,
                    // written byte by byte with a zero high byte, followed by the encoded NR/VAD
                    // level and, only when the key exists, inr. Sent as action 6.
                    String[] keys = new String[]{"afc", "mfaLeft", "mfaRight", "lowCutLeft", "lowCutRight"};
                    boolean hasInr = bundle.containsKey("inr");
                    int index;
                    // (5 + 1) * 2 = 12 bytes, or (5 + 2) * 2 = 14 when inr is present.
                    byte[] bytes = new byte[(keys.length + (hasInr ? 2 : 1)) * 2];
                    index = -1;
                    for (String key : keys) {
                        bytes[++index] = 0;
                        bytes[++index] = (byte) (bundle.getBoolean(key) ? 1 : 0);
                    }
                    int nrVadLevel = ValueCodec.clampThreeBitsAlt(bundle.getInt("nrVadLevel", 0), true);
                    bytes[++index] = 0;
                    // Only the low byte of the encoded level is kept; the high byte is written as
                    // 0.
                    bytes[++index] = (byte) nrVadLevel;
                    if (hasInr) {
                        bytes[++index] = 0;
                        bytes[++index] = (byte) (bundle.getBoolean("inr") ? 1 : 0);
                    }
                    return sendRawPayload(codec, 6, bytes);
                }
            } else if (i == 41) {
                if (bundle == null || bundle.isEmpty()) {
                    return false;
                } else {
                    int[] lowCutOnLevel = bundle.getIntArray("lowCutOnLevel");
                    // Both arrays must exist and hold exactly two entries, or nothing is sent.
                    if (lowCutOnLevel != null && lowCutOnLevel.length == 2) {
                        int[] lowCutOffLevel = bundle.getIntArray("lowCutOffLevel");
                        if (lowCutOffLevel != null && lowCutOffLevel.length == 2) {
                            int a = 0;
                            for (a = 0; a < 2; ++a) {
                                // Encodes each entry in place in the arrays obtained from the
                                // Bundle before they are written.
                                lowCutOnLevel[a] = ValueCodec.clampThreeBits(lowCutOnLevel[a], true);
                                lowCutOffLevel[a] = ValueCodec.clampThreeBits(lowCutOffLevel[a], true);
                            }
                            // Four words: the on levels at bytes 0 and 2 and the off levels at 4
                            // and 6, the layout the action-21 decoder reads. Sent as action 22.
                            byte[] bytes = new byte[(lowCutOnLevel.length + lowCutOffLevel.length) * 2];
                            a = 0;
                            for (int x:lowCutOnLevel) {
                                ByteUtils.writeShort(bytes, a, x);
                                a += 2;
                            }
                            for(int m = 0; m < lowCutOffLevel.length; a += 2, m++) {
                                ByteUtils.writeShort(bytes, a, lowCutOffLevel[m]);
                            }
                            return sendRawPayload(codec, 22, bytes);
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            } else if (i == 42) {
                if (bundle == null || bundle.isEmpty()) {
                    return false;
                } else {
                    int left = bundle.getInt("userPreGainLeft", Integer.MIN_VALUE);
                    if (left == Integer.MIN_VALUE) {
                        return false;
                    } else {
                        int right = bundle.getInt("userPreGainRight", Integer.MIN_VALUE);
                        if (right == Integer.MIN_VALUE) {
                            return false;
                        } else {
                            // Pre-gains are encoded with clampOffset(..., true), the counterpart
                            // of the reply decode, and sent as action 11.
                            left = ValueCodec.clampOffset(left, true);
                            right = ValueCodec.clampOffset(right, true);
                            byte[] bytes = new byte[payloadLength(i, true)];
                            ByteUtils.writeShort(bytes, 0, left);
                            ByteUtils.writeShort(bytes, 2, right);
                            return sendRawPayload(codec, 11, bytes);
                        }
                    }
                }
            } else if (i == 40) {
                if (bundle == null || bundle.isEmpty()) {
                    return false;
                } else {
                    int threshold = bundle.getInt("", Integer.MIN_VALUE);
                    if (threshold == Integer.MIN_VALUE) {
                        return false;
                    } else {
                        // Encoded with clampThreeBitsCopy(..., true) and sent as a single word
                        // with action 13.
                        threshold = ValueCodec.clampThreeBitsCopy(threshold, true);
                        byte[] bytes = new byte[payloadLength(i, true)];
                        ByteUtils.writeShort(bytes, 0, threshold);
                        return sendRawPayload(codec, 13, bytes);
                    }
                }
            } else if (i == 47) {
                if (bundle == null || bundle.isEmpty()) {
                    return false;
                } else {
                    // INR write, the mirror of action 38: flag, sensitivity, level and frequency
                    // as four words, sent as action 39. Missing keys read as false or 0 before
                    // clamping.
                    int autoMute = bundle.getBoolean("inr") ? 1: 0;
                    int inrSense = bundle.getInt("inrSense");
                    int inrLevel = bundle.getInt("inrLevel");
                    inrSense = ValueCodec.clampByMode(inrSense, 3);
                    inrLevel = ValueCodec.clampByMode(inrLevel, 2);
                    int xBandActive = ValueCodec.clampByMode(bundle.getInt("inrFreq"), 1);
                    byte[] bytes = new byte[payloadLength(i, true)];
                    ByteUtils.writeShort(bytes, 0, autoMute);
                    ByteUtils.writeShort(bytes, 2, inrSense);
                    ByteUtils.writeShort(bytes, 4, inrLevel);
                    ByteUtils.writeShort(bytes, 6, xBandActive);
                    return sendRawPayload(codec, 39, bytes);
                }
            } else if (i == 46) {
                if (bundle == null || bundle.isEmpty()) {
                    return false;
                } else {
                    // Level and duration each pass through toUnsigned16, with modes 1 and 2, and
                    // are written as the two words of action 36.
                    int level = ValueCodec.toUnsigned16(bundle.getInt("level"), 1);
                    int duration = ValueCodec.toUnsigned16(bundle.getInt("durationInSeconds"), 2);
                    byte[] bytes = new byte[payloadLength(i, true)];
                    ByteUtils.writeShort(bytes, 0, level);
                    ByteUtils.writeShort(bytes, 2, duration);
                    return sendRawPayload(codec, 36, bytes);
                }
            } else if (i == 48) {
                if (bundle == null || bundle.isEmpty()) {
                    return false;
                } else {
                    Bundle left = bundle.getBundle("left");
                    if (left != null && !left.isEmpty()) {
                        Bundle right = bundle.getBundle("right");
                        if (right != null && !right.isEmpty()) {
                            int freqLeft = left.getInt("freq"),
                                    freqRight = right.getInt("freq");
                            // A zero frequency on either side zeroes both. For example, left 500
                            // and right 0 sends 0 and 0.
                            if (freqLeft == 0 || freqRight == 0) {
                                freqLeft = 0;
                                freqRight = freqLeft;
                            }
                            int gainLeft = ValueCodec.doubleToFixed(left.getDouble("gain")),
                                    gainRight = ValueCodec.doubleToFixed(right.getDouble("gain"));
                            byte[] bytes = new byte[payloadLength(i, true)];
                            // Eight words, four per side: 0, frequency, fixed-point gain, 0. Sent
                            // as action 161.
                            ByteUtils.writeShort(bytes, 0, 0);
                            ByteUtils.writeShort(bytes, 2, freqLeft);
                            ByteUtils.writeShort(bytes, 4, gainLeft);
                            ByteUtils.writeShort(bytes, 6, 0);
                            ByteUtils.writeShort(bytes, 8, 0);
                            ByteUtils.writeShort(bytes, 10, freqRight);
                            ByteUtils.writeShort(bytes, 12, gainRight);
                            ByteUtils.writeShort(bytes, 14, 0);
                            return sendRawPayload(codec, 161, bytes);
                        }
                    }
                    return false;
                }
            } else if (i == 49) {
                boolean enable = bundle != null && bundle.getBoolean("data");
                // Enable and disable are separate action codes with no payload; a missing Bundle
                // means disable.
                return sendRawPayload(codec, enable ? 162 : 163, null);
            } else if (i == 7) {
                int wearMode;
                if (bundle != null) {
                    wearMode = bundle.getInt("", 0);
                } else {
                    wearMode = 0;
                }
                // This builds a raw 7-byte packet directly, not through wrapFrame: 0xAA, a length
                // of 3, the bytes 2 and 0, one code byte, and a checksum. The empty-key value 0, 1
                // or 2 picks code 48, 125 or 127; any other value returns false.
                if (wearMode == 0) {
                    i = 48;
                } else if (wearMode == 1) {
                    i = 125;
                } else if (wearMode == 2) {
                    i = 127;
                } else {
                    i = Integer.MIN_VALUE;
                }
                if (i == Integer.MIN_VALUE) {
                    return false;
                } else {
                    byte[] packet = new byte[7];
                    packet[0] = (byte)170;
                    packet[1] = (byte)0;
                    packet[2] = (byte)3;
                    packet[3] = (byte)2;
                    packet[4] = (byte)0;
                    packet[5] = (byte)i;
                    //sum
                    i = 0;
                    // i is reused as the loop index once the code byte is stored, and the checksum
                    // byte doubles as the running sum.
                    for(packet[6] = 0; i < packet.length - 1; ++i) {
                        packet[6] = (byte)(packet[6] + packet[i]);
                    }
                    // The subtraction binds tighter than the mask, so all seven bytes sum to 426
                    // modulo 256. For wear mode 0 the first six bytes sum to 170+0+3+2+0+48 = 223,
                    // and the last byte is (426 - 223) & 255 = 203.
                    packet[6] = (byte)(426 - packet[6] & 255);
                    return codec.write(packet);
                }
            } else if (i == 8) {
                int wearMode;
                if (bundle != null) {
                    wearMode = bundle.getInt("", 0);
                } else {
                    wearMode = 0;
                }
                // Same raw packet as command 7, with codes 49, 126 and 128 for values 0, 1 and 2.
                if (wearMode == 0) {
                    i = 49;
                } else if (wearMode == 1) {
                    i = 126;
                } else if (wearMode == 2) {
                    i = 128;
                } else {
                    i = Integer.MIN_VALUE;
                }
                if (i == Integer.MIN_VALUE) {
                    return false;
                } else {
                    byte[] packet = new byte[7];
                    packet[0] = (byte)170;
                    packet[1] = (byte)0;
                    packet[2] = (byte)3;
                    packet[3] = (byte)2;
                    packet[4] = (byte)0;
                    packet[5] = (byte)i;
                    //sum
                    i = 0;
                    for(packet[6] = 0; i < packet.length - 1; ++i) {
                        packet[6] = (byte)(packet[6] + packet[i]);
                    }
                    // Same checksum rule as command 7.
                    packet[6] = (byte)(426 - packet[6] & 255);
                    return codec.write(packet);
                }
            } else if (i == 36) {
                int channel;
                if (bundle != null) {
                    channel = bundle.getInt("mode", Integer.MIN_VALUE);
                } else {
                    channel = Integer.MIN_VALUE;
                }
                // Same raw packet. The "mode" value 1, 2 or 3 picks code 110, 111 or 113; no
                // Bundle, or a missing key, returns false.
                if (channel == 1) {
                    i = 110;
                } else if (channel == 2) {
                    i = 111;
                } else if (channel == 3) {
                    i = 113;
                } else {
                    i = Integer.MIN_VALUE;
                }
                if (i == Integer.MIN_VALUE) {
                    return false;
                } else {
                    byte[] packet = new byte[7];
                    packet[0] = (byte)170;
                    packet[1] = (byte)0;
                    packet[2] = (byte)3;
                    packet[3] = (byte)2;
                    packet[4] = (byte)0;
                    packet[5] = (byte)i;
                    //sum
                    i = 0;
                    for(packet[6] = 0; i < packet.length - 1; ++i) {
                        packet[6] = (byte)(packet[6] + packet[i]);
                    }
                    // Same checksum rule as command 7.
                    packet[6] = (byte)(426 - packet[6] & 255);
                    return codec.write(packet);
                }
            } else if (i == 30) {
                // Each of these commands writes a zero-length array and returns the transport's
                // write result.
                return codec.write(new byte[]{});
            } else if (i == 31) {
                return codec.write(new byte[]{});
            } else if (i == 32) {
                return codec.write(new byte[]{});
            } else if (i == 33) {
                return codec.write(new byte[]{});
            } else if (i == 34) {
                return codec.write(new byte[]{});
            } else if (i == 35) {
                return codec.write(new byte[]{});
            } else if (i == 28) {
                return codec.write(new byte[]{});
            } else if (i == 29) {
                return codec.write(new byte[]{});
            } else {
                // Unknown positive numbers write nothing.
                return false;
            }
        }
    }

    /**
     * Data部分内容为payload
     */
    private static boolean sendRawPayload(MchpTransport codec, int code, byte[] payload) {

        return sendFramed(codec, code, payload, false);

    }

    /**
     * Data部分内容为payload
     */
    private static boolean sendFramed(MchpTransport codec, int code, byte[] payload, boolean pool) {
        // Writes the frame from buildCommand. When pool is set and that write succeeded, it also
        // writes emptyPayload and returns the second result. If the first write fails, it returns
        // false and the empty write is skipped.
        if(codec == null){
            return false;
        }else{
            boolean result = codec.write(buildCommand(code, payload));
            if (result) {
                if(pool){
                    return codec.write(emptyPayload);
                }
            }
            return result;
        }
    }

    private static byte[] newEmptyPayload() {
        // A new zero-length array on each call; command -24 writes one of these instead of the
        // shared field.
        return new byte[]{};
    }

    private static byte[] encodeEqBands(ArrayList<AudioParamsSpec> bands) {
        // Packs up to 32 band gains into the 20-byte block that parseEqBands reads. A null, empty
        // or over-32 list gives null, and both callers turn that into false.
        byte[] packed;
        if (bands == null) {
            return null;
        }
        if (bands.isEmpty()) {
            return null;
        }

        final int eqCount = bands.size();
        if (eqCount > 32) {
            return null;
        }
        // Unfilled slots get the encoded value of gain 0, so a 10-band list still fills all 32
        // slots, with slots 10-31 at zero gain.
        short[] equalizers = new short[32];
        for(int index = 0; index < equalizers.length; ++index) {
            equalizers[index] = (short) ValueCodec.clampRange(0, true);
        }

        for(int k = 0; k < eqCount; ++k) {
            final AudioParamsSpec band = bands.get(k);
            if (band != null) {
                // Gains are rounded to int before encoding; a null entry leaves its slot at zero
                // gain.
                equalizers[k] = (short)ValueCodec.clampRange(BaseUtil.roundToInt(band.getGain()), true);
            }
        }

        packed = new BitPacker(38, 0, 5, equalizers.length).pack(equalizers);

        // Any packed size other than 20 bytes is treated as a failure.
        return packed == null || packed.length != payloadLength(1, true)? null : packed;
    }

    private static byte[] buildCommand(int actionCode, byte[] payload) {
        // The data part is the 2-byte action code followed by the payload, so its length is the
        // payload length + 2, or just 2 with no payload.
        byte[] bytes = new byte[(payload != null ? payload.length + 2 : 2)];
        ByteUtils.writeShort(bytes, 0, actionCode);
        if (payload != null) {
            System.arraycopy(payload, 0, bytes, 2, payload.length);
        }
        return wrapFrame(bytes);
    }

    private static byte[] wrapFrame(byte[] bytes) {
        // Wraps a data part into a frame of data length + 7 bytes: 0xAA, a 2-byte length (data
        // length + 3), 0x36, 0, a 1-byte data length, the data, and a checksum. For an action with
        // no payload the data is 2 bytes, the length field 5 and the frame 9 bytes.
        int payloadLen;
        int sum;

        //sum
        sum = 0;
        payloadLen = bytes != null?0 + bytes.length:0;
        int frameLen = payloadLen + 3;
        byte[] result;
        result = new byte[frameLen + 4];

        result[0] = (byte)0xAA;
        ByteUtils.writeShort(result, 1, frameLen);

        result[3] = (byte)0x36;//54
        result[4] = (byte)0;//0
        // This length fits in one byte, so a data part must stay at or below 255 bytes; the
        // largest sent here is 250 + 2 = 252.
        result[5] = (byte)(payloadLen);


        for(int index = 0; index < 6; ++index) {
            // The sum is taken over signed byte values; only its low 8 bits affect the checksum.
            sum += result[index];
        }

        if (bytes != null) {
            log("ActionCode=" + ByteUtils.readBigEndianShort(bytes, 0));

            for(int index = 0; index < bytes.length; ++index) {
                sum += bytes[index];
                result[6 + index] = bytes[index];
            }
        }

        // Same rule as the raw packets: the subtraction binds first, so all bytes of the frame sum
        // to 426 modulo 256.
        result[result.length - 1] = (byte)(426 - sum & 0xff);
        return result;
    }

    /**
     * 回调方法
     */
    @Override
    public Void receive(byte[] pData, int wp, int len) {
        // Hands the frame to dispatchFrame together with the owner transport; the dispatch result
        // is not passed back to the caller.
        dispatchFrame(owner, pData, wp);
        return null;
    }

    @Override
    public boolean onCommand(int cmd, Bundle args) {
        // Every outgoing request goes through sendCommandWithArgs, and the boolean returned
        // reflects the transport's write results.
        return sendCommandWithArgs(owner, cmd, args);
    }
}//end of class EqCommandCodec
