// Stand-in for the map engine's map-name search listener
// (com.ralvalor.lib.maps.search.NativeMapSearchListener): batches of SearchEngine.searchMaps results,
// the last one flagged, on the main thread.
package com.ralvalor.lib.maps.search;

public interface NativeMapSearchListener {
    class Result {
        public final String countryId;
        public final String matchedString;

        public Result(String countryId, String matchedString) {
            this.countryId = countryId;
            this.matchedString = matchedString;
        }
    }

    void onMapSearchResults(Result[] results, long timestamp, boolean isLast);
}
