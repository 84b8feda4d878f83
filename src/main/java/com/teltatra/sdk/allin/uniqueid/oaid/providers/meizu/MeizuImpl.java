/*
 * Meizu provider: reads the id from a content provider instead of binding a service. supported and
 * readOaid both test that the provider exists.
 */
package com.teltatra.sdk.allin.uniqueid.oaid.providers.meizu;

import android.content.Context;
import android.net.Uri;

import com.teltatra.sdk.allin.uniqueid.utils.OaidServiceBinder;
import com.teltatra.sdk.allin.uniqueid.utils.VendorOaidHandle;

/**
 * Meizu (Flyme): the open id content provider com.meizu.flyme.openidsdk, asked for "oaid" and
 * read from its "value" column.
 */
public class MeizuImpl extends VendorOaidHandle {

    private static final String AUTHORITY = "com.meizu.flyme.openidsdk";
    private static final Uri URI = Uri.parse("content://" + AUTHORITY + "/");

    public MeizuImpl(Context context) {
        super(context, "meizu");
    }

    @Override
    public boolean supported() {
        return OaidServiceBinder.hasProvider(context, AUTHORITY);
    }

    @Override
    protected String readOaid() {
        // Re-checked here so that a missing provider becomes an exception rather than a query
        // against nothing.
        if (!supported()) {
            throw new IllegalStateException("open id provider not found");
        }
        // {"oaid"} is passed to queryValue as the selection arguments.
        return OaidServiceBinder.queryValue(context, URI, new String[]{"oaid"});
    }
}
