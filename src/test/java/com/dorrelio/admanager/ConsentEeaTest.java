/*
 * Checks the consent flow when the default locale is Germany. The ad manager must stay uncreated
 * until the user answers the consent dialog. Accepting must start it with consent and GDPR status
 * set, and a later refusal through the reopened dialog must reach every provider. A second launch
 * must then reuse the stored refusal without asking again. Each check reads the last message a
 * provider tag recorded, so the order of calls within the test matters.
 */
package com.dorrelio.admanager;

import android.app.AlertDialog;
import android.os.Looper;

import com.dorrelio.TestSupport;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.match3.MainActivity;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConsentEeaTest {
    /**
     * Enables three providers and defines no ad placements, so only the consent calls they receive
     * are of interest.
     */
    private static final String SEQUENCE = "{\"enabled\":{\"heyzap\":true,\"firebase\":true,\"googleanalytics\":true},\"ads\":{}}";
    /**
     * Read when the instance is built, before the test changes it; JUnit builds a fresh instance
     * per test, so tearDown restores the locale that was in force before this test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        // Restoring the locale keeps the German default from leaking into later tests run in the
        // same process.
        Locale.setDefault(locale);
        AdTestSupport.stopServer();
    }

    /**
     * Clicks the given button on the most recent dialog, then idles the main looper so work posted
     * by the click runs before the caller asserts.
     */
    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws IndexOutOfBoundsException if the tag has recorded nothing, which fails the test
     * rather than returning null.
     */
    private static String last(String tag) {
        List<String> messages = TestSupport.messages(tag);
        return messages.get(messages.size() - 1);
    }

    @Test
    public void answerStartsManagerThenChangesReachEveryProviderAndAreRemembered() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        AdTestSupport.serveSequence(SEQUENCE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a German locale the dialog is shown first, and the manager must not start before it
        // is answered.
        assertFalse(ProviderManager.getInstance().isCreated());

        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ProviderManager.getInstance().isCreated());
        assertTrue(ProviderManager.getInstance().getUserConsent());
        assertTrue(ProviderManager.getInstance().getIsGDPRSubject());
        assertEquals("optIn", last("TenjinSDK"));

        // The connectivity broadcast lets the manager reach the served sequence; waiting for the
        // first success event ensures the providers exist before Heyzap's consent is checked.
        AdTestSupport.connectivityBroadcast();
        AdTestSupport.awaitEvent(activity, "onMediationServerSuccess, ", 1);
        assertTrue(TestSupport.messages("HeyzapAds").contains("setGdprConsent true"));

        ProviderManager.getInstance().showConsentDialog(activity);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ProviderManager.getInstance().getUserConsent());
        assertEquals("setGdprConsent false", last("HeyzapAds"));
        assertEquals("setAnalyticsCollectionEnabled false", last("FirebaseAnalytics"));
        assertEquals("setAppOptOut true", last("GoogleAnalytics"));
        assertEquals("provideUserConsent false", last("OneSignal"));
        assertEquals("optOut", last("TenjinSDK"));

        // Counts taken before the second launch show that it opens no dialog and adds exactly one
        // OneSignal message, which repeats the stored refusal.
        int dialogs = ShadowDialog.getShownDialogs().size();
        int oneSignal = TestSupport.messages("OneSignal").size();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(oneSignal + 1, TestSupport.messages("OneSignal").size());
        assertEquals("provideUserConsent false", last("OneSignal"));
        assertFalse(ProviderManager.getInstance().getUserConsent());
    }
}
