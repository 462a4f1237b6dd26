package com.cyritec.listeningenglish.utils;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;

import com.cyritec.listeningenglish.receiver.NetworkReceiver;

public class AppInitializer {
    private static Context registeredContext;

    /**
     * Logging follows the app's debuggable flag.
     */
    public static void init(Context context) {
        // debugEnabled is true only when the installed app carries the debuggable flag.
        LogConfig.debugEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Registers the NetworkReceiver once on the application context, since a manifest entry no
     * longer receives connectivity changes.
     */
    public static void setup(Context context) {
        Context appContext = context.getApplicationContext();
        // The check compares identity with the application context, so repeated calls register
        // once per application. A new application, as in a fresh test, registers again.
        if (registeredContext != appContext) {
            registeredContext = appContext;
            appContext.registerReceiver(new NetworkReceiver(),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }
}
