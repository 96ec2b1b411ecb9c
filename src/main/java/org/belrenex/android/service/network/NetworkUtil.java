/*
 * Reports whether the device currently has a connected network by asking the system
 * ConnectivityManager for the active network; HttpService checks this before every request.
 */
package org.belrenex.android.service.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.belrenex.android.util.AppLog;

public class NetworkUtil {

	/**
     * Returns true if there is an active network and it is connected.
     */
    public static final boolean isOnline(Context context) {
        boolean online;
        NetworkInfo ni = getConnectivityManager(context).getActiveNetworkInfo();
        // No active network yields false with a warning rather than a null failure.
        if (ni == null) {
            AppLog.warn("Active network info is not available!");
            online = false;
        } else {
            online = ni.isConnected();
        }
        return online;
    }

    private static final ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

}
