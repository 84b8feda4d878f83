/*
 * Collects device, app, locale and network details for the SDK, mostly from Android platform APIs
 * and the context held by AllinBaseManager. Several results are computed once and kept in static
 * fields so later calls reuse them: package name, version pair, CPU type, signature digest, GPU
 * info and user agent. CPU type is also persisted through MMKVUtils. Identifier getters and
 * setters only forward to the DeviceIdManager singleton. Model, ROM, app name and user agent stay
 * empty until AllinDataManager reports privacy consent. GPU info and user agent load in the
 * background, so the first call usually returns null or empty and a later call returns the loaded
 * value.
 */
package com.teltatra.sdk.allin.core.allin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.DeviceUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.GPUInfoLoader;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.NetworkUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.LanguageUtil;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.eventbus.KwaiEventBus;
import com.teltatra.sdk.allin.core.utils.RomUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AllinSystemUtils {
    /**
     * Width in bytes of the little-endian length field that sits just before the magic string at
     * the end of the APK.
     */
    static final int LEN_BYTE_DATA = 2;
    /**
     * Lowercased language-country pairs that keep their own region when the locale tag is
     * Traditional Chinese; any other Hant region is reported as zh-TW.
     */
    public static List<String> HANTLIST = Arrays.asList("zh-tw", "zh-mo", "zh-hk");
    public static final String KEY_LOCAL_CPU_TYPE = "allin_sdk_cpu_type";
    private static GPUInfoLoader.GPUInfo gpuInfo;
    private static String mSign;
    private static String mUserAgent;
    /**
     * Slot 0 holds versionName and slot 1 holds versionCode as text; both are filled lazily by
     * getPackageVersion and the same array instance is returned to every caller.
     */
    private static final String[] version = new String[2];
    private static String packageName = "";
    private static String cpuType = "";
    private static final String TAG = AllinSystemUtils.class.getSimpleName();

    /**
     * Set while a user-agent fetch is pending or has succeeded, so that only one background fetch
     * runs at a time.
     */
    private static AtomicBoolean isRequestUserAgent = new AtomicBoolean(false);

    /**
     * Builds language-country from the app locale, then uses the full language tag to normalise
     * script-tagged Chinese. For example, zh-Hans-US gives zh-CN, zh-Hant-HK stays zh-HK because
     * zh-hk is in HANTLIST, zh-Hant-SG becomes zh-TW, and en-US passes through unchanged.
     */
    public static String getAcceptLanguage(boolean toLowerCase) {
        String language = LanguageUtil.getAppLocale().getLanguage();
        String country = LanguageUtil.getAppLocale().getCountry();
        if (!TextUtils.isEmpty(country)) {
            language += "-" + country;
        }
        String languageTag = LanguageUtil.getAppLocale().toLanguageTag();
        if (!TextUtils.isEmpty(languageTag)) {
            // zh-Hans-US
            if (languageTag.contains("Hans")) {
                language = "zh-CN";
            } else if (languageTag.contains("Hant") && !HANTLIST.contains(language.toLowerCase())) {
                language = "zh-TW";
            }
        }
        return toLowerCase ? language.toLowerCase() : language;
    }

    /**
     * Same normalisation as getAcceptLanguage, but it reads the system locale rather than the app
     * locale.
     */
    public static String getSystemLanguage(boolean toLowerCase) {
        String language = LanguageUtil.getSystemLanguage();
        String country = LanguageUtil.getSystemCountry();
        if (!TextUtils.isEmpty(country)) {
            language += "-" + country;
        }
        String languageTag = LanguageUtil.getSystemLocale().toLanguageTag();
        if (!TextUtils.isEmpty(languageTag)) {
            // zh-Hans-US
            if (languageTag.contains("Hans")) {
                language = "zh-CN";
            } else if (languageTag.contains("Hant") && !HANTLIST.contains(language.toLowerCase())) {
                language = "zh-TW";
            }
        }
        return toLowerCase ? language.toLowerCase() : language;
    }

    /**
     * This getter and the identifier getters and setters below all delegate to the DeviceIdManager
     * singleton; each setter logs the value before storing it.
     */
    public static String getDeviceID() {
        return DeviceIdManager.getInstance().getDeviceId();
    }

    public static String getOaid() {
        return DeviceIdManager.getInstance().getOaid();
    }

    public static void setOaid(String oaid) {
        Flog.d("AllinSystemUtils", "setOaid:" + oaid);
        DeviceIdManager.getInstance().setOaid(oaid);
    }

    public static String getOaidBackup() {
        return DeviceIdManager.getInstance().getOaidBackup();
    }

    public static String getAfId() {
        return DeviceIdManager.getInstance().getAfId();
    }

    public static void setAfId(String afId) {
        Flog.d("AllinSystemUtils", "setAfId:" + afId);
        DeviceIdManager.getInstance().setAfId(afId);
    }

    public static String getRandomId() {
        return DeviceIdManager.getInstance().getRandomId();
    }

    public static void setRandomId(String randomId) {
        Flog.d("AllinSystemUtils", "setRandomId:" + randomId);
        DeviceIdManager.getInstance().setRandomId(randomId);
    }

    public static String getGAId() {
        return DeviceIdManager.getInstance().getGAId();
    }

    public static void setGAId(String gaId) {
        Flog.d("AllinSystemUtils", "setGAId:" + gaId);
        DeviceIdManager.getInstance().setGAId(gaId);
    }

    /**
     * 返回手机的品牌和型号
     *
     * @return string-品牌-型号
     */
    public static String getDeviceName() {
        return Build.BRAND + "-" + Build.MODEL;
    }

    /**
     * Joins the system language and country with an underscore, with none of the Hans/Hant mapping
     * applied above.
     */
    public static String getLocationStr() {
        return LanguageUtil.getSystemLanguage() + "_" + LanguageUtil.getSystemCountry();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取网络具体联网方式
     */
    public static String getNetWorkType() {
        // The context is only checked as a guard here, because NetworkUtil.getNetworkType takes no
        // context argument.
        if (AllinBaseManager.getInstance().getContext() == null) {
            return "";
        }
        return NetworkUtil.getNetworkType();
    }

    /**
     * 获取网络运行商服务提供商
     */
    public static String getNetWorkIsp() {
        Context context = AllinBaseManager.getInstance().getContext();
        if (context == null) {
            return "";
        }
        return NetworkUtil.getISP(context);
    }

    /**
     * 返回设备类型
     *
     * @return String - Android Pad, Android Phone
     */
    public static String getDeviceType() {
        // Without a context there is no screen configuration to inspect, so the method falls back
        // to the phone label.
        Context context = AllinBaseManager.getInstance().getContext();
        if (context != null) {
            if (isPad(context)) {
                return "Android Pad";
            }
        }
        return "Android Phone";
    }

    /**
     * 获取App包名
     *
     * @return string - package identifier
     */
    public static String getPackageName() {
        Context context = AllinBaseManager.getInstance().getContext();
        // The result is cached only when it is non-empty, so a call made before the context exists
        // returns empty and a later call fills the cache.
        if (TextUtils.isEmpty(packageName) && context != null) {
            packageName = context.getPackageName();
        }
        return packageName;
    }

    public static String[] getPackageVersion() {
        Context context = AllinBaseManager.getInstance().getContext();
        // The lookup is retried while either slot is empty. With no context, the array comes back
        // with its unset slots still null.
        if ((TextUtils.isEmpty(version[0]) || TextUtils.isEmpty(version[1])) && context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version[0] = packageInfo.versionName;
                version[1] = packageInfo.versionCode + "";
            } catch (Exception e) {
                Flog.e("AllinSystemUtils", "getPackageVersion:" + e.getMessage());
            }
        }
        return version;
    }

    /**
     * 获取本地版本号
     *
     * @return 返回versionCode
     */
    public static int getVersionCode() {
        // If the version slot is null or not numeric, parseInt throws, the exception is printed,
        // and 0 is returned.
        String versionCodeText = getPackageVersion()[1];
        int version = 0;
        try {
            version = Integer.parseInt(versionCodeText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 获取手机型号
     */
    public static String getDeviceModel() {
        // Nothing is cached here, so the model becomes available as soon as consent is recorded.
        if (AllinDataManager.getInstance().isPrivacyAgree()) {
            return Build.MODEL;
        }
        return "";
    }

    /**
     * 获取设备的rom
     */
    public static String getDeviceRom() {
        if (AllinDataManager.getInstance().isPrivacyAgree()) {
            return RomUtils.getRom();
        }
        return "";
    }

    /**
     * 获取设备的cpu类型
     */
    public static String getCpuType() {
        // The lookup order is the in-memory field, then the MMKV store, then DeviceUtil. A value
        // found on the last step is saved so later process starts skip detection; an empty
        // detection result is saved too and retried on the next call.
        if (!TextUtils.isEmpty(cpuType)) {
            return cpuType;
        } else {
            cpuType = MMKVUtils.getString("all_in_teltatra_sdk", KEY_LOCAL_CPU_TYPE, "");
            if (TextUtils.isEmpty(cpuType)) {
                cpuType = DeviceUtil.getCpuType();
                MMKVUtils.saveString("all_in_teltatra_sdk", KEY_LOCAL_CPU_TYPE, cpuType);
            }
            return cpuType;
        }
    }

    /**
     * 获取设备的GPU信息
     */
    public static GPUInfoLoader.GPUInfo getGPUInfo(Activity activity) {
        // The first call with an activity starts an asynchronous load and returns null. Later
        // calls return the value stored by the listener once it has finished, and every call keeps
        // returning null until then.
        if (activity == null) {
            return null;
        }
        if (gpuInfo != null) {
            return gpuInfo;
        }
        GPUInfoLoader.load(activity, new GPUInfoLoader.OnLoadGPUInfoListener() {
            @Override
            public void onFinish(GPUInfoLoader.GPUInfo gpuinfo) {
                gpuInfo = gpuinfo;
            }
        });
        return null;
    }

    /**
     * 判断设备是否为平板
     *
     * @return boolean - 是否为平板
     */
    public static boolean isPad(Context context) {
        // Masks out the screen-size bits of screenLayout, so only the large and xlarge size
        // classes count as a pad.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER + "(" + Build.MODEL + ")";
    }

    /**
     * Reads a payload appended to the end of the installed APK. The file ends with the magic
     * string, preceded by a two-byte little-endian length, preceded by that many bytes of UTF-8
     * data. For example, with a three-character magic and a 1000-byte file, the magic is read at
     * 997, the length at 995, and a length of 10 places the payload at 985.
     */
    public static String readAppendInfoInAPKFile(String magicString) {
        Context context = AllinBaseManager.getInstance().getContext();
        if (context == null) {
            return "";
        }
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            return "";
        }

        String sourceDir = applicationContext.getPackageResourcePath();
        String channelInfo = "";
        File apkFile = new File(sourceDir);
        if (apkFile.exists()) {
            try (RandomAccessFile zipfile = new RandomAccessFile(apkFile, "r")) {
                FileChannel channel = zipfile.getChannel();

                // Positions are measured from the end of the file, using the magic string's
                // character count as its byte length.
                long position = zipfile.length() - magicString.length();
                channel.position(position);

                ByteBuffer tailData = ByteBuffer.allocate(magicString.length());
                channel.read(tailData);

                tailData.order(ByteOrder.LITTLE_ENDIAN);
                String magic = new String(tailData.array(), Charset.forName("UTF-8"));

                // When the tail does not match, the APK carries no appended data in this format,
                // and an empty string is returned.
                if (!magic.equals(magicString)) {
                    Flog.e("AllIn_", "！！magic sign in " + sourceDir + " is " + magic);
                    return "";
                }

                long infoLengthPosition = zipfile.length() - magicString.length() - LEN_BYTE_DATA;
                channel.position(infoLengthPosition);
                ByteBuffer magicData = ByteBuffer.allocate(LEN_BYTE_DATA);
                channel.read(magicData);

                magicData.order(ByteOrder.LITTLE_ENDIAN);
                // The length is read as a signed short, and the payload is taken from the bytes
                // just before the length field.
                short length = magicData.getShort(0);
                channel.position(infoLengthPosition - length);
                ByteBuffer data = ByteBuffer.allocate(length);
                channel.read(data);
                data.order(ByteOrder.LITTLE_ENDIAN);
                channelInfo = new String(data.array(), Charset.forName("UTF-8"));

                if (!TextUtils.isEmpty(channelInfo)) {
                    Flog.d(TAG, "ChannelInfo, read channelInfo from apk comment, channelInfo: " + channelInfo);
                }
                return channelInfo;
            } catch (Exception e) {
                // On an I/O or position error, the exception is printed and the method falls
                // through to return channelInfo, which is still empty unless the payload had
                // already been decoded.
                e.printStackTrace();
            }
        }
        return channelInfo;
    }

    public static String getIMEI() {
        return DeviceIdManager.getInstance().getIMEI();
    }

    public static String getAppName(Context context) {
        if (context == null) {
            return "";
        }
        // 未同意隐私协议时不返回应用名
        if (!AllinDataManager.getInstance().isPrivacyAgree()) {
            return "";
        }
        String appName = "";
        try {
            // Appending the loaded label to an empty string turns its CharSequence into a String.
            appName +=
                    context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA).loadLabel(context.getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    public static String getApkSign(Context context) {
        // Only a non-empty digest counts as cached, so a failed lookup is tried again on the next
        // call.
        if (!TextUtils.isEmpty(mSign)) {
            return mSign;
        }
        if (context == null) {
            return "";
        }
        mSign = getSignMd5Str(context);
        return mSign;
    }

    /**
     * 执行MD5加密
     *
     * @param byteStr 需要加密的内容
     * @return 返回 byteStr的md5值
     */
    private static String encryptionMD5(byte[] byteStr) {
        MessageDigest messageDigest = null;
        StringBuffer md5StrBuff = new StringBuffer();
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(byteStr);
            byte[] byteArray = messageDigest.digest();
            // Writes each digest byte as two lowercase hex digits, padding single digits with a
            // leading zero: byte 0x0A gives "a", which is padded to "0a". The 16-byte MD5 digest
            // therefore becomes 32 characters. If MD5 is unavailable, the buffer stays empty and
            // an empty string is returned.
            for (int i = 0; i < byteArray.length; i++) {
                if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                    md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
                else
                    md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5StrBuff.toString();
    }

    private static String getSignMd5Str(Context context) {
        if (context == null) {
            return "";
        }
        try {
            String packageName = getPackageName();
            // Only the first signature is hashed. Any failure, including a missing or empty
            // signature array, is caught and yields an empty string.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            Signature sign = signs[0];
            return encryptionMD5(sign.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getUserAgent() {
        // Because the fetch is asynchronous, the call that starts it normally returns empty, and
        // callers see the value on a later call or through the posted event. The returned value is
        // URL-encoded, while the raw string is what goes on the event bus.
        if (TextUtils.isEmpty(mUserAgent) && AllinDataManager.getInstance().isPrivacyAgree()) {
            initUserAgent();
        }
        return TextUtils.isEmpty(mUserAgent) ? "" : URLEncoder.encode(mUserAgent);
    }

    //在后台线程获取默认UA
    private static void initUserAgent() {
        //避免多个地方重复请求
        if (!isRequestUserAgent.compareAndSet(false, true)) {
            Flog.d(TAG, "already request user-agent, no need to request again");
            return;
        }
        // The compareAndSet above sets the flag before the task is queued, so later calls do not
        // start a second fetch while the first is pending.

        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a ThreadUtil worker thread rather than the caller's thread.
                    mUserAgent = WebSettings.getDefaultUserAgent(AllinBaseManager.getInstance().getContext());
                    if (!TextUtils.isEmpty(mUserAgent)) {
                        // On success the flag stays set, so no further fetch is started, and
                        // listeners receive the raw user agent under the key user-agent with the
                        // tag received_user_agent.
                        KwaiEventBus.buildEvent()
                                .put("user-agent", mUserAgent)
                                .setTag("received_user_agent")
                                .post();
                    } else {
                        // Clearing the flag on an empty result or a failure lets the next
                        // getUserAgent call try again.
                        isRequestUserAgent.set(false);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    isRequestUserAgent.set(false);
                }
            }
        });
    }

}
