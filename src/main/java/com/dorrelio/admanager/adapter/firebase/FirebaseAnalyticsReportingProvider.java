/*
 * Forwards event reports to Firebase Analytics once initialize finds analytics_enabled set to
 * true. Until then m_firebaseAnalytics stays null, and every reporting and consent call returns
 * without effect. Collection starts out enabled or disabled from the consent stored in
 * ProviderManager, and later setUserConsent calls change it.
 */
package com.dorrelio.admanager.adapter.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.provider.ReportingProvider;

import org.json.JSONObject;

public class FirebaseAnalyticsReportingProvider extends ReportingProvider {

	// ---- Members ----

	private FirebaseAnalytics m_firebaseAnalytics;


	// ========================
	// Lifecycle
	// ========================

	@Override
	public void initialize(Activity activity, JSONObject initData) {

		logDebugSecret("initialize with: " + initData.toString());

		// validate required params
		if (!initData.has("analytics_enabled")) {
			logDebug("not initialized");
			return;
		}

		try {
			// validate setting
			boolean isEnabled = initData.getBoolean("analytics_enabled");
			if (!isEnabled) {
				return;
			}

			// init
			m_firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
			// Collection starts from the consent already recorded in ProviderManager, so events
			// sent before any setUserConsent call follow that stored choice.
			m_firebaseAnalytics.setAnalyticsCollectionEnabled(ProviderManager.getInstance().getUserConsent());
		} catch (Throwable t) {
			logError("error initializing: " + t.toString(), t);
		}
	}

	// ========================
	// Reporting
	// ========================

	@Override
	public void reportEvent(String reportKey) {

		if (m_firebaseAnalytics == null) {
			// not initialized
			return;
		}

		try {
			// An empty Bundle logs the event with no parameters.
			m_firebaseAnalytics.logEvent(reportKey, new Bundle());
		} catch (Throwable t) {
			logError("error in reportEvent: " + t.toString(), t);
		}
	}


	@Override
	public void reportEventWithData(String reportKey, String key, String value) {
		if (m_firebaseAnalytics == null) {
			// not initialized
			return;
		}
		try {
			// add extra parameters we want
			Bundle params = new Bundle();
			// Only one string parameter is attached. For example, key "level" with value "3" sends
			// the event with level="3".
			params.putString(key, value);
			m_firebaseAnalytics.logEvent(reportKey, params);
		} catch (Throwable t) {
			logError("error in reportEvent: " + t.toString(), t);
		}
	}

	@Override
	public void reportConversionEvent(String reportKey) {

		if (m_firebaseAnalytics == null) {
			// not initialized
			return;
		}

		try {
			// Conversions are logged the same way as plain events, with no extra parameters.
			m_firebaseAnalytics.logEvent(reportKey, new Bundle());
		} catch (Throwable t) {
			logError("error in reportConversionEvent: " + t.toString(), t);
		}
	}

	// ========================
	// Consent
	// ========================

	@Override
	public void setUserConsent(Activity activity, boolean hasConsent) {
		try {
			if (m_firebaseAnalytics != null) {
				// The passed flag switches collection directly; before initialization the call is
				// ignored.
				m_firebaseAnalytics.setAnalyticsCollectionEnabled(hasConsent);
			}
		} catch (Throwable t) {
			logError("error in setUserConsent: " + t.toString(), t);
		}
	}

	// ========================
	// Overrides
	// ========================

	@Override
	public String getId() {
		return "firebase";
	}

}
