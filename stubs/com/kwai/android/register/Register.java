// Stand-in for the Kwai push SDK's vendor-channel base class (com.kwai.android.register.Register),
// not served. KwaiPush.initialize creates the bundled registers and calls register();
// KwaiPush.refreshToken calls refreshToken(false) on them.
package com.kwai.android.register;

import android.content.Context;

/**
 * One vendor push channel: registers with the vendor's push client and hands the vendor token to
 * TokenManager.
 */
public abstract class Register {

    private final Context context;

    public Register(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Starts registration with the vendor; false when the channel cannot be used.
     */
    public abstract boolean register();

    /**
     * Uploads the vendor token; ignoreRestrict uploads it even when unchanged.
     */
    public abstract void refreshToken(boolean ignoreRestrict);

    public abstract String sdkVersion();
}
