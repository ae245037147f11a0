// Stand-in for the map engine's bookmark (com.ralvalor.lib.maps.bookmarks.data.Bookmark): a named
// point kept by BookmarkManager.
package com.ralvalor.lib.maps.bookmarks.data;

public class Bookmark {
    private final String mName;
    private final double mLat;
    private final double mLon;

    Bookmark(String name, double lat, double lon) {
        mName = name;
        mLat = lat;
        mLon = lon;
    }

    public String getName() {
        return mName;
    }

    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }
}
