/*
 * Checks that plain, data-carrying and conversion events all reach both enabled reporting
 * providers of a placement, each in its own format. Firebase gets the data as bundle entries. The
 * tracker gets the event name as category and the data key, label and numeric value as action,
 * label and value.
 */
package com.dorrelio.admanager;

import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.match3.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static com.dorrelio.TestSupport.messages;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest {
    @After
    public void tearDown() {
        AdTestSupport.stopServer();
    }

    @Test
    public void eventsReachEveryReportingProviderOfThePlacement() throws Exception {
        // Both providers sit in separate maps of the level placement, each at weight 100, and both
        // receive every event.
        MainActivity activity = AdTestSupport.launchWithSequence("{\"enabled\":{\"firebase\":true,\"googleanalytics\":true},"
                + "\"ads\":{\"reporting\":{\"level\":[{\"firebase\":100},{\"googleanalytics\":100}]}}}");

        ProviderManager manager = ProviderManager.getInstance();
        manager.reportEvent(activity, "level", "level_start");
        manager.reportEventWithData(activity, "level", "level_end", "score", "42");
        manager.reportConversionEvent(activity, "level", "purchase");

        // Firebase puts the event data in the bundle as key=value; events without data get an
        // empty bundle.
        assertEquals(Arrays.asList("logEvent level_start Bundle[{}]", "logEvent level_end Bundle[{score=42}]",
                "logEvent purchase Bundle[{}]"), logEvents());
        // Without data, the event name is both category and action. With data, the key becomes the
        // action, the value becomes the label, and because 42 is numeric it is also sent as &ev.
        assertEquals(Arrays.asList("send UA-00000000-1 {&t=event, &ec=level_start, &ea=level_start}",
                "send UA-00000000-1 {&t=event, &ec=level_end, &ea=score, &el=42, &ev=42}",
                "send UA-00000000-1 {&t=event, &ec=purchase, &ea=purchase}"), messages("Tracker"));
    }

    /**
     * Keeps only logEvent messages, since FirebaseAnalytics also records other calls such as
     * setAnalyticsCollectionEnabled.
     */
    private static List<String> logEvents() {
        return messages("FirebaseAnalytics").stream().filter(m -> m.startsWith("logEvent")).collect(Collectors.toList());
    }
}
