package com.velbeno.experiment;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * How the SDK opens its SharedPreferences files, for apps with their own storage.
 */
public interface ObtainSharedPreferenceListener {

    SharedPreferences obtain(Context context, String name, int mode);
}
