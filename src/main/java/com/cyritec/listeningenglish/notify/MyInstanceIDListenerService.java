/*
 * When the instance ID token is refreshed, starts RegistrationIntentService so a new token is
 * fetched and the topics are subscribed again.
 */
package com.cyritec.listeningenglish.notify;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
