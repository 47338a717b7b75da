/*
 * Shows a mixed list of video history records and section headers in a RecyclerView, picking a
 * header row or a video row for each element by its type. setItems, addItem, addItems, removeItem
 * and removeByHrefs change the shared items list and send the matching notify calls.
 * setPlayingPosition and refreshSelection send "playing" and "selection" payloads so that only
 * those parts of a row are rebound. Edit mode, the selected hrefs and the playing position are
 * adapter state read on every video bind, and row clicks go to the listeners with the holder's
 * current adapter position.
 */
package app.dratelor;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.video.local.VideoHistoryVO;
import com.bumptech.glide.request.RequestOptions;
import com.daltero.dratelor.fragment.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VideoHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType: TYPE_HEADER for a SectionHeader element,
     * TYPE_ITEM for anything else.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    private final Context context;
    /**
     * Kept by reference: setItems stores the caller's list and getItems hands back this same list,
     * so outside changes to it reach the adapter only through a notify call.
     */
    private List<Object> items = new ArrayList<>(); // VideoHistoryVO and SectionHeader
    /**
     * A value of 1 selects one video row layout in onCreateViewHolder and any other value selects
     * the other; the update text in bindVideo is shown only when this is 0.
     */
    private int displayMode;
    private boolean isEditMode = false;
    /**
     * Replaced by reference in setSelectedHrefs without a rebind; rows pick up changes through
     * refreshSelection or a full bind.
     */
    private Set<String> selectedHrefs = new HashSet<>();
    private boolean isEnabled = true;
    /**
     * Adapter position of the row marked as playing; NO_POSITION is -1, so it matches no row.
     */
    private int playingPosition = RecyclerView.NO_POSITION;

    // Counts setItems calls; appliedVersion records the version of the current items
    private long listVersion = 0;
    private long appliedVersion = -1;

    /**
     * Shared by every thumbnail load: the placeholder shows while loading, the image is sized to
     * 320x180 and center-cropped, and the error drawable shows if the load fails.
     */
    private final RequestOptions placeholderOptions = new RequestOptions()
            .placeholder(AppContextHolder.placeholderImage)
            .override(320, 180)
            .centerCrop()
            .error(R.drawable.j1);

    private OnItemActionListener itemListener;
    private OnGroupHeaderClickListener groupHeaderListener;

    public interface OnItemActionListener {
        void onItemClick(VideoHistoryVO vo, int position);

        void onItemLongClick(VideoHistoryVO vo, int position);

        void onItemButtonClick(VideoHistoryVO vo, int position, View anchorView);
    }

    /**
     * headerPos is the position captured when the header was last bound, not one read at click
     * time.
     */
    public interface OnGroupHeaderClickListener {
        void onGroupHeaderClick(int headerPos);
    }

    public void setGroupHeaderListener(OnGroupHeaderClickListener listener) {
        this.groupHeaderListener = listener;
    }

    public void setItemListener(OnItemActionListener listener) {
        this.itemListener = listener;
    }

    public VideoHistoryAdapter(Context context, int displayMode) {
        this.context = context;
        this.displayMode = displayMode;

        // With stable ids, RecyclerView can match the same element to its row across
        // notifyDataSetChanged, so getItemId must return the same id for the same element every
        // time.
        setHasStableIds(true);
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public void setSelectedHrefs(Set<String> selectedHrefs) {
        this.selectedHrefs = selectedHrefs;
    }

    /**
     * A full rebind is needed because every video row's checkbox visibility depends on edit mode.
     */
    public void setEditMode(boolean editMode) {
        this.isEditMode = editMode;
        notifyDataSetChanged();
    }

    /**
     * Replaces all items; a null list is treated as empty.
     */
    public void setItems(List<Object> newItems) {
        listVersion++;
        // Swapping null for an empty list means getItemCount and the loops below never see null.
        this.items = newItems != null ? newItems : new ArrayList<>();
        appliedVersion = listVersion;

        notifyDataSetChanged();
    }

    /**
     * Returns a new list with only the video records in list order; headers are skipped.
     */
    public List<VideoHistoryVO> getVideos() {
        List<VideoHistoryVO> videos = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof VideoHistoryVO) {
                videos.add((VideoHistoryVO) item);
            }
        }
        return videos;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<Object> getItems() {
        return items;
    }

    @Override
    public long getItemId(int position) {
        // Videos use the hash of their href, or their position if href is null. Headers get
        // -(position + 1), for example position 0 gives -1 and position 3 gives -4, so header ids
        // are always negative and never equal a position fallback.
        Object item = items.get(position);
        if (item instanceof VideoHistoryVO) {
            VideoHistoryVO vo = (VideoHistoryVO) item;
            return vo.getHref() != null ? vo.getHref().hashCode() : position;
        }
        return -(position + 1);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof VideoHistoryFragment.SectionHeader ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(context).inflate(R.layout.c7, parent, false);
            return new HeaderViewHolder(view);
        } else {
            // Both row layouts are handled by the same VideoViewHolder, which is why its fields
            // can be null.
            int layoutRes = displayMode == 1 ? R.layout.ez : R.layout.f0;
            View view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            return new VideoViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            bindHeader((HeaderViewHolder) holder, position);

        } else if (holder instanceof VideoViewHolder) {
            bindVideo((VideoViewHolder) holder, position);

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Empty payloads mean a full bind. Otherwise only the "selection" and "playing" strings
        // are applied, each in list order, since RecyclerView can merge several partial notifies
        // into one list; header rows and unknown payloads get no rebind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }

        if (holder instanceof VideoViewHolder) {
            VideoViewHolder vh = (VideoViewHolder) holder;
            for (Object payload : payloads) {
                if ("selection".equals(payload)) {
                    updateSelectionState(vh, position);
                } else if ("playing".equals(payload)) {
                    updatePlayingState(vh, position);
                }
            }
        }
    }

    private void bindHeader(HeaderViewHolder holder, int position) {
        VideoHistoryFragment.SectionHeader header = (VideoHistoryFragment.SectionHeader) items.get(position);

        holder.titleText.setText(header.title);
        // The count is passed as the argument of a format string resource.
        holder.countText.setText(context.getString(R.string.g2, header.count));
        holder.arrowIcon.setImageResource(header.expanded ? R.drawable.e7 : R.drawable.e6);
        holder.arrowIcon.setVisibility(View.VISIBLE);

        // Unlike video rows, this listener reports the position captured at bind time.
        holder.itemView.setOnClickListener(v -> {
            if (groupHeaderListener != null) {
                groupHeaderListener.onGroupHeaderClick(position);
            }
        });
    }

    private void bindVideo(VideoViewHolder holder, int position) {
        VideoHistoryVO vo = (VideoHistoryVO) items.get(position);
        // This local context comes from the row view and is used for the thumbnail load; the codec
        // tint reads the adapter's field through this.context.
        Context context = holder.itemView.getContext();

        holder.titleText.setText(vo.getName());

        // A size is shown only when the file exists; otherwise the row shows "--".
        String sizeText = vo.isFileExists() ? formatFileSize(vo.getFileSize()) : "--";
        holder.sizeText.setText(sizeText);

        if (vo.getUpdateDuration() != null && displayMode == 0) {
            holder.updateText.setText(vo.getUpdateDuration());
            holder.updateText.setVisibility(View.VISIBLE);
        } else {
            holder.updateText.setVisibility(View.GONE);
        }

        // 分辨率
        if (vo.getResolution() != null && !vo.getResolution().isEmpty()) {
            holder.resolutionText.setText(vo.getResolution());
            holder.resolutionText.setVisibility(View.VISIBLE);
        } else {
            holder.resolutionText.setVisibility(View.GONE);
        }

        // 编码格式
        if (vo.getCodec() != null && !vo.getCodec().isEmpty()) {
            holder.codecText.setText(vo.getCodec().toUpperCase());
            // mutate() gives this view its own copy of the background state, so the tint does not
            // spread to other views that share the same drawable.
            holder.codecText.getBackground().mutate().setColorFilter(ThemeManager.getPrimaryColor2(this.context), PorterDuff.Mode.SRC_IN);
            holder.codecText.setVisibility(View.VISIBLE);
        } else {
            holder.codecText.setVisibility(View.GONE);
        }

        // 时长
        if (vo.getDuration() > 0) {
            holder.durationText.setText(formatDuration(vo.getDuration()));
            holder.durationText.setVisibility(View.VISIBLE);
        } else {
            holder.durationText.setVisibility(View.GONE);
        }

        // 进度条
        if (vo.getProgress() > 0 && vo.getDuration() > 0) {
            // The multiply comes before the divide so long arithmetic keeps precision; for
            // example, progress 30000 with duration 120000 gives 3000000 / 120000 = 25.
            int percent = (int) (vo.getProgress() * 100 / vo.getDuration());
            holder.progressBar.setProgress(percent);
            holder.progressBar.setVisibility(View.VISIBLE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }

        // Loaded on every bind, so a recycled holder's previous thumbnail is replaced; a null href
        // passes a null model.
        ImageLoader.with(context)
                .load(vo.getHref() != null ? new File(vo.getHref()) : null)
                .options(placeholderOptions)
                .into(holder.thumbnail);

        // 文件不存在时标题置灰
        if (!vo.isFileExists() && holder.titleText != null) {
            holder.titleText.setAlpha(0.5f);
        } else if (holder.titleText != null) {
            holder.titleText.setAlpha(1.0f);
        }

        // Uses the same helpers as the payload path, so full and partial binds give the same
        // result.
        updatePlayingState(holder, position);
        updateSelectionState(holder, position);

        // Set click listeners
        holder.root.setOnClickListener(v -> {
            // The position is read at click time so that inserts or removals after binding don't
            // report a stale index. NO_POSITION, meaning the row is removed or layout is pending,
            // drops the click, while vo stays the record captured at bind.
            int pos = holder.getAdapterPosition();
            if (itemListener != null && pos != RecyclerView.NO_POSITION) {
                itemListener.onItemClick(vo, pos);
            }
        });
        holder.root.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (itemListener != null && pos != RecyclerView.NO_POSITION) {
                itemListener.onItemLongClick(vo, pos);
            }
            // Returning true consumes the long press, so the normal click does not also fire.
            return true;
        });
        // findViewById returns null when the inflated layout lacks the view, so the listener is
        // set only when the button exists.
        if (holder.menuButton != null) {
            holder.menuButton.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (itemListener != null && pos != RecyclerView.NO_POSITION) {
                    itemListener.onItemButtonClick(vo, pos, v);
                }
            });
        }
    }

    private void updatePlayingState(VideoViewHolder holder, int position) {
        boolean isPlaying = (position == playingPosition);
        if (holder.playingIcon != null) {
            holder.playingIcon.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
        if (holder.playingBar != null) {
            holder.playingBar.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void updateSelectionState(VideoViewHolder holder, int position) {
        boolean isChecked = false;
        // The bounds check lets a payload bind for a position outside the list fall through as
        // unchecked; header rows also stay unchecked.
        if (position >= 0 && position < items.size()) {
            Object obj = items.get(position);
            if (obj instanceof VideoHistoryVO) {
                VideoHistoryVO vo = (VideoHistoryVO) obj;
                isChecked = selectedHrefs.contains(vo.getHref());
            }
        }

        if (holder.checkBox != null) {
            // The checkbox shows only in edit mode; the overlay needs both edit mode and a checked
            // row.
            holder.checkBox.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            holder.checkBox.setSelected(isChecked);
        }
        if (holder.selectedOverlay != null) {
            holder.selectedOverlay.setVisibility(isEditMode && isChecked ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Both the old and the new row are notified, so the old one hides its playing markers and the
     * new one shows them; out-of-range values such as NO_POSITION skip the notify but are still
     * stored.
     */
    public void setPlayingPosition(int position) {
        int oldPos = playingPosition;
        playingPosition = position;
        if (oldPos >= 0 && oldPos < items.size()) {
            notifyItemChanged(oldPos, "playing");
        }
        if (position >= 0 && position < items.size()) {
            notifyItemChanged(position, "playing");
        }
    }

    /**
     * href must be non-null, since calling equals on null throws NullPointerException. Every row
     * with that href is notified, duplicates included.
     */
    public void refreshSelection(String href) {
        for (int i = 0; i < items.size(); i++) {
            Object obj = items.get(i);
            if (obj instanceof VideoHistoryVO) {
                VideoHistoryVO vo = (VideoHistoryVO) obj;
                if (href.equals(vo.getHref())) {
                    notifyItemChanged(i, "selection");
                }
            }
        }
    }

    /**
     * Matches by identity (==), not equals, and removes only the first match; a record not in the
     * list changes nothing.
     */
    public void removeItem(VideoHistoryVO vo) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == vo) {
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    /**
     * Appended at the end, so the inserted index is the new last one: a list of 4 becomes 5 and
     * index 4 is notified.
     */
    public void addItem(VideoHistoryVO vo) {
        items.add(vo);
        notifyItemInserted(items.size() - 1);
    }

    public List<VideoHistoryVO> removeByHrefs(Set<String> hrefs) {
        List<VideoHistoryVO> removed = new ArrayList<>();
        // Walking backwards means removing index i never shifts the indexes still to visit, and
        // each notifyItemRemoved(i) stays consistent with the list. The returned list is in
        // reverse list order.
        for (int i = items.size() - 1; i >= 0; i--) {
            Object obj = items.get(i);
            if (obj instanceof VideoHistoryVO) {
                VideoHistoryVO vo = (VideoHistoryVO) obj;
                if (hrefs.contains(vo.getHref())) {
                    removed.add(vo);
                    items.remove(i);
                    notifyItemRemoved(i);
                }
            }
        }
        return removed;
    }

    public void addItems(List<VideoHistoryVO> videos) {
        // Appends every video after any existing elements, then does one full refresh instead of
        // per-item inserts.
        for (VideoHistoryVO v : videos) {
            items.add(v);
        }
        notifyDataSetChanged();
    }

    private String formatDuration(long ms) {
        // Sub-second parts are truncated. For example, 3725000 ms gives 3725 s, h=1, m=2, s=5,
        // shown as "1:02:05"; 65000 ms gives "1:05", and the hour field appears only when it is
        // above zero.
        long totalSec = ms / 1000;
        long h = totalSec / 3600;
        long m = (totalSec % 3600) / 60;
        long s = totalSec % 60;
        if (h > 0) {
            return String.format("%d:%02d:%02d", h, m, s);
        }
        return String.format("%d:%02d", m, s);
    }

    private String formatFileSize(long size) {
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // digitGroups is the whole-number base-1024 logarithm capped at the last unit index (4).
        // For example, 1536 gives a log of about 1.06, so 1, shown as "1.5 KB"; 500 gives 0, shown
        // as "500.0 B".
        int digitGroups = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
        return String.format("%.1f %s",  size / Math.pow(1024, digitGroups), units[digitGroups]);
    }

    // ViewHolders
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView countText;
        ImageView arrowIcon;

        /**
         * Views are looked up once per holder and reused on every bind.
         */
        HeaderViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.a3b);
            countText = itemView.findViewById(R.id.a3_);
            arrowIcon = itemView.findViewById(R.id.n7);
        }
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView thumbnail;
        FrameLayout container;
        ImageView menuButton;
        TextView titleText;
        TextView sizeText;
        TextView resolutionText;
        TextView codecText;
        TextView updateText;
        TextView durationText;
        ProgressBar progressBar;
        ImageView statusIcon;
        ImageView playingIcon;
        View playingBar;
        ImageView checkBox;
        View selectedOverlay;

        /**
         * A field stays null when the inflated layout has no view with that id; the bind code
         * null-checks menuButton, titleText, playingIcon, playingBar, checkBox and selectedOverlay
         * but uses the other views directly.
         */
        VideoViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.ju);
            thumbnail = itemView.findViewById(R.id.z2);
            statusIcon = itemView.findViewById(R.id.o8);
            menuButton = itemView.findViewById(R.id.nw);
            playingIcon = itemView.findViewById(R.id.o2);
            playingBar = itemView.findViewById(R.id.u0);
            titleText = itemView.findViewById(R.id.a2m);
            sizeText = itemView.findViewById(R.id.a2p);
            resolutionText = itemView.findViewById(R.id.a2j);
            codecText = itemView.findViewById(R.id.a2h);
            updateText = itemView.findViewById(R.id.a2r);
            durationText = itemView.findViewById(R.id.a2l);
            progressBar = itemView.findViewById(R.id.tr);
            checkBox = itemView.findViewById(R.id.oo);
            selectedOverlay = itemView.findViewById(R.id.a7u);
            container = itemView.findViewById(R.id.re);
        }
    }
}
