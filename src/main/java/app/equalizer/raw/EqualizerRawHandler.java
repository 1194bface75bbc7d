/*
 * Converts equalizer commands into short byte frames for a transport, and converts the device's
 * replies back into result bundles. onCommand records each command code in one of five FIFO queues
 * guarded by lock, then sendCommand builds and writes the frame. receive passes incoming bytes to
 * parsePacket, which identifies a reply by its header bytes and, for some replies, polls a queue
 * to learn which command it answers before handing a Bundle keyed "cmd" to sendVendorCommand.
 * Custom equalizer data goes both ways: serialEQ turns band frequency, gain and Q into a 90-byte
 * coefficient frame, and extractEq turns an 84-byte coefficient payload back into bands and an
 * overall gain.
 */
package app.equalizer.raw;

import android.os.Bundle;
import android.os.Parcelable;

import app.audio.AudioParams;
import app.audio.AudioParamsSpec;
import app.util.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

/**
 * Bound to one transport through BaseHandler's owner. Replies that carry no command code are
 * matched to queued codes first-in, first-out, so two outstanding commands in one queue are
 * answered in the order they were sent.
 */
class EqualizerRawHandler extends BaseHandler {

    private boolean eqEnabled = false;
    private boolean gainPending = false;
    private boolean bandPending = false;
    private boolean modePending = false;
    private boolean versionPending = false;
    private boolean serialPending = false;
    private byte eqIndex = 0;
    private byte bandIndex = 0;
    private byte stateIndex = 0;
    private byte modeIndex = 0;
    private int[][] filterState = new int[2][2];
    /**
     * Held around every offer and poll on the five queues; hasPending and removePending keep it
     * across all of their checks.
     */
    private final Object lock = new Object();
    /**
     * Receives code -7 from onCommand; entries leave through removePending or release.
     */
    private Queue<Integer> pendingStateCmds;
    /**
     * Receives codes -2 and -3; parsePacket polls it when the custom equalizer reply arrives.
     */
    private Queue<Integer> pendingEqCmds;
    /**
     * Receives codes 2 and 3; parsePacket polls it for the reply whose cs is 48.
     */
    private Queue<Integer> pendingToggleCmds;
    /**
     * Receives codes -4 and -5; parsePacket polls it when byte 3 of a reply is 16.
     */
    private Queue<Integer> pendingLevelCmds;
    /**
     * Receives codes 4 and 5; their replies name the command by header, so entries leave through
     * removePending or release.
     */
    private Queue<Integer> pendingModeCmds;
    /**
     * Sorts decoded bands in extractEq before they are renumbered from zero; it is static, so
     * every handler uses the same instance.
     */
    private static Comparator<AudioParamsSpec> bandComparator = new SectionOrderComparator();

    /**
     * Each queue is an unbounded ArrayDeque; release later empties and drops all five.
     */
    EqualizerRawHandler(final MchpTransport btdev) {
        super(btdev);

        pendingStateCmds = new ArrayDeque<>();
        pendingEqCmds = new ArrayDeque<>();
        pendingToggleCmds = new ArrayDeque<>();
        pendingLevelCmds = new ArrayDeque<>();
        pendingModeCmds = new ArrayDeque<>();
    }


    private static void log(final String message) {
        Logger.log("RawImpl", message);
    }

    /**
     * The parse result only goes to the log; the method returns null whatever the packet holds.
     */
    @Override
    public Void receive(byte[] buffer, int offset, int length) {
        log("receive: parsePacket=" + parsePacket(buffer, offset, length));
        return null;
    }

    void reset() {
    }

    /**
     * onCommand puts each code into exactly one queue, so at most one of these checks can match
     * for a given code.
     */
    boolean hasPending(final int cmd) {
        synchronized (lock) {
            if (pendingStateCmds.contains(cmd))
                return true;
            if (pendingEqCmds.contains(cmd))
                return true;
            if (pendingToggleCmds.contains(cmd))
                return true;
            if (pendingLevelCmds.contains(cmd))
                return true;
            return pendingModeCmds.contains(cmd);
        }
    }

    /**
     * cmd is boxed to Integer, so Collection.remove(Object) drops only the first equal entry; a
     * code queued twice needs two calls to clear both.
     */
    void removePending(final int cmd) {
        synchronized (lock) {
            if (pendingStateCmds.contains(cmd))
                pendingStateCmds.remove(cmd);
            if (pendingEqCmds.contains(cmd))
                pendingEqCmds.remove(cmd);
            if (pendingToggleCmds.contains(cmd))
                pendingToggleCmds.remove(cmd);
            if (pendingLevelCmds.contains(cmd))
                pendingLevelCmds.remove(cmd);
            if (pendingModeCmds.contains(cmd))
                pendingModeCmds.remove(cmd);
        }
    }

    /**
     * Casts arg to Bundle, so a non-null argument of another type throws ClassCastException, while
     * null passes on as a null Bundle.
     */
    @Override
    public boolean command(int what, Object arg) {
        final Bundle args = (Bundle) arg;

        return onCommand(what, args);
    }

