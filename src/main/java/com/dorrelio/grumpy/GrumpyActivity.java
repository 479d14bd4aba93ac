package com.dorrelio.grumpy;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * Base activity of a Grumpy game: shows the GLES view that runs the native engine and hands user
 * events to native code on the GL thread.
 */
public class GrumpyActivity extends AppCompatActivity
{
  private GrumpyGLView m_glView;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Created before setContentView; onPause, onResume and enqueueUserEvent use it, so none of
    // them may run before onCreate.
    m_glView = new GrumpyGLView(this);
    setContentView(m_glView);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    m_glView.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    m_glView.onResume();
  }

  /**
   * Top and bottom safe insets of the window's display cutout in pixels; {0, 0} before API 28 or
   * without a cutout.
   */
  public int[] getDisplayCutoutHeights()
  {
    int[] heights = new int[] { 0, 0 };
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    {
      // getRootWindowInsets is null until the view is attached, so a call made that early reports
      // {0, 0}.
      WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
      DisplayCutout cutout = (insets != null) ? insets.getDisplayCutout() : null;
      if (cutout != null)
      {
        heights[0] = cutout.getSafeInsetTop();
        heights[1] = cutout.getSafeInsetBottom();
      }
    }
    return heights;
  }

  /**
   * Hands a named event with its data to native code on the GL thread, after the next frame.
   */
  public void enqueueUserEvent(final String name, final String data)
  {
    // name and data are captured as they are now and read later on the GL thread.
    m_glView.queueUserEvent(new Runnable() { public void run() { GrumpyNative.NativeOnUserEvent(name, data); }});
  }
}
