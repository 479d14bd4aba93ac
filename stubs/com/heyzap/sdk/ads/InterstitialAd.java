// Stand-in for the Heyzap SDK in this project: interstitials by tag; a fetch after
// HeyzapAds.start makes the tag available and a display uses it up.
package com.heyzap.sdk.ads;

import android.app.Activity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class InterstitialAd {
    private static final Set<String> AVAILABLE = Collections.synchronizedSet(new HashSet<>());
    private static volatile HeyzapAds.OnStatusListener statusListener;

    private InterstitialAd() {
    }

    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
        statusListener = listener;
    }

    public static void fetch(String tag) {
        fetch(tag, AVAILABLE, statusListener);
    }

    public static boolean isAvailable(String tag) {
        return AVAILABLE.contains(tag);
    }

    public static void display(Activity activity, String tag) {
        // Nothing is shown and the activity is ignored, unlike Heyzap, which displays the ad in
        // that activity.
        display(tag, AVAILABLE, statusListener, null);
    }

    // Shared with IncentivizedAd.
    static void fetch(String tag, Set<String> available, HeyzapAds.OnStatusListener listener) {
        if (!HeyzapAds.isStarted()) {
            if (listener != null) {
                listener.onFailedToFetch(tag);
            }
            return;
        }
        // The tag becomes available at once, with no network request, unlike Heyzap, which fetches
        // an ad from its servers asynchronously.
        available.add(tag);
        if (listener != null) {
            listener.onAvailable(tag);
        }
    }

    static void display(String tag, Set<String> available, HeyzapAds.OnStatusListener listener,
            HeyzapAds.OnIncentiveResultListener incentiveListener) {
        if (!available.remove(tag)) {
            if (listener != null) {
                listener.onFailedToShow(tag);
            }
            return;
        }
        if (listener != null) {
            listener.onShow(tag);
        }
        if (incentiveListener != null) {
            incentiveListener.onComplete(tag);
        }
        if (listener != null) {
            listener.onHide(tag);
        }
    }
}
