package app.dratelor;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing between a grid and the list's left and right edges: 6 dp beside the first and the last
 * column, so the outer items do not touch the edges.
 */
public class EdgeItemDecoration extends RecyclerView.ItemDecoration {
    private final int edge;

    public EdgeItemDecoration(RecyclerView recyclerView) {
        edge = (int) (6 * recyclerView.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager)) return;
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        if (params.getSpanIndex() == 0) outRect.left = edge;
        if (params.getSpanIndex() + params.getSpanSize() == spanCount) outRect.right = edge;
    }
}
