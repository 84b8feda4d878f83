package com.teltatra.sdk.allin.uniqueid.oaid.providers.nubia;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidGetter;
import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidHandle;
import com.teltatra.sdk.allin.uniqueid.utils.OaidServiceBinder;

/**
 * Nubia: calls "getOAID" on the identity content provider cn.nubia.identity; its Bundle holds
 * "code" (0 = success) and "id", or "message".
 */
public class NubiaImpl implements IOaidHandle {

    private static final String VENDOR = "nubia";
    private static final String AUTHORITY = "cn.nubia.identity";
    private static final Uri URI = Uri.parse("content://" + AUTHORITY + "/identity");

    private final Context context;

    public NubiaImpl(Context context) {
        this.context = OaidServiceBinder.appContext(context);
    }

    @Override
    public boolean supported() {
        return OaidServiceBinder.hasProvider(context, AUTHORITY);
    }

    @Override
    public void doHandle(final IOaidGetter getter) {
        if (getter == null) {
            return;
        }
        if (!supported()) {
            getter.onOaidGetFailed(VENDOR + ": identity provider not found");
            return;
        }
        ContentProviderClient client = null;
        try {
            client = context.getContentResolver().acquireUnstableContentProviderClient(URI);
            if (client == null) {
                getter.onOaidGetFailed(VENDOR + ": identity provider not available");
                return;
            }
            Bundle bundle = client.call("getOAID", null, null);
            if (bundle == null) {
                getter.onOaidGetFailed(VENDOR + ": no answer");
            } else if (bundle.getInt("code", -1) == 0) {
                OaidServiceBinder.answer(getter, VENDOR, bundle.getString("id"));
            } else {
                getter.onOaidGetFailed(VENDOR + ": " + bundle.getString("message"));
            }
        } catch (Throwable e) {
            OaidServiceBinder.fail(getter, VENDOR, e);
        } finally {
            if (client != null) {
                client.release();
            }
        }
    }
}
