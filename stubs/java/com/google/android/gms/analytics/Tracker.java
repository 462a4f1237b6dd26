// Stand-in for Google Play services analytics: Tracker (records nothing).
package com.google.android.gms.analytics;

public class Tracker {

    Tracker() {
    }

    /**
     * Does nothing here; the library turns on reporting of uncaught exceptions.
     */
    public void enableExceptionReporting(boolean enable) {
    }
}
