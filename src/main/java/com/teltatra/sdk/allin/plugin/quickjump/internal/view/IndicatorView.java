/*
 * Draws a row of page dots for the banner, one per item, with the dot at currentPosition marked.
 * Each dot uses the drawable for its state when one is set from XML, and otherwise a square
 * rotated 45 degrees, filled with the selected or unselected paint. The selected dot gets its own
 * size only when both drawables are set. onMeasure and onDraw follow the same spacing rules, so
 * the measured width matches the drawn row. setCount and setSpacing request a layout because they
 * change the width, while setCurrentPosition only redraws.
 */
package com.teltatra.sdk.allin.plugin.quickjump.internal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.plugin.quickjump.R;

public class IndicatorView extends View {

    private int count; // 总指示器个数
    private int currentPosition; // 当前选中的位置

    private int spacing; // 菱形间的间隔
    private int indicatorWidth; // 菱形的宽度
    private int indicatorHeight; // 菱形的高度
    private int selectedIndicatorWidth; // 选中菱形的宽度
    private int selectedIndicatorHeight; // 选中菱形的高度

    private Paint paintUnselected; // 未选中的菱形画笔
    private Paint paintSelected; // 选中的菱形画笔

    private Drawable selectedDrawable;
    private Drawable unselectedDrawable;

    public IndicatorView(Context context) {
        super(context);
        init(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Dimension resources are looked up by name and serve as defaults for the XML attributes
        // read below.
        spacing = context.getResources().getDimensionPixelSize(ResUtil.getDimen(getContext(), "allin_teltatra_22px"));
        indicatorWidth = getContext().getResources().getDimensionPixelSize(ResUtil.getDimen(getContext(), "allin_teltatra_16px"));

        TypedArray typedArray = null;
        try {
            typedArray = context.obtainStyledAttributes(attrs, R.styleable.IndicatorView);
            spacing = typedArray.getDimensionPixelSize(R.styleable.IndicatorView_indicatorSpacing, spacing);

            indicatorWidth = typedArray.getDimensionPixelSize(R.styleable.IndicatorView_indicatorWidth, indicatorWidth);
            // The height defaults to the width just resolved, and the selected size defaults to
            // the unselected size. With no attributes, all dots are therefore square and equal.
            indicatorHeight = typedArray.getDimensionPixelSize(R.styleable.IndicatorView_indicatorHeight, indicatorWidth);
            selectedIndicatorWidth = typedArray.getDimensionPixelSize(R.styleable.IndicatorView_selectedIndicatorWidth, indicatorWidth);
            selectedIndicatorHeight = typedArray.getDimensionPixelSize(R.styleable.IndicatorView_selectedIndicatorHeight, indicatorHeight);

            selectedDrawable = typedArray.getDrawable(R.styleable.IndicatorView_selectedDrawable);
            unselectedDrawable = typedArray.getDrawable(R.styleable.IndicatorView_unselectedDrawable);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }

        // 初始化画笔，设置抗锯齿
        paintSelected = new Paint();
        // The paints are used only for the diamond fallback when a drawable is missing.
        paintSelected.setColor(0xFFFF6D02); // 选中的颜色
        paintSelected.setAntiAlias(true);

        paintUnselected = new Paint();
        paintUnselected.setColor(0x80FFFFFF); // 未选中的颜色
        paintUnselected.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int desiredWidth = 0;
        int desiredHeight;

        // With both drawables, the row holds one selected dot plus count - 1 plain dots and count
        // - 1 gaps. Example: count 3, width 16, selected width 32 and spacing 22 give 32 + 32 + 44
        // = 108.
        if (selectedDrawable != null && unselectedDrawable != null) {
            if (count > 0) {
                desiredWidth = selectedIndicatorWidth + (count - 1) * (indicatorWidth) + ((count - 1) * spacing);
            }
            // The row height is the larger of the two dot heights.
            desiredHeight = Math.max(selectedIndicatorHeight, indicatorHeight);

        } else {
            if (count > 0) {
                // Example: count 3, width 16 and spacing 22 give 48 + 44 = 92.
                desiredWidth = count * indicatorWidth + ((count - 1) * spacing);
            }
            // A square of side indicatorWidth rotated 45 degrees is indicatorWidth times the
            // square root of two tall, so 16 gives 22 after truncation.
            desiredHeight = (int) (indicatorWidth * Math.sqrt(2));
        }

        // When count is 0 the width is the padding only.
        desiredWidth += getPaddingStart() + getPaddingEnd();
        desiredHeight += getPaddingTop() + getPaddingBottom();

        // 根据测量模式设置最终宽度和高度
        int width = resolveSize(desiredWidth, widthMeasureSpec);
        // resolveSize keeps the desired size unless the parent's spec is exact or smaller than it
        // at most.
        int height = resolveSize(desiredHeight, heightMeasureSpec);

        // 设置测量结果
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // 动态计算起始位置，使菱形居中
        int startX = getPaddingStart();
        // With both drawables the selected dot is measured at its own width, which moves the dots
        // after it.
        int selectedExtra = selectedDrawable != null && unselectedDrawable != null ? selectedIndicatorWidth - indicatorWidth : 0;
        // Vertical centre of the area inside the padding.
        int startY = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom()) / 2;

        for (int i = 0; i < count; i++) {
            int cx;
            if (i == 0) {
                cx = startX + indicatorWidth / 2;
            } else {
                // Centres are spaced every indicatorWidth + spacing, e.g. 8, 46, 84 for width 16
                // and spacing 22. The i == 0 branch gives the same value.
                cx = startX + (indicatorWidth + spacing) * i + indicatorWidth / 2;
            }
            // Dots at and after the selected one shift right: the selected dot by half the extra
            // width, later dots by all of it. Example: width 16, selected width 32, spacing 22 and
            // current 1 give centres 8, 54 and 100. That keeps 22 px gaps and ends at 108, the
            // measured width.
            if (i >= currentPosition) {
                cx += i == currentPosition ? selectedExtra / 2 : selectedExtra;
            }

            if (i == currentPosition) {
                if (selectedDrawable != null) {
                    drawDrawable(canvas, selectedDrawable, cx, startY);

                } else {
                    // The radius is half the width, so the square is indicatorWidth wide before
                    // rotation.
                    drawDiamond(canvas, cx, startY, indicatorWidth / 2, paintSelected);
                }

            } else {
                if (unselectedDrawable != null) {
                    drawDrawable(canvas, unselectedDrawable, cx, startY);

                } else {
                    drawDiamond(canvas, cx, startY, indicatorWidth / 2, paintUnselected);
                }
            }
        }
    }

