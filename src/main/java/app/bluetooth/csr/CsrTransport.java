/*
 * Encodes numbered commands into frames written to the output stream, and decodes frames read back
 * into result bundles. onCommand calls buildCommand, which picks a command id and payload and
 * wraps them with sendFrame, then writes the frame and, for -6, -7 and -18, calls scheduleTimeout.
 * receive splits incoming bytes with splitPackets and hands flagged replies to handlePacket and
 * other packets to handleEvent. Both build bundles with newResultBundle and pass them to
 * dispatchResult. State learned from replies feeds later commands: the -6 reply sets apiVersion,
 * which selects the codes for -14, -2 and 2, and the -14 reply sets useChannel, which decides
 * whether commands 9 and -13 honour a "channel" argument.
 */
package app.bluetooth.csr;

import android.os.Bundle;
import android.util.SparseArray;

import app.audio.AudioParams;
import app.audio.AudioParamsSpec;
import bluetooth.transport.BaseTransport;
import app.bluetooth.BundleDecoder;
import bluetooth.transport.HciCodec;
import app.protocol.packet.error.TransportException;
import app.util.BaseUtil;
import app.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Outgoing commands become frames sent with vendor 10. Replies and events are split out of the
 * input stream and turned into result bundles, which are dispatched as -36.
 */
public class CsrTransport extends BaseTransport {
    /**
     * Taken from the "apiVer" key of the decoded -6 reply; starts at 0 and is reset to 0 by
     * command 3. PacketCompat uses it to map the -14, -2 and 2 requests to codes and to recognise
     * the matching replies, so those exchanges depend on the -6 reply having been handled first.
     */
    private int apiVersion;
    /**
     * Set once a -14 reply carrying the channel flag has been handled. While false, a decoded -6
     * reply with apiVersion of 3 or more triggers another -14 request. Command 3 clears it.
     */
    private boolean bandsReady;
    /**
     * Set by release and never cleared; it makes release run once and makes dispatchResult drop
     * results that arrive afterwards.
     */
    private boolean closed;
    /**
     * Payload of the first -6 reply part (709) without its leading byte, held until the second
     * part (33478) arrives; null when nothing is buffered.
     */
    private byte[] pendingFirstPart;
    /**
     * Same role as pendingFirstPart for the -18 exchange, whose parts arrive as 693 and then
     * 33462.
     */
    private byte[] pendingSecondPart;
    /**
     * True only when the last -14 reply carried value 1; reset by command 3. While false, commands
     * 9 and -13 ignore the "channel" argument and use band group 0.
     */
    private boolean useChannel;

    public CsrTransport(InputStream inputStream, OutputStream outputStream) {
        super(inputStream, outputStream);
        this.pendingFirstPart = null;
        this.pendingSecondPart = null;
        this.vendorId = 1;
        this.tag = "Transport-CSR";
    }

    @Override
    public Bundle handleCommand(int cmd, android.os.Bundle args) {
        // Command 3 forgets what earlier replies set, so the next session starts with apiVersion 0
        // and needs a fresh -14 exchange before bands count as ready.
        if (cmd == 3) {
            this.apiVersion = 0;
            this.useChannel = false;
            this.bandsReady = false;
            return null;
        }

        // Command 4 runs the start-up steps in order: -6 first so its reply can set apiVersion,
        // then the enable flag on 544, mode 1 on 532, and finally -14 to learn whether per-channel
        // addressing is in use.
        if (cmd == 4) {
            execute(-6);
            sendEnableFlag(true);
            sendMode(1);
            execute(-14);
            return null;
        }

        // Command 12 is answered here without reaching the base class, and the probe result comes
        // back in the returned bundle instead of being dispatched.
        if (cmd == 12) {
            Bundle result = new Bundle();
            result.putInt("data", probeSupport());
            return result;
        }

        return super.handleCommand(cmd, args);
    }

