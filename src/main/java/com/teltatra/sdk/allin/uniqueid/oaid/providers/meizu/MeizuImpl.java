package com.teltatra.sdk.allin.uniqueid.oaid.providers.meizu;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidGetter;
import com.teltatra.sdk.allin.uniqueid.oaid.inlet.IOaidHandle;
import com.teltatra.sdk.allin.uniqueid.utils.OaidServiceBinder;

/**
 * Meizu (Flyme): the open id content provider com.meizu.flyme.openidsdk, asked for "oaid" and
 * read from its "value" column.
 */
public class MeizuImpl implements IOaidHandle {

    private static final String VENDOR = "meizu";
    private static final String AUTHORITY = "com.meizu.flyme.openidsdk";
    private static final Uri URI = Uri.parse("content://" + AUTHORITY + "/");

    private final Context context;

    public MeizuImpl(Context context) {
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
            getter.onOaidGetFailed(VENDOR + ": open id provider not found");
            return;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(URI, null, null, new String[]{"oaid"}, null);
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
