/*
 * Tests how ProviderManager forwards attribution to Tenjin, as read from the TenjinSDK log tag. A
 * report made before the activity resumes leaves no Tenjin call. After resume, connect and consent
 * come first, then the purchase and events in call order. Answering the consent dialog, and a
 * later pause and resume, each reconnect and apply the current choice.
 */
package com.dorrelio.admanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.match3.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import static com.dorrelio.TestSupport.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    /**
     * The log is cleared first so that only the action's calls are returned, and the main looper
     * is idled so that work it posted runs before the log is read.
     */
    private static List<String> tenjinCallsAfter(Runnable action) {
        ShadowLog.clear();
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        return messages("TenjinSDK");
    }

    private static void answerConsent(MainActivity activity, int button) {
        ProviderManager.getInstance().showConsentDialog(activity);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void reportsAndConsentReachTenjinOnceTheActivityResumed() {
        // The activity is only created, not started or resumed, so the first report happens before
        // resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        ProviderManager manager = ProviderManager.getInstance();
        assertTrue(tenjinCallsAfter(() -> manager.reportEventForAttribution(activity, "level_up")).isEmpty());

        // Only one level_up appears, so the report made before resume is not replayed. Opt-in is
        // applied before any consent answer.
        assertEquals(Arrays.asList("connect TENJIN_PLACEHOLDER_KEY", "optIn", "transaction coins_100 USD 1 0.99",
                "eventWithName level_up", "eventWithNameAndValue score 42"), tenjinCallsAfter(() -> {
                    controller.start().resume();
                    manager.reportPurchaseForAttribution(activity, "coins_100", "USD", 0.99);
                    manager.reportEventForAttribution(activity, "level_up");
                    manager.reportEventWithDataForAttribution(activity, "score", 42);
                }));

        List<String> optOut = Arrays.asList("connect TENJIN_PLACEHOLDER_KEY", "optOut");
        assertEquals(optOut, tenjinCallsAfter(() -> answerConsent(activity, DialogInterface.BUTTON_NEGATIVE)));
        // The activity reconnects on resume and applies optOut again, so the declined choice
        // outlives pause and resume.
        assertEquals(optOut, tenjinCallsAfter(() -> controller.pause().resume()));
        // Accepting afterwards switches the same connection back to optIn.
        assertEquals(Arrays.asList("connect TENJIN_PLACEHOLDER_KEY", "optIn"),
                tenjinCallsAfter(() -> answerConsent(activity, DialogInterface.BUTTON_POSITIVE)));
    }
}
