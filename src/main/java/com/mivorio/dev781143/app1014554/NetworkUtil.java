/*
 * Answers connectivity questions from the active network that ConnectivityManager reports. The
 * context comes from a static field that setContext fills, and every query reads that field, so
 * setContext must run first.
 */
package com.mivorio.dev781143.app1014554;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The system's connectivity state, read through the application context that MivorioApplication
 * hands over once when the app starts.
 */
public final class NetworkUtil {

    static Context context;

    private NetworkUtil() {
    }

    public static void setContext(Context context) {
        // Keeps the application context, so the static field holds no shorter-lived context such
        // as an activity.
        NetworkUtil.context = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // No active network (null) counts as unavailable here, and as offline in the two checks
        // below.
        return (info != null) && info.isAvailable();
    }

    public static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

}
