/*
 * Receives the Cancel action from DownloadService's progress notification and raises
 * DownloadService.cancelRequested. The download loop checks that flag after each read, then stops
 * and deletes its temporary file.
 */
package com.cyritec.listeningenglish.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyritec.listeningenglish.services.DownloadService;

public class DataBroadcastReceiver extends BroadcastReceiver {
    public DataBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DataBroadcastReceiver", "onReceive");
        DownloadService.cancelRequested = true;
    }
}
