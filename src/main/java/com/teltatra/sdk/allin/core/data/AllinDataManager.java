/*
 * A singleton whose getters read from three places: the developer properties file, which is loaded
 * on first use and then cached; MMKV storage, read again on every privacy check; and in-memory
 * objects that other code replaces or changes through the setters and updaters. The game's init
 * map is turned into an InitParamsData, and backend login answers are merged into the shared
 * UserData. isLoginSuccess counts a user as signed in only while both the SDK user id and the
 * token are non-empty.
 */
package com.teltatra.sdk.allin.core.data;

import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.allin.option.ConfigTask;
import com.teltatra.sdk.allin.core.wrapper.WrapperConfigInternal;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Properties;

/**
 * The SDK's shared data: the developer config (app id, channel, env, region), the game's init
 * params, the signed-in user, the game's role and the privacy choice.
 */
public class AllinDataManager {

    private static final String TAG = "AllinDataManager";

    /**
     * isPrivacyAgree reads the choice from this file and key, so renaming either one reads nothing
     * and answers false.
     */
    private static final String KV_FILE_CHANNEL_CONFIG = "all_config_channel";
    private static final String KEY_PRIVACY_AGREE = "all_in_privacy_agree";

    /**
     * Stays null until the first lookup made while a context exists, and is then kept for the life
     * of the process, since no code here resets it.
     */
    private Properties mProperties;

    /**
     * Built from a null map, so all three upgrade flags are false until updateInitParamsData runs.
     */
    private InitParamsData mInitParamsData = new InitParamsData(null);

    private UserData mUserData = new UserData();

    private AllinSDKGameData mGameData = new AllinSDKGameData();

    private ChannelRealNameData mChannelRealNameData;

    private String mPlatformVersion = "";

    /**
     * No upgrade is under way until the upgrade check finds one and resets this.
     */
    private boolean mUpgradeCompleted = true;

    private static class InstanceImpl {
        /**
         * The holder class is initialized on the first getInstance call, which creates the single
         * instance then.
         */
        private static final AllinDataManager mInstance = new AllinDataManager();
    }

    private AllinDataManager() {
    }

    public static AllinDataManager getInstance() {
        return InstanceImpl.mInstance;
    }

    /**
     * Reads allin_developer_config.properties once the SDK has a context.
     */
    public String getPropertiesByKey(String key, String defValue) {
        // Without a context the default is returned and nothing is cached, so a call made after
        // the context is set still loads the file.
        if (mProperties == null) {
            if (AllinBaseManager.getInstance().getContext() == null) {
                return defValue;
            }
            mProperties = WrapperConfigInternal.getInstance().getConfig(AllinBaseManager.getInstance().getContext());
        }
        String value = mProperties.getProperty(key);
        // An empty value counts as missing, so "app_id=" in the file gives "".
        return TextUtils.isEmpty(value) ? defValue : value;
    }

    public String getAppId() {
        return getPropertiesByKey("app_id", "");
    }

    public String getChannel() {
        return getPropertiesByKey("channel", "");
    }

    /**
     * The distribution channel; the channel itself when the config names none.
     */
    public String getPublishAppMarket() {
        // With no publish_app_market, channel=abc gives "abc"; with neither key the result is "".
        return getPropertiesByKey("publish_app_market", getChannel());
    }

    public String getTestId() {
        return getPropertiesByKey("test_id", "");
    }

    public String getKwaiAndroidId() {
        return AllinSystemUtils.getDeviceID();
    }

    public boolean isOverseaEnv() {
        // Only the exact text "oversea" matches; a missing region falls back to "mainland" and
        // "Oversea" also gives false.
        return "oversea".equals(getPropertiesByKey("region", "mainland"));
    }

    public String getPlatformVersion() {
        return mPlatformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        mPlatformVersion = platformVersion;
    }

    /**
     * The choice stored by the privacy module ("true"/"false" text).
     */
    public boolean isPrivacyAgree() {
        // Boolean.parseBoolean is true only for "true" in any letter case, so any other stored
        // text, such as "yes", counts as not agreed.
        return Boolean.parseBoolean(MMKVUtils.getString(KV_FILE_CHANNEL_CONFIG, KEY_PRIVACY_AGREE, ""));
    }

    public boolean isLoginSuccess() {
        // The UserData setters turn null into "", so a user cleared or never set fails this check.
        return !TextUtils.isEmpty(mUserData.getSdkUserId()) && !TextUtils.isEmpty(mUserData.getSdkToken());
    }

    public UserData getUserData() {
        return mUserData;
    }

