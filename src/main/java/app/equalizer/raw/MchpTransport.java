/*
 * Transport that splits incoming bytes into framed packets and routes them, and sends outgoing
 * commands to one of two handlers. receive first reports the raw bytes as hex and handles short
 * wake and authorization frames. It then tries the bytes as license data and otherwise parses
 * frames that start with byte 170, with a length field at offsets 1-2 (frame size is that value
 * plus 4) and an event code at offsets 3-4. Event 15105 frames go to EqCommandCodec, all others to
 * EqualizerRawHandler. License state spans calls: a successful -7 command starts a timeout, and a
 * matching event 2 arms licenseRequested for the following bytes.
 */
package app.equalizer.raw;

import android.os.Bundle;
import android.text.TextUtils;

import app.callback.PollCallback;
import app.util.AuthUtils;
import app.util.BaseUtil;
import bluetooth.transport.BaseTransport;
import bluetooth.transport.HciCodec;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MchpTransport extends BaseTransport {
    private EqualizerRawHandler commandHandler;
    /**
     * Set once by release; afterwards sendVendorBundle drops every bundle and frame parsing stops.
     */
    private boolean recycled;
    /**
     * Set when an acknowledging event 2 arrives while -7 is pending; cleared when license data is
     * taken or the -7 timeout fires.
     */
    private boolean licenseRequested;
    /**
     * Set after a successful -24 command; the next event 54 with a 3-byte body reports its status
     * as a -24 bundle and clears it.
     */
    private boolean licensePending;
    private EqCommandCodec vendorEventHandler;

    public MchpTransport(InputStream input, OutputStream output) {
        super(input, output);
        vendorId = 2;
        tag = "Transport-MCHP";
        vendorEventHandler = new EqCommandCodec(this);
        commandHandler = new EqualizerRawHandler(this);
    }

    private void sendVendorBundle(Bundle data) {
        if (recycled) {
            return;
        }
        if (data != null) {
            data.putInt("btVendor", vendorId);
        }
        dispatch(-36, data);
    }

    /**
     * Sends the -8 packet through a separate HciCodec, pauses, then joins up to two reply packets;
     * returns 2 only when the reply starts with bytes 170 and 0, and Integer.MIN_VALUE otherwise
     * or when either stream is missing.
     */
    private int readInitStatus() {
        int status = Integer.MIN_VALUE;
        if (input == null || output == null) {
            return status;
        }
        byte[] cmd = EqualizerRawHandler.buildPacket(-8);
        if (cmd == null) {
            return status;
        }
        HciCodec codec = new HciCodec(input, output);
        codec.write(cmd);
        codec.pause(100);
        int total = 0;
        ArrayList<byte[]> parts = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            byte[] data = codec.readPacket(300);
            if (data != null) {
                parts.add(data);
                total += data.length;
            }
        }
        codec.close();
        if (total < 1) {
            return status;
        }
        byte[] combined = new byte[total];
        int offset = 0;
        for (byte[] seg : parts) {
            System.arraycopy(seg, 0, combined, offset, seg.length);
            offset += seg.length;
        }
        if (combined.length <= 1) {
            return status;
        }
        int first = ByteUtils.maskByte(combined[0], 255);
        int second = ByteUtils.maskByte(combined[1], 255);
        if (first == 170 && second == 0) {
            status = 2;
        }
        return status;
    }

    private void sendWakeLicense(String license) {
        log("onWake");
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(license)) {
            bundle.putString("license", license);
        }
        bundle.putInt("cmd", -15);
        sendVendorBundle(bundle);
    }

    /**
     * Codes listed here go to EqualizerRawHandler; every other code goes to EqCommandCodec.
     */
    private boolean isCommandRoutable(int cmd) {
        return (cmd == -7) || (cmd == -8) || (cmd == -15) || (cmd == -2) ||
                (cmd == 2) || (cmd == -4) || (cmd == 4) ||
                (cmd == -3) || (cmd == 3) || (cmd == -5) || (cmd == 5);
    }

    /**
     * Accepts bytes only while licenseRequested is set and len is 8 or 12. Accepting clears the
     * pending -7 and its timeout and reports the hex as a -7 bundle. Only a 12-byte block gets fk1
     * and fk2, since 8 is below the threshold of 10.
     */
    private boolean handleLicenseData(byte[] data, int pos, int len) {
        if (!licenseRequested) {
            return false;
        }
        if (len != 8 && len != 12) {
            return false;
        }
        licenseRequested = false;
        commandHandler.removePending(-7);
        scheduleTimeout(-7, false);
        log("handleLicense: get license data");
        String hex = BaseUtil.bytesToHex(data, pos, len);
        Bundle bundle = new Bundle();
        bundle.putString("data", hex);
        bundle.putInt("cmd", -7);
        if (len >= 10) {
            int scheme = AuthUtils.parseAuthCode(hex, 1);
            bundle.putInt("fk1", scheme);
        }
        if (len >= 12) {
            int auth = AuthUtils.parseAuthCode(hex, 2);
            bundle.putInt("fk2", auth);
        }
        sendVendorBundle(bundle);
        return true;
    }

    /**
     * Always returns null; its effect is the bundles it dispatches and the frames it forwards.
     * Input shorter than 2 bytes or not starting with 170 is ignored.
     */
    private Void parseAckPackets(byte[] data, int pos, int len) {
        if (len < 2) {
            return null;
        }
        if (ByteUtils.maskByte(data[pos], 255) != 170) {
            return null;
        }
        try {
            int index = pos;
            int packetCount = 0;
            // 計算封包數量
            if (ByteUtils.readShort(data, pos + 1) + 4 == len) {
                // One frame whose length field plus 4 equals len is taken as the whole buffer.
                packetCount = 1;
            } else {
                // Otherwise frames are walked by their length fields, e.g. lengths 3 and 5 in a
                // 16-byte buffer give frames of 7 and 9 bytes, so 2 packets.
                while (index != pos + len) {
                    if (recycled) {
                        break;
                    }
                    // A frame that runs past the end is still counted, and walking stops there.
                    if (index > pos + len) {
                        break;
                    }
                    index += ByteUtils.readShort(data, index + 1) + 4;
                    packetCount++;
                }
                log("receive: More than one ACK, number of ACK: " + packetCount);
            }
            if (recycled) {
                log("receive: _recycled=true");
                return null;
            }
            if (packetCount < 1) {
                log("receive: packet_count<1");
                return null;
            }
            // The second pass restarts at the first frame and dispatches each counted frame in
            // order.
            index = pos;

            for(int i=0;i<packetCount;i++)
            {
                int dataSize = ByteUtils.readShort( data, index + 1);
                int header = ByteUtils.readBigEndianShort( data, index + 3);
                log("receive: packet[" + i + "] event=" + header + ", len1=" + dataSize);
                int packetLen= dataSize+4;    // includes the 4-byte header
                // Event 2 with a 3-byte body, status 0 and a pending -7 marks the license as
                // requested. The bytes after this packet are then tried as license data, and when
                // taken they end the buffer.
                if (header == 2) {
                    byte mmiData = data[index + 5];
                    log("receive: ACK-EVENT(MMI) status=" + (int) mmiData);
                    licenseRequested = dataSize == 3 && mmiData == 0 && commandHandler.hasPending(-7);
                    if (licenseRequested) {
                        log("receive: get license ack event");
                        if (handleLicenseData(data, index + packetLen, pos + len - index - packetLen)) {
                            break;
                        }
                    }
                }

                // A nonzero status sends a -23 bundle, and a pending -24 is answered with a -24
                // bundle whose data is true only for status 0.
                if (header == 54) {
                    if (dataSize == 3) {
                        byte event = data[index + 5];

                        if (event!=0)        //if not ack success call callback
                        {
                            Bundle bundle = new Bundle();
                            bundle.putInt("cmd", -23);

                            sendVendorBundle(bundle);

                        }

                        if(licensePending)  //wait ack success
                        {
                            licensePending = false;
                            Bundle successBundle=new Bundle();
                            successBundle.putInt("cmd",-24);
                            successBundle.putBoolean("data", event == 0);
                            sendVendorBundle(successBundle);
                        }

                        log("receive: ACK-EVENT(HA) status=" + (int) event);

                    }
                }

                // Event 15105 goes to the vendor codec. Every other event, including 2 and 54,
                // also goes to the command handler, with no more bytes than were received.
                if(header == 15105)
                {
                    vendorEventHandler.receive(data,index,packetLen);
                }
                else{
                    commandHandler.receive(data, index, Math.min(packetLen, pos + len - index));
                }

                index = index+ packetLen;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Bundle handleCommand(int cmd, Bundle data) {
        switch (cmd) {
            case 4:
                execute(-8);
                commandHandler.reset();
                return null;
            case 12:
                Bundle result = new Bundle();
                result.putInt("data", readInitStatus());
                return result;
            default:
                return super.handleCommand(cmd, data);
        }
    }

    PollCallback getSink() {
        return listener;
    }

    @Override
    public  Void receive(byte[] buffer, int offset, int size) {
        Bundle bundle = null;
        // Null buffers and sizes outside 0 to the buffer length are ignored before anything is
        // reported.
        if (buffer == null || size < 0 || size > buffer.length) {
            return null;
        }
        String str = BaseUtil.bytesToHexWithSeparator(buffer, offset, size, " ");
        if (str != null) {
            bundle = new Bundle();
            bundle.putString("data", str);
            bundle.putInt("cmd", -2147483647);
            sendVendorBundle(bundle);
        }
        // A frame led by byte 10 is a wake: one byte alone sends a -15 bundle with no license, and
        // nine bytes whose 8-byte tail passes AuthUtils.isAuthorized are consumed; other such
        // frames continue below.
        if (buffer[offset] == 10) {
            if (size == 1) {
                sendWakeLicense(null);
                return null;
            }
            if (size == 9 && AuthUtils.isAuthorized(
                    AuthUtils.parseAuthCode(
                            BaseUtil.bytesToHex(buffer, offset + 1, size - 1), 0), 2)) {
                return null;
            }
        }
        if (handleLicenseData(buffer, offset, size)) {
            return null;
        }
        return parseAckPackets(buffer, offset, size);
    }

    /**
     * After the base handling, a -7 timeout also clears licenseRequested, and the timed-out code's
     * pending entry is removed from the command handler.
     */
    @Override
    protected void sendTimeout(int num) {
        super.sendTimeout(num);
        if (recycled) {
            return;
        }
        if (num == -7) {
            licenseRequested = false;
        }
        if (commandHandler != null) {
            commandHandler.removePending(num);
        }
    }

    @Override
    public boolean command(int cmd, Object data) {
        return onCommand(cmd, (Bundle) data);
    }

    @Override
    public boolean onCommand(int cmd, Bundle data) {
        super.onCommand(cmd, data);
        boolean result;
        if (isCommandRoutable(cmd)) {
            result = commandHandler.onCommand(cmd, data);
        } else {
            result = vendorEventHandler.onCommand(cmd, data);
        }
        // Only a successful -7 starts a timeout, and only a successful -24 arms licensePending for
        // the next event 54.
        if (result && cmd == -7) {
            scheduleTimeout(cmd, true);
        }
        if (result && cmd == -24) {
            licensePending = true;
        }
        return result;
    }

    @Override
    public void release() {
        // recycled makes repeated calls do nothing, and it is set before the handlers are released
        // so later bundles are dropped.
        if (recycled) {
            return;
        }
        recycled = true;
        if (vendorEventHandler != null) {
            vendorEventHandler.release();
        }
        if (commandHandler != null) {
            commandHandler.release();
        }
        vendorEventHandler = null;
        commandHandler = null;
        super.release();
    }
}
