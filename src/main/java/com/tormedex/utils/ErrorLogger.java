/*
 * Writes to Logcat under one tag: throwables at error level with their stack trace, strings at
 * debug level.
 */
package com.tormedex.utils;

import android.util.Log;

public class ErrorLogger {

    private static final String TAG = "tormedex";

    public static void log(Throwable e) {
        Log.e(TAG, "", e);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
