// Stand-in for the map engine's recent searches (com.ralvalor.lib.maps.search.SearchRecents): up to
// 10 queries, newest first, kept in BaseApplication.prefs().
package com.ralvalor.lib.maps.search;

import android.text.TextUtils;

import com.ralvalor.lib.maps.BaseApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SearchRecents {
    private static final String KEY = "search_recents";
    private static final int MAX = 10;
    private static final String SEPARATOR = "\n";

    private SearchRecents() {
    }

    public static List<String> getRecent() {
        String stored = BaseApplication.prefs().getString(KEY, "");
        return stored.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(stored.split(SEPARATOR)));
    }

    /** Puts the query first (moving it if present); blank queries are ignored. */
    public static void add(String query) {
        if (query == null || query.trim().isEmpty()) {
            return;
        }
        query = query.trim().replace(SEPARATOR, " ");
        List<String> recent = getRecent();
        recent.remove(query);
        recent.add(0, query);
        while (recent.size() > MAX)
            recent.remove(recent.size() - 1);
        BaseApplication.prefs().edit().putString(KEY, TextUtils.join(SEPARATOR, recent)).apply();
    }

    public static void clear() {
        BaseApplication.prefs().edit().remove(KEY).apply();
    }
}
