/*
 * Displays a mixed list in which String entries become section titles and all other entries become
 * function cards. If the list has no FunctionItem at all, a single empty-state row replaces
 * everything. Theme colors are cached by applyTheme, and binding falls back to ThemeManager while
 * they are unset. A tap plays a shrink animation and then a restore animation, and the click
 * listener fires only when the shrink ends. A long press goes straight to the optional long-click
 * listener.
 */
package app.dratelor;

import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltero.dratelor.fragment.FunctionItem;
import com.daltero.dratelor.fragment.ThemeManager;

import java.util.List;

public class GroupedFunctionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The three view types are chosen in getItemViewType and mapped to layouts in
     * onCreateViewHolder.
     */
    private static final int TYPE_TITLE = 0;

    private static final int TYPE_FUNCTION = 1;

    private static final int TYPE_EMPTY = 2;

    /**
     * The list is stored and returned by getItems as the same instance. Any entry that is not a
     * String is bound as a FunctionItem.
     */
    private final List<Object> items;

    private final OnFunctionClickListener clickListener;

    private FunctionLongClickListener longClickListener;

    private boolean showDetails;

    /**
     * Zero means applyTheme has not supplied a color yet, so binding looks the color up instead.
     */
    private int accentColor = 0;

    private int primaryColor = 0;

    /**
     * May be null, in which case no badge is ever shown.
     */
    private FunctionUsageTracker badgeFilter;

    public interface OnFunctionClickListener {
        void onFunctionClick(FunctionItem item);
    }

    public interface FunctionLongClickListener {
        /**
         * 当用户长按功能项时调用。
         */
        void onFunctionLongClick(FunctionItem item);
    }

    public GroupedFunctionAdapter(List<Object> items, OnFunctionClickListener clickListener, boolean showDetails, FunctionUsageTracker badgeFilter) {
        this.items = items;
        this.clickListener = clickListener;
        this.showDetails = showDetails;
        this.badgeFilter = badgeFilter;
    }

    public void setLongClickListener(FunctionLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Reloads the theme and rebinds every row so cards and titles pick up the new colors. A null
     * context leaves the colors unchanged.
     */
    public void applyTheme(android.content.Context context) {
        if (context == null) return;
        ThemeManager.AppTheme theme = ThemeManager.loadTheme(context);
        this.accentColor = theme.getAccentOnLightColor();
        this.primaryColor = theme.getPrimaryColor();
        notifyDataSetChanged();
    }

    List<Object> getItems() {
        return items;
    }

    public void setShowDetails(boolean showDetails) {
        // Rebinds only when the flag actually changes, which avoids redundant full refreshes.
        if (this.showDetails != showDetails) {
            this.showDetails = showDetails;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The empty state wins for every position. Because getItemCount is then 1, only position 0
        // is asked for.
        if (hasNoFunctionItems()) {
            return TYPE_EMPTY;
        }
        Object item = items.get(position);
        return (item instanceof String) ? TYPE_TITLE : TYPE_FUNCTION;
    }

    /**
     * This linear scan runs on every getItemViewType and getItemCount call. For example, a list
     * holding only the titles "A" and "B" returns true and shows one empty row.
     */
    private boolean hasNoFunctionItems() {
        for (Object item : items) {
            if (item instanceof FunctionItem) return false;
        }
        return true;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_TITLE:
                View titleView = inflater.inflate(R.layout.c5, parent, false);
                return new TitleViewHolder(titleView);
            case TYPE_EMPTY:
                View emptyView = inflater.inflate(R.layout.c3, parent, false);
                return new EmptyViewHolder(emptyView);
            case TYPE_FUNCTION:
            // Unknown types fall back to the function card layout.
            default:
                View itemView = inflater.inflate(R.layout.c2, parent, false);
                return new FunctionViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // EmptyViewHolder needs no binding, so it matches neither branch.
        if (holder instanceof TitleViewHolder) {
            String titleStr = (String) items.get(position);
            TitleViewHolder titleHolder = (TitleViewHolder) holder;
            titleHolder.titleView.setText(titleStr);

            // If both the cached color and the looked-up color are 0, the title background keeps
            // its layout color.
            int primary = (primaryColor != 0) ? primaryColor : ThemeManager.getPrimaryColor2(holder.itemView.getContext());
            if (titleHolder.backgroundView != null && primary != 0) {
                android.graphics.drawable.Drawable bg = titleHolder.backgroundView.getBackground();
                // mutate() gives this row its own drawable state, so the tint does not leak into
                // other views sharing that drawable.
                if (bg instanceof GradientDrawable) {
                    ((GradientDrawable) bg.mutate()).setColor(primary);
                }
            }
        } else if (holder instanceof FunctionViewHolder) {
            FunctionItem item = (FunctionItem) items.get(position);
            FunctionViewHolder funcHolder = (FunctionViewHolder) holder;

            funcHolder.icon.setImageResource(item.getIconRes());
            roundImageCorners(funcHolder.icon);

            funcHolder.secondaryIcon.setImageResource(item.getOrder());

            funcHolder.titleText.setText(item.getTitleRes());
            funcHolder.subtitleText.setText(item.getDescRes());

            boolean isEnabled = item.isEnabled();
            // Detail text appears only when the item is enabled and details are switched on.
            funcHolder.detailText.setVisibility(isEnabled && showDetails ? View.VISIBLE : View.GONE);

            // 显示徽章
            boolean showBadge = badgeFilter != null && badgeFilter.isFrequent(item.getFuncKey());
            funcHolder.badgeText.setVisibility(showBadge ? View.VISIBLE : View.GONE);

            // The click is routed through the press animation, so the listener is called later
            // rather than immediately.
            funcHolder.itemView.setOnClickListener(v -> onItemClick(item, v));
            funcHolder.itemView.setOnLongClickListener(v -> onItemLongClick(item, v));
        }
    }

    private void onItemClick(FunctionItem item, View v) {
        animatePress(v, item);
    }

    private boolean onItemLongClick(FunctionItem item, View v) {
        if (longClickListener != null) {
            longClickListener.onFunctionLongClick(item);
        }
        // Returns true even without a listener, consuming the long press so no click follows it.
        return true;
    }

    private void roundImageCorners(ImageView img) {
        android.graphics.drawable.Drawable d = img.getDrawable();
        // Only GradientDrawable icons are reshaped; other drawables are left as set.
        if (d instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) d.mutate();
            // Converts 12dp to pixels; at density 2.0 this gives 24px. The radii array holds x,y
            // pairs for top-left, top-right, bottom-right and bottom-left, so only the top corners
            // are rounded.
            float radius = 12 * img.getContext().getResources().getDisplayMetrics().density;
            gd.setCornerRadii(new float[]{radius, radius, radius, radius, 0f, 0f, 0f, 0f});
            img.setImageDrawable(gd);
        }
    }

    // 按下时缩小，动画结束后恢复并触发点击回调
    private void animatePress(View v, FunctionItem item) {
        // Shrinks to 92% over 100ms, then the end action starts the restore step.
        v.animate()
                .scaleX(0.92f)
                .scaleY(0.92f)
                .setDuration(100)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> animateRelease(v, item))
                .start();
    }

    private void animateRelease(View v, FunctionItem item) {
        v.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(150)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();

        // Runs as the restore animation starts, roughly 100ms after the tap.
        if (clickListener != null) {
            clickListener.onFunctionClick(item);
        }
    }

    @Override
    public int getItemCount() {
        // An empty list, or one with only titles, reports 1 for the empty-state row.
        return hasNoFunctionItems() ? 1 : items.size();
    }

    /**
     * Child views are looked up once per holder and reused on every rebind.
     */
    static class FunctionViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final ImageView secondaryIcon;
        final TextView detailText;
        final TextView badgeText;
        final TextView titleText;
        final TextView subtitleText;

        FunctionViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.ni);
            secondaryIcon = itemView.findViewById(R.id.nj);
            detailText = itemView.findViewById(R.id.a6l);
            badgeText = itemView.findViewById(R.id.a3c);
            titleText = itemView.findViewById(R.id.a33);
            subtitleText = itemView.findViewById(R.id.a31);
        }
    }

    static class TitleViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        /**
         * May be null if the layout lacks that view, which is why binding checks it before
         * tinting.
         */
        final View backgroundView;

        TitleViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.a4m);
            backgroundView = itemView.findViewById(R.id.a7t);
        }
    }

    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

}
