/*
 * Gives Channel implementations no-op defaults and forwards writes to an owning MchpTransport.
 * Subclasses override handleCommand and onCommand, which query, execute and command reach. Writes
 * return false once release has cleared owner. sendVendorCommand tags the bundle with btVendor 2
 * and passes it to the transport's sink as a -36 poll, returning quietly when the transport or its
 * sink is null.
 */
package app.equalizer.raw;

import android.os.Bundle;

import app.callback.PollCallback;
import bluetooth.transport.Channel;

/**
 * Default Channel adapter bound to one transport. The argument-less query and execute forward to
 * the Bundle-taking forms with null data.
 */
abstract class BaseHandler implements Channel {
    MchpTransport owner;

    BaseHandler(MchpTransport transport) {
        owner = transport;
    }

    @Override
    public Bundle query(int cmd) {
        return handleCommand(cmd, null);
    }

    @Override
    public boolean execute(int cmd) {
        return command(cmd, null);
    }

    public Bundle handleCommand(int cmd, Bundle data) {
        return null;
    }

    @Override
    public boolean command(int cmd, Object arg) {
        // A null arg passes through, and any arg that is not a Bundle throws ClassCastException.
        return onCommand(cmd, (Bundle) arg);
    }

    public boolean onCommand(int cmd, Bundle args) {
        return false;
    }

    @Override
    public void setListener(int cmd, PollCallback callback) {
    }

    @Override
    public boolean write(byte[] data) {
        return owner != null && owner.write(data);
    }

    @Override
    public boolean write(byte[] data, int count) {
        return owner != null && owner.write(data, count);
    }

    static void sendVendorCommand(MchpTransport transport, Bundle data) {
        if (transport == null) {
            return;
        }
        PollCallback callback = transport.getSink();
        if (callback == null) {
            return;
        }
        if (data != null) {
            // A null bundle is still delivered, only without the btVendor key.
            data.putInt("btVendor", 2);
        }
        callback.onPoll(transport, -36, data, null);
    }

    @Override
    public void release() {
        owner = null;
    }
}
