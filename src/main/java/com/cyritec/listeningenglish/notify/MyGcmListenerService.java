/*
 * Handles incoming GCM push messages. The "message" extra is parsed as JSON with "title" and
 * "content" keys and shown as a notification that opens MainActivity. After that, the alarm
 * schedule is set up again through AlarmScheduler. The two steps sit in separate try blocks, so a
 * missing or malformed message still lets the scheduling run.
 */
package com.cyritec.listeningenglish.notify;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.cyritec.listeningenglish.R;
import com.cyritec.listeningenglish.activity.MainActivity;
import com.cyritec.listeningenglish.utils.Logger;
import com.cyritec.listeningenglish.utils.alarm.AlarmScheduler;
import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // A missing extra or bad JSON throws inside this block and is caught here, so it cannot
        // stop the scheduling step below.
        try {
            String message = data.getString("message");
            showNotification(message);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Logger.logDebug("MyGcmListenerService", "BootReceiver fired!");
            AlarmScheduler.getInstance(this).schedule();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNotification(String message) throws JSONException {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once; every notification from here uses
        // request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent
                .FLAG_ONE_SHOT);

        // getString throws JSONException when "title" or "content" is absent, and
        // onMessageReceived catches it before any notification is posted.
        JSONObject json = new JSONObject(message);
        String title = json.getString("title");
        String text = json.getString("content");

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_app)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new push replace the previous notification instead of adding
        // another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
