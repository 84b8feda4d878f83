// Stand-in for the Kwai push SDK's logcat helper (com.kwai.android.common.utils.PushLogcat), not
// served.
package com.kwai.android.common.utils;

import android.util.Log;

public class PushLogcat {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
