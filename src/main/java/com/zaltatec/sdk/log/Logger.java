package com.zaltatec.sdk.log;

import android.util.Log;

/**
 * The SDK's debug log, to logcat.
 */
public final class Logger {

	private Logger() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
