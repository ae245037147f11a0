/*
 * Builds the routing error dialog's title and message from app resources. When maps are needed, it
 * uses the plural missing-maps texts; otherwise it uses a generic error text that shows the code.
 */
package com.solvador.map.routing;

import android.content.res.Resources;
import android.util.Pair;

import com.solvador.map.App;
import com.solvador.map.R;
import com.ralvalor.lib.maps.routing.RoutingController;

/**
 * Dialog texts for routing result codes.
 */
public class ResultCodesHelper {

    /**
     * @return title and message for the routing error dialog
     */
    public static Pair<String, String> getDialogTitleSubtitle(int code, int mapCount) {
        Resources res = App.get().getResources();
        // A need-maps code with mapCount 0 gets the generic text. With mapCount 3, both plurals
        // take their form for 3, and the message also shows the number 3.
        if (code == RoutingController.RESULT_NEED_MORE_MAPS && mapCount > 0) {
            return new Pair<>(res.getQuantityString(R.plurals.routing_need_maps_title, mapCount),
                    res.getQuantityString(R.plurals.routing_need_maps_message, mapCount, mapCount));
        }
        return new Pair<>(res.getString(R.string.routing_error_title),
                res.getString(R.string.routing_error_message, code));
    }
}
