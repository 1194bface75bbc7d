/*
 * Static JNI bindings to the native library lpfnative, loaded by the static block on first use of
 * the class. Every method but setPeqPoint takes a channel. setParam also carries a rescale gain
 * and a sampling rate.
 */
package com.lorvevel.lpflib;

public class LpfJniWrapper {
    public static native void setParam(int cofeCount, double rescaleGain, int cofeIndex,
                                       int index, int typeFilter, int eqTypeFilter,
                                       double samplingRate, int channel);
    public static native void setPeqPoint(int cofeIndex, int index, double frequency,
                                          double gain, double width);
    public static native int exec(int channel);
    public static native double[] getFwParam(int channel);
    public static native void destroy(int channel);
    public static native double getFgainCheckGscalValue(int channel);
    static {
        System.loadLibrary("lpfnative");
    }
}
