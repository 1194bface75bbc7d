/*
 * Serves authorization requests by installing an AuthRequestHandler. It chooses the auth type for
 * a request and seals or opens the JSON bodies with AesCipher under KeyHolder.key. The IV is
 * random for each message and travels Base64-encoded beside the cipher text in a {"data","iv"}
 * envelope.
 */
package app.auth;

import android.os.Bundle;
import android.text.TextUtils;

import app.crypto.AesCipher;
import app.crypto.Base64Util;
import app.hearing.request.BaseListenerRequest;
import app.hearing.request.KeyHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

public final class AuthManager extends BaseListenerRequest {

    public AuthManager() {
        super();
        handler = new AuthRequestHandler(this);
    }

    /**
     * An explicit authType wins; otherwise a present license means type 0; otherwise the default
     * applies. With the default of 1, {license:"x"} gives 0, {} gives 1, and a null Bundle gives
     * 1.
     */
    private int resolveAuthType(Bundle data, int defAuthType) {
        if (data == null)
            return defAuthType;

        if (data.containsKey("authType")) {
            defAuthType = data.getInt("authType", defAuthType);
        } else if (data.containsKey("license")) {
            defAuthType = 0;
        }

        return defAuthType;
    }

    final int getAuthType(Bundle data) {
        return resolveAuthType(data, 1);
    }

    final String decrypt(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        String result = null;

        try {
            // The decrypted text is a JSON object whose BTMacAddr field holds another JSON object
            // written as a string, possibly with outer quotes and escaped inner quotes. These are
            // stripped and unescaped before that object is parsed and returned. Any failure, such
            // as a body with no iv, returns null.
            final JSONObject root = new JSONObject(json);
            AesCipher pw = new AesCipher();
            pw.setIv(Base64Util.base64Decode(root.getString("iv")));
            String s = pw.decrypt(root.getString("data"), KeyHolder.key);
            String mac = new JSONObject(s).getString("BTMacAddr");
            if (mac != null) {
                if (mac.startsWith("\"")) {
                    mac = mac.substring(1);
                }
                if (mac.endsWith("\"")) {
                    mac = mac.substring(0, mac.length() - 1);
                }
                mac = mac.replace("\\\"", "\"");
            }
            result = new JSONObject(mac).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    final String encrypt(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        // 16-Bytes IV Vector
        final byte[] iv = new byte[16];
        // A new IV for every call means equal plaintexts give different envelopes; decrypt reads
        // the IV back from the "iv" field.
        new SecureRandom().nextBytes(iv);

        final AesCipher pw = new AesCipher();
        pw.setIv(iv);

        json = pw.encrypt(json, KeyHolder.key);

        try {
            final JSONObject root = new JSONObject()
                .put("data", json)
                .put("iv", Base64Util.base64Encode(pw.getIv()));
            json = root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        } finally {
            // The cipher is recycled in finally, so it is released even when building the envelope
            // fails.
            pw.recycle();
        }

        return json;
    }

}
