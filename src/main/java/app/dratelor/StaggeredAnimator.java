/*
 * Makes three FadeAnimator cells and staggers their start delays.
 */
package app.dratelor;

public class StaggeredAnimator extends BaseLoadingDrawable {
    @Override
    public Cell[] createAnimators() {
        return new Cell[]{new FadeAnimator(), new FadeAnimator(), new FadeAnimator()};
    }

    // Each cell starts 200 ms after the previous one
    @Override
    public void startAll(Cell... cells) {
        int i = 0;
        int length = cells.length;
        while (i < length) {
            Cell cell = cells[i];
            i++;
            // i is incremented first, so the delays are 200, 400 and 600 ms, and the first cell
            // also waits.
            cell.setStartDelay(i * 200);
        }
    }
}
