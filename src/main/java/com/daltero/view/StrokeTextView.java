/*
 * Draws outlined text with two TextViews kept in step. This view paints the fill, and a private
 * companion built from the same constructor arguments paints the outline. Text is copied to the
 * companion while measuring, its size and bounds follow this view's, and onDraw paints it first so
 * the fill lands on top.
 */
package com.daltero.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltero.dratelor.R;

/**
 * TextView with an outline, drawn by a second stroked TextView beneath the text.
 */
@SuppressLint("AppCompatCustomView")
public class StrokeTextView extends TextView {
    private TextView strokeView = null;

    public StrokeTextView(Context context) {
        super(context);
        strokeView = new TextView(context);
        setupStroke();
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing the same attrs gives the companion the same text size, typeface and initial text
        // from XML, so the outline lines up with the fill.
        strokeView = new TextView(context, attrs);
        setupStroke();
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        strokeView = new TextView(context, attrs, defStyle);
        setupStroke();
    }

    public void setupStroke() {
        TextPaint paint = strokeView.getPaint();
        // The width is 4 pixels. STROKE style draws glyph outlines only, in the border_text colour
        // set below.
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);
        StrokeTextView.this.strokeView.setTextColor(StrokeTextView.this.getResources().getColor(R.color.border_text));
        // Gravity is copied only here, so later setGravity calls on this view do not reach the
        // companion.
        strokeView.setGravity(getGravity());
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        strokeView.setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence text = StrokeTextView.this.strokeView.getText();
        // Text is synced only at this point, so the companion catches up on the next measure pass
        // after this view's text changes.
        if (text == null || !text.equals(StrokeTextView.this.getText())) {
            StrokeTextView.this.strokeView.setText(StrokeTextView.this.getText());
            StrokeTextView.this.postInvalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        StrokeTextView.this.strokeView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        StrokeTextView.this.strokeView.layout(l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stroke first, then fill on top, so only the outer part of the outline stays visible.
        StrokeTextView.this.strokeView.draw(canvas);
        super.onDraw(canvas);
    }
}
