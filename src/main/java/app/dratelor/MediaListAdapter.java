/*
 * Feeds a RecyclerView with media items, shown either as folder rows keyed by each item's parent
 * folder or as individual video rows, in list or grid layouts chosen by whether playback is
 * active. updateItems swaps in a copy of the new list, prunes the selection to ids that survive,
 * and then either dispatches a DiffUtil result or refreshes everything; onBindViewHolder then
 * routes each row to a holder-specific binder, and String payloads trigger partial rebinds.
 * Selection state (selectMode, selectedIds) and the highlighted row (playingPosition) are shared
 * by every binder and click handler. Thumbnails come from a stored path, then from a file in
 * MyVideoApp.thumbsDir named by SmService.md5Hex of the media path, and otherwise are generated on
 * one background thread. Generated results are posted back only if the view still shows the same
 * path.
 */
package app.dratelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.video.VideoPlayActivity;
import com.android.video.aid.SDAdaptiveTextView;
import com.android.video.local.MyVideoApp;
import com.android.video.local.POMediaVO;
import com.android.video.local.SmService;
import com.bumptech.glide.request.RequestOptions;
import com.nil.sdk.nb.utils.NbFileUtils;
import com.nil.sdk.utils.DateUtils;
import com.daltero.dratelor.fragment.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and turned into holders by onCreateViewHolder. The
     * values only need to be distinct and to match between those two methods.
     */
    private static final int TYPE_DIR_LIST = 0;
    private static final int TYPE_VIDEO_GRID = 1;
    private static final int TYPE_DIR_ENTRY = 2;
    private static final int TYPE_VIDEO_LIST = 3;
    private static final int TYPE_DIR_GRID = 4;
    private static final int TYPE_BACK = 5;

    // POMediaVO.type of a folder entry
    private static final int MEDIA_TYPE_DIR = 400;

    /**
     * When true, media rows are drawn as folder rows for the item's parent_path, and bindTitle
     * shows the folder name instead of the file name.
     */
    private boolean dirMode;
    /**
     * Changes the layout chosen by getItemViewType: folder entries become back rows, dirMode rows
     * become grids and video rows become lists. Nothing is notified when it changes.
     */
    private boolean playing = false;
    /**
     * Adapter position of the highlighted row, or -1 for none. removeItem shifts it and
     * updateItems resets it.
     */
    private int playingPosition = -1;
    /**
     * Replaced wholesale with a private copy by updateItems; removeItem edits it in place.
     */
    private List<POMediaVO> items = new ArrayList<>();
    /**
     * Per-folder info supplied by the caller, keyed by folder path. getDirInfo checks it before
     * anything else.
     */
    private Map<String, POMediaVO.DirInfo> dirInfos;
    /**
     * Fallback file counts per folder, consulted by getDirInfo when dirInfos has no entry. It is
     * never null, so lookups need no null check.
     */
    private Map<String, Integer> dirFileCounts = new HashMap<>();
    private ItemClickListener clickListener;
    private ItemLongClickListener longClickListener;
    private ItemActionListener actionListener;
    private final Context context;
    private volatile boolean thumbEnabled = true;

    private RequestOptions defaultThumbRequest;
    private RequestOptions videoThumbRequest;
    private RequestOptions dirThumbRequest;

    /**
     * Shared by every adapter instance because it is static. One worker runs folder and video
     * thumbnail jobs one at a time, at priority 3, below the default of 5, to keep scrolling
     * responsive.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(
            r -> {
                Thread t = new Thread(r, "dir-thumb");
                t.setPriority(3);
                return t;
            }
    );

    private boolean selectMode = false;
    /**
     * Ids of selected media items. bindSelectState only shows them as selected while selectMode is
     * true.
     */
    private final Set<Long> selectedIds = new HashSet<>();

    private SelectionListener selectionListener;
    /**
     * Paths that already have a thumbnail job queued or running, so rebinding the same row does
     * not queue it twice. The set is synchronized because generateVideoThumb removes entries on
     * the worker thread.
     */
    private final Set<String> loadingPaths = Collections.synchronizedSet(new HashSet<>());
    /**
     * Set only while the adapter is attached. showsPath uses it to find which item a recycled
     * ImageView now shows.
     */
    private RecyclerView recyclerView;

    /**
     * onSelectStarted fires when a long press enters selection, and onItemSelectChanged fires on
     * each tap while selecting. onSelectModeChanged fires only through setSelectMode.
     */
    public interface SelectionListener {
        void onSelectStarted(POMediaVO item, int position);
        void onItemSelectChanged(POMediaVO item, int position, boolean selected);
        void onSelectModeChanged(boolean selecting);
    }

    public interface ItemClickListener {
        void onItemClick(MediaListAdapter adapter, View view, int position);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(MediaListAdapter adapter, View view, int position);
    }

    public interface ItemActionListener {
        void onItemAction(MediaListAdapter adapter, View view, int position);
    }

    /**
     * The context is used for every inflate and image load, so it must outlive the adapter's
     * views.
     */
    public MediaListAdapter(Context context, boolean dirMode) {
        this.context = context;
        this.dirMode = dirMode;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(ItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setActionListener(ItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * No notify is issued, so rows already on screen keep their view type and title style until
     * the caller refreshes them.
     */
    public void setDirMode(boolean dirMode) {
        if (this.dirMode != dirMode) {
            this.dirMode = dirMode;
        }
    }

    /**
     * As with setDirMode, callers must refresh the list themselves for rows to switch layouts.
     */
    public void setPlaying(boolean playing) {
        if (this.playing != playing) {
            this.playing = playing;
        }
    }

    public boolean isPlaying() { return playing; }

    public boolean isSelectMode() { return selectMode; }

    /**
     * Leaving select mode also clears the ids. The "select_state" payload makes visible rows run
     * only bindSelectState, and the listener is told after the repaint has been requested.
     */
    public void setSelectMode(boolean selectMode) {
        if (this.selectMode != selectMode) {
            this.selectMode = selectMode;
            if (!selectMode) selectedIds.clear();
            notifyItemRangeChanged(0, items.size(), "select_state");
            if (selectionListener != null) selectionListener.onSelectModeChanged(selectMode);
        }
    }

    /**
     * Returns the new state, for example true when the id was not selected before. It does not
     * notify; callers repaint the row themselves.
     */
    public boolean toggleSelected(long id) {
        if (selectedIds.contains(id)) {
            selectedIds.remove(id);
            return false;
        } else {
            selectedIds.add(id);
            return true;
        }
    }

    public int getSelectedCount() { return selectedIds.size(); }

    /**
     * Select mode stays on and no listener is called; only the check marks are repainted.
     */
    public void clearSelection() {
        selectedIds.clear();
        notifyItemRangeChanged(0, items.size(), "select_state");
    }

    /**
     * Folder entries are skipped, and ids that were already selected stay selected.
     */
    public void selectAll() {
        for (POMediaVO item : items) {
            if (item.type != MEDIA_TYPE_DIR) {
                selectedIds.add(item._id);
            }
        }
        notifyItemRangeChanged(0, items.size(), "select_state");
    }

    /**
     * Only unselected media items go into the new set. For example, items A, B and C with B
     * selected become A and C, and any stale ids are dropped as well.
     */
    public void invertSelection() {
        Set<Long> before = new HashSet<>();
        for (POMediaVO item : items) {
            if (item.type != MEDIA_TYPE_DIR && !selectedIds.contains(item._id)) {
                before.add(item._id);
            }
        }
        selectedIds.clear();
        selectedIds.addAll(before);
        notifyItemRangeChanged(0, items.size(), "select_state");
    }

    /**
     * Compares counts, not ids: with 3 media items and 3 selected ids it returns true. A list with
     * no media items returns false.
     */
    public boolean isAllSelected() {
        int total = 0;
        for (POMediaVO item : items) {
            if (item.type != MEDIA_TYPE_DIR) total++;
        }
        return total > 0 && selectedIds.size() == total;
    }

    /**
     * Results follow list order, not the order in which items were selected.
     */
    public List<POMediaVO> getSelectedItems() {
        List<POMediaVO> result = new ArrayList<>();
        for (POMediaVO item : items) {
            if (selectedIds.contains(item._id)) {
                result.add(item);
            }
        }
        return result;
    }

    public void setThumbEnabled(boolean enabled) {
        this.thumbEnabled = enabled;
    }

    /**
     * Kept so that background thumbnail callbacks can map a view back to its current item.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Clearing it makes showsPath return false, so late thumbnail results are dropped after
     * detach.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    public void setDirInfos(Map<String, POMediaVO.DirInfo> dirInfos) {
        this.dirInfos = dirInfos;
    }

    public Map<String, POMediaVO.DirInfo> getDirInfos() { return dirInfos; }

    /**
     * A null map is replaced by an empty one to keep getDirInfo free of null checks.
     */
    public void setDirFileCounts(Map<String, Integer> counts) {
        this.dirFileCounts = counts != null ? counts : new HashMap<>();
    }

    /**
     * Lookup order: the caller's dirInfos entry, then a fresh DirInfo whose fileCount comes from
     * dirFileCounts or else from POMediaVO.getDirFilesNums. A fresh DirInfo is not stored, so it
     * lives only as long as the binder and thumbnail job that hold it.
     */
    private POMediaVO.DirInfo getDirInfo(String dir) {
        if (dirInfos != null && dirInfos.containsKey(dir)) {
            return dirInfos.get(dir);
        }
        POMediaVO.DirInfo info = new POMediaVO.DirInfo();
        Integer cached = dirFileCounts.get(dir);
        info.fileCount = cached != null ? cached : POMediaVO.getDirFilesNums(dir);
        return info;
    }

    /**
     * Both lists are copied so that later changes to the caller's list cannot alter what the
     * DiffUtil callbacks compare.
     */
    public void updateItems(List<POMediaVO> newItems) {
        final List<POMediaVO> oldItems = new ArrayList<>(this.items);
        final List<POMediaVO> newItemsCopy = newItems != null ? new ArrayList<>(newItems) : new ArrayList<>();

        // Running item animations are ended first, so the notifications below start from a settled
        // layout.
        if (recyclerView != null && recyclerView.getItemAnimator() != null) {
            recyclerView.getItemAnimator().endAnimations();
        }

        int oldSize = oldItems.size();
        int newSize = newItemsCopy.size();

        // 计算 DiffUtil 覆盖率阈值：新旧列表中 ID 重叠比例 >= 50% 且变化量 <= 100 时使用增量更新
        Set<Long> oldIds = new HashSet<>();
        // Folder entries are left out, so only media ids count toward the overlap.
        for (POMediaVO item : oldItems) {
            if (item.type != MEDIA_TYPE_DIR) {
                oldIds.add(item._id);
            }
        }

        int overlap = 0;
        for (POMediaVO item : newItemsCopy) {
            if (item.type != MEDIA_TYPE_DIR && oldIds.contains(item._id)) {
                overlap++;
            }
        }

        // Example: 10 old items, 12 new items and 8 shared ids give a ratio of 0.8, and
        // changeCount is |12-10| + (10-8) = 4, so the incremental path runs.
        double overlapRatio = oldSize > 0 ? (double) overlap / oldSize : 0;
        int changeCount = Math.abs(newSize - oldSize) + (oldSize > 0 ? oldSize - overlap : 0);

        // An empty old list gives a ratio of 0, so that case always takes the full refresh.
        boolean useDiff = overlapRatio >= 0.5 && changeCount <= 100;

        // The new list must be in place before dispatch, because RecyclerView may bind rows while
        // it receives the notifications; the callbacks read only the captured copies.
        this.items = newItemsCopy;
        Set<Long> keptIds = new HashSet<>();
        for (POMediaVO item : newItemsCopy) {
            if (item.type != MEDIA_TYPE_DIR) keptIds.add(item._id);
        }
        // Drops selected ids that are gone, so getSelectedCount and isAllSelected refer only to
        // current items.
        selectedIds.retainAll(keptIds);
        // Reset without notifying, because a position from the old list means nothing in the new
        // one.
        playingPosition = -1;

        if (useDiff) {
            // detectMoves is true, so reordered items are reported as moves rather than as
            // removals plus insertions.
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return oldItems.size();
                }

                @Override
                public int getNewListSize() {
                    return newItemsCopy.size();
                }

                @Override
                public boolean areItemsTheSame(int oldPos, int newPos) {
                    POMediaVO oldItem = oldItems.get(oldPos);
                    POMediaVO newItem = newItemsCopy.get(newPos);
                    // Any two folder entries count as the same row, so a changed folder becomes a
                    // content change judged by title instead of a removal and an insertion.
                    if (oldItem.type == MEDIA_TYPE_DIR && newItem.type == MEDIA_TYPE_DIR) {
                        return true;
                    }
                    return oldItem._id == newItem._id;
                }

                @Override
                public boolean areContentsTheSame(int oldPos, int newPos) {
                    POMediaVO oldItem = oldItems.get(oldPos);
                    POMediaVO newItem = newItemsCopy.get(newPos);

                    if (oldItem.type == MEDIA_TYPE_DIR && newItem.type == MEDIA_TYPE_DIR) {
                        return Objects.equals(oldItem.title, newItem.title);
                    }

                    // Every field that a binder reads is compared, so a change to any of them
                    // leads to a rebind.
                    return Objects.equals(oldItem.path, newItem.path) &&
                            Objects.equals(oldItem.thumb_path, newItem.thumb_path) &&
                            oldItem.position == newItem.position &&
                            oldItem.duration == newItem.duration &&
                            oldItem.file_size == newItem.file_size &&
                            oldItem.width == newItem.width &&
                            oldItem.height == newItem.height &&
                            Objects.equals(oldItem.title, newItem.title) &&
                            oldItem.sort_order == newItem.sort_order &&
                            oldItem.last_modify_time == newItem.last_modify_time;
                }

                // Lists the names of the changed fields for a partial rebind. For example, a
                // changed position gives ["progress"], and a changed duration gives both
                // "progress" and "duration". A changed path returns null, which asks for a full
                // rebind.
                @Override
                public Object getChangePayload(int oldPos, int newPos) {
                    POMediaVO oldItem = oldItems.get(oldPos);
                    POMediaVO newItem = newItemsCopy.get(newPos);
                    List<String> ops = new ArrayList<>();
                    if (!Objects.equals(oldItem.thumb_path, newItem.thumb_path)) ops.add("thumb_path");
                    if (oldItem.position != newItem.position || oldItem.duration != newItem.duration) ops.add("progress");
                    if (!Objects.equals(oldItem.title, newItem.title)) ops.add("title");
                    if (oldItem.file_size != newItem.file_size) ops.add("file_size");
                    if (oldItem.last_modify_time != newItem.last_modify_time) ops.add("time");
                    if (oldItem.duration != newItem.duration) ops.add("duration");
                    if (oldItem.width != newItem.width || oldItem.height != newItem.height) ops.add("resolution");
                    if (!Objects.equals(oldItem.path, newItem.path)) return null;
                    return ops.isEmpty() ? null : ops;
                }
            }, true).dispatchUpdatesTo(this);
        } else {
            // Used for large or unrelated changes, where computing a diff would cost more than
            // redrawing every row.
            notifyDataSetChanged();
        }
    }

    public List<POMediaVO> getItems() {
        return items;
    }

    /**
     * Returns null for out-of-range positions, which click handlers and showsPath rely on when a
     * row has just been removed.
     */
    public POMediaVO getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Example: with row 5 playing, removing row 2 moves the highlight to 4, and removing row 5
     * clears it to -1. The removed id also leaves the selection.
     */
    public POMediaVO removeItem(int position) {
        if (position >= 0 && position < items.size()) {
            POMediaVO removed = items.remove(position);
            selectedIds.remove(removed._id);
            if (position < playingPosition) playingPosition--;
            else if (position == playingPosition) playingPosition = -1;
            notifyItemRemoved(position);
            // Rows after the removed one move up, so they are rebound to refresh anything that
            // depends on position, such as the playing highlight.
            if (position < items.size()) {
                notifyItemRangeChanged(position, items.size() - position);
            }
            return removed;
        }
        return null;
    }

    /**
     * Repaints only the old row and the new row through the "playing_state" payload. Passing -1
     * just clears the old highlight, and positions out of range are stored but not notified.
     */
    public void setPlayingPosition(int position) {
        int oldPosition = playingPosition;
        playingPosition = position;
        if (oldPosition >= 0 && oldPosition < items.size()) {
            notifyItemChanged(oldPosition, "playing_state");
        }
        if (playingPosition >= 0 && playingPosition < items.size()) {
            notifyItemChanged(playingPosition, "playing_state");
        }
    }

    /**
     * A missing item is treated like a folder entry. Folder entries get TYPE_BACK while playing
     * and TYPE_DIR_ENTRY otherwise; other items follow dirMode and playing.
     */
    @Override
    public int getItemViewType(int position) {
        POMediaVO item = getItem(position);
        if (item == null || item.type == MEDIA_TYPE_DIR) {
            return playing ? TYPE_BACK : TYPE_DIR_ENTRY;
        }
        if (dirMode) {
            return playing ? TYPE_DIR_GRID : TYPE_DIR_LIST;
        }
        if (playing) {
            return TYPE_VIDEO_LIST;
        }
        return TYPE_VIDEO_GRID;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Unknown types fall back to the folder entry holder.
        switch (viewType) {
            case TYPE_DIR_LIST:
                return createDirListHolder(parent);
            case TYPE_VIDEO_GRID:
                return createVideoGridHolder(parent);
            case TYPE_DIR_ENTRY:
                return createDirHolder(parent);
            case TYPE_VIDEO_LIST:
                return createVideoListHolder(parent);
            case TYPE_DIR_GRID:
                return createDirGridHolder(parent);
            case TYPE_BACK:
                return createBackHolder(parent);
            default:
                return createDirHolder(parent);
        }
    }

    /**
     * Folder list rows ignore select mode: taps always go to clickListener. A long press is
     * consumed only when a listener exists.
     */
    private DirListHolder createDirListHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.eu, parent, false);
        DirListHolder holder = new DirListHolder(view);
        holder.itemView.setOnClickListener(v -> {
            // NO_POSITION means the row is being removed or is waiting for layout, so the tap is
            // dropped.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            if (clickListener != null) {
                clickListener.onItemClick(MediaListAdapter.this, v, pos);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return false;
            if (longClickListener != null) {
                longClickListener.onItemLongClick(MediaListAdapter.this, v, pos);
                return true;
            }
            return false;
        });
        return holder;
    }

    /**
     * Same click and long-press handling as the folder list holder, on the grid layout.
     */
    private DirGridHolder createDirGridHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.et, parent, false);
        DirGridHolder holder = new DirGridHolder(view);
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            if (clickListener != null) {
                clickListener.onItemClick(MediaListAdapter.this, v, pos);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return false;
            if (longClickListener != null) {
                longClickListener.onItemLongClick(MediaListAdapter.this, v, pos);
                return true;
            }
            return false;
        });
        return holder;
    }

    /**
     * While selecting, a tap toggles the item and repaints only that row. Otherwise the tap goes
     * to clickListener.
     */
    private VideoGridHolder createVideoGridHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.ew, parent, false);
        VideoGridHolder holder = new VideoGridHolder(view);
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            POMediaVO item = getItem(pos);
            if (item == null) return;
            if (selectMode) {
                boolean nowSelected = toggleSelected(item._id);
                notifyItemChanged(pos, "select_state");
                if (selectionListener != null) {
                    selectionListener.onItemSelectChanged(item, pos, nowSelected);
                }
            } else {
                if (clickListener != null) {
                    clickListener.onItemClick(MediaListAdapter.this, v, pos);
                }
            }
        });
        // A long press on a media item enters select mode by setting the field directly, so
        // onSelectModeChanged does not fire and listeners get onSelectStarted instead. Every row
        // is repainted so all check boxes appear.
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return false;
            POMediaVO item = getItem(pos);
            if (item == null || item.type == MEDIA_TYPE_DIR) return false;
            if (dirMode && item.type == MEDIA_TYPE_DIR) {
                if (longClickListener != null) {
                    longClickListener.onItemLongClick(MediaListAdapter.this, v, pos);
                    return true;
                }
                return false;
            }
            selectMode = true;
            toggleSelected(item._id);
            notifyItemRangeChanged(0, items.size(), "select_state");
            if (selectionListener != null) {
                selectionListener.onSelectStarted(item, pos);
            }
            return true;
        });
        // findViewById returns null when the layout lacks the id, hence the null checks before
        // wiring optional views.
        if (holder.actionView != null) {
            holder.actionView.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                if (actionListener != null) {
                    actionListener.onItemAction(MediaListAdapter.this, v, pos);
                }
            });
        }
        // The icon starts playback directly, but only for paths that MediaUtils recognises as
        // video files.
        if (holder.playIcon != null) {
            holder.playIcon.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                POMediaVO item = getItem(pos);
                if (item != null && item.path != null && MediaUtils.isVideoFile(new File(item.path))) {
                    playVideo(pos);
                }
            });
        }
        return holder;
    }

    /**
     * Same tap and long-press rules as the video grid holder; this layout has separate play and
     * menu buttons.
     */
    private VideoListHolder createVideoListHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.es, parent, false);
        VideoListHolder holder = new VideoListHolder(view);
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            POMediaVO item = getItem(pos);
            if (item == null) return;
            if (selectMode) {
                boolean nowSelected = toggleSelected(item._id);
                notifyItemChanged(pos, "select_state");
                if (selectionListener != null) {
                    selectionListener.onItemSelectChanged(item, pos, nowSelected);
                }
            } else {
                if (clickListener != null) {
                    clickListener.onItemClick(MediaListAdapter.this, v, pos);
                }
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return false;
            POMediaVO item = getItem(pos);
            if (item == null || item.type == MEDIA_TYPE_DIR) return false;
            selectMode = true;
            toggleSelected(item._id);
            notifyItemRangeChanged(0, items.size(), "select_state");
            if (selectionListener != null) {
                selectionListener.onSelectStarted(item, pos);
            }
            return true;
        });
        if (holder.actionView != null) {
            holder.actionView.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                // 播放按钮：直接播放
                playVideo(pos);
            });
        }
        if (holder.moreView != null) {
            holder.moreView.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                // 更多按钮：交给 actionListener 处理
                if (actionListener != null) {
                    actionListener.onItemAction(MediaListAdapter.this, v, pos);
                }
            });
        }
        return holder;
    }

    /**
     * Folder entries only report taps; a long press is not handled.
     */
    private DirHolder createDirHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.bs, parent, false);
        DirHolder holder = new DirHolder(view);
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            if (clickListener != null) {
                clickListener.onItemClick(MediaListAdapter.this, v, pos);
            }
        });
        return holder;
    }

    /**
     * The back row only reports taps; clickListener decides where to go from there.
     */
    private BackHolder createBackHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.bt, parent, false);
        BackHolder holder = new BackHolder(view);
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            if (clickListener != null) {
                clickListener.onItemClick(MediaListAdapter.this, v, pos);
            }
        });
        return holder;
    }

    /**
     * Outside dirMode, every video in the list becomes a playlist. Example: items [video a, image
     * b, video c] with c tapped give paths [a, c] and start index 1.
     */
    private void playVideo(int position) {
        POMediaVO item = getItem(position);
        if (item == null || item.path == null) return;
        File file = new File(item.path);
        if (!MediaUtils.isVideoFile(file)) return;

        // 收集所有视频文件构建播放列表
        if (!dirMode && items.size() > 1) {
            // Titles run in step with paths, and a null title becomes an empty string so both
            // lists keep the same length.
            ArrayList<String> videoPaths = new ArrayList<>();
            ArrayList<String> videoTitles = new ArrayList<>();
            int startIndex = 0;
            for (int i = 0; i < items.size(); i++) {
                POMediaVO vo = items.get(i);
                if (vo != null && vo.path != null && vo.type != MEDIA_TYPE_DIR
                        && MediaUtils.isVideoFile(new File(vo.path))) {
                    videoPaths.add(vo.path);
                    videoTitles.add(vo.title != null ? vo.title : "");
                    // Matching compares against the absolute path of the tapped file; when nothing
                    // matches, the start index stays 0.
                    if (vo.path.equals(file.getAbsolutePath())) {
                        startIndex = videoPaths.size() - 1;
                    }
                }
            }
            // With only one playable video the playlist adds nothing, so the single-file start
            // below is used.
            if (videoPaths.size() > 1) {
                VideoPlayActivity.startWithPlaylist(context, file.getAbsolutePath(), item.title, true, videoPaths, videoTitles, startIndex);
                return;
            }
        }

        // 降级：单视频播放或目录模式
        VideoPlayActivity.start2(context, file.getAbsolutePath());
    }

    /**
     * Without payloads this falls back to a full bind; with payloads only the named parts of the
     * row are refreshed.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position,
                                 @NonNull List<Object> payloads) {
        if (payloads == null || payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        POMediaVO item = items.get(position);
        if (item == null) return;
        for (Object payload : payloads) {
            // Only String payloads are handled, such as "select_state" from the selection methods
            // and "playing_state" from setPlayingPosition; any other payload object is skipped.
            if (!(payload instanceof String)) continue;
            String action = (String) payload;
            switch (action) {
                case "playing_state":
                    updatePlayingState(holder, position);
                    break;
                case "progress":
                    if (holder instanceof VideoGridHolder) {
                        bindVideoGridProgress((VideoGridHolder) holder, item);
                    } else if (holder instanceof VideoListHolder) {
                        bindVideoListProgress((VideoListHolder) holder, item);
                    }
                    break;
                case "thumb_path":
                    if (holder instanceof VideoGridHolder) {
                        VideoGridHolder gridHolder = (VideoGridHolder) holder;
                        // Thumbnails are reloaded only in video mode and only for recognised video
                        // files, matching the full bind.
                        if (!dirMode && item.path != null && MediaUtils.isVideoFile(item.path)) {
                            loadVideoThumb(item, gridHolder.thumbView);
                        }
                    } else if (holder instanceof VideoListHolder) {
                        VideoListHolder listHolder = (VideoListHolder) holder;
                        if (!dirMode && item.path != null && MediaUtils.isVideoFile(item.path)) {
                            loadVideoThumb(item, listHolder.thumbView);
                        }
                    }
                    break;
                case "title":
                    bindTitle(holder, item, position);
                    break;
                // For folder holders a size change affects the count line, which also shows the
                // folder's total size.
                case "file_size":
                    if (holder instanceof DirListHolder) {
                        bindDirListCount((DirListHolder) holder, item);
                    } else if (holder instanceof DirGridHolder) {
                        bindDirGridCount((DirGridHolder) holder, item);
                    } else if (holder instanceof VideoGridHolder) {
                        bindVideoGridSize((VideoGridHolder) holder, item);
                    }
                    break;
                case "time":
                    if (holder instanceof VideoGridHolder) {
                        bindVideoGridDate((VideoGridHolder) holder, item);
                    }
                    break;
                case "duration":
                    if (holder instanceof VideoGridHolder) {
                        bindVideoGridDuration((VideoGridHolder) holder, item);
                    } else if (holder instanceof VideoListHolder) {
                        bindVideoListDuration((VideoListHolder) holder, item);
                    }
                    break;
                case "resolution":
                    if (holder instanceof VideoGridHolder) {
                        bindVideoGridResolution((VideoGridHolder) holder, item);
                    }
                    break;
                case "codec":
                    if (holder instanceof VideoGridHolder) {
                        bindVideoGridFormat((VideoGridHolder) holder, item);
                    }
                    break;
                // Only the check box and button visibility change; titles and thumbnails are left
                // alone.
                case "select_state":
                    bindSelectState(holder, item);
                    break;
                case "dir_count":
                    if (holder instanceof DirListHolder) {
                        bindDirListCount((DirListHolder) holder, item);
                    } else if (holder instanceof DirGridHolder) {
                        bindDirGridCount((DirGridHolder) holder, item);
                    }
                    break;
            }
        }
    }

    /**
     * Out-of-range positions and null items leave the holder untouched, showing whatever it was
     * last bound to.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position < 0 || position >= items.size()) return;
        POMediaVO item = items.get(position);
        if (item == null) return;

        // Folder entries use their own holders and never show selection, so they return before
        // bindSelectState.
        if (item.type == MEDIA_TYPE_DIR) {
            bindDirHolder(holder, item);
            return;
        }

        if (holder instanceof DirGridHolder) {
            bindDirGridHolder((DirGridHolder) holder, item, position);
        } else if (holder instanceof DirListHolder) {
            bindDirListHolder((DirListHolder) holder, item, position);
        } else if (holder instanceof VideoListHolder) {
            bindVideoListHolder((VideoListHolder) holder, item, position);
        } else if (holder instanceof VideoGridHolder) {
            bindVideoGridHolder((VideoGridHolder) holder, item, position);
        }
        // Runs last so its visibility choices override what the binders above set for the action,
        // play and check views.
        bindSelectState(holder, item);
    }

    /**
     * Unlike the folder rows below, these entries are keyed by item.path, not by parent_path.
     */
    private void bindDirHolder(RecyclerView.ViewHolder holder, POMediaVO item) {
        if (holder instanceof DirHolder) {
            DirHolder dirHolder = (DirHolder) holder;
            dirHolder.titleView.setText(item.title);
            dirHolder.parentPathView.setText(item.parent_path);

            // A stored thumbnail is used only if the file exists and is non-empty; otherwise a
            // placeholder is shown and a background lookup starts.
            if (dirHolder.thumbView != null && item.path != null) {
                POMediaVO.DirInfo dirInfo = getDirInfo(item.path);
                boolean thumbShown = false;
                if (dirInfo.thumbPath != null && !dirInfo.thumbPath.isEmpty()) {
                    File thumbFile = new File(dirInfo.thumbPath);
                    if (thumbFile.exists() && thumbFile.length() > 0) {
                        ImageLoader.with(context).load(thumbFile).options(getDirThumbRequest()).into(dirHolder.thumbView);
                        thumbShown = true;
                    }
                }
                if (!thumbShown) {
                    ImageLoader.with(context).placeholder(R.drawable.e9).options(getDefaultThumbRequest()).into(dirHolder.thumbView);
                    loadDirThumb(item.path, dirHolder.thumbView, dirInfo);
                }
            }
        } else if (holder instanceof BackHolder) {
            BackHolder backHolder = (BackHolder) holder;
            // The back row always shows a fixed label and uses the entry's parent_path as its
            // subtitle.
            backHolder.titleView.setText("返回上级");
            backHolder.pathView.setText(item.parent_path);

            if (backHolder.thumbView != null && item.path != null) {
                POMediaVO.DirInfo dirInfo = getDirInfo(item.path);
                boolean thumbShown = false;
                if (dirInfo.thumbPath != null && !dirInfo.thumbPath.isEmpty()) {
                    File thumbFile = new File(dirInfo.thumbPath);
                    if (thumbFile.exists() && thumbFile.length() > 0) {
                        ImageLoader.with(context).load(thumbFile).options(getDirThumbRequest()).into(backHolder.thumbView);
                        thumbShown = true;
                    }
                }
                if (!thumbShown) {
                    ImageLoader.with(context).placeholder(R.drawable.e9).options(getDefaultThumbRequest()).into(backHolder.thumbView);
                    loadDirThumb(item.path, backHolder.thumbView, dirInfo);
                }
            }
        }
    }

    /**
     * The row describes the folder the item lives in, so every lookup uses item.parent_path.
     */
    private void bindDirListHolder(DirListHolder holder, POMediaVO item, int position) {
        POMediaVO.DirInfo dirInfo = getDirInfo(item.parent_path);
        bindTitle(holder, item, position);
        bindDirListCount(holder, item);

        if (holder.dateView != null) {
            // Prefers the newest time recorded in DirInfo. Otherwise it uses the folder's own
            // modification time, and shows blank when the folder is missing.
            if (dirInfo.latestTime > 0) {
                holder.dateView.setText(DateUtils.getStringByFormat(new java.util.Date(dirInfo.latestTime), "yyyy/MM/dd HH:mm:ss"));
                holder.dateView.setVisibility(View.VISIBLE);
            } else if (item.parent_path != null) {
                File dirFile = new File(item.parent_path);
                if (dirFile.exists()) {
                    holder.dateView.setText(DateUtils.getStringByFormat(new java.util.Date(dirFile.lastModified()), "yyyy/MM/dd HH:mm:ss"));
                } else {
                    holder.dateView.setText("");
                }
            } else {
                holder.dateView.setText("");
            }
        }

        // Run after the title binding because it sets the same title colour and must have the
        // final word.
        updatePlayingState(holder, position);

        if (holder.badgeView != null) {
            holder.badgeView.setVisibility(View.GONE);
        }

        // Extensions longer than five characters are shown as "MP4"; for example "webm" is shown
        // as is.
        if (holder.formatView != null) {
            if (dirInfo.extension != null && !dirInfo.extension.isEmpty()) {
                String ext = dirInfo.extension.length() > 5 ? "MP4" : dirInfo.extension;
                holder.formatView.setText(ext);
                holder.formatView.getBackground().mutate()
                        .setColorFilter(ThemeManager.getPrimaryColor2(context), android.graphics.PorterDuff.Mode.SRC_IN);
                holder.formatView.setVisibility(View.VISIBLE);
            } else {
                holder.formatView.setVisibility(View.GONE);
            }
        }

        // An empty folder (fileCount 0) shows the playing view as a marker and the row is drawn at
        // half opacity.
        boolean isEmpty = dirInfo.fileCount == 0;
        if (holder.playingView != null) {
            holder.playingView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
        holder.itemView.setAlpha(isEmpty ? 0.5f : 1.0f);

        // An existing thumbnail file returns early; nothing after this block depends on that
        // return.
        if (holder.thumbView != null) {
            if (dirInfo.thumbPath != null && !dirInfo.thumbPath.isEmpty()) {
                File thumbFile = new File(dirInfo.thumbPath);
                if (thumbFile.exists() && thumbFile.length() > 0) {
                    ImageLoader.with(context).load(thumbFile).options(getDirThumbRequest()).into(holder.thumbView);
                    return;
                }
            }
            ImageLoader.with(context).placeholder(R.drawable.f3).options(getDefaultThumbRequest()).into(holder.thumbView);
            // A background lookup starts only when no thumbnail path is recorded at all, not when
            // a recorded file has gone missing.
            if (dirInfo.thumbPath == null || dirInfo.thumbPath.isEmpty()) {
                loadDirThumb(item.parent_path, holder.thumbView, dirInfo);
            }
        }
    }

    /**
     * Runs on the shared worker and looks for a thumbnail in three steps: a stored thumb_path on
     * an item in the folder, then the hash-named file for a video, then a frame extracted from
     * that video.
     */
    private void loadDirThumb(String dirPath, ImageView thumbView, POMediaVO.DirInfo dirInfo) {
        executor.execute(() -> {
            try {
                List<POMediaVO> dirItems = POMediaVO.getDirFiles(dirPath);
                if (dirItems == null || dirItems.isEmpty()) return;

                String foundThumb = null;
                String firstVideoPath = null;
                // The scan stops at the first item whose thumbnail file exists. firstVideoPath
                // holds the last existing media path seen before that point; for example, [a, b],
                // both existing without thumbnails, gives b.
                for (POMediaVO mf : dirItems) {
                    if (mf.thumb_path != null && !mf.thumb_path.isEmpty()) {
                        File tf = new File(mf.thumb_path);
                        if (tf.exists()) {
                            foundThumb = mf.thumb_path;
                            break;
                        }
                    }
                    if (mf.path != null) {
                        File vf = new File(mf.path);
                        if (vf.exists()) {
                            firstVideoPath = mf.path;
                        }
                    }
                }

                if (foundThumb == null && firstVideoPath != null) {
                    // Uses the same naming rule as loadVideoThumb, so a thumbnail generated for a
                    // single video is reused for its folder.
                    String thumbName = SmService.md5Hex(firstVideoPath);
                    File thumbFile = new File(MyVideoApp.thumbsDir, thumbName);
                    if (thumbFile.exists() && thumbFile.length() > 0) {
                        foundThumb = thumbFile.getAbsolutePath();
                    }
                }

                if (foundThumb == null && firstVideoPath != null) {
                    android.media.MediaMetadataRetriever retriever = null;
                    try {
                        retriever = new android.media.MediaMetadataRetriever();
                        retriever.setDataSource(firstVideoPath);
                        // With OPTION_CLOSEST_SYNC and time 0 the retriever returns the sync frame
                        // nearest the start, which is quicker than decoding an exact frame.
                        Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (bitmap != null) {
                            String thumbPath = ThumbnailHelper.saveThumbnail(firstVideoPath, bitmap);
                            if (thumbPath != null) {
                                foundThumb = thumbPath;
                            }
                        }
                    } catch (Exception ignored) {
                    } finally {
                        if (retriever != null) {
                            // Released in finally so the native retriever is freed even when
                            // extraction throws.
                            MediaRetrieverUtil.release(retriever);
                        }
                    }
                }

                // Writing thumbPath onto dirInfo lets later binds that reuse the same object show
                // the image directly. The UI update is posted and checked by showsPath because the
                // view may have been recycled for another row meanwhile.
                if (foundThumb != null && thumbView.isAttachedToWindow()) {
                    dirInfo.thumbPath = foundThumb;
                    RequestOptions options = getDirThumbRequest();
                    String finalPath = foundThumb;
                    thumbView.post(() -> {
                        if (showsPath(thumbView, dirPath)) loadPath(thumbView, finalPath, options);
                    });
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Static, so the posted lambda holds only the view and the options, not the adapter.
     */
    private static void loadPath(ImageView view, String path, RequestOptions options) {
        ImageLoader.with(view).load(new File(path)).options(options).into(view);
    }

    /**
     * Finds the holder that now contains the view and checks whether its item's path or
     * parent_path still equals the requested path. For example, a row recycled from /a to /b
     * returns false for /a. It also returns false when detached or when the position is gone.
     */
    private boolean showsPath(ImageView view, String path) {
        RecyclerView rv = recyclerView;
        RecyclerView.ViewHolder holder = rv != null ? rv.findContainingViewHolder(view) : null;
        POMediaVO current = holder != null ? getItem(holder.getAdapterPosition()) : null;
        return current != null && path != null
                && (path.equals(current.path) || path.equals(current.parent_path));
    }

    /**
     * Same folder logic as the list binder, but without a date, and an existing thumbnail is
     * loaded with the 200x112 video options rather than the 112x112 folder options.
     */
    private void bindDirGridHolder(DirGridHolder holder, POMediaVO item, int position) {
        POMediaVO.DirInfo dirInfo = getDirInfo(item.parent_path);
        bindTitle(holder, item, position);

        if (holder.countView != null) {
            StringBuilder countText = new StringBuilder();
            countText.append(dirInfo.fileCount).append("项");
            if (dirInfo.totalSize > 0) {
                countText.append(" · ").append(NbFileUtils.getFileSize(dirInfo.totalSize));
            }
            holder.countView.setText(countText.toString());
        }

        if (holder.badgeView != null) {
            holder.badgeView.setVisibility(View.GONE);
        }

        if (holder.formatView != null) {
            if (dirInfo.extension != null && !dirInfo.extension.isEmpty()) {
                String ext = dirInfo.extension.length() > 5 ? "MP4" : dirInfo.extension;
                holder.formatView.setText(ext);
                holder.formatView.getBackground().mutate()
                        .setColorFilter(ThemeManager.getPrimaryColor2(context), android.graphics.PorterDuff.Mode.SRC_IN);
                holder.formatView.setVisibility(View.VISIBLE);
            } else {
                holder.formatView.setVisibility(View.GONE);
            }
        }

        boolean isEmpty = dirInfo.fileCount == 0;
        if (holder.playingView != null) {
            holder.playingView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
        holder.itemView.setAlpha(isEmpty ? 0.5f : 1.0f);

        if (holder.thumbView != null) {
            if (dirInfo.thumbPath != null && !dirInfo.thumbPath.isEmpty()) {
                File thumbFile = new File(dirInfo.thumbPath);
                if (thumbFile.exists() && thumbFile.length() > 0) {
                    ImageLoader.with(context).load(thumbFile).options(getVideoThumbRequest()).into(holder.thumbView);
                    return;
                }
            }
            ImageLoader.with(context).placeholder(R.drawable.f3).options(getDefaultThumbRequest()).into(holder.thumbView);
            if (dirInfo.thumbPath == null || dirInfo.thumbPath.isEmpty()) {
                loadDirThumb(item.parent_path, holder.thumbView, dirInfo);
            }
        }
    }

    /**
     * A path that no longer exists on disk switches the whole row to the deleted style and skips
     * every other binder.
     */
    private void bindVideoGridHolder(VideoGridHolder holder, POMediaVO item, int position) {
        boolean isVideo = MediaUtils.isVideoFile(item.path);
        boolean isDeleted = item.path != null && !new File(item.path).exists();

        if (isDeleted) {
            bindDeletedVideoGrid(holder, item);
            return;
        }

        bindTitle(holder, item, position);

        bindVideoGridSize(holder, item);
        bindVideoGridDate(holder, item);

        // Must follow bindTitle, since both set the title colour.
        updatePlayingState(holder, position);

        if (holder.durationView != null) {
            bindVideoGridDuration(holder, item);
        }

        if (holder.resolutionView != null) {
            bindVideoGridResolution(holder, item);
        }

        // The extension badge is bound first and then hidden for non-video files, so it only
        // appears on videos.
        if (holder.formatView != null) {
            bindVideoGridFormat(holder, item);
            if (!isVideo) {
                holder.formatView.setVisibility(View.GONE);
            }
        }

        bindVideoGridProgress(holder, item);

        if (holder.playIcon != null) {
            holder.playIcon.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        }

        // Grid action buttons are hidden in dirMode; bindSelectState applies the same rule when it
        // runs afterwards.
        if (holder.actionView != null) {
            holder.actionView.setVisibility(dirMode ? View.GONE : View.VISIBLE);
        }

        // Alpha is reset because a recycled holder may have been dimmed by the deleted-row style.
        if (holder.thumbView != null) {
            holder.thumbView.setAlpha(1.0f);
            if (isVideo) {
                loadVideoThumb(item, holder.thumbView);
            } else {
                ImageLoader.with(context).placeholder(R.drawable.ey).options(getDefaultThumbRequest()).into(holder.thumbView);
            }
        }

        if (holder.resolutionView != null && !isVideo) {
            holder.resolutionView.setVisibility(View.GONE);
        }
    }

    /**
     * The grid layout's name view must be an SDAdaptiveTextView, because it is cast without a
     * check here.
     */
    private void bindDeletedVideoGrid(VideoGridHolder holder, POMediaVO item) {
        String fileName = item.path != null ? new File(item.path).getName() : "";

        if (holder.nameView != null) {
            ((SDAdaptiveTextView) holder.nameView).setAdaptiveText(fileName + " (已删除)");
            holder.nameView.setTextColor(0xFF999999);
        }
        if (holder.sizeView != null) holder.sizeView.setText("");
        if (holder.thumbView != null) {
            holder.thumbView.setImageResource(R.drawable.j1);
            holder.thumbView.setAlpha(0.4f);
        }

        if (holder.playIcon != null) holder.playIcon.setVisibility(View.GONE);
        if (holder.actionView != null) holder.actionView.setVisibility(View.GONE);
        if (holder.durationView != null) holder.durationView.setVisibility(View.GONE);
        if (holder.resolutionView != null) holder.resolutionView.setVisibility(View.GONE);
        if (holder.formatView != null) holder.formatView.setVisibility(View.GONE);
        if (holder.progressBar != null) holder.progressBar.setVisibility(View.GONE);
        if (holder.checkedView != null) holder.checkedView.setVisibility(View.GONE);
        if (holder.checkBox != null) holder.checkBox.setVisibility(View.GONE);
    }

    /**
     * Like the grid binder, a missing file switches to the deleted style. This binder shows
     * item.title when present, while a "title" payload goes through bindTitle, which uses the file
     * name.
     */
    private void bindVideoListHolder(VideoListHolder holder, POMediaVO item, int position) {
        boolean isVideo = MediaUtils.isVideoFile(item.path);
        boolean isDeleted = item.path != null && !new File(item.path).exists();

        if (isDeleted) {
            bindDeletedVideoList(holder, item);
            return;
        }

        if (holder.nameView != null) {
            String title = item.title != null ? item.title : item.path != null ? new File(item.path).getName() : "";
            holder.nameView.setText(title);
            // Set before updatePlayingState, which applies the same colour rule again.
            holder.nameView.setTextColor(playingPosition == position ? 0xFFF64646 : 0xFF3C3C3C);
        }

        bindVideoListDuration(holder, item);
        bindVideoListProgress(holder, item);
        updatePlayingState(holder, position);

        bindVideoListSize(holder, item);
        bindVideoListResolution(holder, item);
        bindVideoListFormat(holder, item);

        if (holder.actionView != null) {
            holder.actionView.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        }

        // The menu button is hidden while selecting, so taps cannot open it in the middle of a
        // selection.
        if (holder.moreView != null) {
            holder.moreView.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        }

        if (holder.thumbView != null) {
            holder.thumbView.setAlpha(1.0f);
            if (isVideo) {
                loadVideoThumb(item, holder.thumbView);
            } else {
                ImageLoader.with(context).placeholder(R.drawable.ey).options(getDefaultThumbRequest()).into(holder.thumbView);
            }
        }
    }

    /**
     * Size comes from the file on disk, not from item.file_size, and is hidden when the path is
     * null or the file is missing.
     */
    private void bindVideoListSize(VideoListHolder holder, POMediaVO item) {
        if (holder.sizeView == null) return;
        if (item.path != null) {
            File file = new File(item.path);
            if (file.exists()) {
                holder.sizeView.setText(MediaUtils.formatSize(file.length()));
                holder.sizeView.setVisibility(View.VISIBLE);
            } else {
                holder.sizeView.setVisibility(View.GONE);
            }
        } else {
            holder.sizeView.setVisibility(View.GONE);
        }
    }

    /**
     * Both dimensions must be positive; for example, 1920 by 1080 shows "1920x1080", and zero for
     * either one hides the view.
     */
    private void bindVideoListResolution(VideoListHolder holder, POMediaVO item) {
        if (holder.resolutionView != null) {
            if (item.width > 0 && item.height > 0) {
                String resolution = String.format("%dx%d", item.width, item.height);
                holder.resolutionView.setText(resolution);
                holder.resolutionView.setVisibility(View.VISIBLE);
            } else {
                holder.resolutionView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes the text after the last dot, in upper case: "clip.mp4" shows "MP4", and a path ending
     * in a dot or with no dot hides the badge.
     */
    private void bindVideoListFormat(VideoListHolder holder, POMediaVO item) {
        if (holder.formatView == null) return;
        try {
            String path = item.path;
            String ext = null;
            if (path != null) {
                int dotIndex = path.lastIndexOf('.');
                if (dotIndex >= 0 && dotIndex < path.length() - 1) {
                    ext = path.substring(dotIndex + 1);
                }
            }
            if (ext != null && ext.length() > 0) {
                holder.formatView.setText(ext.toUpperCase());
                // mutate() gives this view its own drawable, so tinting it does not recolour
                // badges on other rows that share the drawable state.
                holder.formatView.getBackground().mutate()
                        .setColorFilter(ThemeManager.getPrimaryColor2(context), android.graphics.PorterDuff.Mode.SRC_IN);
                holder.formatView.setVisibility(View.VISIBLE);
            } else {
                holder.formatView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            holder.formatView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the file name with a deleted suffix in grey, a dimmed placeholder, and hides every
     * control so the row cannot be played or selected from its buttons.
     */
    private void bindDeletedVideoList(VideoListHolder holder, POMediaVO item) {
        String fileName = item.path != null ? new File(item.path).getName() : "";

        if (holder.nameView != null) {
            holder.nameView.setText(fileName + " (已删除)");
            holder.nameView.setTextColor(0xFF999999);
        }

        if (holder.thumbView != null) {
            holder.thumbView.setImageResource(R.drawable.j1);
            holder.thumbView.setAlpha(0.4f);
        }

        if (holder.actionView != null) holder.actionView.setVisibility(View.GONE);
        if (holder.moreView != null) holder.moreView.setVisibility(View.GONE);
        if (holder.checkedView != null) holder.checkedView.setVisibility(View.GONE);
        if (holder.sizeView != null) holder.sizeView.setVisibility(View.GONE);
        if (holder.resolutionView != null) holder.resolutionView.setVisibility(View.GONE);
        if (holder.playIcon != null) holder.playIcon.setVisibility(View.GONE);
        if (holder.durationView != null) holder.durationView.setVisibility(View.GONE);
        if (holder.formatView != null) holder.formatView.setVisibility(View.GONE);
        if (holder.progressBar != null) holder.progressBar.setVisibility(View.GONE);
        if (holder.checkBox != null) holder.checkBox.setVisibility(View.GONE);
    }

    /**
     * Ignores item.title. In dirMode it shows the parent folder's name, otherwise the file's own
     * name, and colours it as playing when the position matches.
     */
    private void bindTitle(RecyclerView.ViewHolder holder, POMediaVO item, int position) {
        boolean isPlaying = playingPosition == position;
        String name;
        if (dirMode) {
            name = item.parent_path != null ? new File(item.parent_path).getName() : "";
        } else {
            name = item.path != null ? new File(item.path).getName() : "";
        }

        TextView titleView = null;
        if (holder instanceof DirListHolder) {
            titleView = ((DirListHolder) holder).nameView;
        } else if (holder instanceof DirGridHolder) {
            titleView = ((DirGridHolder) holder).nameView;
        } else if (holder instanceof VideoGridHolder) {
            titleView = ((VideoGridHolder) holder).nameView;
        } else if (holder instanceof VideoListHolder) {
            titleView = ((VideoListHolder) holder).nameView;
        }

        if (titleView != null) {
            if (titleView instanceof SDAdaptiveTextView) {
                ((SDAdaptiveTextView) titleView).setAdaptiveText(name);
            } else {
                titleView.setText(name);
            }
            titleView.setTextColor(isPlaying ? 0xFFF64646 : 0xFF3C3C3C);
        }
    }

    /**
     * Example: 12 files totalling a positive size show the count, the word and a dot followed by
     * the formatted size; a total of 0 shows the count alone.
     */
    private void bindDirListCount(DirListHolder holder, POMediaVO item) {
        if (holder.countView == null) return;
        POMediaVO.DirInfo dirInfo = getDirInfo(item.parent_path);
        StringBuilder countText = new StringBuilder();
        countText.append(dirInfo.fileCount).append(" 项");
        if (dirInfo.totalSize > 0) {
            countText.append(" · ").append(NbFileUtils.getFileSize(dirInfo.totalSize));
        }
        holder.countView.setText(countText.toString());
    }

    /**
     * Same as the list version, except there is no space between the count and the word.
     */
    private void bindDirGridCount(DirGridHolder holder, POMediaVO item) {
        if (holder.countView == null) return;
        POMediaVO.DirInfo dirInfo = getDirInfo(item.parent_path);
        StringBuilder countText = new StringBuilder();
        countText.append(dirInfo.fileCount).append("项");
        if (dirInfo.totalSize > 0) {
            countText.append(" · ").append(NbFileUtils.getFileSize(dirInfo.totalSize));
        }
        holder.countView.setText(countText.toString());
    }

    /**
     * File.length() returns 0 for a missing file, so a "file_size" payload on a deleted item shows
     * a zero size instead of failing.
     */
    private void bindVideoGridSize(VideoGridHolder holder, POMediaVO item) {
        if (holder.sizeView == null) return;
        if (item.path != null) {
            File file = new File(item.path);
            holder.sizeView.setText(NbFileUtils.getFileSize(file.length()));
        } else {
            holder.sizeView.setText("");
        }
    }

    /**
     * Shows the file's modification time, not item.last_modify_time, in the same pattern as the
     * folder rows.
     */
    private void bindVideoGridDate(VideoGridHolder holder, POMediaVO item) {
        if (holder.dateView == null) return;
        if (item.path != null) {
            File file = new File(item.path);
            holder.dateView.setText(DateUtils.getStringByFormat(new java.util.Date(file.lastModified()), "yyyy/MM/dd HH:mm:ss"));
        } else {
            holder.dateView.setText("");
        }
    }

    /**
     * Each holder type exposes a different set of views here. The grid toggles its checkedView and
     * its checkBox field, folder lists their checkView, and video lists their playIcon; all of
     * them recolour the title.
     */
    private void updatePlayingState(RecyclerView.ViewHolder holder, int position) {
        boolean isPlaying = (playingPosition == position);
        View checkedView = null;
        ImageView playIconView = null;
        TextView titleView = null;

        if (holder instanceof DirListHolder) {
            DirListHolder dirListHolder = (DirListHolder) holder;
            checkedView = dirListHolder.checkView;
            titleView = dirListHolder.nameView;
        } else if (holder instanceof DirGridHolder) {
            DirGridHolder dirGridHolder = (DirGridHolder) holder;
            titleView = dirGridHolder.nameView;
        } else if (holder instanceof VideoGridHolder) {
            VideoGridHolder gridHolder = (VideoGridHolder) holder;
            checkedView = gridHolder.checkedView;
            playIconView = gridHolder.checkBox;
            titleView = gridHolder.nameView;
        } else if (holder instanceof VideoListHolder) {
            VideoListHolder listHolder = (VideoListHolder) holder;
            playIconView = listHolder.playIcon;
            titleView = listHolder.nameView;
        }

        if (checkedView != null) {
            checkedView.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
        if (playIconView != null) {
            playIconView.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
        if (titleView != null) {
            titleView.setTextColor(isPlaying ? 0xFFF64646 : 0xFF3C3C3C);
        }
    }

    /**
     * Folder entries are skipped. Outside select mode this restores the buttons the binders would
     * show, using file existence and video type, so leaving selection needs no full rebind.
     */
    private void bindSelectState(RecyclerView.ViewHolder holder, POMediaVO item) {
        if (item == null || item.type == MEDIA_TYPE_DIR) return;
        boolean selected = selectMode && selectedIds.contains(item._id);
        if (holder instanceof VideoGridHolder) {
            VideoGridHolder gridHolder = (VideoGridHolder) holder;
            if (gridHolder.selectBox != null) {
                if (selectMode) {
                    gridHolder.selectBox.setVisibility(View.VISIBLE);
                    gridHolder.selectBox.setSelected(selected);
                    if (gridHolder.actionView != null) gridHolder.actionView.setVisibility(View.GONE);
                    if (gridHolder.playIcon != null) gridHolder.playIcon.setVisibility(View.GONE);
                    if (gridHolder.checkBox != null) gridHolder.checkBox.setVisibility(View.GONE);
                } else {
                    // A null path counts as present, so only a path that is known to be missing
                    // hides the buttons.
                    boolean present = item.path == null || new File(item.path).exists();
                    gridHolder.selectBox.setVisibility(View.GONE);
                    if (gridHolder.actionView != null)
                        gridHolder.actionView.setVisibility(dirMode || !present ? View.GONE : View.VISIBLE);
                    if (gridHolder.playIcon != null)
                        gridHolder.playIcon.setVisibility(present && MediaUtils.isVideoFile(item.path) ? View.VISIBLE : View.GONE);
                }
            }
        } else if (holder instanceof VideoListHolder) {
            VideoListHolder listHolder = (VideoListHolder) holder;
            if (listHolder.checkBox != null) {
                if (selectMode) {
                    listHolder.checkBox.setVisibility(View.VISIBLE);
                    listHolder.checkBox.setSelected(selected);
                    if (listHolder.moreView != null) listHolder.moreView.setVisibility(View.GONE);
                    if (listHolder.actionView != null) listHolder.actionView.setVisibility(View.GONE);
                    if (listHolder.playIcon != null) listHolder.playIcon.setVisibility(View.GONE);
                } else {
                    boolean present = item.path == null || new File(item.path).exists();
                    listHolder.checkBox.setVisibility(View.GONE);
                    if (listHolder.moreView != null)
                        listHolder.moreView.setVisibility(present ? View.VISIBLE : View.GONE);
                    if (listHolder.actionView != null)
                        listHolder.actionView.setVisibility(present && MediaUtils.isVideoFile(item.path) ? View.VISIBLE : View.GONE);
                }
            }
            // In lists the checked view marks selection, and it is hidden whenever select mode is
            // off.
            if (listHolder.checkedView != null) {
                listHolder.checkedView.setVisibility(selected ? View.VISIBLE : View.GONE);
            }
        }
        // Activated state lets the row background reflect selection through a state-list drawable.
        holder.itemView.setActivated(selected);
    }

    /**
     * The grid pads the duration with a space on each side; the list version below does not.
     */
    private void bindVideoGridDuration(VideoGridHolder holder, POMediaVO item) {
        if (holder.durationView == null) return;
        if (item.duration > 0) {
            holder.durationView.setVisibility(View.VISIBLE);
            holder.durationView.setText(String.format(" %s ", MediaUtils.formatDuration(item.duration)));
        } else {
            holder.durationView.setVisibility(View.GONE);
        }
    }

    private void bindVideoListDuration(VideoListHolder holder, POMediaVO item) {
        if (holder.durationView == null) return;
        if (item.duration > 0) {
            holder.durationView.setVisibility(View.VISIBLE);
            holder.durationView.setText(MediaUtils.formatDuration(item.duration));
        } else {
            holder.durationView.setVisibility(View.GONE);
        }
    }

    private void bindVideoGridResolution(VideoGridHolder holder, POMediaVO item) {
        if (holder.resolutionView == null) return;
        if (item.width > 0 && item.height > 0) {
            holder.resolutionView.setVisibility(View.VISIBLE);
            holder.resolutionView.setText(String.format("%dx%d", item.width, item.height));
        } else {
            holder.resolutionView.setVisibility(View.GONE);
        }
    }

    private void bindVideoGridFormat(VideoGridHolder holder, POMediaVO item) {
        if (holder.formatView == null || item.path == null) return;
        try {
            int dotIndex = item.path.lastIndexOf('.');
            String ext = null;
            if (dotIndex >= 0 && dotIndex < item.path.length() - 1) {
                ext = item.path.substring(dotIndex + 1);
            }
            if (ext != null && ext.length() > 0) {
                holder.formatView.setText(ext.toUpperCase());
                holder.formatView.getBackground().mutate()
                        .setColorFilter(ThemeManager.getPrimaryColor2(context), android.graphics.PorterDuff.Mode.SRC_IN);
                holder.formatView.setVisibility(View.VISIBLE);
            } else {
                holder.formatView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            holder.formatView.setVisibility(View.GONE);
        }
    }

    /**
     * Example: position 30000 and duration 120000 give 30000*100/120000 = 25. The 100L makes the
     * multiplication use long arithmetic, so long videos cannot overflow an int.
     */
    private void bindVideoGridProgress(VideoGridHolder holder, POMediaVO item) {
        if (holder.progressBar == null) return;
        if (item.duration > 0 && item.position > 0) {
            int progress = (int) (item.position * 100L / item.duration);
            holder.progressBar.setProgress(progress);
            holder.progressBar.setVisibility(View.VISIBLE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    private void bindVideoListProgress(VideoListHolder holder, POMediaVO item) {
        if (holder.progressBar == null) return;
        if (item.duration > 0 && item.position > 0) {
            int progress = (int) (item.position * 100L / item.duration);
            holder.progressBar.setProgress(progress);
            holder.progressBar.setVisibility(View.VISIBLE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Options are built once and locked, so the same immutable instance can be shared by every
     * request and passed safely to background jobs.
     */
    private RequestOptions getDirThumbRequest() {
        if (dirThumbRequest == null) {
            dirThumbRequest = new RequestOptions()
                    .format(AppContextHolder.context)
                    .override(112, 112)
                    .lock();
        }
        return dirThumbRequest;
    }

    /**
     * Adds a placeholder and a 200x112 size; it is used for video thumbnails and for grid folder
     * thumbnails.
     */
    private RequestOptions getVideoThumbRequest() {
        if (videoThumbRequest == null) {
            videoThumbRequest = new RequestOptions()
                    .placeholder(R.drawable.j1)
                    .format(AppContextHolder.context)
                    .override(200, 112)
                    .lock();
        }
        return videoThumbRequest;
    }

    /**
     * Used when only a placeholder is loaded, so no fixed size is forced.
     */
    private RequestOptions getDefaultThumbRequest() {
        if (defaultThumbRequest == null) {
            defaultThumbRequest = new RequestOptions()
                    .format(AppContextHolder.context)
                    .centerCrop().lock();
        }
        return defaultThumbRequest;
    }

    /**
     * Tries the stored thumb_path, then the hash-named file in thumbsDir, and otherwise shows a
     * placeholder and queues generation once per path.
     */
    private void loadVideoThumb(POMediaVO item, ImageView imageView) {
        if (imageView == null) return;

        if (item.thumb_path != null && item.thumb_path.length() > 0) {
            File thumbFile = new File(item.thumb_path);
            if (thumbFile.exists() && thumbFile.length() > 0) {
                ImageLoader.with(imageView).load(thumbFile).options(getVideoThumbRequest()).into(imageView);
                return;
            }
        }

        String thumbName = item.path != null ? SmService.md5Hex(item.path) : "";
        File md5ThumbFile = new File(MyVideoApp.thumbsDir, thumbName);
        if (md5ThumbFile.exists() && md5ThumbFile.length() > 0) {
            ImageLoader.with(imageView).load(md5ThumbFile).options(getVideoThumbRequest()).into(imageView);
            // Stores the found path on the item, so the next bind takes the first, cheaper branch.
            item.thumb_path = md5ThumbFile.getAbsolutePath();
            return;
        }

        // Set immediately so a recycled view does not keep the previous row's image while
        // generation runs.
        imageView.setImageResource(R.drawable.j1);

        if (item.path != null && !loadingPaths.contains(item.path)) {
            loadingPaths.add(item.path);
            executor.execute(() -> generateVideoThumb(item, imageView));
        }
    }

    /**
     * Runs on the worker thread. It first asks SmService to create the thumbnail, and extracts a
     * frame itself only if no non-empty file appears.
     */
    private void generateVideoThumb(POMediaVO item, ImageView imageView) {
        try {
            File toFile = new File(item.path);
            SmService.createThumbnail((Object) toFile);
            String thumbName = SmService.md5Hex(item.path);
            File thumbFile = new File(MyVideoApp.thumbsDir, thumbName);
            if (thumbFile.exists() && thumbFile.length() > 0 && imageView.isAttachedToWindow()) {
                item.thumb_path = thumbFile.getAbsolutePath();
                RequestOptions options = getVideoThumbRequest();
                // Posted to the view's thread; showsPath drops the result if the view now belongs
                // to another row.
                imageView.post(() -> {
                    if (showsPath(imageView, item.path)) loadFile(imageView, thumbFile, options);
                });
                return;
            }

            android.media.MediaMetadataRetriever retriever = null;
            try {
                retriever = new android.media.MediaMetadataRetriever();
                retriever.setDataSource(item.path);
                Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (bitmap != null) {
                    String thumbPath = ThumbnailHelper.saveThumbnail(item.path, bitmap);
                    if (thumbPath != null) {
                        item.thumb_path = thumbPath;
                    }
                    // The extracted bitmap is shown even if saving it failed, in which case
                    // showThumbnail falls back to setImageBitmap.
                    if (imageView.isAttachedToWindow()) {
                        RequestOptions options = getVideoThumbRequest();
                        imageView.post(() -> {
                            if (showsPath(imageView, item.path)) showThumbnail(thumbPath, imageView, options, bitmap);
                        });
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (retriever != null) {
                    MediaRetrieverUtil.release(retriever);
                }
            }
        } finally {
            // Always removed, even after an exception, so a later bind can try again for this
            // path.
            loadingPaths.remove(item.path);
        }
    }

    private static void loadFile(ImageView view, File file, RequestOptions options) {
        ImageLoader.with(view).load(file).options(options).into(view);
    }

    /**
     * Prefers the saved file so the image loader handles sizing, and uses the in-memory frame only
     * when no file was written.
     */
    private static void showThumbnail(String path, ImageView view, RequestOptions options, Bitmap bitmap) {
        if (path != null) {
            ImageLoader.with(view).load(new File(path)).options(options).into(view);
        } else {
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * Every view is optional: findViewById returns null for ids that the inflated layout lacks, so
     * binders check each field before use.
     */
    static class DirListHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView nameView;
        TextView badgeView;
        View checkView;
        TextView dateView;
        TextView countView;
        TextView formatView;
        TextView playingView;
        DirListHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.z2);
            nameView = itemView.findViewById(R.id.a2m);
            badgeView = itemView.findViewById(R.id.a20);
            checkView = itemView.findViewById(R.id.u0);
            dateView = itemView.findViewById(R.id.a2r);
            countView = itemView.findViewById(R.id.a2p);
            formatView = itemView.findViewById(R.id.a21);
            playingView = itemView.findViewById(R.id.a2b);
        }
    }

    static class DirGridHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView nameView;
        TextView badgeView;
        TextView countView;
        TextView formatView;
        TextView playingView;
        DirGridHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.z2);
            nameView = itemView.findViewById(R.id.a2m);
            badgeView = itemView.findViewById(R.id.a20);
            countView = itemView.findViewById(R.id.a2p);
            formatView = itemView.findViewById(R.id.a21);
            playingView = itemView.findViewById(R.id.a2b);
        }
    }

    /**
     * The grid layout supplies separate views for the playing mark (checkedView), the selection
     * box (selectBox) and the extra icon toggled with playing state (checkBox).
     */
    static class VideoGridHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView nameView;
        TextView sizeView;
        TextView dateView;
        TextView resolutionView;
        TextView durationView;
        TextView formatView;
        ImageView actionView;
        ImageView playIcon;
        ProgressBar progressBar;
        View checkedView;
        ImageView checkBox;
        ImageView selectBox;
        VideoGridHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.z2);
            nameView = itemView.findViewById(R.id.a2m);
            sizeView = itemView.findViewById(R.id.a2p);
            dateView = itemView.findViewById(R.id.a2r);
            durationView = itemView.findViewById(R.id.a2l);
            resolutionView = itemView.findViewById(R.id.a2j);
            formatView = itemView.findViewById(R.id.a2h);
            actionView = itemView.findViewById(R.id.nw);
            playIcon = itemView.findViewById(R.id.o8);
            progressBar = itemView.findViewById(R.id.tr);
            checkedView = itemView.findViewById(R.id.u0);
            checkBox = itemView.findViewById(R.id.o2);
            selectBox = itemView.findViewById(R.id.oo);
        }
    }

    /**
     * Ids map differently from the grid: here actionView uses the id the grid uses for playIcon,
     * playIcon uses the grid's checkBox id, moreView uses the grid's actionView id, and checkBox
     * uses the grid's selectBox id.
     */
    static class VideoListHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView nameView;
        TextView durationView;
        TextView sizeView;
        TextView resolutionView;
        TextView formatView;
        ProgressBar progressBar;
        View checkedView;
        ImageView playIcon;
        ImageView moreView;
        ImageView actionView;
        ImageView checkBox;
        VideoListHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.z2);
            nameView = itemView.findViewById(R.id.a2m);
            durationView = itemView.findViewById(R.id.a2l);
            sizeView = itemView.findViewById(R.id.a2p);
            resolutionView = itemView.findViewById(R.id.a2j);
            formatView = itemView.findViewById(R.id.a2h);
            progressBar = itemView.findViewById(R.id.tr);
            actionView = itemView.findViewById(R.id.o8);
            playIcon = itemView.findViewById(R.id.o2);
            moreView = itemView.findViewById(R.id.nw);
            checkedView = itemView.findViewById(R.id.a7u);
            checkBox = itemView.findViewById(R.id.oo);
        }
    }

    /**
     * Folder entry rows use their own ids for the thumbnail, title and parent path.
     */
    static class DirHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView titleView;
        TextView parentPathView;
        DirHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.mp);
            titleView = itemView.findViewById(R.id.a11);
            parentPathView = itemView.findViewById(R.id.a10);
        }
    }

    /**
     * Shares its title and path ids with the folder entry holder, but takes its thumbnail from the
     * same id as the media rows.
     */
    static class BackHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        ImageView iconView;
        TextView titleView;
        TextView pathView;
        BackHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.z2);
            iconView = itemView.findViewById(R.id.mr);
            titleView = itemView.findViewById(R.id.a11);
            pathView = itemView.findViewById(R.id.a10);
        }
    }
}
