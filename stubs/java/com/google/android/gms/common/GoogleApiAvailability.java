// Stand-in for Google Play services: GoogleApiAvailability (services always reported available).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here; the library checks the device's Play services.
        return ConnectionResult.SUCCESS;
    }

    /** No error this stand-in reports can be resolved by the user. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** Like the library for non-resolvable codes: no dialog. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
