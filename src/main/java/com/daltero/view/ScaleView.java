/*
 * Takes its size only from setWidth and a fixed 22 dp height, never from the parent, so each
 * segment's width must be set before layout. The label sits at the top left, and the ticks rise
 * from the bottom edge.
 */
package com.daltero.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One second of the time ruler: a long tick and its label at the left edge, short ticks at each
 * quarter of the given width.
 */
public class ScaleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * Zero until setWidth is called, which makes the view measure zero pixels wide.
     */
    private int width;
    private String value = "";

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setColor(Color.LTGRAY);
        paint.setTextSize(10 * density);
        paint.setStrokeWidth(density);
    }

    public void setWidth(int width) {
        this.width = width;
        requestLayout();
    }

    public void setValue(String value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(width, Math.round(22 * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float bottom = getHeight();
        canvas.drawLine(0, bottom - 10 * density, 0, bottom, paint);
        for (int i = 1; i < 4; i++) {
            // Float division allows fractional positions; width 80 puts the ticks at 20, 40 and
            // 60.
            float x = width * i / 4f;
            canvas.drawLine(x, bottom - 4 * density, x, bottom, paint);
        }
        // The baseline is 10 dp from the top, 2 dp right of the long tick.
        canvas.drawText(value, 2 * density, 10 * density, paint);
    }
}
