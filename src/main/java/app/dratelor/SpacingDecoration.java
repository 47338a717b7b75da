/*
 * Adds spacing around RecyclerView items: an item whose adapter view type is not 0 or 2 gets half
 * the horizontal spacing on its left and right sides and half the vertical spacing on its top and
 * bottom.
 */
package app.dratelor;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int horizontalSpacing;
    private final int verticalSpacing;

    public SpacingDecoration(int horizontalSpacing, int verticalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position returns early and leaves outRect as it was passed in.
        if (position == RecyclerView.NO_POSITION) return;
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        if (adapter == null) return;
        int viewType = adapter.getItemViewType(position);
        // View types 0 and 2 get no spacing.
        if (viewType == 0 || viewType == 2) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        // Integer division drops odd remainders: a spacing of 9 gives 4 on each side, so two
        // neighbouring items end up 8 apart.
        int hHalf = horizontalSpacing / 2;
        int vHalf = verticalSpacing / 2;
        outRect.left = hHalf;
        outRect.right = hHalf;
        outRect.top = vHalf;
        outRect.bottom = vHalf;
    }
}
