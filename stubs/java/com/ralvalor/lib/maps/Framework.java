// Stand-in for the map engine's core calls (com.ralvalor.lib.maps.Framework). It draws nothing:
// zoom records the map centre, popups and polylines are no-ops. It answers what the app reads back:
// the centre, the name of a place, formatted coordinates, taps on map objects (through
// MapObjectListener) and the state of the route being followed.
package com.ralvalor.lib.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.ralvalor.lib.maps.bookmarks.data.Bookmark;
import com.ralvalor.lib.maps.bookmarks.data.BookmarkManager;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;
import com.ralvalor.lib.maps.location.LocationHelper;
import com.ralvalor.lib.maps.routing.RoutingInfo;
import com.ralvalor.lib.maps.search.Places;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class Framework {
    /** Places farther than this from a point are not used to name it. */
    private static final double NAME_RADIUS_METERS = 1000;

    public interface MapObjectListener {
        void onMapObjectActivated(MapObject object);
    }

    private static MapObjectListener sMapObjectListener;
    private static double[] sCenter;
    /** startLat, startLon, endLat, endLon, router of the route being followed, or null. */
    private static double[] sRoute;
    /** The bookmarks at the active map object's place when it was activated. */
    private static List<Bookmark> sActiveBookmarks = new ArrayList<>();

    private Framework() {
    }

    /** Map state starts afresh for each application instance (BaseApplication.onCreate). */
    static void reset() {
        sMapObjectListener = null;
        sCenter = null;
        sRoute = null;
        sActiveBookmarks = new ArrayList<>();
    }

    public static void setMapObjectListener(MapObjectListener listener) {
        sMapObjectListener = listener;
    }

    /** What the renderer does on a tap: hands the object to the listener on the main thread. */
    public static void nativeActivateMapObject(final MapObject object) {
        sActiveBookmarks = bookmarksAt(object.getLat(), object.getLon());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sMapObjectListener != null) {
                    sMapObjectListener.onMapObjectActivated(object);
                }
            }
        });
    }

    public static void nativeZoomToPoint(double lat, double lon, int zoom, boolean animate) {
        sCenter = new double[]{lat, lon};
    }

    /** {lat, lon} of the last zoomed point, else of the last location fix, else null. */
    public static double[] nativeGetScreenRectCenter() {
        if (sCenter != null) {
            return sCenter.clone();
        }
        Location fix = LocationHelper.INSTANCE.getSavedLocation();
        return fix == null ? null : new double[]{fix.getLatitude(), fix.getLongitude()};
    }

    /** Name of the nearest place within 1 km, else the coordinates. */
    public static String nativeGetNameAndAddress(double lat, double lon) {
        Places.Place place = Places.nearest(lat, lon, NAME_RADIUS_METERS);
        if (place != null) {
            return place.name;
        }
        String[] latLon = nativeFormatLatLonToArr(lat, lon, false);
        return latLon[0] + ", " + latLon[1];
    }

    /** Decimal degrees with 5 digits, {lat, lon}. */
    public static String[] nativeFormatLatLonToArr(double lat, double lon, boolean dms) {
        return new String[]{String.format(Locale.US, "%.5f", lat), String.format(Locale.US, "%.5f", lon)};
    }

    public static void nativeDeactivatePopup() {
    }

    /** Deletes the bookmarks the active map object stands for, if it is a bookmark. */
    public static void nativeDeleteBookmarkFromMapObject() {
        for (Bookmark bookmark : sActiveBookmarks)
            BookmarkManager.INSTANCE.deleteBookmark(bookmark);
        sActiveBookmarks = new ArrayList<>();
    }

    /** A bookmark shown on the map (BookmarkManager.nativeShowBookmarkOnMap) becomes the active object. */
    public static void activateBookmark(Bookmark bookmark) {
        sActiveBookmarks = new ArrayList<>();
        sActiveBookmarks.add(bookmark);
    }

    /** Bookmarks at the same place as (lat, lon), to 5 decimals. */
    private static List<Bookmark> bookmarksAt(double lat, double lon) {
        List<Bookmark> found = new ArrayList<>();
        String[] place = nativeFormatLatLonToArr(lat, lon, false);
        BookmarkManager bookmarks = BookmarkManager.INSTANCE;
        for (int i = 0; i < bookmarks.getCategory(0).getSize(); i++) {
            Bookmark b = bookmarks.getBookmark(0, i);
            if (Arrays.equals(place, nativeFormatLatLonToArr(b.getLat(), b.getLon(), false))) {
                found.add(b);
            }
        }
        return found;
    }

    public static void nativeDrawPolyline(ArrayList<LatLng> points) {
    }

    /** Follows a route from start to end for the given router (0 drive, 1 walk). */
    public static void nativeFollowRoute(double startLat, double startLon, double endLat, double endLon,
                                         int router) {
        sRoute = new double[]{startLat, startLon, endLat, endLon, router};
    }

    /** Stops following the route. */
    public static void nativeCloseRouting() {
        sRoute = null;
    }

    /**
     * What is left of the followed route, from the last location fix (or the route's start before
     * any fix) to its end; null when no route is followed.
     */
    public static RoutingInfo nativeGetRouteFollowingInfo() {
        if (sRoute == null) {
            return null;
        }
        Location fix = LocationHelper.INSTANCE.getSavedLocation();
        double lat = fix == null ? sRoute[0] : fix.getLatitude();
        double lon = fix == null ? sRoute[1] : fix.getLongitude();
        float[] meters = new float[1];
        Location.distanceBetween(lat, lon, sRoute[2], sRoute[3], meters);
        return RoutingInfo.of(meters[0], (int) sRoute[4]);
    }
}