    @Override
    public Void receive(byte[] data, int offset, int length) {
        if (data != null) {
            if (length >= 0) {
                if (length <= data.length) {
                    // splitPackets scans the first length bytes from index 0 and returns an empty
                    // list, not null, when no complete frame is found; frames marked START are
                    // already filtered out.
                    ArrayList<Packet> packets = splitPackets(data, length);
                    if (packets != null && !packets.isEmpty()) {
                        for (Packet pkt : packets) {
                            if (pkt == null) continue;
                            // Packets with the acknowledgement flag are replies to commands
                            // (handlePacket ignores any others). Packets without it are unsolicited
                            // events.
                            if (pkt.isAcknowledgement()) {
                                handlePacket(pkt);
                            } else {
                                handleEvent(pkt);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean command(int cmd, Object arg) {
        return onCommand(cmd, (android.os.Bundle) arg);
    }

    @Override
    public boolean onCommand(int command, android.os.Bundle args) {
        super.onCommand(command, args);
        // Only these three requests expect a reply that later calls scheduleTimeout with false: -7
        // in the 708 branch of handlePacket, and -6 and -18 in handleLongReply once both parts are
        // decoded.
        boolean needsAck = command == -7 || command == -6 || command == -18;
        byte[] result = buildCommand(command, args);
        boolean written = write(result);

        if (written) {
            if (needsAck) {
                scheduleTimeout(command, true);
            }
        }

        return written;
    }

    @Override
    public void release() {
        // The closed flag makes a second release a no-op, so super.release runs at most once.
        if (this.closed) {
            return;
        }
        this.closed = true;
        // Buffered reply halves are dropped, so a second part arriving after release finds nothing
        // to combine with and yields no bundle.
        this.pendingFirstPart = null;
        this.pendingSecondPart = null;
        super.release();
    }

    /**
     * Sends an empty frame to 768 through a separate HciCodec on the same streams and reads one
     * response. Returns 1 only if the first parsed packet is a flagged reply with vendor 10 and
     * command 768. Missing streams, a build failure, no response or any mismatch give
     * Integer.MIN_VALUE.
     */
    private int probeSupport() {
        if (this.input == null || this.output == null) return Integer.MIN_VALUE;

        byte[] packet = null;
        try {
            packet = PacketCodec.buildEmptyPacket(10, 768);
        } catch (TransportException e) {
            e.printStackTrace();
        }

        if (packet == null) return Integer.MIN_VALUE;

        // A separate HciCodec on the same streams does both the write and the read, so the probe
        // response is read directly here.
        HciCodec bt = new HciCodec(this.input, this.output);
        bt.write(packet);
        bt.pause(100);

        byte[] response = bt.readPacket(300);
        bt.close();
        if (response == null) return Integer.MIN_VALUE;

        // The response goes through the same frame splitter as live input, so START frames are
        // dropped and only the first remaining complete frame is checked.
        ArrayList<Packet> packets = splitPackets(response, response.length);
        if (packets == null || packets.isEmpty()) return Integer.MIN_VALUE;

        Packet pkt = packets.get(0);
        if (!pkt.isAcknowledgement()) return Integer.MIN_VALUE;
        if (pkt.getVendorId() != 10) return Integer.MIN_VALUE;
        if (pkt.getCommandId() != 768) return Integer.MIN_VALUE;

        return 1;
    }

    /**
     * Converts a user value to the device's fixed-point form after clamping: gain (types 1 and 6)
     * times 60, quality (4) times 4096, frequency (7) times 3, and type 5 always 0x0d. For example
     * a gain of -6.5 gives -390, a quality of 1.0 gives 4096, a frequency of 1000 gives 3000, and
     * a gain of 20 is clamped to 12 and gives 720. Any other type logs and returns
     * Integer.MIN_VALUE.
     */
    private static int encodeValue(int type, double value) {
        if (type == 5) return 0x0d;

        if (type == 1) {
            double clamped = Math.max(-36.0, Math.min(12.0, value));
            return (int) (clamped * 60.0);
        }

        if (type == 4) {
            double clamped = Math.max(0.25, Math.min(8.0, value));
            return (int) (clamped * 4096.0);
        }

        if (type == 6) {
            double clamped = Math.max(-36.0, Math.min(12.0, value));
            return (int) (clamped * 60.0);
        }

        if (type == 7) {
            double clamped = Math.max(20.0, Math.min(20000.0, value));
            return ((int) clamped) * 3;
        }

        logDump("formatValue: fail");
        return Integer.MIN_VALUE;
    }

    /**
     * Every band parameter uses param 1, so the result depends only on type and band number; for
     * types 1 and 2 encodeParamId ignores eqNum, which is why callers can pass Integer.MIN_VALUE
     * there.
     */
    private static int encodeParam(int type, int eqNum) {
        return encodeParamId(type, 1, eqNum);
    }

    /**
     * Builds a 16-bit parameter word: param in the high byte, band number in bits 4 to 7 and the
     * parameter kind in bits 0 to 3 (0 for type 5, 1 for 7, 2 for 6, 3 for 4). For example type 7,
     * param 1, band 2 gives 0x0121. Type 3 gives 0, and an out-of-range param or, for band types,
     * a band outside 1 to 5 gives Integer.MIN_VALUE.
     */
    private static int encodeParamId(int type, int param, int eqNum) {
        if (type == 3) return 0;

        boolean validParam = isValidParam(param, false);

        if (type == 2) {
            return validParam ? param << 8 : Integer.MIN_VALUE;
        }

        if (type == 1) {
            return validParam ? (param << 8) | 1 : Integer.MIN_VALUE;
        }

        if (!validParam || !isValidChannel(eqNum)) return Integer.MIN_VALUE;

        if (type == 5) {
            return (param << 8) | (eqNum << 4);
        }
        if (type == 7) {
            return (param << 8) | (eqNum << 4) | 1;
        }
        if (type == 6) {
            return (param << 8) | (eqNum << 4) | 2;
        }
        if (type == 4) {
            return (param << 8) | (eqNum << 4) | 3;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Reads the field that matches the type and encodes it. Type 5 reads no field because
     * encodeValue returns 0x0d for it whatever the value; any other type ends in encodeValue's
     * failure path with Integer.MIN_VALUE.
     */
    private static int encodeEqParam(int type, AudioParamsSpec params) {
        double value = -2.147483648E9;
        if (type == 4) {
            value = params.getQuality();
        } else if (type == 6) {
            value = params.getGain();
        } else if (type == 7) {
            value = params.getFrequency();
        }
        return encodeValue(type, value);
    }

    /**
     * A null or any non-SUCCESS status maps to 2, the value reported in "how" for failures.
     */
    private int statusToResult(PacketCodec.StatusCode status) {
        return status == PacketCodec.StatusCode.SUCCESS ? 1 : 2;
    }

    // Replies for -6 and -18 arrive in two parts; the first is buffered until the second comes in.
    private Bundle handleLongReply(int cmd, byte[] payload, boolean isFirstPart) {
        boolean isPartA = false;
        boolean isPartB = false;

        if (isFirstPart) {
            if (cmd == -6) {
                this.pendingFirstPart = null;
                if (payload == null || payload.length < 2) {
                    return null;
                }
                // Byte 0 of each part is dropped before buffering or appending; a first part
                // shorter than 2 bytes leaves nothing buffered, so the later second part yields
                // nothing.
                this.pendingFirstPart = Arrays.copyOfRange(payload, 1, payload.length);
                isPartA = true;
            }
            if (cmd == -18) {
                this.pendingSecondPart = null;
                if (payload == null || payload.length < 2) {
                    return null;
                }
                this.pendingSecondPart = Arrays.copyOfRange(payload, 1, payload.length);
                isPartB = true;
            }
            // The first part renews the scheduleTimeout call made when the request was written,
            // with the same command and true.
            if (isPartA || isPartB) {
                scheduleTimeout(cmd, true);
            }
            return null;
        }

        byte[] pendingData = null;

        // A second part shorter than 2 bytes discards the buffered first part, so pendingData
        // becomes null and the method returns null.
        if (cmd == -6) {
            if (payload == null || payload.length < 2) {
                this.pendingFirstPart = null;
            }
            pendingData = this.pendingFirstPart;
            isPartA = true;
        }

        if (cmd == -18) {
            if (payload == null || payload.length < 2) {
                this.pendingSecondPart = null;
            }
            pendingData = this.pendingSecondPart;
            isPartB = true;
        }

        if (pendingData == null) {
            return null;
        }

        // Example: a first part {s, 0x0A, 0x0B} buffered as {0x0A, 0x0B} and a second part {s,
        // 0x0C} combine to {0x0A, 0x0B, 0x0C}, which BundleDecoder then turns into a bundle.
        byte[] combined = new byte[pendingData.length + (payload.length - 1)];
        System.arraycopy(pendingData, 0, combined, 0, pendingData.length);
        System.arraycopy(payload, 1, combined, pendingData.length, payload.length - 1);

        Bundle result = BundleDecoder.decode(combined, 1);
        if (result == null) {
            return null;
        }
        // scheduleTimeout is called with false only after decoding succeeds; a null decode returns
        // before it.
        scheduleTimeout(cmd, false);
        // For -6 the decoded "apiVer" replaces apiVersion; when it is 3 or more and no -14 reply
        // has been handled yet, -14 is requested through execute.
        if (isPartA) {
            this.apiVersion = result.getInt("apiVer");
            if (!this.bandsReady) {
                if (this.apiVersion >= 3) {
                    execute(-14);
                }
            }
        }
        result.putInt("cmd", cmd);
        result.putInt("btVendor", this.vendorId);
        return result;
    }

    /**
     * Logs a received frame as an arrow, the vendor id, the command word and each payload byte in
     * hex.
     */
    private static void logPacket(Packet packet) {
        if (packet == null) return;

        StringBuilder sb = new StringBuilder("\u2190 " + PacketCodec.toHexShort(packet.getVendorId()) + " "
                + PacketCodec.toHexShort(packet.getCommandWord()));

        if (packet.getPayload() != null) {
            for (int i = 0; i < packet.getPayload().length; i++) {
                sb.append(" ");
                sb.append(PacketCodec.toHexByte(packet.getPayload()[i]));
            }
        }

        logDump(sb.toString());
    }

    private void sendEnableFlag(boolean enabled) {
        write(sendFrame(544, new byte[]{(byte) (enabled ? 1 : 0)}));
    }

    /**
     * Lays out one 5-byte entry: parameter word and value, each big-endian in 16 bits, then the
     * broadcast flag. Only the low 16 bits of value are kept, so a gain of -390 (0xFE7A) is stored
     * as 0xFE, 0x7A. Either sentinel, a null buffer or a length other than 5 leaves the buffer
     * untouched and returns false.
     */
    private static boolean packEqEntry(int paramId, int value, byte[] buf, boolean broadcast) {
        if (paramId == Integer.MIN_VALUE) return false;
        if (value == Integer.MIN_VALUE) return false;
        if (buf == null) return false;
        if (buf.length != 5) return false;

        buf[0] = (byte) (paramId >> 8);
        buf[1] = (byte) (paramId & 0xff);
        buf[2] = (byte) (value >> 8);
        buf[3] = (byte) (value & 0xff);
        buf[4] = (byte) (broadcast ? 1 : 0);
        return true;
    }

    /**
     * Every frame goes out with vendor 10, and a null or empty payload gives an empty packet. On
     * TransportException the stack trace is printed and null is returned.
     */
    private static byte[] sendFrame(int commandId, byte[] payload) {
        byte[] packet = null;
        try {
            if (payload == null || payload.length == 0) {
                packet = PacketCodec.buildEmptyPacket(10, commandId);
            } else {
                packet = PacketCodec.buildPacketWithLength(10, commandId, payload, payload.length);
            }

            // Logging happens only after the build succeeded, since an exception skips it; an
            // empty payload still logs an empty "payload=" line.
            logDump("\u2192 " + PacketCodec.toHexShort(10) + " " + PacketCodec.toHexShort(commandId));
            if (payload != null) {
                String hex = "";
                for (byte b : payload) {
                    hex = hex + BaseUtil.toHex(b) + " ";
                }
                logDump("\u2192 payload=" + hex);
            }
        } catch (TransportException e) {
            e.printStackTrace();
        }
        return packet;
    }

    /**
     * Builds a band read request: a 16-bit entry count, then for each band three 4-byte entries
     * (kinds 7, 6 and 4) whose value is always 0. With no args it asks for all five bands in group
     * 0; with args it needs a non-empty "data" array of zero-based band numbers and takes an
     * optional "channel" group.
     */
    private static byte[] buildEqPayload(Bundle args) {
        int bandGroup;
        int[] eqNumbers;

        if (args == null) {
            bandGroup = 0;
            eqNumbers = new int[]{0, 1, 2, 3, 4};
        } else {
            eqNumbers = args.getIntArray("data");
            bandGroup = args.getInt("channel", 0);
        }

        if (eqNumbers == null) return null;
        if (eqNumbers.length < 1) return null;

        ArrayList<Integer> validEqNumbers = new ArrayList<>();
        for (int eq : eqNumbers) {
            // Band numbers are shifted to 1-based here; out-of-range and duplicate ones are
            // skipped, so {0, 0, 9} becomes just band 1.
            int mapped = eq + 1;
            if (isValidChannel(mapped) && !validEqNumbers.contains(mapped)) {
                validEqNumbers.add(mapped);
            }
        }

        int[] params = new int[]{7, 6, 4};
        int paramCount = validEqNumbers.size() * params.length;
        // Two count bytes plus four per entry: one band gives 3 entries and 14 bytes. If every
        // number was skipped the buffer holds only a zero count.
        byte[] buf = new byte[(paramCount * 4) + 2];
        int entryCount = validEqNumbers.size() * params.length;

        buf[0] = (byte) (entryCount >> 8);
        buf[1] = (byte) (entryCount & 0xff);
        // offset is incremented before each write, so starting at 1 puts the first entry at index
        // 2, right after the count.
        int offset = 1;

        for (int eq : validEqNumbers) {
            for (int param : params) {
                int value = 0;
                int paramId = withBandMask(bandGroup, encodeParam(param, eq));

                offset++;
                buf[offset] = (byte) (paramId >> 8);
                offset++;
                buf[offset] = (byte) (paramId & 0xff);
                offset++;
                buf[offset] = (byte) (value >> 8);
                offset++;
                buf[offset] = (byte) (value & 0xff);
            }
        }

        return buf;
    }

    /**
     * Keeps the low 16 bits and sets the group in bit 12 or 13: group 1 turns 0x0121 into 0x1121,
     * group 2 into 0x2121. Other group values return the word unchanged, and the Integer.MIN_VALUE
     * sentinel passes through.
     */
    private static int withBandMask(int bands, int paramWord) {
        if (paramWord == Integer.MIN_VALUE) return paramWord;

        if (bands == 0) return (paramWord & 0xffff);
        if (bands == 1) return (paramWord & 0xffff) | 0x1000;
        if (bands == 2) return (paramWord & 0xffff) | 0x2000;
        return paramWord;
    }

    private Bundle newResultBundle(int command) {
        Bundle out = new Bundle();
        out.putInt("cmd", command);
        out.putInt("btVendor", this.vendorId);
        return out;
    }

    /**
     * Decodes a band read reply into one AudioParamsSpec per band; byte 0 must equal the SUCCESS
     * ordinal and at least 7 bytes must be present, otherwise null.
     */
    private static ArrayList<AudioParamsSpec> parseEqBands(byte[] data) {
        if (data == null) return null;
        if (data.length < 7) return null;
        if (data[0] != PacketCodec.StatusCode.SUCCESS.ordinal()) return null;

        // The count field is only logged; the loop runs by the actual data length, so a mismatched
        // count does not limit parsing.
        int length = ((data[1] & 0xff) << 8) | (data[2] & 0xff);
        logDump("getBand: param count=" + length);

        SparseArray<AudioParamsSpec> bands = new SparseArray<>();
        int cursor = 2;

        // Each entry is a 16-bit parameter word followed by a 16-bit value.
        for (; cursor + 4 < data.length; cursor += 4) {
            // The first entry starts at index 3, right after the count, and the loop stops before
            // an entry that would run past the end.
            int paramWord = (data[cursor + 1] & 0xff) << 8;
            paramWord |= data[cursor + 2] & 0xff;

            int encodedValue = (data[cursor + 3] & 0xff) << 8;
            encodedValue |= data[cursor + 4] & 0xff;

            // The band nibble is turned back into a zero-based number: word 0x1121 gives (0x21 >>
            // 4) - 1 = 1. Entries with the same band accumulate into one spec.
            int channel = ((paramWord & 0xff) >> 4) - 1;
            AudioParamsSpec spec = bands.get(channel);
            if (spec == null) {
                spec = AudioParams.create();
                bands.put(channel, spec);
            }

            spec.setNumber(channel);
            // The top nibble is the group set by withBandMask; values above 2 do not set the
            // spec's channel.
            int mode = (paramWord & 0xffff) >> 12;
            if (mode == 0) spec.setChannel(0);
            if (mode == 1) spec.setChannel(1);
            if (mode == 2) spec.setChannel(2);

            // Kind nibbles 1, 2 and 3 mirror encodeParamId for frequency, gain and quality; kind
            // 0, written for type 5, is ignored.
            int type = paramWord & 0x0f;
            if (type == 1) {
                spec.setFrequency(Math.min(20000, Math.max(20, encodedValue / 3)));
            }
            if (type == 3) {
                spec.setQuality(Math.min(8.0, Math.max(0.25, (encodedValue / 4096.0))));
            }
            if (type == 2) {
                // Gain is signed, so the value is cast to short first: 0xF790 becomes -2160, and
                // -2160 / 60 gives -36.
                spec.setGain(Math.min(12.0, Math.max(-36.0, (((short) encodedValue) / 60.0))));
            }
        }

        // SparseArray keeps its keys sorted, so the list comes out in ascending band order.
        ArrayList<AudioParamsSpec> list = new ArrayList<>();
        for (int i = 0; i < bands.size(); i++) {
            list.add(bands.valueAt(i));
        }
        return list;
    }

    // Frames start with 0xFF; byte 3 holds the payload length, and bit 0 of byte 2 adds one extra byte.
    private static ArrayList<Packet> splitPackets(byte[] data, int bytes) {
        // pos is 0 while looking for the next 0xFF marker and otherwise the index in buf for the
        // next frame byte; packetLength stays at 254 until the length byte has been seen.
        ArrayList<Packet> packets = new ArrayList<>();
        byte[] buf = new byte[270];
        int pos = 0;
        int flagByte = 0;
        int packetLength = 254;

        for (int i = 0; i < bytes; i++) {
            if (pos > 0 && pos < 270) {
                buf[pos] = data[i];

                if (pos == 2) {
                    flagByte = data[i];
                } else if (pos == 3) {
                    // The length byte counts the payload, and 8 covers the rest of the frame: a
                    // length byte of 4 with bit 0 of byte 2 clear expects 12 bytes, and with it
                    // set 13.
                    packetLength = (data[i] & 0xFF) + 8;
                    int extra = 0;
                    if ((flagByte & 1) != 0) extra = 1;
                    packetLength += extra;
                    logDump("expect " + packetLength);
                }

                pos++;
                if (pos == packetLength) {
                    logDump("got " + packetLength);
                    Packet packet = new Packet(buf, pos);
                    logPacket(packet);
                    // Frames of event type START are logged and dropped, and buf is reused for the
                    // next frame.
                    if (packet.getEventType() != PacketCodec.EventType.START) {
                        logDump("received command 0x" + PacketCodec.toHexShort(packet.getCommandId()));
                        packets.add(packet);
                    } else {
                        logDump("Connection starts");
                    }
                    pos = 0;
                    packetLength = 254;
                }

                continue;
            }

            // Outside a frame, bytes other than 0xFF are skipped, so bytes between frames are
            // ignored.
            if (data[i] == -1) {
                pos = 1;
            }
        }

        return packets;
    }

    /**
     * Results produced after release are dropped instead of being dispatched as -36.
     */
    private void dispatchResult(Bundle result) {
        if (this.closed) return;
        dispatch(-36, result);
    }

    /**
     * Only events with command id 16387 are handled; other ids, and events without a known type,
     * are ignored.
     */
    private void handleEvent(Packet packet) {
        if (packet == null) return;
        int eventCmd = packet.getCommandId();
        if (eventCmd != 16387) return;

        PacketCodec.EventType eventType = packet.getEventType();
        if (eventType == null) return;

        // Each such event is acknowledged with a frame under the same id carrying the SUCCESS
        // ordinal and the event type ordinal, before and regardless of whether its value can be
        // read.
        write(sendFrame(eventCmd, new byte[]{(byte) PacketCodec.StatusCode.SUCCESS.ordinal(), (byte) eventType.ordinal()}));

        // RSSI threshold events are reported as -9 and battery threshold events as -10, the same
        // code the 770 reply uses, each with the 16-bit value from payload bytes 1 and 2.
        if (eventType == PacketCodec.EventType.RSSI_LOW_THRESHOLD
                || eventType == PacketCodec.EventType.RSSI_HIGH_THRESHOLD) {
            int value = readInt16(packet.getPayload());
            if (value == Integer.MIN_VALUE) return;

            Bundle result = newResultBundle(-9);
            result.putInt("data", value);
            dispatchResult(result);
        }

        if (eventType == PacketCodec.EventType.BATTERY_LOW_THRESHOLD
                || eventType == PacketCodec.EventType.BATTERY_HIGH_THRESHOLD) {
            int value = readInt16(packet.getPayload());
            if (value == Integer.MIN_VALUE) return;

            Bundle result = newResultBundle(-10);
            result.putInt("data", value);
            dispatchResult(result);
        }
    }

    /**
     * Reads payload bytes 1 and 2 as an unsigned big-endian value, skipping byte 0: {s, 0x01,
     * 0x2C} gives 300. Null or fewer than 3 bytes gives Integer.MIN_VALUE.
     */
    private static int readInt16(byte[] payload) {
        int value = Integer.MIN_VALUE;
        if (payload == null) return value;
        if (payload.length < 3) return value;

        value = (payload[1] & 0xff) << 8;
        value |= payload[2] & 0xff;
        return value;
    }

    /**
     * Band numbers here are 1-based, 1 to 5; callers holding zero-based numbers add 1 first.
     */
    private static boolean isValidChannel(int eqNum) {
        return eqNum > 0 && eqNum < 6;
    }

    private static void logDump(String message) {
        Logger.log("Dump-CSR", message);
    }

    private void sendMode(int mode) {
        if (!isValidParam(mode, true)) return;
        write(sendFrame(532, new byte[]{(byte) mode}));
    }

    /**
     * With readFlag true, as for the mode, 0 to 6 pass; otherwise, as for parameters, 1 to 7 pass.
     */
    private static boolean isValidParam(int param, boolean readFlag) {
        if (readFlag) {
            return param > -1 && param < 7;
        }
        return param > 0 && param < 8;
    }

    /**
     * Maps a command and its args to a frame, or returns null when the command is unknown, an
     * argument it needs is missing or invalid, or the frame could not be built. Several branches
     * only choose a command id and send an empty payload.
     */
    private byte[] buildCommand(int command, android.os.Bundle args) {
        byte[] writeResult = null;

        if (command == Integer.MIN_VALUE) return null;
        if (command == -8) return sendFrame(0x300, null);

        // Command 15 sends a zero-filled payload of 68 bytes, or 70 when args are given with
        // "data" false.
        if (command == 15) {
            int sw = 68;
            if (args != null && !args.getBoolean("data")) sw = 70;
            return sendFrame(0x21F, new byte[sw]);
        }

        // The -14 request asks for one entry with parameter word withBandMask(2, 0) = 0x2000 and
        // value 0; handlePacket recognises the answer by that same word, 8192, in a 7-byte
        // payload.
        if (command == -14) {
            int channelId = withBandMask(2, 0);
            byte[] touchPayload = new byte[]{0, 1, (byte) (channelId >> 8), (byte) (channelId & 0xff), 0, 0};
            return sendFrame(PacketCompat.mapLegacyCode(command, this.apiVersion), touchPayload);
        }

        // These requests carry no payload, since writeResult is still null here and sendFrame
        // builds an empty packet for it.
        if (command == -6) return sendFrame(709, writeResult);
        if (command == -7) return sendFrame(708, writeResult);
        if (command == -10) return sendFrame(770, writeResult);
        if (command == -11) return sendFrame(662, writeResult);

        // Commands 10 and 11 need a "data" boolean; without one nothing is sent.
        if (command == 10) {
            if (args != null && args.containsKey("data")) {
                boolean val = args.getBoolean("data", false);
                byte[] payload = new byte[]{0};
                if (val) payload[0] = 1;
                return sendFrame(534, payload);
            }
            return null;
        }

        if (command == 12) return sendFrame(537, writeResult);
        if (command == -12) return sendFrame(661, writeResult);

        if (command == 11) {
            if (args != null && args.containsKey("data")) {
                boolean val = args.getBoolean("data", false);
                byte[] payload = new byte[]{0};
                if (val) payload[0] = 1;
                return sendFrame(533, payload);
            }
            return null;
        }

        if (command == 13) return sendFrame(536, writeResult);

        if (command == -13) {
            int channelId = 0;
            // The "channel" argument counts only once a -14 reply has set useChannel; otherwise
            // group 0 is used.
            if (this.useChannel && args != null) {
                channelId = args.getInt("channel", 0);
            }
            int paramWord = withBandMask(channelId, encodeParam(1, Integer.MIN_VALUE));
            byte[] payload = new byte[]{(byte) (paramWord >> 8), (byte) (paramWord & 0xff)};
            return sendFrame(666, payload);
        }

        // Sets a gain: "data" is the gain and "update" (default true) becomes the broadcast byte.
        // A gain of 3.0 in group 0 packs as 0x01 0x01 0x00 0xB4 0x01. A missing or NaN gain, or a
        // failed pack, sends nothing.
        if (command == 9) {
            if (args == null || !args.containsKey("data")) return writeResult;

            double gain = args.getDouble("data", Double.NaN);
            if (Double.isNaN(gain)) return null;

            boolean broadcast = args.getBoolean("update", true);
            int channelId = 0;
            if (this.useChannel) {
                channelId = args.getInt("channel", 0);
            }

            int paramValue = encodeValue(1, gain);
            int paramId = withBandMask(channelId, encodeParam(1, Integer.MIN_VALUE));

            byte[] payload = new byte[5];
            if (packEqEntry(paramId, paramValue, payload, broadcast)) {
                writeResult = sendFrame(538, payload);
            }

            return writeResult;
        }

        // Band read request; its code is mapped with apiVersion, and a null payload (missing or
        // empty "data") sends nothing.
        if (command == -2) {
            byte[] payload = buildEqPayload(args);
            if (payload == null) return writeResult;
            return sendFrame(PacketCompat.mapLegacyCode(command, this.apiVersion), payload);
        }

        // Writes bands: each valid band gives four entries (kinds 5, 7, 6, 4) after a 16-bit count
        // and before three trailer bytes, the last of which is the "update" flag. One band gives
        // count 4 and 21 bytes: 2 + 16 + 3.
        if (command == 2) {
            if (args == null || args.isEmpty()) return null;

            ArrayList<AudioParamsSpec> bands = args.getParcelableArrayList("data");
            if (bands == null || bands.isEmpty()) return null;

            ArrayList<AudioParamsSpec> validBands = new ArrayList<>();
            for (AudioParamsSpec band : bands) {
                if (band == null) continue;
                int eqNum = band.getNumber();
                // Band numbers in AudioParamsSpec are zero-based, so 0 to 4 are accepted.
                if (isValidChannel(eqNum + 1)) {
                    validBands.add(band);
                }
            }
            if (validBands.isEmpty()) return null;

            boolean applySettings = args.getBoolean("update", true);
            int[] params = new int[]{5, 7, 6, 4};
            int count = validBands.size() * params.length;
            int payloadLength = (count * 4) + 5;
            byte[] payload = new byte[payloadLength];
            payload[0] = (byte) (count >> 8);
            payload[1] = (byte) (count & 0xff);
            payload[payloadLength - 3] = 0;
            payload[payloadLength - 2] = 0;
            payload[payloadLength - 1] = (byte) (applySettings ? 1 : 0);

            int offset = 1;
            for (int i = 0; i < validBands.size(); i++) {
                AudioParamsSpec band = validBands.get(i);
                int eqNum = band.getNumber();
                int eqChannel = band.getChannel();
                // A band channel of 1 or 2 selects that group; any other value writes group 0.
                int bandGroup = 0;
                if (eqChannel == 1) {
                    bandGroup = 1;
                } else if (eqChannel == 2) {
                    bandGroup = 2;
                }

                for (int param : params) {
                    int encodedParam = encodeParam(param, eqNum + 1);
                    int encodedValue = encodeEqParam(param, band);
                    int paramId = withBandMask(bandGroup, encodedParam);

                    log("transmit: eq paramId=" + PacketCodec.toHexShort(paramId)
                            + " paramValue=" + PacketCodec.toHexShort(encodedValue));

                    offset++;
                    payload[offset] = (byte) (paramId >> 8);
                    offset++;
                    payload[offset] = (byte) (paramId & 0xff);
                    offset++;
                    payload[offset] = (byte) (encodedValue >> 8);
                    offset++;
                    payload[offset] = (byte) (encodedValue & 0xff);
                }
            }

            return sendFrame(PacketCompat.mapLegacyCode(2, this.apiVersion), payload);
        }

        if (command == 4) {
            if (args == null || !args.containsKey("data")) return null;

            byte[] payload = {1};
            boolean enabled = args.getBoolean("data", true);
            if (!enabled) payload[0] = 0;

            return sendFrame(544, payload);
        }

        if (command == 7) return sendFrame(513, new byte[]{0});
        if (command == 8) return sendFrame(513, new byte[]{1});
        if (command == -16) return sendFrame(0x2C0, writeResult);

        if (command == 16) {
            byte[] payload = new byte[]{0};
            if (args != null) {
                boolean state = args.getBoolean("data", false);
                payload[0] = (byte) (state ? 1 : 0);
            }
            return sendFrame(576, payload);
        }

        if (command == -17) return sendFrame(0x2C1, writeResult);

        // The value is scaled through PacketCompat and clamped to one unsigned byte; the 0x2C1
        // reply scales it back with the opposite flag.
        if (command == 17) {
            if (args == null || !args.containsKey("data")) return null;
            int basis = args.getInt("data", 0);
            basis = PacketCompat.scaleValue(basis, true);
            return sendFrame(577, new byte[]{(byte) Math.max(0, Math.min(0xFF, basis))});
        }

        if (command == 18) return sendFrame(578, writeResult);
        if (command == -18) return sendFrame(693, writeResult);

        // Commands 22, 23, -19, 19, 20 and 21 take their payload from BundleCodec.encodeCommand; a
        // null encoding sends nothing.
        if (command == 22) {
            byte[] payload = BundleCodec.encodeCommand(command, args);
            if (payload != null) return sendFrame(567, payload);
            return writeResult;
        }

        if (command == 23) {
            byte[] payload = BundleCodec.encodeCommand(command, args);
            if (payload != null) return sendFrame(0x234, payload);
            return writeResult;
        }

        if (command == 24) return sendFrame(0x236, writeResult);
        if (command == 25) return sendFrame(565, writeResult);

        if (command == -19) {
            byte[] payload = BundleCodec.encodeCommand(command, args);
            if (payload != null) return sendFrame(691, payload);
            return writeResult;
        }

        if (command == 19) {
            byte[] payload = BundleCodec.encodeCommand(command, args);
            if (payload != null) return sendFrame(563, payload);
            return writeResult;
        }

        if (command == 20) {
            byte[] payload = BundleCodec.encodeCommand(command, args);
            if (payload != null) return sendFrame(560, payload);
            return writeResult;
        }

        // Command 21 shares code 691 with -19; handlePacket tells the two replies apart by payload
        // length.
        if (command == 21) {
            byte[] payload = BundleCodec.encodeCommand(command, args);
            if (payload != null) {
                writeResult = sendFrame(691, payload);
            }
        }

        return writeResult;
    }

    private void handlePacket(Packet packet) {
        if (packet == null) return;
        if (!packet.isAcknowledgement()) return;

        // Most replies are matched on command id. The second parts of -6 and -18 and the 32778 reply
        // are matched on the full command word instead. Most branches drop failures. Some report them
        // in "how" (1 for success, 2 otherwise): 576, 0x2C1, 577, 578, 567, 0x234, 0x236, 565,
        // 560, 563, 691 and the -18 second part.
        int replyTo = packet.getCommandId();
        int replyWord = packet.getCommandWord();
        byte[] replyPayload = packet.getPayload();
        PacketCodec.StatusCode status = packet.getStatusCode();

        log("onAcknowledge: status=" + status);

        // result is 1 for SUCCESS and 2 otherwise; branches that report "how" pass it on even on
        // failure.
        int result = statusToResult(status);

        // Version reply: payload bytes 1 to 3 are joined with dots into the -8 "data" string, so
        // at least 4 bytes are needed.
        if (replyTo == 768) {
            if (result != 1) return;
            if (replyPayload == null || replyPayload.length < 4) return;

            Bundle out = newResultBundle(-8);
            out.putString("data", packet.getPayloadByte(1) + "." + packet.getPayloadByte(2)
                    + "." + packet.getPayloadByte(3));
            dispatchResult(out);
            return;
        }

        // 709 and 33478 are the two parts of the -6 reply; only the second can yield a bundle.
        if (replyTo == 709) {
            if (result != 1) return;
            handleLongReply(-6, replyPayload, true);
            return;
        }

        if (replyWord == 33478) {
            if (result != 1) return;

            Bundle out = handleLongReply(-6, replyPayload, false);
            if (out != null) dispatchResult(out);
            return;
        }

        // The -7 reply calls scheduleTimeout with false and reports the payload after byte 0 as
        // hex, so at least 2 bytes are needed.
        if (replyTo == 708) {
            if (result != 1) return;

            if (replyPayload == null || replyPayload.length < 2) return;
            scheduleTimeout(-7, false);

            Bundle out = newResultBundle(-7);
            out.putString("data", BaseUtil.bytesToHex(replyPayload, 1, replyPayload.length - 1));
            dispatchResult(out);
            return;
        }

        if (replyTo == 770) {
            if (result != 1) return;
            int value = readInt16(replyPayload);
            if (value == Integer.MIN_VALUE) return;

            Bundle out = newResultBundle(-10);
            out.putInt("data", value);
            dispatchResult(out);
            return;
        }

        // 662 and 661 report the packet's flag as a boolean under -11 and -12.
        if (replyTo == 662) {
            if (result != 1) return;
            Bundle out = newResultBundle(-11);
            out.putBoolean("data", packet.isFlagSet());
            dispatchResult(out);
            return;
        }

        if (replyTo == 661) {
            if (result != 1) return;
            Bundle out = newResultBundle(-12);
            out.putBoolean("data", packet.isFlagSet());
            dispatchResult(out);
            return;
        }

        // Version-dependent band codes are checked only after the fixed codes above. A 7-byte
        // payload with command 1 and parameter word 8192 is the -14 answer; anything else is
        // parsed as a band list for -2.
        if (PacketCompat.isCodeForVersion(replyTo, this.apiVersion)) {
            if (result != 1) return;

            boolean useChannelFlag = false;
            if (replyPayload != null && replyPayload.length == 7) {
                int cmd = ((replyPayload[1] & 0xff) << 8) | (replyPayload[2] & 0xff);
                int paramWord = ((replyPayload[3] & 0xff) << 8) | (replyPayload[4] & 0xff);
                int value = ((replyPayload[5] & 0xff) << 8) | (replyPayload[6] & 0xff);

                if (cmd == 1 && paramWord == 8192) {
                    this.useChannel = value == 1;
                    useChannelFlag = true;
                }
            }

            // The -14 answer marks bands ready, which stops handleLongReply from requesting -14
            // again, and reports useChannel.
            if (useChannelFlag) {
                this.bandsReady = true;
                Bundle out = newResultBundle(-14);
                out.putBoolean("data", this.useChannel);
                dispatchResult(out);
                return;
            }

            ArrayList<AudioParamsSpec> bands = parseEqBands(replyPayload);
            if (bands == null) return;

            Bundle out = newResultBundle(-2);
            out.putParcelableArrayList("data", bands);
            dispatchResult(out);
            return;
        }

        // 32778 is matched on the full command word and reports -15 with no data.
        if (replyWord == 32778) {
            if (result != 1) return;
            Bundle out = newResultBundle(-15);
            dispatchResult(out);
            return;
        }

        // Requires exactly 2 bytes; byte 1 equal to 1 means true.
        if (replyTo == 0x2C0) {
            if (result != 1) return;
            boolean state = false;

            if (replyPayload == null || replyPayload.length != 2) return;
            if (replyPayload[1] == 1) state = true;

            Bundle out = newResultBundle(-16);
            out.putBoolean("data", state);
            dispatchResult(out);
            return;
        }

        // 576 needs exactly one payload byte and reports only the status.
        if (replyTo == 576) {
            if (replyPayload == null || replyPayload.length != 1) return;
            Bundle out = newResultBundle(16);
            out.putInt("how", result);
            dispatchResult(out);
            return;
        }

        if (replyTo == 0x2C1) {
            if (replyPayload == null || replyPayload.length != 2) return;
            int value = replyPayload[1] & 0xff;
            Bundle out = newResultBundle(-17);
            out.putInt("data", PacketCompat.scaleValue(value, false));
            out.putInt("how", result);
            dispatchResult(out);
            return;
        }

        if (replyTo == 577) {
            Bundle out = newResultBundle(17);
            out.putInt("how", result);
            dispatchResult(out);
            return;
        }

        if (replyTo == 578) {
            Bundle out = newResultBundle(18);
            out.putInt("how", result);
            dispatchResult(out);
            return;
        }

        if (replyTo == 693) {
            if (result != 1) return;
            handleLongReply(-18, replyPayload, true);
            return;
        }

        // Second part of -18: on success it is combined with the buffered first part; on failure
        // -18 is reported with "how" 2 and no data.
        if (replyWord == 33462) {
            Bundle out = null;
            if (result == 1) {
                out = handleLongReply(-18, replyPayload, false);
            } else {
                out = newResultBundle(-18);
                out.putInt("how", result);
            }
            if (out != null) dispatchResult(out);
            return;
        }

        // 567 reports "how" and, when present, payload byte 1 as a signed int under "data".
        if (replyTo == 567) {
            if (replyPayload == null || replyPayload.length < 1) return;

            Bundle out = newResultBundle(22);
            out.putInt("how", result);
            if (replyPayload.length > 1) {
                out.putInt("data", replyPayload[1]);
            }
            dispatchResult(out);
            return;
        }

        if (replyTo == 0x234) {
            if (replyPayload == null || replyPayload.length < 1) return;
            Bundle out = newResultBundle(23);
            out.putInt("how", result);
            dispatchResult(out);
            return;
        }

        if (replyTo == 0x236) {
            if (replyPayload == null || replyPayload.length < 1) return;
            Bundle out = newResultBundle(24);
            out.putInt("how", result);
            dispatchResult(out);
            return;
        }

        if (replyTo == 565) {
            if (replyPayload == null || replyPayload.length < 1) return;
            Bundle out = newResultBundle(25);
            out.putInt("how", result);
            dispatchResult(out);
            return;
        }

        if (replyTo == 560) {
            if (replyPayload == null || replyPayload.length < 1) return;
            Bundle out = newResultBundle(20);
            out.putInt("how", result);
            dispatchResult(out);
            return;
        }

        if (replyTo == 563) {
            if (replyPayload == null || replyPayload.length < 1) return;
            Bundle out = newResultBundle(19);
            out.putInt("how", result);
            dispatchResult(out);
            return;
        }

        // A 1-byte reply is the status for command 21; a longer one is parsed into a bundle list
        // for -19, and "data" is left out when parsing returns null.
        if (replyTo == 691) {
            if (replyPayload == null || replyPayload.length < 1) return;
            if (replyPayload.length == 1) {
                Bundle out = newResultBundle(21);
                out.putInt("how", result);
                dispatchResult(out);
                return;
            }

            ArrayList<Bundle> list = BundleCodec.parseBundles(replyPayload);
            Bundle out = newResultBundle(-19);
            if (list != null) out.putParcelableArrayList("data", list);
            out.putInt("how", result);
            dispatchResult(out);
        }
    }
}