    /**
     * The size is chosen by the drawable's identity: selectedDrawable gets the selected size,
     * anything else the plain size.
     */
    private void drawDrawable(Canvas canvas, Drawable drawable, int cx, int cy) {
        if (drawable == null) return;

        int currentIndicatorWidth;
        int currentIndicatorHeight;

        if (drawable == selectedDrawable) {
            currentIndicatorWidth = selectedIndicatorWidth;
            currentIndicatorHeight = selectedIndicatorHeight;
        } else {
            currentIndicatorWidth = indicatorWidth;
            currentIndicatorHeight = indicatorHeight;
        }

        // The bounds are centred on cx and cy, and odd sizes lose one pixel through integer
        // halving.
        int left = cx - currentIndicatorWidth / 2;
        int top = cy - currentIndicatorHeight / 2;
        int right = cx + currentIndicatorWidth / 2;
        int bottom = cy + currentIndicatorHeight / 2;

        drawable.setBounds(left, top, right, bottom);
        drawable.draw(canvas);
    }

    /**
     * canvas.save and restore limit the rotation to this square.
     */
    private void drawDiamond(Canvas canvas, int cx, int cy, int radius, Paint paint) {
        // 保存当前画布状态
        canvas.save();

        // 旋转画布，绘制一个方形即可形成菱形
        canvas.rotate(45, cx, cy);

        // 绘制一个正方形，旋转后看起来像菱形
        canvas.drawRect(cx - radius, cy - radius, cx + radius, cy + radius, paint);

        // 恢复画布状态，以免影响其他绘制操作
        canvas.restore();
    }

    /**
     * currentPosition is kept as is. If it lies past the new count, no dot is drawn as selected
     * and none are shifted.
     */
    public void setCount(int count) {
        // The measured width depends on count, so a new layout is requested as well.
        this.count = count;
        requestLayout();
        invalidate(); // 重绘
    }

    public void setCurrentPosition(int position) {
        // Out-of-range values are ignored, such as the banner's extra page index, which equals the
        // count.
        if (position >= 0 && position < count) {
            this.currentPosition = position;
            invalidate(); // 重绘
        }
    }

    /**
     * 设置菱形间的间隔
     */
    public void setSpacing(int spacing) {
        // The measured width depends on spacing too.
        this.spacing = spacing;
        requestLayout();
        invalidate(); // 重绘
    }

}
