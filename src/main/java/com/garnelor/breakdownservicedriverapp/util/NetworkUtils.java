/*
 * Answers connectivity questions from the ConnectivityManager's active network. It returns false
 * when the service or the network is absent.
 */
package com.garnelor.breakdownservicedriverapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean networkCheckEnabled = true;

    public static long lastNetworkCheckTime = -1;

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // True only once the network is fully connected.
            connected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return connected;
    }

    public static boolean isConnectedOrConnecting(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connectedOrConnecting = false;
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Also true while a connection is still being set up, so this can pass where
            // isConnected fails.
            connectedOrConnecting = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        }
        return connectedOrConnecting;
    }

}
