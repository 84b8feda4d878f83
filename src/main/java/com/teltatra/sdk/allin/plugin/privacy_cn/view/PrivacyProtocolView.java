/*
 * Shows a modal privacy-agreement dialog whose protocol text comes from PrivacyModel as HTML and
 * is displayed with clickable links. initView binds the inflated views, sends the two buttons to
 * the OnPrivacyViewClickListener, and registers a lifecycle listener that resizes the dialog when
 * the host activity's configuration changes. onDetached removes that listener again.
 * setPositiveText and setSingleButton store options that initView applies, so they belong before
 * the view is built; setPositiveText also updates an already bound button.
 */
package com.teltatra.sdk.allin.plugin.privacy_cn.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.interfaces.SingleClickListener;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleListenerImpl;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.ScreenUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameView;
import com.teltatra.sdk.allin.plugin.privacy_cn.PrivacyModel;
import com.teltatra.sdk.allin.plugin.privacy_cn.UrlLink;
import com.teltatra.sdk.allin.plugin.privacy_cn.interfaces.OnPrivacyViewClickListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrivacyProtocolView extends KwaiFrameView {


    private static final String TAG = "PrivacyProtocolView";
    protected TextView mTitleTV;
    protected TextView mDescTV;
    protected TextView mPositiveTV;
    protected TextView mNegativeTV;
    private ViewGroup mRootLayout;
    private ViewGroup mContainerLayout;
    private String mPositiveText;
    /**
     * Read only in initView, so setSingleButton has no effect once the views are bound.
     */
    private boolean mGoneNegative = false;
    private OnPrivacyViewClickListener mOnPrivacyClickListener;
    /**
     * Kept so onDetached can unregister the exact instance that initView added.
     */
    private ActivityLifeCycleListenerImpl activityLifeCycleListener;

    public PrivacyProtocolView(Bundle arguments) {
        super(arguments);
    }

    @Override
    protected void initView() {
        View rootView = getRootView();
        mContainerLayout = rootView.findViewById(ResUtil.getId(getActivity(), "sv_container"));
        mTitleTV = rootView.findViewById(ResUtil.getId(getActivity(), "tv_title"));
        mNegativeTV = rootView.findViewById(ResUtil.getId(getActivity(), "tv_negative"));
        mPositiveTV = rootView.findViewById(ResUtil.getId(getActivity(), "tv_positive"));
        // Applies text stored by setPositiveText before the views existed; null or empty keeps the
        // layout's own label.
        if (!TextUtils.isEmpty(mPositiveText)) {
            mPositiveTV.setText(mPositiveText);
        }
        mRootLayout = rootView.findViewById(ResUtil.getId(getActivity(), "ll_root"));
        // Only the width follows orientation at start; the text container keeps its layout height
        // until refreshViewSize runs on a configuration change.
        mRootLayout.setLayoutParams(new LinearLayout.LayoutParams(getRootViewWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        mDescTV = rootView.findViewById(ResUtil.getId(getActivity(), "tv_desc"));
        if (mGoneNegative) {
            mNegativeTV.setVisibility(View.GONE);
        }
        // Clicks made while no listener is set are ignored.
        mNegativeTV.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                if (null != mOnPrivacyClickListener) {
                    mOnPrivacyClickListener.negative();
                }
            }
        });

        mPositiveTV.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                if (null != mOnPrivacyClickListener) {
                    mOnPrivacyClickListener.positive();
                }
            }
        });

        activityLifeCycleListener = new ActivityLifeCycleListenerImpl() {
            @Override
            public void onConfigurationChanged(Activity activity, Configuration newConfig) {
                // The manager reports changes for every activity, so only the one hosting this
                // dialog triggers a resize.
                if (activity == getActivity()) {
                    refreshViewSize(newConfig);
                }
            }
        };
        ActivityLifeCycleManager.ins().addActivityLifeCycleListener(activityLifeCycleListener);

        // Falls back to the default content when the stored protocol is null or empty.
        String protocolContent = PrivacyModel.getInstance().getProtocolContent();
        setDescText(TextUtils.isEmpty(protocolContent) ?
                PrivacyModel.getInstance().getDefaultProtocolContent() : protocolContent);
    }

    @Override
    protected View onCreateRootView() {
        return LayoutInflater.from(getActivity()).inflate(ResUtil.getLayout(getActivity(), "allin_teltatra_" + "privacy_cn_protocol_view"), null);
    }

    @Override
    protected int backgroundColor() {
        // ARGB value with alpha 0x88, giving a semi-transparent black backdrop behind the dialog.
        return Color.parseColor("#88000000");
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        // Null when the view detaches before initView ran, so there is nothing to remove.
        if (null != activityLifeCycleListener) {
            ActivityLifeCycleManager.ins().removeActivityLifeCycleListener(activityLifeCycleListener);
        }
    }

    @Override
    protected void onBackPressed() {
        if (null != mOnPrivacyClickListener) {
            mOnPrivacyClickListener.cancel();
        }
    }

    private void refreshViewSize(Configuration newConfig) {
        if (mRootLayout == null) {
            return;
        }
        // 是否是横屏根据一下的参数判断
        boolean isLandMode = false;

        // 宽
        int mWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
        //高
        int mHeight = getActivity().getResources().getDisplayMetrics().heightPixels;

        // Without a configuration, orientation is guessed from pixels, so a 2340x1080 display
        // counts as landscape.
        if (newConfig == null) {
            isLandMode = mWidth > mHeight;
        } else {
            isLandMode = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        }

        // 弹窗宽度
        int rootWidth;

        // 内容高度
        int textHeight;

        if (isLandMode) {
            rootWidth = getRootViewWidth();
            textHeight = getActivity().getResources().getDimensionPixelSize(ResUtil.getDimen(getActivity(), "allin_teltatra_privacy_cn_landscape_text_height"));
        } else {
            rootWidth = getActivity().getResources().getDimensionPixelSize(ResUtil.getDimen(getActivity(), "allin_teltatra_privacy_cn_portrait_view_width"));
            textHeight = getActivity().getResources().getDimensionPixelSize(ResUtil.getDimen(getActivity(), "allin_teltatra_privacy_cn_portrait_text_height"));
        }
        Flog.v(PrivacyProtocolView.TAG, "是否是横屏：" + isLandMode + " 弹窗宽度：" + rootWidth + " 隐私协议显示文字高度：" + textHeight + " 屏幕宽度：" + mWidth + "*" + mHeight);
        // Changes the existing layout params in place; requestLayout makes the new sizes take
        // effect.
        mRootLayout.getLayoutParams().width = rootWidth;
        mContainerLayout.getLayoutParams().height = textHeight;
        mRootLayout.requestLayout();
    }


    //横屏的时候要进行一下适配
    private int getRootViewWidth() {
        // Portrait uses a fixed dimension; landscape width depends on the screen's aspect ratio.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏的宽高直接读配置里面的值
            return getActivity().getResources().getDimensionPixelSize(ResUtil.getDimen(getActivity(), "allin_teltatra_privacy_cn_portrait_view_width"));
        }

        // 横屏的宽高要按比例算
        int[] screenSize = ScreenUtils.getScreenSize(getActivity());
        int width = screenSize[0];
        int height = screenSize[1];
        // Ratio is rounded half-up to two places: 1080/1358 = 0.795 becomes 0.80, which selects
        // 74% of the width (1004 px), while 1080/2340 = 0.46 selects the landscape dimension.
        double proportion = new BigDecimal(height).divide(new BigDecimal(width), 2, RoundingMode.HALF_UP).doubleValue();
        return proportion >= 0.8 ? (int) (width * 0.74) : getActivity().getResources().getDimensionPixelSize(ResUtil.getDimen(getActivity(), "allin_teltatra_privacy_cn_landscape_view_width"));
    }

    private void setDescText(String content) {
        // 支持下划线的样式
        content = replaceSpanWithUnderline(content);

        // Underline spans are converted first, then right alignment becomes end alignment and
        // paragraphs holding only &nbsp; and whitespace, such as "<p> &nbsp; &nbsp;</p>", are
        // dropped.
        String html = content
                .replaceAll("text-align: right;", "text-align: end;")
                .replaceAll("<p>(\\s*&nbsp;\\s*)*</p>", "");

        mDescTV.setText(Html.fromHtml(html));
        // UrlLink as movement method makes the links in the text respond to taps.
        mDescTV.setMovementMethod(new UrlLink(getActivity()));
        mDescTV.setLinkTextColor(Color.parseColor("#F84A0B"));
    }

    private String replaceSpanWithUnderline(String html) {
        // 正则表达式，匹配带下划线样式的 <span> 标签
        Pattern pattern = Pattern.compile("<span[^>]*style=\"[^\"]*text-decoration:\\s*underline;[^\"]*\"[^>]*>(.*?)</span>", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(html);
        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            // 提取 <span> 标签内的文本内容
            String text = matcher.group(1);
            // 将 <span> 标签替换为 <u> 标签
            matcher.appendReplacement(result, Matcher.quoteReplacement("<u>" + text + "</u>"));
        }

        // Copies everything after the last match; with no match the input comes back unchanged.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Returns this for chaining; null or empty text is stored but not shown.
     */
    public PrivacyProtocolView setPositiveText(String positiveText) {
        mPositiveText = positiveText;
        if (mPositiveTV != null && !TextUtils.isEmpty(positiveText)) {
            mPositiveTV.setText(positiveText);
        }
        return this;
    }

    /**
     * Hides the negative button only when called before initView.
     */
    public PrivacyProtocolView setSingleButton() {
        mGoneNegative = true;
        return this;
    }

    public void setOnPrivacyViewClickListener(OnPrivacyViewClickListener privacyViewClickListener) {
        mOnPrivacyClickListener = privacyViewClickListener;
    }

    /**
     * Constant identifiers handed to the base view for this dialog.
     */
    @Override
    protected String groupId() {
        return "privacy";
    }

    @Override
    protected String viewId() {
        return "privacy_protocol_view";
    }
}
