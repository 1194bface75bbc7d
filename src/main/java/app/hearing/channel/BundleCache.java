/*
 * Holds bundles in a two-level table, first by type and then by key, and only the types passed to
 * the constructor exist. A store for any other type does nothing and a lookup returns null, and
 * after recycle every call behaves that way.
 */
package app.hearing.channel;

import android.os.Bundle;
import android.util.SparseArray;

import app.codec.Recyclable;

class BundleCache implements Recyclable {

    private SparseArray<SparseArray<Bundle>> slots;
    private int[] keys;
    private boolean disposed;

    /**
     * Each code gets its own empty inner table, and a repeated code just replaces it with another
     * empty one.
     */
    BundleCache(int... codes) {
        this.keys = codes;
        slots = new SparseArray<>();

        for (int key : keys) {
            slots.put(key, new SparseArray<Bundle>());
        }
    }

    @Override
    public void recycle() {
        if (disposed) return;
        this.disposed = true;

        clearAll();

        if (slots != null) slots.clear();

        slots = null;
        keys = null;
    }

    void putBundle(int type, int key, Bundle value) {
        SparseArray<Bundle> arr = getSlot(type);
        if (arr == null) return;
        arr.put(key, value);
    }

    Bundle getBundle(int type, int key) {
        SparseArray<Bundle> arr = getSlot(type);
        if (arr == null) return null;
        return arr.get(key);
    }

    /**
     * Empties each inner table but keeps the types, so later stores still land.
     */
    void clearAll() {
        if (slots == null)
            return;

        if (keys == null)
            return;

        for (int key : keys)
            clearSlot(key);
    }

    private void clearSlot(int type) {
        SparseArray<Bundle> arr = getSlot(type);
        if (arr == null) return;
        arr.clear();
    }

    private SparseArray<Bundle> getSlot(int type) {
        return slots == null ? null : slots.get(type);
    }
}
