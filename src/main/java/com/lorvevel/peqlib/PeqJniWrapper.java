/*
 * Static JNI bindings to the native library peqnative, loaded by the static block on first use.
 * The methods mirror LpfJniWrapper, but setParam takes no channel and the others pick their target
 * with an fwSwitch value.
 */
package com.lorvevel.peqlib;

public class PeqJniWrapper {
    public static native void setParam(int cofeCount, double rescaleGain,
                                       int cofeIndex, int index, int typeFilter, int eqTypeFilter, double samplingRate);
    public static native void setPeqPoint(int cofeIndex, int index,
                                          double frequency, double gain, double width);
    public static native int exec(int fwSwitch);
    public static native double[] getFwParam(int fw_Switch);
    public static native void destroy(int fw_Switch);
    public static native double getFgainCheckGscalValue(int fw_Switch);
    static {
        System.loadLibrary("peqnative");
    }
}
