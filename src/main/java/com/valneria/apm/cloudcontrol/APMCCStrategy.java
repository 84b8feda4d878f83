package com.valneria.apm.cloudcontrol;

import com.valneria.apm.template.CCStrategyTemplate;

/**
 * The APM engine's cloud-control settings.
 */
public class APMCCStrategy extends CCStrategyTemplate {

    private final int mWifiScanInterval;

    /**
     * @param wifiScanInterval least seconds between two Wi-Fi scans; 0 turns scanning off
     */
    public APMCCStrategy(int wifiScanInterval) {
        mWifiScanInterval = Math.max(wifiScanInterval, 0);
    }

    public int getWifiScanInterval() {
        return mWifiScanInterval;
    }
}
