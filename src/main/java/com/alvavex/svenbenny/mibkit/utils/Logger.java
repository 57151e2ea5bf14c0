/*
 * Static wrappers that write messages to Android's log under the given tag, at debug and at error
 * level.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
