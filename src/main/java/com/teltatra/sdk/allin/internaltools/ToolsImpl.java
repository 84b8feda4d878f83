/*
 * Exposes the SDK's "tools" common component as a singleton whose public methods each take a
 * parameter map and either return a value or report through BaseWrapperManager.wrapperCallback
 * under "commonComp" with the method's name. attachBaseContext builds the scheme delegate, and
 * init builds the info, network-card and upgrade delegates, sets up FileDownloader and the icon
 * manager, then starts an upgrade check and a device-info preload on a background thread. Most
 * getters forward to these delegates, so init has to run before they are called. Web view calls go
 * to WebViewImpl, while permissions, language, store jumps, screenshots, photos, ping and icon
 * switching go through their own managers. onDestroy unregisters the media and scheme delegates
 * from the activity lifecycle manager.
 */
package com.teltatra.sdk.allin.internaltools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.filedownloader.FileDownloader;
import com.teltatra.sdk.allin.base.allinbase.utils.DeviceUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.LanguageUtil;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebViewManager;
import com.teltatra.sdk.allin.base.allinbase.views.webview.container.ContainerType;
import com.teltatra.sdk.allin.common_comp.CommonCompTemplate;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.internaltools.commoninfo.InfoAcquireDelegate;
import com.teltatra.sdk.allin.internaltools.commoninfo.MediaDelegate;
import com.teltatra.sdk.allin.internaltools.commoninfo.NetworkCardDelegate;
import com.teltatra.sdk.allin.internaltools.download.DownloadDelegate;
import com.teltatra.sdk.allin.internaltools.photos.ChoosePhotosManager;
import com.teltatra.sdk.allin.internaltools.photos.interfaces.ChoosePhotosCallback;
import com.teltatra.sdk.allin.internaltools.ping.PingManager;
import com.teltatra.sdk.allin.internaltools.scheme.SchemeDelegate;
import com.teltatra.sdk.allin.internaltools.screenshot.ScreenShotCallback;
import com.teltatra.sdk.allin.internaltools.screenshot.ScreenShotEventDispatcher;
import com.teltatra.sdk.allin.internaltools.screenshot.ScreenShotListenManager;
import com.teltatra.sdk.allin.internaltools.screenshot.ScreenShotListener;
import com.teltatra.sdk.allin.internaltools.switchicon.SwitchIconManager;
import com.teltatra.sdk.allin.internaltools.upgrade.ApkUtil;
import com.teltatra.sdk.allin.internaltools.upgrade.UpgradeDelegate;
import com.teltatra.sdk.allin.plugin.permission.AllinPermission;
import com.teltatra.sdk.allin.plugin.permission.RequestParams;
import com.teltatra.sdk.allin.plugin.permission.callback.OnRequestPermissionCallback;
import com.teltatra.sdk.allin.plugin.permission.internal.entity.SinglePermissionResult;
import com.teltatra.sdk.allin.plugin.permission.permissionx.callback.ForwardSettingsCallback;
import com.teltatra.sdk.allin.plugin.simulator_checker.SimulatorChecker;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * attachBaseContext, init and onDestroy override the CommonCompTemplate hooks, and getName gives
 * this component the name "tools".
 */
public class ToolsImpl extends CommonCompTemplate {

    private static final String TAG = "ToolsImpl";

    /**
     * Languages that setAppLanguage accepts in the oversea environment. Matching uses
     * List.contains, so it is exact and case-sensitive: "zh-tw" or "en-US" is rejected with 20061.
     */
    private static final List<String> SUPPORTED_LANGUAGE_LIST = Arrays.asList("zh", "zh-TW", "en", "fr", "de", "es", "pt", "ru", "ko", "th", "ja");

    /**
     * Created eagerly and returned by getInstance. The delegate fields below are filled on this
     * one object by attachBaseContext and init.
     */
    private static final ToolsImpl sInstance = new ToolsImpl();

    /**
     * Assigned only in init. The device-info getters, getPlatformId and getLocation dereference
     * it, so they need init to have run first.
     */
    private InfoAcquireDelegate mAcquireDelegate;

    /**
     * Built in attachBaseContext rather than init, so initSchemeList can be used once the base
     * context is attached. onDestroy removes it as a lifecycle listener.
     */
    private SchemeDelegate mSchemeDelegate;

    /**
     * Built lazily on the first saveImageToAlbum call and null until then, which is why onDestroy
     * checks it before unregistering.
     */
    private MediaDelegate mMediaDelegate;

