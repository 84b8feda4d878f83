/*
 * Vivo provider: queries a content provider for the id. supported accepts either a system property
 * flag or the provider's presence, but readOaid needs the provider itself.
 */
package com.teltatra.sdk.allin.uniqueid.oaid.providers.vivo;

import android.content.Context;
import android.net.Uri;

import com.teltatra.sdk.allin.uniqueid.oaid.inlet.OaidRomChecker;
import com.teltatra.sdk.allin.uniqueid.utils.OaidServiceBinder;
import com.teltatra.sdk.allin.uniqueid.utils.VendorOaidHandle;

/**
 * Vivo: the id content provider com.vivo.vms.IdProvider (column "value" of IdentifierId/OAID),
 * present when the system property persist.sys.identifierid.supported is "1".
 */
public class VivoImpl extends VendorOaidHandle {

    private static final String AUTHORITY = "com.vivo.vms.IdProvider";
    private static final Uri OAID_URI = Uri.parse("content://" + AUTHORITY + "/IdentifierId/OAID");

    public VivoImpl(Context context) {
        super(context, "vivo");
    }

    @Override
    public boolean supported() {
        // The property must be exactly "1"; otherwise the provider is looked up.
        return "1".equals(OaidRomChecker.sysProperty("persist.sys.identifierid.supported"))
                || OaidServiceBinder.hasProvider(context, AUTHORITY);
    }

    @Override
    protected String readOaid() {
        // The property alone does not help here: with no provider, supported can be true and this
        // still throws.
        if (!OaidServiceBinder.hasProvider(context, AUTHORITY)) {
            throw new IllegalStateException("id provider not found");
        }
        // The OAID path is queried with no selection arguments.
        return OaidServiceBinder.queryValue(context, OAID_URI, null);
    }
}
