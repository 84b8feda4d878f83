/*
 * Records each activity lifecycle event of the app as a row in the LifeCycleContentProvider and
 * answers "which activity is on top or in the foreground" by reading those rows back. getInstance
 * builds the singleton, whose constructor sets the static mInit flag and the content URIs. The
 * static query methods read that shared flag and URIs, so getInstance must run first or they fall
 * back. registerLifeCycle then hooks Application callbacks that write each event through
 * setActivityStatus. While mInit is false, most queries are answered by BaseUtil instead of the
 * provider.
 */
package com.zaltatec.sdk.life;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.zaltatec.sdk.LBSdkHelper;
import com.zaltatec.sdk.base.BaseUtil;
import com.zaltatec.sdk.base.ConfigUtil;
import com.zaltatec.sdk.exception.SdkException;
import com.zaltatec.sdk.log.LogUtil;

import java.io.File;

public class LifeCycleHelper {
    private static final String TAG = "LifeCycle";
    public static final String PROVIDER_NAME = "com.zaltatec.sdk.life.LifeCycleContentProvider";
    /**
     * Authority of the provider, resolved once from the package manager and cached; reads and
     * writes happen under the class lock in getAuthority.
     */
    private static String sAuthority = null;

    public static final String MODULE_ITEM = "item";
    public static final String MODULE_FIRST = "first";
    public static final String MODULE_LBMAIN = "lbmain";

    // Event status inside activity lifecycle methods.
    public static final int CREATE = 1;
    /**
     * The status values rise in lifecycle order from CREATE = 1 to DESTROY = 6; the queries rely
     * on this, treating values below PAUSE (1 to 3) as visible and the foreground check treating
     * up to PAUSE as visible.
     */
    public static final int START = 2;
    public static final int RESUME = 3;
    public static final int PAUSE = 4;
    public static final int STOP = 5;
    public static final int DESTROY = 6;

    /**
     * Static and shared by every query; true only if the config flag is set and the host declares
     * the provider, and it can later be cleared by a failed URI build or by checkDisableLifeCycle.
     */
    private static boolean mInit = false;

    private static LifeCycleHelper instance = null;
    /**
     * Guards against adding a second set of lifecycle callbacks when registerLifeCycle is called
     * again.
     */
    private static boolean mHasRegistered = false;

    private Context mContext;
    private ContentResolver mResolver;
    /**
     * Set only by the constructor when mInit is true; setActivityStatus inserts here, while
     * mContentUriLBMain is read by the is...OnTop checks and stays null until then.
     */
    private static Uri mContentUri;
    private static Uri mContentUriLBMain;

    private LifeCycleHelper(Context context) {
        mContext = context;
        // The && short-circuits, so the host's provider list is only scanned when the config flag
        // is true.
        mInit = ConfigUtil.getBoolean(context, "DONT_USE_ACTIVITY_TASK", false) && hasLifeCycleProvider(LBSdkHelper.getHostPackageInfo(context));

        if (mInit) {
            mResolver = context.getContentResolver();
            mContentUri = generateContentUri(context, MODULE_ITEM);
            mContentUriLBMain = generateContentUri(context, MODULE_LBMAIN);
        }
    }

    /**
     * Can only turn the provider path off, never on. A "disable_life_cycle" file in the parent of
     * the cache directory switches every later query to the BaseUtil fallback.
     */
    public void checkDisableLifeCycle() {
        if (mInit) {
            File file = new File(mContext.getCacheDir().getParent(), "disable_life_cycle");
            mInit = !file.exists();
        }
    }

    /**
     * Any exception while building the URI, including one from getAuthority, is caught here. It
     * yields null and clears mInit, so later queries use the fallback.
     */
    private static Uri generateContentUri(Context context, String path) {
        Uri uri = null;
        try {
            uri = Uri.withAppendedPath(Uri.parse("content://" + getAuthority(context)), path);
        } catch (Exception e) {
            LogDelegate.log(TAG, "no provider");
            mInit = false;
            return null;
        }
        return uri;
    }

