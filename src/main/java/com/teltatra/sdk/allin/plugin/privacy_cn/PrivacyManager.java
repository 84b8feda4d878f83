package com.teltatra.sdk.allin.plugin.privacy_cn;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameViewManager;
import com.teltatra.sdk.allin.plugin.privacy_cn.interfaces.OnPrivacyViewClickListener;
import com.teltatra.sdk.allin.plugin.privacy_cn.view.PrivacyProtocolView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The consent flow of the mainland privacy plugin: shows the agreement dialog over the game,
 * stores the player's choice (MMKV file "all_config_channel", key "all_in_privacy_agree",
 * "true"/"false", where the SDK reads it) and opens the agreement pages.
 */
public class PrivacyManager {

    public static String TAG = "PrivacyManager";

    private static final String KV_FILE_CHANNEL_CONFIG = "all_config_channel";
    private static final String KEY_PRIVACY_AGREE = "all_in_privacy_agree";

    /**
     * Agreement pages of the privacy host: {host}/api/gm/service/sdk/reminder/{protocol}.
     */
    private static final String PROTOCOL_PATH = "/api/gm/service/sdk/reminder/";

    /**
     * How long after init the dialog waits for the agreement text (its request gives up after
     * 3 s) before it shows the built-in text.
     */
    private static final long CONTENT_WAIT_MS = 3500;
    private static final long CONTENT_POLL_MS = 100;

    private static final String SCENE_PRIVACY = "privacy";
    private static final String SCENE_CHANNEL = "channel";

    private String mHost;
    private PrivacyInitListener mPrivacyInitListener;
    private long mInitNanos;

    /**
     * The dialog on screen, null when none; callers asking while it shows wait for its answer.
     */
    private PrivacyProtocolView mShowingView;
    private final List<PrivacyListener> mWaitingListeners = new ArrayList<>();

    private static class InstanceImpl {
        private static final PrivacyManager mInstance = new PrivacyManager();
    }

    private PrivacyManager() {
    }

    public static PrivacyManager getIns() {
        return InstanceImpl.mInstance;
    }

    /**
     * @param host     the privacy host (agreement text and pages)
     * @param listener gives the request parameters (channel, app_id, package_channel)
     */
    public void init(String host, PrivacyInitListener listener) {
        Flog.d(TAG, "init host: " + host);
        mHost = host;
        mPrivacyInitListener = listener;
        mInitNanos = System.nanoTime();
    }

    public String getHost() {
        return mHost;
    }

    public PrivacyInitListener getPrivacyInitListener() {
        return mPrivacyInitListener;
    }

    /**
     * Asks the player to agree to the privacy terms. A choice already agreed answers true at once;
     * otherwise the dialog shows over the activity and the answer comes from its buttons.
     */
    public void showPrivacy(Activity activity, PrivacyListener listener) {
        show(activity, listener, SCENE_PRIVACY);
    }

    /**
     * The same consent, asked before a third channel's login.
     */
    public void showChannelPrivacy(Activity activity, PrivacyListener listener) {
        show(activity, listener, SCENE_CHANNEL);
    }

