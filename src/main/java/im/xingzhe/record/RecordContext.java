/*
 * Holds process-wide recording state in static fields: the application context, a debug flag and a
 * root directory. init fills them, and detach releases the database helper and drops the context.
 */
package im.xingzhe.record;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import im.xingzhe.record.util.DebugLog;
import im.xingzhe.record.db.RecordDbHelper;

public class RecordContext {

    static boolean debug;
    static Context context;
    static String rootDir;

    public static boolean debug() {
        return debug;
    }

    public static void detach() {
        RecordDbHelper.getInstance().release();
        RecordContext.context = null;
    }

    public static Context getContext() {
        return context;
    }

    public static String getRootDir() {
        return rootDir;
    }

    public static void init(Context applicationContext, String rootDir) {
        RecordContext.context = applicationContext;
        // DebugLog copies the debug flag at this point, so it sees the value held before this
        // call's metadata read below.
        DebugLog.init();
        try {
            ApplicationInfo appInfo =
                    applicationContext.getPackageManager()
                            .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            // Missing metadata or a missing LOG_OPEN key gives false; if the package lookup fails,
            // debug keeps its previous value.
            debug = appInfo.metaData != null && appInfo.metaData.getBoolean("LOG_OPEN", false);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Logger", "init: ", e);
        }
        RecordContext.rootDir = rootDir;
    }
}
