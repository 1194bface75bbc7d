/*
 * Callback for Android Messages; MainThreadHandler forwards each delivered message here.
 */
package app.callback;

import android.os.Message;

public interface MessageCallback {

    void onMessage(Message message);

}