    /**
     * Send the command to the remote device and remember it in the matching pending queue.
     *
     * @param cmd  the command code
     * @param args the command attributes
     * @return the status of command
     */
    @Override
    public boolean onCommand(final int cmd, final Bundle args) {
        // The command is queued before it is written, so that a quick response finds it; a failed
        // send takes it back out, so nothing waits for a response; -8 and 15 are never queued.
        if (owner != null) {
            // Remember the command so that its response can be paired with it
            if (cmd == -7) {
                synchronized (lock) {
                    pendingStateCmds.offer(cmd);
                }
            }
            if (cmd == -2) {
                synchronized (lock) {
                    pendingEqCmds.offer(cmd);
                }
            }
            if (cmd == -3) {
                synchronized (lock) {
                    pendingEqCmds.offer(cmd);
                }
            }
            if (cmd == 2) {
                synchronized (lock) {
                    pendingToggleCmds.offer(cmd);
                }
            }
            if (cmd == 3) {
                synchronized (lock) {
                    pendingToggleCmds.offer(cmd);
                }
            }
            if (cmd == -4) {
                synchronized (lock) {
                    pendingLevelCmds.offer(cmd);
                }
            }
            if (cmd == -5) {
                synchronized (lock) {
                    pendingLevelCmds.offer(cmd);
                }
            }
            if (cmd == 4) {
                synchronized (lock) {
                    pendingModeCmds.offer(cmd);
                }
            }
            if (cmd == 5) {
                synchronized (lock) {
                    pendingModeCmds.offer(cmd);
                }
            }
        }
        // Runs even when owner is null; sendCommand then returns false, and removePending finds
        // nothing because nothing was queued.
        boolean ret = sendCommand(owner, cmd, args);
        // Removal by value takes the oldest equal code, which has the same effect because queue
        // entries hold only the code.
        if (!ret)
            removePending(cmd);
        return ret;
    }

    /**
     * Clear the pending queues and release the handler.
     */
    @Override
    public void release() {
        // The null checks let this part of release run a second time without failing on queues
        // that were already dropped.
        if (pendingLevelCmds != null)
            pendingLevelCmds.clear();
        if (pendingModeCmds != null)
            pendingModeCmds.clear();
        if (pendingEqCmds != null)
            pendingEqCmds.clear();
        if (pendingToggleCmds != null)
            pendingToggleCmds.clear();
        if (pendingStateCmds != null)
            pendingStateCmds.clear();
        pendingLevelCmds = null;
        pendingModeCmds = null;
        pendingEqCmds = null;
        pendingToggleCmds = null;
        pendingStateCmds = null;
        super.release();
    }

    /**
     * Send the command to the remote device
     *
     * @param client  The handler client who connects the remote device.
     * @param command The command ID
     * @param args    The command attributes.
     * @return The command executing state. Only can tell the raw data sent or not.
     */
    private static boolean sendCommand(MchpTransport client, int command, Bundle args) {
        // A null client returns false before any frame is built, so onCommand's rollback applies.
        if (client == null)
            return false;

        // Equalizer coefficients (command 3 uses the phone sample rate)
        if ((command == 2) || (command == 3)) {
            // serialEQ returns null when args hold no usable bands, and that null is passed to
            // write unchanged.
            final byte[] packet = serialEQ(command, args);
            return client.write(packet);
        }

        // Commands 4 and 5, optionally carrying the "data" flag
        if ((command == 4) || (command == 5)) {
            // Bundle.getBoolean yields false for an absent key, so a missing "data" flag and a
            // null args both put 0 in byte 4.
            final boolean dataParam = ((args != null) && args.getBoolean("data"));
            // Example: command 4 with data true gives byte 3 = 28 and byte 4 = 10; command 5 with
            // data true gives 55 and 11; without the flag byte 4 is 0.
            final boolean value = command == 4;
            final byte[] packet = newPacket(6);
            packet[2] = 2;
            packet[3] = (byte) (value ? 28 : 55);
            packet[4] = (byte) (dataParam ? (value ? 10 : 11) : 0);
            // The checksum byte is filled last, after all the other bytes are in place, because
            // ByteUtils.checksum takes the whole packet.
            packet[5] = ByteUtils.checksum(packet);
            return client.write(packet);
        }

        // Firmware version query
        if (command == -8) {
            final byte[] packet = newPacket(6);
            packet[2] = 2;
            packet[3] = 8;
            packet[4] = 1;
            packet[5] = ByteUtils.checksum(packet);
            return client.write(packet);
        }

        // Uses the same 7-byte layout as -4, -5 and 15; only byte 5 differs.
        if (command == -7) {
            final byte[] param1 = newPacket(7);
            param1[2] = 3;
            param1[3] = 2;
            param1[4] = 0;
            param1[5] = 115;
            param1[6] = ByteUtils.checksum(param1);
            return client.write(param1);
        }

        // Custom equalizer request (command -3 uses the phone sample rate)
        if ((command == -2) || (command == -3)) {
            // -2 puts 0 in byte 5 and -3 puts 1; extractEq later uses the same -3 test to pick the
            // phone sample rate.
            byte mode = (byte) (command == -2 ? 0 : 1);
            final byte[] packet = newPacket(7);
            packet[2] = 3;
            packet[3] = 36;
            packet[4] = 3;
            packet[5] = mode;
            packet[6] = ByteUtils.checksum(packet);
            return client.write(packet);
        }

        if ((command == -4) || (command == -5)) {
            // 0x89 does not fit a signed byte, so the cast stores -119; the bits sent are still
            // 0x89.
            final byte action = (byte) (command == -4 ? 0x3F : 0x89);
            final byte[] packet = newPacket(7);
            packet[2] = 3;
            packet[3] = 2;
            packet[4] = 0;
            packet[5] = action;
            packet[6] = ByteUtils.checksum(packet);
            return client.write(packet);
        }

        if (command == 15) {
            final byte[] packet = newPacket(7);
            packet[2] = 3;
            packet[3] = 2;
            packet[4] = 0;
            packet[5] = 50;
            packet[6] = ByteUtils.checksum(packet);
            return client.write(packet);
        }
        // Any code not handled above writes nothing and returns false.
        return false;
    }

