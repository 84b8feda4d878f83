// Stand-in for vivo's system id service, the content provider com.vivo.vms.IdProvider of vivo
// phones (not served). It answers IdentifierId/OAID with this device's OAID: a random id made on
// the first query and kept, as the phone keeps its own. A test registers it where a vivo phone
// would have it.
package com.vivo.vms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;
import java.util.UUID;

public class IdProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    /** content://com.vivo.vms.IdProvider/IdentifierId/OAID: one row, column "value". */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() != 2 || !"IdentifierId".equals(path.get(0)) || !"OAID".equals(path.get(1))) {
            return null;
        }
        SharedPreferences store = getContext().getSharedPreferences("vivo_id_provider", Context.MODE_PRIVATE);
        String oaid = store.getString("oaid", null);
        if (oaid == null) {
            oaid = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString("oaid", oaid).apply();
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        cursor.addRow(new Object[]{oaid});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
