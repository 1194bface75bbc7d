package app.hearing.request;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Builds the HTTP request for a BaseListenerRequest and reads its response.
 */
public interface RequestHandler<T> {

    /**
     * True runs the call on the calling thread; false enqueues it on OkHttp's dispatcher.
     */
    boolean isSync(T data);

    /**
     * Null means no request can be made; the handler then gets a null response.
     */
    Request buildRequest(T data);

    /**
     * The response is null when the call failed or no request was built.
     */
    void handleResponse(T data, Response response);

}
