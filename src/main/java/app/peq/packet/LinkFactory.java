/*
 * Wraps a context and a pair of byte streams in a RawChannel and returns it as a transport
 * Channel.
 */
package app.peq.packet;

import android.content.Context;

import bluetooth.transport.Channel;

import java.io.InputStream;
import java.io.OutputStream;

public class LinkFactory {

    public Channel createLink(Context context, InputStream in, OutputStream out) {
        return new RawChannel(context, in, out);
    }

}
