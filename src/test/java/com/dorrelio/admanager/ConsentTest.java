/*
 * Covers the two launch cases that do not involve an EEA country. Under the test's default locale
 * the manager starts at once with consent, no GDPR status and no dialog. With a locale that has no
 * country, the consent dialog is shown instead.
 */
package com.dorrelio.admanager;

import android.app.AlertDialog;

import com.dorrelio.TestSupport;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.match3.MainActivity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    @Test
    public void outsideEeaStartsWithConsentWithoutDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // No dialog at all means the consent question was never asked.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ProviderManager.getInstance().isCreated());
        assertTrue(ProviderManager.getInstance().getUserConsent());
        assertFalse(ProviderManager.getInstance().getIsGDPRSubject());
        assertTrue(TestSupport.messages("OneSignal").contains("provideUserConsent true"));
        // The first event handed to the game must be initialization, showing the manager started
        // during setup.
        assertEquals("onInitialize, ", TestSupport.userEvents(activity).get(0));
    }

    @Test
    public void unknownLocationShowsTheDialog() {
        Locale locale = Locale.getDefault();
        // Locale.ROOT carries no country, so the user's location cannot be decided from it.
        Locale.setDefault(Locale.ROOT);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
        } finally {
            Locale.setDefault(locale);
        }

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Checks the accept button's label, which confirms this is the consent dialog.
        assertEquals("Yes, personalised ads", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
