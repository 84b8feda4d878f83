package com.teltatra.sdk.allin.plugin.quickjump.logic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.plugin.quickjump.QuickJumpDelegate;
import com.teltatra.sdk.allin.plugin.quickjump.data.FunctionType;
import com.teltatra.sdk.allin.plugin.quickjump.data.JumpType;
import com.teltatra.sdk.allin.plugin.quickjump.data.QuickJumpConfigBean;
import com.teltatra.sdk.allin.plugin.quickjump.internal.InternalCallback;
import com.teltatra.sdk.allin.plugin.quickjump.internal.OnInnerJumpListener;
import com.teltatra.sdk.allin.plugin.quickjump.internal.webview.QuickJumpWebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries out the jump of one tapped image by its jump_type: an in-app jump goes to the host's
 * OnInnerJumpListener, an out-of-app jump to the app that opens the link, an H5 jump to
 * QuickJumpWebViewActivity (request code 20100), and the app-market function opens the market.
 * NO_JUMP does nothing. The callback hears onSuccess once the jump is handed over, or onFailure.
 */
public class JumpTypeDispatcher {
    private static final String TAG = "quick_jump";

    /**
     * The jump could not be made (no link, no app for it, no activity). PhotosFunction moves on to
     * the next image on this code.
     */
    static final int CODE_JUMP_FAILED = 20102;

    private final String key;
    private final int functionType;
    private final InternalCallback<Void> callback;
    private QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean jumpDetailBean;
    /**
     * Whether more images follow this one; an in-app jump tells the host, which may call quickJump
     * again with the same key to go on.
     */
    private boolean hasNext;

    public JumpTypeDispatcher(String key, int functionType, InternalCallback<Void> callback) {
        this.key = key;
        this.functionType = functionType;
        this.callback = callback;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public void setJumpDetailBean(QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean jumpDetailBean) {
        this.jumpDetailBean = jumpDetailBean;
    }

    public void dispatch() {
        QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean bean = jumpDetailBean;
        if (bean == null) {
            fail("no jump detail");
            return;
        }
        Flog.d(TAG, "dispatch " + key + " function:" + functionType + " " + bean);
        if (functionType == FunctionType.APP_MARKET_JUMP.getType()) {
            openAppMarket(bean.getJump_link());
            return;
        }
        JumpType jumpType = JumpType.valueOf(bean.getJump_type());
        if (jumpType == null) {
            fail("unknown jump type " + bean.getJump_type());
            return;
        }
        switch (jumpType) {
            case NO_JUMP:
                Flog.d(TAG, "no jump for " + key);
                break;
            case IN_APP_JUMP:
                jumpInApp(bean);
                break;
            case OUT_APP_JUMP:
                openExternal(bean.getJump_link());
                break;
            case H5_JUMP:
                openH5(bean.getJump_link());
                break;
            default:
                break;
        }
    }

    private void jumpInApp(QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean bean) {
        if (TextUtils.isEmpty(bean.getJump_link())) {
            fail("in-app jump link is empty");
            return;
        }
        OnInnerJumpListener listener = QuickJumpDelegate.getInstance().getInitConfig() == null ? null
                : QuickJumpDelegate.getInstance().getInitConfig().getOnInnerJumpListener();
        if (listener == null) {
            fail("no in-app jump listener");
            return;
        }
        JSONObject params = QuickJumpDelegate.wrapperKey(key);
        try {
            params.put("jump_link", bean.getJump_link());
            params.put("jump_rule_name", bean.getJump_rule_name());
            params.put("function_type", functionType);
            params.put("has_next", hasNext);
        } catch (JSONException e) {
            Flog.e(TAG, "in-app jump params: " + e.getMessage());
        }
        listener.onInnerJump(params);
        callback.onSuccess(null);
    }

    private void openExternal(String link) {
        if (TextUtils.isEmpty(link)) {
            fail("out-app jump link is empty");
            return;
        }
        startView(Uri.parse(link));
    }

    /**
     * The link may be a market or web URL, or a package name; empty means this game's own page.
     */
    private void openAppMarket(String link) {
        Context context = QuickJumpDelegate.getInstance().getContext();
        Uri uri;
        if (!TextUtils.isEmpty(link) && link.contains(":")) {
            uri = Uri.parse(link);
        } else {
            String packageName = !TextUtils.isEmpty(link) ? link
                    : context != null ? context.getPackageName() : "";
            uri = Uri.parse("market://details?id=" + packageName);
        }
        startView(uri);
    }

    private void startView(Uri uri) {
        Activity activity = ActivityLifeCycleManager.ins().getMainActivity();
        Context context = activity != null ? activity : QuickJumpDelegate.getInstance().getContext();
        if (context == null) {
            fail("no context to open " + uri);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            fail("no app can open " + uri);
            return;
        } catch (Exception e) {
            fail("open " + uri + " failed: " + e.getMessage());
            return;
        }
        callback.onSuccess(null);
    }

    private void openH5(String link) {
        if (TextUtils.isEmpty(link)) {
            fail("h5 jump link is empty");
            return;
        }
        Activity activity = ActivityLifeCycleManager.ins().getMainActivity();
        if (activity == null || activity.isFinishing()) {
            fail("no activity to open " + link);
            return;
        }
        Bundle extras = new Bundle();
        extras.putString(QuickJumpWebViewActivity.EXTRA_URL, link);
        // The page keeps the game's orientation.
        extras.putInt(QuickJumpWebViewActivity.EXTRA_ORIENTATION,
                activity.getResources().getConfiguration().orientation);
        QuickJumpWebViewActivity.start(activity, extras);
        callback.onSuccess(null);
    }

    private void fail(String message) {
        Flog.e(TAG, "jump " + key + " failed: " + message);
        callback.onFailure(CODE_JUMP_FAILED, message);
    }
}
