/*
 * Reports whether the device has an active network that is connected, asked through the
 * ConnectivityManager of the context App.get() returns.
 */
package com.solvador.map.util.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solvador.map.App;

/**
 * Network state queries.
 */
public class NetworkUtil {

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the lookup gives null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
