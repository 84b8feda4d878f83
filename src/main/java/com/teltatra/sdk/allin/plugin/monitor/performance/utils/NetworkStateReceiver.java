/*
 * Handles the connectivity-change broadcast: each real change refreshes the signal level through
 * PerformanceManager, then sends one network-info report built from the config's network type, the
 * broadcast's no-connectivity extra and the current scene.
 */
package com.teltatra.sdk.allin.plugin.monitor.performance.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.plugin.monitor.performance.PerformanceManager;
import com.teltatra.sdk.allin.plugin.monitor.performance.PerformanceReport;

import java.util.HashMap;
import java.util.Map;

/**
 * Network changes: refreshes the signal level and reports the new network
 * (allin_sdk_network_info). The state already current when the receiver is registered is not
 * reported.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        if (isInitialStickyBroadcast()) {
            return;
        }
        PerformanceManager manager = PerformanceManager.get();
        manager.updateSignalLevel();

        Map<String, Object> params = new HashMap<>();
        // String.valueOf turns a missing network type into the text "null".
        params.put("allinNetworkType", String.valueOf(manager.getConfig().getParam("getNetworkType")));
        params.put("allinNoConnectivity", intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        // The local DNS is read and reported only after privacy consent; without it the allinIdns
        // key is absent, not empty.
        if (manager.isPrivacyAgree()) {
            Object dns = manager.getConfig().getParam("getLocalDNS");
            params.put("allinIdns", dns == null ? "" : String.valueOf(dns));
        }
        params.put(PerformanceManager.KEY_SCENE, manager.getSceneName());
        Flog.d(TAG, "network changed: " + params);
        PerformanceReport.report(PerformanceReport.ALLIN_SDK_NETWORK_INFO, params);
    }
}