    public AllinSDKGameData getGameData() {
        return mGameData;
    }

    public void updateGameData(AllinSDKGameData gameData) {
        // Swaps the reference, so an object someone got earlier from getGameData keeps the old
        // role.
        mGameData = gameData;
    }

    public InitParamsData getInitParamsData() {
        return mInitParamsData;
    }

    public void updateInitParamsData(Map<String, Object> config) {
        // The whole object is replaced, so a flag missing from the new map goes back to false, and
        // a null map makes all of them false.
        mInitParamsData = new InitParamsData(config);
    }

    /**
     * The global options as the backend sent them (ConfigTask stores them).
     */
    public String getAllinOptionJSON() {
        // Read from ConfigTask on every call; nothing is stored here.
        return ConfigTask.getGlobalOptions();
    }

    public ChannelRealNameData getChannelRealNameData() {
        return mChannelRealNameData;
    }

    public boolean getUpgradeCompletedStatus() {
        return mUpgradeCompleted;
    }

    public void setUpgradeCompletedStatus(boolean completed) {
        mUpgradeCompleted = completed;
    }

    /**
     * The config map the game hands to AllinSDK.init.
     */
    public static class InitParamsData {
        private final boolean closeForcedUpgradeDialog;
        private final boolean closeOptionalUpgradeDialog;
        private final boolean upgradeCustomUI;

        InitParamsData(Map<String, Object> config) {
            closeForcedUpgradeDialog = readBoolean(config, "close_forced_upgrade_dialog");
            closeOptionalUpgradeDialog = readBoolean(config, "close_optional_upgrade_dialog");
            upgradeCustomUI = readBoolean(config, "upgrade_custom_ui");
        }

        private static boolean readBoolean(Map<String, Object> config, String key) {
            // The value goes through String.valueOf and then parseBoolean: Boolean.TRUE or "TRUE"
            // gives true, while 1 or "yes" gives false, and the null checks keep a missing key
            // from becoming "null".
            return config != null && config.get(key) != null && Boolean.parseBoolean(String.valueOf(config.get(key)));
        }

        public boolean isCloseForcedUpgradeDialog() {
            return closeForcedUpgradeDialog;
        }

        public boolean isCloseOptionalUpgradeDialog() {
            return closeOptionalUpgradeDialog;
        }

        public boolean isUpgradeCustomUI() {
            return upgradeCustomUI;
        }
    }

    /**
     * The signed-in SDK user.
     */
    public static class UserData {
        private String sdkUserId = "";
        private String sdkToken = "";
        private String uid = "";
        // The channel's uid from the backend's answers; uid is the push uid KwaiPushImpl keeps.
        private String channelUid = "";
        private String loginType = "";

        public String getSdkUserId() {
            return sdkUserId;
        }

        public String getSdkToken() {
            return sdkToken;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getLoginType() {
            return loginType;
        }

        public void setSdkUserId(String sdkUserId) {
            this.sdkUserId = sdkUserId == null ? "" : sdkUserId;
        }

        public void setSdkToken(String sdkToken) {
            this.sdkToken = sdkToken == null ? "" : sdkToken;
        }

        public void setLoginType(String loginType) {
            this.loginType = loginType == null ? "" : loginType;
        }

        /**
         * Takes the user the backend answered at login or account refresh: game_id, game_token,
         * uid (the channel's) and login_type. A key the answer leaves out keeps its value.
         */
        public void update(JSONObject user) {
            if (user == null) {
                return;
            }
            // The has checks let a partial answer keep the other fields: {"game_id":"42"} changes
            // only the id, while "game_token":"" clears the token, and isLoginSuccess then turns
            // false.
            if (user.has("game_id")) {
                setSdkUserId(user.optString("game_id"));
            }
            if (user.has("game_token")) {
                setSdkToken(user.optString("game_token"));
            }
            if (user.has("uid")) {
                // Set directly, with no null mapping, and kept apart from uid.
                channelUid = user.optString("uid");
            }
            if (user.has("login_type")) {
                setLoginType(user.optString("login_type"));
            }
        }

        /**
         * Forgets the user at logout, so isLoginSuccess() answers false.
         */
        public void clear() {
            sdkUserId = "";
            sdkToken = "";
            // The push uid is cleared too, not only the login fields.
            uid = "";
            channelUid = "";
            loginType = "";
        }

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("sdk_user_id", sdkUserId);
                json.put("sdk_token", sdkToken);
                // The JSON "uid" is the channel's uid from the backend, not the push uid that
                // getUid returns.
                json.put("uid", channelUid);
                json.put("login_type", loginType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }
}
