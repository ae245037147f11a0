// Stand-in for the map engine's my-position mode (com.ralvalor.lib.maps.LocationState). Modes as
// the app's LocationButton draws them: 0 waiting for a position, 1 location off, 2 position shown,
// not followed, 3 followed, 4 followed and rotated. While location runs with a fix,
// nativeSwitchToNextMode cycles 2 -> 3 -> 4 -> 2; a new fix starts at 3. Mode changes go to the
// listener on the calling (main) thread.
package com.ralvalor.lib.maps;

import com.ralvalor.lib.maps.location.LocationHelper;

public enum LocationState {
    INSTANCE;

    public interface ModeChangeListener {
        void onMyPositionModeChanged(int newMode);
    }

    private int mFollowMode = 3;
    private ModeChangeListener mListener;
    private BaseApplication mListenerApp;

    public static boolean isTurnedOn() {
        return LocationHelper.INSTANCE.isActive();
    }

    public static int getMode() {
        if (!isTurnedOn()) {
            return 1;
        }
        if (LocationHelper.INSTANCE.getSavedLocation() == null) {
            return 0;
        }
        return INSTANCE.mFollowMode;
    }

    public void setListener(ModeChangeListener listener) {
        mListener = listener;
        mListenerApp = BaseApplication.get();
    }

    public void nativeSwitchToNextMode() {
        if (getMode() >= 2) {
            mFollowMode = mFollowMode == 4 ? 2 : mFollowMode + 1;
        }
        notifyModeChanged();
    }

    /** Called by LocationHelper when location starts, stops or gets its first fix. */
    public void notifyModeChanged() {
        if (getMode() < 2) {
            mFollowMode = 3;
        }
        if (mListener != null && mListenerApp == BaseApplication.get()) {
            mListener.onMyPositionModeChanged(getMode());
        }
    }
}
