/*
 * Checks how the manager picks a provider. The maps of a placement are tried in their listed
 * order, and a map whose providers are not enabled is passed over. Within a map the choice is
 * random by weight. The test runs under a fake clock, and every show request goes through
 * AdTestSupport.later.
 */
package com.dorrelio.admanager;

import com.dorrelio.TestSupport;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.match3.MainActivity;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = AdTestSupport.FAKE_CLOCK)
public class ProviderOrderTest {
    /**
     * The "ordered" interstitial lists admob (not enabled), then facebook_backfill, then facebook.
     * The "default" rewarded placement has one map with facebook at weight 1 and facebook_backfill
     * at weight 3.
     */
    private static final String SEQUENCE = "{\"enabled\":{\"facebook\":true,\"facebook_backfill\":true},\"ads\":{"
            + "\"interstitial\":{\"ordered\":[{\"admob\":5},{\"facebook_backfill\":1},{\"facebook\":1}]},"
            + "\"rewarded\":{\"default\":[{\"facebook\":1,\"facebook_backfill\":3}]}}}";

    @After
    public void tearDown() {
        AdTestSupport.stopServer();
    }

    @Test
    public void providersComeMapByMapInWeightedOrder() throws Exception {
        MainActivity activity = AdTestSupport.launchWithSequence(SEQUENCE);
        for (int i = 0; i < 5; i++) {
            AdTestSupport.later(() -> ProviderManager.getInstance().showInterstitialAd(activity, "ordered"));
        }
        List<String> interstitials = TestSupport.messages("InterstitialAd");
        // All five shows go to facebook_backfill and none to facebook. The first map is skipped,
        // and the second map wins because it comes before facebook's.
        assertEquals(5, Collections.frequency(interstitials, "show FACEBOOK_BACKFILL_INTERSTITIAL_PLACEMENT"));
        assertEquals(0, Collections.frequency(interstitials, "show FACEBOOK_INTERSTITIAL_PLACEMENT"));

        for (int i = 0; i < 400; i++) {
            AdTestSupport.later(() -> ProviderManager.getInstance().showRewardedAd(activity, "default"));
        }
        List<String> rewarded = TestSupport.messages("RewardedVideoAd");
        int backfill = Collections.frequency(rewarded, "show FACEBOOK_BACKFILL_REWARDED_PLACEMENT");
        // Every one of the 400 requests must be shown by one of the two providers.
        assertEquals(400, backfill + Collections.frequency(rewarded, "show FACEBOOK_REWARDED_PLACEMENT"));
        // With weights 1 and 3, backfill should take about 3/4 of 400, which is 300, and a margin
        // of 50 allows for random spread.
        assertEquals(300, backfill, 50);
    }
}
