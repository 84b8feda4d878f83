package com.xiaomi.gamesdk.listener;

/**
 * Told when the device's thermal level changes. Called on the SDK's "GameHelperThread".
 */
public interface ThermalChangedListener extends BoosterListener {

    void onChanged(int level);
}
