// Stand-in for the map engine's map object (com.ralvalor.lib.maps.bookmarks.data.MapObject): a typed,
// titled point on the map that travels in Bundles and Intents.
package com.ralvalor.lib.maps.bookmarks.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MapObject implements Parcelable {
    private final int mType;
    private final String mTitle;
    private final String mSubtitle;
    private final String mDescription;
    private final double mLat;
    private final double mLon;
    private final String mExtra;

    /**
     * Set by the app on points that came from the web search.
     */
    public boolean isnetdata;

    /**
     * Types as the app uses them: 0 collection picked, 1 map centre pick, 2 collection on the map,
     * 3 my position, 4 search result. A null title becomes "".
     */
    public MapObject(int type, String title, String subtitle, String description, double lat,
                     double lon, String extra) {
        mType = type;
        mTitle = title == null ? "" : title;
        mSubtitle = subtitle;
        mDescription = description;
        mLat = lat;
        mLon = lon;
        mExtra = extra;
    }

    protected MapObject(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readDouble(),
                in.readDouble(), in.readString());
        isnetdata = in.readInt() != 0;
    }

    public int getMapObjectType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeString(mTitle);
        dest.writeString(mSubtitle);
        dest.writeString(mDescription);
        dest.writeDouble(mLat);
        dest.writeDouble(mLon);
        dest.writeString(mExtra);
        dest.writeInt(isnetdata ? 1 : 0);
    }

    public static final Creator<MapObject> CREATOR = new Creator<MapObject>() {
        @Override
        public MapObject createFromParcel(Parcel in) {
            return new MapObject(in);
        }

        @Override
        public MapObject[] newArray(int size) {
            return new MapObject[size];
        }
    };
}
