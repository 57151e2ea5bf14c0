/*
 * Thin static wrapper that sends a message and its throwable to Android's log at error level.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

public final class LogUtils {
    private LogUtils() {
    }

    public static void logException(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
