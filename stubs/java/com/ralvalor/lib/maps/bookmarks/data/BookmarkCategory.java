// Stand-in for the map engine's bookmark category (com.ralvalor.lib.maps.bookmarks.data.BookmarkCategory):
// a view of one category's bookmarks in BookmarkManager.
package com.ralvalor.lib.maps.bookmarks.data;

import java.util.List;

public class BookmarkCategory {
    private final List<Bookmark> mBookmarks;

    BookmarkCategory(List<Bookmark> bookmarks) {
        mBookmarks = bookmarks;
    }

    public int getSize() {
        return mBookmarks.size();
    }
}
