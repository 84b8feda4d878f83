/*
 * Permission requests run on the UI thread as a Request that keeps an ordered map from permission
 * to answer. It first settles what needs no prompt (empty names, permissions already granted, no
 * usable activity). For the rest it may show the SDK explanation, then asks the system through
 * PermissionActivity, and may offer the settings guide for permanent denials. Every path ends in
 * finish, which delivers the filled answers in request order. forwardToSettings reports back by
 * checking each permission again once the user returns from settings.
 */
package com.teltatra.sdk.allin.plugin.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.NoneUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.plugin.permission.callback.OnRequestPermissionCallback;
import com.teltatra.sdk.allin.plugin.permission.internal.PermissionActivity;
import com.teltatra.sdk.allin.plugin.permission.internal.entity.SinglePermissionResult;
import com.teltatra.sdk.allin.plugin.permission.internal.view.OnBehaviorListener;
import com.teltatra.sdk.allin.plugin.permission.internal.view.PermissionViewManager;
import com.teltatra.sdk.allin.plugin.permission.permissionx.callback.ForwardSettingsCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runtime permissions for the SDK's modules. A request answers each permission once through
 * OnRequestPermissionCallback.onSinglePermission, in the order given: at once for those already
 * granted, else after the system's dialog. With the SDK dialogs on, an explanation comes before
 * the system request and, after a permanent denial, a guide to the settings page.
 */
public class AllinPermission {

    private static final String TAG = "AllinPermission";

    /**
     * True when the permission is granted to the app. The context may be null (the SDK's
     * application context is used then).
     */
    public static boolean isGranted(Context context, String permission) {
        if (TextUtils.isEmpty(permission)) {
            return false;
        }
        // A null context falls back to the SDK's application context; if that is also null the
        // permission counts as not granted.
        if (context == null) {
            context = AllinBaseManager.getInstance().getContext();
        }
        if (context == null) {
            return false;
        }
        try {
            // An exception from the check is logged and treated as not granted.
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Flog.e(TAG, "isGranted " + permission + " failed: " + e.getMessage());
            return false;
        }
    }

