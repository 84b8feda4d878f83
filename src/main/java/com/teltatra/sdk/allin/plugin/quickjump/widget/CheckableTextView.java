/*
 * Compound row that inflates a layout holding an image and a label into this LinearLayout, and
 * mirrors a boolean checked flag onto the image's selected state. XML attributes supply a today
 * drawable, an optional week drawable and initial text. A date type of today or week then picks
 * which drawable and which hint string are shown. The click handler installed by
 * setOnCheckableListener toggles the flag before notifying, so callers receive the new state.
 */
package com.teltatra.sdk.allin.plugin.quickjump.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.plugin.quickjump.R;

public class CheckableTextView extends LinearLayout {
    /**
     * Date types accepted by setTextByDateType and setImageResourceByDateType; any other value
     * leaves the view unchanged.
     */
    private static final int TODAY_TYPE = 1;
    private static final int WEEK_TYPE = 2;

    private ImageView imageView;
    private TextView textView;
    private boolean isChecked;
    private Drawable todayCheckDrawable;
    private Drawable weekCheckDrawable;

    public CheckableTextView(Context context) {
        this(context, null);
    }

    public CheckableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Views are looked up by resource name at runtime, and either field may end up null, so
        // the methods below check for null before touching them.
        LayoutInflater.from(context).inflate(ResUtil.getLayout(context, "allin_teltatra_quick_jump_checkable_textview"), this, true);
        imageView = findViewById(ResUtil.getId(context, "item_img_allow_show"));
        textView = findViewById(ResUtil.getId(context, "item_tv_allow_show"));

        TypedArray attrArray = null;
        try {
            attrArray = context.obtainStyledAttributes(attrs, R.styleable.CheckableTextView);
            todayCheckDrawable = attrArray.getDrawable(R.styleable.CheckableTextView_todayCheckDrawable);
            weekCheckDrawable = attrArray.getDrawable(R.styleable.CheckableTextView_weekCheckDrawable);
            // When only todayCheckDrawable is declared, the week type reuses that drawable.
            if (weekCheckDrawable == null) {
                weekCheckDrawable = todayCheckDrawable;
            }

            setText(attrArray.getString(R.styleable.CheckableTextView_text));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (attrArray != null) {
                attrArray.recycle();
            }
        }
        // Whenever the label view exists, the today hint set here replaces the text attribute read
        // above, so a new row starts unchecked with the today drawable and hint.
        setChecked(false);
        setTextByDateType(TODAY_TYPE);
    }

    public void setChecked(boolean selected) {
        isChecked = selected;
        if (imageView != null) {
            imageView.setSelected(selected);
        }
    }

    public void setImageResourceByDateType(int type) {
        if (imageView == null) {
            return;
        }

        if (type == TODAY_TYPE) {
            imageView.setImageDrawable(todayCheckDrawable);
        } else if (type == WEEK_TYPE) {
            imageView.setImageDrawable(weekCheckDrawable);
        }
    }

    /**
     * The image is updated first, so the drawable changes even when the label view is missing.
     */
    public void setTextByDateType(int type) {
        setImageResourceByDateType(type);
        if (textView == null) {
            return;
        }
        if (type == TODAY_TYPE) {
            setText(getContext().getString(ResUtil.getString(getContext(), "allin_teltatra_quick_jump_check_today_hint")));
        } else if (type == WEEK_TYPE) {
            setText(getContext().getString(ResUtil.getString(getContext(), "allin_teltatra_quick_jump_check_week_hint")));
        }
    }

    public boolean isChecked() {
        return isChecked;
    }

    private void setText(String text) {
        if (textView == null) {
            return;
        }
        textView.setText(text);
    }

    public void setOnCheckableListener(final OnCheckableListener listener) {
        // This replaces any click listener set earlier. The flag is flipped before the callback,
        // so a click on an unchecked row selects the image and passes true.
        setOnClickListener(view -> {
            setChecked(!isChecked);
            listener.onClick(this, isChecked);
        });
    }

    public interface OnCheckableListener {
        void onClick(CheckableTextView checkableTextView, boolean isChecked);
    }

}
