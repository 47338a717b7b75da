/*
 * Base Cell that draws its content with one shared anti-aliased Paint. The Paint's color is the
 * base color with its alpha scaled by the cell's alpha, recomputed whenever either changes and
 * applied in onDraw before the Paint goes to drawContent.
 */
package app.dratelor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;

public abstract class TintedDrawable extends Cell {
    private Paint paint;
    private int computedColor;
    private int baseColor;

    public TintedDrawable() {
        setBaseColor(Color.WHITE);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(computedColor);
    }

    @Override
    public void setBaseColor(int rgb) {
        baseColor = rgb;
        updateComputedColor();
    }

    @Override
    public int getBaseColor() {
        return baseColor;
    }

    /**
     * Transparency isn't part of color but we can have it affect how visible the
     * tint is
     */
    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        // Must come after super.setAlpha, since the recomputation reads getAlpha.
        updateComputedColor();
    }

    private void updateComputedColor() {
        final int alpha = getAlpha();
        final int rgb = baseColor;
        // alpha + (alpha >> 7) maps 255 to 256, so full alpha keeps the base alpha exactly. For
        // base 0xFFFFFFFF and alpha 128, 255*129 >> 8 = 128, which gives 0x80FFFFFF. The low 24
        // RGB bits pass through unchanged.
        computedColor = ((rgb >>> 24) * (alpha + (alpha >> 7)) >> 8) << 24 | (rgb << 8) >>> 8;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    public abstract void drawContent(Canvas canvas, Paint paint);

    @Override
    protected final void onDraw(Canvas canvas) {
        paint.setColor(computedColor);
        drawContent(canvas, paint);
    }
}
