package com.dorrelio.admanager.provider;

import android.app.Activity;

import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import org.json.JSONObject;

/**
 * One ad network, analytics service or the core of an adapter package, registered with the
 * ProviderManager and started with its settings from res/raw/adsmanager.json once the mediation
 * sequence enables its id.
 */
public abstract class Provider extends Worker {
    /**
     * All providers log under this one tag; id and type go into the message.
     */
    private static final String TAG = "Provider";

    public abstract String getId();

    /**
     * "interstitial", "rewarded" or "reporting"; null for a core provider.
     */
    public abstract String getType();

    /**
     * Does nothing by default; config holds this provider's own settings.
     */
    public void initialize(Activity activity, JSONObject config) {
    }

    /**
     * Registers the providers this one brings along with ProviderManager.registerProvider.
     */
    public void registerSubProviders() {
    }

    /**
     * A provider that returns true is not started without the user's consent.
     */
    public boolean isConsentRequired() {
        return false;
    }

    public void setUserConsent(Activity activity, boolean hasUserConsent) {
    }

    protected void logDebug(String message) {
        // For example, id "facebook" and type "interstitial" give "facebook(interstitial):
        // loaded".
        Log.d(TAG, getId() + "(" + getType() + "): " + message);
    }

    /**
     * For messages that carry keys or account ids: logged only while verbose logging is on for
     * the tag.
     */
    protected void logDebugSecret(String message) {
        // isLoggable checks this tag's level, which is below VERBOSE unless raised on the device,
        // so these lines are normally dropped.
        if (android.util.Log.isLoggable(TAG, android.util.Log.VERBOSE)) {
            logDebug(message);
        }
    }

    protected void logError(String message, Throwable t) {
        // The throwable is passed on so its stack trace is logged too.
        Log.e(TAG, getId() + "(" + getType() + "): " + message, t);
    }
}
