/*
 * Plays the device at the far end of a channel in Robolectric tests. The channel writes into
 * hostOut, and a daemon thread drains the connected pipe into a byte buffer that received(n)
 * polls. listen records the bundles the channel reports, so result(cmd) can pick one by its "cmd"
 * value. The buffer is shared by the reader thread and the test thread, so every access locks it.
 * Call allowA2dp before making a channel with an A2DP side, and listen before feeding the channel
 * any data.
 */
package bluetooth.transport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The far end of a channel's socket streams: keeps what it is sent. */
public class PipedDevice {
    public final PipedInputStream hostIn = new PipedInputStream(4096);
    public final PipedOutputStream hostOut = new PipedOutputStream();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** Results (-36) the channel delivered to its listener. */
    public final List<Bundle> results = new ArrayList<>();

    /** What a channel with an A2DP side (152x, 153x) needs before it is made. */
    public static void allowA2dp() {
        // The app asks for this at run time; the channel needs it for its A2DP proxy.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        // Robolectric's player only plays sources it is told about: silence.mp3 lasts 261 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(261, 0));
    }

    public PipedDevice() throws IOException {
        // Connects hostIn; the replies a test needs it hands to the channel's receive itself.
        new PipedOutputStream(hostIn);
        // devIn gets whatever the channel writes to hostOut and has its own 4096-byte buffer; a
        // writer that gets ahead of the reader blocks once that buffer fills.
        PipedInputStream devIn = new PipedInputStream(hostOut, 4096);
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                int n;
                // read returns -1 once hostOut is closed, which ends the loop; it never returns 0
                // for a non-empty buffer, so > 0 means data arrived.
                while ((n = devIn.read(buf)) > 0) {
                    // buf is reused by the next read, so only the n bytes just read are copied
                    // before they are kept.
                    byte[] got = Arrays.copyOf(buf, n);
                    synchronized (received) {
                        received.write(got);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // It is a daemon thread, so a test that never closes hostOut does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    public void listen(Channel channel) {
        // -1 is passed as it stands; every callback with what == -36 is kept in arrival order,
        // null bundles included.
        channel.setListener(-1, (src, what, bundle, o) -> {
            if (what == -36) results.add(bundle);
        });
    }

    /** Waits up to 2 s for at least n bytes and returns all received so far. */
    public byte[] received(int n) throws InterruptedException {
        // 200 polls with a 10 ms sleep each make the 2 s limit; each check locks received because
        // the reader thread writes to it.
        for (int i = 0; i < 200; i++) {
            synchronized (received) {
                if (received.size() >= n) return received.toByteArray();
            }
            Thread.sleep(10);
        }
        // After the limit the bytes are returned anyway, possibly fewer than n, so callers must
        // check the length themselves.
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /**
     * A bundle without "cmd" reads as Integer.MIN_VALUE and so never matches an ordinary command;
     * null is returned when nothing matches.
     */
    public Bundle result(int cmd) {
        for (Bundle b : results) {
            if (b != null && b.getInt("cmd", Integer.MIN_VALUE) == cmd) return b;
        }
        return null;
    }

    /**
     * Each value keeps only its low 8 bits, so 0x0A stays 10, 0xFF becomes -1 and 256 becomes 0.
     */
    public static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }
}