    /**
     * Every outgoing frame starts with -86 (0xAA) and a zero byte, and byte 2 holds size - 4: 2
     * for a 6-byte frame and 3 for a 7-byte frame. Callers write that same value into byte 2
     * again.
     */
    private static byte[] newPacket(int size) {
        final byte[] bytes = new byte[size];
        bytes[0] = -86;
        bytes[1] = 0;
        bytes[2] = (byte) (size - 4);
        return bytes;
    }

    /**
     * Build a fixed packet with a precomputed checksum.
     *
     * @param command The command ID
     * @return The packet, or null for an unknown command
     */
    static byte[] buildPacket(int command) {
        // Each match returns a freshly allocated array, so callers may change it without affecting
        // later calls.
        if (command == -8) {
            final byte[] bytes = newPacket(6);
            bytes[2] = 2;
            bytes[3] = 8;
            bytes[4] = 1;
            bytes[5] = -11;
            return bytes;
        }
        // The 9-byte frame sets byte 2 to 5, which matches size - 4.
        if (command == Integer.MAX_VALUE) {
            final byte[] bytes = newPacket(9);
            bytes[2] = 5;
            bytes[3] = 3;
            bytes[4] = -1;
            bytes[5] = -1;
            bytes[6] = -2;
            bytes[7] = -1;
            bytes[8] = -3;
            return bytes;
        }
        if (command == 2147483646) {
            final byte[] bytes = newPacket(7);
            bytes[2] = 3;
            bytes[3] = 19;
            bytes[4] = 5;
            bytes[5] = 1;
            bytes[6] = -28;
            return bytes;
        }
        if (command == 2147483645) {
            final byte[] bytes = newPacket(7);
            bytes[2] = 3;
            bytes[3] = 19;
            bytes[4] = 5;
            bytes[5] = 0;
            bytes[6] = -27;
            return bytes;
        }
        if (command == 2147483644) {
            final byte[] bytes = newPacket(6);
            bytes[2] = 2;
            bytes[3] = 28;
            bytes[4] = (byte) 0;
            // The cast keeps the low eight bits, so 226 is stored as -30.
            bytes[5] = (byte) 226;
            return bytes;
        }
        if (command == 2147483643) {
            final byte[] bytes = newPacket(6);
            bytes[2] = 2;
            bytes[3] = 28;
            bytes[4] = (byte) 10;
            bytes[5] = (byte) 216;
            return bytes;
        }
        if (command == 2147483642) {
            final byte[] bytes = newPacket(6);
            bytes[2] = 2;
            bytes[3] = 29;
            bytes[4] = 27;
            // Worked out: 254 - 29 - 27 = 198, stored as the byte -58; the next branch computes
            // 254 - 29 - 28 = 197, stored as -59.
            bytes[5] = (byte) (254 - bytes[3] - 27);
            return bytes;
        }
        if (command == 2147483641) {
            final byte[] bytes = newPacket(6);
            bytes[2] = 2;
            bytes[3] = 29;
            bytes[4] = 28;
            bytes[5] = (byte) (254 - bytes[3] - 28);
            return bytes;
        }
        return null;
    }

    /**
     * Create the biquad sections with unity coefficients
     *
     * @param count The band count
     * @return The biquad sections
     */
    private static BiquadSection[] createBands(int count) {
        // Each section starts as a pass-through, with feedback and feedforward tap 0 set to 1 and
        // the other taps set to 0, so extractEq only overwrites taps 1 and 2.
        final BiquadSection[] ret = new BiquadSection[count];
        for (int i = 0; i < count; ++i) {
            final BiquadSection section = new BiquadSection();
            section.setOrder(0);
            section.setGain(0.0D);
            section.setFeedback(0, 1.0D);
            section.setFeedback(1, 0.0D);
            section.setFeedback(2, 0.0D);
            section.setFeedforward(0, 1.0D);
            section.setFeedforward(1, 0.0D);
            section.setFeedforward(2, 0.0D);
            ret[i] = section;
        }

        return ret;
    }

