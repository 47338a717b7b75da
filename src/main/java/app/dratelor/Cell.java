/*
 * Base for the animated shapes of a loading drawable. Subclasses supply the colour, an animator
 * and onDraw, while alpha and progress are stored here and the drawable always reports itself as
 * translucent.
 */
package app.dratelor;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * One animated shape of a loading drawable: a colour, an alpha and an animation progress, drawn by
 * onDraw.
 */
public abstract class Cell extends Drawable {
    /**
     * Starts fully opaque; subclasses read it through getAlpha because the field is private.
     */
    private int alpha = 255;
    private float progress;

    public abstract void setBaseColor(int color);

    public abstract int getBaseColor();

    public abstract ValueAnimator createAnimator();

    protected abstract void onDraw(Canvas canvas);

    @Override
    public void draw(Canvas canvas) {
        onDraw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
