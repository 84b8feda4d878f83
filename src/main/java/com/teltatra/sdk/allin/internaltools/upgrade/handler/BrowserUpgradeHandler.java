/*
 * Runs the browser upgrade mode: it opens the current release's url through
 * ApkUtil.openExternalBrowser and reports the outcome with the update trace id and the mode
 * number. A successful open marks an optional update as completed in AllinDataManager. A forced
 * update is left open, and a failed open is reported with an error message.
 */
package com.teltatra.sdk.allin.internaltools.upgrade.handler;

import android.text.TextUtils;

import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.wrapper.track.TraceIdManager;
import com.teltatra.sdk.allin.internaltools.ToolsReport;
import com.teltatra.sdk.allin.internaltools.upgrade.ApkUtil;
import com.teltatra.sdk.allin.internaltools.upgrade.UpgradeDelegate;
import com.teltatra.sdk.allin.internaltools.upgrade.model.HttpVersionInfo;
import com.teltatra.sdk.allin.internaltools.upgrade.model.UpgradeMode;

import java.util.HashMap;

/**
 * Upgrade on the release's download page, opened in the user's browser. Supported when the
 * release has a url. An optional update ends once the page is open.
 */
public class BrowserUpgradeHandler extends UpgradeModeHandler {

    @Override
    public UpgradeMode getMode() {
        return UpgradeMode.BROWSER;
    }

    @Override
    public boolean isSupport() {
        return !TextUtils.isEmpty(UpgradeDelegate.getCurrVersionInfo().getUrl());
    }

    @Override
    public void startUpgrade() {
        HttpVersionInfo versionInfo = UpgradeDelegate.getCurrVersionInfo();
        HashMap<String, Object> params = new HashMap<>();
        params.put("traceId", TraceIdManager.getInstance().getUpdateTraceId());
        params.put("type", getMode().getMode());
        // openExternalBrowser returns false when the url is empty, there is no valid last
        // activity, or no app handles the url.
        if (ApkUtil.openExternalBrowser(versionInfo.getUrl())) {
            ToolsReport.report("allin_sdk_update_jump", params);
            if (!versionInfo.isForce()) {
                AllinDataManager.getInstance().setUpgradeCompletedStatus(true);
            }
        } else {
            // The error report carries the same params as the success report plus errorMsg, and
            // the completed status is left unchanged.
            params.put("errorMsg", "no browser for " + versionInfo.getUrl());
            ToolsReport.report("allin_sdk_update_jump_error", params);
        }
    }

    @Override
    public void cancel() {
        // nothing runs in the background
    }
}
