package com.solvador.map.util.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Drawable tinting.
 */
public class Graphics {

    /**
     * Returns the drawable (mutated, so other users of the resource keep their colour) tinted
     * with color.
     */
    public static Drawable tint(Drawable drawable, int color) {
        Drawable result = drawable.mutate();
        result.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return result;
    }

    /**
     * The drawable resource tinted with the theme's secondary text colour.
     */
    public static Drawable tint(Context context, int drawableRes) {
        return tint(context, drawableRes, android.R.attr.textColorSecondary);
    }

    /**
     * The drawable resource tinted with the colour the theme gives colorAttr.
     */
    public static Drawable tint(Context context, int drawableRes, int colorAttr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(colorAttr, value, true);
        int color = value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? value.data : ContextCompat.getColor(context, value.resourceId);
        return tint(ContextCompat.getDrawable(context, drawableRes), color);
    }
}
