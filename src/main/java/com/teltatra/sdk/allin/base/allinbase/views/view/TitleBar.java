/*
 * A RelativeLayout compound view that inflates its children once in init and keeps references to
 * the title, the two icons and the divider. Its setters change only visibility, text or typeface
 * of those children. The icon clicks forward to listeners that can be set or replaced at any time
 * after construction.
 */
package com.teltatra.sdk.allin.base.allinbase.views.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;

/**
 * Title bar with back and close icons and a bottom divider. It is inflated from
 * allin_teltatra_common_title_bar directly into this RelativeLayout.
 */
public class TitleBar extends RelativeLayout {

    private TextView tvTitle;
    private ImageView ivBack;
    private ImageView ivClose;

    private View bottomLine;


    /**
     * Null by default; clicks on the icons are ignored until a listener is set.
     */
    private OnClickListener onClickBackListener;
    private OnClickListener onClickCloseListener;

    public TitleBar(Context context) {
        // All constructors chain to the three-argument one, so init runs exactly once.
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Passing this as root attaches the inflated children directly to this layout.
        LayoutInflater.from(context).inflate(ResUtil.getLayout(getContext(), "allin_teltatra_common_title_bar"), this);
        // A parent that adds this view with its own params, as XML inflation does, replaces these
        // defaults.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tvTitle = findViewById(ResUtil.getId(getContext(), "tv_title_bar_title"));
        ivBack = findViewById(ResUtil.getId(getContext(), "iv_title_bar_back"));
        ivClose = findViewById(ResUtil.getId(getContext(), "iv_title_bar_close"));
        bottomLine = findViewById(ResUtil.getId(getContext(), "title_bar_bottom_line"));
        // The listener field is read at click time, so a listener set after construction still
        // takes effect.
        ivBack.setOnClickListener(v -> {
            if (onClickBackListener != null) {
                onClickBackListener.onClick(v);
            }
        });
        ivClose.setOnClickListener(v -> {
            if (onClickCloseListener != null) {
                onClickCloseListener.onClick(v);
            }
        });
    }

    public String getTitle() {
        return tvTitle.getText().toString();
    }

    public void setTitle(String titleText) {
        tvTitle.setText(titleText);
    }

    public void setTitleVisibility(int visibility) {
        tvTitle.setVisibility(visibility);
    }

    public void setTitleTypeface(int style) {
        // Passes a null base typeface, so the title switches to the platform default family in the
        // given style and drops any font set earlier.
        tvTitle.setTypeface(null, style);
    }

    public void setBackVisibility(int visibility) {
        ivBack.setVisibility(visibility);
    }

    public void setCloseVisibility(int visibility) {
        ivClose.setVisibility(visibility);
    }

    public void setOnClickBackListener(OnClickListener onClickListener) {
        this.onClickBackListener = onClickListener;
    }

    public void setOnClickCloseListener(OnClickListener onClickListener) {
        this.onClickCloseListener = onClickListener;
    }


    public void setBottomLineVisibility(int visibility) {
        bottomLine.setVisibility(visibility);
    }

}
