package com.solvador.map.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.solvador.map.App;
import com.solvador.map.R;

import java.util.Locale;

/**
 * Unit conversion, number/string conversion and phone number rules.
 */
public class DensityUtil {

    /**
     * Called once when the user leaves the search screen by back (see POISearchFragment).
     */
    public interface BackProgressListener {
        void onBackProgress();
    }

    /**
     * Digit count of a local number per area, indexed like phoneArea in the login screens:
     * 0 mainland China, 1 USA, 2 Hong Kong, 3 Macao, 4 Taiwan, 5 Thailand.
     */
    private static final int[] PHONE_LENGTHS = {11, 10, 8, 8, 9, 10};

    /**
     * True when num is all digits with the length of the area; a mainland China number must also
     * start with 1.
     */
    public static boolean isPhoneNumber(String num, int area) {
        if (num == null || area < 0 || area >= PHONE_LENGTHS.length) {
            return false;
        }
        if (num.length() != PHONE_LENGTHS[area] || !num.matches("\\d+")) {
            return false;
        }
        return area != 0 || num.charAt(0) == '1';
    }

    public static int dp2px(int dp) {
        float density = App.get().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Parses a decimal string; an empty or malformed string gives 0.
     */
    public static double stringToDouble(String str) {
        if (str == null) {
            return 0;
        }
        try {
            return Double.parseDouble(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A coordinate as the engine formats it, 5 decimals, e.g. 116.4 gives "116.40000", so that
     * coordinates from the server match the collection keys built from the engine's text.
     */
    public static String doubleToString(double value) {
        return String.format(Locale.US, "%.5f", value);
    }

    /**
     * Shows msg in a toast with the collected (true) or not-collected (false) star above it.
     */
    public static void showCollectionToast(Context context, String msg, boolean collected) {
        TextView view = new TextView(context);
        int padding = dp2px(16);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(context.getResources().getColor(R.color.ui_white));
        view.setBackgroundResource(R.color.util_toast_bg);
        view.setCompoundDrawablePadding(dp2px(8));
        view.setCompoundDrawablesWithIntrinsicBounds(0,
                collected ? R.drawable.icon_collection_checked : R.drawable.icon_collection_uncheck, 0, 0);
        view.setText(msg);

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }
}
