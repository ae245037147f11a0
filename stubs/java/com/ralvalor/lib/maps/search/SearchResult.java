// Stand-in for the map engine's search result (com.ralvalor.lib.maps.search.SearchResult): type 0
// suggestion (suggestion fills the input), 1 engine result (a place with its description); the app
// itself makes type 2 for web results.
package com.ralvalor.lib.maps.search;

public class SearchResult {
    public String name;
    public String suggestion;
    public double lat;
    public double lon;
    public int type;
    /** Pairs of (start, length) of the query in name. */
    public int[] highlightRanges;
    public Description description;

    public static class Description {
        public final String featureType;
        public final String region;
        /** Distance from the search position, e.g. "523.0m" or "12.3km"; "" without a position. */
        public final String distance;
        public final String cuisine;
        public final int stars;
        public final int extra;

        public Description(String featureType, String region, String distance, String cuisine,
                           int stars, int extra) {
            this.featureType = featureType;
            this.region = region;
            this.distance = distance;
            this.cuisine = cuisine;
            this.stars = stars;
            this.extra = extra;
        }
    }

    @Override
    public String toString() {
        return type + " " + name + " (" + lat + ", " + lon + ")";
    }
}
