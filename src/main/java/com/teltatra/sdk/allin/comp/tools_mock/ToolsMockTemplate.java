/*
 * Sets up a mock floating tool and API monitoring. init() builds a ToolsMockModel from host, app
 * id and device id, and sets its open-mock callback. It then creates an ApiLogger and an
 * AutoMonitorModel that shares it, and initializes the model last. Monitoring starts only when
 * that callback fires, and below Android 10 only after storage permission is granted. Before init,
 * show and hide only log, and the getters return null.
 */
package com.teltatra.sdk.allin.comp.tools_mock;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.ToastManager;
import com.teltatra.sdk.allin.common_comp.CommonCompTemplate;
import com.teltatra.sdk.allin.comp.tools_mock.monitor.ApiLogger;
import com.teltatra.sdk.allin.comp.tools_mock.monitor.AutoMonitorModel;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.plugin.permission.AllinPermission;
import com.teltatra.sdk.allin.plugin.permission.PermissionUnit;
import com.teltatra.sdk.allin.plugin.permission.RequestParams;
import com.teltatra.sdk.allin.plugin.permission.callback.OnRequestPermissionCallback;
import com.teltatra.sdk.allin.plugin.permission.internal.entity.SinglePermissionResult;

import java.util.Map;

public class ToolsMockTemplate extends CommonCompTemplate {
    private static final String TAG = "ToolsMockTemplate";
    private static final ToolsMockTemplate sInstance = new ToolsMockTemplate();
    private ApiLogger mApiLogger;
    private ToolsMockModel mModelToolsMock;
    private AutoMonitorModel mModelAutoMonitor;

    public static ToolsMockTemplate getInstance() {
        return sInstance;
    }

    @Override
    public void init() {
        super.init();
        mModelToolsMock = new ToolsMockModel(AllinHostConstant.getINS().getHost(),
                AllinDataManager.getInstance().getAppId(),
                AllinSystemUtils.getDeviceID());
        // The callback is set before mModelToolsMock.init(), and the logger and monitor are also
        // built before that call, so startMonitor finds them even if the callback fires during
        // init.
        mModelToolsMock.setOpenMockCallback(new ToolsMockModel.OnOpenMockCallback() {
            @Override
            public void onOpenMock() {
                checkPermission();
            }
        });
        mApiLogger = new ApiLogger();
        // Takes the same ApiLogger instance that startMonitor starts alongside it.
        mModelAutoMonitor = new AutoMonitorModel(mApiLogger);
        mModelToolsMock.init();
    }

    public void showMockFloat(Map<String, Object> params) {
        if (mModelToolsMock != null) {
            mModelToolsMock.showView();
        } else {
            Flog.d(TAG, "悬浮球未初始化");
        }
    }

    public void hideMockFloat(Map<String, Object> params) {
        if (mModelToolsMock != null) {
            mModelToolsMock.hideView();
        } else {
            Flog.d(TAG, "悬浮球未初始化");
        }
    }

    private void checkPermission() {
        // API 29 is Android 10; from there no storage permission is requested and monitoring
        // starts at once.
        if (Build.VERSION.SDK_INT >= 29) {//Android10及以上
            Flog.d("mock_monitor", "Android10及以上，不需要申请权限");
            startMonitor();
        } else {//Android9.0及以下需要申请权限
            Flog.d("mock_monitor", "Android9.0及以下，需要申请权限");
            // Requests WRITE_EXTERNAL_STORAGE with a rationale text and a second text pointing the
            // user to system settings.
            PermissionUnit unit = new PermissionUnit(Manifest.permission.WRITE_EXTERNAL_STORAGE, "为了生成api监测日志（此功能仅在测试使用），需要申请您的文件读写权限", "要生成api监测日志（此功能仅在测试使用），请在系统设置中打开游戏的文件读写权限");
            AllinPermission.requestPermission(new RequestParams(ActivityLifeCycleManager.ins().getMainActivity())
                    .permission(unit)
                    .setRequestPermissionCallback(new OnRequestPermissionCallback() {
                        @Override
                        public void onSinglePermission(SinglePermissionResult result) {
                            // A denial only shows a toast; monitoring stays off.
                            if (result.isGranted) {//说明已经被用户允许
                                startMonitor();

                            } else {
                                ToastManager.showToast(ActivityLifeCycleManager.ins().getMainActivity(), "请同意权限后使用功能");
                            }
                        }
                    }));
        }
    }

    private void startMonitor() {
        Flog.d("mock_monitor", "开启api检测");
        // Depends on init having created the model, logger and monitor; the log line is shown
        // first, then the logger starts before the auto monitor.
        mModelToolsMock.showLog("悬浮球展示，自动开启api检测");
        mApiLogger.start();
        mModelAutoMonitor.start();
    }

    /**
     * Null until init runs.
     */
    public ToolsMockModel getToolsMockModel() {
        return mModelToolsMock;
    }

    public AutoMonitorModel getAutoMonitorModel() {
        return mModelAutoMonitor;
    }

    public ApiLogger getApiLogger() {
        return mApiLogger;
    }

    @Override
    public String getName() {
        return "tools_mock";
    }

    @Override
    public String getVersion() {
        return "3.6.0";
    }

    @Override
    public void attachBaseContext(Context base, String compId) {
    }

}
