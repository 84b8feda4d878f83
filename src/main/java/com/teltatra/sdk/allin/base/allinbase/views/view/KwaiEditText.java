/*
 * An EditText that reads android:textStyle from its XML attributes and swaps in FontUtil's bold or
 * normal bundled font. When no font loads, it keeps the platform typeface and default font
 * padding.
 */
package com.teltatra.sdk.allin.base.allinbase.views.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.teltatra.sdk.allin.base.allinbase.sourcelib.javax.annotation.Nullable;
import com.teltatra.sdk.allin.base.allinbase.utils.res.FontUtil;

public class KwaiEditText extends EditText {

    public KwaiEditText(Context context) {
        super(context);
        init(context, null, 0);
    }

    public KwaiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public KwaiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // A one-entry attribute array, so index 0 below is textStyle.
        int[] textStyle = new int[]{android.R.attr.textStyle};
        int style = 0;

        TypedArray a = this.getContext().obtainStyledAttributes(attrs, textStyle);
        // A missing attribute, or null attrs from the one-argument constructor, yields 0 (normal).
        style = a.getInt(0, 0);
        a.recycle();

        // defStyle is not used; only textStyle decides the font, and only the value 1 selects
        // bold.
        setTypeface(context, style);
    }

    private void setTypeface(Context context, int style) {
        Typeface typeface = FontUtil.getTypeface(context, style);
        if (typeface == null) {
            return;
        }
        setTypeface(typeface);
        // Padding is removed only when the custom font was applied.
        setIncludeFontPadding(false);
    }

    /**
     * Both overrides only delegate to EditText.
     */
    @Override
    public void setTypeface(@Nullable Typeface tf) {
        super.setTypeface(tf);
    }

    @Override
    public void setTypeface(@Nullable Typeface tf, int style) {
        super.setTypeface(tf, style);
    }
}
