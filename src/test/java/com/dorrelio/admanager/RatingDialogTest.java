/*
 * Checks the app rating prompt that replaces every tenth interstitial request. Declining with
 * Later or with the back button shows the ad and tells the game. Rating opens the store page,
 * skips the ad for that request, and stops all further prompts. Requests run under a fake clock
 * through AdTestSupport.later.
 */
package com.dorrelio.admanager;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.match3.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = AdTestSupport.FAKE_CLOCK)
public class RatingDialogTest {
    private MainActivity activity;

    @After
    public void tearDown() {
        AdTestSupport.stopServer();
    }

    /**
     * Queues n show requests, then idles the main looper so their work and any dialog they raise
     * are processed.
     */
    private void requests(int n) {
        for (int i = 0; i < n; i++) {
            AdTestSupport.later(() -> ProviderManager.getInstance().showInterstitialAd(activity, "default"));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts how many interstitials the game saw open on the default placement.
     */
    private int opened() {
        return AdTestSupport.count(activity, "onInterstitialOpened, default");
    }

    /**
     * Checks the button label before clicking, so the wrong button cannot be pressed silently,
     * then idles so the click's work runs.
     */
    private void press(String label, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(label, dialog.getButton(button).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyTenthRequestAsksForARatingUntilRated() throws Exception {
        activity = AdTestSupport.launchWithSequence("{\"enabled\":{\"facebook\":true},"
                + "\"ads\":{\"interstitial\":{\"default\":[{\"facebook\":1}]}}}");

        requests(10);
        // The tenth request shows the rating dialog in place of the ad, so 10 requests give 9
        // opens and one dialog.
        assertEquals(9, opened());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        press("Later", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, AdTestSupport.count(activity, "onAppRatingDeclined, "));
        // Declining lets the held-back ad show, bringing the count to 10.
        assertEquals(10, opened());

        requests(10);
        // Closing the dialog with the back button counts as a second decline, and its ad also
        // shows, making 20.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, AdTestSupport.count(activity, "onAppRatingDeclined, "));
        assertEquals(20, opened());

        requests(10);
        // After 29 opens the third dialog is up; rating then opens the store and the 30th ad is
        // never shown.
        assertEquals(29, opened());
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        press("RATE NOW!", AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, AdTestSupport.count(activity, "onAppRatingAccepted, "));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent is a market URI for the app's package.
        assertEquals("market://details?id=com.dorrelio.match3", store.getDataString());
        assertEquals(29, opened());

        requests(10);
        // Once rated, 10 more requests give 10 opens, with no new dialog and no further store
        // launch.
        assertEquals(39, opened());
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
