package com.teltatra.sdk.allin.internaltools.upgrade.handler;

import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.internaltools.upgrade.download.DefaultApkUpgradeListener;
import com.teltatra.sdk.allin.internaltools.upgrade.download.UpdateManager;
import com.teltatra.sdk.allin.internaltools.upgrade.download.VersionInfo;
import com.teltatra.sdk.allin.internaltools.upgrade.model.UpgradeMode;

/**
 * Upgrade by downloading the APK inside the app. Where the build may not install APKs itself
 * (overseas, except the "thirdchannel" channel) it sends the player to Google Play instead; an
 * optional update ends there.
 */
public class ApkUpgradeHandler extends UpgradeModeHandler {

    @Override
    public UpgradeMode getMode() {
        return UpgradeMode.APK;
    }

    @Override
    public void startUpgrade() {
        UpdateManager manager = UpdateManager.getInstance();
        DefaultApkUpgradeListener listener = manager.getAllinApkUpgradeListener();
        VersionInfo info = manager.getVersionInfo();
        if (manager.getCanDownloadApk()) {
            listener.gotoDownloadApk(info);
        } else {
            listener.gotoMarket(info);
            if (info == null || !info.isForce()) {
                AllinDataManager.getInstance().setUpgradeCompletedStatus(true);
            }
        }
    }

    @Override
    public void cancel() {
        UpdateManager.getInstance().getAllinApkUpgradeListener().cancelDownloadApk();
    }
}
