/*
 * Android logging gated by a flag copied from RecordContext.debug() when init runs. Later changes
 * to that flag are not seen until init is called again.
 */
package im.xingzhe.record.util;

import android.util.Log;

import im.xingzhe.record.RecordContext;

public class DebugLog {

    private static boolean enabled = false;

    public static int info(String tag, String msg) {
        if (enabled) {
            return Log.i(tag, msg);
        } else {
            return 0;
        }
    }

    public static int warnThrowable(String tag, String msg, Throwable tr) {
        if (enabled) {
            return Log.w(tag, msg, tr);
        } else {
            return 0;
        }
    }

    public static void init() {
        enabled = RecordContext.debug();
    }

    public static int warn(String tag, String msg) {
        if (enabled) {
            Log.w(tag, msg);
        }
        // Unlike info and warnThrowable, warn returns 0 even when it logs.
        return 0;
    }
}
