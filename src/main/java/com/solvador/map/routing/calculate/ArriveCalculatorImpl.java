/*
 * Decides arrival by keeping a short, newest-first trail of recent positions. At most once per
 * CAL_INTERVAL milliseconds, it asks PolyUtil.isLocationOnPath whether the destination lies within
 * ARRIVE_THRESHOLD of that trail. pause() empties the trail and makes every call report false
 * until resume().
 */
package com.solvador.map.routing.calculate;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.solvador.map.util.FileUtils;
import com.solvador.map.util.map.PolyUtil;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;
import com.ralvalor.lib.util.log.FileLogger;

import java.util.ArrayList;

/**
 * 终点到达判断
 */
public class ArriveCalculatorImpl implements ArriveCalculator {

    private static final int ARRIVE_THRESHOLD = 10;
    private static final int POINT_COUNT = 5;
    private static final long CAL_INTERVAL = 500l;//500毫秒计算一次

    private LatLng destination;
    /**
     * The newest position sits at index 0. After each check the list is cut to POINT_COUNT - 1 = 4
     * entries, so the next check sees those four plus every point added since.
     */
    private ArrayList<LatLng> cachedPoints = new ArrayList<>(10);
    /**
     * Starts at 0, so the first call that holds two points always passes the time test.
     */
    private long lastCalTime;
    private boolean pause;
    FileLogger fileLogger;

    public ArriveCalculatorImpl(MapObject end) {
        destination = new LatLng(end.getLat(), end.getLon());
        String path = FileUtils.buildExternalDirectoryPath("log", "nav");
        fileLogger = new FileLogger(path + "/nav_cal.log");
    }

    public void setDestination(MapObject destination) {
        this.destination = new LatLng(destination.getLat(), destination.getLon());
    }

    @Override
    public void pause() {
        pause = true;
        cachedPoints.clear();
    }

    @Override
    public void resume() {
        pause = false;
    }

    @Override
    public boolean closeToDestination(Location location) {
        if (pause) {
            return false;
        }

        boolean isArrive = false;
        // Added on every unpaused call, even between checks, so the trail keeps growing until the
        // next check trims it.
        cachedPoints.add(0, new LatLng(location.getLatitude(), location.getLongitude()));

        long now = System.currentTimeMillis();
        // For example, the first call caches one point and returns false. The second call has two
        // points, and with lastCalTime still 0 it runs the check. Calls inside the interval return
        // false whatever the distance.
        if (now - lastCalTime >= CAL_INTERVAL && cachedPoints.size() >= 2) {
            isArrive = PolyUtil.isLocationOnPath(destination, cachedPoints, false, ARRIVE_THRESHOLD);
            while (cachedPoints.size() > POINT_COUNT - 1) {
                cachedPoints.remove(cachedPoints.size() - 1);
            }

            lastCalTime = now;

            // Measures the path check and the trimming together, not the logging.
            long cost = System.currentTimeMillis() - now;
            fileLogger.d("closeToDestination = " + isArrive + ", cost = " + cost);
        }
        return isArrive;
    }

}
