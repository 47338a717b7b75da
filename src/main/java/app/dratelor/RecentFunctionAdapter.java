/*
 * Binds a list of FunctionItem entries into RecyclerView rows, each showing two images and a
 * title, and forwards row taps to a shared click listener. The list is held by reference, so
 * changes made to it elsewhere show up only after setItems or refresh triggers a full rebind.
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

public class RecentFunctionAdapter extends RecyclerView.Adapter<RecentFunctionAdapter.ViewHolder> {
    private List<FunctionItem> items;
    private final GroupedFunctionAdapter.OnFunctionClickListener listener;

    public RecentFunctionAdapter(List<FunctionItem> items, GroupedFunctionAdapter.OnFunctionClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Replaces the backing list wholesale and redraws every row; no per-item diff is computed.
     */
    public void setItems(List<FunctionItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * The context argument is not used; this only forces a full rebind of the current list.
     */
    public void refresh(Context context) {
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cp, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FunctionItem item = items.get(position);
        holder.iconView.setImageResource(item.getIconRes());
        // The item's getOrder value is passed straight through as a drawable resource id.
        holder.logoView.setImageResource(item.getOrder());
        holder.titleView.setText(item.getTitleRes());
        // The listener is checked at tap time, so a null listener leaves rows inert instead of
        // failing during binding.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onFunctionClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // items must not be null here, or this throws.
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final ImageView logoView;
        final TextView titleView;

        ViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.oh);
            logoView = itemView.findViewById(R.id.oi);
            titleView = itemView.findViewById(R.id.a4g);
        }
    }
}
