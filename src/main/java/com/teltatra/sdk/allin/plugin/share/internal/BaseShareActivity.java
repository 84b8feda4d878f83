package com.teltatra.sdk.allin.plugin.share.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.plugin.share.internal.info.ShareInfo;

import java.io.Serializable;

/**
 * Base of the translucent activities that hand a share to another app (QQ, Weibo). Reads the
 * extras platform_type, app_name and share_info, lets the subclass set up its SDK, then shares —
 * only on a fresh launch: an activity recreated after the other app returns just collects the
 * result.
 */
public abstract class BaseShareActivity extends Activity {

    private static final String TAG = "BaseShareActivity";

    protected int platform;

    protected String appName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        platform = intent.getIntExtra("platform_type", ShareConstants.SharePlatform.UNKNOWN.getType());
        appName = intent.getStringExtra("app_name");
        ShareInfo shareInfo = null;
        Serializable extra = intent.getSerializableExtra("share_info");
        if (extra instanceof ShareInfo) {
            shareInfo = (ShareInfo) extra;
        }
        Flog.d(TAG, getClass().getSimpleName() + " platform: " + platform + ", shareInfo: " + shareInfo);
        onCreateAPI(savedInstanceState);
        if (savedInstanceState == null) {
            onShare(shareInfo);
        }
    }

    protected abstract void onCreateAPI(Bundle savedInstanceState);

    protected abstract void onShare(ShareInfo shareInfo);
}
