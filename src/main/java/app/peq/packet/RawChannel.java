/*
 * Adapts an input and output stream pair to the A2DP transport. Incoming bytes go through
 * readData, which parses them into bundles, stores each one under its "cmd" value and forwards it
 * with code -36. Outgoing requests are built by PacketCodec through buildPayload and sent through
 * write, which reports each successful write with code -37. A command of 2 is sent at once only
 * while A2DP is playing; otherwise it is queued and the silence stream is restarted. Calling
 * release sets closed, after which identify, readData, consume and buildPayload do nothing.
 */
package app.peq.packet;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import app.poll.AppExecutors;
import app.util.BaseUtil;
import bluetooth.transport.HciCodec;
import bluetooth.transport.a2dp.A2dpTransport;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

class RawChannel extends A2dpTransport {
    /**
     * Set only by release and never cleared.
     */
    private boolean closed;
    private InputStream input;
    private OutputStream output;

    RawChannel(Context context, InputStream input, OutputStream output) {
        super(context);
        this.input = input;
        this.output = output;
        this.tag = "RawImpl-152x";
        this.vendorId = 3;
    }

    // Sends an identify request and returns 3 if the device answers with at least one packet.
    private int identify() {
        // Every failure path returns Integer.MIN_VALUE, so callers can tell it apart from the
        // success value 3.
        if (this.closed || this.input == null || this.output == null) {
            return Integer.MIN_VALUE;
        }
        byte[] bufferRequest = PacketCodec.buildPacketForId(-8);
        if (bufferRequest == null) {
            return Integer.MIN_VALUE;
        }
        // A separate HciCodec is opened on the shared streams for this one exchange and closed
        // before the reply is parsed.
        HciCodec hci = new HciCodec(this.input, this.output);
        hci.write(bufferRequest);
        hci.pause(200);
        byte[] buffer = hci.readPacket(300);
        hci.close();
        if (buffer == null) {
            return Integer.MIN_VALUE;
        }
        log("identify: hex=" + BaseUtil.bytesToHexSeparated(buffer, " "));
        // A reply that parses to null or to an empty list counts as no answer.
        ArrayList<Bundle> bundles = PacketCodec.parseBundles(buffer, 0, buffer.length);
        if (bundles == null) {
            return Integer.MIN_VALUE;
        }
        log("identify: pks=" + bundles.size());
        if (bundles.isEmpty()) {
            return Integer.MIN_VALUE;
        }
        return 3;
    }

    @Override
    public Object receive(byte[] buffer, int off, int len) {
        // readData returns null on every path, so receive always returns null.
        return readData(buffer, off, len);
    }

    @Override
    public Void readData(byte[] buffer, int off, int len) {
        // The base class sees every buffer, even after release or when the buffer is null.
        super.readData(buffer, off, len);
        if (this.closed) {
            return null;
        }
        if (buffer == null) {
            return null;
        }
        ArrayList<Bundle> pks = PacketCodec.parseBundles(buffer, off, len);
        if (pks == null || pks.isEmpty()) {
            return null;
        }
        for (Bundle bundle : pks) {
            if (bundle != null) {
                // A bundle with no "cmd" key is stored under Integer.MIN_VALUE.
                storeBundle(bundle.getInt("cmd", Integer.MIN_VALUE), bundle);
                send(-36, bundle);
            }
        }
        return null;
    }

    @Override
    protected void consume(Bundle args) {
        super.consume(args);
        if (this.closed) {
            return;
        }
        if (args == null) {
            return;
        }
        int cmd = args.getInt("cmd", Integer.MIN_VALUE);
        if (cmd == Integer.MIN_VALUE) {
            return;
        }
        byte[] bufferRequest = buildPayload(cmd, args);
        write(bufferRequest);
        // Only command 2 starts the background follow-up, which writes commands 3, 2 and 1 after
        // this direct write.
        if (cmd != 2) {
            return;
        }
        AppExecutors.executor.execute(new ConsumeTask(this, args));
    }

    @Override
    public boolean write(byte[] buffer, int count) {
        // Bytes from offset 0 up to count are written; a listener is notified only when writeTo
        // reports success.
        boolean result = writeTo(this.output, buffer, 0, count);
        if (result) {
            Bundle bundle = new Bundle();
            bundle.putInt("count", count);
            bundle.putByteArray("data", buffer);
            send(-37, bundle);
        }
        return result;
    }

    @Override
    public Bundle handleCommand(int cmd, Bundle args) {
        if (cmd == 12) {
            Bundle bundle = new Bundle();
            // The "data" key holds either 3 or Integer.MIN_VALUE.
            bundle.putInt("data", identify());
            return bundle;
        }
        return super.handleCommand(cmd, args);
    }

    @Override
    public boolean command(int cmd, Object obj) {
        // Any object that is not a Bundle throws ClassCastException, while null is passed on as
        // null args.
        return onCommand(cmd, (Bundle) obj);
    }

    @Override
    public void release() {
        if (this.closed) {
            return;
        }
        // Because closed is set first, a second call returns at once and super.release runs only
        // once.
        this.closed = true;
        this.input = null;
        this.output = null;
        super.release();
    }

    @Override
    protected byte[] buildPayload(int cmd, Bundle args) {
        // The base result is discarded, and only the PacketCodec request is returned.
        super.buildPayload(cmd, args);
        if (this.closed) {
            return null;
        }
        return PacketCodec.buildRequest(cmd, args);
    }

    public boolean onCommand(int cmd, Bundle args) {
        // Commands other than 2 are written straight away, whether or not A2DP is playing.
        if (cmd != 2) {
            return write(buildPayload(cmd, args));
        }
        if (args == null) {
            return false;
        }
        // Command 2 needs a non-empty parcelable list under "data"; otherwise nothing is sent and
        // the method returns false.
        ArrayList<Parcelable> peqs = args.getParcelableArrayList("data");
        if (peqs == null) {
            return false;
        }
        if (peqs.isEmpty()) {
            return false;
        }
        if (isA2dpPlaying()) {
            return write(buildPayload(cmd, args));
        }
        // Not playing: queue the command and let the silence stream carry it.
        Bundle bundle = new Bundle(args);
        // The copy leaves the caller's bundle unchanged while the queued entry gets its "cmd".
        bundle.putInt("cmd", cmd);
        enqueue(bundle);

        restartSilence();
        // True here means the command was queued, not that it was written.
        return true;
    }
}
