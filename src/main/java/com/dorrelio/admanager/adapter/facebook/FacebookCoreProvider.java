package com.dorrelio.admanager.adapter.facebook;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

/**
 * Only job is registering the Audience Network ad providers; all share the id "facebook".
 */
public class FacebookCoreProvider extends CoreProvider {

	@Override
	public void registerSubProviders() {
		// Registered in this order, interstitial before rewarded; neither is started here.
		ProviderManager.getInstance().registerProvider(new FacebookInterstitialProvider());
		ProviderManager.getInstance().registerProvider(new FacebookRewardedAdProvider());
	}

	@Override
	public String getId() {
		// The id by which the mediation sequence enables this package.
		return "facebook";
	}
}
