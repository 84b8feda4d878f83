/*
 * Base for one way of upgrading: each subclass names its mode and starts or cancels it, and counts
 * as supported unless it overrides isSupport.
 */
package com.teltatra.sdk.allin.internaltools.upgrade.handler;

import com.teltatra.sdk.allin.internaltools.upgrade.model.UpgradeMode;

public abstract  class UpgradeModeHandler {

    public abstract UpgradeMode getMode();

    public boolean isSupport() {
        return true;
    }

    public abstract void startUpgrade();

    public abstract void cancel();

}
