/*
 * Wraps an Audience Network rewarded video as a RewardedAdProvider reporting the id
 * "facebook_backfill". initialize stores the placement and activity and creates the expiry
 * handler; fetchAd does nothing until both are set, then replaces any earlier ad and loads a new
 * one. The listener maps SDK events to the base class callbacks. In m_isAdOpened it tracks whether
 * an impression has been logged, so that a later error counts as a close rather than a failed
 * load. A successful load arms a one-hour timer that consumes and refetches an ad left unshown.
 */
package com.dorrelio.admanager.adapter.facebook;

import android.app.Activity;
import android.os.Handler;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.dorrelio.admanager.provider.RewardedAdProvider;

import org.json.JSONObject;

public class FacebookBackfillRewardedAdProvider extends RewardedAdProvider {

    ///////////////////////////////////////////////////////////////////////////////////////
    // Constants

    private static final int EXPIRATION_DELAY_MILLIS = 60 * 60 * 1000; // 60 minutes

    ///////////////////////////////////////////////////////////////////////////////////////
    // Variables

    private RewardedVideoAd m_rewardedAd;
    private Activity m_activity;
    private String m_adUnit;

    /**
     * True from the logged impression until close or an error; only the listener reads or writes
     * it.
     */
    private boolean m_isAdOpened;

    private Handler m_expirationHandler;
    private Runnable m_onAdExpiredRunnable;

    ///////////////////////////////////////////////////////////////////////////////////////
    // Initialization

    public FacebookBackfillRewardedAdProvider() {
        // no-op
    }

    @Override
    public void initialize(Activity activity, JSONObject configData) {
        // Initialize with the given attributes
        logDebugSecret("initialize with: " + configData.toString());

        // Without this key the ad unit and activity stay null, so fetchAd never loads.
        if (configData.has("rewarded_placement")) {
            try {
                this.m_adUnit = configData.getString("rewarded_placement");

                if (this.m_adUnit != null) {
                    m_activity = activity;

                    m_expirationHandler = new Handler();
                    m_onAdExpiredRunnable = getOnAdExpiredRunnable();

                    // End of initialization flow
                    onRewardedAdInitialized();
                }
            }
            catch (Throwable t) {
                logError("error initializing: " + t.toString(), t);
            }
        }
        else {
            logDebug("not initialized");
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // RewardedAdProvider methods

    @Override
    public void fetchAd() {
        if (this.m_adUnit != null && m_activity != null) {
            try {
                logDebug("fetchAd");

                // Start of loading flow
                onRewardedAdLoading();

                // Only one SDK ad is kept: the previous one is destroyed before the new one
                // replaces it.
                if (m_rewardedAd != null) {
                    m_rewardedAd.destroy();
                    m_rewardedAd = null;
                }

                m_rewardedAd = new RewardedVideoAd(m_activity, this.m_adUnit);
                m_rewardedAd.setAdListener(getAdListener());

                m_rewardedAd.loadAd();
            }
            catch (Throwable t) {
                logError("error in fetchAd: " + t.toString(), t);
            }
        }
    }

    @Override
    public boolean isRewardedAdLoaded() {
        boolean result = false;

        try {
            result = m_rewardedAd != null ? m_rewardedAd.isAdLoaded() : false;
        }
        catch (Throwable t) {
        }

        return result;
    }

    @Override
    public void showRewardedAd(Activity activity) {
        // Unlike the interstitial providers this does not store the activity, so fetches keep
        // using the one from initialize; a null activity is ignored.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cancelled before the check, so neither a shown ad nor a missing one is later
                    // consumed by the expiry runnable.
                    cancelExpirationTimer();

                    try {
                        if (m_rewardedAd != null && m_rewardedAd.isAdLoaded()) {
                            logDebug("show ad now");

                            // Consume the rewarded ad
                            onRewardedAdConsumed();
                            // Both consumed and show-request are reported before show, so a
                            // throwing show is followed by onRewardedAdFailedToShow on top of
                            // them.
                            onRewardedAdShowRequest();

                            m_rewardedAd.show();
                        }
                        else {
                            logDebug("no ad available");
                            onRewardedAdFailedToShow();
                        }
                    }
                    catch (Throwable t) {
                        logError("error in showRewardedAd: " + t.toString(), t);

                        onRewardedAdFailedToShow();
                    }
                }
            });
        }
    }

    @Override
    public String getId() {
        return "facebook_backfill";
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Internal methods

    private RewardedVideoAdListener getAdListener() {
        return new RewardedVideoAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                logDebug("onAdLoaded");

                // Each load restarts the expiry before listeners are told of the load.
                armExpirationTimer();
                onRewardedAdLoaded();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                logDebug("onError: " + adError.getErrorMessage());

                // An error after the impression is treated as the ad closing: the flag is reset
                // and onRewardedAdClosed is reported instead of a load failure, leaving the timer
                // alone.
                if (m_isAdOpened) {
                    m_isAdOpened = false;
                    onRewardedAdClosed();
                }
                else {
                    // A load error clears any timer left by an earlier load.
                    cancelExpirationTimer();
                    onRewardedAdFailedToLoad();
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                logDebug("onLoggingImpression");

                // The impression, not a display event, marks the ad as opened.
                m_isAdOpened = true;
                onRewardedAdOpened();
            }

            @Override
            public void onRewardedVideoCompleted() {
                logDebug("onRewardedVideoCompleted");

                // The reward is granted on completion, independently of whether or when the video
                // closes.
                onRewardGranted();
            }

            @Override
            public void onRewardedVideoClosed() {
                logDebug("onRewardedVideoClosed");

                // Resetting here means an error arriving after close is treated as a load failure
                // again.
                m_isAdOpened = false;
                onRewardedAdClosed();
            }

            @Override
            public void onAdClicked(Ad ad) {
                logDebug("onAdClicked");

                onRewardedAdTapped();
            }
        };
    }

    private void armExpirationTimer() {
        // Cancelling first keeps one expiry pending; a reload at 20 minutes moves the expiry from
        // 60 to 80 minutes.
        cancelExpirationTimer();

        try {
            if (m_expirationHandler != null) {
                m_expirationHandler.postDelayed(m_onAdExpiredRunnable, EXPIRATION_DELAY_MILLIS);
            }
        }
        catch (Throwable t) {
        }
    }

    private void cancelExpirationTimer() {
        try {
            if (m_expirationHandler != null) {
                m_expirationHandler.removeCallbacks(m_onAdExpiredRunnable);
            }
        }
        catch (Throwable t) {
        }
    }

    private Runnable getOnAdExpiredRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // Nothing happens if the ad is no longer loaded; otherwise the stale ad is
                    // reported consumed and fetchAd replaces it.
                    if (m_rewardedAd != null && m_rewardedAd.isAdLoaded()) {
                        logDebug("ad expired");

                        // Consume the rewarded ad
                        onRewardedAdConsumed();

                        // Immediately refetch next rewarded ad
                        fetchAd();
                    }
                }
                catch (Throwable t) {
                }
            }
        };
    }
}