    // Every block of eight zero words lowers the band count from five
    private static int countBands(short[] words) {
        if (words == null) {
            return -1;
        }

        int ret = 5;
        // Null input or fewer than 42 words returns -1, which extractEq's calcBandCount < 1 branch
        // handles as the gain-only case.
        if (words.length < 42) {
            return -1;
        }
        int zeroWords = 0;
        // With the 42 words of an 84-byte payload, the scan stops at index 39, so it checks
        // exactly five blocks (0-7 through 32-39) and leaves out the last two gain words. Two
        // all-zero blocks give 3.
        for (short i = 0; i < words.length - 2; i = (short) (i + 1)) {
            if (words[i] == 0) {
                zeroWords++;
            }
            // zeroWords resets at every block boundary, so zero words spread across two blocks
            // never count as a full block.
            if ((i + 1) % 8 == 0) {
                if (zeroWords == 8) {
                    ret--;
                }
                zeroWords = 0;
            }
        }
        return ret;
    }

    /**
     * Every parsed reply leaves through BaseHandler.sendVendorCommand with the owner transport,
     * and its "cmd" key names the command it answers.
     */
    private void sendResult(final Bundle args) {
        BaseHandler.sendVendorCommand(owner, args);
    }

    private void onRawOk() {
        onRawPacket(2147483636, new Bundle());
    }

    private void notifyOff() {
        onRawPacket(2147483640, new Bundle());
    }

    /**
     * The what codes and their bundles only reach the log; nothing is delivered to the owner from
     * here.
     */
    private void onRawPacket(final int what, final Bundle args) {
        log("onRawPacket: what=" + what + " args=" + args);
    }

    /**
     * Packet data check in this method, then decide how to deal with the packet.
     *
     * @param bytes  command data buffer
     * @param offset the start offset of packet data
     * @param length the packet data length
     */
    private boolean parsePacket(byte[] bytes, int offset, int length) {
        if (bytes == null)
            return false;

        if (bytes.length == 0)
            return false;

        if (offset < 0) {
            return false;
        }


        if (offset + length > bytes.length)
            return false;

        byte initVal = 0;
        // sizes is read from bytes 1-2, where outgoing frames carry 0 and size - 4. cs is read
        // from bytes 3-4, and cmd is byte 3 alone, so the cs tests look at two header bytes while
        // cmd and b look at one.
        final int sizes = ByteUtils.readShort(bytes, offset + 1);
        final int cs = ByteUtils.readBigEndianShort(bytes, offset + 3);
        byte cmd = bytes[offset + 3];

        // This branch does not return, so after sending the -101 result the packet goes on to the
        // checks below.
        if (cs == 15104) {
            if (sizes != 4) {
                return false;
            }
            int param1 = ByteUtils.readBigEndianShort(bytes, offset + 5);

            // A -101 result is sent only when the packet is 8 bytes long, bytes 5-6 read 256 and
            // byte 7 is -64.
            if (param1 == 256 && length == 8 && bytes[offset + 7] == -64) {
                final Bundle args = new Bundle();
                args.putInt("cmd", -101);
                sendResult(args);
            }
        }

        if (cs == 6145) {
            if (sizes != 4) {
                return false;
            }

            if (bytes.length < 7) {
                return false;
            }

            final int major = (ByteUtils.maskByte(bytes[offset + 5], 240) >> 4);
            final int minor = ByteUtils.maskByte(bytes[offset + 5], 15);
            final int build = ByteUtils.maskByte(bytes[offset + 6], 255);
            // Three numbers joined by dots, reported under cmd -8, the code of the firmware
            // version query.
            final String fwVer = major + "." + minor + "." + build;

            log("receive: BTM Fw Ver = " + fwVer);

            final Bundle args = new Bundle();
            args.putInt("cmd", -8);
            args.putString("data", fwVer);
            sendResult(args);
            return true;
        }

        // Response to commands 2 and 3 (0x0030)
        if (cs == 48) {
            if (sizes != 3) {
                return false;
            }

            // The reply carries no command code, so the oldest queued 2 or 3 is taken as the
            // command it answers; if nothing is queued, the packet is dropped.
            final Integer pendingCmd;
            synchronized (lock) {
                pendingCmd = pendingToggleCmds.poll();
            }
            if (pendingCmd == null) {
                return false;
            }
            // initVal is always 0 at this point, so state is true exactly when byte 5 is 0.
            initVal = 0;
            final Bundle args = new Bundle();
            args.putInt("cmd", pendingCmd);
            args.putBoolean("state", (bytes[offset + 5] == initVal));
            sendResult(args);
            return true;
        }

        // Custom Equalizer 0x2E03
        if (cs == 11779) {
            if (sizes != 86) {
                return false;
            }
            final Integer pendingCmd;
            synchronized (lock) {
                pendingCmd = pendingEqCmds.poll();
            }
            if (pendingCmd == null) {
                return false;
            }
            // The payload starts after the 5 header bytes; sizes - 2 is 84 here, the only size
            // extractEq accepts. A packet given shorter than its 90 bytes passes less.
            Bundle args = extractEq(pendingCmd, bytes, 5 + offset, Math.min(sizes, length - 4) - 2);
            // An unparsable payload still answers the pending command, with a bundle that holds
            // only cmd.
            if (args == null) {
                log("receive: extractEQ = null");
                args = new Bundle();
            }
            args.putInt("cmd", pendingCmd);
            sendResult(args);
            return true;
        }

        // Response to command 4 (0x1C)
        if (cs == 28) {
            if (sizes != 3) {
                return false;
            }
            initVal = 0;
            final Bundle args = new Bundle();
            args.putInt("cmd", 4);
            args.putBoolean("state", (bytes[offset + 5] == initVal));
            sendResult(args);
            return true;
        }

        // Response to command 5 (0x37)
        if (cs == 55) {
            if (sizes != 3) {
                return false;
            }
            initVal = 0;
            final Bundle args = new Bundle();
            args.putInt("cmd", 5);
            args.putBoolean("state", (bytes[offset + 5] == initVal));
            sendResult(args);
            return true;
        }

        if (cmd == 16) {
            // When sizes is 3, byte 4 is the mode and only 0, 10 or 11 match. Otherwise mode is
            // Integer.MIN_VALUE and nothing matches.
            final int mode = sizes == 3 ? bytes[offset + 4] : Integer.MIN_VALUE;
            if (mode == 0 || mode == 10 || mode == 11) {
                if (!pendingLevelCmds.isEmpty()) {
                    final Integer pendingCmd;
                    synchronized (lock) {
                        pendingCmd = pendingLevelCmds.poll();
                    }
                    // Checked for null again because the queue can become empty between the
                    // isEmpty test and taking the lock.
                    if (pendingCmd != null) {
                        final Bundle args = new Bundle();
                        args.putInt("cmd", pendingCmd);
                        // data is true for mode 10 or 11 and false for mode 0.
                        args.putBoolean("data", (mode != 0));
                        sendResult(args);
                        return true;
                    }
                }
            }
        }

        // From here on the packet is classified by byte 3 alone, and every packet that reaches
        // this point returns false even when a handler below acts on it.
        final byte b = bytes[offset + 3];

        // Every nonzero byte 3 is answered with a 6-byte frame that echoes it, before the specific
        // handling below.
        if (b != 0) {
            sendGainQuery(bytes, offset);
        }

        if (b == 24) {
            handleFwVersion(bytes, offset);
        } else if (b == 0) {
            handleCodeReport(bytes, offset);
        } else if (b == 39) {
            handleSerialNumber(bytes, offset);
        } else if (b == 42) {
            final byte side = bytes[offset + 4];
        } else if (b == 112) {
            // The OK notice requires byte 4 to be 10 and byte 5 to be 5.
            if (bytes[offset + 4] == 10 && bytes[offset + 5] == 5) {
                onRawOk();
            }
        } else if (cmd == 16) {
            handleEqStatus(bytes, offset);
        }

        return false;
    }

