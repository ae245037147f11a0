// Stand-in for the map engine's search listener (com.ralvalor.lib.maps.search.NativeSearchListener):
// results of SearchEngine.search, then its end, with the search's timestamp, on the main thread.
package com.ralvalor.lib.maps.search;

public interface NativeSearchListener {
    void onResultsUpdate(SearchResult[] results, long timestamp);

    void onResultsEnd(long timestamp);
}
