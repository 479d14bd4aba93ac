/*
 * Base class for rewarded ad adapters: a subclass implements fetchAd, isRewardedAdLoaded and
 * showRewardedAd, and calls the protected on...() hooks as its SDK reports progress. The loading
 * hooks only log. Opened, tapped, granted, closed and failed-to-show reach ProviderManager's event
 * listener with its current rewarded placement id. Close and failed-to-show also fetch the next
 * ad, but only once the provider has been initialised.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;

/**
 * A rewarded ad network. The adapter reports its progress through the on...() calls: the first ad
 * is fetched once it is initialised and the next one after a close or a failed show; what the game
 * needs, the reward too, reaches the EventListener with the current placement id.
 */
public abstract class RewardedAdProvider extends Provider {
    /**
     * Set once by onRewardedAdInitialized and never cleared. It gates the refetch after a close or
     * failed show, so no fetch starts before the SDK is ready.
     */
    private boolean m_initialized;

    @Override
    public String getType() {
        return "rewarded";
    }

    public abstract void fetchAd();

    public abstract boolean isRewardedAdLoaded();

    public abstract void showRewardedAd(Activity activity);

    protected void onRewardedAdInitialized() {
        logDebug("initialized");
        m_initialized = true;
        // The first fetch starts here, so a subclass should call this hook only when its SDK can
        // load ads.
        fetchAd();
    }

    protected void onRewardedAdLoading() {
        logDebug("loading");
    }

    protected void onRewardedAdLoaded() {
        logDebug("loaded");
    }

    protected void onRewardedAdFailedToLoad() {
        logDebug("failed to load");
    }

    protected void onRewardedAdConsumed() {
        logDebug("consumed");
    }

    protected void onRewardedAdShowRequest() {
        logDebug("show requested");
    }

    protected void onRewardedAdOpened() {
        if (ProviderManager.getInstance().hasEventListener()) {
            ProviderManager.getInstance().getEventListener().onRewardedAdOpened(ProviderManager.getInstance().getCurRewardedPlacementId());
        }
    }

    protected void onRewardedAdTapped() {
        if (ProviderManager.getInstance().hasEventListener()) {
            ProviderManager.getInstance().getEventListener().onRewardedAdTapped(ProviderManager.getInstance().getCurRewardedPlacementId());
        }
    }

    /**
     * The base class ties the reward to no other event; the adapter alone decides when to report
     * it.
     */
    protected void onRewardGranted() {
        if (ProviderManager.getInstance().hasEventListener()) {
            ProviderManager.getInstance().getEventListener().onRewardGranted(ProviderManager.getInstance().getCurRewardedPlacementId());
        }
    }

    protected void onRewardedAdClosed() {
        if (ProviderManager.getInstance().hasEventListener()) {
            ProviderManager.getInstance().getEventListener().onRewardedAdClosed(ProviderManager.getInstance().getCurRewardedPlacementId());
        }
        fetchNextAd();
    }

    protected void onRewardedAdFailedToShow() {
        if (ProviderManager.getInstance().hasEventListener()) {
            ProviderManager.getInstance().getEventListener().onRewardedAdFailedToShow(ProviderManager.getInstance().getCurRewardedPlacementId());
        }
        fetchNextAd();
    }

    /**
     * Close or failed show before initialisation does nothing here, so the first fetch still comes
     * only from onRewardedAdInitialized.
     */
    private void fetchNextAd() {
        if (m_initialized) {
            fetchAd();
        }
    }
}
