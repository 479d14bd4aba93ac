/*
 * Checks which reporting providers receive events. A disabled provider (Firebase), a provider with
 * weight 0 (the menu placement) and a placement missing from the sequence (shop) must all send
 * nothing. A non-numeric label is sent without an event value.
 */
package com.dorrelio.admanager;

import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.match3.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.dorrelio.TestSupport.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportingRulesTest {
    @After
    public void tearDown() {
        AdTestSupport.stopServer();
    }

    @Test
    public void onlyEnabledProvidersWithPositiveWeightReportAndOnlyNumericLabelsGiveAValue() throws Exception {
        // firebase is disabled, googleanalytics is enabled; "menu" lists googleanalytics at weight
        // 0, and "shop" is not defined.
        MainActivity activity = AdTestSupport.launchWithSequence("{\"enabled\":{\"firebase\":false,\"googleanalytics\":true},\"ads\":{\"reporting\":{"
                + "\"level\":[{\"firebase\":100},{\"googleanalytics\":100}],\"menu\":[{\"googleanalytics\":0}]}}}");

        ProviderManager manager = ProviderManager.getInstance();
        manager.reportEvent(activity, "level", "level_start");
        manager.reportEventWithData(activity, "level", "level_end", "mode", "hard");
        manager.reportEvent(activity, "menu", "menu_open");
        manager.reportEvent(activity, "shop", "shop_open");

        // Only the two level events reach the tracker. "hard" is sent as the label (&el) but gives
        // no &ev, unlike the numeric "42" in ReportingTest.
        assertEquals(Arrays.asList("send UA-00000000-1 {&t=event, &ec=level_start, &ea=level_start}",
                "send UA-00000000-1 {&t=event, &ec=level_end, &ea=mode, &el=hard}"), messages("Tracker"));
        assertTrue(messages("FirebaseAnalytics").isEmpty());
    }
}
