/*
 * Backs a RecyclerView playlist of local media files that a case-insensitive search text can
 * narrow. The full list of TrackItem objects is kept alongside two parallel lists holding the
 * visible items and their indices in the full list. applyFilter rebuilds those lists whenever the
 * items or the filter change, then diffs them so only changed rows are updated. The playing
 * position, row numbers and click callbacks all use full-list indices, which are mapped to visible
 * positions when rows are notified. Row thumbnails come from a cached path, a service-provided
 * path, or a first frame extracted on one shared background thread and posted back only if the row
 * still shows that file.
 */
package app.dratelor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.daltero.dratelor.fragment.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemViewHolder> {

    /**
     * One low-priority thread is shared by every adapter instance, so frames are extracted one
     * file at a time and queued jobs wait behind earlier ones.
     */
    private static final ExecutorService thumbExecutor = Executors.newSingleThreadExecutor(
        r -> {
            Thread t = new Thread(r, "playlist-thumb");
            t.setPriority(Thread.NORM_PRIORITY - 2);
            return t;
        }
    );

    public interface OnItemActionListener {
        void onItemClick(int position);
        void onItemLongClick(int position);
    }

    /**
     * Playlist entry whose public fields are changed in place: the adapter sets playing, and the
     * background extractor writes thumbPath.
     */
    public static class TrackItem {
        public String filePath;
        public String title;
        public int duration;
        public long size;
        public boolean playing;
        public boolean available;
        public int progress;  // 下载进度
        public String thumbPath;  // 已提取的缩略图路径，避免重复提取

        public TrackItem(String filePath, String title) {
            this.filePath = filePath;
            this.title = title;
            // Availability is checked once, here, against the file system; a later deletion or
            // finished download is not seen unless the field is set again.
            this.available = new File(filePath).exists();
        }
    }

    private final Context context;
    private OnItemActionListener listener;
    /**
     * Full list as passed to setItems; the caller's list object is kept as is rather than copied.
     */
    private List<TrackItem> items = new ArrayList<>();
    /**
     * Visible rows; filteredIndices has the same size, and its entry i is the position in items of
     * filteredItems.get(i).
     */
    private List<TrackItem> filteredItems = new ArrayList<>();
    private List<Integer> filteredIndices = new ArrayList<>();
    /**
     * Index into items, not into the visible list; -1 means nothing is playing.
     */
    private int playingPosition = -1;
    /**
     * Shared by all rows, so a tap on any row within 500 ms of a tap on another row is ignored.
     */
    private long lastClickTime = 0;  // 上次点击时间
    /**
     * Stored lowercased and trimmed; when empty, every item is shown.
     */
    private String filter = "";

    public PlaylistAdapter(Context context) {
        this.context = context;
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    public void setItems(List<TrackItem> items) {
        // Null becomes an empty list so the filter loop and the size checks need no null guard.
        this.items = items != null ? items : new ArrayList<>();
        refresh();
    }

    public void setPlayingPosition(int position) {
        // The old position is kept so its row can be redrawn without the playing highlight.
        int oldPos = playingPosition;
        playingPosition = position;
        // Every flag is cleared first, so an out-of-range position such as -1 leaves no row marked
        // as playing.
        for (TrackItem t : items) t.playing = false;
        if (position >= 0 && position < items.size()) items.get(position).playing = true;
        // Both rows are notified through the index mapping; a row hidden by the filter is skipped.
        notifyItemAt(oldPos);
        notifyItemAt(position);
    }

    /** 重建过滤列表，notify 为 true 时 diff 并通知 RecyclerView */
    private void applyFilter(boolean notify) {
        // Snapshots are taken before clearing because filteredItems and filteredIndices are reused
        // in place and DiffUtil still needs their previous contents.
        List<TrackItem> oldList = new ArrayList<>(filteredItems);
        List<Integer> oldIndices = new ArrayList<>(filteredIndices);
        filteredItems.clear();
        filteredIndices.clear();
        for (int i = 0; i < items.size(); i++) {
            TrackItem item = items.get(i);
            // Plain substring test on the lowercased title or path; with filter "mp4", a path
            // ending in ".MP4" matches.
            if (filter.isEmpty() ||
                    item.title.toLowerCase().contains(filter) ||
                    item.filePath.toLowerCase().contains(filter)) {
                filteredItems.add(item);
                filteredIndices.add(i);
            }
        }
        // 同步播放状态
        for (TrackItem t : items) t.playing = false;
        // The flag follows playingPosition, so after setItems the item now at that index is
        // marked, even if it is a different file.
        if (playingPosition >= 0 && playingPosition < items.size()) {
            items.get(playingPosition).playing = true;
        }

        // With notify false the lists are rebuilt, but the RecyclerView is told nothing about the
        // change.
        if (!notify) return;

        android.support.v7.util.DiffUtil.DiffResult diff =
                android.support.v7.util.DiffUtil.calculateDiff(
                        new ListDiffCallback(oldList, filteredItems), true);
        diff.dispatchUpdatesTo(this);
        // A row's number is its full-list index plus 1, which the diff callback does not compare,
        // so rows whose full-list index changed are redrawn here. Example: [A,B,C] replaced by
        // [C,A,B] with no filter; C's old entry had index 2 and now has 0, so notifyItemChanged(0)
        // runs.
        for (int i = 0; i < filteredItems.size(); i++) {
            int oldPos = indexOfPath(oldList, filteredItems.get(i).filePath);
            if (oldPos >= 0 && !oldIndices.get(oldPos).equals(filteredIndices.get(i))) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Linear search by file path; a null path never matches and gives -1.
     */
    private static int indexOfPath(List<TrackItem> list, String path) {
        for (int i = 0; i < list.size(); i++) {
            if (path != null && path.equals(list.get(i).filePath)) return i;
        }
        return -1;
    }

    private void refresh() {
        applyFilter(true);
    }

    /** 精准通知：仅刷新指定原始索引对应的 View */
    private void notifyItemAt(int originalIdx) {
        if (originalIdx < 0) return;
        // filteredIndices is scanned for the boxed index; -1 means the item is filtered out and
        // has no row to refresh.
        int filteredIdx = filteredIndices.indexOf(originalIdx);
        if (filteredIdx >= 0) {
            notifyItemChanged(filteredIdx);
        }
    }

    public void setFilter(String filter) {
        this.filter = filter != null ? filter.toLowerCase().trim() : "";
        refresh();
    }

    /** 获取过滤后列表中 position 对应的原始列表索引 */
    public int getOriginalIndex(int filteredPos) {
        // Positions outside the visible list give -1.
        if (filteredPos >= 0 && filteredPos < filteredIndices.size()) {
            return filteredIndices.get(filteredPos);
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.cl, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // position is a visible position, while originalIndex is what the number label and the
        // callbacks use.
        final TrackItem item = filteredItems.get(position);
        final int originalIndex = getOriginalIndex(position);
        if (item == null) return;

        // 序号 / 播放状态
        if (item.playing) {
            holder.indexText.setVisibility(View.GONE);
            holder.playingIcon.setVisibility(View.VISIBLE);
        } else {
            holder.indexText.setVisibility(View.VISIBLE);
            holder.playingIcon.setVisibility(View.GONE);
            // The number is 1-based and taken from the full list, so a filtered view can show
            // numbers such as 3, 7, 12.
            holder.indexText.setText(String.valueOf(originalIndex + 1));
        }

        // 可用状态
        if (!item.available) {
            holder.downloadedIcon.setVisibility(View.VISIBLE);
            // Unavailable titles are grey whether or not the item is playing.
            holder.titleText.setTextColor(0xFF666666);
        } else {
            holder.downloadedIcon.setVisibility(View.GONE);
            holder.titleText.setTextColor(item.playing ? 0xFF00A1FC : 0xE6FFFFFF);
        }

        // 标题 + 搜索高亮
        if (!filter.isEmpty()) {
            String title = item.title;
            String lower = title.toLowerCase();
            SpannableString span = new SpannableString(title);
            int start = 0;
            // Highlights every non-overlapping match: for the title "Aba aba" and the filter "ab",
            // spans cover 0–2 and 4–6, and each search resumes just after the previous match.
            while (start < lower.length()) {
                int idx = lower.indexOf(filter, start);
                if (idx < 0) break;
                span.setSpan(new ForegroundColorSpan(ThemeManager.getAccentColor2(context)),
                        idx, idx + filter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = idx + filter.length();
            }
            holder.titleText.setText(span);
        } else {
            holder.titleText.setText(item.title);
        }

        // 缩略图
        loadThumbnail(item, holder.badgeIcon);

        // 时长
        if (item.duration > 0) {
            holder.durationText.setVisibility(View.VISIBLE);
            holder.durationText.setText(MediaUtils.formatDuration(item.duration));
        } else {
            holder.durationText.setVisibility(View.GONE);
        }

        // 文件大小
        if (item.size > 0) {
            holder.sizeText.setVisibility(View.VISIBLE);
            holder.sizeText.setText(MediaUtils.formatSize(item.size));
        } else {
            holder.sizeText.setVisibility(View.GONE);
        }

        // 下载进度
        if (item.progress > 0 && item.progress < 100 && item.available) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(item.progress);
            holder.progressText.setVisibility(View.VISIBLE);
            holder.progressText.setText(item.progress + "%");
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.GONE);
        }

        // 播放中高亮
        if (item.playing) {
            // Set or cleared on every bind because a recycled view keeps the previous row's
            // background.
            holder.itemView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.be));
        } else {
            holder.itemView.setBackgroundDrawable(null);
        }

        // 点击（500ms防抖）
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on unavailable items are dropped before the debounce, so they don't reset
                // lastClickTime; a long press still reaches the listener.
                if (!item.available) return;
                long now = System.currentTimeMillis();
                if (now - lastClickTime < 500) return;
                lastClickTime = now;
                // Passes the full-list index captured at bind time, not the visible position.
                if (listener != null) listener.onItemClick(originalIndex);
            }
        });

        // 长按
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) listener.onItemLongClick(originalIndex);
                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            }
        });
    }

    /** 加载缩略图：优先使用已有缩略图，否则在后台提取 */
    private void loadThumbnail(TrackItem item, ImageView iv) {
        if (iv == null) return;
        // Tagging the view with the file path lets the background job check later whether the
        // recycled view still shows this item.
        iv.setTag(R.id.p6, item.filePath);

        // 优先使用 adapter 内部缓存的路径
        if (item.thumbPath != null && item.thumbPath.length() > 0) {
            File f = new File(item.thumbPath);
            if (f.exists() && f.length() > 0) {
                ImageLoader.with(iv).load(f)
                        .options(new RequestOptions()
                                .placeholder(R.drawable.j1)
                                .error(R.drawable.j1)
                                .downsample(DownsampleStrategy.DEFAULT)
                                .override(144, 88)
                                .lock())
                        .into(iv);
                return;
            }
        }

        // 检查本地文件是否存在
        File local = new File(item.filePath);
        // A missing or unavailable file gets the placeholder and no extraction attempt.
        if (!item.available || !local.exists()) {
            iv.setImageResource(R.drawable.j1);
            return;
        }

        // 优先使用 SmService 提供的缩略图路径
        String smPath = com.android.video.local.SmService.getThumbPath(item.filePath);
        if (smPath != null) {
            // The service path is stored on the item, so the next bind takes the first branch.
            item.thumbPath = smPath;
            ImageLoader.with(iv).load(new File(smPath))
                    .options(new RequestOptions()
                            .placeholder(R.drawable.j1)
                            .error(R.drawable.j1)
                            .downsample(DownsampleStrategy.DEFAULT)
                            .override(144, 88)
                            .lock())
                    .into(iv);
            return;
        }

        // The placeholder is set first so a recycled view doesn't keep another item's image while
        // extraction runs.
        iv.setImageResource(R.drawable.j1);
        thumbExecutor.execute(() -> extractFrame(item, iv));
    }

    /** 后台提取视频首帧并保存，完成后切回主线程显示 */
    private static void extractFrame(TrackItem item, ImageView iv) {
        MediaMetadataRetriever r = null;
        try {
            r = new MediaMetadataRetriever();
            r.setDataSource(item.filePath);
            // Takes the sync frame nearest the start rather than decoding up to an exact
            // timestamp.
            Bitmap frame = r.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame != null) {
                String path = ThumbnailHelper.saveThumbnail(item.filePath, frame);
                // If saving fails, thumbPath stays unset and the next bind extracts the frame
                // again.
                if (path != null) item.thumbPath = path;
                // The post runs on the view's UI thread, where the tag check drops the frame if
                // the view has since been bound to another file.
                if (iv.isAttachedToWindow()) {
                    iv.post(() -> {
                        if (item.filePath.equals(iv.getTag(R.id.p6))) showBitmap(iv, frame);
                    });
                } else {
                    // A detached view won't show the frame, so its memory is freed at once.
                    frame.recycle();
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Released on every path, including after an exception, which otherwise leaves the
            // placeholder in place.
            if (r != null) MediaRetrieverUtil.release(r);
        }
    }

    private static void showBitmap(ImageView iv, Bitmap bmp) {
        iv.setImageBitmap(bmp);
    }

    // ==================== DiffUtil ====================

    static class ListDiffCallback extends android.support.v7.util.DiffUtil.Callback {
        private final List<TrackItem> oldList;
        private final List<TrackItem> newList;

        ListDiffCallback(List<TrackItem> oldList, List<TrackItem> newList) {
            this.oldList = oldList != null ? oldList : new ArrayList<>();
            this.newList = newList != null ? newList : new ArrayList<>();
        }

        @Override
        public int getOldListSize() { return oldList.size(); }

        @Override
        public int getNewListSize() { return newList.size(); }

        @Override
        public boolean areItemsTheSame(int oldPos, int newPos) {
            TrackItem o = oldList.get(oldPos);
            TrackItem n = newList.get(newPos);
            // Identity is the file path; items with a null path never match, so they are removed
            // and inserted again.
            return o.filePath != null && o.filePath.equals(n.filePath);
        }

        @Override
        public boolean areContentsTheSame(int oldPos, int newPos) {
            // thumbPath is not compared, so a new thumbnail alone does not mark a row as changed.
            TrackItem o = oldList.get(oldPos);
            TrackItem n = newList.get(newPos);
            // The same object in both lists may have changed in place, so it is always redrawn.
            return o != n && equalsNullSafe(o.filePath, n.filePath)
                    && equalsNullSafe(o.title, n.title)
                    && o.duration == n.duration
                    && o.size == n.size
                    && o.playing == n.playing
                    && o.available == n.available
                    && o.progress == n.progress;
        }

        private static boolean equalsNullSafe(String a, String b) {
            if (a == null) return b == null;
            return a.equals(b);
        }
    }

    // ==================== ViewHolder ====================

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView indexText;
        ImageView playingIcon;
        ImageView badgeIcon;
        TextView durationText;
        ImageView downloadedIcon;
        TextView titleText;
        TextView sizeText;
        ProgressBar progressBar;
        TextView progressText;

        /**
         * Views are looked up once per holder; badgeIcon is the view that the thumbnail loader
         * draws into.
         */
        ItemViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.nc);
            indexText = view.findViewById(R.id.a3d);
            playingIcon = view.findViewById(R.id.o2);
            badgeIcon = view.findViewById(R.id.p6);
            durationText = view.findViewById(R.id.a25);
            downloadedIcon = view.findViewById(R.id.pd);
            titleText = view.findViewById(R.id.a5s);
            sizeText = view.findViewById(R.id.a2p);
            progressBar = view.findViewById(R.id.uc);
            progressText = view.findViewById(R.id.a6w);
        }
    }
}
