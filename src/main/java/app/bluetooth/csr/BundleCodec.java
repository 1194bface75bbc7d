/*
 * Converts between Android Bundles and the byte payloads of CSR commands. parseBundles turns a
 * counted list of 4-byte records into bundles with "type", "index" and "value" keys. encodeCommand
 * builds an outgoing payload for each command number from a caller's Bundle, reading its "data"
 * entry as an int, a boolean array or a list of bundles. The list forms go through
 * extractDataBundles, and splitting and joining bytes is left to ByteUtil.
 */
package app.bluetooth.csr;

import android.os.Bundle;
import android.util.Log;

import app.util.ByteUtil;

import java.util.ArrayList;
import java.util.Iterator;

class BundleCodec {

    private static byte lowByte(int i) {
        return ByteUtil.lowByte(i);
    }

    private static byte highByte(int i) {
        return ByteUtil.highByte(i);
    }

    private static byte toByte(int i) {
        return ByteUtil.toByte(i);
    }

    /**
     * Passes the high byte first to ByteUtil.bytesToShort, so callers give the low byte first, in
     * the order the wire records hold them.
     */
    private static int joinBytes(byte lo, byte hi) {
        return ByteUtil.bytesToShort(hi, lo);
    }

    /**
     * Returns null for a null or empty bundle or a missing or empty "data" list. Otherwise it
     * returns a new list with null entries dropped, which can still be empty, so callers check for
     * both null and empty.
     */
    private static ArrayList<Bundle> extractDataBundles(Bundle bundle) {
        if (bundle != null && !bundle.isEmpty()) {
            ArrayList<Bundle> parcelableArrayList = bundle.getParcelableArrayList("data");
            if (parcelableArrayList != null && !parcelableArrayList.isEmpty()) {
                ArrayList<Bundle> arrayList = new ArrayList<>();
                Iterator<Bundle> it = parcelableArrayList.iterator();
                while (it.hasNext()) {
                    Bundle next = it.next();
                    if (next != null) {
                        arrayList.add(next);
                    }
                }
                return arrayList;
            }
            return null;
        }
        return null;
    }

    /**
     * Needs at least 6 bytes and a record count of 1 or more in data[1]. Because data[1] is a
     * signed byte, a count over 127 reads as negative and gives null. data[0] is never read.
     */
    static ArrayList<Bundle> parseBundles(byte[] data) {
        if (data == null || data.length < 6 || data[1] < 1) {
            return null;
        }
        ArrayList<Bundle> arrayList = new ArrayList<>();
        int i = 2;
        // Records start at offset 2, four bytes each. The loop stops at the count or when fewer
        // than four bytes remain, so the list can be shorter than the count; for example, count 2
        // in 10 bytes reads records at offsets 2 and 6.
        while (i + 3 < data.length && arrayList.size() < data[1]) {
            Bundle bundle = new Bundle();
            // type and index are sign-extended bytes, so 0xFF gives -1.
            bundle.putInt("type", data[i]);
            bundle.putInt("index", data[i + 1]);
            bundle.putInt("value", joinBytes(data[i + 2], data[i + 3]));
            arrayList.add(bundle);
            i += 4;
        }
        return arrayList;
    }

    static byte[] encodeCommand(int command, Bundle bundle) {
        if (command == 22) {
            if (bundle == null || !bundle.containsKey("data")) {
                return null;
            }
            return new byte[]{toByte(bundle.getInt("data", 0))};
        }
        if (command == 23) {
            if (bundle == null || !bundle.containsKey("data")) {
                return null;
            }
            return new byte[]{toByte(bundle.getInt("data", 0))};
        }
        if (command == 24 || command == 25) {
            return null;
        }
        // Payload is the count, then type and index for each entry, then "num" and "interval"
        // last; three entries give 3*2+3 = 9 bytes.
        if (command == -19) {
            ArrayList<Bundle> dataBundles = extractDataBundles(bundle);
            if (dataBundles == null || dataBundles.isEmpty()) {
                return null;
            }
            int size = dataBundles.size();
            byte[] payload = new byte[(size * 2) + 3];
            int offset = 1;
            payload[0] = toByte(size);
            payload[payload.length - 2] = toByte(bundle.getInt("num", 0));
            payload[payload.length - 1] = toByte(bundle.getInt("interval", 0));
            Iterator<Bundle> it = dataBundles.iterator();
            while (it.hasNext()) {
                Bundle next = it.next();
                int selectorType = next.getInt("type");
                int selectorIndex = next.getInt("index");
                payload[offset++] = toByte(selectorType);
                payload[offset++] = toByte(selectorIndex);
            }
            return payload;
        }
        if (command != 19) {
            // Bit i of the mask is set for each true flag, so {true, false, true} gives 5, sent as
            // low byte then high byte. A null bundle or a missing array sends mask 0.
            if (command == 20) {
                boolean[] flags = bundle != null ? bundle.getBooleanArray("data") : null;
                int bitmap = 0;
                if (flags != null && flags.length > 0) {
                    for (int i = 0; i < flags.length; i++) {
                        if (flags[i]) {
                            bitmap |= 1 << i;
                        }
                    }
                }
                return new byte[]{lowByte(bitmap), highByte(bitmap)};
            }
            if (command != 21) {
                return null;
            }
            return new byte[]{0};
        }
        // Command 19 sends the count, then type, index, value low and value high for each entry,
        // and a closing 1; two entries give 2*4+2 = 10 bytes.
        ArrayList<Bundle> dataBundles = extractDataBundles(bundle);
        if (dataBundles == null || dataBundles.isEmpty()) {
            return null;
        }
        int size = dataBundles.size();
        byte[] payload = new byte[(size * 4) + 2];
        int offset = 1;
        payload[0] = toByte(size);
        payload[payload.length - 1] = 1;
        Iterator<Bundle> it = dataBundles.iterator();
        while (it.hasNext()) {
            Bundle next = it.next();
            int selectorType = next.getInt("type");
            int selectorIndex = next.getInt("index");
            int selectorValue = next.getInt("value");
            payload[offset++] = toByte(selectorType);
            payload[offset++] = toByte(selectorIndex);
            payload[offset++] = lowByte(selectorValue);
            payload[offset++] = highByte(selectorValue);
            // Type 3 entries are only logged. Index 0 and 1 get fixed labels, and other indexes
            // add 78, so index 2 prints "80dB time=".
            if (selectorType == 3) {
                String dbTimeLabel = selectorIndex == 0 ? "dB time upper=" + selectorValue : selectorIndex == 1 ? "dB time lower=" + selectorValue : (selectorIndex + 78) + "dB time=" + selectorValue;
                Log.d("UH_PACKET_SAFE", dbTimeLabel);
            }
        }
        return payload;
    }
}
