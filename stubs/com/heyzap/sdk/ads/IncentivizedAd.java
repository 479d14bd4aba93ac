// Stand-in for the Heyzap SDK in this project: rewarded ads by tag; always reported complete
// when displayed. Fetch/display work as in InterstitialAd.
package com.heyzap.sdk.ads;

import android.app.Activity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class IncentivizedAd {
    private static final Set<String> AVAILABLE = Collections.synchronizedSet(new HashSet<>());
    private static volatile HeyzapAds.OnStatusListener statusListener;
    private static volatile HeyzapAds.OnIncentiveResultListener incentiveListener;

    private IncentivizedAd() {
    }

    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
        statusListener = listener;
    }

    public static void setOnIncentiveResultListener(HeyzapAds.OnIncentiveResultListener listener) {
        incentiveListener = listener;
    }

    public static void fetch(String tag) {
        InterstitialAd.fetch(tag, AVAILABLE, statusListener);
    }

    public static boolean isAvailable(String tag) {
        return AVAILABLE.contains(tag);
    }

    public static void display(Activity activity, String tag) {
        // Always reports the reward complete without showing anything, unlike Heyzap, where an ad
        // the user skips reports incomplete.
        InterstitialAd.display(tag, AVAILABLE, statusListener, incentiveListener);
    }
}
