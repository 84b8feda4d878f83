/*
 * Text view that drops font padding and wraps every text it is given in a span. The span resizes
 * each line's ascent and descent around the drawn glyph bounds so the text sits centred
 * vertically. The view also reports a measured width 8 pixels wider than the default.
 */
package com.teltatra.sdk.allin.comp.hotfix.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.LineHeightSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AllinNoPaddingTextView extends AppCompatTextView {

    public AllinNoPaddingTextView(Context context) {
        super(context);
        init();
    }

    public AllinNoPaddingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AllinNoPaddingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 去除字体内边距
        setIncludeFontPadding(false);
    }

    /**
     * Every setText call with a BufferType passes through getCustomText; null text stays null.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // 居中
        text = getCustomText(text);
        super.setText(text, type);
    }

    private SpannableStringBuilder getCustomText(CharSequence text) {
        if (text == null) {
            return null;
        }
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        // 设置自定义LineHeightSpan，达到文字相对背景上下居中效果
        spannable.setSpan(new LineHeightSpan() {
            @Override
            public void chooseHeight(CharSequence text, int start, int end,
                                     int spanstartv, int v, Paint.FontMetricsInt fm) {
                // Bounds are measured over the whole text, not just start to end, and size is the
                // larger of the text size and the bounds height. Example: ascent -40, descent 10,
                // bounds top -30 and bottom 0, and text size 40 give size 40, offset 5 and
                // minOffset 10. Since 5 < 10, ascent becomes -35 and descent becomes 5.
                Rect rect = new Rect();
                getPaint().getTextBounds(text.toString(), 0, text.length(), rect);
                int originHeight = fm.descent - fm.ascent;
                int size = Math.max((int) getTextSize(), rect.bottom - rect.top);
                int offsetTop = Math.abs(fm.ascent - rect.top);
                int offsetDown = fm.descent - rect.bottom;
                int minOffset = Math.min(offsetTop, offsetDown);
                int offset = (originHeight - size) / 2;
                if (offset < minOffset) {
                    fm.ascent += offset;
                    fm.descent -= offset;
                } else {
                    if (offsetTop < offsetDown) {
                        fm.ascent = rect.top;
                        fm.descent = fm.ascent + size;
                    } else {
                        fm.descent = rect.bottom;
                        fm.ascent = fm.descent - size;
                    }
                }
            }
        }, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the width grows by 8 pixels; the measured height is kept.
        int width = getMeasuredWidth() + 8;
        int height = getMeasuredHeight();
        setMeasuredDimension(width, height);
    }
}
