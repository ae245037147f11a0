// Stand-in for the map engine's route planner (com.ralvalor.lib.maps.routing.RoutingController).
// The app's RoutingControllerImpl extends it and sets sInstance. nativeBuildRoute plans a straight
// (great-circle) route asynchronously on the main looper: progress 0, 25, 50, 75 every 100 ms, then
// at 400 ms onBuildReady with distance and time at the router's speed (0 drive 50 km/h, 1 walk
// 5 km/h), or onBuildError(router, RESULT_NEED_MORE_MAPS, ids) when the map (MapManager world box)
// holding the start or the end is not downloaded. Points outside every map need no map.
package com.ralvalor.lib.maps.routing;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.ralvalor.lib.maps.Framework;
import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.downloader.MapManager;

import java.util.ArrayList;
import java.util.List;

public class RoutingController {
    /** Result code of onBuildError: maps of the start or end are missing (listed in missingMaps). */
    public static final int RESULT_NEED_MORE_MAPS = 1;

    private static final long STEP_MS = 100;
    private static final int[] PROGRESS = {0, 25, 50, 75};

    public enum BuildState {
        NONE, BUILDING, BUILT, ERROR
    }

    public interface Listener {
        void onBuildProgress(int router, int progress);

        void onBuildReady(int router, RoutingInfo info);

        void onBuildError(int router, int resultCode, String[] missingMaps);
    }

    protected static RoutingController sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The build in progress, null when none runs. */
    private Runnable mBuild;
    /** startLat, startLon, endLat, endLon, router of the last route that was built. */
    private double[] mLastRoute;

    public static RoutingController get() {
        if (sInstance == null) {
            sInstance = new RoutingController();
        }
        return sInstance;
    }

    /** Stops a running build; true if there was one. */
    public boolean cancelPlanning() {
        if (mBuild == null) {
            return false;
        }
        mHandler.removeCallbacks(mBuild);
        mBuild = null;
        return true;
    }

    /** Plans a route, cancelling any build in progress; results go to the listener (see top). */
    protected void nativeBuildRoute(final double startLat, final double startLon, final double endLat,
                                    final double endLon, final int router, final Listener listener) {
        cancelPlanning();
        mBuild = new Runnable() {
            private int step;

            @Override
            public void run() {
                if (step < PROGRESS.length) {
                    listener.onBuildProgress(router, PROGRESS[step++]);
                    mHandler.postDelayed(this, STEP_MS);
                    return;
                }
                mBuild = null;
                String[] missing = missingMaps(new double[]{startLat, startLon, endLat, endLon});
                if (missing.length > 0) {
                    listener.onBuildError(router, RESULT_NEED_MORE_MAPS, missing);
                    return;
                }
                float[] meters = new float[1];
                Location.distanceBetween(startLat, startLon, endLat, endLon, meters);
                mLastRoute = new double[]{startLat, startLon, endLat, endLon, router};
                listener.onBuildReady(router, RoutingInfo.of(meters[0], router));
            }
        };
        mHandler.post(mBuild);
    }

    /**
     * Follows the last route that was built (Framework.nativeGetRouteFollowingInfo reports on it
     * until Framework.nativeCloseRouting); false if no route was built.
     */
    protected boolean nativeFollowRoute() {
        if (mLastRoute == null) {
            return false;
        }
        Framework.nativeFollowRoute(mLastRoute[0], mLastRoute[1], mLastRoute[2], mLastRoute[3],
                (int) mLastRoute[4]);
        return true;
    }

    /** Ids of the maps holding the given lat/lon pairs that are not downloaded (4 or 5). */
    private static String[] missingMaps(double[] latLons) {
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < latLons.length; i += 2) {
            String id = MapManager.nativeFindCountry(latLons[i], latLons[i + 1]);
            if (id == null || missing.contains(id)) {
                continue;
            }
            int status = CountryItem.fill(id).status;
            if (status != 4 && status != 5) {
                missing.add(id);
            }
        }
        return missing.toArray(new String[0]);
    }
}
