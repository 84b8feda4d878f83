/*
 * TextView that outlines its text: each draw first paints the text with a black stroke paint, then
 * lets TextView draw the normal filled text on top.
 */
package com.teltatra.sdk.allin.plugin.reswikic5;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;

public class StrokeTextView extends TextView {
    private Paint strokePaint;

    public StrokeTextView(Context context) {
        super(context);
        strokePaint = new Paint();
        init(context);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint = new Paint();
        init(context);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        strokePaint = new Paint();
        init(context);
    }

    private void init(Context context) {
        strokePaint.setStyle(Paint.Style.STROKE);
        // Stroke width comes from a dimension resource, converted to whole pixels.
        float strokeWidth = getResources().getDimensionPixelSize(ResUtil.getDimen(getContext(), "allin_teltatra_3px"));
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        setTextColor(Color.BLACK);
        // Size and typeface are copied on every draw so the outline follows later changes to the
        // text style.
        strokePaint.setTextSize(getTextSize());
        strokePaint.setTypeface(getTypeface());
        canvas.drawText(getText().toString(), getPaddingLeft(), getBaseline(), strokePaint);
        // The fill color is set before super.onDraw, which paints over the stroke; drawing the
        // stroke afterward would cover the edges of the fill.
        setTextColor(Color.parseColor("#E4DFD3"));
        super.onDraw(canvas);
    }
}
