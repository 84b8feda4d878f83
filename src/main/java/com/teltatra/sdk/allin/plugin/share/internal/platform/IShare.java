package com.teltatra.sdk.allin.plugin.share.internal.platform;

import android.content.Context;

import com.teltatra.sdk.allin.plugin.share.internal.info.ShareInfo;

import java.util.Map;

/**
 * One share platform. share reports its result through ShareManager.onResult.
 */
public interface IShare {

    void share(Context context, ShareInfo shareInfo, Map<String, Object> params);

    boolean isSupportPlatform(Context context, Map<String, Object> params);

    /**
     * ShareConstants.SharePlatform type of this platform.
     */
    int getPlatformType();

    /**
     * A platform-specific operation by name; null when there is none.
     */
    Object invoke(String name, Object... args);
}
