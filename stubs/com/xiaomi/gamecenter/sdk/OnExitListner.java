// Stand-in for the Xiaomi game-center SDK (com.xiaomi.gamecenter.sdk, not served on Maven
// Central): the exit listener (the SDK spells it so), as XiaomiPlatform calls it.
package com.xiaomi.gamecenter.sdk;

/**
 * Exit result: 10001 the player exits, -1 the player stays.
 */
public interface OnExitListner {

    void onExit(int code);
}
