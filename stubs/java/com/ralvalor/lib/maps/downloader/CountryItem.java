// Stand-in for the map engine's downloader entry (com.ralvalor.lib.maps.downloader.CountryItem): a
// snapshot of one map or group of the MapManager world; update() re-reads it.
package com.ralvalor.lib.maps.downloader;

import java.text.Collator;
import java.util.Locale;

public class CountryItem implements Comparable<CountryItem> {
    public String id;
    public String name;
    public String directParentId;
    public String directParentName;
    /** The country under the root that holds this item; null for the countries themselves. */
    public String topmostParentId;
    public String topmostParentName;
    /** Set by the app to the text a map search matched. */
    public String searchResultName;

    /** MapManager status code (see MapManager). */
    public int status;
    /** Percent done of what is queued or downloading. */
    public int progress;
    /** Bytes on the device. */
    public long size;
    public long totalSize;
    /** Bytes of the maps queued or downloading. */
    public long enqueuedSize;

    boolean expandable;

    public CountryItem(String id) {
        this.id = id;
    }

    public static CountryItem fill(String id) {
        CountryItem item = new CountryItem(id);
        item.update();
        return item;
    }

    public void update() {
        MapManager.fill(this);
    }

    /** True for groups, which hold further maps. */
    public boolean isExpandable() {
        return expandable;
    }

    public static String getRootId() {
        return MapManager.nativeGetRoot();
    }

    /** True for the root's id or name. */
    public static boolean isRoot(String idOrName) {
        return MapManager.nativeGetRoot().equals(idOrName)
                || MapManager.nativeGetName(MapManager.nativeGetRoot()).equals(idOrName);
    }

    @Override
    public int compareTo(CountryItem another) {
        return Collator.getInstance(Locale.CHINA).compare(name, another.name);
    }
}
