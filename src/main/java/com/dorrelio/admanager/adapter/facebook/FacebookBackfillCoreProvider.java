package com.dorrelio.admanager.adapter.facebook;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

/**
 * Only job is registering the backfill Audience Network ad providers; all share the id
 * "facebook_backfill".
 */
public class FacebookBackfillCoreProvider extends CoreProvider {

	@Override
	public void registerSubProviders() {
		// Registered in this order, interstitial before rewarded; neither is started here.
		ProviderManager.getInstance().registerProvider(new FacebookBackfillInterstitialProvider());
		ProviderManager.getInstance().registerProvider(new FacebookBackfillRewardedAdProvider());
	}

	@Override
	public String getId() {
		// Kept apart from "facebook" so the mediation sequence can enable backfill on its own.
		return "facebook_backfill";
	}
}
