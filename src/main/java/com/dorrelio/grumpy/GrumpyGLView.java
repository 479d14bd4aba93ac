/*
 * Hosts the GLES surface and bridges Android input to GrumpyNative. The renderer's first
 * onSurfaceCreated gathers screen size, diagonal, safe-area heights and storage paths and calls
 * NativeInitialize once; after that, every surface creation, resize and frame goes to native code.
 * Touch, key and IME events are wrapped in Runnables and handed to queueEvent, so native handlers
 * run on the GL thread in arrival order. Runnables given to queueUserEvent instead wait in a list
 * guarded by the view's monitor and run after the next drawn frame.
 */
package com.dorrelio.grumpy;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import java.io.File;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//--------------------------------------------------------------------------
// GLES rendering surface for Grumpy platform.
//--------------------------------------------------------------------------
/**
 * Renders through GLES 2 and forwards touch, key, text and user events to the native side on the
 * GL thread, so native calls never run on the UI thread.
 */
class GrumpyGLView extends GLSurfaceView
{
  private static final String TAG = "GrumpyGLView";

  private  GrumpyActivity         m_activity;
  private  GrumpyGLRenderer       m_renderer;
  /**
   * Pending runnables from queueUserEvent; every access locks the view instance, the same monitor
   * onDrawFrame takes on the GL thread.
   */
  private  ArrayList<Runnable>    m_userEventQueue = new ArrayList<Runnable>();

  public GrumpyGLView(GrumpyActivity activity)
  {
    super(activity);
    m_activity = activity;

    setEGLContextClientVersion(2);
    // The config asks for 8-bit red, green and blue, no alpha, a 16-bit depth buffer and a 1-bit
    // stencil buffer.
    setEGLConfigChooser(8,8,8,0,16,1);
    // Asks to keep the EGL context across onPause; when it is still lost, onSurfaceCreated runs
    // again and the m_initialized guard skips reinitialization.
    setPreserveEGLContextOnPause(true);

    // The renderer is set after the context version and config chooser because GLSurfaceView
    // rejects those calls once setRenderer has started the GL thread.
    m_renderer = new GrumpyGLRenderer();
    setRenderer(m_renderer);

    // Focus lets onKeyDown, onKeyUp and the IME input connection reach this view.
    setFocusable(true);
    setFocusableInTouchMode(true);
    requestFocus();
 }

  public void surfaceRedrawNeeded(SurfaceHolder holder)
  {
  }

