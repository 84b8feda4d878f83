/*
 * Handles link clicks in a TextView showing agreement HTML. On a finger lift it finds the URL span
 * under the touch and opens it in an external viewer, instead of running the span's own click.
 * Taps within MIN_CLICK_DELAY_TIME ms of the last accepted lift are swallowed. openWebView can
 * also be called on its own; it appends the shared parameters from PrivacyModel.getProtocolParams
 * to the URL, then fires an ACTION_VIEW intent.
 */
package com.teltatra.sdk.allin.plugin.privacy_cn;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UrlLink extends LinkMovementMethod {

    /**
     * Held weakly so this movement method does not keep an Activity alive; the widget's own
     * context is the fallback.
     */
    private final WeakReference<Context> mContext;
    private static final String TAG = "UrlLink";
    private long lastClickTime = 0;
    public static final int MIN_CLICK_DELAY_TIME = 1500;

    public UrlLink(Context context) {
        mContext = new WeakReference<>(context);
    }


    /**
     * 判断点击了哪一个超链接 重写onTouchEvent事件
     */
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            long currentTime = System.currentTimeMillis();

            // With the default of 1500, an ACTION_UP 1000 ms after the last accepted one is
            // consumed and ignored. Since lastClickTime starts at 0, the first lift is always
            // accepted. lastClickTime moves only on accepted lifts, including ones that miss every
            // link.
            if (currentTime - lastClickTime <= MIN_CLICK_DELAY_TIME) {
                Flog.d(TAG, "the interval is less than " + MIN_CLICK_DELAY_TIME + "ms");
                return true;
            } else {
                lastClickTime = currentTime;
            }

            // Converts the touch from view coordinates to text-layout coordinates by removing
            // padding and adding scroll, then finds the line and character offset at that point.
            int x = (int) event.getX();
            int y = (int) event.getY();
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Only the first span at the offset is used. A clickable span that is not a URLSpan,
            // or a missing context, falls through to LinkMovementMethod's default handling.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
            if (0 != link.length) {
                ClickableSpan clickableSpan = link[0];
                if (clickableSpan instanceof URLSpan) {
                    String url = ((URLSpan) clickableSpan).getURL();
                    Context context = null;
                    if (mContext.get() != null) {
                        context = mContext.get();
                    } else {
                        context = widget.getContext();
                    }
                    if (context!= null) {
                        openWebView(context, url);
                        return true;
                    }
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * 跳转超链接地址
     *
     */
    public static void openWebView(Context context, String url) {

        if (!TextUtils.isEmpty(url)) {
            StringBuilder paramBuilder = new StringBuilder();
            // Parameters are added after '?' or '&', depending on whether a query already exists.
            // For example, policy? plus {a=1} gives policy?&a=1, and with no parameters only the
            // separator is appended. A null or empty URL is passed on unchanged.
            if (url.contains("?")) {
                paramBuilder.append("&");
            } else {
                paramBuilder.append("?");
            }
            HashMap<String, String> requestParams = PrivacyModel.getInstance().getProtocolParams();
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
            url  = url + paramBuilder.toString();
        }

        Flog.d(TAG, "openWebView: " + url);
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            // NEW_TASK lets the start succeed from a non-Activity context. Launch failures, such
            // as no app able to handle the URI, are caught and logged.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Flog.d(TAG, "openWebView: 配置的a链接跳转错误，请检查");
        }
    }
}
