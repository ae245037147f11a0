/*
 * Counts started activities to tell listeners when the app as a whole enters or leaves the
 * foreground. onActivityStarted and onActivityStopped keep the count. Only the step from zero to
 * one reports true, and only the step from one to zero reports false. Moving between two of the
 * app's activities therefore reports nothing, because the next one starts before the previous one
 * stops. Listeners sit in one list without duplicates and are told in the order they were added;
 * the other lifecycle callbacks do nothing.
 */
package com.ralvalor.lib.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells listeners when the app comes to the foreground (first activity started) or goes to the
 * background (last started activity stopped). Register it with
 * Application.registerActivityLifecycleCallbacks.
 */
public class AppBackgroundTracker implements Application.ActivityLifecycleCallbacks {

    public interface OnTransitionListener {
        void onTransit(boolean foreground);
    }

    private final List<OnTransitionListener> listeners = new ArrayList<>();
    /**
     * Activities started and not yet stopped; it never drops below zero.
     */
    private int startedActivities;

    public void addListener(OnTransitionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(OnTransitionListener listener) {
        listeners.remove(listener);
    }

    private void notifyTransition(boolean foreground) {
        // A copy, so listeners may remove themselves while being told.
        for (OnTransitionListener listener : new ArrayList<>(listeners)) {
            listener.onTransit(foreground);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (++startedActivities == 1) {
            notifyTransition(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0 && --startedActivities == 0) {
            notifyTransition(false);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
