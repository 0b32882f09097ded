package com.renvinor.log;

/**
 * The library's log: messages go to android.util.Log under the tag "renvinor".
 */
public class Log {
  public static final String TAG = "renvinor";

  public static void debug(String message) {
    android.util.Log.d(TAG, message);
  }

  public static void error(String message) {
    android.util.Log.e(TAG, message);
  }
}