    public static void requestPermission(final RequestParams params) {
        if (params == null) {
            Flog.e(TAG, "requestPermission: params is null");
            return;
        }
        // The whole request, dialogs included, is built and run through ThreadUtil.executeUI.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                new Request(params).start();
            }
        });
    }

    /**
     * Opens the app's page in the system settings; when the user comes back the callback gets the
     * given permissions (may be null) split into granted and denied.
     */
    public static void forwardToSettings(Activity from, final List<String> permissions,
                                         final ForwardSettingsCallback callback) {
        final Activity activity = usableActivity(from);
        // The list is copied so later changes by the caller have no effect; null becomes empty,
        // and the callback then gets two empty lists.
        final List<String> watched = permissions == null ? new ArrayList<String>() : new ArrayList<>(permissions);
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // Without a valid activity the settings page is not opened, and the callback gets
                // the current state at once.
                if (!NoneUtil.isValidActivity(activity)) {
                    Flog.e(TAG, "forwardToSettings: no valid activity");
                    answerSettings(activity, watched, callback);
                    return;
                }
                // Only onSettingsReturned matters on this path; the permission-result callback is
                // left empty.
                PermissionActivity.openSettings(activity, new PermissionActivity.Callback() {
                    @Override
                    public void onPermissionsResult(String[] names, boolean[] granted, boolean[] permanentDenied) {
                    }

                    @Override
                    public void onSettingsReturned() {
                        answerSettings(activity, watched, callback);
                    }
                });
            }
        });
    }

    /**
     * The given activity while it can show UI, else the game's activity when it can (the given one
     * may be a screen of the SDK that is just closing), else the given one.
     */
    private static Activity usableActivity(Activity activity) {
        if (NoneUtil.isValidActivity(activity)) {
            return activity;
        }
        Activity main = ActivityLifeCycleManager.ins().getMainActivity();
        // May return the given activity even when it is invalid; callers check validity
        // themselves.
        return NoneUtil.isValidActivity(main) ? main : activity;
    }

    /**
     * Each permission is checked again here, so the split shows the state after the user returns,
     * not the state before; a name listed twice appears twice.
     */
    private static void answerSettings(Activity activity, List<String> watched, ForwardSettingsCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : watched) {
            if (isGranted(activity, permission)) {
                granted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        if (callback != null) {
            callback.onResult(granted, denied);
        }
    }

    /**
     * One requestPermission call, run on the main thread.
     */
    private static class Request {
        private final Activity activity;
        private final boolean useSdkDialog;
        private final OnRequestPermissionCallback callback;
        /**
         * Must be non-null: start calls isEmpty on it directly.
         */
        private final List<PermissionUnit> units;
        /**
         * Answers by permission, in request order; null until answered.
         */
        private final Map<String, SinglePermissionResult> results = new LinkedHashMap<>();

        Request(RequestParams params) {
            activity = usableActivity(params.getActivity());
            useSdkDialog = params.isUseSdkDialog();
            callback = params.getRequestPermissionCallback();
            units = params.getPermissionUnits();
        }

        void start() {
            // With nothing to ask, one invalid-permission answer with an empty name is delivered
            // directly, because the map is still empty.
            if (units.isEmpty()) {
                Flog.e(TAG, "requestPermission: no permission given");
                deliver(new SinglePermissionResult(SinglePermissionResult.CODE_INVALID_PERMISSION,
                        "no permission given", "", false, false));
                return;
            }
            List<PermissionUnit> pending = new ArrayList<>();
            // Placeholders fix the delivery order to the first-request order before any answer
            // exists; a permission listed twice keeps one entry and is answered once.
            for (PermissionUnit unit : units) {
                results.put(unit.getPermission(), null);
            }
            for (PermissionUnit unit : units) {
                String permission = unit.getPermission();
                if (TextUtils.isEmpty(permission)) {
                    results.put(permission, new SinglePermissionResult(SinglePermissionResult.CODE_INVALID_PERMISSION,
                            "permission is empty", permission, false, false));
                } else if (isGranted(activity, permission)) {
                    results.put(permission, SinglePermissionResult.granted(permission));
                } else if (!NoneUtil.isValidActivity(activity)) {
                    results.put(permission, new SinglePermissionResult(SinglePermissionResult.CODE_INVALID_ACTIVITY,
                            "no valid activity to request from", permission, false, false));
                } else {
                    pending.add(unit);
                }
            }
            // Everything was settled without a prompt, so the answers are delivered now.
            if (pending.isEmpty()) {
                finish();
                return;
            }
            final List<PermissionUnit> toAsk = pending;
            String desc = joinTexts(toAsk, false);
            // The explanation appears only with SDK dialogs on and at least one pending unit
            // having a description; cancelling it denies every pending permission, not
            // permanently.
            if (useSdkDialog && !TextUtils.isEmpty(desc)) {
                PermissionViewManager.getInstance().showRequestPermissionView(activity, desc, new OnBehaviorListener() {
                    @Override
                    public void onConfirm() {
                        askSystem(toAsk);
                    }

                    @Override
                    public void onCancel() {
                        for (PermissionUnit unit : toAsk) {
                            results.put(unit.getPermission(), SinglePermissionResult.denied(unit.getPermission(), false));
                        }
                        finish();
                    }
                });
            } else {
                askSystem(toAsk);
            }
        }

        private void askSystem(final List<PermissionUnit> toAsk) {
            String[] names = new String[toAsk.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = toAsk.get(i).getPermission();
            }
            PermissionActivity.requestPermissions(activity, names, new PermissionActivity.Callback() {
                @Override
                public void onPermissionsResult(String[] permissions, boolean[] granted, boolean[] permanentDenied) {
                    onSystemAnswer(toAsk, permissions, granted, permanentDenied);
                }

                @Override
                public void onSettingsReturned() {
                }
            });
        }

        private void onSystemAnswer(List<PermissionUnit> toAsk, String[] permissions, boolean[] granted,
                                    boolean[] permanentDenied) {
            final List<PermissionUnit> toSettings = new ArrayList<>();
            // Names outside this request are ignored; each answer replaces its placeholder, and
            // the three arrays are read index by index.
            for (int i = 0; i < permissions.length; i++) {
                if (!results.containsKey(permissions[i])) {
                    continue;
                }
                results.put(permissions[i], granted[i] ? SinglePermissionResult.granted(permissions[i])
                        : SinglePermissionResult.denied(permissions[i], permanentDenied[i]));
            }
            // A pending permission the system did not answer is denied, not permanently; permanent
            // denials are gathered for the settings guide.
            for (PermissionUnit unit : toAsk) {
                SinglePermissionResult result = results.get(unit.getPermission());
                if (result == null) {
                    results.put(unit.getPermission(), SinglePermissionResult.denied(unit.getPermission(), false));
                } else if (result.isPermanentDenied) {
                    toSettings.add(unit);
                }
            }
            String settingsDesc = joinTexts(toSettings, true);
            // The settings guide needs SDK dialogs on, at least one permanent denial with a
            // settings text, and a valid activity; otherwise the current answers are delivered.
            if (!useSdkDialog || toSettings.isEmpty() || TextUtils.isEmpty(settingsDesc)
                    || !NoneUtil.isValidActivity(activity)) {
                finish();
                return;
            }
            PermissionViewManager.getInstance().showGuideToSettingsView(activity, settingsDesc, new OnBehaviorListener() {
                @Override
                public void onConfirm() {
                    List<String> names = new ArrayList<>();
                    for (PermissionUnit unit : toSettings) {
                        names.add(unit.getPermission());
                    }
                    // Permissions granted in settings replace their denial answers; those still
                    // denied keep the permanent-denial answer.
                    forwardToSettings(activity, names, new ForwardSettingsCallback() {
                        @Override
                        public void onResult(List<String> allGrantedPermissions, List<String> deniedPermissions) {
                            for (String permission : allGrantedPermissions) {
                                results.put(permission, SinglePermissionResult.granted(permission));
                            }
                            finish();
                        }
                    });
                }

                @Override
                public void onCancel() {
                    // Declining the guide keeps the denial answers as they are.
                    finish();
                }
            });
        }

        /**
         * The units' explanation (or settings) texts, each once, one per line.
         */
        private static String joinTexts(List<PermissionUnit> list, boolean settings) {
            // Identical texts appear once, in first-seen order: two units sharing one description
            // give one line. An empty result makes the caller skip that dialog.
            Set<String> texts = new LinkedHashSet<>();
            for (PermissionUnit unit : list) {
                String text = settings ? unit.getToSettingsDesc() : unit.getDesc();
                if (!TextUtils.isEmpty(text)) {
                    texts.add(text);
                }
            }
            return TextUtils.join("\n", texts);
        }

        private void finish() {
            // One callback per distinct permission, in map order; entries still null are skipped.
            for (SinglePermissionResult result : results.values()) {
                if (result != null) {
                    deliver(result);
                }
            }
        }

        private void deliver(SinglePermissionResult result) {
            Flog.d(TAG, "onSinglePermission " + result);
            if (callback == null) {
                return;
            }
            // An exception from the callback is logged and swallowed, so the remaining permissions
            // are still answered.
            try {
                callback.onSinglePermission(result);
            } catch (Exception e) {
                Flog.e(TAG, "onSinglePermission threw", e);
            }
        }
    }
}
