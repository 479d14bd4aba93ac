/*
 * Tests the request guard in ProviderManager against a served sequence in which facebook fills the
 * default placements. Requests made within a second of an opened ad, or for a placement with no
 * enabled provider, report failed to fill.
 */
package com.dorrelio.admanager;

import com.dorrelio.TestSupport;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.match3.MainActivity;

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
public class AdRequestGuardTest {
    /**
     * Facebook is the only enabled network, and nofill names only admob, so nofill fails even
     * after the guard lapses.
     */
    private static final String SEQUENCE = "{\"enabled\":{\"facebook\":true},\"ads\":{"
            + "\"interstitial\":{\"default\":[{\"facebook\":1}],\"nofill\":[{\"admob\":1}]},"
            + "\"rewarded\":{\"default\":[{\"facebook\":1}]}}}";

    @After
    public void tearDown() {
        AdTestSupport.stopServer();
    }

    @Test
    public void requestsWithinASecondOrWithoutFillFail() throws Exception {
        MainActivity activity = AdTestSupport.launchWithSequence(SEQUENCE);
        ProviderManager manager = ProviderManager.getInstance();

        manager.showInterstitialAd(activity, "default");
        // This request comes in the same fake-clock instant as the ad just opened, so it fails,
        // and so does the rewarded request below it, which shows the guard spans both ad types.
        manager.showInterstitialAd(activity, "default");
        manager.showRewardedAd(activity, "default");
        AdTestSupport.later(() -> manager.showInterstitialAd(activity, "nofill"));
        AdTestSupport.later(() -> manager.showInterstitialAd(activity, "default"));

        // Only the last seven events are compared because launch events, such as the mediation
        // success, come first.
        List<String> events = TestSupport.userEvents(activity);
        assertEquals(Arrays.asList("onInterstitialOpened, default", "onInterstitialClosed, default",
                "onInterstitialFailedToFill, default:true", "onRewardedAdFailedToFill, default:true",
                "onInterstitialFailedToFill, nofill:true", "onInterstitialOpened, default", "onInterstitialClosed, default"),
                events.subList(events.size() - 7, events.size()));
    }
}
