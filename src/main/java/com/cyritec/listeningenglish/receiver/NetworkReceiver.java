/*
 * Checks connectivity through NetworkUtils on each broadcast and passes the result on as an
 * "INTERNET_STATUS" intent. Its "STATUS" extra is 0 when connected and 1 when not.
 */
package com.cyritec.listeningenglish.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyritec.listeningenglish.utils.Logger;
import com.cyritec.listeningenglish.utils.NetworkUtils;

public class NetworkReceiver extends BroadcastReceiver {
    public NetworkReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConnected = NetworkUtils.isConnected(context);
        // Sent with Context.sendBroadcast, not a local broadcast, so receivers find it by the
        // "INTERNET_STATUS" action.
        Intent toAll = new Intent("INTERNET_STATUS");
        if (isConnected) {
            Logger.logInfo("NET", "Connected");
            toAll.putExtra("STATUS", 0);
            context.sendBroadcast(toAll);
        } else {
            Logger.logInfo("NET", "Disconnected");
            toAll.putExtra("STATUS", 1);
            context.sendBroadcast(toAll);
        }
    }
}
