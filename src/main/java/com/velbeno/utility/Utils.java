package com.velbeno.utility;

import android.os.Handler;
import android.os.Looper;

/**
 * Small helpers of the utility library.
 */
public final class Utils {

  private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

  private Utils() {
  }

  /**
   * Runs at once when called on the main thread, else posts to it.
   */
  public static void runOnUiThread(Runnable runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      runnable.run();
    } else {
      UI_HANDLER.post(runnable);
    }
  }
}