  /**
   * Runs the empty redraw hook and signals completion at once, so the system does not wait for a
   * frame.
   */
  public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable runnable)
  {
    surfaceRedrawNeeded(holder);
    runnable.run();
  }

  /**
   * Callable from any thread; the runnable is not run here but in onDrawFrame, after the next
   * native draw.
   */
  public void queueUserEvent(Runnable r)
  {
    synchronized(this)
    {
      m_userEventQueue.add(r);
    }
  }

  public class GrumpyGLRenderer implements GLSurfaceView.Renderer
  {
    /**
     * Lives on the renderer, so later surface recreations with the same renderer skip
     * NativeInitialize and only call NativeOnSurfaceCreated.
     */
    private boolean m_initialized = false;

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
      if (!m_initialized)
      {
        m_initialized = true;

        // These stay zero when no window manager or display is available, and the zeros are passed
        // to NativeInitialize unchanged.
        int            width      = 0;
        int            height     = 0;
        float          screen_diagonal = 0;

        // get width and height in pixels
        WindowManager windowManager = (WindowManager) m_activity.getSystemService(android.content.Context.WINDOW_SERVICE);
        if (windowManager != null)
        {
          Display display = windowManager.getDefaultDisplay();
          if (display != null)
          {
            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics includes system decoration such as the navigation bar; older releases
            // fall back to getMetrics, which can leave it out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
              display.getRealMetrics(metrics);
            }
            else
            {
              display.getMetrics(metrics);
            }

            // The diagonal in inches: for example 1080x1920 pixels at 480 dpi on both axes gives
            // sqrt(2.25^2 + 4^2) = about 4.59.
            double x     = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
            double y     = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
            screen_diagonal = (float) Math.sqrt(x + y);
            width        = metrics.widthPixels;
            height       = metrics.heightPixels;
          }
        }

        // get heights of top and bottom safe areas as reported by the activity
        int[] cutoutHeights = m_activity.getDisplayCutoutHeights();
        // Index 0 is read as the top height and 1 as the bottom, so the array must hold at least
        // two entries.
        int max_safe_area_top_height    = cutoutHeights[0];
        int max_safe_area_bottom_height = cutoutHeights[1];

        // without reported cutouts, use the view's vertical offset on screen as top safe area
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && (max_safe_area_top_height == 0) && (max_safe_area_bottom_height == 0))
        {
          // Any failure here leaves both heights at zero.
          try
          {
            int locationInWindow[] = new int[2];
            getLocationInWindow(locationInWindow);

            int locationOnScreen[] = new int[2];
            getLocationOnScreen(locationOnScreen);

            // A window starting at y = 80 on screen while the view sits at the window's top gives
            // a top safe area of 80 pixels.
            if ((locationInWindow[1] == 0) && (locationOnScreen[1] > 0)) max_safe_area_top_height = locationOnScreen[1];
          }
          catch (Throwable t)
          {
          }
        }

        // setup cache path, preferring on sdcard in case of insufficient internal storage
        String cache_path = null;
        try
        {
          File cacheDir = m_activity.getExternalCacheDir();
          if ((cacheDir != null) && cacheDir.exists()) cache_path = cacheDir.getAbsolutePath();
        }
        catch (Throwable t)
        {
        }
        // Internal files storage is used when there is no external cache directory or the lookup
        // threw.
        if (cache_path == null) cache_path = m_activity.getFilesDir().getAbsolutePath();

        // initialize Grumpy
        GrumpyNative.NativeInitialize(m_activity.getAssets(), m_activity.getFilesDir().getAbsolutePath(), cache_path, width, height, screen_diagonal, max_safe_area_top_height, max_safe_area_bottom_height);
      }

      // Runs on every surface creation, including the first, so native code can recreate its GL
      // resources.
      GrumpyNative.NativeOnSurfaceCreated();
    }

    public void onDrawFrame(GL10 gl)
    {
      GrumpyNative.NativeDrawFrame();
      ArrayList<Runnable> a = null;
      // The list is copied and cleared under the lock, so producers block only for the copy, and
      // runnables queued while this batch runs wait for the next frame.
      synchronized(GrumpyGLView.this)
      {
        a = (ArrayList<Runnable>)m_userEventQueue.clone();
        m_userEventQueue.clear();
      }
      if (a != null)
      {
        for (int i = 0; i < a.size(); i++)
        {
          // Each runnable's exception is swallowed so one failure does not stop the rest of the
          // batch.
          try { a.get(i).run(); } catch (Throwable t) {}
        }
      }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
      // Forwarded on every size change, including the first one after creation.
      GrumpyNative.NativeOnSurfaceChanged(width, height);
    }
  }

  //--------------------------------------------------------------------------
  // Touch Support
  //--------------------------------------------------------------------------

  @Override
  public boolean onTouchEvent(MotionEvent e0)
  {
    // The framework recycles e0 after onTouchEvent returns, but the runnable reads it later on the
    // GL thread, so a copy is taken and recycled at the end of the runnable.
    final MotionEvent e = MotionEvent.obtain(e0);
    queueEvent(new Runnable()
    {
      public void run()
      {
        // map to native touch phases, other actions are ignored
        int action;
        // Masking removes the pointer index bits, so ACTION_POINTER_DOWN for a second finger stays
        // ACTION_POINTER_DOWN and falls to the default case.
        switch (e.getAction() & MotionEvent.ACTION_MASK)
        {
          case MotionEvent.ACTION_DOWN:           action = 0;   break;
          case MotionEvent.ACTION_MOVE:           action = 1;   break;
          case MotionEvent.ACTION_UP:             action = 2;   break;
          case MotionEvent.ACTION_CANCEL:         action = 3;   break;
          case MotionEvent.ACTION_OUTSIDE:        action = 4;   break;
          default:                                action = -1;  break;
        }
        if (action != -1)
        {
          int c = e.getPointerCount();
          // Each pointer gets its own native call with the shared phase and total count c; two
          // fingers moving produce two calls per MOVE.
          for (int i = 0; i < c; i++) GrumpyNative.NativeOnTouch(action, e.getPointerId(i), c, e.getX(i), e.getY(i), e.getPressure(i));
        }
        e.recycle();
      }
    });

    // Always claims the touch so the view keeps receiving the rest of the gesture.
    return true;
  }

  //--------------------------------------------------------------------------
  // Key Support
  //--------------------------------------------------------------------------

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent e)
  {
    // Native code gets a key-down with the key code and the Unicode char, which is 0 for keys with
    // no character.
    queueEvent(new Runnable() { public void run() { GrumpyNative.NativeOnKey(true, keyCode, e.getUnicodeChar()); }});
    // Only BACK and the gamepad buttons from BUTTON_A through BUTTON_MODE are reported as handled;
    // other keys still reach native code but also go on to default handling.
    return (( keyCode == KeyEvent.KEYCODE_BACK) || ((KeyEvent.KEYCODE_BUTTON_A <= keyCode) && (keyCode <= KeyEvent.KEYCODE_BUTTON_MODE)));
  }

  @Override
  public boolean onKeyUp(final int keyCode, final KeyEvent e)
  {
    queueEvent(new Runnable() { public void run() { GrumpyNative.NativeOnKey(false, keyCode, e.getUnicodeChar()); }});
    // Uses the same handled-key rule as onKeyDown, so up and down are consumed for the same keys.
    return (( keyCode == KeyEvent.KEYCODE_BACK) || ((KeyEvent.KEYCODE_BUTTON_A <= keyCode) && (keyCode <= KeyEvent.KEYCODE_BUTTON_MODE)));
  }

  //--------------------------------------------------------------------------
  // Text Input Support
  //--------------------------------------------------------------------------

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs)
  {
    outAttrs.initialCapsMode  = 0;
    // A selection of -1 tells the IME there is no known cursor position.
    outAttrs.initialSelStart  = -1;
    outAttrs.initialSelEnd    = -1;
    // Describes a password-style text field with no suggestions and a Done action; NO_EXTRACT_UI
    // keeps the IME from showing its fullscreen edit box.
    outAttrs.inputType        = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD | android.text.InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    outAttrs.imeOptions       = android.view.inputmethod.EditorInfo.IME_ACTION_DONE | android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI;

    return onLoadInputConnection();
  }

  protected InputConnection onLoadInputConnection()
  {
    // Subclasses can override this to supply another connection.
    return new TextInputConnection(this);
  }

  // forwards IME text input to native key events
  private class TextInputConnection extends BaseInputConnection
  {
    /**
     * false turns off full editor mode, so BaseInputConnection keeps no editable text buffer.
     */
    public TextInputConnection(GLSurfaceView targetView) { super(targetView, false); }

    /**
     * Always reports empty text, so the IME sees no existing content to correct or extend.
     */
    public ExtractedText getExtractedText(ExtractedTextRequest r, int f) { ExtractedText t = new ExtractedText(); t.text = ""; return t; }

    public boolean performEditorAction (int editorAction)
    {
      return super.performEditorAction(editorAction);
    }

    public boolean commitText(CharSequence text, int newCursorPosition)
    {
      int length = text.length();
      for (int i = 0; i < length; i++)
      {
        final int c = text.charAt(i);
        // Each character goes to native code as a key-up with code -1 and its char value;
        // committing "ab" queues two calls, 'a' then 'b'.
        queueEvent(new Runnable() { public void run() { GrumpyNative.NativeOnKey(false, -1, c); }});
      }
      return false;
    }

    public boolean setComposingText(CharSequence text, int newCursorPosition)
    {
      // Composing text is dropped, so native code sees input only once it is committed.
      return false;
    }

    public boolean deleteSurroundingText(int beforeLength, int afterLength)
    {
      // One backspace down and up pair with char 8 is sent whatever beforeLength is; afterLength
      // never produces native input.
      if (beforeLength > 0)
      {
        queueEvent(new Runnable() { public void run() { GrumpyNative.NativeOnKey(true, KeyEvent.KEYCODE_DEL, 8); GrumpyNative.NativeOnKey(false, KeyEvent.KEYCODE_DEL, 8); }} );
      }
      return super.deleteSurroundingText(beforeLength, afterLength);
    }

    public boolean sendKeyEvent(KeyEvent event)
    {
      return super.sendKeyEvent(event);
    }
  }
}
