/*
 * Holds conversions whose results depend on a protocol version, where version 3 and above picks a
 * second set of codes.
 */
package app.bluetooth.csr;

class PacketCompat {

    /**
     * Division truncates, so 250 goes out as 2 and comes back as 200.
     */
    static int scaleValue(int value, boolean toDevice) {
        return toDevice ? value / 100 : value * 100;
    }

    static boolean isCodeForVersion(int code, int version) {
        if (version >= 3) {
            return code == 712;
        }
        return code == 667;
    }

    /**
     * Other codes pass through unchanged, and at most one mapping applies.
     */
    static int mapLegacyCode(int code, int version) {
        int result = code;
        if (result == 2) {
            result = version >= 3 ? 584 : 539;
        }
        if (result == -2) {
            if (version >= 3) {
                result = 712;
            } else {
                result = 667;
            }
        }
        if (result == -14) {
            if (version >= 3) {
                result = 712;
            } else {
                result = 667;
            }
        }
        return result;
    }
}
