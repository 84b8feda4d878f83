package com.teltatra.sdk.allin.internaltools.upgrade;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.NoneUtil;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;

import java.io.File;

/**
 * Installing an APK, checking for installed apps and opening the user's browser.
 */
public class ApkUtil {

    private static final String TAG = "ApkUtil";

    /**
     * The app's FileProvider (declared in the manifest with res/xml/allin_teltatra_file_paths) has
     * the authority package name + this suffix.
     */
    public static final String FILE_PROVIDER_SUFFIX = ".allin.fileprovider";

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Opens the system installer for the apk. From Android 7 the file is shared through the app's
     * FileProvider. Without an activity the installer is started from the application.
     */
    public static void installApk(Activity activity, File apkFile) {
        Context context = NoneUtil.isValidActivity(activity) ? activity : AllinBaseManager.getInstance().getContext();
        if (context == null || apkFile == null || !apkFile.isFile()) {
            Flog.e(TAG, "installApk: no context or apk file " + apkFile);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_SUFFIX, apkFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apkFile);
            }
            intent.setDataAndType(uri, APK_MIME_TYPE);
            Flog.d(TAG, "installApk " + uri);
            context.startActivity(intent);
        } catch (Exception e) {
            Flog.e(TAG, "installApk failed", e);
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the url in the user's browser app, from the last activity. False when there is no
     * activity, the url is empty, or no app can open it.
     */
    public static boolean openExternalBrowser(String url) {
        Activity activity = ActivityLifeCycleManager.ins().getLastActivity();
        if (TextUtils.isEmpty(url) || !NoneUtil.isValidActivity(activity)) {
            Flog.e(TAG, "openExternalBrowser: no url or activity");
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Flog.e(TAG, "openExternalBrowser: no app for " + url);
            return false;
        }
    }
}
