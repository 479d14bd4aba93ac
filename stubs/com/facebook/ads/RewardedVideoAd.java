// Stand-in for Facebook Audience Network in this project: a rewarded video that loads at once,
// always plays to completion and is used up when shown.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class RewardedVideoAd implements Ad {
    private static final String TAG = "RewardedVideoAd";

    private final String placementId;
    private RewardedVideoAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK, which loads and plays asynchronously, loadAd here calls onAdLoaded at once,
     * and show fires impression, completed and closed before it returns.
     */
    public void loadAd() {
        if (destroyed) {
            return;
        }
        Log.d(TAG, "loadAd " + placementId);
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (destroyed) {
            return false;
        }
        Log.d(TAG, "show " + placementId);
        if (!loaded) {
            return false;
        }
        loaded = false;
        if (listener != null) {
            listener.onLoggingImpression(this);
            listener.onRewardedVideoCompleted();
            listener.onRewardedVideoClosed();
        }
        return true;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }
}
