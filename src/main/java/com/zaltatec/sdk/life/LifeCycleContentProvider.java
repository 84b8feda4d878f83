package com.zaltatec.sdk.life;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The activity stack of all the app's processes, kept in the process that hosts this provider
 * (declared in the manifest; its authority is read at run time). Paths under its authority:
 * <ul>
 * <li>item: one row per live activity (hashcode, pid, name, status), oldest created first, so the
 * last row is the top of the stack. Inserting an event updates the activity's row in place; a
 * DESTROY event removes it. delete removes the row whose hashcode is selectionArgs[0].</li>
 * <li>first: one row, column 0 is 1 once any activity was created, else 0.</li>
 * <li>lbmain: one row with the last status of the SDK's own activities: column 0 NextChapter,
 * 1 Prompt, 2 Assist (0 when never seen).</li>
 * </ul>
 */
public class LifeCycleContentProvider extends ContentProvider {

    private static final String[] ITEM_COLUMNS = {"hashcode", "pid", "name", "status"};
    private static final String[] FIRST_COLUMNS = {"first"};
    private static final String[] LBMAIN_COLUMNS = {"nextchapter", "prompt", "assist"};

    private static final String NEXT_CHAPTER = "com.zaltatec.open.NextChapter";
    private static final String PROMPT = "com.zaltatec.open.PromptActivity";
    private static final String NEW_PROMPT = "com.zaltatec.open.NewPromptActivity";
    private static final String ASSIST = "com.zaltatec.open.AssistActivity";

    private final Map<Integer, ActivityRecord> mRecords = new LinkedHashMap<>();
    private boolean mFirstCreated;
    private final int[] mLBMainStatus = new int[3];

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String module = uri.getLastPathSegment();
        synchronized (mRecords) {
            if (LifeCycleHelper.MODULE_ITEM.equals(module)) {
                MatrixCursor cursor = new MatrixCursor(ITEM_COLUMNS, mRecords.size());
                for (ActivityRecord record : mRecords.values()) {
                    cursor.addRow(new Object[] {record.hashCode, record.pid, record.name, record.status});
                }
                return cursor;
            } else if (LifeCycleHelper.MODULE_FIRST.equals(module)) {
                MatrixCursor cursor = new MatrixCursor(FIRST_COLUMNS, 1);
                cursor.addRow(new Object[] {mFirstCreated ? 1 : 0});
                return cursor;
            } else if (LifeCycleHelper.MODULE_LBMAIN.equals(module)) {
                MatrixCursor cursor = new MatrixCursor(LBMAIN_COLUMNS, 1);
                cursor.addRow(new Object[] {mLBMainStatus[0], mLBMainStatus[1], mLBMainStatus[2]});
                return cursor;
            }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!LifeCycleHelper.MODULE_ITEM.equals(uri.getLastPathSegment()) || values == null
                || values.getAsInteger("hashcode") == null || values.getAsInteger("status") == null) {
            return null;
        }
        ActivityRecord event = new ActivityRecord(values.getAsInteger("hashcode"),
                values.getAsInteger("pid") == null ? 0 : values.getAsInteger("pid"),
                values.getAsString("name"), values.getAsInteger("status"));
        synchronized (mRecords) {
            if (event.status == LifeCycleHelper.DESTROY) {
                mRecords.remove(event.hashCode);
            } else {
                ActivityRecord record = mRecords.get(event.hashCode);
                if (record == null) {
                    mRecords.put(event.hashCode, event);
                } else {
                    record.pid = event.pid;
                    record.name = event.name;
                    record.status = event.status;
                }
            }
            if (event.status == LifeCycleHelper.CREATE) {
                mFirstCreated = true;
            }
            updateLBMain(event);
        }
        return Uri.withAppendedPath(uri, String.valueOf(event.hashCode));
    }

    private void updateLBMain(ActivityRecord event) {
        String name = event.name;
        if (name == null) {
            return;
        }
        if (name.contains(NEXT_CHAPTER)) {
            mLBMainStatus[0] = event.status;
        } else if (name.contains(PROMPT) || name.contains(NEW_PROMPT)) {
            mLBMainStatus[1] = event.status;
        } else if (name.contains(ASSIST)) {
            mLBMainStatus[2] = event.status;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!LifeCycleHelper.MODULE_ITEM.equals(uri.getLastPathSegment()) || selectionArgs == null
                || selectionArgs.length == 0) {
            return 0;
        }
        String hashCode = selectionArgs[0];
        int count = 0;
        synchronized (mRecords) {
            Iterator<ActivityRecord> iterator = mRecords.values().iterator();
            while (iterator.hasNext()) {
                if (String.valueOf(iterator.next().hashCode).equals(hashCode)) {
                    iterator.remove();
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        String module = uri.getLastPathSegment();
        return LifeCycleHelper.MODULE_ITEM.equals(module)
                ? "vnd.android.cursor.dir/vnd.zaltatec.lifecycle." + module
                : "vnd.android.cursor.item/vnd.zaltatec.lifecycle." + module;
    }
}
