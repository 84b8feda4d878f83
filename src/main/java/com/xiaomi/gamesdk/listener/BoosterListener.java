package com.xiaomi.gamesdk.listener;

/**
 * Marks a listener of booster events; each event has its own sub-interface.
 */
public interface BoosterListener {
}
