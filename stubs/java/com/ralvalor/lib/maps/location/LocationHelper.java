// Stand-in for the map engine's location service (com.ralvalor.lib.maps.location.LocationHelper).
// Once started (start(), restart() or addLocationListener) it takes fixes from Android's
// LocationManager, GPS and network providers (seeded with their last known fixes), keeps the last
// and hands each to its listeners on the main thread. A fix with a bearing also goes out as a
// compass update (degrees from north). State lives as long as the BaseApplication instance.
package com.ralvalor.lib.maps.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.ralvalor.lib.maps.BaseApplication;
import com.ralvalor.lib.maps.LocationState;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;

import java.util.ArrayList;
import java.util.List;

public enum LocationHelper {
    INSTANCE;

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final long INTERVAL_MS = 1000;

    public interface LocationListener {
        void onLocationUpdated(Location location);

        void onCompassUpdated(double north);
    }

    public static class SimpleLocationListener implements LocationListener {
        @Override
        public void onLocationUpdated(Location location) {
        }

        @Override
        public void onCompassUpdated(double north) {
        }
    }

    private final List<LocationListener> mListeners = new ArrayList<>();
    private LocationManager mManager;
    private Location mSavedLocation;
    private boolean mActive;

    private final android.location.LocationListener mSystemListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /** Starts afresh for each application instance (BaseApplication.onCreate). */
    public void reset() {
        if (mActive) {
            mManager.removeUpdates(mSystemListener);
        }
        mActive = false;
        mManager = (LocationManager) BaseApplication.get().getSystemService(Context.LOCATION_SERVICE);
        mListeners.clear();
        mSavedLocation = null;
    }

    public void start() {
        if (mActive) {
            return;
        }
        mActive = true;
        for (String provider : PROVIDERS) {
            try {
                Location last = mManager.getLastKnownLocation(provider);
                if (last != null && (mSavedLocation == null || last.getTime() > mSavedLocation.getTime())) {
                    mSavedLocation = last;
                }
                mManager.requestLocationUpdates(provider, INTERVAL_MS, 0, mSystemListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // provider absent or not permitted: use the others
            }
        }
        LocationState.INSTANCE.notifyModeChanged();
    }

    public void stop() {
        if (!mActive) {
            return;
        }
        mActive = false;
        mManager.removeUpdates(mSystemListener);
        LocationState.INSTANCE.notifyModeChanged();
    }

    public void restart() {
        stop();
        start();
    }

    public boolean isActive() {
        return mActive;
    }

    /** No error dialogs here; kept for the callers. */
    public void setShouldResolveErrors(boolean shouldResolveErrors) {
    }

    /** Adds a listener and starts; with sendLast it gets the last fix, if any, at once. */
    public void addLocationListener(LocationListener listener, boolean sendLast) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        start();
        if (sendLast && mSavedLocation != null) {
            listener.onLocationUpdated(mSavedLocation);
        }
    }

    public void removeLocationListener(LocationListener listener) {
        mListeners.remove(listener);
    }

    public Location getSavedLocation() {
        return mSavedLocation;
    }

    /** The last fix as a type-3 ("my position") MapObject, or null before any fix. */
    public MapObject getMyPosition() {
        Location location = getSavedLocation();
        if (location == null) {
            return null;
        }
        return new MapObject(3, "我的位置", null, "", location.getLatitude(), location.getLongitude(), "");
    }

    private void onFix(Location location) {
        boolean first = mSavedLocation == null;
        mSavedLocation = location;
        for (LocationListener listener : new ArrayList<>(mListeners)) {
            listener.onLocationUpdated(location);
            if (location.hasBearing()) {
                listener.onCompassUpdated(location.getBearing());
            }
        }
        if (first) {
            LocationState.INSTANCE.notifyModeChanged();
        }
    }
}
