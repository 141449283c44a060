/*
 * Wraps the native usbiso library over JNI. The static block tries to load it once and LOADED
 * records the outcome; every public method checks LOADED first, and all but write also reject
 * negative handles (feedback and feedbackRaw negative endpoints too), returning -1 or 0 instead of
 * calling native code.
 */
package com.calvato.hifi_forum.audio;

import java.nio.ByteBuffer;

/** 经 JNI 调用原生库 usbiso；库未能加载时各方法直接返回默认值。 */
public abstract class UsbIso {
    /**
     * False when loadLibrary throws anything, including a missing or unlinkable library, so class
     * loading itself never fails here.
     */
    public static final boolean LOADED;

    static {
        boolean ok;
        try {
            System.loadLibrary("usbiso");
            ok = true;
        } catch (Throwable t) {
            ok = false;
        }
        LOADED = ok;
    }

    private static native int nativeWrite(int handle, int endpoint, ByteBuffer buffer, int length, int[] status);

    private static native int nativeCancel(int handle);

    private static native int nativeReset(int handle);

    private static native int nativeSpeed(int handle);

    private static native double nativeFeedback(int handle, int endpoint);

    private static native int nativeFeedbackRaw(int handle, int endpoint);

    /** 库未加载时返回 -1。 */
    public static int write(int handle, int endpoint, ByteBuffer pcm, int bytes, int[] status) {
        // Unlike the other wrappers, the handle is not range-checked here; it goes to native code
        // as given.
        if (!LOADED) return -1;
        return nativeWrite(handle, endpoint, pcm, bytes, status);
    }

    public static void cancel(int handle) {
        if (LOADED && handle >= 0) nativeCancel(handle);
    }

    public static int reset(int handle) {
        if (!LOADED || handle < 0) return -1;
        return nativeReset(handle);
    }

    public static int speed(int handle) {
        if (!LOADED || handle < 0) return 0;
        return nativeSpeed(handle);
    }

    public static void feedback(int handle, int endpoint) {
        // The double from the native call is discarded; use feedbackRaw when a value is needed.
        if (LOADED && handle >= 0 && endpoint >= 0) nativeFeedback(handle, endpoint);
    }

    public static int feedbackRaw(int handle, int endpoint) {
        if (!LOADED || handle < 0 || endpoint < 0) return 0;
        return nativeFeedbackRaw(handle, endpoint);
    }
}
