/*
 * Keeps one authorization result per device in one of two SharedPreferences files, chosen by the
 * flag passed to each call. put validates a Bundle, renames its fields into a JSON object, and
 * runs both the trimmed mac and the JSON through SecureKeyStore operation 5 before storing them as
 * key and value. get finds the entry by encoding the mac the same way, decodes the value with
 * operation 6, drops entries that fail validation, and rebuilds a Bundle with the original field
 * names. After recycle, every call fails and the store and context are released.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import app.codec.Recyclable;
import app.crypto.SecureKeyStore;
import app.util.BaseUtil;
import app.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthCache implements Recyclable {

    private Context context;
    private SecureKeyStore store;
    private boolean recycled;

    public AuthCache(Context context) {
        super();
        this.context = context.getApplicationContext();
        this.store = new SecureKeyStore(this.context);
    }

    /**
     * Flag 0 and flag 1 each select their own file; any other flag returns null, which makes put,
     * get and remove fail.
     */
    private SharedPreferences getPreferences(int authType) {
        String filename = null;

        if (authType == 0)
            filename = "authBt";

        if (authType == 1)
            filename = "authBtEcho";

        return TextUtils.isEmpty(filename)
            ? null
            : BaseUtil.getSharedPrefs(context, filename);
    }

    private void log(String msg) {
        Logger.log("AuthCache", msg);
    }

    // op 5 encodes, op 6 decodes
    private String applyCrypto(int op, String input) {
        if (store == null) {
            return null;
        }

        if (op != 5 && op != 6) {
            return null;
        }

        // The store takes and returns the text under the key "data", so a null result Bundle or a
        // missing key yields null.
        final Bundle data = new Bundle();
        data.putString("data", input);

        final Bundle extra = store.execute(op, data);

        return extra != null
            ? extra.getString("data")
            : null;
    }

    /**
     * The do-while(false) lets each failed check break to one exit that logs errMsg and returns
     * false; true is returned only after the write has been queued.
     */
    private boolean putCache(Bundle data, int flag) {
        String errMsg = null;

        do {
            if (recycled) {
                errMsg = "execPut: recycled";
                break;
            }

            if (data == null) {
                errMsg = "execPut: data Null";
                break;
            }

            if (data.isEmpty()) {
                errMsg = "execPut: data Empty";
                break;
            }

            String mac = data.getString("mac");
            if (TextUtils.isEmpty(mac)) {
                errMsg = "execPut: mac Empty";
                break;
            }
            mac = mac.trim();

            if (TextUtils.isEmpty(mac)) {
                errMsg = "execPut: mac Empty";
                break;
            }

            // Only a success code of exactly 0 is cached; a missing key reads as Integer.MIN_VALUE
            // and is rejected.
            int authCode = data.getInt("authCode", Integer.MIN_VALUE);
            if (authCode != 0) {
                errMsg = "execPut: authCode invalid";
                break;
            }

            String license = data.getString("license");
            if (TextUtils.isEmpty(license)) {
                license = null;
            }

            String json;
            try {
                final JSONObject root = new JSONObject()
                    .putOpt("btMac", mac)
                    .putOpt("serverAuthCode", authCode);
                if (!TextUtils.isEmpty(license)) {
                    root.putOpt("license", license);
                }
                // Optional keys are copied only when present and are stored under server names
                // (authFunc as serverAuthFunc, authEcho as serverAuthEchoAssist, echoBtScoDelay as
                // serverEchoBtScoDelay); getCache maps them back.
                if (data.containsKey("fk1")) {
                    root.putOpt("fk1", data.getInt("fk1", Integer.MIN_VALUE));
                }
                if (data.containsKey("fk2")) {
                    root.putOpt("fk2", data.getInt("fk2", Integer.MIN_VALUE));
                }
                if (data.containsKey("authFunc")) {
                    root.putOpt("serverAuthFunc", data.getInt("authFunc", Integer.MIN_VALUE));
                }
                if (data.containsKey("authEcho")) {
                    root.putOpt("serverAuthEchoAssist", data.getInt("authEcho", Integer.MIN_VALUE));
                }
                if (data.containsKey("echoBtScoDelay")) {
                    root.putOpt("serverEchoBtScoDelay", data.getInt("echoBtScoDelay", Integer.MIN_VALUE));
                }
                json = applyCrypto(5, root.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }

            // Encoding failure leaves errMsg null, so this exit returns false without logging.
            if (TextUtils.isEmpty(json)) {
                break;
            }

            final SharedPreferences prefs = getPreferences(flag);
            if (prefs == null) {
                errMsg = "exec:Put: cache file Null";
                break;
            }

            // The key is the encoded trimmed mac, so a second put for the same device replaces the
            // first entry; apply() writes asynchronously.
            mac = applyCrypto(5, mac);
            prefs.edit().putString(mac, json).apply();

            return true;
        } while (false);

        if (!TextUtils.isEmpty(errMsg)) {
            log(errMsg);
        }

        return false;
    }

    /**
     * Unlike putCache, this does not trim mac, so a caller must pass the same trimmed form that
     * was stored or the key will not match.
     */
    private boolean removeCache(String mac, int flag) {
        if (recycled) {
            return false;
        }

        if (TextUtils.isEmpty(mac)) {
            return false;
        }

        final SharedPreferences prefs = getPreferences(flag);
        if (prefs == null) {
            return false;
        }

        mac = applyCrypto(5, mac);
        if (!prefs.contains(mac)) {
            return false;
        }

        prefs.edit().remove(mac).apply();
        return true;
    }

    private Bundle getCache(String mac, int flag) {
        if (recycled) {
            log("execGet: recycled");
            return null;
        }

        if (TextUtils.isEmpty(mac)) {
            log("execGet: input Empty");
            return null;
        }

        final SharedPreferences prefs = getPreferences(flag);
        if (prefs == null) {
            log("execGet: cache Null");
            return null;
        }

        // get finds an entry only when operation 5 turns the same mac into the same key that
        // putCache wrote.
        String json = applyCrypto(5, mac);
        json = prefs.getString(json, null);
        if (TextUtils.isEmpty(json)) {
            log("execGet: not find");
            return null;
        }

        json = applyCrypto(6, json);
        // An entry that does not parse, has no btMac or has a code other than 0 is deleted, so
        // later calls do not decode it again.
        final JSONObject root = BaseUtil.parseJsonObject(json);
        if (root == null) {
            log("execGet: json Null");
            removeCache(mac, flag);
            return null;
        }

        final String btMac = root.optString("btMac");
        if (TextUtils.isEmpty(btMac)) {
            log("execGet: mac Empty");
            removeCache(mac, flag);
            return null;
        }

        final int authCode = root.has("serverAuthCode") ? root.optInt("serverAuthCode", Integer.MIN_VALUE) : Integer.MIN_VALUE;
        if (authCode != 0) {
            log("execGet: authCode != success");
            removeCache(mac, flag);
            return null;
        }

        String license = root.optString("license");
        if (TextUtils.isEmpty(license)) {
            license = null;
        }

        final Bundle data = new Bundle();
        data.putString("mac", btMac);
        data.putInt("authCode", authCode);
        // previousHasAuth is set only on Bundles rebuilt from the cache.
        data.putBoolean("previousHasAuth", true);

        if (!TextUtils.isEmpty(license)) {
            data.putString("license", license);
        }
        if (root.has("fk1")) {
            data.putInt("fk1", root.optInt("fk1", Integer.MIN_VALUE));
        }
        if (root.has("fk2")) {
            data.putInt("fk2", root.optInt("fk2", Integer.MIN_VALUE));
        }
        if (root.has("serverAuthFunc")) {
            final int func = root.has("serverAuthFunc") ? root.optInt("serverAuthFunc", Integer.MIN_VALUE) : Integer.MIN_VALUE;
            data.putInt("authFunc", func);
            // The stored function value is returned under both authFunc and previousAuthFunc.
            data.putInt("previousAuthFunc", func);
        }
        if (root.has("serverAuthEchoAssist")) {
            data.putInt("authEcho", root.optInt("serverAuthEchoAssist", Integer.MIN_VALUE));
        }
        if (root.has("serverEchoBtScoDelay")) {
            data.putInt("echoBtScoDelay", root.optInt("serverEchoBtScoDelay", Integer.MIN_VALUE));
        }

        return data;
    }

    public boolean put(Bundle data, int flag) {
        return putCache(data, flag);
    }

    public boolean remove2(String mac, int flag) {
        return removeCache(mac, flag);
    }

    public Bundle get(String mac, int flag) {
        return getCache(mac, flag);
    }

    /**
     * A second call returns at once; the first recycles the store and clears both references, and
     * the recycled flag then makes every cache call fail.
     */
    @Override
    public void recycle() {
        if (recycled) return;
        recycled = true;

        if (store != null)
            store.recycle();

        context = null;
        store = null;
    }

}
