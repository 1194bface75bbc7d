/*
 * Converts a test-result Bundle into JSON text and posts it. buildRequest returns null, meaning no
 * call is made, when the URL property, the data Bundle or its "data" string is missing or empty.
 * BaseListenerRequest then passes the handler a null response.
 */
package app.hearing.request;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a hearing-test audiogram: perform(4, {data:json}) POSTs the JSON and delivers
 * {action:-7, httpCode, data:reply}. The server is not named in the code; the system property
 * "hear.audiogram.url" sets it, and without it no request is made (httpCode MIN_VALUE).
 */
public final class AudiogramSubmitter extends BaseListenerRequest implements RequestHandler<Bundle> {

    public AudiogramSubmitter() {
        super();
        // With handler set to this, the base class calls this class's buildRequest together with
        // the inherited isSync and handleResponse.
        handler = this;
    }

    /**
     * Every key of args becomes a JSON field; Bundles and lists of Bundles (LeftEar, RightEar)
     * become objects and arrays.
     */
    public static String toAudiogramJson(Bundle args) {
        // Returns null both for a null Bundle and when building the JSON fails.
        if (args == null) return null;
        try {
            return toJson(args).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static JSONObject toJson(Bundle bundle) throws JSONException {
        final JSONObject json = new JSONObject();
        // Each key becomes one field, and a nested Bundle becomes a nested object through
        // recursion.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                value = toJson((Bundle) value);
            } else if (value instanceof List) {
                final JSONArray array = new JSONArray();
                for (Object item : (List<?>) value) {
                    array.put(item instanceof Bundle ? toJson((Bundle) item) : JSONObject.wrap(item));
                }
                value = array;
            } else {
                // A null value becomes JSON null. For a type that wrap cannot convert it returns
                // null, and put with null then drops the key.
                value = JSONObject.wrap(value);
            }
            json.put(key, value);
        }
        return json;
    }

    @Override
    public Request buildRequest(Bundle data) {
        // The property is read on every call, so it can be set at run time before perform().
        final String url = System.getProperty("hear.audiogram.url");
        if (TextUtils.isEmpty(url) || data == null) return null;
        final String json = data.getString("data");
        // The body must already be JSON text, such as the output of toAudiogramJson.
        if (TextUtils.isEmpty(json)) return null;
        return new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), json))
                .build();
    }
}
