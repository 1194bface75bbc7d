/*
 * Runs the PacketCodec protocol over a pair of raw streams as an A2dpTransport session. Outgoing
 * ids go through buildPayload, which encodes with PacketCodec, and then write, which reports each
 * successful write as event -37. Incoming bytes go through readData, which decodes every frame,
 * stores it by its cmd and reports it as event -36. Id 2 is queued instead of written while A2DP
 * is not playing, and consume turns any Bundle with a cmd back into a frame. The closed flag, set
 * once by release, makes each entry point stop early afterwards.
 */
package app.lorvevel.packet;

import android.content.Context;
import android.os.Bundle;

import bluetooth.transport.HciCodec;
import bluetooth.transport.a2dp.A2dpTransport;
import app.util.BaseUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Raw stream session for 153x devices.
 */
class RawSession extends A2dpTransport {

    private InputStream input;
    private OutputStream output;
    private boolean closed;

    /**
     * tag and vendorId are superclass fields set for this device family.
     */
    RawSession(Context ctx, InputStream in, OutputStream out) {
        super(ctx);
        this.input = in;
        this.output = out;
        tag = "RawImpl-153x";
        vendorId = 4;
    }

    /**
     * Sends the -18 query (0x1507) through a separate HciCodec on the same streams and reads one
     * reply. Returns 4 when at least one frame in the reply decodes, whatever its command.
     * Otherwise it returns Integer.MIN_VALUE, which is also the result when closed or when either
     * stream is missing.
     */
    private int identify() {
        if (closed)
            return Integer.MIN_VALUE;
        if (input == null || output == null)
            return Integer.MIN_VALUE;
        byte[] out;
        byte[] reply;
        ArrayList<Bundle> list;
        out = buildPayload(-18, null);
        if (out == null)
            return Integer.MIN_VALUE;

        HciCodec hci = new HciCodec(input, output);
        hci.write(out);
        hci.pause(100);
        log("identify: read BEGIN");
        reply = hci.readPacket(300);
        log("identify: read END");
        hci.close();
        if (reply == null) {
            log("identify: bytes Null !");
            return Integer.MIN_VALUE;
        }
        log("identify: hex=" + BaseUtil.bytesToHexSeparated(reply, " "));

        list = PacketCodec.parseResponses(reply, 0, reply.length);
        if (list == null) {
            log("identify: pks Null !");
            return Integer.MIN_VALUE;
        }
        log("identify: pks=" + list.size());
        return list.isEmpty() ? Integer.MIN_VALUE : 4;
    }

    @Override
    public Object receive(byte[] packet, int offset, int length) {
        return readData(packet, offset, length);
    }

    @Override
    public Void readData(byte[] btPks, int offset, int len) {
        // The superclass runs first even after release; the closed check only stops decoding here.
        super.readData(btPks, offset, len);
        if (closed)
            return null;

        if (btPks == null)
            return null;
        ArrayList<Bundle> pks = PacketCodec.parseResponses(btPks, offset, len);
        if (pks == null || pks.isEmpty())
            return null;

        int cmd;
        for (Bundle bundle : pks) {
            if (bundle == null)
                continue;

            cmd = bundle.getInt("cmd", Integer.MIN_VALUE);
            // Every Bundle from parseResponse carries "cmd", so the default is not used for these.
            storeBundle(cmd, bundle);
            send(-36, bundle);
        }
        return null;
    }

    @Override
    protected void consume(Bundle b) {
        super.consume(b);
        if (closed)
            return;

        if (b == null)
            return;

        int cmd = b.getInt("cmd", Integer.MIN_VALUE);
        // Bundles without "cmd" are ignored, so bundles queued by onCommand get one set before
        // queuing.
        if (cmd == Integer.MIN_VALUE)
            return;

        byte[] out = buildPayload(cmd, b);
        write(out);
    }

    @Override
    public boolean write(byte[] packet, int length) {
        // Only successful writes are reported, and the event carries the count and the whole
        // packet array.
        boolean written = writeTo(output, packet, 0, length);
        if (written) {
            Bundle bundle = new Bundle();
            bundle.putInt("count", length);
            bundle.putByteArray("data", packet);
            send(-37, bundle);
        }
        return written;
    }

    @Override
    public Bundle handleCommand(int type, Bundle args) {
        // Type 12 runs identify on the calling thread and returns its result under "data"; other
        // types go to the superclass.
        if (type == 12) {
            Bundle b = new Bundle();
            b.putInt("data", identify());
            return b;
        }

        return super.handleCommand(type, args);
    }

    @Override
    public boolean command(int cmd, Object arg) {
        // A non-Bundle arg throws here. A null arg reaches onCommand, which returns false for id
        // 2.
        Bundle info = (Bundle) arg;
        return onCommand(cmd, info);
    }

    @Override
    public void release() {
        if (closed)
            return;
        // Setting closed before dropping the streams makes a repeated release return early. Every
        // other entry point also checks the flag first.
        closed = true;
        input = null;
        output = null;
        super.release();
    }

    @Override
    protected byte[] buildPayload(int cmd, Bundle info) {
        // The superclass result is ignored: the frame comes from PacketCodec, or is null after
        // release.
        super.buildPayload(cmd, info);
        if (closed)
            return null;
        return PacketCodec.encodeCommand(cmd, info);
    }

    public boolean onCommand(int cmd, Bundle info) {
        if (closed)
            return false;

        if (cmd != 2) {
            byte[] out = buildPayload(cmd, info);
            return write(out);
        }

        if (info == null)
            return false;

        ArrayList<?> infoList = info.getParcelableArrayList("data");
        if (infoList == null || infoList.isEmpty())
            return false;
        // While A2DP plays, the coefficient frame is written at once. Otherwise a copy of info is
        // queued with "cmd" set, restartSilence is called, and true is returned although nothing
        // has been written yet.
        if (isA2dpPlaying()) {
            byte[] out = buildPayload(cmd, info);
            return write(out);
        }

        Bundle queued = new Bundle(info);
        queued.putInt("cmd", cmd);
        enqueue(queued);
        restartSilence();
        return true;
    }

}
