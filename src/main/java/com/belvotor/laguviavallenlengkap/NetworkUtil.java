/*
 * Reports whether the active network is connected, using the ConnectivityManager of appContext.
 */
package com.belvotor.laguviavallenlengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks. AudioCacheService hands it the application context in onCreate.
 */
final class NetworkUtil {

    /**
     * Must be set before isAvailable is called; otherwise that call throws NullPointerException.
     */
    static Context appContext;

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
