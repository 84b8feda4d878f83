/*
 * Fetches privacy-agreement text from a server and keeps it for later reads. It also provides
 * helpers for locale language codes, shared request parameters and a built-in HTML agreement. The
 * single instance comes from getInstance. requestProtocolContent sends an asynchronous GET built
 * from getHostUrl and getProtocolParams, and its callback stores the decoded text in a volatile
 * field. getProtocolContent reads that field, which stays null until a request succeeds; the host
 * and extra parameters both come from PrivacyManager.
 */
package com.teltatra.sdk.allin.plugin.privacy_cn;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttpConfig;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiOKHttpManager;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Call;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Callback;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.OkHttpClient;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Request;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Response;
import com.teltatra.sdk.allin.base.allinbase.utils.res.LanguageUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyModel {
    private static final String TAG = "PermissionModel";
    private static final String Path = "/api/gm/service/sdk/reminder";
    /**
     * Region codes compared in lowercase; a Hant locale whose code is not in this list is reported
     * as zh-TW.
     */
    public static List<String> HANTLIST = Arrays.asList(new String[]{"zh-tw", "zh-mo", "zh-hk"});

    private PrivacyModel() {
    }

    /**
     * The JVM initializes this holder, and so creates the instance, on the first getInstance call;
     * class-initialization locking makes that happen once.
     */
    private static class MockPermissionHolder {
        private static PrivacyModel INSTANCE = new PrivacyModel();
    }

    public static PrivacyModel getInstance() {
        return PrivacyModel.MockPermissionHolder.INSTANCE;
    }

    /**
     * Written on the HTTP callback thread and read on other threads, hence volatile. It is null
     * until a successful, parseable response, and later failures keep the last stored value.
     */
    private volatile String protocolContent;

    public void requestProtocolContent() {
        // 设置okhttp3超时时间
        KwaiHttpConfig.Builder builder = new KwaiHttpConfig.Builder();
        builder.setReadTimeOut(3);
        builder.setConnectTimeOut(3);
        builder.setCallTimeout(3);
        KwaiHttpConfig httpConfig = builder.build();

        OkHttpClient okclient = KwaiOKHttpManager.ins().createOKHttpClient(httpConfig, Collections.emptyMap());

        String url = getHostUrl(false);
        Request.Builder reqBuilder = KwaiOKHttpManager.getDefaultRequestBuild();

        // 拼接Get请求的参数
        StringBuilder paramBuilder = new StringBuilder();
        // Entries are joined as key=value pairs with '&', in HashMap iteration order, with no URL
        // encoding applied here. For example {a=1, b=2} gives reminder?a=1&b=2 or
        // reminder?b=2&a=1, and no entries leaves the URL ending in '?'.
        HashMap<String, String> requestParams = getProtocolParams();
        if (requestParams != null) {
            Iterator<Map.Entry<String, String>> iterator = requestParams.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                paramBuilder.append(entry.getKey()).append("=").append(entry.getValue());
                if (iterator.hasNext()) {
                    paramBuilder.append("&");
                }
            }
        }
        try {
            Request reqDataGet = reqBuilder
                    .url(url + paramBuilder.toString())
                    .build();
            // enqueue returns at once and the callbacks run later on an OkHttp thread, so the
            // content is not ready when this method returns.
            okclient.newCall(reqDataGet).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Flog.d(TAG, "PermissionModel onFailure:" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                    // Non-2xx responses are ignored. The body's data.content string is URL-decoded
                    // as UTF-8 before storing, so '+' becomes a space and %XX sequences become
                    // characters.
                    if (response.isSuccessful()) {
                        String responseString = response.body().string();
                        if (!TextUtils.isEmpty(responseString)) {
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                JSONObject jsonData = jsonObject.getJSONObject("data");
                                String content = jsonData.getString("content");
                                protocolContent = URLDecoder.decode(content, "utf-8");
                            } catch (JSONException e) {
                                // Reached when the body is not JSON or lacks data or content; the
                                // stored value is left unchanged.
                                Flog.d(TAG, "服务端数据异常");
                            }
                        }
                    }
                    } finally {
                        // Closed in finally so the connection is released even if reading or
                        // parsing throws.
                        response.close();
                    }
                }
            });
        } catch (Exception e) {
            Flog.d(TAG, "url解析失败");
        }

    }

    /**
     * Returns a new map on each call and never null. It holds a copy of the listener's parameters
     * from PrivacyManager, or is empty when there is no listener or the listener returns null.
     */
    public HashMap<String, String> getProtocolParams() {
        HashMap<String, String> params = new HashMap<>();

        // 调用链外参数获取
        PrivacyManager.PrivacyInitListener privacyInitListener = PrivacyManager.getIns().getPrivacyInitListener();
        if (privacyInitListener != null) {
            HashMap<String, String> requestParams = privacyInitListener.getRequestParams();
            if (requestParams != null) {
                params.putAll(requestParams);
            }
        }
        return params;
    }

    /**
     * 获取语言，zh-CN/zh-HK/en-US 等等
     */
    public String getLanguage(Context context) {
        // If allin_privacy_title resolves to the same text as under Locale.CHINA, the UI is
        // treated as showing Chinese, and a system language not starting with zh becomes plain
        // "zh". For example, en-US with equal strings gives "zh"; otherwise the locale code is
        // kept.
        String systemlanguage = getAcceptLanguage(false);
        String chinalanguage = LanguageUtil.getStringByLocal(context, "allin_privacy_title", Locale.CHINA);
        String language = LanguageUtil.getString(context, "allin_privacy_title");
        if (!TextUtils.isEmpty(language)) {
            if (chinalanguage.equals(language) && !systemlanguage.startsWith(Locale.CHINA.getLanguage())) {
                Flog.d(PrivacyManager.TAG, "getLanguage:" + systemlanguage + " replace to " + Locale.CHINA.getLanguage());
                systemlanguage = Locale.CHINA.getLanguage();
            }
        }

        return systemlanguage;
    }

    public static String getAcceptLanguage(boolean lowerCase) {
        // en_US gives en-US; a locale with no country gives just en.
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        if (!TextUtils.isEmpty(country)) {
            language = language + "-" + country;
        }

        // The language tag carries the script, which the language-country pair lacks. Any Hans tag
        // maps to zh-CN (zh-Hans-SG becomes zh-CN). A Hant tag keeps zh-TW, zh-MO and zh-HK and
        // maps everything else to zh-TW (zh-Hant alone gives zh, which becomes zh-TW).
        String tag = Locale.getDefault().toLanguageTag();
        if (!TextUtils.isEmpty(tag)) {
            if (tag.contains("Hans")) {
                language = "zh-CN";
            } else if (tag.contains("Hant")) {
                if (!HANTLIST.contains(language.toLowerCase())) {
                    language = "zh-TW";
                }
            }
        }

        return lowerCase ? language.toLowerCase() : language;
    }

    public String getProtocolContent() {
        return protocolContent;
    }

    /**
     * true ends the base with '/' so a page name can follow; false ends it with '?' so a query can
     * follow. Host H gives H/api/gm/service/sdk/reminder/ or H/api/gm/service/sdk/reminder?.
     */
    private String getHostUrl(boolean isConfig) {
        String host = PrivacyManager.getIns().getHost();
        StringBuilder builder = new StringBuilder();
        builder.append(host).append(Path).append(isConfig ? "/" : "?");
        return builder.toString();
    }

    public String getDefaultProtocolContent() {
        // Each page URL ends in '?'. When opened through UrlLink.openWebView, the parameters
        // therefore follow with '&', as in .../policy?&a=1.
        String policyUrl = getHostUrl(true) + "policy?";
        String privacyUrl = getHostUrl(true) + "privacy?";
        String childPrivacyUrl = getHostUrl(true) + "privacy_child?";
        String thirdPartyUrl = getHostUrl(true) + "third_part?";
        // Fixed HTML: an intro with four underlined orange links, then three numbered paragraphs
        // of terms; no server call is made.
        String content = "<p>" +
                "&nbsp;&nbsp;&nbsp;&nbsp;" +
                "感谢您选择我们的游戏！为了更好地保护您的权益，请您在使用本游戏前充分阅读" +
                "并理解"  +
                "<a style=\"color: #f84a0b; text-decoration: underline;\"href=" + policyUrl + ">《用户许可及服务协议》</a>、" +
                "<a style=\"color: #f84a0b; text-decoration: underline;\"href=" + privacyUrl + ">《隐私权保护政策》</a>、" +
                "<a style=\"color: #f84a0b; text-decoration: underline;\"href=" + childPrivacyUrl + ">《儿童隐私保护政策》</a>及" +
                "<a style=\"color: #f84a0b; text-decoration: underline;\"href=" + thirdPartyUrl + ">《第三方SDK清单》</a>在您" +
                "同意全部条款后方可使用我们的游戏。特别提醒您注意以下条款：" +
                "</p>" +
                "<p>" +
                "1、《用户许可及服务协议》订立于北京市海淀区。如我们双方就该协议内容及履行发生争议，双方应" +
                "在协商不成时同意将争议提交该协议订立地有管辖权的人民法院处理；" +
                "</p><p>" +
                "2、我们对您个人信息的收集、使用、共享等规定条款，以及您的用户权利等内容；" +
                "</p><p>" +
                "3、协议、政策中免除我们的责任、限制您的权利的相关条款，特别时通过加粗等显著提示的" +
                "内容。" +
                "</p>";
        return content;
    }
}
