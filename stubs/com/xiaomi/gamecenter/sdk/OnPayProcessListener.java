// Stand-in for the Xiaomi game-center SDK (com.xiaomi.gamecenter.sdk, not served on Maven
// Central): the billing listener, as XiaomiPlatform calls it.
package com.xiaomi.gamecenter.sdk;

/**
 * Pay result: 0 paid, -18003 failed, -18004 cancelled, -18006 busy, -102 not signed in.
 */
public interface OnPayProcessListener {

    void finishPayProcess(int code);
}
