package com.teltatra.sdk.allin.internaltools.upgrade.handler;

import com.teltatra.sdk.allin.internaltools.upgrade.model.UpgradeMode;

/**
 * The handler of an upgrade mode (UpgradeMode numbers); null for a mode the SDK does not know.
 */
public class UpgradeHandlerFactory {

    public static UpgradeModeHandler create(int mode) {
        UpgradeMode upgradeMode = UpgradeMode.fromMode(mode);
        if (upgradeMode == null) {
            return null;
        }
        switch (upgradeMode) {
            case APK:
                return new ApkUpgradeHandler();
            case MARKET:
                return new MarketUpgradeHandler();
            case BROWSER:
                return new BrowserUpgradeHandler();
            case TAPTAP:
                return new TapTapUpdateHandler();
            default:
                return null;
        }
    }
}
