/*
 * Turns a request Bundle into an HTTP POST to the authorization endpoint and turns the reply into
 * a Bundle that is delivered through the AuthManager. buildRequest returns null, so no request is
 * built, whenever the URL, app id, mac or final body is missing. handleResponse always delivers a
 * Bundle, even when the body cannot be read; the server fields are renamed to the keys that
 * AuthCache.put reads.
 */
package app.auth;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.hearing.request.RequestHandler;
import app.util.AuthUtils;
import app.util.BaseUtil;
import app.util.HttpUtils;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class AuthRequestHandler implements RequestHandler<Bundle> {
    final AuthManager manager;

    AuthRequestHandler(AuthManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean isSync(Bundle data) {
        // A request is synchronous only when the Bundle is present and its "sync" flag is true.
        return data != null && data.getBoolean("sync");
    }

    @Override
    public Request buildRequest(Bundle data) {
        // The system property "hear.auth.url" points the authority at another host (this machine in
        // tests and runs).
        final String url0 = data.getString("url", System.getProperty("hear.auth.url", "http://auth.example/api/GetAuthorityByMacAddr"));
        if (TextUtils.isEmpty(url0)) {
            return null;
        }

        // Each value may arrive under either of two key names; the first non-empty one is used.
        String appId = data.getString("id");
        if (TextUtils.isEmpty(appId)) {
            appId = data.getString("AppId");
        }
        if (TextUtils.isEmpty(appId)) {
            return null;
        }

        String mac = data.getString("mac");
        if (TextUtils.isEmpty(mac)) {
            mac = data.getString("macAddr");
        }
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        // Colons are removed before sending, so "AA:BB:CC" becomes "AABBCC"; a mac made only of
        // colons and spaces is rejected.
        mac = mac.replace(":", "").trim();
        if (TextUtils.isEmpty(mac)) {
            return null;
        }

        String lc = null;
        // A license key is read and sent only for auth rule 0; for other rules LicenseKey stays
        // null, and putOpt then leaves it out of the body.
        final int authRule = manager.getAuthType(data);
        if (authRule == 0) {
            lc = data.getString("license");
            if (TextUtils.isEmpty(lc)) {
                lc = data.getString("LicenseKey");
            }
            lc = AuthUtils.truncateAuthCode(lc, 0);
        }

        String json;
        try {
            json = new JSONObject().put("AppId", appId)
                .put("OSVersion", Integer.toString(Build.VERSION.SDK_INT))
                .put("AuthRule", authRule)
                .put("BTMacAddr", mac)
                .putOpt("LicenseKey", lc)
                .put("DeviceName", Build.DEVICE)
                .put("DeviceModel", Build.FINGERPRINT)
                .toString();
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        // With "cipher" set, the body becomes the AES envelope; if encryption yields null, the
        // empty check below stops the request.
        if (data.getBoolean("cipher")) {
            // encrypt post data -> json-string
            json = manager.encrypt(json);
        }

        if (TextUtils.isEmpty(json)) {
            return null;
        }

        final Request.Builder builder = new Request.Builder();
        builder.post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), json));
        builder.url(url0);
        return builder.build();
    }

    @Override
    public void handleResponse(Bundle extra, Response response) {
        // The auth type is worked out again from the same Bundle, so the result carries the rule
        // the request was built with.
        final int authType = manager.getAuthType(extra);
        manager.log("onResponse: authRule=" + authType);

        int httpCode = HttpUtils.getResponseCode(response);
        manager.log("onResponse: httpCode=" + httpCode);

        JSONObject json = null;
        String str;
        try {
            // Every body goes through decrypt, so a reply that is not in the envelope form ends
            // with str null and no server fields.
            str = HttpUtils.getBodyString(response); // Encrypted
            str = manager.decrypt(str);
        } catch (Exception e) {
            e.printStackTrace();
            str = null;
        } finally {
            // The response is closed in finally, whether reading or decrypting the body succeeds
            // or fails.
            BaseUtil.closeQuietly(response);
        }

        if (!TextUtils.isEmpty(str)) {
            try {
                json = new JSONObject(str);
            } catch (Exception e) {
                e.printStackTrace();
                json = null;
            }
        }

        // authType, httpCode and action -7 are always set. error, features and voiceAssistant are
        // copied only when present, and recordDelayTime falls back to 800 when its value cannot be
        // read as an int.
        final Bundle data = new Bundle();
        data.putInt("authType", authType);
        data.putInt("httpCode", httpCode);
        data.putInt("action", -7);
        if (json != null) {
            if (json.has("error")) {
                data.putInt("authCode", json.optInt("error", Integer.MIN_VALUE));
            }
            if (json.has("features")) {
                data.putInt("authFunc", json.optInt("features", Integer.MIN_VALUE));
            }
            if (json.has("voiceAssistant")) {
                data.putInt("authEcho", json.optInt("voiceAssistant", Integer.MIN_VALUE));
            }
            if (json.has("recordDelayTime")) {
                data.putInt("echoBtScoDelay", json.optInt("recordDelayTime", 800));
            }
        }
        manager.deliver(data);
    }

}
