package app.dratelor;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.animation.LinearInterpolator;

public class SpinnerDrawable extends Drawable implements Animatable {

    private ValueAnimator animator;
    private int rotation = 0;
    private Path circlePath = new Path();
    private Paint paint = new Paint();

    public SpinnerDrawable() {
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(0xffaaaaaa);
        initAnimator();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        int w = bounds.width();
        int h = bounds.height();

        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.rotate(rotation, w / 2, h / 2);

        int r = Math.max(1, w / 20);
        // 12 spokes, each a rounded bar with increasing alpha
        for(int i=0; i<12; i++) {
            circlePath.reset();
            circlePath.addCircle(w - r, h / 2, r, Path.Direction.CW);
            circlePath.addRect(w - r*5, h / 2 - r, w - r, h / 2 + r, Path.Direction.CW);
            circlePath.addCircle(w - r*5, h / 2, r, Path.Direction.CW);

            paint.setAlpha((i + 4) * 17);
            canvas.rotate(360f / 12f, w / 2, h / 2);
            canvas.drawPath(circlePath, paint);
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private void initAnimator() {
        int startRotation = 360 / 12;
        animator = ValueAnimator.ofInt(startRotation, 3600);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int v = (Integer)animation.getAnimatedValue();
                // snap rotation to whole 30 degree steps
                rotation = (v / 30) * 30;
                invalidateSelf();
            }
        });
        animator.setDuration(10000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
    }

    @Override
    public void start() {
        if(!animator.isRunning()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        if(animator.isRunning()) {
            animator.cancel();
        }
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }
}
