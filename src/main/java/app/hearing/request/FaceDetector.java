/*
 * Follows the same pattern as the other requests: buildRequest returns null unless the URL
 * property is set and the "data" path names an existing regular file, and the body sends that
 * file's raw bytes.
 */
package app.hearing.request;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Sends a face photo for analysis: perform(4, {data:file path}) POSTs the image bytes and
 * delivers {action:-7, httpCode, data:reply}, the reply being a JSON array of faces. The service
 * is not named in the code; the system property "hear.face.url" sets it, and without it no
 * request is made (httpCode MIN_VALUE).
 */
public final class FaceDetector extends BaseListenerRequest implements RequestHandler<Bundle> {

    public FaceDetector() {
        super();
        // With handler set to this, the base class uses this class's buildRequest with the
        // inherited isSync and handleResponse.
        handler = this;
    }

    @Override
    public Request buildRequest(Bundle data) {
        final String url = System.getProperty("hear.face.url");
        if (TextUtils.isEmpty(url) || data == null) return null;
        final String path = data.getString("data");
        // isFile() rules out both missing paths and directories. It is checked when the request is
        // built, while the bytes are read later, when the call sends the body.
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) return null;
        return new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.get("application/octet-stream"), new File(path)))
                .build();
    }
}
