/*
 * Pulls hex fields out of a license string and combines them with int flags from a Bundle into a
 * permission bitmask. parseAuthCode reads one field at an offset chosen by mode, and
 * checkAuthFlags uses its mode-0 field from "license". isAuthorized tests a mask, and
 * truncateAuthCode cuts a mode-dependent prefix. Integer.MIN_VALUE marks a failed parse.
 */
package app.util;

import android.os.Bundle;
import android.text.TextUtils;

import bluetooth.transport.Transport;

public final class AuthUtils implements Transport {

    /**
     * Returns 0 when any input is missing or not positive. Otherwise it returns the low 16 bits
     * common to the license field and "authFunc", and also to "fk1" when mode is 1. For example,
     * license 0x0F and authFunc 0x0A give 0x0A.
     */
    public static int checkAuthFlags(int mode, Bundle bundle) {
        if (mode == Integer.MIN_VALUE) {
            return 0;
        }
        if (bundle == null) {
            return 0;
        }
        int deviceFlags = bundle.getInt("authFunc", Integer.MIN_VALUE);
        if (deviceFlags < 1) {
            return 0;
        }
        int licenseSeed = parseAuthCode(bundle.getString("license"), 0);
        // The MIN_VALUE failure sentinel is below 1, so an unparseable license returns 0 here.
        if (licenseSeed < 1) {
            return 0;
        }
        int fk1 = bundle.getInt("fk1", Integer.MIN_VALUE);
        bundle.getInt("fk2", Integer.MIN_VALUE);
        if (mode == 1 && fk1 < 1) {
            return 0;
        }
        int result = 0;
        for (int i = 0; i < 16; i++) {
            int bit = 1 << i;
            int masked = bit & licenseSeed & bit & deviceFlags;
            if (mode == 1) {
                masked &= bit & fk1;
            }
            result |= masked;
        }
        return result;
    }

    /**
     * Empty strings, strings no longer than the header, modes other than 0 to 2 and fields that
     * run past the end all return MIN_VALUE.
     */
    public static int parseAuthCode(String str, int mode) {
        if (TextUtils.isEmpty(str)) {
            return Integer.MIN_VALUE;
        }
        int hexLen = str.length();
        int headerPrefix = BaseUtil.twice(6);
        if (hexLen <= headerPrefix) {
            return Integer.MIN_VALUE;
        }
        int parsed = Integer.MIN_VALUE;
        int offset = -1;
        if (mode == 0) {
            offset = headerPrefix;
        }
        if (mode == 1) {
            offset = headerPrefix + BaseUtil.twice(2);
        }
        if (mode == 2) {
            offset = headerPrefix + BaseUtil.twice(4);
        }
        if (offset <= hexLen && offset >= 0) {
            int offsetEnd = offset + BaseUtil.twice(2);
            if (offsetEnd > hexLen) {
                return Integer.MIN_VALUE;
            }
            // A non-hex field throws NumberFormatException; it is logged and parsed stays
            // MIN_VALUE.
            try {
                parsed = Integer.parseInt(str.substring(offset, offsetEnd), 16);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return parsed;
    }

    /**
     * True only if value is positive and contains every bit of required. Value 0b1011 with
     * required 0b0011 gives 3, so the result is true.
     */
    public static boolean isAuthorized(int value, int required) {
        int result = value & required;
        Logger.log("AuthUtil", "isAuth: result=" + result);
        return value > 0 && result == required;
    }

    /**
     * Any other mode keeps just the header length. Empty input, or input shorter than the prefix,
     * returns null.
     */
    public static String truncateAuthCode(String str, int mode) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        int endIndex = BaseUtil.twice(6);
        if (mode == 0) {
            endIndex += BaseUtil.twice(2);
        }
        if (mode == 1) {
            endIndex += BaseUtil.twice(4);
        }
        if (mode == 2) {
            endIndex += BaseUtil.twice(6);
        }
        if (str.length() >= endIndex) {
            return str.substring(0, endIndex);
        }
        return null;
    }
}
