/*
 * Passes a tag and message straight to android.util.Log at debug, info and error level.
 */
package com.fennonia.util;

import android.util.Log;

public class DebugLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
