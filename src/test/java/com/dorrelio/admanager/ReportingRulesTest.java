package com.dorrelio.admanager;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorrelio.admanager.network.SequenceClient;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.match3.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static com.dorrelio.TestSupport.idleUntil;
import static com.dorrelio.TestSupport.messages;
import static com.dorrelio.TestSupport.serveStorage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportingRulesTest {
    @Test
    public void onlyEnabledProvidersWithPositiveWeightReportAndOnlyNumericLabelsGiveAValue() throws Exception {
        HttpServer server = serveStorage(Collections.singletonMap("/game-storage.example/mediation/android/com-dorrelio-match3.json",
                "{\"enabled\":{\"firebase\":false,\"googleanalytics\":true},\"ads\":{\"reporting\":{"
                        + "\"level\":[{\"firebase\":100},{\"googleanalytics\":100}],\"menu\":[{\"googleanalytics\":0}]}}}"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idleUntil(() -> SequenceClient.getInstance().getJSONObject() != null);

            ProviderManager manager = ProviderManager.getInstance();
            manager.reportEvent(activity, "level", "level_start");
            manager.reportEventWithData(activity, "level", "level_end", "mode", "hard");
            manager.reportEvent(activity, "menu", "menu_open");
            manager.reportEvent(activity, "shop", "shop_open");

            assertEquals(Arrays.asList("send UA-00000000-1 {&t=event, &ec=level_start}",
                    "send UA-00000000-1 {&t=event, &ec=level_end, &ea=mode, &el=hard}"), messages("Tracker"));
            assertTrue(messages("FirebaseAnalytics").isEmpty());
        } finally {
            server.stop(0);
        }
    }
}