    /**
     * Assigned in init and shared by the three network-card methods, which pass their maps through
     * unchanged.
     */
    private NetworkCardDelegate mNetworkCardDelegate;

    /**
     * Assigned in init. init's background task calls startUpgrade(true), while the public
     * startUpgrade passes false.
     */
    private UpgradeDelegate mUpgradeDelegate;

    @Override
    public void attachBaseContext(Context context, String compId) {
        Flog.d(TAG, "attachBaseContext: compId:" + compId);
        // Only the scheme delegate is built at attach time; the other delegates wait for init.
        mSchemeDelegate = new SchemeDelegate();
    }

    public static ToolsImpl getInstance() {
        return sInstance;
    }

    @Override
    public void init() {
        super.init();
        mAcquireDelegate = new InfoAcquireDelegate();
        mNetworkCardDelegate = new NetworkCardDelegate();
        mUpgradeDelegate = new UpgradeDelegate();

        // 初始化 FileDownloader 组件，后续使用直接获取默认实例即可
        FileDownloader.setup(AllinBaseManager.getInstance().getContext().getApplicationContext());
        // Initialising the icon manager here lets getSupportedAppIcons, switchAppIcon and
        // getCurrentAppIcon use it later.
        SwitchIconManager.getInstance().init();

        // The upgrade check and the device-info preload run through ThreadUtil off the calling
        // thread, so init returns before either one finishes.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                mUpgradeDelegate.startUpgrade(true);
                preLoadDeviceInfo();
            }
        });
    }

    /**
     * Calls the CPU and GPU lookups and discards their results. On a simulator only the CPU lookup
     * runs, because the GPU query is skipped there.
     */
    private void preLoadDeviceInfo() {
        AllinSystemUtils.getCpuType();
        // 操作 OpenGl 底层较多，模拟器处理时延极长
        if (SimulatorChecker.isSimulator(AllinBaseManager.getInstance().getContext())) {
            return;
        }
        // The GPU query takes the main activity from ActivityLifeCycleManager as its argument.
        AllinSystemUtils.getGPUInfo(ActivityLifeCycleManager.ins().getMainActivity());
    }

    /**
     * 提前加载配置
     * */
    public void initWebviewWithConfig(Map<String, Object> params) {
        WebViewImpl.initConfig(params);
    }

    // 设置webview的样式
    public void setWebViewStyle(Map<String, Object> params) {
        // Both guards log and return without any callback, which leaves the global container type
        // unchanged.
        if (params == null) {
            Flog.e(TAG, "params is null");
            return;
        }

        if (!params.containsKey("style")) {
            Flog.e(TAG, "params is wrong, does not contain \"style\"!!!");
            return;
        }

        // style defaults to 0. The value is parsed from its String.valueOf text, so Integer 1 and
        // "1" both give 1. "1.0" or "full" throws NumberFormatException, which is ignored, so
        // style stays 0 and is passed to ContainerType.fromType.
        int style = 0;
        try {
            style = Integer.parseInt(String.valueOf(params.get("style")));
        } catch (NumberFormatException e) {
        }

        ContainerType containerType = ContainerType.fromType(style);
        // The container type is set globally on AllinWebViewManager, not on a single web view.
        AllinWebViewManager.getInstance().setGlobalContainerType(containerType);
    }

    /**
     * 打开指定url的webview
     *
     * @param params
     *              "url":"展示页面的URL"
     *              "type": 0默认,1全屏
     *              "orientation": 方向
     *              "safeModeColor": 横屏，safe模式下左右两边的颜色
     *              "imgTitle": 标题栏的图片
     *              "strTitle":标题栏的文字
     *              "txtColor":标题栏文字的颜色
     *              "leftImgName": 返回按钮图片
     *              "btnColor":btn按钮的颜色
     *              "rightImgName":刷新按钮图片
     *              "closeImgName": 关闭按钮
     */
    public void openWebviewUrl(Map<String, Object> params) {
        // Opening, closing, bridge registration and JS calls all go statically to WebViewImpl with
        // the map untouched.
        WebViewImpl.openWebViewUrl(params);
    }

    // 关闭webview
    public void closeWebview(Map<String, Object> params) {
        WebViewImpl.closeWebView(params);
    }

    /**
     * 注册webview的消息监听,jsBridge
     *
     * @param params 包含的参数：
     * jsEventName: string<br>
     * jsUrlProcess: (e)=>{}<br>
     * jsInterface: string<br>
     * jsMethodId: string<br>
     * 不同的type，jsEventName、jsUrlProcess、jsInterface、jsMethodId 代表的意义
     * JS_BRIDGE_TYPE_COMMON = 0;  jsEventName:必传，业务自己定义的名字事件<br>
     * JS_BRIDGE_TYPE_URL_PROCESS = 1; jsUrlProcess: 必传，监听的URL scheme<br>
     * JS_BRIDGE_TYPE_JS_INTERFACE = 2; jsInterface: 必传，JavascriptInterface的name, jsMethodId 必传，JavascriptInterface的method<br>
     * @return 注册成功 true，注册失败 false
     */
    public boolean registerJSBridge(Map<String, Object> params) {
        return WebViewImpl.registerJSBridge(params);
    }

    /**
     * 调用JS
     * @param params 包含的参数：
     * funName: javascript 函数名
     * json：params 为json,会被调用js转为json
     * @return 调用成功 true，调用失败 false
     */
    public boolean callJs(Map<String, Object> params) {
        return WebViewImpl.callJs(params);
    }

    /**
     * 接收业务侧传入的scheme 跳转列表，用于拦截未安装的应用
     *
     * @param params 参数格式： Map<String, Map<String, String>>，最外层 key 为 appKey，value 为 Map<String, String> 类型，Map 中的 key 为 scheme，value 为安装包下载链接
     */
    public void initSchemeList(Map<String, Object> params) {
        // Uses the delegate created in attachBaseContext, so it does not depend on init.
        mSchemeDelegate.initSchemeList(params);
    }

    /**
     * android 侧的获取应用 id 对象
     */
    public String getAppId(Map<String, Object> params) {
        // This getter and the other info getters ignore the params map and return the delegate's
        // value directly.
        return mAcquireDelegate.getAppId();
    }

    /**
     * 获取app渠道
     */
    @Deprecated
    public String getChannel(Map<String, Object> params) {
        return mAcquireDelegate.getChannel();
    }

    /**
     * getChannel, getPayChannel and getRealChannel all return the same delegate getChannel value.
     */
    public String getPayChannel(Map<String, Object> params) {
        return mAcquireDelegate.getChannel();
    }

    // 同getPayChannel
    public String getRealChannel(Map<String, Object> params) {
        return mAcquireDelegate.getChannel();
    }

    /**
     * 获取包渠道
     */
    @Deprecated
    public String getMarketChannel(Map<String, Object> params) {
        return mAcquireDelegate.getPackageChannel();
    }

    // 包渠道
    public String getPackageChannel(Map<String, Object> params) {
        // Returns the same value as the deprecated getMarketChannel.
        return mAcquireDelegate.getPackageChannel();
    }

    /**
     * 获取android设备id
     */
    public String getDeviceId(Map<String, Object> params) {
        return mAcquireDelegate.getDeviceId();
    }

    /**
     * 获取android Imsi 信息
     */
    public String getImsi(Map<String, Object> params) {
        return mAcquireDelegate.getImsi();
    }

    /**
     * 获取android Imei 信息
     */
    public String getImei(Map<String, Object> params) {
        return mAcquireDelegate.getImei();
    }

    /**
     * 获取运营商
     */
    public String getMobileOperators(Map<String, Object> params) {
        return mAcquireDelegate.getMobileOperators();
    }

    /**
     * 获取总的的磁盘空间
     */
    public long getTotalDiskSpace(Map<String, Object> params) {
        return mAcquireDelegate.getTotalDiskSpace();
    }

    /**
     * 获取空闲的磁盘空间
     */
    public long getFreeDiskSpace(Map<String, Object> params) {
        return mAcquireDelegate.getFreeDiskSpace();
    }

    /**
     * 获取设备总内存
     */
    public long getTotalMemory(Map<String, Object> params) {
        return mAcquireDelegate.getTotalMemory();
    }

    /**
     * 获取App内存总量
     */
    public long getAppMemory(Map<String, Object> params) {
        return mAcquireDelegate.getAppMemory();
    }

    /**
     * 获取设备剩余容量
     */
    public long getFreeMemory(Map<String, Object> params) {
        return mAcquireDelegate.getFreeMemory();
    }

    /**
     * 获取设备类型 android
     */
    public String getDeviceType(Map<String, Object> params) {
        return mAcquireDelegate.getDeviceType();
    }

    /**
     * 获取CPU名称
     */
    public String getCPUName(Map<String, Object> params) {
        return mAcquireDelegate.getCPUName();
    }

    /**
     * 获取CPU type信息
     */
    public String getCPUType(Map<String, Object> params) {
        return mAcquireDelegate.getCPUType();
    }

    /**
     * 获取GPU型号信息
     */
    public String getGPUType(Map<String, Object> params) {
        return mAcquireDelegate.getGPUType();
    }

    /**
     * 获取CPU使用率
     */
    public float getCPUUsage(Map<String, Object> params) {
        return mAcquireDelegate.getCPUUsage();
    }

    /**
     * 分辨率
     */
    public String getScreenResolution(Map<String, Object> params) {
        return mAcquireDelegate.getScreenResolution();
    }

    /**
     * 系统版本
     */
    public String getSystemVersion(Map<String, Object> params) {
        return mAcquireDelegate.getSystemVersion();
    }

    /**
     * 返回root状态
     */
    public boolean isRoot(Map<String, Object> params) {
        return mAcquireDelegate.isRoot();
    }

    /**
     * 获取架构
     */
    public String getDeviceArch(Map<String, Object> params) {
        return mAcquireDelegate.getDeviceArch();
    }

    public boolean is64bitArch(Map<String, Object> params) {
        return mAcquireDelegate.is64bitArch();
    }

    public boolean isX86Arch(Map<String, Object> params) {
        return mAcquireDelegate.isX86Arch();
    }

    /**
     * This is the same emulator check that getPlatformId uses before its pad check.
     */
    public boolean isEmulator(Map<String, Object> params) {
        return mAcquireDelegate.isEmulator();
    }

    public String getEmulatorBrands(Map<String, Object> params) {
        return mAcquireDelegate.getEmulatorBrands();
    }

    public boolean isNotificationEnable(Map<String, Object> params) {
        return mAcquireDelegate.isNotificationEnable();
    }

    /**
     * 获取位置
     * */
    public void getLocation(Map<String, Object> params) {
        // The method returns void, so the delegate call's outcome is not handed back to the caller
        // here.
        mAcquireDelegate.getLocation();
    }

    public String getTestId(Map<String, Object> params) {
        return mAcquireDelegate.getTestId();
    }

    /**
     * params must be non-null. The raw filePath object, which may be null or not a String, goes to
     * the media delegate without conversion.
     */
    public void saveImageToAlbum(Map<String, Object> params) {
        // Built on first use; later calls reuse the same instance until the component is
        // destroyed.
        if (mMediaDelegate == null)
            mMediaDelegate = new MediaDelegate();

        mMediaDelegate.saveImageToAlbum(params.get("filePath"));
    }

    /**
     * 网络检测
     */
    public void monitorNetworkCardState(Map<String, Object> params) {
        // Passes the map straight to the network-card delegate built in init.
        mNetworkCardDelegate.monitorNetworkCardState(params);
    }

    public void readNetworkCardState(Map<String, Object> paramMap) {
        mNetworkCardDelegate.readNetworkCardState(paramMap);
    }

    public void bindNetworkCard(Map<String, Object> paramMap) {
        mNetworkCardDelegate.bindNetworkCard(paramMap);
    }

    /**
     * 下载文件
     *
     * @param params 包含的参数<br>
     * url:string;<br>
     * md5:string;<br>
     */
    public void startDownload(Map<String, Object> params) {
        // DownloadDelegate is used statically. cancelDownload ignores its params and stops
        // whatever task is current.
        DownloadDelegate.startDownload(params);
    }

    /**
     * 结束下载当前的任务<br>
     */
    public void cancelDownload(Map<String, Object> params) {
        DownloadDelegate.cancelDownload();
    }

    /**
     * 通过传入的 apk 文件路径安装更新应用
     * @param params
     */
    public void installApk(Map<String, Object> params) {
        // A missing apkFilePath becomes "", so ApkUtil.installApk receives new File("") instead of
        // a null path. Any non-String value is converted with toString.
        Object apkFilePath = params.get("apkFilePath");
        if (apkFilePath == null) {
            apkFilePath = "";
        }
        File file = new File(apkFilePath.toString());
        // The install is started against the main activity from ActivityLifeCycleManager.
        ApkUtil.installApk(ActivityLifeCycleManager.ins().getMainActivity(), file);
    }
    /**
     * 实现打开应用商店下载地址
     * */
    @Deprecated
    public boolean openAppStore(Map<String, Object> map) {
        // Deprecated variant of jumpAppstoreDetailUrl that covers five channels. It returns false
        // for any other channel without opening anything, and also returns false if building or
        // starting the intent throws.
        boolean isSuccess = false;
        String channel = AllinDataManager.getInstance().getChannel();
        List<String> channelList = Arrays.asList("huawei", "vivo", "oppo", "honor", "ysdk");
        try {
            // contains is case-sensitive while the branches use equalsIgnoreCase, so only a
            // channel that exactly matches the lowercase list reaches them.
            if (channelList.contains(channel)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The default market URI targets this app's package name; setPackage below
                // restricts which store app receives it.
                intent.setData(Uri.parse("market://details?id=" + AllinSystemUtils.getPackageName()));
                if ("huawei".equalsIgnoreCase(channel)) {
                    intent.setPackage("com.huawei.appmarket");
                } else if ("vivo".equalsIgnoreCase(channel)) {
                    intent.setPackage("com.bbk.appstore");
                } else if ("oppo".equalsIgnoreCase(channel)) {
                    // This channel has two candidate store packages. The first is used if it is
                    // installed; otherwise the second is set without an installed check.
                    if (ApkUtil.isAppInstalled(AllinBaseManager.getInstance().getContext(), "com.heytap.market")) {
                        intent.setPackage("com.heytap.market");
                    } else {
                        intent.setPackage("com.oppo.market");
                    }
                } else if ("honor".equalsIgnoreCase(channel)) {
                    intent.setPackage("com.hihonor.appmarket");
                } else if ("ysdk".equalsIgnoreCase(channel)) {
                    intent.setPackage("com.tencent.android.qqdownloader");
                }
                // If startActivity throws, for example ActivityNotFoundException when no app
                // handles the intent, the catch prints it and the method returns false.
                ActivityLifeCycleManager.ins().getMainActivity().startActivity(intent);
                isSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * 调用系统浏览器
     * @param params
     * url 需要打开的链接
     * @return
     */
    public boolean openSystemBrowser(Map<String, Object> params) {
        // Only a String url is passed on. A null params map throws, and any other url type returns
        // false without calling ApkUtil.
        boolean isSuccess = false;
        Object urlObj = params.get("url");
        if (urlObj instanceof  String) {
            String url = urlObj.toString();
            isSuccess = ApkUtil.openExternalBrowser(url);
        }
        return isSuccess;
    }

    /**
     * 准备销毁组件
     */
    @Override
    public void onDestroy() {
        // Template teardown runs first. The media and scheme delegates are then removed as
        // activity lifecycle listeners, and the null check covers a media delegate that
        // saveImageToAlbum never created.
        super.onDestroy();
        if (mMediaDelegate != null) {
            ActivityLifeCycleManager.ins().removeActivityLifeCycleListener(mMediaDelegate);
        }
        if (mSchemeDelegate != null) {
            ActivityLifeCycleManager.ins().removeActivityLifeCycleListener(mSchemeDelegate);
        }
    }

    /**
     * 描述: 请求敏感权限
     * 用例: 无
     * 参数: <p>
     * permissions: List<String>
     */
    public void requestPermission(Map<String, Object> params) {
        // The whole params map is passed as extra params, the SDK's own dialog is turned off, and
        // the last activity hosts the request. Each permission's outcome arrives separately
        // through onSinglePermission.
        AllinPermission.requestPermission(
                new RequestParams(ActivityLifeCycleManager.ins().getLastActivity())
                        .useSdkDialog(false)
                        .setExtraParams(params)
                        .setRequestPermissionCallback(new OnRequestPermissionCallback() {
                            @Override
                            public void onSinglePermission(SinglePermissionResult singlePermissionResult) {
                                int code = singlePermissionResult.code;
                                String msg = singlePermissionResult.msg;
                                String permission = singlePermissionResult.permission;
                                boolean isGranted = singlePermissionResult.isGranted;
                                boolean isPermanentDenied = singlePermissionResult.isPermanentDenied;

                                // The result JSON carries permission, granted and permanentDenied.
                                // The code and msg values come straight from the single result.
                                JSONObject resultJson = new JSONObject();
                                try {
                                    resultJson.put("permission", permission);
                                    resultJson.put("granted", isGranted);
                                    resultJson.put("permanentDenied", isPermanentDenied);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Runs once per onSinglePermission call, so a request covering
                                // several permissions can produce several requestPermission
                                // callbacks.
                                BaseWrapperManager.getInstance()
                                        .wrapperCallback("commonComp", "requestPermission", code, msg, resultJson);
                            }
                        })
        );
    }

    public void isPermissionGranted(Map<String,Object> params) {
        // permission stays "" when the key is missing or the value is not a String. In the second
        // case the ClassCastException is caught and printed, and isGranted is then asked about "".
        String permission = "";
        if (params.containsKey("permission")) {
            try {
                permission = (String) params.get("permission");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        boolean isGranted = AllinPermission.isGranted(ActivityLifeCycleManager.ins().getLastActivity(), permission);
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("permission", permission);
            resultJson.put("granted", isGranted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The answer is reported through the callback with code 1 and an empty message rather than
        // returned. granted reflects AllinPermission.isGranted checked against the last activity.
        BaseWrapperManager.getInstance()
                .wrapperCallback("commonComp", "isPermissionGranted", 1, "", resultJson);
    }

    public void forwardToSettings(Map<String,Object> params) {
        // null is passed as the second argument along with an empty ForwardSettingsCallback, so
        // the settings outcome is not reported anywhere.
        AllinPermission.forwardToSettings(
                ActivityLifeCycleManager.ins().getLastActivity(),
                null,
                new ForwardSettingsCallback() {
                    @Override
                    public void onResult(List<String> allGrantedPermissions, List<String> deniedPermissions) {
                    }
                }
        );
        // This success callback is sent with an empty JSON object as soon as forwardToSettings
        // returns, whatever the user then does in settings.
        BaseWrapperManager.getInstance()
                .wrapperCallback("commonComp", "forwardToSettings", 1, "", new JSONObject());
    }

    /**
     * 1 手机  2 平板
     * */
    public static final int PLATFORM_ANDROID_PHONE = 1;
    public static final int PLATFORM_ANDROID_PAD = 2;
    /**
     * 获取当前设备平台id，模拟器按手机处理
     * @param params
     * @return
     */
    public int getPlatformId(Map<String, Object> params) {
        // The emulator check comes first, so an emulator with a tablet-sized screen still returns
        // 1. Otherwise DeviceUtil.isPad chooses between 2 and 1.
        if (mAcquireDelegate.isEmulator()) {
            return PLATFORM_ANDROID_PHONE;
        }
        if (DeviceUtil.isPad(AllinBaseManager.getInstance().getContext())) {
            return PLATFORM_ANDROID_PAD;
        }
        return PLATFORM_ANDROID_PHONE;
    }

    /**
     * 设置应用内语言
     * @param params
     *          <p>
     *          language: String
     *          <p>
     *          "zh": 中文
     *          <p>
     *          "en": 英语
     *          <p>
     *          "zh-TW": 繁体中文
     *          <p>
     *          "fr": 法语
     *          <p>
     *          "de": 德语
     *          <p>
     *          ...
     */
    public void setAppLanguage(Map<String, Object> params) {
        // Every outcome is reported once through callbackSetLanguage: 20060 for a null map, a
        // non-String value or an empty string; 20061 for an unsupported language; 1 on success;
        // and 20063 if applying the language throws.
        if (params == null) {
            Flog.e(getName(), "setAppLanguage params is null");
            callbackSetLanguage(20060, "setAppLanguage params is null");
            return;
        }
        Object obj = params.get("language");
        if (!(obj instanceof String)) {
            callbackSetLanguage(20060, "setAppLanguage params is not string");
            return;
        }
        String language = (String) obj;
        if (TextUtils.isEmpty(language)) {
            callbackSetLanguage(20060, "setAppLanguage params language is empty");
            return;
        }
        // The oversea environment accepts SUPPORTED_LANGUAGE_LIST; otherwise only "zh" passes. For
        // example, "en" reports 1 in the oversea environment and 20061 otherwise.
        if (AllinDataManager.getInstance().isOverseaEnv()) {
            if (!SUPPORTED_LANGUAGE_LIST.contains(language)) {
                callbackSetLanguage(20061, "sdk not support language:" + language);
                return;
            }
        } else {
            if (!"zh".equals(language)) {
                callbackSetLanguage(20061, "sdk not support language:" + language);
                return;
            }
        }
        Activity currentActivity = ActivityLifeCycleManager.ins().getLastActivity();
        try {
            LanguageUtil.setAppLanguage(currentActivity, language);
            // The language is persisted under allin_sdk_language only after
            // LanguageUtil.setAppLanguage returns normally. If it throws, the stored value is
            // unchanged and 20063 is reported with the exception message.
            MMKVUtils.saveString("allin_sdk_game_config", "allin_sdk_language", language);
            callbackSetLanguage(1, "success");
        } catch (Exception e) {
            callbackSetLanguage(20063, e.getMessage());
        }
    }

    private void callbackSetLanguage(int code, String msg) {
        // The extra JSON is always null for setAppLanguage callbacks.
        BaseWrapperManager.getInstance().wrapperCallback("commonComp", "setAppLanguage", code, msg, null);
    }

    /**
     * 获取应用内语言
     * @param params
     *          <p>
     *          当前设置的应用内语言
     *          <p>
     *          "zh": 中文
     *          <p>
     *          "en": 英语
     *          <p>
     *          "zh-TW": 繁体中文
     *          <p>
     *          "fr": 法语
     *          <p>
     *          "de": 德语
     *          <p>
     *          ...
     */
    public String getAppLanguage(Map<String, Object> params) {
        // Outside the oversea environment "zh" is returned without consulting LanguageUtil, which
        // matches setAppLanguage accepting only "zh" there.
        if (AllinDataManager.getInstance().isOverseaEnv()) {
            return LanguageUtil.getAppLanguage();
        } else {
            return "zh";
        }
    }

    /**
     *  跳转到sdk配置的下载更新页面
     * @param params
     *
     */
    public void startUpgrade(Map<String, Object> params) {
        // false marks this as a caller-triggered upgrade, unlike the automatic one in init, which
        // passes true.
        mUpgradeDelegate.startUpgrade(false);
    }

    /**
     * 跳转应用商店定向页
     * @param params
     * */
    public void jumpAppstoreDetailUrl(Map<String, Object> params) {
        // Extends openAppStore's channel list with three more channels. An unsupported channel, a
        // missing appstoreUrl for ks, or any exception reports 20108; success reports 1.
        Activity activity = ActivityLifeCycleManager.ins().getMainActivity();
        String channel = AllinDataManager.getInstance().getChannel();
        List<String> channelList = Arrays.asList("huawei", "vivo", "oppo", "honor", "ysdk", "google", "ksoppo", "ks");
        // The match is exact and case-sensitive, as in openAppStore.
        if (!channelList.contains(channel)) {
            BaseWrapperManager.getInstance().wrapperCallback("commonComp", "jumpAppstoreDetailUrl", 20108, "不支持的渠道", null);
            return;
        }
        Object appstoreUrl = params.get("appstoreUrl");
        // Only ks requires appstoreUrl; for every other channel the value is ignored.
        if ("ks".equalsIgnoreCase(channel) && appstoreUrl == null) {
            BaseWrapperManager.getInstance().wrapperCallback("commonComp", "jumpAppstoreDetailUrl", 20108, "ks 二级渠道跳转 appstoreUrl 不能为空", null);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The default market URI is used unless the channel is ks, where the caller's
            // appstoreUrl replaces it and no package is set, so any app that handles that URI may
            // open it.
            intent.setData(Uri.parse("market://details?id=" + AllinSystemUtils.getPackageName()));
            if ("huawei".equalsIgnoreCase(channel)) {
                intent.setPackage("com.huawei.appmarket");
            } else if ("vivo".equalsIgnoreCase(channel)) {
                intent.setPackage("com.bbk.appstore");
            } else if ("oppo".equalsIgnoreCase(channel) || "ksoppo".equalsIgnoreCase(channel)) {
                if (ApkUtil.isAppInstalled(AllinBaseManager.getInstance().getContext(), "com.heytap.market")) {
                    intent.setPackage("com.heytap.market");
                } else {
                    intent.setPackage("com.oppo.market");
                }
            } else if ("honor".equalsIgnoreCase(channel)) {
                intent.setPackage("com.hihonor.appmarket");
            } else if ("ysdk".equalsIgnoreCase(channel)) {
                intent.setPackage("com.tencent.android.qqdownloader");
            } else if ("google".equalsIgnoreCase(channel)) {
                intent.setPackage("com.android.vending");
            } else if ("ks".equalsIgnoreCase(channel)) {
                // The cast throws ClassCastException for a non-String value, and the catch turns
                // it into a 20108 callback carrying the exception message.
                intent.setData(Uri.parse((String) appstoreUrl));
            }
            // If starting the activity throws, including when activity is null, the exception is
            // reported as 20108 instead of success.
            activity.startActivity(intent);
            BaseWrapperManager.getInstance().wrapperCallback("commonComp", "jumpAppstoreDetailUrl", 1, "success", null);
        } catch (Exception e) {
            BaseWrapperManager.getInstance().wrapperCallback("commonComp", "jumpAppstoreDetailUrl", 20108, "打开应用商店失败 " + e.getMessage(), null);
        }
    }

    /**
     * @description
     * 启动SDK截图监听服务
     * @usage
     * 1, 启动游戏截图SDK服务
     * 2, 当玩家截图后触发回调通知
     * @paramType json
     */
    public void startScreenShotListener(Map<String, Object> params) {
        // Listening starts before the dispatcher's listener is set. Each shot logs the uri and
        // reports code 1 through ScreenShotCallback.
        ScreenShotListenManager.newInstance().startListen();
        ScreenShotEventDispatcher.newInstance().setScreenShotConfigListener(new ScreenShotListener() {
            @Override
            public void onShot(String uri) {
                Flog.d(TAG, "startScreenShotListener onShot filePath:" + uri);
                // The uri is only logged; the callback passes null as its extra data.
                ScreenShotCallback.onShotCallback(1, "触发了SDK截屏事件监听", null);
            }
        });
    }

    /**
     * 停止Tools SDK注册的截屏监听服务
     */
    public void stopScreenShotListener(Map<String, Object> params) {
        // Reverses startScreenShotListener in the same order: listening stops first, then the
        // dispatcher's listener is cleared.
        ScreenShotListenManager.newInstance().stopListen();
        ScreenShotEventDispatcher.newInstance().stopScreenShotConfigListener();
    }

    /**
     * 调用相册选择一张或多张图片
     * @param params 包含文件选择的相关参数
     */
    public void choosePhotos(Map<String, Object> params) {
        // The code, message and extra JSON from ChoosePhotosManager are forwarded unchanged under
        // choosePhotos.
        ChoosePhotosManager.getInstance().choosePhotos(params, new ChoosePhotosCallback() {
            @Override
            public void onResult(int code, String msg, JSONObject extra) {
                BaseWrapperManager.getInstance().wrapperCallback("commonComp", "choosePhotos", code, msg, extra);
            }
        });
    }

    /**
     * ping 一个域名或者IP 地址，阻塞同步执行
     * @param params 包含ping 的相关参数(domain, onceTimeOutMs, pingTime, pingTimeBetweenMS, globalTimeOutMS)
     */
    public String pingSync(Map<String, Object> params) {
        // Blocks the caller until PingManager returns. A null result becomes an empty string
        // rather than null.
        JSONObject result = PingManager.getInstance().pingSync(params);
        if (result != null) {
            return result.toString();
        }
        return "";
    }

    /**
     * ping 一个域名或者IP 地址，异步执行，结果通过回调给到业务
     * @param params 包含ping 的相关参数(domain, onceTimeOutMs, pingTime, pingTimeBetweenMS, globalTimeOutMS)
     */
    public void pingAsync(Map<String, Object> params) {
        // Returns at once; PingManager delivers the results itself.
        PingManager.getInstance().pingAsync(params);
    }

    /**
     * 获取支持的App 应用icon配置
     * @param params
     */
    public void getSupportedAppIcons(Map<String, Object> params) {
        // The icon list is wrapped as appIcons. If put throws JSONException, it is logged and the
        // callback still reports 1 with whatever extra was built.
        List<String> configList = SwitchIconManager.getInstance().getSupportedAppIcons();
        JSONObject extra = new JSONObject();
        JSONArray array = new JSONArray(configList);
        try {
            extra.put("appIcons", array);
        } catch (JSONException e) {
            Flog.e(TAG, "getSupportedAppIcons: " + e.getMessage(), e);
        }
        BaseWrapperManager.getInstance().wrapperCallback("commonComp", "getSupportedAppIcons", 1, "success", extra);
    }

    /**
     * 切换App 应用icon
     * @param params
     */
    public void switchAppIcon(Map<String, Object> params) {
        // The code and message from SwitchIconManager are forwarded with null extra.
        SwitchIconManager.getInstance().switchAppIcon(params, new SwitchIconManager.OnSwitchIconCallback() {
            @Override
            public void onResult(int code, String msg) {
                BaseWrapperManager.getInstance().wrapperCallback("commonComp", "switchAppIcon", code, msg, null);
            }
        });
    }

    /**
     * 获取当前应用 icon
     * @param params
     */
    public String getCurrentAppIcon(Map<String, Object> params) {
        return SwitchIconManager.getInstance().getCurrentAppIcon();
    }

    @Override
    public String getName() {
        // This name is also used as the log tag in setAppLanguage's null-params check.
        return "tools";
    }

    @Override
    public String getVersion() {
        return "3.6.20";
    }
}
