// Stand-in for Google Analytics (Play services) in this project: app-wide opt-out and trackers.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public final class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    private volatile boolean appOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
        Log.d(TAG, "setAppOptOut " + optOut);
    }

    public Tracker newTracker(String propertyId) {
        return new Tracker(this, propertyId);
    }

    boolean isAppOptOut() {
        return appOptOut;
    }
}
