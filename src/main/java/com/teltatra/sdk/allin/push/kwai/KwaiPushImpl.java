/*
 * Wires the game SDK's push plugin to the KwaiPush notification SDK and the KwaiLink long
 * connection, as a process-wide singleton. Startup runs initKlinkGlobal and then initKwaiPushSDK,
 * either from onAppCreate once privacy is agreed or from init. Both are gated by mInitFinish,
 * which only initKwaiPushSDK sets, so their order matters. On a platform login event,
 * requestAndRefreshPushToken fetches passport data, writes uid, service token and staging flag
 * through a ContentProvider, starts the link client and refreshes the push token. getPushData
 * reads that data back in any process, and a role update with timing "0" binds the role id to the
 * uid.
 */
package com.teltatra.sdk.allin.push.kwai;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.kwai.android.common.bean.NotificationSmallIcon;
import com.kwai.android.common.bean.PushData;
import com.kwai.android.common.intercept.Interceptor;
import com.kwai.android.dispatcher.KwaiPush;
import com.kwai.android.dispatcher.PushConfig;
import com.kwai.android.register.core.click.ClickChain;
import com.kwai.chat.kwailink.base.KwaiLinkGlobal;
import com.kwai.chat.kwailink.base.LinkGlobalConfig;
import com.kwai.chat.kwailink.client.KwaiLinkClient;
import com.kwai.chat.kwailink.client.LinkEventListener;
import com.kwai.chat.kwailink.client.LinkPushTokenListener;
import com.kwai.chat.kwailink.client.PacketReceiveListener;
import com.kwai.chat.kwailink.client.PushNotifierListener;
import com.kwai.chat.kwailink.client.ServiceCreatedListener;
import com.kwai.chat.kwailink.constants.Environment;
import com.kwai.chat.kwailink.data.ClientAppInfo;
import com.kwai.chat.kwailink.data.PacketData;
import com.kwai.chat.kwailink.data.ZtCommonInfo;
import com.kwai.chat.kwailink.log.KLog;
import com.kwai.chat.kwailink.utils.AndroidUtils;
import com.kwai.lib.interfacies.IPushApiBuilder;
import com.kwai.middleware.azeroth.Azeroth;
import com.kwai.middleware.azeroth.network.AzerothApiParams;
import com.kwai.middleware.azeroth.network.AzerothApiRequester;
import com.kwai.middleware.azeroth.network.BaseApiParams;
import com.kwai.middleware.azeroth.network.IApiRouter;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiNetException;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.Gson;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.eventbus.KwaiEventBus;
import com.teltatra.sdk.allin.push.PushTemplate;
import com.teltatra.sdk.allin.push.kwai.activity.NotificationTransitActivity;
import com.teltatra.sdk.allin.push.kwai.bean.PassportInfoBean;
import com.teltatra.sdk.allin.push.kwai.bean.PushInitData;
import com.teltatra.sdk.allin.push.kwai.request.PushBindRequest;
import com.teltatra.sdk.allin.push.kwai.request.PushPassportRequest;
import com.teltatra.sdk.allin.push.kwai.util.KwaiPushUtil;
import com.teltatra.sdk.allin.push.local.LocalPushImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class KwaiPushImpl extends PushTemplate {
    private final static String TAG = "KwaiPushImpl";
    /**
     * Set in attachBaseContext and used by init and by the passport callback, so attachBaseContext
     * must run before them.
     */
    private Application mApplication;
    private KwaiLinkClient mKwaiLinkClient;
    private boolean mInitFinish = false;
    /**
     * Retry counter for requestAndRefreshPushToken only; each platform login event resets it to 0.
     */
    private int retryTimes = 0;
    /**
     * Starts as an empty object so its getters work before the first provider read; getPushData
     * replaces it whole when stored JSON is present.
     */
    private PushInitData mPushData = new PushInitData();

    /**
     * URL parameter keys under which getUrlParams sends the service token and uid.
     */
    private static final String SID_PARAMS = "gamecloud.account.passport_st";
    private static final String UID_PARAMS = "userId";
    /**
     * MMKV file that setPushData reads the current environment name from.
     */
    public static final String KV_FILE_CHANNEL_CONFIG = "all_config_channel";

    private boolean mAutoForeGround = false;

    /**
     * Keeps the Application for init and for writing push data; the base class is called first.
     */
    @Override
    public void attachBaseContext(Application application, Context base, String pluginConfig) {
        super.attachBaseContext(application, base, pluginConfig);
        mApplication = application;
    }

    @Override
    public void onAppCreate(Context context) {
        super.onAppCreate(context);
        Flog.d(TAG, "onAppCreate.isAgree = " + AllinDataManager.getInstance().isPrivacyAgree());

        // Without privacy consent nothing starts here; init later runs both steps with no consent
        // check.
        if (AllinDataManager.getInstance().isPrivacyAgree()) {
            // initKlinkGlobal must come first, because initKwaiPushSDK sets mInitFinish, which
            // would make initKlinkGlobal return at once.
            initKlinkGlobal(context);
            initKwaiPushSDK(context);
        }
    }

    @Override
    public void init(Map<String, String> config) {
        super.init(config);
        // If onAppCreate already ran both steps, mInitFinish is true and these two calls do
        // nothing.
        initKlinkGlobal(mApplication);
        initKwaiPushSDK(AllinBaseManager.getInstance().getContext());
        // The listener is registered on each init call and reacts to three tags; other events are
        // ignored.
        KwaiEventBus.register(event -> {
                    if ("platform_login".equals(event.tag())) {
                        // Each login gets a fresh budget of retries before the passport request.
                        retryTimes = 0;
                        requestAndRefreshPushToken();
                    } else if ("platform_logout".equals(event.tag())) {
                        // Logoff only logs on success; the push data stored in the provider is
                        // left as it is.
                        getKwaiLinkClient().logoff(new Runnable() {
                            @Override
                            public void run() {
                                Flog.d(TAG, "klink logoff success， ");
                            }
                        });
                    } else if (event.tag().equals("platform_role_update")) {
                        // update_timing may come as a number or a string.
                        try {
                            // String.valueOf turns both an integer 0 and the string "0" into "0";
                            // any other value skips binding.
                            String timing = String.valueOf(event.getVal("update_timing"));
                            if ("0".equals(timing)) {
                                // The attempt count starts at 1, so bindRegId makes at most five
                                // requests.
                                bindRegId(AllinDataManager.getInstance().getUserData().getUid(), 1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Both local notification methods pass the config map unchanged to the LocalPushImpl
     * singleton.
     */
    public void scheduleLocalNotification(Map<String, Object> config) {
        LocalPushImpl.getInstance().scheduleLocalNotification(config);
    }

    public void cancelLocalNotification(Map<String, Object> config) {
        LocalPushImpl.getInstance().cancelLocalNotification(config);
    }


    /**
     * Holder idiom: the JVM creates the instance once, on the first getInstance call, under
     * class-initialization locking.
     */
    private static class InstanceImpl {
        private static final KwaiPushImpl mInstance = new KwaiPushImpl();
    }

    public static KwaiPushImpl getInstance() {
        return InstanceImpl.mInstance;
    }

    /**
     * Private so getInstance is the only way to obtain the object.
     */
    private KwaiPushImpl() {
    }

    @Override
    public String getPluginName() {
        return "push-kwai";
    }

    @Override
    public String getPluginVersion() {
        return "3.6.0";
    }

    public String getPushProvider() {
        return "kwai";
    }

    private void initKwaiPushSDK(Context context) {
        // Skips a null context and every call after the first; the flag is set before any
        // configuration, so later calls return at once.
        if (!mInitFinish && context != null) {
            Flog.d(TAG, "start init KwaiPushSDK");
            mInitFinish = true;

            PushConfig config = new PushConfig();

            //Notification 设置
            config.setNotificationSmallIcon(new NotificationSmallIcon() {
                @Override
                public int getNotificationSmallIcon() {
                    // The icon is looked up each time the SDK asks, using the context captured at
                    // init.
                    return KwaiPushUtil.getIcon(context);
                }
            });
            //Push API 支持，使用业务方提供的 OkHttp
            config.setApiBuilder(new IPushApiBuilder() {
                @Override
                public OkHttpClient getApiOkhttpClient() {
                    // Reuses the base API params from the Azeroth init params and adds the
                    // push-specific URL params to them.
                    BaseApiParams apiParams = Azeroth.get().getInitParams().getApiRequesterParams().getApiParams();
                    //补充 passport_st 与 userId 参数
                    apiParams.addApiParams(new AzerothApiParams() {
                        @Override
                        public Map<String, String> getUrlParams() {
                            // Re-reads the provider on each call, so a uid and token written after
                            // init, even by another process, are picked up; if nothing is stored,
                            // the previous mPushData values are sent.
                            getPushData(context);//读取跨进程存储的 Push 数据
                            Map<String, String> params = new HashMap<>();
                            params.put(SID_PARAMS, mPushData.getServiceToken());
                            params.put(UID_PARAMS, String.valueOf(mPushData.getUid()));
                            return params;
                        }
                    });
                    // Builds a requester named push whose router always returns getApiHost;
                    // switchHost is empty, so the host never changes, and the retry count limit is
                    // 3.
                    return AzerothApiRequester.newBuilder("push")
                            .setApiRouter(new IApiRouter() {
                                @Override
                                public void switchHost() {

                                }

                                @Override
                                public String getHost() {
                                    return getApiHost();
                                }
                            })
                            .setMaxRetryCount(3)
                            .setAzerothApiParams(apiParams)
                            .getOkHttpClientBuilder()
                            .build();
                }

                @Override
                public String getApiHost() {
                    // Picks the staging or production host from the staging flag in mPushData,
                    // which getPushData refreshes from the provider.
                    return mPushData.isStaging() ? "http://push.staging.kuaishou.com" : "https://push.gifshow.com";
                }
            });
            // The cast means a context that is not an Application throws ClassCastException here.
            KwaiPush.initialize((Application) context, config);

            // 添加点击链拦截器
            KwaiPush.addClickInterceptor(new Interceptor<ClickChain>() {

                @Override
                public void intercept(ClickChain chain) {
                    Flog.d(TAG, "click KwaiPush notification");

                    PushData pushData = chain.getPushData();
                    // Redirects every notification click to NotificationTransitActivity, carrying
                    // the channel enum name and, when present, the raw body as originContent, then
                    // lets the chain continue with that intent.
                    Intent intent = new Intent(chain.getContext(), NotificationTransitActivity.class);
                    intent.putExtra("channel", chain.getChannel().name());
                    if (pushData.body != null) {
                        intent.putExtra("originContent", pushData.body);
                    }
                    chain.setIntent(intent);
                    chain.proceed();
                }

                @Override
                public int supportProcess() {
                    return 3;
                }
            });
        }
    }

    /**
     * Needs a logged-in user: the game, SDK user id and SDK token come from the platform's user
     * data.
     */
    public void requestAndRefreshPushToken() {
        String game = AllinHostConstant.getINS().getHostGame();
        String sdkUid = AllinDataManager.getInstance().getUserData().getSdkUserId();
        String sdkToken = AllinDataManager.getInstance().getUserData().getSdkToken();
        KwaiHttp.ins().create(PushPassportRequest.class)
                .requestPassportInfo(game, sdkUid, sdkToken, AllinDataManager.getInstance().getAppId())
                .subscribe(new KwaiHttp.KwaiHttpSubscriber<PassportInfoBean>() {
                    @Override
                    public void onResponse(PassportInfoBean entity) {
                        // Order matters: the provider write comes before refreshToken, so later
                        // push API requests, whose URL params are read back from the provider,
                        // carry the new uid and token.
                        setPushData(mApplication, entity.getUid(), entity.getService_token());
                        AllinDataManager.getInstance().getUserData().setUid(String.valueOf(entity.getUid()));

                        // The link client logs in with the passport uid, service token and
                        // ssecurity; getKwaiLinkClient creates it on first use.
                        getKwaiLinkClient().init(String.valueOf(entity.getUid()), entity.getService_token(), entity.getSsecurity());
                        KwaiPush.refreshToken();
                        Flog.i(TAG, "中台passport请求成功，uid = " + entity.getUid()
                                + " sid = " + entity.getSid());
                    }

                    @Override
                    public void onFailure(KwaiNetException e) {
                        e.printStackTrace();
                        Flog.e(TAG, "中台passport请求成功失败，msg = " + e.getMessage());
                        // Trace: failures with retryTimes 0 through 4 each schedule one retry 1000
                        // ms later through ThreadUtil.executeUIDelay, incrementing first; a
                        // failure at 5 stops, so one login yields at most six requests.
                        if (retryTimes < 5) {
                            ThreadUtil.executeUIDelay(new Runnable() {
                                @Override
                                public void run() {
                                    retryTimes++;
                                    requestAndRefreshPushToken();
                                }
                            }, 1000);
                        }
                    }
                });
    }

    public KwaiLinkClient getKwaiLinkClient() {
        // Double-checked lock on the KwaiLinkClient class: the static log flags and listeners are
        // set once, before the instance is taken and stored.
        if (mKwaiLinkClient == null) {
            synchronized (KwaiLinkClient.class) {
                if (mKwaiLinkClient == null) {
                    KwaiLinkClient.setEnableDebugLog(true);
                    KwaiLinkClient.setEnableWarnLog(true);
                    KwaiLinkClient.setEnableErrorLog(true);
                    KwaiLinkClient.setServiceCreatedListener(new ServiceCreatedListener() {
                        @Override
                        public void onServiceCreated() {
                            Flog.d(TAG, "klink onServiceCreated");
                        }
                    });

                    // 连接事件回调，当前均不处理
                    KwaiLinkClient.setIPCFallbackLinkEventListener(new LinkEventListener() {
                        @Override
                        public void onLinkEventLogoff() {

                        }

                        @Override
                        public void onLinkEventRelogin(int loginType, String id) {

                        }

                        @Override
                        public void onLinkEventIgnoreActionDueToLogoff() {

                        }

                        @Override
                        public void onLinkEventInvalidPacket() {

                        }

                        @Override
                        public void onLinkEventInvalidServiceToken() {

                        }

                        @Override
                        public void onLinkEventGetServiceToken() {

                        }

                        @Override
                        public void onLinkEventAppIdUpdated(int appId) {

                        }

                        @Override
                        public void onLinkEventConnectStateChanged(int oldConnectState, int newConnectState) {

                        }
                    });

                    // 接收普通包和透传包设置
                    KwaiLinkClient.setIPCFallbackPacketReceiveListener(new PacketReceiveListener() {
                        @Override
                        public void onReceive(List<PacketData> packets) {
                            // Received packets are only logged, not dispatched anywhere.
                            Flog.d(TAG, "klink onReceive Packages = " + packets.toString());
                        }
                    });

                    // 输出日志通知
                    KwaiLinkClient.setIPCFallbackPushNotifierListener(new PushNotifierListener() {
                        @Override
                        public void onUploadLog(String log) {
                            Flog.d(TAG, "klink onUploadLog = " + log);
                        }

                        @Override
                        public void onOtherPushNotifierData(String type, String content) {
                            Flog.d(TAG, "klink onOtherPushNotifierData = " + type);
                        }
                    });

                    // 推送 token 回调
                    KwaiLinkClient.setLinkPushTokenListener(new LinkPushTokenListener() {
                        @Override
                        public void onLinkPushToken(String token) {
                            Flog.d(TAG, "klink onLinkPushToken = " + token);
                        }
                    });

                    // Stored only after every listener is set, so a non-null field means setup has
                    // run.
                    mKwaiLinkClient = KwaiLinkClient.getInstance();
                }
            }
        }

        return mKwaiLinkClient;
    }

    private void initKlinkGlobal(Context context) {
        // Same gate as initKwaiPushSDK, but this method never sets the flag, so it can run again
        // until the push SDK starts.
        if (!mInitFinish && context != null) {
            // Loads the stored uid and staging flag first, because the environment choice and the
            // commonInfo uid below read mPushData.
            getPushData(context);

            String processName = AndroidUtils.getProcessName(context);
            Flog.d(TAG, "start init klink, process = " + processName);

            //KwaiLink 的全局配置
            LinkGlobalConfig config = buildLinkGlobalConfig(context, processName,
                    false, false, 3,
                    true, Context.BIND_AUTO_CREATE);

            //KwaiLink 的应用信息
            ClientAppInfo appInfo = new ClientAppInfo.Builder()
                    .setAppName(AllinSystemUtils.getAppName(context))//业务内部维护 AppName
                    .setAppVersionCode(AllinSystemUtils.getVersionCode())//业务内部维护 VersionCode
                    .setAppPackageName(AllinSystemUtils.getPackageName())//业务内部维护 PackageName
                    .setKwaiDid(Azeroth.get().getCommonParams().getDeviceId())//设备id
                    .setAppReleaseChannel(Azeroth.get().getCommonParams().getChannel())//业务内部维护渠道号
                    .setAppVersionName(Azeroth.get().getCommonParams().getAppVersion())//业务内部维护 VersionName
                    .setSoftDid(Azeroth.get().getCommonParams().getDeviceId())
                    .setDeviceId(Azeroth.get().getCommonParams().getDeviceId())
                    .setKlinkEnvironment(mPushData.isStaging() ? Environment.STAGING : Environment.PRODUCTION)//KwaiLink 测试/正式环境选择
                    .build();
            //KwaiLink 的 Zt 请求公参配置
            ZtCommonInfo commonInfo = new ZtCommonInfo();
            // The product key is the app id; location is fixed at "0", and language and country
            // are fixed to zh and CN whatever the device settings are.
            commonInfo.setKpn(AllinDataManager.getInstance().getAppId()); //	所属产品
            commonInfo.setKpf("ANDROID_PHONE");       //平台
            commonInfo.setUid(mPushData.getUid());
            commonInfo.setAppVer(AllinSystemUtils.getVersionCode() + "");
            commonInfo.setLat("0");//纬度
            commonInfo.setLon("0");//经度
            commonInfo.setMod(Build.MODEL);   //型号
            commonInfo.setNet(AllinSystemUtils.getNetWorkType());//网络 (比如 WiFi，4G，5G)
            commonInfo.setSys("Android");
            commonInfo.setC(AllinDataManager.getInstance().getChannel()); //渠道
            commonInfo.setLanguage("zh");//语言
            commonInfo.setCountryCode("CN");//国家编码
            // Logs the whole app info as JSON, device id included.
            Flog.d(TAG, new Gson().toJson(appInfo));
            // The KLog passed here discards every log from the link library.
            KwaiLinkGlobal.init(config, appInfo, commonInfo, new KLog() {
                @Override
                public void log(String tag, KLogLevel level, String msg, String traceId) {
                }

                @Override
                public void log(String tag, KLogLevel level, String msg, String traceId, Throwable error) {
                }
            });
        }

    }

    /**
     * 构造IPC配置文件。
     *
     * @param processName 进程名
     * @return 构造好的配置。
     */
    private LinkGlobalConfig buildLinkGlobalConfig(Context context, String processName,
                                                   boolean longHeartBeat,
                                                   boolean enableCrashTracing,
                                                   int linkLimitCount,
                                                   boolean optimize,
                                                   Integer bindServiceFlag) {
        // The interval is 270 * 1000 = 270000, or 1800 * 1000 = 1800000 when longHeartBeat is
        // true; the only caller passes false.
        LinkGlobalConfig config = new LinkGlobalConfig(context, processName);
        // 设置心跳
        config.setHeartBeatInterval(longHeartBeat ? 1800 * 1000 : 270 * 1000);
        // 设置崩溃收集
        config.setEnableCrashTracing(enableCrashTracing);
        // 设置跑马服务器 IP 数量上限
        config.setRunHorseServerIpLimitCount(linkLimitCount);
        // 设置预加载资源是否被清理
        config.setEnablePreloadResourceClear(optimize);
        // A null flag leaves the config's default binding flag in place.
        if (bindServiceFlag != null) {
            config.setBindServiceFlag(bindServiceFlag);
        }
        return config;
    }

    /**
     * 为保证多进程间数据互通，通过 ContentProvider 存储数据
     */
    private void setPushData(Context context, long uid, String serviceToken) {
        // A fresh object on each call, so fields not set here keep their defaults.
        PushInitData data = new PushInitData();
        try {
            // Staging only when the stored environment name is exactly "staging"; a missing key
            // gives "online", which means production.
            String channelName = MMKVUtils.getString(KV_FILE_CHANNEL_CONFIG, "allin_current_env", "online");
            data.setUid(uid);
            data.setServiceToken(serviceToken);
            data.setStaging("staging".equals(channelName));
            Flog.d(TAG, "set pushData，uid = " + uid);
        } catch (Exception e) {
            Flog.d(TAG, "setUid failed:" + e.getMessage());
        }

        ContentValues values = new ContentValues();
        values.put("data", new Gson().toJson(data));
        // The authority is the package name plus .allin.push; getPushData must build the same URI
        // to read it back.
        Uri uri = Uri.parse(String.format("content://%s.allin.push/data", AllinSystemUtils.getPackageName()));
        context.getContentResolver().insert(uri, values);
    }

    private void getPushData(Context context) {
        Uri uri = Uri.parse(String.format("content://%s.allin.push/data", AllinSystemUtils.getPackageName()));
        Cursor cursor = context.getContentResolver()
                .query(uri, null, null, null, null);
        String pushData;
        // Only the first row is read; a null or empty cursor, or empty data, leaves mPushData
        // unchanged.
        if (cursor != null && cursor.moveToFirst()) {
            pushData = cursor.getString(cursor.getColumnIndex("data"));
            Flog.d(TAG, "get pushData = " + pushData);
            if (!TextUtils.isEmpty(pushData)) {
                mPushData = new Gson().fromJson(pushData, PushInitData.class);
                // Mirrors the stored uid into the user data, as the passport callback also does.
                AllinDataManager.getInstance().getUserData().setUid(String.valueOf(mPushData.getUid()));
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * The parameter retryTimes shadows the field; each failure calls again with one more, and a
     * value above 5 stops, so starting at 1 the attempts run 1 through 5.
     */
    private void bindRegId(String uid, int retryTimes) {
        if (retryTimes > 5) {
            return;
        }
        String game = AllinHostConstant.getINS().getHostGame();
        // The role id is read on each attempt, so a retry sends whatever role is current then.
        String id = AllinDataManager.getInstance().getGameData().roleId;
        KwaiHttp.ins().create(PushBindRequest.class)
                .bind(game, 2, uid, id).subscribe(new KwaiHttp.KwaiHttpSubscriber<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject entity) {
                        Flog.d(TAG, "绑定id成功");
                    }
                    @Override
                    public void onFailure(KwaiNetException e) {
                        e.printStackTrace();
                        Flog.d(TAG, "绑定id失败，msg = " + e.getMessage());
                        // Retries at once on failure, with no delay between attempts.
                        bindRegId(uid, retryTimes + 1);
                    }
                });
    }
}
