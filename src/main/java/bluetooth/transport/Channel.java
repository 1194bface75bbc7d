/*
 * The per-vendor protocol contract: sending raw bytes or commands, feeding received bytes in
 * through receive(), querying, and release(). Events come back only through the listener
 * registered with an id.
 */
package bluetooth.transport;

import android.os.Bundle;

import app.callback.PollCallback;

/**
 * One vendor's protocol on the device's socket streams. Results and events reach the listener as
 * onPoll(channel, -36, bundle, null); a successful write as onPoll(channel, -37, bundle, null).
 */
public interface Channel {

    void setListener(int id, PollCallback listener);

    boolean write(byte[] data);

    boolean write(byte[] data, int count);

    /** Sends command cmd with its arguments, a Bundle or null. */
    boolean command(int cmd, Object args);

    /** Sends the argument-less command cmd. */
    boolean execute(int cmd);

    Bundle query(int cmd);

    /** Feeds bytes read from the socket. */
    Object receive(byte[] buffer, int offset, int length);

    /**
     * After release() the channel is not meant to be written to again.
     */
    void release();
}
