/*
 * Runs when the daily alarm's broadcast arrives. It builds a notification whose tap opens
 * MainActivity through a PendingIntent, then posts it through the NotificationManager.
 */
package com.cyritec.listeningenglish.utils.alarm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.cyritec.listeningenglish.R;
import com.cyritec.listeningenglish.activity.MainActivity;

/**
 * Posts the daily reminder notification, which opens MainActivity.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent open = new Intent(context, MainActivity.class);
        // CLEAR_TOP closes any activities above an existing MainActivity instead of stacking a
        // second one on top.
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // setAutoCancel removes the notification once tapped, and the fixed id 2 makes a new
        // reminder replace an unread one instead of adding another.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_app)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Time for today's English listening lesson")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2, builder.build());
    }
}
