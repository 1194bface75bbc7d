/*
 * Null-tolerant helpers around OkHttp. They read a status code, cancel calls through a client's
 * Dispatcher, and extract a body as a stream or a string only when the status is exactly 200.
 */
package app.util;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class HttpUtils {

    public static int getResponseCode(Response response) {

        // Integer.MIN_VALUE marks a missing response and never equals a real status code.
        return response == null ? Integer.MIN_VALUE : response.code();

    }

    public static void cancelAllCalls(OkHttpClient client) {
        cancelCallsByTag(client, null);
    }

    public static void cancelCallsByTag(OkHttpClient client,
                                        Object tag) {
        if (client == null)
            return;

        Dispatcher dispatcher = client.dispatcher();

        if (dispatcher == null)
            return;

        // A null tag cancels everything, which cancelAllCalls relies on.
        if (tag == null) {
            dispatcher.cancelAll();
            return;
        }

        List<Call> calls;

        // Pass 0 scans queued calls and pass 1 scans running calls. A call is cancelled when its
        // request tag equals the given tag.
        for (int i = 0; i < 2; i++) {

            if (i == 0)
                calls = dispatcher.queuedCalls();
            else
                calls = dispatcher.runningCalls();

            if (calls == null)
                continue;

            for (Call call : calls) {

                if (call == null)
                    continue;

                Request r = call.request();

                if (r == null)
                    continue;

                Object ccTag = r.tag();

                if (tag.equals(ccTag)) {
                    call.cancel();
                }

            }

        }

    }

    public static InputStream getBodyStream(Response response) {

        if (response == null)
            return null;

        // Any other status, including other 2xx codes, yields null. The returned stream is still
        // tied to the response, so the caller must close it when done.
        if (getResponseCode(response) != 200)
            return null;

        ResponseBody responseBody = response.body();

        if (responseBody == null)
            return null;

        return responseBody.byteStream();

    }

    public static String getBodyString(Response response) {

        if (response == null)
            return null;

        if (getResponseCode(response) != 200)
            return null;

        ResponseBody responseBody = response.body();

        if (responseBody == null) {
            Logger.log("TransUtil", "getString: Null body");
            return null;
        }

        try {

            // string() reads the whole body into memory and closes it. A read failure is printed
            // and null is returned.
            return responseBody.string();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }

}
