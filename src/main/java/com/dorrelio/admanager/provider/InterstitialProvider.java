package com.dorrelio.admanager.provider;

import android.app.Activity;

/**
 * An interstitial ad network. The adapter reports its progress through the on...() calls: the
 * first ad is fetched once it is initialised and the next one after a close or a failed show; what
 * the game needs reaches the EventListener with the current placement id.
 */
public abstract class InterstitialProvider extends Provider {
    /**
     * Set once by onInterstitialInitialized and never cleared; refetching after a close or failed
     * show waits for it.
     */
    private boolean m_initialized;

    @Override
    public String getType() {
        return "interstitial";
    }

    public abstract void fetchAd();

    public abstract boolean isInterstitialLoaded();

    public abstract void showInterstitial(Activity activity);

    protected void onInterstitialInitialized() {
        logDebug("initialized");
        m_initialized = true;
        // The first fetch happens here, so an adapter calls this only once its SDK can load ads.
        fetchAd();
    }

    protected void onInterstitialLoading() {
        logDebug("loading");
    }

    protected void onInterstitialLoaded() {
        logDebug("loaded");
    }

    protected void onInterstitialFailedToLoad() {
        logDebug("failed to load");
    }

    protected void onInterstitialConsumed() {
        logDebug("consumed");
    }

    protected void onInterstitialOpened() {
        if (ProviderManager.getInstance().hasEventListener()) {
            // The placement id is read when the event fires, not when the ad was shown.
            ProviderManager.getInstance().getEventListener().onInterstitialOpened(ProviderManager.getInstance().getCurInterstitialPlacementId());
        }
    }

    protected void onInterstitialTapped() {
        if (ProviderManager.getInstance().hasEventListener()) {
            ProviderManager.getInstance().getEventListener().onInterstitialTapped(ProviderManager.getInstance().getCurInterstitialPlacementId());
        }
    }

    protected void onInterstitialClosed() {
        if (ProviderManager.getInstance().hasEventListener()) {
            ProviderManager.getInstance().getEventListener().onInterstitialClosed(ProviderManager.getInstance().getCurInterstitialPlacementId());
        }
        // The refetch comes after the listener has been told, and only once initialised.
        fetchNextAd();
    }

    protected void onInterstitialFailedToShow() {
        if (ProviderManager.getInstance().hasEventListener()) {
            ProviderManager.getInstance().getEventListener().onInterstitialFailedToShow(ProviderManager.getInstance().getCurInterstitialPlacementId());
        }
        fetchNextAd();
    }

    /**
     * Keeps a close or show failure reported before initialisation from fetching early.
     */
    private void fetchNextAd() {
        if (m_initialized) {
            fetchAd();
        }
    }
}
