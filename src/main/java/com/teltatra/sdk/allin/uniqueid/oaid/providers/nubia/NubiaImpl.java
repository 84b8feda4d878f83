/*
 * Nubia provider. It calls a method on a content provider instead of querying rows, and turns
 * every non-success answer into an exception for VendorOaidHandle.
 */
package com.teltatra.sdk.allin.uniqueid.oaid.providers.nubia;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.teltatra.sdk.allin.uniqueid.utils.OaidServiceBinder;
import com.teltatra.sdk.allin.uniqueid.utils.VendorOaidHandle;

/**
 * Nubia: calls "getOAID" on the identity content provider cn.nubia.identity; its Bundle holds
 * "code" (0 = success) and "id", or "message".
 */
public class NubiaImpl extends VendorOaidHandle {

    private static final String AUTHORITY = "cn.nubia.identity";
    private static final Uri URI = Uri.parse("content://" + AUTHORITY + "/identity");

    public NubiaImpl(Context context) {
        super(context, "nubia");
    }

    @Override
    public boolean supported() {
        return OaidServiceBinder.hasProvider(context, AUTHORITY);
    }

    @Override
    protected String readOaid() throws Exception {
        if (!supported()) {
            throw new IllegalStateException("identity provider not found");
        }
        // An unstable client means a crash in the provider's process does not take this app down
        // with it.
        ContentProviderClient client = context.getContentResolver().acquireUnstableContentProviderClient(URI);
        if (client == null) {
            throw new IllegalStateException("identity provider not available");
        }
        try {
            // The call has no argument and no extras.
            Bundle bundle = client.call("getOAID", null, null);
            if (bundle == null) {
                throw new IllegalStateException("no answer");
            }
            // A missing "code" reads as -1 and counts as failure.
            if (bundle.getInt("code", -1) != 0) {
                // The provider's own message, "null" when it gives none.
                throw new IllegalStateException(String.valueOf(bundle.getString("message")));
            }
            // Null when the Bundle has no "id".
            return bundle.getString("id");
        } finally {
            // Released on every path once acquired, including when one of the throws above fires.
            client.release();
        }
    }
}
