/*
 * Launches MainActivity under Robolectric and checks, in one test, that it keeps running, that the
 * first child of its content frame is the GrumpyGLView, that its store is an AndroidStoreGoogle
 * and that the ProviderManager singleton has been created.
 */
package com.dorrelio.match3;

import android.view.ViewGroup;

import com.dorrelio.admanager.provider.ProviderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheGameViewAndCreatesStoreAndAdManager() {
        // setup() drives create, start, postCreate, resume and visible, so the checks below see
        // the activity as it is once shown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertFalse(activity.isFinishing());
        assertEquals("com.dorrelio.grumpy.GrumpyGLView", content.getChildAt(0).getClass().getName());
        assertTrue(activity.getStore() instanceof AndroidStoreGoogle);
        assertTrue(ProviderManager.getInstance().isCreated());
    }
}
