// Stand-in for the map engine library's Application base (com.ralvalor.lib.maps.BaseApplication):
// process-wide access to the app, its preferences and its data storage folder, and the start of the
// (stand-in) native core, which subscribes the app's storage callback with MapManager.
package com.ralvalor.lib.maps;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralvalor.lib.maps.downloader.MapManager;
import com.ralvalor.lib.maps.location.LocationHelper;
import com.ralvalor.lib.maps.search.SearchEngine;
import com.ralvalor.lib.util.AppBackgroundTracker;

import java.io.File;

public abstract class BaseApplication extends Application {
    private static BaseApplication sSelf;
    private static AppBackgroundTracker sBackgroundTracker;

    private boolean mNativeCoreInitialized;

    public BaseApplication() {
        sSelf = this;
    }

    public static BaseApplication get() {
        return sSelf;
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(sSelf);
    }

    /**
     * The app's files folder joined with getRootPath(), created on first use; always ends in "/".
     */
    public static String getDataStoragePath() {
        String path = sSelf.getFilesDir().getAbsolutePath() + "/" + sSelf.getRootPath();
        path = path.replaceAll("/+", "/");
        if (!path.endsWith("/")) {
            path += "/";
        }
        new File(path).mkdirs();
        return path;
    }

    public static AppBackgroundTracker backgroundTracker() {
        return sBackgroundTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The engine's state lives as long as this application instance.
        Framework.reset();
        MapManager.reset();
        SearchEngine.INSTANCE.reset();
        LocationHelper.INSTANCE.reset();
        sBackgroundTracker = new AppBackgroundTracker();
        registerActivityLifecycleCallbacks(sBackgroundTracker);
    }

    /**
     * Safe to call from every activity: only the first call subscribes the storage callback.
     */
    public void initNativeCore() {
        if (mNativeCoreInitialized) {
            return;
        }
        mNativeCoreInitialized = true;
        MapManager.StorageCallback callback = getStorageCallback();
        if (callback != null) {
            MapManager.nativeSubscribe(callback);
        }
    }

    public abstract String getFlavor();

    public abstract String getBuildType();

    public abstract String getApplicationID();

    public abstract String getVersionName();

    public abstract boolean isDebug();

    public abstract String getApkPath();

    protected abstract MapManager.StorageCallback getStorageCallback();

    /**
     * Folder of the app's data under its files folder, e.g. "/HuiMap/".
     */
    protected abstract String getRootPath();
}
