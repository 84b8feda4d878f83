/*
 * Game-notice component that configures the notice plugin and fetches notices for callers through
 * CommonCompCallback. init hands GameNoticeManager a NoticeConfig whose listener answers parameter
 * lookups by key, reading the current option JSON on every lookup rather than caching it.
 * getGameNotice throttles rapid calls and validates the requested notice type. It then relays the
 * manager's success or failure to getGameNoticeCallback, wrapping a success result as {"list":
 * [...]} with code 1.
 */
package com.teltatra.sdk.allin.comp.game_notice;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.interfaces.SingleClickUtils;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.common_comp.CommonCompCallback;
import com.teltatra.sdk.allin.common_comp.CommonCompTemplate;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.plugin.gamenotice.GameNoticeListener;
import com.teltatra.sdk.allin.plugin.gamenotice.GameNoticeManager;
import com.teltatra.sdk.allin.plugin.gamenotice.NoticeConfig;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameNotice extends CommonCompTemplate {
    private static final String TAG = "GameNotice";
    /**
     * Created eagerly when the class loads, and getInstance always returns this one object.
     */
    private static final GameNotice sInstance = new GameNotice();

    public static GameNotice getInstance() {
        return sInstance;
    }

    @Override
    public void init() {
        super.init();

        NoticeConfig config = new NoticeConfig();
        // App id, version and host are fixed when init runs, but the listener is queried later, so
        // the server id and option values reflect the data at lookup time.
        config.setAppId(AllinDataManager.getInstance().getAppId())
                .setAppVersion(AllinSystemUtils.getPackageVersion()[0])
                .setHost(AllinHostConstant.getINS().getHost())
                .setIDynamicParameterListener(new NoticeConfig.IDynamicParameterListener() {
                    @Override
                    public Object getParams(String key) {
                        // Keys are matched exactly, and any other key, including a differently
                        // cased one, falls through to null.
                        if (key.equals("getServerId")) {
                            return AllinDataManager.getInstance().getGameData().serverId;
                        } else if (key.equals("getNoticeWebUrl")) {
                            return getNoticeUrl();
                        } else if (key.equals("getGameNoticeCacheSwitch")) {
                            return getGameNoticeCacheSwitch();
                        } else if (key.equals("getGameNoticeHorizontalScreenUrl")) {
                            return getHorizontalScreenUrl();
                        } else if (key.equals("getGameNoticeVerticalScreenUrl")) {
                            return getVerticalScreenUrl();
                        }
                        return null;
                    }
                });
        GameNoticeManager.getIns().init(config);
    }

    /**
     * Falls back to the H5 host plus /sdk-web-h5/app/notice when the option JSON is empty, fails
     * to parse, or lacks sdk_notice_html_utl.
     */
    private String getNoticeUrl() {
        String allinOptionJSON = AllinDataManager.getInstance().getAllinOptionJSON();
        String noticeUrl = null;

        if (!TextUtils.isEmpty(allinOptionJSON)) {
            try {
                JSONObject srvOptionObj = new JSONObject(allinOptionJSON);
                // Without a fallback argument, optString returns an empty string for a missing
                // key, which the emptiness check below treats the same as unparsable JSON.
                noticeUrl = srvOptionObj.optString("sdk_notice_html_utl");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(noticeUrl)) {
            noticeUrl = AllinHostConstant.getINS().getHostH5()
                    + "/sdk-web-h5/app/notice";
        }

        Flog.d(TAG, "noticeUrl:" + noticeUrl);
        return noticeUrl;
    }

    /**
     * Defaults to false on empty or unparsable option JSON and on a missing key.
     */
    private boolean getGameNoticeCacheSwitch() {
        String allinOptionJSON = AllinDataManager.getInstance().getAllinOptionJSON();
        boolean gameNoticeCacheSwitch = false;

        if (!TextUtils.isEmpty(allinOptionJSON)) {
            try {
                JSONObject srvOptionObj = new JSONObject(allinOptionJSON);
                gameNoticeCacheSwitch = srvOptionObj.optBoolean("game_notice_cache_switch", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Flog.d(TAG, "cacheSwitch:" + gameNoticeCacheSwitch);
        return gameNoticeCacheSwitch;
    }

    /**
     * Returns an empty string, with no host fallback, when the option JSON or its key is absent;
     * getVerticalScreenUrl follows the same rules for its own key.
     */
    private String getHorizontalScreenUrl() {
        String allinOptionJSON = AllinDataManager.getInstance().getAllinOptionJSON();
        String horizontalScreenUrl = "";

        if (!TextUtils.isEmpty(allinOptionJSON)) {
            try {
                JSONObject srvOptionObj = new JSONObject(allinOptionJSON);
                horizontalScreenUrl = srvOptionObj.optString("game_notice_horizontal_screen_url", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Flog.d(TAG, "horizontalScreenUrl:" + horizontalScreenUrl);
        return horizontalScreenUrl;
    }

    private String getVerticalScreenUrl() {
        String allinOptionJSON = AllinDataManager.getInstance().getAllinOptionJSON();
        String verticalScreenUrl = "";

        if (!TextUtils.isEmpty(allinOptionJSON)) {
            try {
                JSONObject srvOptionObj = new JSONObject(allinOptionJSON);
                verticalScreenUrl = srvOptionObj.optString("game_notice_vertical_screen_url", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Flog.d(TAG, "verticalScreenUrl:" + verticalScreenUrl);
        return verticalScreenUrl;
    }


    /**
     * Does nothing with the context or compId.
     */
    @Override
    public void attachBaseContext(Context context, String compId) {

    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    public void getGameNotice(Map<String, Object> param) {
        // Calls that SingleClickUtils flags as too fast under this key pair return without any
        // callback to the caller.
        if (SingleClickUtils.isFastClick("commonComp", "getGameNotice")) {
            Flog.d(TAG, "violent click getGameNotice");
            return;
        }

        Flog.i(TAG, "getGameNotice");

        // A -1 means verifyNoticeType has already reported the error, but an explicit type of -1
        // also parses to -1 and returns here with no callback.
        int gameNoticeType = verifyNoticeType(param);
        if (gameNoticeType == -1) {
            return;
        }
        GameNoticeManager.getIns().getGameNotice(gameNoticeType, new GameNoticeListener() {
            @Override
            public void onSuccess(JSONArray result) {
                JSONObject resultObj = new JSONObject();
                try {
                    resultObj.put("list", result);
                } catch (JSONException e) {
                    // The key is fixed and the value is a JSONArray, so the checked exception is
                    // rethrown unchecked rather than reported.
                    throw new RuntimeException(e);
                }

                CommonCompCallback.getGameNoticeCallback(
                        1,
                        "Get game notice success",
                        resultObj);
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
                // Failure codes and messages from the manager pass through unchanged, with a null
                // result.
                CommonCompCallback.getGameNoticeCallback(errorCode,
                        errorMessage,
                        null);
            }
        });
    }

    /**
     * Returns the parsed type, or -1 after sending code 20000. String.valueOf lets Integer 3 and
     * String "3" both yield 3, while "abc" or 2.0 hits NumberFormatException.
     */
    private int verifyNoticeType(Map<String, Object> param) {
        Object gameNoticeTypeObj = param.get("gameNoticeType");
        // A missing gameNoticeType key and a key mapped to null both land here.
        if (gameNoticeTypeObj == null) {
            CommonCompCallback.getGameNoticeCallback(20000,
                    "game_notice_type is null",
                    null);
        } else {
            try {
                return Integer.parseInt(String.valueOf(gameNoticeTypeObj));
            } catch (ClassCastException | NumberFormatException e) {
                CommonCompCallback.getGameNoticeCallback(20000,
                        "ClassCastException game_notice_type",
                        null);
            }
        }

        return -1;
    }
}
