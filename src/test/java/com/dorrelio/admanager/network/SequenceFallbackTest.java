/*
 * Walks the mediation sequence through its fallback order. Unparseable remote JSON keeps the last
 * good sequence. A download that fails with no cache switches to the built-in sequence and stores
 * nothing. A missing storage URL fails before any download. Each case is told apart by the suffix
 * of the onMediationServerError event.
 */
package com.dorrelio.admanager.network;

import com.dorrelio.admanager.AdTestSupport;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.match3.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SequenceFallbackTest {
    private static final String SEQUENCE = "{\"enabled\":{},\"ads\":{}}";

    @After
    public void tearDown() {
        AdTestSupport.stopServer();
    }

    @Test
    public void failedDownloadsFallBackToTheCacheThenTheBuiltInSequence() throws Exception {
        MainActivity activity = AdTestSupport.launchWithSequence(SEQUENCE);
        // From here the server returns text that is not valid JSON.
        AdTestSupport.files.put(AdTestSupport.SEQUENCE_PATH, "{broken");

        ProviderManager.getInstance().reloadMediationData(activity);
        AdTestSupport.awaitEvent(activity, "onMediationServerError, parseRemoteJSON", 1);
        // The parse failure leaves the previously loaded sequence in place.
        assertEquals(SEQUENCE, SequenceClient.getInstance().getJSONObject().toString());

        // The cache is emptied and the remote file removed, so neither of the first two sources
        // can answer.
        activity.getSharedPreferences("admanager_prefs", 0).edit().remove("sequence").commit();
        AdTestSupport.files.remove(AdTestSupport.SEQUENCE_PATH);
        ProviderManager.getInstance().reloadMediationData(activity);
        AdTestSupport.awaitEvent(activity, "onMediationServerError, downloadRemoteJSON", 1);
        JSONObject builtIn = SequenceClient.getInstance().getJSONObject();
        // The built-in sequence is recognised by admob being enabled, which the served sequence
        // never sets.
        assertTrue(builtIn.getJSONObject("enabled").getBoolean("admob"));
        assertFalse(activity.getSharedPreferences("admanager_prefs", 0).contains("sequence"));

        // Without the storage base URL, the reload fails with firebaseFailure.
        System.clearProperty("firebase.storage.url");
        ProviderManager.getInstance().reloadMediationData(activity);
        AdTestSupport.awaitEvent(activity, "onMediationServerError, firebaseFailure", 1);
    }
}
