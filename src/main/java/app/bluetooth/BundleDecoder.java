/*
 * Turns a byte record into a Bundle of named ints, one key for each 16-bit pair, and adds the
 * vendor code under its own key.
 */
package app.bluetooth;

import android.os.Bundle;

/**
 * Decodes a device-information record (CSR -6/-18 reply, MCHP action 240): up to ten big-endian
 * 16-bit fields in a fixed order. Fields beyond the end of the record are left out.
 */
public final class BundleDecoder {

    /**
     * The array order is the wire order: inserting a key here would shift every later field onto
     * the wrong bytes.
     */
    private static final String[] KEYS = {"apiVer", "prodNum", "fwMajor", "fwMinor", "e2promVer",
            "fk1", "fk2", "sn1", "sn2", "restoreRecord"};

    /**
     * @param vendorKind the vendor the record came from (1 CSR, 2 MCHP), put under "btVendor"
     * @return null when the record holds not even the first field
     */
    public static Bundle decode(byte[] data, int vendorKind) {
        if (data == null || data.length < 2) {
            return null;
        }
        Bundle bundle = new Bundle();
        // The loop stops at the last complete pair. For example, 5 bytes yield apiVer and prodNum,
        // and the odd trailing byte is ignored.
        for (int i = 0; i < KEYS.length && 2 * i + 1 < data.length; i++) {
            // The high byte comes first and each byte is masked, so values run from 0 to 65535.
            // For example, 0x01 0x2C gives 256 + 44 = 300.
            bundle.putInt(KEYS[i], ((data[2 * i] & 0xFF) << 8) | (data[2 * i + 1] & 0xFF));
        }
        bundle.putInt("btVendor", vendorKind);
        return bundle;
    }
}
