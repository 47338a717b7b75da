/*
 * Sets up the activity's frame list from three factory methods that a subclass supplies, then
 * fills it with bitmaps by replacing, appending or clearing them.
 */
package app.dratelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

/**
 * Puts the adapter, layout manager and decoration that a subclass creates onto the screen's frame
 * strip (the list with id recyclerView), and keeps its frames.
 */
public abstract class BaseListProvider {
    protected Activity activity;
    private final BaseQuickAdapter adapter;

    public BaseListProvider(Activity activity) {
        this.activity = activity;
        // The activity's layout must already be set; without a view of this id, the next line
        // throws.
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        // As in any superclass constructor, the create methods run before a subclass's field
        // initializers.
        recyclerView.setLayoutManager(createLayoutManager());
        RecyclerView.ItemDecoration decoration = createItemDecoration();
        if (decoration != null) {
            recyclerView.addItemDecoration(decoration);
        }
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    public abstract BaseQuickAdapter createAdapter();

    protected abstract RecyclerView.LayoutManager createLayoutManager();

    protected abstract RecyclerView.ItemDecoration createItemDecoration();

    public void clear() {
        adapter.getData().clear();
        adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    public void setFrames(List<Bitmap> frames) {
        // replaceData swaps in the whole frame list and refreshes every row, unlike addFrame,
        // which inserts a single row.
        adapter.replaceData(frames);
    }

    @SuppressWarnings("unchecked")
    public void addFrame(Bitmap frame) {
        adapter.getData().add(frame);
        adapter.notifyItemInserted(adapter.getData().size() - 1);
    }
}
