/*
 * Passes each message unchanged to android.util.Log at the info, debug or warning level; the
 * second warning method also logs the Throwable's stack trace.
 */
package com.solvador.map.util;

import android.util.Log;

/**
 * App-wide log calls, forwarded to android.util.Log.
 */
public class Logger {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }
}
