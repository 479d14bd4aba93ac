/*
 * Checks that WebBrowserActivity loads the "url" extra into a WebView, keeps followed links inside
 * that same view, and finishes right away when there is no "url" extra.
 */
package com.dorrelio.grumpy;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserActivityTest {
    private static WebBrowserActivity start(Intent intent) {
        return Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), WebBrowserActivity.class);
    }

    @Test
    public void loadsTheUrlAndKeepsLinksInside() {
        WebBrowserActivity activity = start(intent().putExtra("url", "https://example.com/news"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is the first child of a container, which is itself the first child of the
        // content frame.
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertFalse(activity.isFinishing());
        assertEquals("https://example.com/news", shadow.getLastLoadedUrl());

        // The client returns true to handle the link itself and loads it in the same WebView.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/link"));
        assertEquals("https://example.com/link", shadow.getLastLoadedUrl());
    }

    @Test
    public void finishesWithoutAUrl() {
        assertTrue(start(intent()).isFinishing());
        // Other extras do not stand in for the "url" extra.
        assertTrue(start(intent().putExtra("other", "x")).isFinishing());
    }
}
