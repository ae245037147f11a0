// Stand-in for the map engine's search (com.ralvalor.lib.maps.search.SearchEngine).
// search() matches the places of places.tsv: a query equal to a category name (res array
// search_category_name_ids) gives that category's places, any other query the places whose name,
// category or address contains it (ignoring case). Results are nearest first when a position is
// given (at most 20), with the distance from it. searchMaps() matches map ids (underscores read as
// spaces) and names of the MapManager world. Results are posted to the main looper; cancelSearch()
// drops those not yet delivered. Showing results on the map is a no-op.
package com.ralvalor.lib.maps.search;

import android.os.Handler;
import android.os.Looper;

import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.downloader.MapManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public enum SearchEngine {
    INSTANCE;

    private static final int MAX_RESULTS = 20;
    private static final int MAP_BATCH = 10;

    private final List<NativeSearchListener> mListeners = new ArrayList<>();
    private final List<NativeMapSearchListener> mMapListeners = new ArrayList<>();
    private Handler mHandler;
    /** Tags the deliveries of searches not yet cancelled. */
    private Object mToken = new Object();

    /**
     * Listeners and pending deliveries start afresh for each application instance
     * (BaseApplication.onCreate).
     */
    public void reset() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = new Handler(Looper.getMainLooper());
        mListeners.clear();
        mMapListeners.clear();
    }

    public void addListener(NativeSearchListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(NativeSearchListener listener) {
        mListeners.remove(listener);
    }

    public void addMapListener(NativeMapSearchListener listener) {
        mMapListeners.add(listener);
    }

    public void removeMapListener(NativeMapSearchListener listener) {
        mMapListeners.remove(listener);
    }

    /**
     * Starts a search; false (and nothing delivered) for a blank query. Delivers
     * onResultsUpdate(results, timestamp) then onResultsEnd(timestamp).
     */
    public static boolean search(String query, final long timestamp, boolean force, boolean hasLocation,
                                 double lat, double lon) {
        if (query == null || query.trim().isEmpty()) {
            return false;
        }
        final SearchResult[] results = findPlaces(query.trim(), hasLocation, lat, lon);
        INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                for (NativeSearchListener listener : new ArrayList<>(INSTANCE.mListeners))
                    listener.onResultsUpdate(results, timestamp);
                for (NativeSearchListener listener : new ArrayList<>(INSTANCE.mListeners))
                    listener.onResultsEnd(timestamp);
            }
        });
        return true;
    }

    /** Delivers the matching maps in batches; the last batch (maybe empty) has isLast set. */
    public static void searchMaps(String query, final long timestamp) {
        List<NativeMapSearchListener.Result> found = new ArrayList<>();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.US);
        if (!q.isEmpty()) {
            findMaps(MapManager.nativeGetRoot(), q, found);
        }
        int from = 0;
        do {
            final NativeMapSearchListener.Result[] batch = found.subList(from,
                    Math.min(found.size(), from + MAP_BATCH)).toArray(new NativeMapSearchListener.Result[0]);
            from += MAP_BATCH;
            final boolean isLast = from >= found.size();
            INSTANCE.post(new Runnable() {
                @Override
                public void run() {
                    for (NativeMapSearchListener listener : new ArrayList<>(INSTANCE.mMapListeners))
                        listener.onMapSearchResults(batch, timestamp, isLast);
                }
            });
        } while (from < found.size());
    }

    public static void cancelSearch() {
        INSTANCE.mHandler.removeCallbacksAndMessages(INSTANCE.mToken);
        INSTANCE.mToken = new Object();
    }

    /** The stand-in calls no web API. */
    public static void cancelApiCall() {
    }

    public static void showResult(int index) {
    }

    public static void searchInteractive(String query, long timestamp, boolean isMapAndTable) {
    }

    public static void showAllResults(String query) {
    }

    private void post(Runnable delivery) {
        mHandler.postAtTime(delivery, mToken, android.os.SystemClock.uptimeMillis());
    }

    private static SearchResult[] findPlaces(String query, boolean hasLocation, final double lat,
                                             final double lon) {
        String q = query.toLowerCase(Locale.ROOT);
        List<Places.Place> matches = new ArrayList<>();
        for (Places.Place place : Places.all()) {
            if (place.category.equalsIgnoreCase(query)) {
                matches.add(place);
            }
        }
        if (matches.isEmpty()) {
            for (Places.Place place : Places.all()) {
                if (place.name.toLowerCase(Locale.ROOT).contains(q) || place.category.toLowerCase(Locale.ROOT).contains(q)
                        || place.address.toLowerCase(Locale.ROOT).contains(q)) {
                    matches.add(place);
                }
            }
        }
        if (hasLocation) {
            Collections.sort(matches, new Comparator<Places.Place>() {
                @Override
                public int compare(Places.Place a, Places.Place b) {
                    return Double.compare(a.distanceTo(lat, lon), b.distanceTo(lat, lon));
                }
            });
        }
        List<SearchResult> results = new ArrayList<>();
        for (Places.Place place : matches.subList(0, Math.min(MAX_RESULTS, matches.size()))) {
            SearchResult result = new SearchResult();
            result.type = 1;
            result.name = place.name;
            result.lat = place.lat;
            result.lon = place.lon;
            int at = place.name.toLowerCase(Locale.ROOT).indexOf(q);
            result.highlightRanges = at < 0 ? new int[0] : new int[]{at, q.length()};
            result.description = new SearchResult.Description(place.category, place.address,
                    hasLocation ? formatDistance(place.distanceTo(lat, lon)) : "", "", place.stars, 0);
            results.add(result);
        }
        return results.toArray(new SearchResult[0]);
    }

    /** "523.0m" below 1 km, else kilometres with one decimal, "12.3km". */
    private static String formatDistance(double meters) {
        if (meters < 1000) {
            return (double) Math.round(meters) + "m";
        }
        return Math.round(meters / 100) / 10.0 + "km";
    }

    /** Walks the world below parentId, adding the maps and groups whose id or name holds q. */
    private static void findMaps(String parentId, String q, List<NativeMapSearchListener.Result> found) {
        List<CountryItem> children = new ArrayList<>();
        MapManager.nativeListItems(parentId, 0, 0, false, false, children);
        for (CountryItem item : children) {
            String idText = item.id.replace('_', ' ');
            if (item.name.toLowerCase(Locale.ROOT).contains(q)) {
                found.add(new NativeMapSearchListener.Result(item.id, item.name));
            } else if (idText.toLowerCase(Locale.US).contains(q)) {
                found.add(new NativeMapSearchListener.Result(item.id, idText));
            }
            findMaps(item.id, q, found);
        }
    }
}
