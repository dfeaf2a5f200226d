/*
 * Static wrappers that send every SDK message to android.util.Log under the one tag "sigmob", so a
 * single logcat filter shows all of them.
 */
package com.sigmob.logger;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log under one tag.
 */
public class SigmobLog {

    public static final String TAG = "sigmob";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
