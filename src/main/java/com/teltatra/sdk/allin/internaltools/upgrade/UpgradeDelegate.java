/*
 * Asks the server for the app's latest version info and turns each answer into two results: the
 * SDK's own upgrade flow and a report to the game through the wrapper callback
 * "commonComp"/"onAppUpgradeListener". dispatchVersionInfo and callbackVersionInfo apply the same
 * checks in the same order: server result, version code, then package name. The first may stop
 * early or hand off to UpdateManager or an UpdateTipDialog, while the second always ends in
 * exactly one callback. A response that passes every dispatch check is kept in a static field,
 * which other upgrade classes read through getCurrVersionInfo.
 */
package com.teltatra.sdk.allin.internaltools.upgrade;

import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiNetException;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.core.wrapper.track.TraceIdManager;
import com.teltatra.sdk.allin.internaltools.ToolsReport;
import com.teltatra.sdk.allin.internaltools.upgrade.download.UpdateManager;
import com.teltatra.sdk.allin.internaltools.upgrade.handler.UpgradeHandlerFactory;
import com.teltatra.sdk.allin.internaltools.upgrade.handler.UpgradeModeHandler;
import com.teltatra.sdk.allin.internaltools.upgrade.model.AppVersionInfoRequest;
import com.teltatra.sdk.allin.internaltools.upgrade.model.HttpVersionInfo;
import com.teltatra.sdk.allin.internaltools.upgrade.model.UpgradeMode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeDelegate {
    private static final String TAG = "UpgradeDelegate";
    /**
     * Starts as an empty instance, so readers get a non-null object before any dispatch. It is
     * replaced only after a response passes every check in dispatchVersionInfo.
     */
    private static HttpVersionInfo currVersionInfo = new HttpVersionInfo();

    public static HttpVersionInfo getCurrVersionInfo() {
        return currVersionInfo;
    }

    /**
     * 启动升级服务
     *
     * @param initStatus
     */
    public void startUpgrade(final boolean initStatus) {
        // When initStatus is true, the init-params flags that close the forced or optional dialog
        // are also considered. When it is false, only the custom-UI flag can bypass the SDK flow.
        requestGetVersionInfo(initStatus);

    }

    private void requestGetVersionInfo(final boolean initStatus) {
        // The request is reported before it is sent. It carries a freshly generated update trace
        // id, which later jump reports read back through getUpdateTraceId.
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", AllinDataManager.getInstance().getAppId());
        params.put("traceId", TraceIdManager.getInstance().generateUpdateTraceId());
        ToolsReport.report("allin_sdk_update_request", params);
        // The request uses the configured app host and the app id. Results come back
        // asynchronously through the subscriber below.
        KwaiHttp.ins().create(AppVersionInfoRequest.class)
                .requestAppVersion(AllinHostConstant.getINS().getHostApp(), AllinDataManager.getInstance().getAppId())
                .subscribe(new KwaiHttp.KwaiHttpSubscriber<HttpVersionInfo>() {
            // Dispatch runs before the callback, so the SDK's upgrade dialogs are started before
            // the game receives the version data. Both calls get the same initStatus.
            @Override
            public void onResponse(HttpVersionInfo versionInfo) {
                //分发版本信息进行检查更新逻辑
                dispatchVersionInfo(versionInfo, initStatus);
                //返回版本信息给游戏
                callbackVersionInfo(versionInfo, initStatus);
            }

            @Override
            public void onFailure(KwaiNetException e) {
                // A network failure skips dispatch entirely. The game gets the error code and
                // message with null data on the same listener the success path uses.
                Flog.e(TAG, String.format("强更接口调用失败 code:%s  msg:%s", e.getErrorCode(), e.getMessage()));
                BaseWrapperManager.getInstance().wrapperCallback("commonComp", "onAppUpgradeListener", e.getErrorCode(), e.getMessage(), null);
            }
        });
    }

    /**
     * 分发version信息
     *
     * @param currVersionInfo 服务器返回的版本信息
     */
    private void dispatchVersionInfo(HttpVersionInfo currVersionInfo, boolean initStatus) {
        /**
         * 校验code
         */
        if (currVersionInfo.getResult() != 1) {
            // 1 is the only success value. On any other value the SDK flow stops here, while
            // callbackVersionInfo still passes that value to the game as its code.
            Flog.w(TAG, "强更接口 code != 1 服务端返回失败");
            return;
        }
        /**
         * 校验sdk内置升级模式是否需要处理
         */
        if (checkUpgradeInitParams(currVersionInfo, initStatus)) {
            // The game asked to handle the upgrade itself. The SDK shows nothing, and the version
            // info still reaches the game through callbackVersionInfo.
            Flog.w(TAG, "sdk不处理更新 回传版本信息给游戏");
            return;
        }

        String packageName = AllinSystemUtils.getPackageName();
        int versionCode = AllinSystemUtils.getVersionCode();
        // An equal version counts as up to date. For example, server 12 and installed 12 stops
        // here; only server 13 or higher continues.
        if (currVersionInfo.getVersionCode() <= versionCode) {
            //当前已是最新版本
            Flog.w(TAG, "已是最新版本，无需更新");
            return;
        }
        // An empty package name from the server skips this check. Only a non-empty name that
        // differs from the running app cancels the upgrade.
        if (!TextUtils.isEmpty(currVersionInfo.getPackageName()) && !currVersionInfo.getPackageName().equals(packageName)) {
            Flog.w(TAG, "接口返回的包名 与 应用包名不一致 取消更新");
            return;
        }
        //分发给SDK内置升级流程
        Flog.i(TAG, "执行sdk内置更新逻辑");
        // Reset to not completed before routing. It becomes true again at the unsupported-handler
        // branch below, or when the APK listener reports that no forced upgrade is needed.
        AllinDataManager.getInstance().setUpgradeCompletedStatus(false);//重置为未完成更新
        UpgradeDelegate.currVersionInfo = currVersionInfo;
        //如果是海外环境, 不支持国内强更, 直接走apk走升级流程
        if (AllinDataManager.getInstance().isOverseaEnv()) {
            // Overseas builds ignore upgradeType and always use the APK download path.
            UpdateManager.getInstance().checkUpdate(currVersionInfo);
            return;
        } else {
            int upgradeType = currVersionInfo.getUpgradeType();
            if (upgradeType == UpgradeMode.APK.getMode()) {
                //内置apk升级模式
                UpdateManager.getInstance().checkUpdate(currVersionInfo);
                return;
            } else {
                // Every non-APK type goes through the factory. A null or unsupported handler marks
                // the upgrade completed, so nothing is left waiting on an upgrade that will not
                // run.
                UpgradeModeHandler upgradeModeHandler = UpgradeHandlerFactory.create(upgradeType);
                if (upgradeModeHandler != null && upgradeModeHandler.isSupport()) {
                    new UpdateTipDialog(upgradeModeHandler).show();
                } else {
                    AllinDataManager.getInstance().setUpgradeCompletedStatus(true);
                    Flog.i(TAG, "UpgradeModeHandler is null or not support 国内更新中断");
                }
            }
        }

    }


    /**
     * Returns true when the SDK must not run its own flow. Custom UI wins regardless of
     * initStatus; otherwise isForce chooses which close flag applies. For example, initStatus
     * true, force true and closeForced true bypasses, while force false with only closeForced set
     * does not.
     */
    private boolean checkUpgradeInitParams(HttpVersionInfo versionInfo, boolean initStatus) {
        boolean upgradeCustomUI = AllinDataManager.getInstance().getInitParamsData().isUpgradeCustomUI();
        boolean closeOptionalUpgradeDialog = false;
        boolean closeForcedUpgradeDialog = false;
        if (initStatus) {
            closeOptionalUpgradeDialog = AllinDataManager.getInstance().getInitParamsData().isCloseOptionalUpgradeDialog();
            closeForcedUpgradeDialog = AllinDataManager.getInstance().getInitParamsData().isCloseForcedUpgradeDialog();
        }
        boolean needBypassUpgrade = false;
        if (upgradeCustomUI) {
            Flog.d(TAG, "自定义强更UI弹窗");
            needBypassUpgrade = true;
        } else if (versionInfo.isForce() && closeForcedUpgradeDialog) {
            Flog.d(TAG, "初始化-关闭强更弹窗");
            needBypassUpgrade = true;
        } else if (!versionInfo.isForce() && closeOptionalUpgradeDialog) {
            Flog.d(TAG, "初始化-关闭可选弹窗");
            needBypassUpgrade = true;
        }
        return needBypassUpgrade;
    }


    /**
     * 返回版本信息回调结果
     *
     * @param versionInfo
     * @param initStatus
     */
    private void callbackVersionInfo(HttpVersionInfo versionInfo, boolean initStatus) {
        // Code and message stay 1/"success" unless a check changes them. data stays empty on a
        // failed result or a package mismatch.
        int code = 1;
        String msg = "success";
        JSONObject data = new JSONObject();
        String packageName = AllinSystemUtils.getPackageName();
        int versionCode = AllinSystemUtils.getVersionCode();
        //校验code
        if (versionInfo.getResult() != 1) {
            code = versionInfo.getResult();
            msg = "强更接口调用失败";
        } else {
            if (versionInfo.getVersionCode() <= versionCode) {
                //当前已是最新版本
                try {
                    // An up-to-date app still reports code 1, with data holding only isUpgrade
                    // false.
                    data.put("isUpgrade", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (!TextUtils.isEmpty(versionInfo.getPackageName()) && !versionInfo.getPackageName().equals(packageName)) {
                code = 20046;
                msg = "后台配置包名与当前应用包名不一致";
            } else {
                // The same three conditions as checkUpgradeInitParams, inverted: sdkHandled is
                // false exactly when dispatchVersionInfo would bypass the SDK flow.
                boolean sdkHandled = true;
                boolean upgradeCustomUI = AllinDataManager.getInstance().getInitParamsData().isUpgradeCustomUI();
                boolean closeOptionalUpgradeDialog = false;
                boolean closeForcedUpgradeDialog = false;
                if (initStatus) {
                    closeOptionalUpgradeDialog = AllinDataManager.getInstance().getInitParamsData().isCloseOptionalUpgradeDialog();
                    closeForcedUpgradeDialog = AllinDataManager.getInstance().getInitParamsData().isCloseForcedUpgradeDialog();
                }

                if (upgradeCustomUI) {
                    //自定义UI时 sdk不处理
                    sdkHandled = false;
                } else if (versionInfo.isForce() && closeForcedUpgradeDialog) {
                    //强更-关闭弹窗时 sdk不处理
                    sdkHandled = false;
                } else if (!versionInfo.isForce() && closeOptionalUpgradeDialog) {
                    //非强更-关闭弹窗时 sdk不处理
                    sdkHandled = false;
                }

                try {
                    data.put("isUpgrade", true);
                    data.put("sdkHandled", sdkHandled);
                    data.put("force", versionInfo.isForce());
                    data.put("version", versionInfo.getVersionCode());
                    data.put("upgradeType", versionInfo.getUpgradeType());
                    data.put("defaultUpgradeType", versionInfo.getDefaultUpgradeType());
                    data.put("url", versionInfo.getUrl());
                    // Null or empty becomes "", so the customProtocol key is always present in
                    // data, because org.json drops a key that is put with a null value.
                    data.put("customProtocol", TextUtils.isEmpty(versionInfo.getCustomProtocol()) ? "" : versionInfo.getCustomProtocol());
                    data.put("description", versionInfo.getDescription());
                    data.put("md5", versionInfo.getMd5());
                    data.put("size", versionInfo.getSize());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        // Exactly one callback per response, whatever branch was taken above.
        BaseWrapperManager.getInstance().wrapperCallback("commonComp", "onAppUpgradeListener", code, msg, data);
    }

}
