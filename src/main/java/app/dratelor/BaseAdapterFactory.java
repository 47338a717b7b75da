/*
 * Sets up a RecyclerView at construction from three factory methods that a subclass supplies, then
 * appends or clears items through the adapter it made.
 */
package app.dratelor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * Puts the adapter, layout manager and decoration that a subclass creates onto the given list,
 * and keeps that adapter's items.
 */
public abstract class BaseAdapterFactory {
    protected Context context;
    private final BaseQuickAdapter adapter;

    public BaseAdapterFactory(Context context, RecyclerView recyclerView) {
        this.context = context;
        // The create methods run inside this constructor, before a subclass's own fields are
        // initialized, so they can rely only on context.
        recyclerView.setLayoutManager(createLayoutManager());
        RecyclerView.ItemDecoration decoration = createItemDecoration();
        if (decoration != null) {
            recyclerView.addItemDecoration(decoration);
        }
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    protected abstract RecyclerView.LayoutManager createLayoutManager();

    protected abstract RecyclerView.ItemDecoration createItemDecoration();

    public abstract BaseQuickAdapter createAdapter();

    public void clear() {
        adapter.getData().clear();
        adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    public void addItem(Integer item) {
        adapter.getData().add(item);
        // After the append, the new item's index is the size minus one, for example 2 when the
        // list grows to 3.
        adapter.notifyItemInserted(adapter.getData().size() - 1);
    }
}
