package com.teltatra.sdk.allin.push.kwai.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

/**
 * Shares the push data (PushInitData as JSON) between the app's processes: authority
 * "&lt;package&gt;.allin.push", path "data", one column "data". insert and update replace the
 * record, query answers one row (none while nothing is stored), delete forgets it. The record is
 * kept on disk, so it outlives the process.
 */
public class PushDataProvider extends ContentProvider {

    private static final String TAG = "PushDataProvider";
    private static final String PATH_DATA = "data";
    private static final String COLUMN_DATA = "data";
    private static final String SP_NAME = "allin_push_data";
    private static final int CODE_DATA = 1;

    private UriMatcher mUriMatcher;

    private static String getAuthority(Context context) {
        return context.getPackageName() + ".allin.push";
    }

    @Override
    public boolean onCreate() {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(getAuthority(getContext()), PATH_DATA, CODE_DATA);
        return true;
    }

    private SharedPreferences getStore() {
        return getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    private boolean isDataUri(Uri uri) {
        if (mUriMatcher.match(uri) == CODE_DATA) {
            return true;
        }
        Flog.e(TAG, "unknown uri: " + uri);
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!isDataUri(uri)) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_DATA});
        String data = getStore().getString(COLUMN_DATA, null);
        if (data != null) {
            cursor.addRow(new Object[]{data});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return mUriMatcher.match(uri) == CODE_DATA
                ? "vnd.android.cursor.item/vnd." + getAuthority(getContext()) + "." + PATH_DATA : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!isDataUri(uri) || !store(values)) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!isDataUri(uri) || !getStore().contains(COLUMN_DATA)) {
            return 0;
        }
        getStore().edit().remove(COLUMN_DATA).commit();
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!isDataUri(uri) || !store(values)) {
            return 0;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    /**
     * Keeps the "data" value; values without it are refused.
     */
    private boolean store(ContentValues values) {
        if (values == null || !values.containsKey(COLUMN_DATA)) {
            Flog.e(TAG, "no \"data\" value to store");
            return false;
        }
        // commit, not apply: a reader in another process must see the record once insert returns.
        return getStore().edit().putString(COLUMN_DATA, values.getAsString(COLUMN_DATA)).commit();
    }
}
