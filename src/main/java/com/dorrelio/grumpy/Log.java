package com.dorrelio.grumpy;

/**
 * Logging for the Grumpy platform code; hands each message on to android.util.Log.
 */
public class Log
{
  public static void d(String tag, String message)
  {
    android.util.Log.d(tag, message);
  }

  public static void v(String tag, String message)
  {
    // Verbose lines go out on every call; this class does no level check of its own.
    android.util.Log.v(tag, message);
  }

  public static void e(String tag, String message)
  {
    android.util.Log.e(tag, message);
  }

  public static void e(String tag, String message, Throwable t)
  {
    android.util.Log.e(tag, message, t);
  }
}
