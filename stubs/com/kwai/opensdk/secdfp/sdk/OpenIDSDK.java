// Stand-in for OpenIDSDK of the maker's device-fingerprint SDK (com.kwai.opensdk.secdfp, not
// published), which reads the OAID of OPPO / OnePlus phones from the HeyTap (OPlus) OpenID
// service. Only the members OppoImpl calls: it reports whether that service is on the device and,
// not speaking its private protocol, returns no ids (OppoImpl then reports the failure).
package com.kwai.opensdk.secdfp.sdk;

import android.content.Context;
import android.content.Intent;

import com.kwai.opensdk.secdfp.bean.OpenIDInfo;

public final class OpenIDSDK {

    private static final String[][] SERVICES = {
            {"com.heytap.openid", "com.heytap.openid.IdentifyService"},
            {"com.coloros.mcs", "com.oplus.stdid.IdentifyService"},
    };

    private static Context sContext;

    private OpenIDSDK() {
    }

    public static void init(Context context) {
        sContext = context == null ? null : context.getApplicationContext();
    }

    public static boolean isSupported() {
        if (sContext == null) {
            return false;
        }
        for (String[] service : SERVICES) {
            Intent intent = new Intent();
            intent.setClassName(service[0], service[1]);
            try {
                if (sContext.getPackageManager().resolveService(intent, 0) != null) {
                    return true;
                }
            } catch (Throwable ignored) {
                // not present
            }
        }
        return false;
    }

    public static OpenIDInfo getIds(Context context, int type) {
        return null;
    }
}
