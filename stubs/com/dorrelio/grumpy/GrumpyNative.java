package com.dorrelio.grumpy;

import android.content.res.AssetManager;

import java.util.Arrays;

/**
 * Stand-in for the native Grumpy engine, which is not part of this project: each Native... call
 * only logs its arguments under the tag "GrumpyNative".
 */
public class GrumpyNative
{
  private static final String TAG = "GrumpyNative";

  private static void log(String call, Object... args)
  {
    String a = Arrays.deepToString(args);
    android.util.Log.d(TAG, call + "(" + a.substring(1, a.length() - 1) + ")");
  }

  public static void NativeInitialize(AssetManager assets, String filesPath, String cachePath, int width, int height, float screenDiagonal, int safeAreaTop, int safeAreaBottom)
  {
    log("NativeInitialize", assets != null ? "assets" : null, filesPath, cachePath, width, height, screenDiagonal, safeAreaTop, safeAreaBottom);
  }

  public static void NativeOnSurfaceCreated() { log("NativeOnSurfaceCreated"); }

  public static void NativeOnSurfaceChanged(int width, int height) { log("NativeOnSurfaceChanged", width, height); }

  public static void NativeDrawFrame() { log("NativeDrawFrame"); }

  public static void NativeOnTouch(int phase, int pointerId, int pointerCount, float x, float y, float pressure) { log("NativeOnTouch", phase, pointerId, pointerCount, x, y, pressure); }

  public static void NativeOnKey(boolean down, int keyCode, int unicodeChar) { log("NativeOnKey", down, keyCode, unicodeChar); }

  public static void NativeOnUserEvent(String name, String data) { log("NativeOnUserEvent", name, data); }

  public static void NativeOnHttpDataReceived(String tag, byte[] data) { log("NativeOnHttpDataReceived", tag, new String(data)); }

  public static void NativeOnHttpRequestCompleted(String tag, int responseCode, String contentType) { log("NativeOnHttpRequestCompleted", tag, responseCode, contentType); }

  public static void NativeOnHttpRequestError(String tag) { log("NativeOnHttpRequestError", tag); }
}
