/*
 * Sends events to Google Analytics through one Tracker, created in initialize from the property_id
 * setting. Every report method does nothing until the tracker exists, and any SDK exception is
 * logged rather than thrown. App-wide opt-out on the GoogleAnalytics singleton follows the consent
 * stored in ProviderManager, which is read again on each setUserConsent call.
 */
package com.dorrelio.admanager.adapter.googleanalytics;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.provider.ReportingProvider;

import org.json.JSONObject;

public class GoogleAnalyticsReportingProvider extends ReportingProvider {

	// ---- Members ----

	private Tracker m_tracker = null;


	// ========================
	// Lifecycle
	// ========================

	@Override
	public void initialize(Activity activity, JSONObject initData) {

		logDebugSecret("initialize with: " + initData.toString());

		// validate required params
		if (!initData.has("property_id")) {
			logDebug("not initialized");
			return;
		}

		try {
			// validate setting
			String propertyID = initData.getString("property_id");
			if (propertyID == null) {
				return;
			}

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity.getApplication());

			// disable if we haven't collected consent
			if (!ProviderManager.getInstance().getUserConsent()){
				// This only sets opt-out; opting back in is left to setUserConsent.
				analytics.setAppOptOut(true);
			}

			// initialize
			m_tracker = analytics.newTracker(propertyID);
			// IP anonymization applies to every hit this tracker sends.
			m_tracker.setAnonymizeIp(true);

			// we dont want automatic sessions
			m_tracker.setSampleRate(100.0);
			m_tracker.setSessionTimeout(3000);
			m_tracker.enableAutoActivityTracking(false);

			// we need to enable advertising id collection
			m_tracker.enableAdvertisingIdCollection(true);
		} catch (Throwable t) {
			logError("error initializing: " + t.toString(), t);
		}
	}

	// ========================
	// Consent
	// ========================

	@Override
	public void setUserConsent(Activity activity, boolean hasConsent) {
		try {
			// Nothing happens before initialize has created the tracker.
			if (m_tracker != null){
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity.getApplication());

				// disable if we havent collected consent
				if (!ProviderManager.getInstance().getUserConsent()) {
					analytics.setAppOptOut(true);
				} else {
					analytics.setAppOptOut(false);
				}
			}
		} catch (Throwable t) {
			logError("error in setUserConsent: " + t.toString(), t);
		}
	}

	// ========================
	// Reporting
	// ========================

	@Override
	public void reportEvent(String eventReportKey) {

		if (m_tracker == null) {
			// not initialized
			return;
		}

		try {
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
			// The key is both category and action, which an event hit requires; label and value stay empty.
			eventBuilder.setCategory(eventReportKey);
			eventBuilder.setAction(eventReportKey);
			m_tracker.send(eventBuilder.build());
		} catch (Throwable t) {
			logError("error in reportEvent: " + t.toString(), t);
		}
	}

	@Override
	public void reportEventWithData(String eventReportKey, String eventAction, String eventReportData) {

		if (m_tracker == null) {
			// not initialized
			return;
		}

		try {
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
			// Category is always the key; action and label are added only when they are non-null.
			eventBuilder.setCategory(eventReportKey);

			if (eventAction != null) {
				eventBuilder.setAction(eventAction);
			}

			if (eventReportData != null){
				eventBuilder.setLabel(eventReportData);

				// if the content is numeric, set it as the value
				try {
					// A numeric label also becomes the event value. For example, "42" gives label
					// "42" and value 42, while "abc" fails to parse and is sent as a label only.
					eventBuilder.setValue(Long.parseLong(eventReportData));
				} catch (Throwable t2) {
					// ignore
				}
			}

			m_tracker.send(eventBuilder.build());
		} catch (Throwable t) {
			logError("error in reportEvent: " + t.toString(), t);
		}
	}

	// ========================
	// Overrides
	// ========================

	@Override
	public String getId() {
		return "googleanalytics";
	}
}
