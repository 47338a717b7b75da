/*
 * Builds a horizontal RecyclerView list of Integer items, each shown in a ScaleView whose width is
 * fixed to the itemWidth given at construction. The base factory is handed the context and
 * RecyclerView and asks this class for a layout manager, an item decoration and the adapter.
 */
package app.dratelor;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.daltero.view.ScaleView;

import java.util.ArrayList;

public class ItemAdapterFactory extends BaseAdapterFactory {
    /**
     * Pixel width applied to every item's ScaleView on each bind.
     */
    private int itemWidth;

    public ItemAdapterFactory(Context context, RecyclerView recyclerView, int itemWidth) {
        super(context, recyclerView);
        this.itemWidth = itemWidth;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Lays items out left to right in a single row that is not reversed.
        return new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return null;
    }

    @Override
    public BaseQuickAdapter createAdapter() {
        // The adapter starts with an empty list and inflates layout R.layout.d4 for every row, so
        // data must be supplied to it later.
        return new BaseQuickAdapter<Integer, BaseViewHolder>(R.layout.d4, new ArrayList<Integer>()) {
            @Override
            protected void convert(BaseViewHolder helper, Integer item) {
                bindItem(helper, item);
            }

            protected void bindItem(BaseViewHolder helper, Integer item) {
                ScaleView scaleView = helper.getView(R.id.we);
                ViewGroup.LayoutParams params = scaleView.getLayoutParams();
                // Forces the item's layout width to itemWidth and lets its height wrap the
                // content, so every item is exactly the same width.
                params.width = itemWidth;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                scaleView.setLayoutParams(params);

                // The ScaleView is also given the width directly, in addition to its layout
                // params.
                scaleView.setWidth(itemWidth);
                // An item of 5 is shown as "5s", and a null item shows an empty label.
                scaleView.setValue(item == null ? "" : (item + "s"));
            }
        };
    }
}
