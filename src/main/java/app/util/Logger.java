/*
 * Writes debug messages to the Android log and passes each one on to the listener, if one is set.
 */
package app.util;

import android.util.Log;

public final class Logger {

    private static LogListener listener;

    public static void log(String tag, String message) {
        if (tag == null) return;
        if (message == null) return;

        Log.d(tag, message);

        // Read once into a local so that the check and the call use the same listener.
        LogListener l = listener;
        if (l != null)
            l.onLog(tag, message);
    }

    interface LogListener {

        void onLog(String tag, String message);
    }
}
