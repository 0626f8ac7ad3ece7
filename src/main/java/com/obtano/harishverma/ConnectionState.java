/*
 * Answers network questions through static methods that look up the system ConnectivityManager and
 * WifiManager on each call. init() must run before any query, because every query reads the stored
 * context and fails on a null one. Only the application context is kept, so this static field
 * never holds on to an activity.
 */
package com.obtano.harishverma;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Answers, from the device's connectivity and Wi-Fi services, whether the app can reach the
 * network. AndromoActivity.onCreate hands it the application context with init().
 */
public final class ConnectionState
{
    private static Context context;

    private ConnectionState()
    {
    }

    public static void init(Context appContext)
    {
        context = appContext.getApplicationContext();
    }

    /** True when the active network is connected. */
    public static boolean isConnected()
    {
        NetworkInfo info = activeNetwork();
        // With no active network, for example in airplane mode, activeNetwork gives null, which
        // reads as not connected.
        return info != null && info.isConnected();
    }

    /** True when the active network is connected or about to be. */
    public static boolean isOnline()
    {
        NetworkInfo info = activeNetwork();
        // Unlike isConnected, this also counts a network that is still being brought up.
        return info != null && info.isConnectedOrConnecting();
    }

    /** True when the device's Wi-Fi is switched on. */
    public static boolean isWifiEnabled()
    {
        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // Says only that the Wi-Fi radio is on, not that Wi-Fi is the active or connected network.
        return wifi != null && wifi.isWifiEnabled();
    }

    private static NetworkInfo activeNetwork()
    {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
