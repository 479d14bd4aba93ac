package com.dorrelio.admanager.adapter.firebase;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

/**
 * Only job is registering the reporting provider; both share the id "firebase".
 */
public class FirebaseAnalyticsCoreProvider extends CoreProvider {

	@Override
	public void registerSubProviders() {
		// Only a reporting provider; this package brings no ad providers.
		ProviderManager.getInstance().registerProvider(new FirebaseAnalyticsReportingProvider());
	}

	@Override
	public String getId() {
		// The id by which the mediation sequence enables this package.
		return "firebase";
	}
}
