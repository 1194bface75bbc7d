package app.equalizer.raw;

import android.os.Bundle;

import app.callback.PollCallback;
import bluetooth.transport.Channel;

/**
 * Default Channel adapter bound to one transport. The argument-less getResponse and sendCommand
 * forward to the Bundle-taking forms with null data.
 */
abstract class BaseHandler implements Channel {
    MchpTransport owner;

    BaseHandler(MchpTransport transport) {
        owner = transport;
    }

    @Override
    public Bundle getResponse(int cmd) {
        return buildResponse(cmd, null);
    }

    @Override
    public boolean sendCommand(int cmd) {
        return command(cmd, null);
    }

    public Bundle buildResponse(int cmd, Bundle data) {
        return null;
    }

    @Override
    public void onResult(int cmd, PollCallback callback) {
    }

    @Override
    public boolean writeBytes(byte[] data) {
        // Once release has cleared owner, writes report false and never reach the transport.
        return owner != null && owner.write(data);
    }

    static void sendVendorCommand(MchpTransport transport, Bundle data) {
        if (transport == null) {
            return;
        }
        PollCallback callback = transport.getSink();
        if (callback == null) {
            return;
        }
        // Only a non-null bundle gets the vendor tag; the poll still fires with null data.
        if (data != null) {
            data.putInt("btVendor", 2);
        }
        callback.onPoll(transport, -36, data, null);
    }

    @Override
    public void release() {
        owner = null;
    }
}
