// Stand-in for the map engine's bookmark store (com.ralvalor.lib.maps.bookmarks.data.BookmarkManager).
// It keeps one category (0) in memory for the life of the application, newest bookmark first: every
// add inserts at index 0, so index i is the i-th newest, which is how the app indexes its collections.
package com.ralvalor.lib.maps.bookmarks.data;

import com.ralvalor.lib.maps.BaseApplication;
import com.ralvalor.lib.maps.Framework;

import java.util.ArrayList;
import java.util.List;

public enum BookmarkManager {
    INSTANCE;

    private final List<Bookmark> mBookmarks = new ArrayList<>();
    private BaseApplication mApp;

    /**
     * The store starts empty for each application instance.
     */
    private List<Bookmark> bookmarks() {
        if (mApp != BaseApplication.get()) {
            mApp = BaseApplication.get();
            mBookmarks.clear();
        }
        return mBookmarks;
    }

    public void nativeAddBookmarkToLastEditedCategory(String name, double lat, double lon) {
        bookmarks().add(0, new Bookmark(name, lat, lon));
    }

    public void addNewBookmark(String name, double lat, double lon) {
        nativeAddBookmarkToLastEditedCategory(name, lat, lon);
    }

    public void addNewBookmark2(String name, double lat, double lon) {
        nativeAddBookmarkToLastEditedCategory(name, lat, lon);
    }

    /**
     * Null when the category or index does not exist (e.g. index -1).
     */
    public Bookmark getBookmark(int category, int index) {
        List<Bookmark> list = bookmarks();
        if (category != 0 || index < 0 || index >= list.size()) {
            return null;
        }
        return list.get(index);
    }

    public void deleteBookmark(Bookmark bookmark) {
        if (bookmark != null) {
            bookmarks().remove(bookmark);
        }
    }

    public void nativeDeleteBookmark(int category, int index) {
        deleteBookmark(getBookmark(category, index));
    }

    public int nativeGetCategoriesCount() {
        return 1;
    }

    public BookmarkCategory getCategory(int category) {
        return category == 0 ? new BookmarkCategory(bookmarks()) : null;
    }

    public void nativeDeleteCategory(int category) {
        if (category == 0) {
            bookmarks().clear();
        }
    }

    /**
     * Draws nothing; centres the map on the bookmark, which becomes the active map object.
     */
    public void nativeShowBookmarkOnMap(int category, int index) {
        Bookmark bookmark = getBookmark(category, index);
        if (bookmark != null) {
            Framework.nativeZoomToPoint(bookmark.getLat(), bookmark.getLon(), 17, true);
            Framework.activateBookmark(bookmark);
        }
    }
}
