/*
 * Handles the scan-results broadcast for a WifiScanner. When a scan the owner started has
 * finished, it fills a WifiConnection from the scan entry that matches the connected BSSID. It
 * then counts the other entries whose occupied frequency ranges overlap that connection's ranges.
 * Gateway, band, link speed, RSSI, channel width and that count go to TApmNativeHelper.
 */
package com.valneria.apm.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.valneria.apm.jni.TApmNativeHelper;
import com.valneria.apm.util.Logger;

import java.util.List;

class ScanResultReceiver extends BroadcastReceiver {
    final WifiScanner owner;
    ScanResultReceiver(WifiScanner owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!owner.enabled) {
            return;
        }
        if(owner.wifiManager == null){
            return;
        }

        String action = intent.getAction();

        if (!action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            return;
        }

        // WifiScanner.scan() sets scanInProgress. Clearing it here means one post per requested
        // scan, and broadcasts that arrive while it is false are ignored.
        if(!owner.scanInProgress) {
            return;
        }
        owner.scanInProgress = false;

        boolean resultsUpdated = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From M on, false means no fresh results came from a successful scan, so nothing is
            // posted. Older versions lack the extra and are treated as fresh.
            resultsUpdated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
        }

        if (resultsUpdated) {
            try {
                WifiConnection wifiConnection;
                WifiInfo wifiInfo = owner.wifiManager.getConnectionInfo();
                if(wifiInfo == null) {
                    return;
                }
                wifiConnection = new WifiConnection(wifiInfo);
                List<ScanResult> scanResults = owner.wifiManager.getScanResults();
                // Each entry with the connected BSSID is applied. If none matches, the ranges stay
                // empty, interferences stays 0, the band stays GHZ_UNKNOWN (ordinal 0) and the
                // width reports -1.
                for(ScanResult scanResult: scanResults) {
                    if(!scanResult.BSSID.equals(wifiConnection.getBssid())) {
                        continue;
                    }
                    wifiConnection.update(scanResult);
                }
                int interferences = 0;
                for(ScanResult scanResult: scanResults) {
                    if(scanResult.BSSID.equals(wifiConnection.getBssid())) {
                        continue;
                    }
                    if(owner.overlaps(wifiConnection.getOccupiedRanges(),
                            WifiConnection.scanOccupiedRanges(scanResult))) {
                        interferences += 1;
                    }
                }
                Logger.debug("wifi interference " + interferences);
                TApmNativeHelper.postWifiInfo(wifiConnection.getGateway(), wifiConnection.getBand().ordinal(),
                        wifiConnection.getLinkSpeed(), wifiConnection.getRssi(),
                        wifiConnection.getChannelWidth().getMhz(), interferences);
            } catch (Exception e) {

            }
        }
    }
}