    /**
     * Looks up the provider by its component name in the caller's own package. A missing
     * declaration is rethrown as SdkException, and the result is cached so the lookup happens
     * once.
     */
    private static String getAuthority(Context context) {
        synchronized (LifeCycleHelper.class) {
            if (sAuthority == null) {
                final ComponentName componentName = new ComponentName(context.getPackageName(), LifeCycleContentProvider.class.getName());
                try {
                    ProviderInfo info = context.getPackageManager().getProviderInfo(componentName, PackageManager.MATCH_DEFAULT_ONLY);
                    sAuthority = info.authority;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    throw new SdkException("LifeCycleProvider should be defined in your AndroidManifest.xml");
                }
            }
            return sAuthority;
        }
    }

    /**
     * Double-checked creation. Only the first caller's Context is kept; later calls return the
     * same instance whatever context they pass.
     */
    public static LifeCycleHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LifeCycleHelper.class) {
                if (instance == null) {
                    instance = new LifeCycleHelper(context);
                }
            }
        }
        return instance;
    }

    public static String getTopActivity(Context context) {
        if (mInit) {
            String topActivityName = null;
            // the name of the last row is taken as the top activity.
            Cursor cursor = context.getContentResolver().query(generateContentUri(context, MODULE_ITEM), null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ActivityRecord activityRecord = new ActivityRecord();
                    activityRecord.hashCode = cursor.getInt(0);
                    activityRecord.pid = cursor.getInt(1);
                    activityRecord.name = cursor.getString(2);
                    activityRecord.status = cursor.getInt(3);
                    topActivityName = activityRecord.name;
                }
                cursor.close();
            }
            return topActivityName;
        }
        // When the provider is not in use, BaseUtil decides the top activity.
        return BaseUtil.getTopActivity(context);
    }

    /**
     * Unlike the other queries this does not check mInit and rebuilds the URI on each call. It
     * returns the name of the last row whose status is at most PAUSE. For example, rows A (RESUME
     * = 3) then B (STOP = 5) give A, because B fails the test and A's name is kept.
     */
    public static String getForegroundTopActivity(Context context) {
        String topActivityName = null;
        Cursor cursor = context.getContentResolver().query(generateContentUri(context, MODULE_ITEM), null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ActivityRecord activityRecord = new ActivityRecord();
                activityRecord.hashCode = cursor.getInt(0);
                activityRecord.pid = cursor.getInt(1);
                activityRecord.name = cursor.getString(2);
                activityRecord.status = cursor.getInt(3);
                if (activityRecord.status <= PAUSE) {
                    topActivityName = activityRecord.name;
                }
                LogDelegate.log(TAG, "getForegroundTopActivity: " + topActivityName + " status:" + activityRecord.status);
            }
            cursor.close();
        }

        return topActivityName;
    }

    /**
     * Reads column 1 of the last lbmain row. It stays -1 when there are no rows, which gives
     * false; only 1 to 3 count, so a paused value of 4 gives false.
     */
    public static boolean isPromptOnTop(Context context) {
        boolean isPrompt = false;
        if (mInit) {
            Cursor cursor = context.getContentResolver().query(mContentUriLBMain, null, null, null, null);
            int p = -1;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    p = cursor.getInt(1);
                }
                cursor.close();
            }
            LogDelegate.log(TAG, "isPromptOnTop: p:" + p);
            isPrompt = (p > 0 && p < PAUSE);
        } else {
            // Fallback matches substrings of the top activity's class name.
            String name = BaseUtil.getTopActivity(context);
            if (name != null) {
                isPrompt = name.contains("com.zaltatec.open.PromptActivity") || name.contains("com.zaltatec.open.NewPromptActivity");
            }
        }
        return isPrompt;
    }

    /**
     * Same scheme as isPromptOnTop, but reads column 0 of the last lbmain row.
     */
    public static boolean isNextChapterOnTop(Context context) {
        boolean isNextChapter = false;
        if (mInit) {
            Cursor cursor = context.getContentResolver().query(mContentUriLBMain, null, null, null, null);
            int nc = -1;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    nc = cursor.getInt(0);
                }
                cursor.close();
            }
            LogDelegate.log(TAG, "isNextChapterOnTop: nc:" + nc);
            isNextChapter = (nc > 0 && nc < PAUSE);
        } else {
            String name = BaseUtil.getTopActivity(context);
            if (name != null) {
                isNextChapter = name.contains("com.zaltatec.open.NextChapter") || name.contains("com.zaltatec.open.NextChapterNew");
            }
        }
        return isNextChapter;
    }

    public static boolean isLBMainOnTop(Context context) {
        return isLBMainOnTop(context, false);
    }

    /**
     * True if any of the three lbmain columns holds a visible status. With isPause the limit rises
     * from PAUSE to STOP, so a paused value counts: nc = 4 gives 4 < 5 true with isPause, but 4 <
     * 4 false without it.
     */
    public static boolean isLBMainOnTop(Context context, boolean isPause) {
        boolean isLBMain = false;
        if (mInit) {
            Cursor cursor = context.getContentResolver().query(mContentUriLBMain, null, null, null, null);
            int nc = -1, p = -1, a = -1;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    nc = cursor.getInt(0);
                    p = cursor.getInt(1);
                    a = cursor.getInt(2);
                }
                cursor.close();
            }
            int stateLimit = isPause ? STOP : PAUSE;
            LogDelegate.log(TAG, "isLBMainOnTop: nc:" + nc + " p:" + p + " a:" + a);
            isLBMain = (nc > 0 && nc < stateLimit) || (p > 0 && p < stateLimit) || (a > 0 && a < stateLimit);
        } else {
            String name = BaseUtil.getTopActivity(context);
            if (name != null) {
                isLBMain = name.contains("com.zaltatec.open.NextChapter") || name.contains("com.zaltatec.open.NextChapterNew") ||
                        name.contains("com.zaltatec.open.PromptActivity") || name.contains("com.zaltatec.open.NewPromptActivity");
            }
        }
        return isLBMain;
    }

    /**
     * Reads column 2 of the last lbmain row; true only for a status from 1 to 3.
     */
    public static boolean isAssistOnTop(Context context) {
        boolean isAssist = false;
        if (mInit) {
            Cursor cursor = context.getContentResolver().query(mContentUriLBMain, null, null, null, null);
            int a = -1;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    a = cursor.getInt(2);
                }
                cursor.close();
            }
            LogDelegate.log(TAG, "isAssistOnTop: a:" + a);
            isAssist = a > 0 && a < PAUSE;
        } else {
            String name = BaseUtil.getTopActivity(context);
            if (name != null) {
                isAssist = name.contains("com.zaltatec.open.AssistActivity");
            }
        }
        return isAssist;
    }

    public static boolean isTopActivity(Context context) {
        if (mInit) {
            // Any record at PAUSE or below counts as the app having an activity on top.
            return getForegroundTopActivity(context) != null;
        } else {
            return BaseUtil.isTopActivity(context);
        }
    }

    /**
     * Not guarded by mInit. It takes column 0 of the last "first" row and is true only when that
     * value is exactly 1; an empty cursor leaves 0 and gives false.
     */
    public static boolean isFirstActivityCreate(Context context) {
        int created = 0;
        Cursor cursor = context.getContentResolver().query(generateContentUri(context, MODULE_FIRST), null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                created = cursor.getInt(0);
            }
            cursor.close();
        }
        return created == 1;
    }

    public static boolean isForeground(Context context) {
        boolean isForeground;
        if (mInit) {
            // True when the first-create flag is not 1, or when some record is at most PAUSE. For
            // example, an empty "first" table makes isFirstActivityCreate false, so this returns
            // true without checking the records.
            isForeground = !isFirstActivityCreate(context) || getForegroundTopActivity(context) != null;
        } else {
            isForeground = BaseUtil.isForeground(context);
        }
        return isForeground;
    }

    public static void clearActivityStack(Context context, int activityHashCode) {
        if (mInit) {
            // The selection is empty and the hash code is passed only as an argument; which rows
            // go is up to the provider.
            context.getContentResolver().delete(generateContentUri(context, MODULE_ITEM), "", new String[] { String.valueOf(activityHashCode) });
        }
    }

    /**
     * Linear scan of the host package's declared providers for an exact class-name match. A null
     * package, a null provider array or an empty array all return false.
     */
    private boolean hasLifeCycleProvider(PackageInfo packageInfo) {
        boolean ret = false;
        if (packageInfo != null && packageInfo.providers != null && packageInfo.providers.length != 0) {
            ProviderInfo[] providers = packageInfo.providers;

            for (ProviderInfo provide : providers) {
                if (PROVIDER_NAME.equals(provide.name)) {
                    ret = true;
                    break;
                }
            }
        }
        if (ret) {
            LogDelegate.log(TAG, "has LifeCycleProvider");
        }

        return ret;
    }

    public void registerLifeCycle(Application application) {
        // The mInit check comes first, so nothing is registered and mHasRegistered stays false
        // while the provider is unused.
        if (!mInit) return;
        if (mHasRegistered) {
            LogDelegate.log(TAG, "has Registered");
            return;
        }
        application.registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    // Each callback records the activity's hashCode, the current process id, its
                    // class name and the matching status constant.
                    public void onActivityCreated(Activity activity, Bundle bundle) {
                        String activityName = activity.getComponentName().getClassName();
                        int pid = android.os.Process.myPid();
                        ActivityRecord activityRecord = new ActivityRecord(activity.hashCode(), pid,
                                activityName, CREATE);
                        setActivityStatus(activityRecord);
                        LogDelegate.log(TAG, "onActivityCreated: " + activityRecord);
                    }

                    public void onActivityDestroyed(Activity activity) {
                        String activityName = activity.getComponentName().getClassName();
                        int pid = android.os.Process.myPid();
                        ActivityRecord activityRecord = new ActivityRecord(activity.hashCode(), pid,
                                activityName, DESTROY);
                        setActivityStatus(activityRecord);
                        LogDelegate.log(TAG, "onActivityDestroyed: " + activityRecord);
                    }

                    public void onActivityPaused(Activity activity) {
                        String activityName = activity.getComponentName().getClassName();
                        int pid = android.os.Process.myPid();
                        ActivityRecord activityRecord = new ActivityRecord(activity.hashCode(), pid,
                                activityName, PAUSE);
                        setActivityStatus(activityRecord);
                        LogDelegate.log(TAG, "onActivityPaused: " + activityRecord);
                    }

                    public void onActivityResumed(Activity activity) {
                        String activityName = activity.getComponentName().getClassName();
                        int pid = android.os.Process.myPid();
                        ActivityRecord activityRecord = new ActivityRecord(activity.hashCode(), pid,
                                activityName, RESUME);
                        setActivityStatus(activityRecord);
                        LogDelegate.log(TAG, "onActivityResumed: " + activityRecord);
                    }

                    // Saving instance state is not recorded.
                    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                    }

                    public void onActivityStarted(Activity activity) {
                        String activityName = activity.getComponentName().getClassName();
                        int pid = android.os.Process.myPid();
                        ActivityRecord activityRecord = new ActivityRecord(activity.hashCode(), pid,
                                activityName, START);
                        setActivityStatus(activityRecord);
                        LogDelegate.log(TAG, "onActivityStarted: " + activityRecord);
                    }

                    public void onActivityStopped(Activity activity) {
                        String activityName = activity.getComponentName().getClassName();
                        int pid = android.os.Process.myPid();
                        ActivityRecord activityRecord = new ActivityRecord(activity.hashCode(), pid,
                                activityName, STOP);
                        setActivityStatus(activityRecord);
                        LogDelegate.log(TAG, "onActivityStopped: " + activityRecord);
                    }
                });
        mHasRegistered = true;
    }

    /**
     * Each call inserts a new row. The query methods read hashcode, pid, name and status back from
     * column indexes 0 to 3. Without mInit the record is dropped.
     */
    public void setActivityStatus(ActivityRecord record) {
        if (mInit) {
            ContentValues values = new ContentValues();
            values.put("hashcode", record.hashCode);
            values.put("pid", record.pid);
            values.put("name", record.name);
            values.put("status", record.status);
            mResolver.insert(mContentUri, values);
        }
    }

    /**
     * Static forwarder so every log line in the class goes through LogUtil.
     */
    public static class LogDelegate {

        public static void log(String tag, String msg) {
            LogUtil.log(tag, msg);
        }
    }
}
