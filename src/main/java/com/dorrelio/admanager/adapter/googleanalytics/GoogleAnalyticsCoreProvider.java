/*
 * Registers the Google Analytics reporting provider with the ProviderManager singleton when
 * sub-providers are requested, using the same id that this core provider returns.
 */
package com.dorrelio.admanager.adapter.googleanalytics;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

public class GoogleAnalyticsCoreProvider extends CoreProvider {

	// ========================
	// Initialization
	// ========================

	@Override
	public void registerSubProviders() {

		// register our providers
		ProviderManager.getInstance().registerProvider(new GoogleAnalyticsReportingProvider());
	}

	// ========================
	// Overrides
	// ========================

	@Override
	public String getId() {
		return "googleanalytics";
	}
}
