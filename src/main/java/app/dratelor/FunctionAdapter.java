/*
 * Binds a list of function entries to RecyclerView rows, each showing an icon, a badge image and a
 * title. Tapping a row passes its entry to the listener that was given at construction. The
 * adapter keeps the caller's list as given, so any change to that list appears only after
 * refresh() rebinds every row.
 */
package app.dratelor;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltero.dratelor.fragment.FunctionItem;

import java.util.List;

public class FunctionAdapter extends RecyclerView.Adapter<FunctionAdapter.FunctionViewHolder> {
    private static final int[] ICON_IDS = {23, 27, 24, 25, 26};
    /**
     * This holds the caller's list reference rather than a copy, so edits must be followed by
     * refresh() or another notify call.
     */
    private final List<FunctionItem> items;
    /**
     * May be null, in which case row taps do nothing.
     */
    private final GroupedFunctionAdapter.OnFunctionClickListener listener;

    public FunctionAdapter(List<FunctionItem> items,
                           GroupedFunctionAdapter.OnFunctionClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * The context argument is unused; every row is rebound from the current list contents.
     */
    public void refresh(Context context) {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FunctionViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                 int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while passing parent
        // still lets the layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.co, parent, false);
        return new FunctionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FunctionViewHolder holder,
                                 int position) {
        FunctionItem item = items.get(position);
        holder.icon.setImageResource(item.getIconRes());
        // getOrder() is used here as a drawable resource id, so it must hold one.
        holder.badge.setImageResource(item.getOrder());
        holder.title.setText(item.getTitleRes());
        // The click listener is reset on each bind so that a recycled row reports the item now at
        // its position.
        holder.itemView.setOnClickListener(v -> onItemClick(item, v));
    }

    private void onItemClick(FunctionItem item, View v) {
        if (listener != null) {
            listener.onFunctionClick(item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the three child views once per row so that binding skips repeated findViewById
     * calls.
     */
    static class FunctionViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final ImageView badge;
        final TextView title;

        FunctionViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.oe);
            badge = itemView.findViewById(R.id.of);
            title = itemView.findViewById(R.id.a4e);
        }
    }
}
