package com.teltatra.sdk.allin.internaltools.upgrade.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.wrapper.track.TraceIdManager;
import com.teltatra.sdk.allin.internaltools.KwaiUtil;
import com.teltatra.sdk.allin.internaltools.ToolsReport;
import com.teltatra.sdk.allin.internaltools.upgrade.UpgradeDelegate;
import com.teltatra.sdk.allin.internaltools.upgrade.model.HttpVersionInfo;
import com.teltatra.sdk.allin.internaltools.upgrade.model.UpgradeMode;

import java.util.HashMap;

/**
 * Upgrade in the app store of the build's channel (market://details?id=&lt;package&gt;), or in any
 * store app when the channel has none of its own; the release's url, when given, is opened in the
 * browser if no store app is there. Supported only when the device can open one of them. An
 * optional update ends once the store is open.
 */
public class MarketUpgradeHandler extends UpgradeModeHandler {

    private static final String TAG = "MarketUpgradeHandler";

    @Override
    public UpgradeMode getMode() {
        return UpgradeMode.MARKET;
    }

    @Override
    public boolean isSupport() {
        Context context = AllinBaseManager.getInstance().getContext();
        // Without a context nothing can be resolved, so the mode is unsupported.
        return context != null && (canOpen(context, storeIntent()) || canOpen(context, browserIntent()));
    }

    @Override
    public void startUpgrade() {
        HttpVersionInfo versionInfo = UpgradeDelegate.getCurrVersionInfo();
        Activity activity = KwaiUtil.getMainActivity();
        // The main activity is preferred; the application context needs FLAG_ACTIVITY_NEW_TASK,
        // which is added below.
        Context context = activity != null ? activity : AllinBaseManager.getInstance().getContext();
        Intent intent = storeIntent();
        // The url intent is used when there is no context or no app handles the store intent; it
        // is null when the release has no url.
        if (context == null || !canOpen(context, intent)) {
            intent = browserIntent();
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("traceId", TraceIdManager.getInstance().getUpdateTraceId());
        params.put("type", getMode().getMode());
        try {
            // Thrown inside the try, so a missing target is logged and reported the same way as a
            // failed start.
            if (context == null || intent == null) {
                throw new IllegalStateException("no store and no download page");
            }
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            ToolsReport.report("allin_sdk_update_jump", params);
            // Also reached after the url fallback, and the report still carries the market mode.
            if (!versionInfo.isForce()) {
                AllinDataManager.getInstance().setUpgradeCompletedStatus(true);
            }
        } catch (Exception e) {
            Flog.e(TAG, "open store failed: " + e.getMessage());
            params.put("errorMsg", e.getMessage());
            ToolsReport.report("allin_sdk_update_jump_error", params);
        }
    }

    @Override
    public void cancel() {
        // nothing runs in the background
    }

    /**
     * The store page of the app, in the channel's own store app when it has one.
     */
    private static Intent storeIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AllinSystemUtils.getPackageName()));
        String store = storePackage(AllinDataManager.getInstance().getChannel());
        Context context = AllinBaseManager.getInstance().getContext();
        // The package is tested on a copy, so when the channel's store app is absent the returned
        // intent stays open to any app that handles market links.
        if (!TextUtils.isEmpty(store) && context != null && canOpen(context, new Intent(intent).setPackage(store))) {
            intent.setPackage(store);
        }
        return intent;
    }

    private static Intent browserIntent() {
        String url = UpgradeDelegate.getCurrVersionInfo().getUrl();
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static String storePackage(String channel) {
        if (channel == null) {
            return null;
        }
        // Channel names are matched in lower case; a null or unknown channel gives null and leaves
        // the store intent unpinned.
        switch (channel.toLowerCase()) {
            case "huawei":
                return "com.huawei.appmarket";
            case "vivo":
                return "com.bbk.appstore";
            case "oppo":
            case "ksoppo":
                return "com.heytap.market";
            case "honor":
                return "com.hihonor.appmarket";
            case "xiaomi":
                return "com.xiaomi.market";
            case "ysdk":
                return "com.tencent.android.qqdownloader";
            case "google":
                return "com.android.vending";
            default:
                return null;
        }
    }

    private static boolean canOpen(Context context, Intent intent) {
        // resolveActivity returns null when no installed activity matches, so both a null intent
        // and a missing app give false.
        return intent != null && intent.resolveActivity(context.getPackageManager()) != null;
    }
}
