/*
 * Builds the app's Channel by handing the Android context and the input and output streams to a
 * new RawSession.
 */
package app.lorvevel.packet;

import android.content.Context;

import bluetooth.transport.Channel;

import java.io.InputStream;
import java.io.OutputStream;

public class ChannelFactory {
    public Channel createChannel(Context context, InputStream input, OutputStream output) {
        return new RawSession(context, input, output);
    }
}
