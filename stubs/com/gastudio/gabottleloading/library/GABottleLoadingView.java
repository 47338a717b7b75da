// Stand-in for GAStudio's GABottleLoading (not served by any registry): a bottle outline whose water level rises while the animation runs.
package com.gastudio.gabottleloading.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class GABottleLoadingView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private ValueAnimator mAnimator;
    private float mLevel;

    public GABottleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void performAnimation() {
        cancel();
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(1500);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(animation -> {
            mLevel = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    public void cancel() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = 3 * getResources().getDisplayMetrics().density;
        float w = getWidth(), h = getHeight();
        float neck = w / 3;
        // body
        mRect.set(stroke, h * 0.25f, w - stroke, h - stroke);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xFF4FC3F7);
        canvas.save();
        canvas.clipRect(0, mRect.bottom - mRect.height() * mLevel, w, h);
        canvas.drawRoundRect(mRect, neck / 2, neck / 2, mPaint);
        canvas.restore();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(0xFF9E9E9E);
        canvas.drawRoundRect(mRect, neck / 2, neck / 2, mPaint);
        // neck
        canvas.drawRect(neck, stroke, w - neck, h * 0.25f, mPaint);
    }
}
