/*
 * Binds a caller-owned list of merge items to a RecyclerView, showing each item as a row with
 * thumbnail, name, duration and trim range, followed by one extra row that acts as an add button.
 * Row kind depends only on position: indexes inside the list are item rows, and the index just
 * past its end is the add row. Click handlers are installed at bind time and pass the holder's
 * current adapter position to the listeners set through the setters. A click whose listener is
 * unset does nothing.
 */
package app.dratelor;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.daltero.vedit.bean.MergeItem;

import java.util.List;

/**
 * Adapter for the merge list: one row per media item plus a trailing add button.
 */
public class MergeItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnDeleteClickListener {
        void onDeleteClick(int position);
    }

    public interface OnTrimClickListener {
        void onTrimClick(int position);
    }

    public interface OnAddClickListener {
        void onAddClick();
    }

    /**
     * Shared by every thumbnail load so that rows are placeholdered and cropped the same way. The
     * frame option only affects loads that resolve to video.
     */
    private static final RequestOptions defaultOptions = new RequestOptions()
            .placeholder(R.drawable.ic_launcher)
            .centerCrop()
            .frame(1000000L);

    /**
     * Held by reference, not copied, so a caller that changes the list must also notify the
     * adapter itself, or the counts and types derived from it go stale.
     */
    private List<MergeItem> items;
    private OnItemClickListener itemClickListener;
    private OnDeleteClickListener deleteListener;
    private OnTrimClickListener trimListener;
    private OnAddClickListener addListener;

    public MergeItemAdapter(List<MergeItem> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnTrimClickListener(OnTrimClickListener listener) {
        this.trimListener = listener;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        this.deleteListener = listener;
    }

    public void setOnAddClickListener(OnAddClickListener listener) {
        this.addListener = listener;
    }

    /**
     * With three items, positions 0 to 2 give 0 and position 3 gives 1. An empty list yields only
     * the add row.
     */
    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? 0 : 1;  // 0 = media item, 1 = add button
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;  // one extra row for the add button
    }

    /**
     * The view type chooses both the layout and the holder class, which onBindViewHolder later
     * uses to decide how to bind.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.cb, parent, false);
            return new AddViewHolder(view);
        }
        View view = inflater.inflate(R.layout.ce, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Holders are recycled, so each bind sets every text, visibility and listener again, replacing
     * what an earlier position left on the same views.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // Only item holders reach here, and their view type guarantees position <
            // items.size().
            MergeItem item = items.get(position);

            ImageLoader.with(itemHolder.thumbnail.getContext())
                    .load(item.path)
                    .options(defaultOptions)
                    .into(itemHolder.thumbnail);

            // findViewById returns null when a view is missing from the inflated layout, so the
            // optional views are null-checked. nameText, durationText, deleteButton and dragHandle
            // are not checked, so the item layout must contain them.
            if (itemHolder.indexText != null) {
                itemHolder.indexText.setText(String.valueOf(position + 1));
            }

            itemHolder.nameText.setText(item.displayName);

            // A duration of zero or less clears the text instead of leaving the previous row's
            // value behind.
            if (item.durationMs > 0) {
                itemHolder.durationText.setText(DurationFormatter.formatDuration(item.durationMs * 1000));
            } else {
                itemHolder.durationText.setText("");
            }

            // Trimmed items show the trim range and its length; others fall back to the duration
            if (item.trimStartMs >= 0 && item.trimEndMs > item.trimStartMs) {
                // Both ends are passed to the formatter in the same units as the duration lines,
                // and the length shown is the span between them to a tenth of a second.
                long trimStartUs = item.trimStartMs * 1000;
                long trimEndUs = item.trimEndMs * 1000;
                // For trimStartMs 1500 and trimEndMs 4000, the suffix is (4000 - 1500) / 1000.0
                // formatted as "2.5". String.format uses the default locale, so the decimal
                // separator can vary.
                itemHolder.trimInfoText.setText("\u2702 " + DurationFormatter.formatDuration(trimStartUs)
                        + " \u2192 " + DurationFormatter.formatDuration(trimEndUs)
                        + "  (" + String.format("%.1f", (item.trimEndMs - item.trimStartMs) / 1000.0) + "s)");
                itemHolder.trimInfoText.setVisibility(View.VISIBLE);
            } else if (item.durationMs > 0) {
                itemHolder.trimInfoText.setText(DurationFormatter.formatDuration(item.durationMs * 1000));
                itemHolder.trimInfoText.setVisibility(View.VISIBLE);
            } else {
                itemHolder.trimInfoText.setVisibility(View.GONE);
            }

            // The position is read when the click happens, not captured at bind, because rows can
            // move or be removed after binding. NO_POSITION means the holder no longer maps to an
            // adapter row, so the click is dropped.
            itemHolder.itemView.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    int pos = itemHolder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemClick(pos);
                    }
                }
            });

            if (itemHolder.trimButton != null) {
                itemHolder.trimButton.setOnClickListener(v -> {
                    if (trimListener != null) {
                        int pos = itemHolder.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            trimListener.onTrimClick(pos);
                        }
                    }
                });
            }

            itemHolder.deleteButton.setOnClickListener(v -> {
                if (deleteListener != null) {
                    int pos = itemHolder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        deleteListener.onDeleteClick(pos);
                    }
                }
            });

            // The touch handler returns false, so touch events on the handle are not consumed here
            // and keep their normal dispatch.
            itemHolder.dragHandle.setOnTouchListener((v, event) -> onTouch(v, event));
        } else if (holder instanceof AddViewHolder) {
            ((AddViewHolder) holder).itemView.setOnClickListener(v -> {
                // No position is passed because the add row is always the final row.
                if (addListener != null) {
                    addListener.onAddClick();
                }
            });
        }
    }

    /**
     * Asks ImageLoader to clear the thumbnail view before the holder is reused, so it is not left
     * tied to the previous item's image. Add holders have no thumbnail and are skipped.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof ItemViewHolder) {
            ImageLoader.with(((ItemViewHolder) holder).thumbnail.getContext())
                    .clear(((ItemViewHolder) holder).thumbnail);
        }
    }

    /**
     * Highlights or resets the row of the given holder.
     */
    public void setItemHighlighted(RecyclerView.ViewHolder holder, boolean highlighted) {
        // Both states assign the background, scale and alpha, so calling this with false undoes an
        // earlier highlight. Add-button holders are ignored.
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            if (itemHolder.container != null) {
                itemHolder.container.setBackgroundResource(
                        highlighted ? R.drawable.ba : R.drawable.b_);
            }
            itemHolder.itemView.setScaleX(highlighted ? 1.03f : 1f);
            itemHolder.itemView.setScaleY(highlighted ? 1.03f : 1f);
            itemHolder.itemView.setAlpha(highlighted ? 0.9f : 1f);
        }
    }

    //noinspection ClickableViewAccessibility
    private static boolean onTouch(View v, MotionEvent e) {
        return false;
    }

    /**
     * View holder for the trailing add button.
     */
    static class AddViewHolder extends RecyclerView.ViewHolder {

        AddViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * View holder for a media item row.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView nameText;
        TextView durationText;
        TextView trimInfoText;
        TextView indexText;
        ImageView deleteButton;
        ImageView dragHandle;
        View trimButton;
        LinearLayout container;

        /**
         * All view lookups happen once per holder here, and binds reuse the stored references for
         * each position the holder later shows.
         */
        ItemViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.p6);
            durationText = itemView.findViewById(R.id.a25);
            deleteButton = itemView.findViewById(R.id.n9);
            dragHandle = itemView.findViewById(R.id.nc);
            nameText = itemView.findViewById(R.id.a3s);
            trimInfoText = itemView.findViewById(R.id.a64);
            indexText = itemView.findViewById(R.id.a3e);
            trimButton = itemView.findViewById(R.id.pb);
            container = itemView.findViewById(R.id.sm);
        }
    }
}
