// Stand-in for OpenIDSDK of the maker's device-fingerprint SDK (com.kwai.opensdk.secdfp, not
// published), which reads the OAID of OPPO / OnePlus phones from the HeyTap (OPlus) OpenID
// service. Only the members OppoImpl calls: it reports whether that service is on the device and
// asks it for the OAID over its binder (getSerID(package, signature SHA-1, "OUID")), as the other
// vendors' providers ask theirs.
package com.kwai.opensdk.secdfp.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;

import com.kwai.opensdk.secdfp.bean.OpenIDInfo;
import com.teltatra.sdk.allin.uniqueid.utils.OaidServiceBinder;

import java.security.MessageDigest;

public final class OpenIDSDK {

    // package, service, binder interface
    private static final String[][] SERVICES = {
            {"com.heytap.openid", "com.heytap.openid.IdentifyService", "com.heytap.openid.IOpenID"},
            {"com.coloros.mcs", "com.oplus.stdid.IdentifyService", "com.oplus.stdid.IStdID"},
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

    /**
     * The OAID the first OpenID service on the device gives; null when none is there or it gives none.
     */
    public static OpenIDInfo getIds(Context context, int type) {
        for (String[] service : SERVICES) {
            Intent intent = new Intent().setClassName(service[0], service[1]);
            if (OaidServiceBinder.hasService(context, intent)) {
                try {
                    String oaid = OaidServiceBinder.bindAndCall(context, intent, binder -> OaidServiceBinder.transactString(
                            binder, service[2], IBinder.FIRST_CALL_TRANSACTION, context.getPackageName(), signature(context), "OUID"));
                    return TextUtils.isEmpty(oaid) ? null : new OpenIDInfo(oaid);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** SHA-1 of the app's signing certificate in hex, "" when it has none. */
    private static String signature(Context context) throws Exception {
        android.content.pm.Signature[] signatures = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        StringBuilder hex = new StringBuilder();
        if (signatures != null && signatures.length > 0) {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray())) {
                hex.append(String.format("%02x", b));
            }
        }
        return hex.toString();
    }
}