    private void sendGainQuery(byte[] bytes, int offset) {
        final byte[] retVal = newPacket(6);
        retVal[2] = 2;
        retVal[3] = 20;
        retVal[4] = bytes[offset + 3];
        // Example: an echoed byte of 24 gives 234 - 24 = 210, stored as -46; an echoed -1 gives
        // 235, stored as -21.
        retVal[5] = (byte) (234 - retVal[4]);
        sendPacket(retVal);
    }

    /**
     * Returns false without writing when no owner is set; sendGainQuery ignores the result.
     */
    private boolean sendPacket(final byte[] bytes) {
        return owner != null && owner.write(bytes);
    }

    private void handleFwVersion(byte[] bytes, int offset) {
        // Byte 5 prints as a signed decimal and byte 6 as two hex digits, so bytes 2 and 10 give
        // "v2.0A".
        String versions = "v" + String.format(Locale.getDefault(), "%d", bytes[offset + 5]);
        versions += ".";
        versions += String.format("%02X", bytes[offset + 6]);
        final Bundle args = new Bundle();
        args.putString("data", versions);
        onRawPacket(2147483638, args);
    }

    private void handleCodeReport(byte[] bytes, int offset) {
        final int index = offset + 4;
        if ((bytes[index] != 32 || bytes[offset + 5] != 0) && bytes[index] == 32) {
            final byte low = bytes[offset + 5];
        }
        // The code is bytes 4 and 5 as four hex digits; %X prints a negative byte as its unsigned
        // value, so -1 becomes "FF". Bytes 0x1C and 0x05 give "1C05", which passes isSerialPrefix.
        final String code = String.format("%02X", bytes[index]) + String.format("%02X", bytes[offset + 5]);
        if (!isSerialPrefix(code)) {
            return;
        }
        final Bundle args = new Bundle();
        args.putString("data", code);
        onRawPacket(2147483637, args);
    }

    private void handleEqStatus(byte[] bytes, int offset) {
        // Byte 4 of 10 notifies off, while 1 to 9 and 0 are only logged; negative values and
        // values above 10 do nothing.
        if (bytes[offset + 4] == 10) {
            notifyOff();
        } else if (bytes[offset + 4] > 0 && bytes[offset + 4] < 10) {
            log("Default Equalizer is not Custom Equalizer");
        } else if (bytes[offset + 4] == 0) {
            log("Equalizer is disabled in the BTM");
        }
    }

