package com.ralvalor.lib.util;

import com.ralvalor.lib.maps.BaseApplication;

/**
 * App settings kept in BaseApplication.prefs().
 */
public class Config {

    private static final String KEY_LAUNCH_NUMBER = "LaunchNumber";

    /**
     * Counts one more launch of the app.
     */
    public static void updateLaunchCounter() {
        int launches = BaseApplication.prefs().getInt(KEY_LAUNCH_NUMBER, 0);
        BaseApplication.prefs().edit().putInt(KEY_LAUNCH_NUMBER, launches + 1).apply();
    }
}
