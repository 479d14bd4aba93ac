// Stand-in for Google Analytics (Play services) in this project: keeps its settings and logs
// each hit it sends, unless the app has opted out.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class Tracker {
    private static final String TAG = "Tracker";

    private final GoogleAnalytics analytics;
    private final String propertyId;
    private boolean anonymizeIp;
    private double sampleRate = 100.0;
    private long sessionTimeout;
    private boolean autoActivityTracking;
    private boolean advertisingIdCollection;

    Tracker(GoogleAnalytics analytics, String propertyId) {
        this.analytics = analytics;
        this.propertyId = propertyId;
    }

    public void setAnonymizeIp(boolean anonymize) {
        anonymizeIp = anonymize;
    }

    public void setSampleRate(double rate) {
        sampleRate = rate;
    }

    public void setSessionTimeout(long seconds) {
        sessionTimeout = seconds;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    /**
     * send only logs the hit and ignores the stored settings, such as sampleRate and anonymizeIp,
     * that the library applies to the hits it sends.
     */
    public void send(Map<String, String> hit) {
        if (!analytics.isAppOptOut()) {
            Log.d(TAG, "send " + propertyId + " " + hit);
        }
    }
}