    private boolean isSerialPrefix(final String serial) {
        // Only the first two hex digits, which come from byte 4 of the packet, are compared
        // against four accepted values.
        return serial != null && (serial.startsWith("1D") || serial.startsWith("1C") || serial.startsWith("05") || serial.startsWith("30"));
    }

    private void handleSerialNumber(byte[] bytes, int offset) {
        String serialNumber = "";
        // Bytes 4 through 11 become 16 hex digits, two per byte, so the packet must reach at least
        // offset + 11.
        for (int i = 4; i < 12; i += 1) {
            serialNumber = serialNumber + String.format("%02X", bytes[offset + i]);
        }
        final Bundle bundle = new Bundle();
        bundle.putString("data", serialNumber);
        onRawPacket(2147483639, bundle);
    }

    /**
     * Parse the custom equalizer payload into a bundle.
     */
    static Bundle extractEq(int cmd, byte[] bytes, int offset, int size) {
        if (bytes == null)
            return null;

        if (offset < 0) {
            return null;
        }

        // Exactly 84 payload bytes are accepted: 42 big-endian words, where the last two hold the
        // global gain and the first forty hold up to five blocks of eight words.
        if (size != 84) {
            return null;
        }

        // The checksum byte comes right after the payload at offset + 84, so bytes must reach that
        // index; the running value is only logged.
        long checksum = 256 - bytes[offset + 84];

        final short[] words = new short[size / 2];
        for (int i = 0; i < words.length; ++i) {
            short word = 0;
            int offs = offset + (i * 2);
            final byte b_hi = bytes[offs];
            final byte b_lo = bytes[offs + 1];
            checksum -= b_hi + b_lo;
            // The high byte is sign-extended and shifted, and the low byte is masked to 0-255, so
            // bytes 0xFF and 0x80 give the word -128.
            word = (short) (word + ((short) b_hi << 8));
            word = (short) (word + (b_lo & 0xFF));
            words[i] = word;
        }
        log("extractEQ: checksum=" + (checksum - (bytes[1] + bytes[2] + bytes[3] + bytes[4])));

        // The global gain takes the last word as its low half and the word before it as its high
        // half, forming an unsigned 32-bit value; afterwards offs points at word 39.
        int offs = words.length - 1;
        long value = words[offs--] & 0xFFFF;
        value = value & 0xFFFF | (words[offs--] & 0xFFFFL) << 16;

        long globalData = value;
        log("extractEQ: globalData=" + globalData);
        // Dividing by 2^16 and then 2^14 treats the value as fixed point with 30 fraction bits, so
        // 0x40000000 decodes as 1.0.
        double Ggain = (globalData / Math.pow(2.0d, 16.0d)) / Math.pow(2.0d, 14.0d);

        final DecibelConverter mDecibelConverter = DecibelConverter.getInstance();
        final int calcBandCount = countBands(words);
        // With no bands, only the overall gain is returned, and the bundle has no "data" list.
        if (calcBandCount < 1) {
            log("extractEQ: calcBandCount=" + calcBandCount);
            double rGGdb = mDecibelConverter.toDecibels(Ggain);

            // Infinite or NaN decibel values are replaced by 0 before clamping, so clampGainDb
            // never receives them.
            if (Double.isInfinite(rGGdb)) {
                log("extractEQ: GGain=" + rGGdb);
                rGGdb = 0;
            }

            if (Double.isNaN(rGGdb)) {
                log("extractEQ: GGain=" + rGGdb);
                rGGdb = 0;
            }

            rGGdb = RangeUtils.clampGainDb(rGGdb);
            log("extractEQ: GGain=" + rGGdb);
            final Bundle args = new Bundle();
            args.putDouble("gain", rGGdb);
            return args;
        }

        // Skips one eight-word block per missing band, counted from the end; with 3 bands, offs
        // moves from 39 to 23.
        final int bandOffset = 5 - calcBandCount;
        for (int i = 0; i < bandOffset; ++i) {
            offs -= 8;
        }

        final BiquadSection[] configuration = createBands(calcBandCount);

        // Reading each block backward, the word pairs give feedback 1, feedback 2, feedforward 1
        // and feedforward 2, so the first two words of a block hold feedforward 2. The last block
        // read fills the last section.
        for (int i = configuration.length - 1; i > -1; --i) {
            final BiquadSection band = configuration[i];

            int k = 1;
            for (final int endk = 3; k < endk; ++k) {
                value = words[offs--] & 0xFFFF;
                // Each pair forms a 16.16 fixed-point value (a signed integer word plus the
                // fraction word / 2^16), which is then divided by 2^14; integer word 16384 with
                // fraction 0 gives 1.0.
                final double coefficient = words[offs--] + value / (Math.pow(2.0d, 16.0d));
                band.setFeedback(k, coefficient / Math.pow(2.0d, 14.0d));
            }
            k = 1;

            for (int endk = 3; k < endk; ++k) {
                value = words[offs--] & 0xFFFF;
                final double coefficient = words[offs--] + value / (Math.pow(2.0d, 16.0d));
                band.setFeedforward(k, coefficient / Math.pow(2.0d, 14.0d));
            }
        }

        final boolean phoneFlag = (cmd == -3);
        // Command -3 selects the phone sample rate, and -2 selects the other one.
        final double fs = RangeUtils.sampleRateFor(phoneFlag);

        final List<AudioParamsSpec> iBands = new ArrayList<>();
        // Sections are analysed from last to first, so iBands starts in reverse and gets its final
        // order only from the sort below.
        for (int i = configuration.length - 1; i > -1; --i) {
            final BiquadSection band = configuration[i];

            // Example: feedback 1 and 2 both 0 give alpha = 1 and k = 1, so omega = 2·atan(1)/2π =
            // 0.25 and Q = sqrt(1·1)/2 = 0.5. G has a separate form for when feedforward 1 is 0,
            // which avoids dividing by it.
            final double alpha = (band.getFeedback(1) + 1D + band.getFeedback(2)) / (1D - band.getFeedback(1) + band.getFeedback(2));
            final double k = Math.sqrt(alpha);
            final double G = band.getFeedforward(1) == 0 ?
                    ((1D - band.getFeedforward(2)) * (band.getFeedback(2) + 1D)) / ((band.getFeedforward(2) + 1D) * (1D - band.getFeedback(2))) :
                    (band.getFeedforward(1) * (band.getFeedback(2) + 1D) - band.getFeedback(1) * 2) / (band.getFeedforward(1) * (band.getFeedback(2) - 1D));
            final double Q = Math.sqrt((1D + band.getFeedback(1) + band.getFeedback(2)) * (1D - band.getFeedback(1) +
                    band.getFeedback(2))) / (2D * (1D - band.getFeedback(2)));
            final double omega = 2D * Math.atan(k) / 6.2831853071796;

            band.setGain(((G * k) / Q + 1D + k * k) / (k / Q + 1D + k * k));
            // Each section's own gain is divided out of Ggain, so the reported overall gain is
            // what remains after the per-band gains.
            Ggain /= band.getGain();

            // omega is a fraction of the sample rate; 0.25 at a rate of 48000 would give F =
            // 12000.
            int F = (int) Math.round(omega * fs);
            double rG = mDecibelConverter.toDecibels(G);
            double rQ = Q;
            log("extractEQ: real F=" + F);
            log("extractEQ: real G=" + rG);
            log("extractEQ: real Q=" + rQ);

            F = RangeUtils.clampFrequency(F, phoneFlag);
            rG = RangeUtils.clampGainDb(rG);
            rQ = RangeUtils.clampQ(rQ);
            log("extractEQ: format F=" + F);
            log("extractEQ: format G=" + rG);
            log("extractEQ: format Q=" + rQ);

            // Halving Q for a boost and doubling it for a cut reverses what serialEQ does, since
            // serialEQ doubles Q for a boost and halves it for a cut before designing the filter.
            if (rG > 0D)
                rQ /= 2D;
            if (rG < 0D)
                rQ *= 2D;

            final AudioParams params = AudioParams.create();
            // The number set from i is only temporary; bands are renumbered after sorting.
            params.setNumber(i);
            params.setFrequency(F);
            final AudioParamsSpec spec = params;
            spec.setGain(rG);
            spec.setQuality(rQ);
            iBands.add(spec);
        }

        double rGGdb = mDecibelConverter.toDecibels(Ggain);
        if (Double.isInfinite(rGGdb)) {
            log("extractEQ: GGain=" + rGGdb);
            rGGdb = 0;
        }

        if (Double.isNaN(rGGdb)) {
            log("extractEQ: GGain=" + rGGdb);
            rGGdb = 0;
        }

        rGGdb = RangeUtils.clampGainDb(rGGdb);
        log("extractEQ: GGain=" + rGGdb);
        // Once sorted, the non-null bands are renumbered 0, 1, 2 and so on in sorted order.
        Collections.sort(iBands, bandComparator);

        offs = -1;
        for (final AudioParamsSpec band : iBands) {
            if (band != null) {
                offs++;
                band.setNumber(offs);
            }
        }

        final Bundle args = new Bundle();
        args.putDouble("gain", rGGdb);
        // iBands was created as an ArrayList, so the cast succeeds at run time; the element type
        // is not checked.
        args.putParcelableArrayList("data", (ArrayList<? extends Parcelable>) iBands);
        return args;
    }

