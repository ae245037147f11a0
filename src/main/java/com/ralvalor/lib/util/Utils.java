/*
 * Shows a short toast in the given context, from either a string resource id or a literal message.
 */
package com.ralvalor.lib.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Small UI helpers.
 */
public class Utils {

    public static void toast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
