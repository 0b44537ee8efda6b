/*
 * Answers whether a network, or Wi-Fi, is connected, from a context given once through setContext.
 */
package com.callerio.twicelyricswallpaper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the download cache. AudioCacheService hands over its context in onCreate.
 */
public final class NetworkPolicy
{
    /**
     * Null until setContext runs, so setContext must come before any check.
     */
    private static Context context;

    static void setContext(Context context)
    {
        // The application context is kept, so no service or activity is held after it ends.
        NetworkPolicy.context = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A network that is still connecting counts as none.
        return (info != null && info.isConnected()) ? info : null;
    }

    /**
     * Downloads and deletes are allowed while a network is connected.
     */
    public static boolean isAllowed()
    {
        return isNetworkAvailable();
    }

    public static boolean isNetworkAvailable()
    {
        return activeNetwork() != null;
    }

    public static boolean isWifiAvailable()
    {
        NetworkInfo info = activeNetwork();
        // Mobile data and other connected networks return false.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
