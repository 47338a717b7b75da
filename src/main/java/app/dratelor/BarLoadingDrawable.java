/*
 * Animates a row of bars whose vertical scale pulses in a staggered wave. createCells builds the
 * bars with start delays that step by 100 ms. Each Bar's animator scales it from 0.4 up to 1.0 and
 * back. onBoundsChange places the bars side by side across the padded bounds.
 */
package app.dratelor;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.Build;

public class BarLoadingDrawable extends BaseLoadingDrawable {
    @Override
    public Cell[] createCells() {
        // The delays step by 100 ms per bar: 600 to 1000 on API 24 and up, otherwise -1200 to
        // -800.
        Bar[] cells = new Bar[5];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new Bar();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cells[i].setDelay((600 + i * 100));
            } else {
                cells[i].setDelay((i * 100 - 1200));
            }

        }
        return cells;
    }

    class Bar extends BaseCellAnimator {

        Bar() {
            // 0.4 is the resting scale, matching the first and last keyframe values.
            setScale(0.4f);
        }

        @Override
        public ValueAnimator createAnimator() {
            // Over 1200 ms the scale peaks at 1.0 at 240 ms, falls back to 0.4 by 480 ms, then
            // holds until the cycle ends.
            final float[] fractions = new float[]{0.0f, 0.2f, 0.4f, 1.0f};
            return new AnimatorBuilder(this)
                    .keyframes(fractions,
                            0.4f,
                            1.0f,
                            0.4f,
                            0.4f)
                    .duration(1200)
                    .interpolator(fractions)
                    .build();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        final Rect paddingBonds = getPaddedBounds(bounds);
        // Example: a padded width of 100 with 5 bars gives slots of 20, bars 12 wide (100/5*3/5),
        // each inset 4 from its slot's left edge.
        int boundsPerCell = paddingBonds.width() / getBarCount();
        // This uses a fixed 5 rather than getBarCount(), so the width does not follow a different
        // bar count.
        int itemWidth = (paddingBonds.width() / 5) * 3 / 5;
        for (int i = 0; i < getBarCount(); i++) {
            Cell cell = getBar(i);
            int l = paddingBonds.left + i * boundsPerCell + (boundsPerCell / 5);
            int t = paddingBonds.top;


            int r = l + itemWidth;

            int b = paddingBonds.bottom;
            cell.setBounds(l, t, r, b);
        }
    }

}
