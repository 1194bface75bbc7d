/*
 * Runs one OkHttp call for each perform(4, data). The handler builds the request, the call runs
 * either on the calling thread or on OkHttp's dispatcher, and the handler receives the data back
 * with the response or null. The default handleResponse packs the status and body into a result
 * Bundle, and deliver() passes it to the listener. recycle() cancels calls and drops the client,
 * handler and listener; after that, perform and deliver do nothing.
 */
package app.hearing.request;

import android.os.Bundle;

import app.callback.BundleCallback;
import app.codec.Recyclable;
import app.util.HttpUtils;
import app.util.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An HTTP request whose subclass supplies the handler; the handler's result Bundle goes to the
 * listener.
 */
public abstract class BaseListenerRequest implements Recyclable {

    /**
     * Protected so that a subclass can set itself as the handler in its constructor.
     */
    protected RequestHandler<Bundle> handler;
    private BundleCallback listener;
    private OkHttpClient client;
    /**
     * Once set, it never goes back to false.
     */
    private boolean recycled;

    public BaseListenerRequest() {
        this.client = new OkHttpClient();
    }

    public void setListener(BundleCallback listener) {
        this.listener = listener;
    }

    /**
     * Action 4 runs the handler's request with the given data; other actions do nothing.
     */
    public void perform(int action, Bundle data) {
        // After recycle() the handler is null, so this check also covers the recycled state.
        if (recycled || handler == null) return;
        if (action != 4) return;

        Request request = handler.buildRequest(data);
        log("perform: request=" + request);
        // Even without a request, the handler is still called with a null response, so a caller
        // waiting for a result still gets one.
        if (request == null) {
            handler.handleResponse(data, null);
            return;
        }

        Call call = client.newCall(request);
        if (!handler.isSync(data)) {
            // The callback carries the same data Bundle, so handleResponse sees what perform()
            // received.
            call.enqueue(new ResponseCallback(this, data));
            return;
        }

        Response response = null;
        try {
            // A synchronous call blocks the calling thread, and Android refuses network I/O on the
            // main thread, so sync must only be used from a worker thread.
            response = call.execute();
        } catch (IOException e) {
            // On failure the response stays null and control falls through to the handler.
            log("perform: fail=" + e.getMessage());
        }
        handler.handleResponse(data, response);
    }

    /**
     * For a subclass that is its own handler: true runs the call on the calling thread.
     */
    public boolean isSync(Bundle data) {
        // A missing "sync" key reads as false, so calls are enqueued by default.
        return data != null && data.getBoolean("sync");
    }

    /**
     * For a subclass that is its own handler: delivers {action:-7, httpCode, data:reply}.
     */
    public void handleResponse(Bundle data, Response response) {
        final Bundle result = new Bundle();
        result.putInt("action", -7);
        result.putInt("httpCode", HttpUtils.getResponseCode(response));
        result.putString("data", HttpUtils.getBodyString(response));
        // The response is closed after the status and body are taken, which frees its connection.
        if (response != null) response.close();
        deliver(result);
    }

    /**
     * Hands a result to the listener on the calling thread.
     */
    public void deliver(Bundle result) {
        if (recycled) return;
        BundleCallback cb = listener;
        // The listener is copied to a local, so recycle() on another thread cannot null it between
        // the check and the call.
        if (cb != null) cb.onResult(result);
    }

    public void log(String msg) {
        Logger.log(getClass().getSimpleName(), msg);
    }

    @Override
    public void recycle() {
        if (recycled) return;
        recycled = true;
        // Calls are cancelled before the client is dropped. perform() returns early once recycled
        // is set, so the null client is never used.
        HttpUtils.cancelAllCalls(client);
        listener = null;
        handler = null;
        client = null;
    }

    private static final class ResponseCallback implements Callback {

        final BaseListenerRequest request;
        final Bundle data;

        ResponseCallback(BaseListenerRequest request, Bundle data) {
            this.request = request;
            this.data = data;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            request.log("perform: fail=" + e.getMessage());
            // The handler is read when the callback fires. After recycle() it is null and the
            // result is dropped.
            RequestHandler<Bundle> h = request.handler;
            if (h != null) h.handleResponse(data, null);
        }

        @Override
        public void onResponse(Call call, Response response) {
            RequestHandler<Bundle> h = request.handler;
            if (h != null) h.handleResponse(data, response);
            else response.close();
        }
    }
}
