package com.solvador.map.routing;

import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.DimenRes;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import com.solvador.map.App;
import com.solvador.map.MapActivity;
import com.solvador.map.R;
import com.ralvalor.lib.maps.Framework;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;
import com.ralvalor.lib.maps.routing.RoutingController;
import com.ralvalor.lib.maps.routing.RoutingInfo;

import java.util.concurrent.TimeUnit;

/**
 * The app's routing controller: holds the start/end points and router type, builds the route as
 * soon as both points are set and reports to the attached MapActivity (MsgOnPlanProgress,
 * MsgRefreshRoutePlan, the missing-maps dialog); start() opens navigation with recording.
 */
public class RoutingControllerImpl extends RoutingController {
    private MapActivity mActivity;
    private MapObject mStartPoint;
    private MapObject mEndPoint;
    /**
     * 0 drive, 1 walk
     */
    private int mRouterType;
    private BuildState mBuildState = BuildState.NONE;
    private RoutingInfo mCachedRoutingInfo;

    private final Listener mBuildListener = new Listener() {
        @Override
        public void onBuildProgress(int router, int progress) {
            sendPlanProgress(progress, router);
        }

        @Override
        public void onBuildReady(int router, RoutingInfo info) {
            mBuildState = BuildState.BUILT;
            mCachedRoutingInfo = info;
            sendPlanProgress(100, router);
        }

        @Override
        public void onBuildError(int router, int resultCode, String[] missingMaps) {
            mBuildState = BuildState.ERROR;
            sendPlanProgress(0, router);
            if (mActivity != null) {
                new RoutingDownloadHelper().showDownload(mActivity, resultCode,
                        missingMaps == null ? new String[0] : missingMaps);
            }
        }
    };

    public static void initInstance() {
        sInstance = new RoutingControllerImpl();
    }

    public static RoutingControllerImpl get() {
        return (RoutingControllerImpl) sInstance;
    }

    /**
     * Great-circle distance in metres.
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    /**
     * e.g. "1 小时 5 分钟", the units sized by unitsSize.
     */
    public static CharSequence formatRoutingTime(int seconds, @DimenRes int unitsSize) {
        Resources res = App.get().getResources();
        int unitsPx = res.getDimensionPixelSize(unitsSize);
        long hours = TimeUnit.SECONDS.toHours(seconds);
        long minutes = TimeUnit.SECONDS.toMinutes(seconds) % 60;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (hours > 0) {
            appendTime(builder, hours, res.getString(R.string.routing_time_hour), unitsPx);
            builder.append(" ");
        }
        appendTime(builder, minutes, res.getString(R.string.routing_time_minute), unitsPx);
        return builder;
    }

    private static void appendTime(SpannableStringBuilder builder, long value, String units, int unitsPx) {
        builder.append(String.valueOf(value)).append(" ");
        int start = builder.length();
        builder.append(units);
        builder.setSpan(new AbsoluteSizeSpan(unitsPx), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Called by MapActivity, which carries the messages and dialogs.
     */
    public void attach(MapActivity activity) {
        mActivity = activity;
    }

    public void detach(MapActivity activity) {
        if (mActivity == activity) {
            mActivity = null;
        }
    }

    public void setRouterType(int routerType) {
        mRouterType = routerType;
        build();
    }

    public MapObject getStartPoint() {
        return mStartPoint;
    }

    public void setStartPoint(MapObject startPoint) {
        mStartPoint = startPoint;
        refreshRoutePlan();
        build();
    }

    public MapObject getEndPoint() {
        return mEndPoint;
    }

    public void setEndPoint(MapObject endPoint) {
        mEndPoint = endPoint;
        refreshRoutePlan();
        build();
    }

    /**
     * The plan screen has swapped its own points already; no refresh message, since the screen
     * hands its points over only when both are set, and a lone point would be lost.
     */
    public void swapPoints() {
        MapObject start = mStartPoint;
        mStartPoint = mEndPoint;
        mEndPoint = start;
        build();
    }

    /**
     * Builds again if both points are set, e.g. after the missing maps were downloaded.
     */
    public void checkAndBuildRoute() {
        build();
    }

    public boolean isPlanning() {
        return mBuildState == BuildState.BUILDING;
    }

    @Override
    public boolean cancelPlanning() {
        boolean cancelled = super.cancelPlanning();
        if (cancelled) {
            mBuildState = BuildState.NONE;
        }
        return cancelled;
    }

    public BuildState getBuildState() {
        return mBuildState;
    }

    /**
     * The last route that was built.
     */
    public RoutingInfo getCachedRoutingInfo() {
        return mCachedRoutingInfo;
    }

    /**
     * Follows the built route: opens navigation on the map screen and starts recording.
     */
    public void start() {
        if (mActivity == null || mBuildState != BuildState.BUILT || !nativeFollowRoute()) {
            return;
        }
        mActivity.addMapCoverage(NavigationFragment.newInstance(new Bundle()), R.anim.abc_slide_in_bottom, 0);
        mActivity.getMsgHandler().sendEmptyMessage(R.id.MsgShowNavigation);
        mActivity.startRecord(mRouterType);
    }

    /**
     * Ends routing: no build, no points, no followed route.
     */
    public void cancel() {
        cancelPlanning();
        mStartPoint = null;
        mEndPoint = null;
        mBuildState = BuildState.NONE;
        Framework.nativeCloseRouting();
        refreshRoutePlan();
    }

    private void build() {
        if (mStartPoint == null || mEndPoint == null) {
            return;
        }
        nativeBuildRoute(mStartPoint.getLat(), mStartPoint.getLon(), mEndPoint.getLat(), mEndPoint.getLon(),
                mRouterType, mBuildListener);
        // After the call, which cancels (and so resets the state of) a build in progress.
        mBuildState = BuildState.BUILDING;
    }

    private void sendPlanProgress(int progress, int router) {
        if (mActivity != null) {
            mActivity.getMsgHandler().obtainMessage(R.id.MsgOnPlanProgress, progress, router).sendToTarget();
        }
    }

    private void refreshRoutePlan() {
        if (mActivity != null) {
            mActivity.getMsgHandler().sendEmptyMessage(R.id.MsgRefreshRoutePlan);
        }
    }
}
