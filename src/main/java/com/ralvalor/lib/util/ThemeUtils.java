package com.ralvalor.lib.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Theme attribute lookups.
 */
public class ThemeUtils {

    /**
     * Resource id the context's theme gives the attribute (0 if the theme does not set it).
     */
    public static int getResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }
}
