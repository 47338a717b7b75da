/*
 * Draws a stroked circle centred in the bounds, with its stroke width scaled to the radius, and
 * supplies no animator.
 */
package app.dratelor;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

public class CircleRingDrawable extends TintedDrawable {
    @Override
    public void drawContent(Canvas canvas, Paint paint) {
        if (this.getBounds() != null) {
            paint.setStyle(Paint.Style.STROKE);
            int radius = Math.min(this.getBounds().width(), this.getBounds().height()) / 2;
            // Integer division keeps the stroke proportional to the radius: bounds 120 by 100 give
            // radius 50 and width 4.
            paint.setStrokeWidth(radius / 12);
            canvas.drawCircle(this.getBounds().centerX(), this.getBounds().centerY(), radius, paint);
        }
    }

    @Override
    public ValueAnimator createAnimator() {
        return null;
    }
}
