/*
 * Acts as the launch screen that, on a cold start with recorded privacy consent, asks
 * AllinHotfixSoHelper to check for native library updates before handing off to the game's own
 * activity. onCreate either forwards at once through launchGame or builds the progress layout and
 * registers a SoUpdateListener. The helper then drives this screen through those callbacks: a
 * confirmation dialog, progress updates, error dialogs, or launchGame on completion. Every dialog
 * and progress update is posted to the UI thread. Each dialog button either resumes the helper
 * through UpdateNextListener.onNext or ends the process.
 */
package com.teltatra.sdk.allin.comp.hotfix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameViewManager;
import com.teltatra.sdk.allin.base.allinbase.views.view.AllinCommonDialog;
import com.teltatra.sdk.allin.comp.hotfix.downloader.KwaiDownloadManager;
import com.teltatra.sdk.allin.core.utils.ResourceManager;

public class BaseHotfixSoActivity extends Activity {

    private static final String TAG = "BaseHotfixSoActivity";
    /**
     * Name of the MMKV store that getPrivacyState reads the privacy-consent key from.
     */
    public static final String KV_FILE_CHANNEL_CONFIG = "all_config_channel";

    /**
     * These views are looked up only on the update path; on either early return in onCreate they
     * stay null, and no listener that touches them is registered then.
     */
    private ProgressBar progressBar;
    private TextView progressTextView;
    private LinearLayout progressLL;
    private ImageView updateBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-root activity started with MAIN and LAUNCHER means other activities already sit
        // below it in the task, so the user tapped the launcher icon again. This is handled as a
        // hot start that forwards straight to the game with skipSplash set and shows no update UI.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            Flog.i(TAG, "热启动");
            launchGame(true);
            return;
        }
        Flog.i(TAG, "冷启动");
        // Without recorded consent no update check runs, and the game is started through the
        // launcher action.
        if (!getPrivacyState()) {
            launchGame(false);
            return;
        }

        setContentView(ResourceManager.findLayoutByName(this, "allin_hotfix_so_activity"));
        progressBar = (ProgressBar) ResourceManager.findViewByName(this, "allin_hotfix_so_progressBar");
        progressTextView = (TextView) ResourceManager.findViewByName(this, "allin_hotfix_so_progress");
        progressLL = (LinearLayout) ResourceManager.findViewByName(this, "allin_hotfix_so_progress_ll");
        updateBackground = (ImageView) ResourceManager.findViewByName(this, "allin_hotfix_so_bg");

        // 初始化下载器
        KwaiDownloadManager.getInstance().init(getApplicationContext());
        // 处理window 隐藏底栏 处理刘海屏
        handleWindow(getWindow());

        // On this path launchGame is reached only through onComplete; every dialog button either
        // continues the update via onNext or exits the process.
        AllinHotfixSoHelper.getInstance().checkUpdate(this, new SoUpdateListener() {
            @Override
            public void onUpdateDetect(String size, UpdateNextListener listener) {
                showUpdateTips(size, listener);
            }

            @Override
            public void onProgress(long finishCount, long totalCount, long speed) {
                // Posted to the UI thread because views may only be changed there; the progress
                // row is made visible on the first report.
                BaseHotfixSoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressLL.setVisibility(View.VISIBLE);
                        // Computed in double so the ratio is not cut to 0 by long division: 512 of
                        // 2048 gives 0.25 * 100 = 25. When both counts are 0 the result is NaN,
                        // which the int cast turns into 0.
                        int progress = (int) (((double) finishCount / totalCount) * 100);
                        progressBar.setProgress(progress);
                        progressTextView.setText(String.valueOf(progress));
                    }
                });
            }

            @Override
            public void onComplete() {
                launchGame(false);
            }

            @Override
            public void error(int errorCode, String reason, UpdateNextListener listener) {
                // Only -10028 leads to the no-space dialog, which offers no retry; every other
                // code gets the retry dialog, which receives the listener.
                Flog.d(TAG, "download err = " + errorCode + ", reason = " + reason);
                // 存储空间不足
                if(errorCode == -10028) {
                    showNoSpaceTips();
                } else {
                    showErrorTips(listener);
                }
            }
        });

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive system UI flags are cleared when the system bars reappear, so they are
        // reapplied on each focus change.
        hideNavigation(getWindow());
    }

    @Override
    public void finish() {
        // Applied on every finish, not only from launchGame, so leaving this screen always uses
        // the fade-out.
        overridePendingTransition(0, android.R.anim.fade_out);
        super.finish();
    }

    private void launchGame(boolean skipSplash) {
        Flog.i(TAG, "launchGame skipSplash=" + skipSplash);
        // Runs before the hand-off on every path, the hot start included.
        AllinHotfixSoHelper.getInstance().checkLocalSoVersion(this);

        Intent intent = new Intent();
        // Copies the launching intent's extras so the game activity receives them; setPackage
        // keeps the implicit action resolving only within this app.
        intent.putExtras(getIntent());
        intent.setPackage(getPackageName());
        // The Main action is chosen only on a hot start when splash.png is in assets; a hot start
        // without it and every cold-start path use allinLauncher. Example: after a finished
        // update, onComplete calls launchGame(false), so allinLauncher is used whatever the assets
        // hold.
        if (skipSplash && SoFileUtil.isFileInAssets(BaseHotfixSoActivity.this, "splash.png")) {
            intent.setAction("game.action.Main");
        } else {
            intent.setAction("game.action.allinLauncher");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);
        overridePendingTransition(0, android.R.anim.fade_out);
        // Finishing removes this screen from the back stack, so it is not shown again on top of
        // the game.
        finish();
    }

    private void hideNavigation(Window window) {
        if (window != null) {
            // HIDE_NAVIGATION with FULLSCREEN hides both system bars; the LAYOUT flags stop the
            // layout from resizing as the bars show and hide, and IMMERSIVE keeps them hidden
            // while the user interacts.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    private void handleWindow(Window window) {
        if (window != null) {
            // Replaces the theme's window background with a transparent color.
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            hideNavigation(window);
            // Cutout mode exists only from API 28; SHORT_EDGES lets content extend into the notch
            // area along the short screen edges.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }
        }
    }

    private void showUpdateTips(String size, UpdateNextListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The background image is switched before each dialog; all three dialog methods do
                // the same swap.
                updateBackground.setBackgroundResource(ResourceManager.findDrawableByName(BaseHotfixSoActivity.this, "c5_bg"));
                AllinCommonDialog dialog = new AllinCommonDialog.Builder()
                        .setTitle(ResourceManager.getString(BaseHotfixSoActivity.this, "allin_so_update_dialog_title"))
                        .setMessage(String.format(ResourceManager.getString(BaseHotfixSoActivity.this, "allin_so_update_dialog_content"), size))
                        .setPositiveButton(ResourceManager.getString(BaseHotfixSoActivity.this, "allin_so_update_dialog_confirm_force"), view -> {
                            // Each button calls finish on its callback argument first, then either
                            // resumes the helper through onNext or ends the whole process with
                            // System.exit(0).
                            view.finish();
                            listener.onNext();
                        }).setNegativeButton(ResourceManager.getString(BaseHotfixSoActivity.this, "allin_so_update_dialog_cancel_force"), view -> {
                            view.finish();
                            System.exit(0);
                        }).create();
                // The dialog is shown by adding it through KwaiFrameViewManager with this activity
                // as host, not by a call on the dialog itself.
                KwaiFrameViewManager.getInstance().add(BaseHotfixSoActivity.this, dialog);
            }
        });
    }

    private void showErrorTips(UpdateNextListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same form as the update dialog but with a fixed failure message; the continue
                // button calls onNext on the listener passed to error so the helper can retry.
                updateBackground.setBackgroundResource(ResourceManager.findDrawableByName(BaseHotfixSoActivity.this, "c5_bg"));
                AllinCommonDialog dialog = new AllinCommonDialog.Builder()
                        .setTitle(ResourceManager.getString(BaseHotfixSoActivity.this, "allin_so_update_dialog_title"))
                        .setMessage(ResourceManager.getString(BaseHotfixSoActivity.this, "allin_so_update_dialog_download_failed"))
                        .setPositiveButton(ResourceManager.getString(BaseHotfixSoActivity.this, "allin_so_update_dialog_continue_download"), view -> {
                            view.finish();
                            listener.onNext();
                        }).setNegativeButton(ResourceManager.getString(BaseHotfixSoActivity.this, "allin_so_update_dialog_cancel_force"), view -> {
                            view.finish();
                            System.exit(0);
                        }).create();
                KwaiFrameViewManager.getInstance().add(BaseHotfixSoActivity.this, dialog);
            }
        });
    }

    private void showNoSpaceTips() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateBackground.setBackgroundResource(ResourceManager.findDrawableByName(BaseHotfixSoActivity.this, "c5_bg"));
                // The texts here are literals rather than ResourceManager strings, and the only
                // button exits the process; no listener is offered to continue.
                AllinCommonDialog dialog = new AllinCommonDialog.Builder()
                        .setTitle("提示")
                        .setMessage("内存不足，请清理手机存储空间后, 重新打开游戏")
                        .setPositiveButton("确定", view -> {
                            view.finish();
                            System.exit(0);
                        }).create();
                KwaiFrameViewManager.getInstance().add(BaseHotfixSoActivity.this, dialog);
            }
        });
    }

    private boolean getPrivacyState() {
        // Boolean.valueOf yields true only for the text "true" in any letter case; the empty
        // default, a missing key or any other stored text all mean no consent.
        return Boolean.valueOf(MMKVUtils.getString(KV_FILE_CHANNEL_CONFIG, "all_in_privacy_agree", "")).booleanValue();
    }
}
