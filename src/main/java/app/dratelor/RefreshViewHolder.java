package app.dratelor;

import android.view.View;

/**
 * Holds a view that a refresh layout drives, and binds it to the layout's controller.
 */
public abstract class RefreshViewHolder {
    protected final View wrappedView;

    public RefreshViewHolder(View wrappedView) {
        this.wrappedView = wrappedView;
    }

    public abstract void bindProxy(RefreshController controller, int index, int headerCount);
}