    private void show(final Activity activity, final PrivacyListener listener, final String scene) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("scene", scene);
        if (getPrivacyState(activity)) {
            Flog.d(TAG, "show " + scene + ": already agreed");
            map.put("agree", true);
            PrivacyReport.report("allin_sdk_privacy_already_agree", map);
            answer(listener, true);
            return;
        }
        if (activity == null || activity.isFinishing()) {
            Flog.e(TAG, "show " + scene + ": no activity to show the dialog on");
            map.put("error", "no activity");
            PrivacyReport.report("allin_sdk_privacy_show_failed", map);
            answer(listener, false);
            return;
        }
        long waitMs = (mInitNanos + CONTENT_WAIT_MS * 1000000L - System.nanoTime()) / 1000000L;
        if (!TextUtils.isEmpty(PrivacyModel.getInstance().getProtocolContent()) || waitMs <= 0) {
            ThreadUtil.executeUI(() -> showDialog(activity, listener, scene));
            return;
        }
        // The agreement text is still on its way: wait for it off the main thread.
        ThreadUtil.execute(() -> {
            long deadline = System.nanoTime() + waitMs * 1000000L;
            while (TextUtils.isEmpty(PrivacyModel.getInstance().getProtocolContent())
                    && System.nanoTime() < deadline) {
                try {
                    Thread.sleep(CONTENT_POLL_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
            Flog.d(TAG, "protocol content ready: " + !TextUtils.isEmpty(PrivacyModel.getInstance().getProtocolContent()));
            ThreadUtil.executeUI(() -> showDialog(activity, listener, scene));
        });
    }

    /**
     * Main thread only.
     */
    private void showDialog(final Activity activity, PrivacyListener listener, final String scene) {
        if (listener != null) {
            mWaitingListeners.add(listener);
        }
        if (mShowingView != null) {
            if (mShowingView.getActivity() == activity) {
                Flog.d(TAG, "showDialog " + scene + ": dialog already showing, wait for its answer");
                return;
            }
            // The dialog was left on another (older) activity: it moves here, its callers still wait.
            Flog.d(TAG, "showDialog " + scene + ": move the dialog to " + activity.getClass().getSimpleName());
            mShowingView.finish();
            mShowingView = null;
        }
        final PrivacyProtocolView view = new PrivacyProtocolView(new Bundle());
        view.setOnPrivacyViewClickListener(new OnPrivacyViewClickListener() {
            @Override
            public void positive() {
                Flog.d(TAG, "privacy dialog: agree");
                setPrivacyState(activity, true);
                closeDialog(view, scene, "allin_sdk_privacy_agree", true);
            }

            @Override
            public void negative() {
                Flog.d(TAG, "privacy dialog: refuse");
                setPrivacyState(activity, false);
                closeDialog(view, scene, "allin_sdk_privacy_refuse", false);
            }

            @Override
            public void cancel() {
                // The back key closes the dialog unanswered: the stored choice stays as it was.
                Flog.d(TAG, "privacy dialog: cancel");
                closeDialog(view, scene, "allin_sdk_privacy_cancel", getPrivacyState(activity));
            }
        });
        mShowingView = view;
        KwaiFrameViewManager.getInstance().add(activity, view);
        if (KwaiFrameViewManager.getInstance().getTopVisibleView() != view) {
            Flog.e(TAG, "showDialog " + scene + ": the dialog could not be shown");
            mShowingView = null;
            closeDialog(view, scene, "allin_sdk_privacy_show_failed", getPrivacyState(activity));
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("scene", scene);
        map.put("server_content", !TextUtils.isEmpty(PrivacyModel.getInstance().getProtocolContent()));
        PrivacyReport.report("allin_sdk_privacy_show", map);
    }

    private void closeDialog(PrivacyProtocolView view, String scene, String event, boolean isAgree) {
        view.finish();
        if (mShowingView == view) {
            mShowingView = null;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("scene", scene);
        map.put("agree", isAgree);
        PrivacyReport.report(event, map);
        List<PrivacyListener> listeners = new ArrayList<>(mWaitingListeners);
        mWaitingListeners.clear();
        for (PrivacyListener listener : listeners) {
            answer(listener, isAgree);
        }
    }

    private void answer(PrivacyListener listener, boolean isAgree) {
        if (listener == null) {
            return;
        }
        try {
            listener.onPrivacyCallback(isAgree);
        } catch (Exception e) {
            Flog.e(TAG, "onPrivacyCallback failed", e);
        }
    }

    /**
     * Opens one agreement page of the privacy host in the browser, e.g. "policy", "privacy",
     * "privacy_child", "third_part"; the channel and app id parameters are added.
     */
    public void openPrivacyProtocol(Activity activity, String protocol) {
        if (TextUtils.isEmpty(protocol)) {
            Flog.e(TAG, "openPrivacyProtocol: empty protocol");
            return;
        }
        if (activity == null) {
            Flog.e(TAG, "openPrivacyProtocol: no activity");
            return;
        }
        String url = mHost + PROTOCOL_PATH + protocol + "?";
        Flog.d(TAG, "openPrivacyProtocol " + protocol + ": " + url);
        Map<String, Object> map = new HashMap<>();
        map.put("protocol", protocol);
        PrivacyReport.report("allin_sdk_privacy_protocol_open", map);
        UrlLink.openWebView(activity, url);
    }

    public void setPrivacyState(Context context, boolean isAgree) {
        Flog.d(TAG, "setPrivacyState: " + isAgree);
        MMKVUtils.saveString(KV_FILE_CHANNEL_CONFIG, KEY_PRIVACY_AGREE, String.valueOf(isAgree));
    }

    public boolean getPrivacyState(Context context) {
        return Boolean.parseBoolean(MMKVUtils.getString(KV_FILE_CHANNEL_CONFIG, KEY_PRIVACY_AGREE, ""));
    }

    /**
     * Gives the parameters of the privacy requests and pages, read at each request.
     */
    public interface PrivacyInitListener {
        HashMap<String, String> getRequestParams();
    }

    /**
     * The player's answer: isAgree true when the terms are agreed.
     */
    public interface PrivacyListener {
        void onPrivacyCallback(boolean isAgree, Object... args);
    }
}
