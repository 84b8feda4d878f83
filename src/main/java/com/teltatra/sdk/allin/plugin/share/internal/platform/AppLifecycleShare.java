package com.teltatra.sdk.allin.plugin.share.internal.platform;

import android.content.Context;

import java.util.Map;

/**
 * A share platform that also follows the app's start (attachBaseContext, onAppCreate) and the
 * plugin's init, where it registers with its SDK.
 */
public interface AppLifecycleShare extends IShare {

    void attachBaseContext(Context base, Map<String, Object> params);

    void onAppCreate(Context context, Map<String, Object> params);

    void init(Context context);
}
