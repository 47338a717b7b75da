/*
 * Draws one subtitle string centred and wrapped, with a black stroke under a white fill on a
 * rounded translucent box. onMeasure builds two StaticLayouts from the same text and width, one
 * per paint, and sizes the view from them. onDraw only paints those layouts, so a change of text
 * or size must go through a new measure pass, which both setters request. Empty text measures to
 * height 0 and draws nothing.
 */
package com.android.video.subtitle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class SubtitleView extends View {
    private TextPaint textPaint;

    private StaticLayout textLayout;
    private TextPaint outlinePaint;
    private Paint backgroundPaint;

    private String subtitleText = "";
    /**
     * These start as dp values and are turned into pixels once in initPaints; at density 3, 28
     * becomes 84 and the paddings become 72 and 36.
     */
    private float subtitleTextSize = 28;

    private int horizontalPadding = 24;
    private int verticalPadding = 12;

    private StaticLayout outlineLayout;

    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubtitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        float density = getResources().getDisplayMetrics().density;
        subtitleTextSize = subtitleTextSize * density;
        horizontalPadding = (int) (horizontalPadding * density);
        verticalPadding = (int) (verticalPadding * density);

        // 文字画笔
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(subtitleTextSize);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);

        // 描边画笔
        outlinePaint = new TextPaint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setTextSize(subtitleTextSize);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);
        // The stroke spreads over the glyph edges; the fill drawn later covers its inner half,
        // which leaves a visible outline.
        outlinePaint.setStrokeWidth(3 * density);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);

        // 背景画笔
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(Color.parseColor("#CC000000")); // 半透明黑色
    }

    public void setSubtitleText(String text) {
        if (text == null) {
            text = "";
        }
        // Null is treated as empty, and an unchanged string causes no relayout.
        if (!subtitleText.equals(text)) {
            subtitleText = text;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Takes dp and scales from that value, not from the current size.
     */
    public void setSubtitleTextSize(float textSize) {
        subtitleTextSize = textSize * getResources().getDisplayMetrics().density;
        textPaint.setTextSize(subtitleTextSize);
        outlinePaint.setTextSize(subtitleTextSize);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        if (subtitleText.isEmpty()) {
            setMeasuredDimension(width, 0);
            return;
        }

        // The text gets the width left after both side paddings; when the view is narrower than
        // the paddings, a fixed 100 pixels is used so the layout width stays positive.
        int maxTextWidth = width - horizontalPadding * 2;
        if (maxTextWidth <= 0) {
            maxTextWidth = 100;
        }

        textLayout = new StaticLayout(
                subtitleText,
                textPaint,
                maxTextWidth,
                Layout.Alignment.ALIGN_CENTER,
                1.0f,
                0.0f,
                false
        );

        // Built with the same text, width and alignment as textLayout, so both break into the same
        // lines and the outline lines up with the fill.
        outlineLayout = new StaticLayout(
                subtitleText,
                outlinePaint,
                maxTextWidth,
                Layout.Alignment.ALIGN_CENTER,
                1.0f,
                0.0f,
                false
        );

        int height = textLayout.getHeight() + verticalPadding * 2;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (subtitleText.isEmpty() || textLayout == null) {
            return;
        }

        // getWidth of a StaticLayout is the width it was built with, not the width of the text
        // itself, so at the normal width the box spans the whole view: a view width of 1080 with
        // padding 72 gives a text width of 936 and a box from 0 to 1080.
        int textWidth = textLayout.getWidth();
        int textHeight = textLayout.getHeight();

        // 绘制背景
        RectF backgroundRect = new RectF(
                (getWidth() - textWidth) / 2f - horizontalPadding,
                0,
                (getWidth() + textWidth) / 2f + horizontalPadding,
                textHeight + verticalPadding * 2
        );
        float cornerRadius = 12 * getResources().getDisplayMetrics().density;
        canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint);

        // 绘制描边
        canvas.save();
        canvas.translate((getWidth() - textWidth) / 2f, verticalPadding);
        if (outlineLayout != null) {
            outlineLayout.draw(canvas);
        }
        canvas.restore();

        // 绘制文字
        canvas.save();
        canvas.translate((getWidth() - textWidth) / 2f, verticalPadding);
        textLayout.draw(canvas);
        canvas.restore();
    }
}
