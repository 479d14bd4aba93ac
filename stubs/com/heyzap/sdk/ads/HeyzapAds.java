// Stand-in for the Heyzap SDK in this project: records that the SDK was started, logs consent,
// and holds the listener interfaces used by the ad classes.
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class HeyzapAds {
    private static final String TAG = "HeyzapAds";
    private static volatile boolean started;

    private HeyzapAds() {
    }

    public static void start(String publisherId, Activity activity) {
        started = true;
        Log.d(TAG, "start " + publisherId);
    }

    /**
     * Only logs here; the real SDK passes the consent on to its networks.
     */
    public static void setGdprConsent(boolean consent, Context context) {
        Log.d(TAG, "setGdprConsent " + consent);
    }

    static boolean isStarted() {
        return started;
    }

    public interface OnStatusListener {
        void onShow(String tag);

        void onClick(String tag);

        void onHide(String tag);

        void onFailedToShow(String tag);

        void onAvailable(String tag);

        void onFailedToFetch(String tag);

        void onAudioStarted();

        void onAudioFinished();
    }

    public interface OnIncentiveResultListener {
        void onComplete(String tag);

        void onIncomplete(String tag);
    }
}