    /**
     * Output the eq setting command data.
     */
    static byte[] serialEQ(int cmd, Bundle args) {
        // A null or empty args, a missing or empty "data" list, or a list holding only nulls all
        // return null.
        if (!(args == null || args.isEmpty())) {
            final ArrayList<AudioParamsSpec> bands = args.getParcelableArrayList("data");
            if (!(bands == null || bands.isEmpty())) {
                final boolean phoneFlag = (cmd == 3);
                log("serialEQ: phoneFlag=" + phoneFlag);

                final List<AudioParamsSpec> iBands = new ArrayList<>();
                for (final AudioParamsSpec band : bands) {
                    if (band != null) {
                        final AudioParamsSpec iBand = band.copy();
                        iBand.setFrequency(RangeUtils.clampFrequency(iBand.getFrequency(), phoneFlag));
                        iBands.add(iBand);
                    }
                }

                if (iBands.isEmpty()) {
                    return null;
                }

                // A missing gain defaults to -12 dB, and infinite or NaN values are also replaced
                // by -12.
                double preGain = args.getDouble("gain", -12);
                if (Double.isInfinite(preGain)) {
                    log("serialEQ: globalGain=" + preGain);
                    preGain = -12;
                }

                if (Double.isNaN(preGain)) {
                    log("serialEQ: globalGain=" + preGain);
                    preGain = -12;
                }

                preGain = RangeUtils.clampGainDb(preGain);
                log("serialEQ: globalGain=" + preGain);

                final DecibelConverter mDecibelConverter = DecibelConverter.getInstance();
                final int fs = RangeUtils.sampleRateFor(phoneFlag);
                // These fields are written on the shared converter instance and read back in the
                // design loop below, so they must be set before that loop.
                mDecibelConverter.preGainDb = preGain;
                mDecibelConverter.sampleRate = fs;
                mDecibelConverter.mode = 20;
                // Only the first five bands are used; with seven in the list, bands 5 and 6 are
                // dropped.
                mDecibelConverter.bandCount = iBands.size() > 5 ? 5 : iBands.size();

                for (int i = 0; i < mDecibelConverter.bandCount; ++i) {
                    final AudioParamsSpec band = iBands.get(i);
                    double F = band.getFrequency();
                    double G = band.getGain();
                    double Q = band.getQuality();
                    log("serialEQ: real F=" + F);
                    log("serialEQ: real G=" + G);
                    log("serialEQ: real Q=" + Q);

                    F = RangeUtils.clampFrequency(F, phoneFlag);
                    G = RangeUtils.clampGainDb(G);
                    // Example: G = 6 dB with Q = 0.7 gives Q = 1.4 before clampQ, G = -6 dB gives
                    // 0.35, and G = 0 leaves Q unchanged.
                    if (G > 0D)
                        Q *= 2D;
                    if (G < 0D)
                        Q /= 2D;
                    Q = RangeUtils.clampQ(Q);
                    mDecibelConverter.frequencies[i] = F;
                    mDecibelConverter.gains[i] = G;
                    mDecibelConverter.qualities[i] = Q;
                    log("serialEQ: format F=" + F);
                    log("serialEQ: format G=" + G);
                    log("serialEQ: format Q=" + Q);
                }

                final FilterDesigner filterDesigner = FilterDesigner.getInstance();
                // init runs before any section is designed; each section is designed and then
                // scaled by 30, and buildCoefficients runs once after all of them.
                filterDesigner.init();

                for (int i = 0; i < mDecibelConverter.bandCount; ++i) {
                    final double ggain = mDecibelConverter.fromDecibels(mDecibelConverter.gains[i]);
                    filterDesigner.designSection(i, ggain, mDecibelConverter.frequencies[i],
                            mDecibelConverter.qualities[i], mDecibelConverter.sampleRate);
                    filterDesigner.scaleSection(i, 30);
                }
                filterDesigner.buildCoefficients();

                // A fixed 90 bytes: a 5-byte header, 84 bytes of coefficients written high byte
                // then low byte, and the checksum in the last byte. If coefficients holds fewer
                // than 42 words, the remaining payload bytes stay 0.
                final byte[] retval = new byte[90];
                int offset = 0;
                retval[offset] = -86;
                ++offset;
                // The checksum starts after the header byte
                retval[offset] = 0;
                long chksum = retval[offset];
                ++offset;
                retval[offset] = 86;
                chksum += retval[offset];
                ++offset;
                retval[offset] = 48;
                chksum += retval[offset];
                ++offset;
                // Byte 4 records the sample rate choice: 21 when phoneFlag is set and 19
                // otherwise.
                retval[offset] = (byte) (phoneFlag ? 21 : 19);
                chksum += retval[offset];
                ++offset;
                int index = 0;
                while (index < filterDesigner.coefficients.length) {
                    final short output = filterDesigner.coefficients[index];
                    final byte lowbyte = (byte) (output & 0xFF);
                    // A coefficient of -128 (0xFF80) gives high byte -1 and low byte -128, the
                    // order in which extractEq reads it back.
                    final byte highbyte = (byte) ((output >> 8) & 0xFF);
                    final int offs = index * 2;
                    retval[offset + offs] = highbyte;
                    final int offs2 = index * 2 + 1;
                    retval[offset + offs2] = lowbyte;
                    chksum += highbyte + lowbyte;
                    ++index;
                }
                // chksum adds signed bytes, so it can be negative, and Java's % keeps the sign. A
                // sum of -10 gives 256 + 10 = 266, which casts to 10; a sum of 300 gives 256 - 44
                // = 212, which casts to -44.
                retval[retval.length - 1] = (byte) (256L - chksum % 256L);
                return retval;
            }
        }
        return null;
    }
}
