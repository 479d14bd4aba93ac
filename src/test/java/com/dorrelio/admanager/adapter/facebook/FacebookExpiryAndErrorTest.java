/*
 * Checks the expiry and error handling of both Facebook adapters. An unshown ad is reloaded once
 * it is an hour old. A load error logs one failure and stops further reloads, even after a full
 * hour. An error after an impression closes the rewarded ad for the game and triggers a reload.
 * Listeners are fetched from the providers by reflection and called directly.
 */
package com.dorrelio.admanager.adapter.facebook;

import android.os.Looper;

import com.dorrelio.TestSupport;
import com.dorrelio.admanager.AdTestSupport;
import com.dorrelio.admanager.provider.Provider;
import com.dorrelio.match3.MainActivity;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAdListener;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookExpiryAndErrorTest {
    /**
     * IDS and PLACEMENTS are parallel: each id's placements begin with the prefix at the same
     * index.
     */
    private static final String[] IDS = {"facebook", "facebook_backfill"};
    private static final String[] PLACEMENTS = {"FACEBOOK_", "FACEBOOK_BACKFILL_"};
    private static final AdError ERROR = new AdError(1001, "No fill");

    @After
    public void tearDown() {
        AdTestSupport.stopServer();
    }

    /**
     * Asserts that each of the four placements (two ids, interstitial and rewarded) has been
     * loaded exactly the given number of times.
     */
    private static void assertLoads(int times) {
        for (String placement : PLACEMENTS) {
            assertEquals(times, Collections.frequency(TestSupport.messages("InterstitialAd"), "loadAd " + placement + "INTERSTITIAL_PLACEMENT"));
            assertEquals(times, Collections.frequency(TestSupport.messages("RewardedVideoAd"), "loadAd " + placement + "REWARDED_PLACEMENT"));
        }
    }

    private static void idleMinutes(int minutes) {
        // Advances the main looper's clock by the given minutes and runs every task that falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    /**
     * Calls the provider's getAdListener by reflection; the result type is taken from the variable
     * it is assigned to.
     */
    private static <T> T listener(String id, String type) {
        return ReflectionHelpers.callInstanceMethod(AdTestSupport.provider(id, type), "getAdListener");
    }

    @Test
    public void unshownAdsExpireAfterAnHourAndErrorsEndLoadsOrShows() throws Exception {
        MainActivity activity = AdTestSupport.launchWithSequence("{\"enabled\":{\"facebook\":true,\"facebook_backfill\":true},\"ads\":{}}");
        assertLoads(1);
        // At 59 minutes nothing reloads; at 61 minutes each placement has loaded twice, so unshown
        // ads expire after an hour.
        idleMinutes(59);
        assertLoads(1);
        idleMinutes(2);
        assertLoads(2);

        for (String id : IDS) {
            InterstitialAdListener interstitial = listener(id, "interstitial");
            interstitial.onError(null, ERROR);
            RewardedVideoAdListener rewarded = listener(id, "rewarded");
            rewarded.onError(null, ERROR);
            // Each load error logs exactly one failed-to-load line per id and ad type.
            assertEquals(1, Collections.frequency(TestSupport.messages("Provider"), id + "(interstitial): failed to load"));
            assertEquals(1, Collections.frequency(TestSupport.messages("Provider"), id + "(rewarded): failed to load"));
        }
        idleMinutes(61);
        // After the errors, another 61 minutes brings no reload, so the count stays at 2.
        assertLoads(2);
        // Errors while loading must not send the game a close event.
        assertEquals(0, AdTestSupport.count(activity, "onRewardedAdClosed, null"));

        for (String id : IDS) {
            RewardedVideoAdListener rewarded = listener(id, "rewarded");
            // An impression marks the ad as shown, so the following error closes it instead of
            // failing a load. The failed-to-load count therefore stays at 1.
            rewarded.onLoggingImpression(null);
            rewarded.onError(null, ERROR);
            assertEquals(1, Collections.frequency(TestSupport.messages("Provider"), id + "(rewarded): failed to load"));
        }
        // Each closed ad reports a null placement, one per id, giving two close events.
        assertEquals(2, AdTestSupport.count(activity, "onRewardedAdClosed, null"));
        for (String placement : PLACEMENTS) {
            // The close after the error triggers a reload, so each rewarded placement has now
            // loaded three times.
            assertEquals(3, Collections.frequency(TestSupport.messages("RewardedVideoAd"), "loadAd " + placement + "REWARDED_PLACEMENT"));
        }
    }
}
