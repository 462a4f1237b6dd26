/*
 * Arms an RTC_WAKEUP alarm that broadcasts to ReminderReceiver, first about a day after the call
 * and then daily; being inexact, its timing may shift.
 */
package com.cyritec.listeningenglish.utils.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Arms the daily reminder; arming again replaces the earlier alarm.
 */
public class AlarmScheduler {
    private final Context context;

    private AlarmScheduler(Context context) {
        // Keeps only the application context, so an instance holds no activity.
        this.context = context.getApplicationContext();
    }

    public static AlarmScheduler getInstance(Context context) {
        return new AlarmScheduler(context);
    }

    public void schedule() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and the same target give the same PendingIntent each time, which is how a
        // new schedule takes the place of the earlier alarm.
        PendingIntent reminder = PendingIntent.getBroadcast(context, 0, new Intent(context, ReminderReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, reminder);
    }
}
