package com.velbeno.utility.persistent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The utility library's stored settings.
 */
public final class Preferences {

  private Preferences() {
  }

  /**
   * The private SharedPreferences file of that name. A null context throws NullPointerException.
   */
  public static SharedPreferences obtain(Context context, String name) {
    return context.getSharedPreferences(name, Context.MODE_PRIVATE);
  }
}
