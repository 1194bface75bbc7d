/*
 * Wraps an input stream and an optional output stream for blocking request-and-reply exchanges:
 * write() sends and flushes, pause() sleeps, and readPacket() polls until data arrives or the
 * deadline passes. Every call blocks its thread.
 */
package bluetooth.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Synchronous probe helper on a device's socket streams: write a request, wait, read what comes
 * back within a time limit. close() drops the references only; the streams stay open for the
 * channel that follows.
 */
public class HciCodec {
    private InputStream input;
    private OutputStream output;

    public HciCodec(InputStream input) {
        // An instance with input only can never write: write() always returns false.
        this(input, null);
    }

    public HciCodec(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    public boolean write(byte[] data) {
        if (output == null || data == null)
            return false;
        try {
            output.write(data);
            output.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so the caller can still see the interruption after
            // the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns the bytes that arrive within timeoutMs, or null if none do.
     */
    public byte[] readPacket(int timeoutMs) {
        if (input == null)
            return null;
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            // Polling every 10 ms keeps to the deadline without blocking on read. For example, a
            // 100 ms timeout makes about ten checks.
            while (input.available() < 1) {
                if (System.currentTimeMillis() >= end)
                    return null;
                Thread.sleep(10);
            }
            // Only the bytes available at this moment are taken as one packet, so a reply that
            // arrives in pieces may come back split across calls.
            byte[] buf = new byte[Math.max(input.available(), 1024)];
            int n = input.read(buf, 0, input.available());
            if (n < 1)
                return null;
            byte[] out = new byte[n];
            System.arraycopy(buf, 0, out, 0, n);
            return out;
        } catch (IOException | InterruptedException e) {
            // An I/O error or an interruption returns null, the same as a timeout.
            e.printStackTrace();
            return null;
        }
    }

    public void close() {
        // The streams themselves are not closed here; only the references are dropped.
        input = null;
        output = null;
    }
}
