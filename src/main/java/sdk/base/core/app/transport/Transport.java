/*
 * Declares the calls a bound client makes: synchronous commands and queries returning Bundles,
 * fire-and-forget dispatch and raw data sends, plus registering PollCallback listeners for
 * asynchronous results.
 */
package sdk.base.core.app.transport;

import android.os.Bundle;

import app.callback.PollCallback;

/**
 * The handle that Service.LocalBinder hands to its clients, and that TransChannel links to.
 */
public interface Transport {

    Bundle sendCommand(int command, Bundle args);

    boolean dispatch(int command, Bundle args);

    boolean sendData(byte[] data);

    Bundle queryBundle(int code);

    boolean supports(int code);

    void addCallback(PollCallback callback);

    void removeCallback(PollCallback callback);

}
