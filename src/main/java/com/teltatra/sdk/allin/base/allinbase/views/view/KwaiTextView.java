/*
 * A TextView that first re-resolves an android:text string resource through LanguageUtil, then
 * applies FontUtil's bold or normal bundled font based on android:textStyle. Text set later in
 * code is not re-resolved; only the XML reference is. When the font fails to load, the platform
 * typeface and padding stay.
 */
package com.teltatra.sdk.allin.base.allinbase.views.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.sourcelib.javax.annotation.Nullable;
import com.teltatra.sdk.allin.base.allinbase.utils.res.FontUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.LanguageUtil;

public class KwaiTextView extends TextView {

    public KwaiTextView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public KwaiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public KwaiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        int[] textStyle = new int[]{android.R.attr.textStyle};
        int style = 0;

        // obtainStyledAttributes accepts null attrs, so the one-argument constructor also gets the
        // default style 0.
        TypedArray a = this.getContext().obtainStyledAttributes(attrs, textStyle);
        style = a.getInt(0, 0);
        a.recycle();

        // Runs before the font change; the two steps are independent, so swapping them changes
        // nothing visible.
        changeLocalText(attrs);

        setTypeface(context, style);
    }

    /**
     * Style 1 gives the bold file; every other value, including italic flags, gives the normal
     * file.
     */
    private void setTypeface(Context context, int style) {
        Typeface typeface = FontUtil.getTypeface(context, style);
        if (typeface == null) {
            return;
        }
        setTypeface(typeface);
        // Padding is turned off only when the custom font was set.
        setIncludeFontPadding(false);
    }

    @Override
    public void setTypeface(@Nullable Typeface tf) {
        super.setTypeface(tf);
    }

    @Override
    public void setTypeface(@Nullable Typeface tf, int style) {
        super.setTypeface(tf, style);
    }


    // 按当前语言重新加载 android:text 引用的字符串资源
    private void changeLocalText(AttributeSet attributeSet) {
        if (attributeSet != null) {
            int textResId;
            // Only a resource reference such as @string/x yields an id; literal text or a missing
            // attribute returns -1 and skips the lookup.
            if ((textResId = attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", -1)) != -1) {
                String localText;
                // A null or empty lookup result keeps the text TextView already inflated.
                if (!TextUtils.isEmpty(localText = LanguageUtil.getString(getContext(), textResId))) {
                    setText(localText);
                }
            }
        }
    }
}
