package com.solvador.map.util;

import android.graphics.BitmapFactory;

import com.solvador.map.App;
import com.solvador.map.R;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;

import java.io.File;

/**
 * Helpers around map objects and saved map images.
 */
public class MapHelper {

    /**
     * Name shown for a point: its title, else its subtitle, else the default point name. A null
     * point gives "".
     */
    public static String formatMapObjectName(MapObject object) {
        if (object == null) {
            return "";
        }
        if (!FileUtils.isNullOrEmpty(object.getTitle())) {
            return object.getTitle();
        }
        if (!FileUtils.isNullOrEmpty(object.getSubtitle())) {
            return object.getSubtitle();
        }
        return App.get().getString(R.string.point_name_default);
    }

    /**
     * True when the file exists and decodes as an image, so a missing, empty or broken download
     * is fetched again.
     */
    public static boolean isMapImageLegal(File file) {
        if (file == null || !file.isFile() || file.length() == 0) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
