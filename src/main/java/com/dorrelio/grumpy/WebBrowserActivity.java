/*
 * Shows a full-screen WebView for the URL given in the launching intent's "url" extra, with
 * JavaScript on and console messages logged; without that extra the activity finishes at once.
 * Every link opens in the same WebView, which is destroyed with the activity.
 */
package com.dorrelio.grumpy;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class WebBrowserActivity extends AppCompatActivity
{
  public static String TAG = "Grumpy";
  /**
   * Stays null when the activity finishes for a missing URL, which onDestroy checks.
   */
  private WebView m_webView;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // get url for browser from extras
    String url = null;
    try
    {
      // An intent without extras makes getExtras return null, and the resulting exception leaves
      // url null.
      url = getIntent().getExtras().getString("url");
    } catch (Throwable t) {}

    // display browser if url extra found, without a title bar
    if (url != null)
    {
      // requestFeature must run before any content is added, so it comes ahead of addContentView
      // below.
      getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);

      Log.d(TAG, "launch WebBrowserActivity with url: " + url);

      m_webView = new WebView(this);

      m_webView.getSettings().setJavaScriptEnabled(true);
      m_webView.setWebChromeClient(new WebChromeClient()
      {
        public boolean onConsoleMessage(ConsoleMessage consoleMessage)
        {
          Log.d(TAG, "javascript: " + consoleMessage.message());
          // Returning false lets the WebView treat the message as usual after it is logged.
          return false;
        }
      });
      m_webView.setWebViewClient(new WebViewClient()
      {
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
          // Loading the link here and returning true keeps navigation in this WebView.
          view.loadUrl(url);
          return true;
        }
      });

      m_webView.loadUrl(url);

      // construct layout parameters for webview and add to content
      RelativeLayout layout = new RelativeLayout(this);
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      layout.setLayoutParams(lp);
      RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      layout.addView(m_webView, clp);

      addContentView(layout, lp);
    }
    else
    {
      Log.e(TAG, "url is missing from extras");
      finish();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (m_webView != null)
      m_webView.destroy();
    m_webView = null;
  }
}
