package com.velbeno.utility;

import android.os.Build;
import android.text.TextUtils;

import com.velbeno.utility.reflect.JavaCalls;

/**
 * Which vendor system the device runs.
 */
public final class RomUtils {

  private static final String KEY_EMUI_VERSION = "ro.build.version.emui";

  private static volatile Boolean sIsEmui;

  private RomUtils() {
  }

  /**
   * True on Huawei's EMUI: the system property ro.build.version.emui is set, or the maker is
   * Huawei. Read once per process.
   */
  public static boolean isEmui() {
    Boolean isEmui = sIsEmui;
    if (isEmui == null) {
      String version = JavaCalls.callStaticMethod("android.os.SystemProperties", "get",
          KEY_EMUI_VERSION, "");
      isEmui = !TextUtils.isEmpty(version) || "huawei".equalsIgnoreCase(Build.MANUFACTURER);
      sIsEmui = isEmui;
    }
    return isEmui;
  }
}
