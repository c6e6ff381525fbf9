/*
 * Reports whether the active network is connected, asking the connectivity service again on each
 * call.
 */
package com.britevio.professional.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnection {

    private static NetworkConnection instance;

    /**
     * Creates one shared instance lazily; the synchronized method keeps concurrent first calls
     * from making two. The context is not kept.
     */
    public static synchronized NetworkConnection getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkConnection();
        }
        return instance;
    }

    public boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
