/*
 * Receives each poll result; PollHandler passes itself, message.what, the data and null.
 */
package app.callback;

import android.os.Bundle;

public interface PollCallback extends ValueCallback<Object> {

    void onPoll(Object source, int code, Bundle bundle, Object extra);

}
