package com.solvador.map.util;

import android.content.SharedPreferences;

import com.solvador.map.App;

/**
 * Persistent user settings, kept in the app's preferences.
 */
public class SharedPreferencesManager {

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PROFILE_BG_INDEX = "profile_bg_index";

    private static SharedPreferencesManager sManager;

    private SharedPreferencesManager() {}

    public static synchronized SharedPreferencesManager getManager() {
        if (sManager == null) {
            sManager = new SharedPreferencesManager();
        }
        return sManager;
    }

    private SharedPreferences prefs() {
        return App.prefs();
    }

    /**
     * Id of the logged-in user; 0 when nobody is logged in.
     */
    public long getUserId() {
        return prefs().getLong(KEY_USER_ID, 0);
    }

    public void setUserId(long userId) {
        prefs().edit().putLong(KEY_USER_ID, userId).apply();
    }

    /**
     * Index of the profile background picture; -1 until one was picked.
     */
    public int getProfileBgIndex() {
        return prefs().getInt(KEY_PROFILE_BG_INDEX, -1);
    }

    public void setProfileBgIndex(int index) {
        prefs().edit().putInt(KEY_PROFILE_BG_INDEX, index).apply();
    }
}
