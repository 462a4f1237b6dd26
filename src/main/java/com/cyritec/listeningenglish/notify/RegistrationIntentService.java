/*
 * Gets a GCM registration token for the app's sender id, hands it to sendTokenToServer and
 * subscribes it to each entry in topics. The result is stored in the default SharedPreferences as
 * the boolean "sentTokenToServer". Whether it succeeds or fails, it ends with a local
 * "registrationComplete" broadcast, so a listener in the app knows when to read that flag.
 */
package com.cyritec.listeningenglish.notify;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cyritec.listeningenglish.R;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    /**
     * Each name is subscribed as "/topics/" plus the name; "global" becomes "/topics/global".
     */
    private static final String[] topics = {"global"};

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken can block on network I/O, which is acceptable here because IntentService
            // runs onHandleIntent on a worker thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);
            Log.i("RegIntentService", "GCM Registration Token received");
            sendTokenToServer(token);
            subscribeTopics(token);
            // Set to true only when the token fetch and every subscription finish without
            // throwing; any exception skips to the catch and stores false.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (Exception e) {
            Log.d("RegIntentService", "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        Intent registrationComplete = new Intent("registrationComplete");
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendTokenToServer(String token) {
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the topics constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : topics) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
