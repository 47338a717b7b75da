/*
 * Lays out nine pulsing cells as a 3x3 grid inside the drawable's inner bounds. Each cell runs the
 * same pulse but starts after its own delay, so the fade sweeps from the bottom-left cell to the
 * top-right one.
 */
package app.dratelor;

import android.animation.ValueAnimator;
import android.graphics.Rect;

/**
 * 网格状加载动画绘制器。
 * 9宫格，每个格子使用 PulseCell 做脉冲动画。
 *
 */
public class GridLoadingDrawable extends BaseLoadingDrawable {

    @Override
    public Cell[] createCells() {
        // Grid delays by index. Row 0 is 200, 300, 400; row 1 is 100, 200, 300; row 2 is 0, 100,
        // 200. Cells on the same anti-diagonal pulse together.
        int[] delays = {200, 300, 400, 100, 200, 300, 0, 100, 200};
        PulseCell[] cells = new PulseCell[9];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new PulseCell();
            cells[i].setDelay(delays[i]);
        }
        return cells;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        Rect inner = getInnerBounds(bounds);
        // Each cell gets 33% of the inner size, truncated. For an inner width of 100, cells are 33
        // wide, so three span 99 and a 1px strip stays empty.
        int cellWidth = (int) (inner.width() * 0.33f);
        int cellHeight = (int) (inner.height() * 0.33f);
        for (int i = 0; i < getCellCount(); i++) {
            // Despite the names, rowIdx holds the column (i % 3) and colIdx holds the row (i / 3).
            // For example, index 5 lands at column 2, row 1.
            int rowIdx = i % 3;
            int colIdx = i / 3;
            int left = inner.left + rowIdx * cellWidth;
            int top = inner.top + colIdx * cellHeight;
            getCell(i).setBounds(left, top, left + cellWidth, top + cellHeight);
        }
    }

    /**
     * 脉冲格子：数值在 1.0/0.0 之间脉冲。
     */
    class PulseCell extends BaseCellAnimator {
        private PulseCell() {}

        @Override
        public ValueAnimator createAnimator() {
            // The value falls from 1 to 0 by 35% of the cycle and is back at 1 by 70%, then holds
            // at 1. Over 1300 ms that is a dip at 455 ms, recovery at 910 ms and a 390 ms rest.
            float[] keyframes = {0.0f, 0.35f, 0.7f, 1.0f};
            return new AnimatorBuilder(this)
                    .setKeyframes(keyframes,
                            new Float[]{1.0f, 0.0f, 1.0f, 1.0f})
                    .setDuration(1300L)
                    .setFractions(keyframes)
                    .build();
        }
    }
}
