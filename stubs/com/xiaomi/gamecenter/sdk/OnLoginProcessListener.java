// Stand-in for the Xiaomi game-center SDK (com.xiaomi.gamecenter.sdk, not served on Maven
// Central): the sign-in listener, as XiaomiPlatform calls it.
package com.xiaomi.gamecenter.sdk;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

/**
 * Sign-in result: 0 signed in (with the account), -12 cancelled, -102 failed, -18006 busy.
 */
public interface OnLoginProcessListener {

    void finishLoginProcess(int code, MiAccountInfo miAccountInfo);
}
