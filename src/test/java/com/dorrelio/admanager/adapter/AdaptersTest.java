/*
 * Drives the Facebook, Facebook backfill and Heyzap adapters through an interstitial and a
 * rewarded show each, under a fake clock. The game must see the full event sequence per placement,
 * in order. The Facebook SDK must see a load at start and a reload of the same placement after
 * each show.
 */
package com.dorrelio.admanager.adapter;

import com.dorrelio.TestSupport;
import com.dorrelio.admanager.AdTestSupport;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.match3.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = AdTestSupport.FAKE_CLOCK)
public class AdaptersTest {
    /**
     * Each of the three placements (fb, fbb, hz) is served by exactly one provider, for both ad
     * types.
     */
    private static final String SEQUENCE = "{\"enabled\":{\"facebook\":true,\"facebook_backfill\":true,\"heyzap\":true},\"ads\":{"
            + "\"interstitial\":{\"fb\":[{\"facebook\":1}],\"fbb\":[{\"facebook_backfill\":1}],\"hz\":[{\"heyzap\":1}]},"
            + "\"rewarded\":{\"fb\":[{\"facebook\":1}],\"fbb\":[{\"facebook_backfill\":1}],\"hz\":[{\"heyzap\":1}]}}}";

    @After
    public void tearDown() {
        AdTestSupport.stopServer();
    }

    @Test
    public void facebookAndHeyzapLoadShowCloseAndReward() throws Exception {
        // Checked before launching, so Audience Network has already recorded initialize and
        // isInAdsProcess before any activity starts in this test.
        assertEquals(Arrays.asList("initialize", "isInAdsProcess"), TestSupport.messages("AudienceNetworkAds"));
        MainActivity activity = AdTestSupport.launchWithSequence(SEQUENCE);
        // Heyzap is given the consent flag before it is started.
        assertEquals(Arrays.asList("setGdprConsent true", "start HEYZAP_PUBLISHER_ID"), TestSupport.messages("HeyzapAds"));
        // Events recorded during launch are skipped by slicing the list from this size.
        int before = TestSupport.userEvents(activity).size();

        List<String> expected = new ArrayList<>();
        for (String p : Arrays.asList("fb", "fbb", "hz")) {
            // Each placement shows an interstitial, then a rewarded ad, so the expected events
            // follow the same order per placement.
            AdTestSupport.later(() -> ProviderManager.getInstance().showInterstitialAd(activity, p));
            AdTestSupport.later(() -> ProviderManager.getInstance().showRewardedAd(activity, p));
            expected.addAll(Arrays.asList("onInterstitialOpened, " + p, "onInterstitialClosed, " + p,
                    "onRewardedAdOpened, " + p, "onRewardGranted, " + p, "onRewardedAdClosed, " + p));
        }
        List<String> events = TestSupport.userEvents(activity);
        assertEquals(expected, events.subList(before, events.size()));
        // Both Facebook placements load at start, and each show is followed by a reload of the
        // same placement. Heyzap records nothing under InterstitialAd or RewardedVideoAd.
        assertEquals(Arrays.asList("loadAd FACEBOOK_INTERSTITIAL_PLACEMENT", "loadAd FACEBOOK_BACKFILL_INTERSTITIAL_PLACEMENT",
                "show FACEBOOK_INTERSTITIAL_PLACEMENT", "loadAd FACEBOOK_INTERSTITIAL_PLACEMENT",
                "show FACEBOOK_BACKFILL_INTERSTITIAL_PLACEMENT", "loadAd FACEBOOK_BACKFILL_INTERSTITIAL_PLACEMENT"),
                TestSupport.messages("InterstitialAd"));
        assertEquals(Arrays.asList("loadAd FACEBOOK_REWARDED_PLACEMENT", "loadAd FACEBOOK_BACKFILL_REWARDED_PLACEMENT",
                "show FACEBOOK_REWARDED_PLACEMENT", "loadAd FACEBOOK_REWARDED_PLACEMENT",
                "show FACEBOOK_BACKFILL_REWARDED_PLACEMENT", "loadAd FACEBOOK_BACKFILL_REWARDED_PLACEMENT"),
                TestSupport.messages("RewardedVideoAd"));
    }
}
