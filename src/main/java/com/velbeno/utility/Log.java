package com.velbeno.utility;

/**
 * The utility library's log; lines go to logcat.
 */
final class Log {

  private Log() {
  }

  static void d(String tag, String msg) {
    android.util.Log.d(tag, msg);
  }

  static void i(String tag, String msg) {
    android.util.Log.i(tag, msg);
  }

  static void e(String tag, String msg, Throwable tr) {
    android.util.Log.e(tag, msg, tr);
  }
}
