package com.teltatra.sdk.allin.uniqueid.oaid.providers.vivo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidGetter;
import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidHandle;
import com.teltatra.sdk.allin.uniqueid.oaid.inlet.OaidRomChecker;
import com.teltatra.sdk.allin.uniqueid.utils.OaidServiceBinder;

/**
 * Vivo: the id content provider com.vivo.vms.IdProvider (column "value" of IdentifierId/OAID),
 * present when the system property persist.sys.identifierid.supported is "1".
 */
public class VivoImpl implements IOaidHandle {

    private static final String VENDOR = "vivo";
    private static final String AUTHORITY = "com.vivo.vms.IdProvider";
    private static final Uri OAID_URI = Uri.parse("content://" + AUTHORITY + "/IdentifierId/OAID");

    private final Context context;

    public VivoImpl(Context context) {
        this.context = OaidServiceBinder.appContext(context);
    }

    @Override
    public boolean supported() {
        return "1".equals(OaidRomChecker.sysProperty("persist.sys.identifierid.supported"))
                || OaidServiceBinder.hasProvider(context, AUTHORITY);
    }

    @Override
    public void doHandle(final IOaidGetter getter) {
        if (getter == null) {
            return;
        }
        if (!OaidServiceBinder.hasProvider(context, AUTHORITY)) {
            getter.onOaidGetFailed(VENDOR + ": id provider not found");
            return;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(OAID_URI, null, null, null, null);
            String oaid = null;
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("value");
                oaid = index >= 0 ? cursor.getString(index) : null;
            }
            OaidServiceBinder.answer(getter, VENDOR, oaid);
        } catch (Throwable e) {
            OaidServiceBinder.fail(getter, VENDOR, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
