/*
 * Robolectric tests for push registration, incoming GCM messages and the daily reminder. Each test
 * starts the app host and takes the notification and alarm managers, then reads what was posted or
 * scheduled through their Robolectric shadows. Alarms and notification taps do nothing by
 * themselves here, so the tests send the PendingIntents by hand and then check which activity was
 * started.
 */
package com.cyritec.listeningenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.cyritec.listeningenglish.activity.MainActivity;
import com.cyritec.listeningenglish.notify.MyGcmListenerService;
import com.cyritec.listeningenglish.notify.MyInstanceIDListenerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private NotificationManager notifications;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        notifications = (NotificationManager) AppHost.app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = (AlarmManager) AppHost.app.getSystemService(Context.ALARM_SERVICE);
    }

    private void push(String message) {
        // Builds the extras of a topic message by hand; the message extra holds JSON with a title
        // and content.
        Intent intent = new Intent().putExtra("from", "/topics/global").putExtra("message", message);
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
        AppHost.idle();
    }

    /**
     * Requires exactly one scheduled alarm that repeats every day, and returns it so a test can
     * fire its PendingIntent, since Robolectric never fires alarms.
     */
    private ShadowAlarmManager.ScheduledAlarm dailyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> armed = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, armed.size());
        assertEquals(AlarmManager.INTERVAL_DAY, armed.get(0).getIntervalMs());
        return armed.get(0);
    }

    @Test
    public void startRegistersForPushAndTokenRefreshRegistersAgain() throws Exception {
        // A one-element array, so the anonymous receiver can change a count that the test reads.
        final int[] announced = {0};
        LocalBroadcastManager.getInstance(AppHost.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced[0]++;
            }
        }, new IntentFilter("registrationComplete"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app);
        AppHost.launchMain();
        // Launching MainActivity alone must register the token, set this flag and announce it
        // once.
        assertTrue(prefs.getBoolean("sentTokenToServer", false));
        assertEquals(1, announced[0]);

        // Clears the flag so that only the token refresh can set it again.
        prefs.edit().clear().commit();
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        // The refresh reaches registration through a started service, which is run here before
        // idling.
        AppHost.runStartedServices();
        AppHost.idle();
        assertTrue(prefs.getBoolean("sentTokenToServer", false));
        assertEquals(2, announced[0]);
    }

    @Test
    public void pushShowsNotificationOpeningMainAndRearmsReminder() throws Exception {
        push("{\"title\":\"New lesson\",\"content\":\"6 Minute English is out\"}");
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New lesson", shadowOf(shown).getContentTitle());
        assertEquals("6 Minute English is out", shadowOf(shown).getContentText());
        // Sending the content intent stands in for the user tapping the notification.
        shown.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(AppHost.app).getNextStartedActivity().getComponent().getClassName());

        dailyAlarm().operation.send();
        AppHost.idle();
        // Two notifications means the reminder did not replace the push; getNotification(2) looks
        // it up by id 2.
        assertEquals(2, shadowOf(notifications).size());
        Notification reminder = shadowOf(notifications).getNotification(2);
        reminder.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(AppHost.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushWithoutContentShowsNothingButRearmsReminder() throws Exception {
        push("{\"title\":\"New lesson\"}");
        // A message with no content posts nothing, yet the daily alarm must still be scheduled.
        assertEquals(0, shadowOf(notifications).size());
        dailyAlarm();
    }
}
