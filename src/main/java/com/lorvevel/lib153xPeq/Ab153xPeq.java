/*
 * Static JNI bindings to the native library ab153x-peq, which the static block loads when the
 * class is first initialised; if that load fails, UnsatisfiedLinkError is thrown.
 */
package com.lorvevel.lib153xPeq;

public class Ab153xPeq {
    public static native void setParam(int cofeCount, double fs, int cofeIndex,
                                       int typeFilter, int eqTypeFilter, int channel);
    public static native void setPeqPoint(int cofeIndex, int index, double frequency,
                                          double gain, double width);
    /**
     * Returns coefficients as short values, unlike the double arrays returned by the other two
     * wrappers.
     */
    public static native short[] getCofeParam(int channel);
    public static native int getCofeCount(int channel);
    public static native int changeRescaleCofe(int item, double rescale);
    public static native int generateCofe(int channel);
    static {
        System.loadLibrary("ab153x-peq");
    }
}
