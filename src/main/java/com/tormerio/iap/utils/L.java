package com.tormerio.iap.utils;

import android.util.Log;

/**
 * The library's log, all under one tag.
 */
public class L {
    private static final String TAG = "libIAP";

    public static void l(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Prefixes the message with the class, method and line that called it.
     */
    public static void line(String msg) {
        // Index 0 is this method, so index 1 is the code that called line.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber() + " " + msg);
    }

    /**
     * Logs the message with the whole current stack.
     */
    public static void l_stack_all(String msg) {
        // The Throwable only captures the current stack; it is never thrown.
        Log.d(TAG, msg + "\n" + Log.getStackTraceString(new Throwable()));
    }
}
