/*
 * Loads and shows Audience Network interstitials for the InterstitialProvider base class,
 * reporting the id "facebook". initialize reads the placement, keeps the activity and builds the
 * expiry handler; fetchAd returns early until that has happened. Each fetchAd destroys the
 * previous ad, creates a new one with a fresh listener and loads it. Listener events become the
 * base class's loaded, failed, opened, closed and tapped callbacks. A successful load arms a
 * one-hour expiry that consumes and refetches the ad if it is still loaded, and showing or a
 * failed load cancels it.
 */
package com.dorrelio.admanager.adapter.facebook;

import android.app.Activity;
import android.os.Handler;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.dorrelio.admanager.provider.InterstitialProvider;

import org.json.JSONObject;

public class FacebookInterstitialProvider extends InterstitialProvider {

    ///////////////////////////////////////////////////////////////////////////////////////
    // Constants

    private static final int EXPIRATION_DELAY_MILLIS = 60 * 60 * 1000; // 60 minutes

    ///////////////////////////////////////////////////////////////////////////////////////
    // Variables

    private Activity m_activity;
    /**
     * Null until the first fetchAd; isInterstitialLoaded and showInterstitial treat null as no ad.
     */
    private InterstitialAd m_interstitialAd;
    private String m_adPlacement;

    /**
     * Created in initialize on the calling thread; if that step is never reached, arming and
     * cancelling skip it.
     */
    private Handler m_expirationHandler;
    /**
     * Reused for every post so removeCallbacks matches it.
     */
    private Runnable m_onAdExpiredRunnable;

    ///////////////////////////////////////////////////////////////////////////////////////
    // Initialization

    public FacebookInterstitialProvider() {
        // no-op
    }

    @Override
    public void initialize(Activity activity, JSONObject configData) {
        // Initialize with the given attributes
        logDebugSecret("initialize with: " + configData.toString());

        // A config without this key leaves the provider unable to fetch, since placement and
        // activity stay null.
        if (configData.has("interstitial_placement")) {
            try {
                this.m_adPlacement = configData.getString("interstitial_placement");

                if (this.m_adPlacement != null) {
                    m_activity = activity;

                    m_expirationHandler = new Handler();
                    m_onAdExpiredRunnable = getOnAdExpiredRunnable();

                    // End of initialization flow
                    onInterstitialInitialized();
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
    // InterstitialProvider methods

    @Override
    public void fetchAd() {
        // Both values come from initialize; until then this is a silent no-op.
        if (this.m_adPlacement != null && m_activity != null) {
            try {
                logDebug("fetchAd");

                // Start of loading flow
                onInterstitialLoading();

                // The old ad is destroyed so only one SDK ad is held at a time.
                if (m_interstitialAd != null) {
                    m_interstitialAd.destroy();
                    m_interstitialAd = null;
                }

                m_interstitialAd = new InterstitialAd(m_activity, this.m_adPlacement);
                m_interstitialAd.setAdListener(getAdListener());

                m_interstitialAd.loadAd();
            }
            catch (Throwable t) {
                logError("error in fetchAd: " + t.toString(), t);
            }
        }
    }

    @Override
    public boolean isInterstitialLoaded() {
        boolean result = false;

        try {
            // A throwing SDK check is reported as not loaded.
            result = m_interstitialAd != null ? m_interstitialAd.isAdLoaded() : false;
        }
        catch (Throwable t) {
        }

        return result;
    }

    @Override
    public void showInterstitial(Activity activity) {
        if (activity != null) {
            // Kept so the next fetchAd creates its ad for this activity.
            this.m_activity = activity;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs first so the expiry runnable cannot later consume and refetch whatever
                    // this call shows or fails to find.
                    cancelExpirationTimer();

                    try {
                        if (m_interstitialAd != null && m_interstitialAd.isAdLoaded()) {
                            logDebug("show ad now");

                            // Consume the interstitial
                            onInterstitialConsumed();

                            // If show throws, onInterstitialFailedToShow is reported after
                            // onInterstitialConsumed has already gone out.
                            m_interstitialAd.show();
                        }
                        else {
                            logDebug("no ad available");
                            onInterstitialFailedToShow();
                        }
                    }
                    catch (Throwable t) {
                        logError("error in showInterstitial: " + t.toString(), t);

                        onInterstitialFailedToShow();
                    }
                }
            });
        }
    }

    @Override
    public String getId() {
        // Differs from the "facebook_backfill" id of the backfill providers.
        return "facebook";
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Internal methods

    private InterstitialAdListener getAdListener() {
        return new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                logDebug("onInterstitialDisplayed");

                onInterstitialOpened();
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                logDebug("onInterstitialDismissed");

                onInterstitialClosed();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                logDebug("onError: " + adError.getErrorMessage());

                // Clears a timer left by an earlier successful load, then reports the failure.
                cancelExpirationTimer();
                onInterstitialFailedToLoad();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                logDebug("onAdLoaded");

                // Every load restarts the one-hour expiry, and it is pending before listeners
                // learn of the load.
                armExpirationTimer();
                onInterstitialLoaded();
            }

            @Override
            public void onAdClicked(Ad ad) {
                logDebug("onAdClicked");

                onInterstitialTapped();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Nothing is reported; the opened callback comes from onInterstitialDisplayed.
                logDebug("onLoggingImpression");
            }
        };
    }

    private void armExpirationTimer() {
        // Ensures a single pending expiry: a load at 0 followed by one at 45 minutes expires only
        // at 105 minutes.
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
                    // When the ad no longer reports loaded nothing happens; otherwise it is
                    // reported consumed and fetchAd destroys it and loads a replacement, whose
                    // load rearms the timer.
                    if (m_interstitialAd != null && m_interstitialAd.isAdLoaded()) {
                        logDebug("ad expired");

                        // Consume the interstitial
                        onInterstitialConsumed();

                        // Immediately refetch next interstitial
                        fetchAd();
                    }
                }
                catch (Throwable t) {
                }
            }
        };
    }
}
