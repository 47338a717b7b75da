// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served by any registry): the draggable adapter's base; the app drags with its own ItemTouchHelper.
package com.chad.library.adapter.base;

import java.util.List;

public abstract class BaseItemDraggableAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {

    public BaseItemDraggableAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }
}
