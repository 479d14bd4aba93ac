/*
 * Checks under Robolectric that billing stays unavailable on two levels. The store that
 * MainActivity creates stays off from setup to destroy: it refuses every request and answers price
 * queries with fixed fallback values. An IabHelper that finds no billing service to bind reports
 * one failed setup and then handles no purchase result.
 */
package com.dorrelio.match3;

import android.app.Activity;
import android.content.Intent;

import com.dorrelio.match3.util.IabHelper;
import com.dorrelio.match3.util.IabResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Test
    public void storeStaysOffWithoutKeyThroughTheActivityLifetime() {
        // The controller is kept so that the same activity can be paused, stopped and destroyed
        // after the first checks.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AndroidStore store = controller.get().getStore();
        assertOff(store);
        assertEquals("N/A", store.getStoreProductPrice("coinpack1"));
        assertEquals("USD", store.getStoreProductPriceCurrencyCode("coinpack1"));
        // Micros are millionths of the currency unit, so 1990000 is a fallback price of 1.99 USD.
        assertEquals(1990000, store.getStoreProductPriceAmountMicros("coinpack1"));
        assertNull(store.getLastPurchaseToken("coinpack1"));
        assertFalse(store.onActivityResult(10001, Activity.RESULT_OK, new Intent()));

        // Tearing the activity down must not switch the store on, so the reference taken before
        // teardown is checked again.
        controller.pause().stop().destroy();
        assertOff(store);
    }

    private static void assertOff(AndroidStore store) {
        assertFalse(store.isInitialized());
        assertFalse(store.isEnabled());
        assertFalse(store.requestStoreProductInfo("coinpack1"));
        assertFalse(store.purchaseStoreProduct("removeads"));
        assertFalse(store.subscribeToStoreProduct("vipclub"));
    }

    @Test
    public void helperWithoutBillingServiceFailsSetupAndTakesNoResult() {
        IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), "test-key");
        List<IabResult> results = new ArrayList<>();
        // results::add records every setup callback, and the size is asserted right after
        // startSetup, so the failure is reported before startSetup returns.
        helper.startSetup(results::add);
        assertEquals(1, results.size());
        assertTrue(results.get(0).isFailure());
        assertEquals(3, results.get(0).getResponse());

        assertFalse(helper.handleActivityResult(10001, Activity.RESULT_OK, new Intent()));
    }
}
