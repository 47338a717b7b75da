/*
 * Adapts a list of POMediaVO records to a RecyclerView, either as a flat list or as a
 * folder-grouped list that mixes MediaGroup header rows with media rows. A full bind checks each
 * file's existence once per path, highlights search keywords in the text fields and shows
 * progress, playing and selection state. updateMedias diffs the old and new lists, and the payload
 * strings from DiffCallback let a row refresh only its thumbnail or its highlighted text.
 * Thumbnails are looked up in order: a known thumb_path, then a disk cache file named by the MD5
 * of the video path, then a frame grab on a shared background pool that posts its result back only
 * if the view's tag still holds the same path. Selection is kept as a set of ids, and clicks are
 * routed to a MediaClickListener; grouped mode needs setGrouped(true) followed by setGroupedItems,
 * usually with a list built by groupByFolder.
 */
package app.dratelor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.video.aid.SDAdaptiveTextView;
import com.android.video.local.MyVideoApp;
import com.android.video.local.POMediaVO;
import com.android.video.local.SmService;
import com.bumptech.glide.request.RequestOptions;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.DateUtils;
import com.daltero.dratelor.fragment.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Positions mean different things by mode: when grouped and groupedItems is set, they index the
 * mixed header/media list; otherwise they index medias directly.
 */
public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The pool is static, so every adapter instance shares it. At most three frame extractions run
     * at once, and priority 3 sits below Thread.NORM_PRIORITY (5), so decoding yields to the UI
     * thread.
     */
    private static final ExecutorService thumbExecutor = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "thumb-extract");
        t.setPriority(3);
        return t;
    });

    /**
     * The two video types double as viewMode values, and getItemViewType returns viewMode for
     * media rows, so viewMode must stay 0 or 1 or media rows would collide with VIEW_TYPE_GROUP.
     */
    private static final int VIEW_TYPE_VIDEO = 0;
    private static final int VIEW_TYPE_VIDEO_LIST = 1;
    private static final int VIEW_TYPE_GROUP = 2;
    /**
     * This is the palette for multi-keyword highlighting, indexed by keyword position modulo five.
     * Slot 0 is never read, because an index divisible by five takes the theme accent colour
     * instead.
     */
    private static int[] highlightColors = {0xFFD33B30, 0xFF1E88E5, 0xFF43A047, 0xFFFF9800, 0xFF8E24AA};

    private int viewMode = VIEW_TYPE_VIDEO;
    private RecyclerView recyclerView;
    /**
     * This is the adapter position drawn as playing; -1 means none. It is reset whenever the
     * layout mode or the list content changes, because old positions no longer line up then.
     */
    private int selectedPosition = -1;
    private boolean selectionMode = false;
    /**
     * Selection is keyed by media _id rather than by position, so it survives diffs, removals and
     * regrouping.
     */
    private Set<Long> selectedIds = new HashSet<>();

    private List<POMediaVO> medias = new ArrayList<>();
    /**
     * This is a flat mix of MediaGroup headers and POMediaVO rows. It is only consulted when
     * grouped is true and the list is non-null; otherwise medias drives every position.
     */
    private List<Object> groupedItems = null;
    private boolean grouped = false;
    /**
     * This stores each group's expanded flag by its key, the full folder path, so groupByFolder
     * can restore the flag when the list is rebuilt.
     */
    private Map<String, Boolean> expandedStates = new HashMap<>();
    /**
     * This maps an _id truncated to int onto its index in medias. findPosition checks every hit,
     * because truncation can collide.
     */
    private SparseArray<Integer> idToPosition = new SparseArray<>();

    private final Context context;
    /**
     * Each key is either a thumb_path or "disk:" plus the MD5 of the video path, for a thumbnail
     * file already seen on disk. The set is synchronized because thumbExecutor workers add to it.
     */
    private final Set<String> loadedThumbs = Collections.synchronizedSet(new HashSet<>());
    /**
     * These are keys whose file was absent or empty, so later binds skip repeating the File check.
     * The set is cleared only by updateMedias.
     */
    private final Set<String> failedThumbs = new HashSet<>();
    /**
     * missingPaths and existingPaths cache the existence of each video path found during bind, so
     * each file is stat'ed once per data load. updateMedias clears both so deleted or restored
     * files are checked again.
     */
    private final Set<String> missingPaths = new HashSet<>();
    private final Set<String> existingPaths = new HashSet<>();

    /**
     * These Glide options are reused while the requested width and height stay the same, which
     * avoids building a new RequestOptions on every bind.
     */
    private RequestOptions cachedRequest = null;
    private int cachedWidth = -1;
    private int cachedHeight = -1;

    private MediaClickListener listener;
    /**
     * This holds the first entry of keywords, or an empty string. It drives single-keyword and
     * fuzzy highlighting.
     */
    private String keyword = "";
    private List<String> keywords = new ArrayList<>();
    private volatile boolean loadThumbs = true;
    /**
     * This is set when setKeywords receives a list that differs from the current one. updateMedias
     * clears it once a non-empty list has been installed.
     */
    private boolean keywordsChanged = false;

    /**
     * cachedSizes is the last result of getThumbSize. cachedViewMode and cachedSpanCount are its
     * cache key, and a change in either forces a new computation.
     */
    private int[] cachedSizes = null;
    private int cachedViewMode = -1;
    private int cachedSpanCount = -1;
    /**
     * These are video paths with a frame job queued or running. The set stops the same path from
     * being queued twice, and each worker removes its own path in a finally block.
     */
    private final Set<String> decodingPaths = Collections.synchronizedSet(new HashSet<>());

    /**
     * Each callback receives the adapter position at the moment of the click; in grouped mode that
     * is an index into groupedItems, not into medias.
     */
    public interface MediaClickListener {
        void onMediaClick(POMediaVO media, int position);
        void onMediaLongPress(POMediaVO media, int position);
        void onMediaMenuClick(POMediaVO media, int position, View moreButton);
        void onSelectionChanged(POMediaVO media, int position, boolean selected);
    }

    /** Marker for listeners of the list's loading; it declares no callback. */
    public interface LoadListener {}

    /**
     * Any of these references may be null when a layout lacks that view, and the bind methods
     * check each one. The exception is thumbView, which onCreateViewHolder dereferences without a
     * check.
     */
    static class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView titleView;
        TextView sizeView;
        TextView timeView;
        TextView durationView;
        TextView resolutionView;
        TextView codecView;
        ImageView moreButton;
        ImageView playButton;
        ProgressBar progressBar;
        View overlayView;
        ImageView badgeView;
        ImageView checkBox;

        VideoViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.z2);
            titleView = itemView.findViewById(R.id.a2m);
            sizeView = itemView.findViewById(R.id.a2p);
            timeView = itemView.findViewById(R.id.a2r);
            durationView = itemView.findViewById(R.id.a2l);
            resolutionView = itemView.findViewById(R.id.a2j);
            codecView = itemView.findViewById(R.id.a2h);
            moreButton = itemView.findViewById(R.id.nw);
            playButton = itemView.findViewById(R.id.o8);
            progressBar = itemView.findViewById(R.id.tr);
            // A second id is tried so the progress bar is found under either layout's id.
            if (progressBar == null) {
                progressBar = itemView.findViewById(R.id.ts);
            }
            overlayView = itemView.findViewById(R.id.u0);
            badgeView = itemView.findViewById(R.id.o2);
            checkBox = itemView.findViewById(R.id.oo);
        }
    }

    public VideoListAdapter(Context context) {
        this.context = context;
        // Stable ids let RecyclerView match rows across full refreshes. getItemId supplies the
        // media _id, or a negative id for group headers.
        setHasStableIds(true);
    }

    /**
     * This returns the live map, so a caller that passes it to groupByFolder sees the flags
     * changed by header clicks.
     */
    public Map<String, Boolean> getExpandedStates() {
        return expandedStates;
    }

    /**
     * Example: two binds at 522x292 share one options object, while a switch to 200x112 builds and
     * caches a new one. lock() makes the Glide options immutable, so sharing them cannot alter
     * them.
     */
    private RequestOptions getThumbRequest(int width, int height) {
        if (cachedRequest != null && cachedWidth == width && cachedHeight == height) {
            return cachedRequest;
        }
        cachedRequest = new RequestOptions()
                .placeholder(R.drawable.j1)
                .format(AppContextHolder.context)
                .override(width, height)
                .lock();
        cachedWidth = width;
        cachedHeight = height;
        return cachedRequest;
    }

    public void setLoadThumbs(boolean load) {
        this.loadThumbs = load;
    }

    public void setListener(MediaClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null list becomes an empty list. The reference is stored without a copy, and nothing is
     * notified, so highlights change only when rows are next bound.
     */
    public void setKeywords(List<String> keywords) {
        if (keywords == null) {
            keywords = new ArrayList<>();
        }
        if (!this.keywords.equals(keywords)) {
            keywordsChanged = true;
        }
        this.keywords = keywords;
        this.keyword = this.keywords.isEmpty() ? "" : this.keywords.get(0);
    }

    /**
     * With two or more keywords, every occurrence of each keyword is coloured. With zero or one
     * keyword, only the first occurrence of keyword is coloured, and when there is no literal hit
     * and isFuzzy is true, markCharMatch is tried instead.
     */
    private void highlightText(TextView textView, String text, boolean isFuzzy) {
        if (textView == null || text == null) return;

        if (text.isEmpty()) {
            textView.setText(text);
            return;
        }

        // Example: keywords ["ab"] makes keyword "ab" and takes the single-match path below, while
        // ["ab","cd"] goes to highlightMultiKeywords.
        if (keywords.isEmpty() || keywords.size() <= 1) {
            if (keyword.isEmpty()) {
                textView.setText(text);
                return;
            }
        } else {
            highlightMultiKeywords(textView, text, isFuzzy);
            return;
        }

        String lowerText = text.toLowerCase();
        String lowerKeyword = keyword.toLowerCase();

        // Both sides are lowercased, so the search ignores case. Example: "MyClip" with keyword
        // "clip" gives start 2 and end 6, and those indexes are applied to the original text.
        int start = lowerText.indexOf(lowerKeyword);

        if (start >= 0 || isFuzzy) {
            SpannableString spannable = new SpannableString(text);
            if (start >= 0) {
                int end = start + lowerKeyword.length();
                spannable.setSpan(new ForegroundColorSpan(ThemeManager.getAccentOnLightColor2(context)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // ANDing with 0x33FFFFFF keeps the RGB bits and caps the alpha at 0x33, which
                // gives a translucent background; an opaque primary colour ends up with alpha
                // exactly 0x33.
                spannable.setSpan(new BackgroundColorSpan(ThemeManager.getPrimaryColor2(context) & 0x33FFFFFF), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (isFuzzy) {
                markCharMatch(spannable, text, lowerKeyword);
            }
            textView.setText(spannable);
        } else {
            textView.setText(text);
        }
    }

    private void highlightMultiKeywords(TextView textView, String text, boolean isFuzzy) {
        String lowerText = text.toLowerCase();
        SpannableString spannable = new SpannableString(text);
        boolean hasMatch = false;

        for (int index = 0; index < keywords.size(); index++) {
            String kw = keywords.get(index);
            // An empty keyword has to be skipped: indexOf("") matches at searchFrom itself, so
            // searchFrom would never advance and the while loop would not end.
            if (kw == null || kw.isEmpty()) continue;
            String lowerKw = kw.toLowerCase();
            // Example: keyword index 1 gets 0xFF1E88E5, while index 5 gets the theme accent, the
            // same as index 0.
            int color = index % highlightColors.length == 0 ? ThemeManager.getAccentColor2(context) : highlightColors[index % highlightColors.length];
            // The result always has alpha 0x33 and the keyword's RGB, whatever alpha the source
            // colour had.
            int bgColor = 0x33000000 | (color & 0x00FFFFFF);
            int searchFrom = 0;
            // This colours every non-overlapping occurrence, resuming the search after the end of
            // each match. Example: "aaa" with "aa" matches at 0, then the search from 2 finds
            // nothing, so one span is added. Spans from different keywords may overlap and stack.
            while (searchFrom < lowerText.length()) {
                int pos = lowerText.indexOf(lowerKw, searchFrom);
                if (pos < 0) break;
                searchFrom = pos + lowerKw.length();
                spannable.setSpan(new ForegroundColorSpan(color), pos, searchFrom, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new BackgroundColorSpan(bgColor), pos, searchFrom, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                hasMatch = true;
            }
        }

        // The character-match fallback runs only when no keyword matched literally, and it uses
        // just the first keyword.
        if (!hasMatch && isFuzzy && !keyword.isEmpty()) {
            markCharMatch(spannable, text, keyword.toLowerCase());
        }

        textView.setText(spannable);
    }

    private void highlightText(TextView textView, String text) {
        highlightText(textView, text, false);
    }

    // Highlights the first run of characters whose pinyin initials or letters spell the query.
    private void markCharMatch(SpannableString spannable, String text, String query) {
        // Matching is contiguous: each consecutive character must supply the next query character,
        // and any mismatch or non-letter restarts the attempt. Example: "xAbCy" with "abc" starts
        // at index 1 and completes at index 3, so index 1 up to but not including 4 is coloured.
        char[] qc = query.toCharArray();
        int qi = 0;
        int start = -1;
        for (int i = 0; i < text.length() && qi < qc.length; i++) {
            char c = text.charAt(i);
            String py;
            // This range is the CJK Unified Ideographs block (U+4E00 to U+9FFF). Only those
            // characters are converted with toPinyinChar, and only the first character of the
            // result is compared.
            if (c >= '一' && c <= '鿿') {
                py = toPinyinChar(c);
            } else if (Character.isLetter(c)) {
                py = String.valueOf(Character.toLowerCase(c));
            } else {
                py = null;
            }
            // A null py, from a digit, punctuation or a failed conversion, never matches, so it
            // breaks the current run.
            if (py != null && qi < qc.length && py.charAt(0) == qc[qi]) {
                if (start < 0) start = i;
                qi++;
                if (qi == qc.length) {
                    spannable.setSpan(new ForegroundColorSpan(ThemeManager.getAccentOnLightColor2(context)), start, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new BackgroundColorSpan(ThemeManager.getPrimaryColor2(context) & 0x33FFFFFF), start, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return;
                }
            } else if (start >= 0) {
                // Setting i back to start means the loop's i++ resumes one character past the old
                // start, so a later overlapping start is still tried. Example: "aab" with "ab"
                // fails at index 1, restarts there, and colours index 1 up to but not including 3.
                i = start;
                if (i < 0) {
                    start = -1;
                    i = 0;
                    qi = 0;
                } else {
                    start = -1;
                    qi = 0;
                }
            }
        }
    }

    /**
     * Any exception from the conversion yields null, which markCharMatch treats as a non-matching
     * character.
     */
    private static String toPinyinChar(char c) {
        try {
            return PinyinUtils.getFirstLetters(String.valueOf(c));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Nothing is notified here, so the caller must refresh. Because the view type equals viewMode,
     * rows are then re-inflated with the other layout, and getThumbSize recomputes its size
     * because it is keyed by viewMode.
     */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        this.selectedPosition = -1;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * The order matters. The caches are cleared first so the rebinds set off by the diff check
     * files again. Running animations are ended so they don't clash with the dispatched changes.
     * medias and the index are replaced before dispatch because the resulting binds read them. In
     * grouped mode nothing is notified, and groupedItems keeps its old rows until setGroupedItems
     * is called.
     */
    public void updateMedias(List<POMediaVO> newMedias, Runnable callback) {
        loadedThumbs.clear();
        failedThumbs.clear();
        missingPaths.clear();
        existingPaths.clear();
        if (recyclerView != null && recyclerView.getItemAnimator() != null) {
            recyclerView.getItemAnimator().endAnimations();
        }

        // The list is copied, so a later change by the caller to its own list cannot desync the
        // adapter from what was notified.
        List<POMediaVO> safeNew = newMedias != null ? new ArrayList<>(newMedias) : new ArrayList<>();
        List<POMediaVO> oldList = new ArrayList<>(medias);
        medias = safeNew;
        selectedPosition = -1;
        rebuildIndex();
        if (!grouped) {
            // With both lists empty there is nothing to diff, so a plain refresh is used.
            if (oldList.isEmpty() && medias.isEmpty()) {
                notifyDataSetChanged();
            } else {
                // With move detection on, reordered items are animated as moves, and
                // DiffCallback's payloads let rows that didn't change keep their bound views.
                DiffUtil.calculateDiff(new DiffCallback(oldList, medias), true).dispatchUpdatesTo(this);
            }
        }
        if (keywordsChanged && !medias.isEmpty()) {
            keywordsChanged = false;
        }
        // The callback runs synchronously, after the adapter already reflects the new list.
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Items are appended in place to medias and followed by a full refresh rather than a range
     * insert. A null or empty list does nothing.
     */
    public void appendMedias(List<POMediaVO> more) {
        if (more != null && !more.isEmpty()) {
            medias.addAll(more);
            rebuildIndex();
            notifyDataSetChanged();
        }
    }

    /**
     * A header row in grouped mode returns null, which makes every click handler ignore it.
     */
    public POMediaVO getMedia(int position) {
        if (grouped && groupedItems != null) {
            if (position < 0 || position >= groupedItems.size()) return null;
            Object item = groupedItems.get(position);
            return item instanceof POMediaVO ? (POMediaVO) item : null;
        }
        return position >= 0 && position < medias.size() ? medias.get(position) : null;
    }

    public Object getGroupItem(int position) {
        if (groupedItems == null || position < 0 || position >= groupedItems.size()) return null;
        return groupedItems.get(position);
    }

    /**
     * This returns the internal list itself, so a change made through it bypasses rebuildIndex and
     * notification.
     */
    public List<POMediaVO> getMedias() {
        return medias;
    }

    @Override
    public int getItemCount() {
        if (grouped && groupedItems != null) {
            return groupedItems.size();
        }
        return medias.size();
    }

    /**
     * The position is an index into medias, whatever the grouping.
     */
    public POMediaVO removeMedia(int position) {
        if (position >= 0 && position < medias.size()) {
            POMediaVO removed = medias.remove(position);
            rebuildIndex();
            notifyDataSetChanged();
            return removed;
        }
        return null;
    }

    /**
     * This marks a row as playing. The full refresh lets the previously playing row drop its
     * overlay, badge and title colour.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * onDataReset and onSelectionReset have empty bodies here, so these two calls only do
     * something in a subclass that overrides them.
     */
    public void onSelectionCleared() {
        onDataReset();
    }

    public void onSelectionToggled() {
        onSelectionReset();
    }

    /**
     * Leaving selection mode drops every selected id. The full refresh shows or hides the
     * checkboxes and swaps the more and play buttons.
     */
    public void setSelectionMode(boolean enabled) {
        if (selectionMode != enabled) {
            selectionMode = enabled;
            if (!enabled) {
                selectedIds.clear();
            }
            notifyDataSetChanged();
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * This returns the new state for the id. Nothing is notified, so each caller refreshes on its
     * own.
     */
    public boolean toggleSelection(long videoId) {
        if (selectedIds.contains(videoId)) {
            selectedIds.remove(videoId);
            return false;
        }
        selectedIds.add(videoId);
        return true;
    }

    public boolean isSelected(long videoId) {
        return selectedIds.contains(videoId);
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    public void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Items are matched by _id, so the passed objects need not be the same instances. The whole
     * selection is cleared, not just the removed ids.
     */
    public void removeMedias(List<POMediaVO> toRemove) {
        Set<Long> removeIds = new HashSet<>();
        for (POMediaVO item : toRemove) {
            removeIds.add(item._id);
        }
        medias.removeIf(m -> removeIds.contains(m._id));
        selectedIds.clear();
        rebuildIndex();
        notifyDataSetChanged();
    }

    public void selectAll() {
        for (POMediaVO item : medias) {
            selectedIds.add(item._id);
        }
        notifyDataSetChanged();
    }

    /**
     * Only ids of items now in medias can end up selected. Example: medias ids {1,2,3} with {2}
     * selected becomes {1,3}.
     */
    public void invertSelection() {
        Set<Long> newSelected = new HashSet<>();
        for (POMediaVO item : medias) {
            if (!selectedIds.contains(item._id)) {
                newSelected.add(item._id);
            }
        }
        selectedIds = newSelected;
        notifyDataSetChanged();
    }

    /**
     * Only the counts are compared, which holds only while selectedIds contains ids from medias;
     * selectAll and invertSelection keep it that way.
     */
    public boolean isAllSelected() {
        return !medias.isEmpty() && selectedIds.size() == medias.size();
    }

    public List<POMediaVO> getSelectedMedias() {
        List<POMediaVO> result = new ArrayList<>();
        for (POMediaVO item : medias) {
            if (selectedIds.contains(item._id)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * A later item with the same truncated key overwrites the earlier entry.
     */
    private void rebuildIndex() {
        idToPosition.clear();
        for (int i = 0; i < medias.size(); i++) {
            idToPosition.put((int) medias.get(i)._id, i);
        }
    }

    public int findPosition(long videoId) {
        // Example: ids 7 and 7+2^32 share key 7, and comparing the full long id rejects the wrong
        // row, so the linear scan finds the right one. The same scan covers an index left stale by
        // changes made through getMedias().
        int cached = idToPosition.get((int) videoId, -1);
        if (cached >= 0 && cached < medias.size() && medias.get(cached)._id == videoId) {
            return cached;
        }
        for (int i = 0; i < medias.size(); i++) {
            if (medias.get(i)._id == videoId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // A header id is -2 minus the unsigned 32-bit hash of the key, so it is always -2 or less
        // and never -1, the value used for rows not found. Example: hash 0 gives -2, and hash -1
        // gives -4294967297.
        if (grouped && groupedItems != null) {
            if (position >= 0 && position < groupedItems.size()) {
                Object item = groupedItems.get(position);
                if (item instanceof POMediaVO) {
                    return ((POMediaVO) item)._id;
                }
                if (item instanceof MediaGroup) {
                    return -2L - (Objects.hashCode(((MediaGroup) item).key) & 0xFFFFFFFFL);
                }
                return -1;
            }
        }
        if (position >= 0 && position < medias.size()) {
            return medias.get(position)._id;
        }
        return -1;
    }

    /**
     * Header rows exist only in grouped mode; every other row uses the current viewMode.
     */
    @Override
    public int getItemViewType(int position) {
        if (grouped && groupedItems != null) {
            if (position >= 0 && position < groupedItems.size()
                    && groupedItems.get(position) instanceof MediaGroup) {
                return VIEW_TYPE_GROUP;
            }
        }
        return viewMode;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The RecyclerView is kept so updateMedias can end its animations and getThumbSize can
        // read its layout manager.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_GROUP) {
            View groupView = LayoutInflater.from(context).inflate(R.layout.cr, parent, false);
            return new GroupViewHolder(groupView);
        }

        // VIEW_TYPE_VIDEO_LIST inflates one item layout, and any other value inflates the other.
        int layoutId = viewType == VIEW_TYPE_VIDEO_LIST ? R.layout.e_ : R.layout.eb;
        View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        VideoViewHolder holder = new VideoViewHolder(itemView);

        // When there is a play button, it opens the item and the thumbnail only toggles selection;
        // without one, the thumbnail does both through handleItemClick.
        View itemClickArea = holder.playButton != null ? holder.playButton : holder.thumbView;
        itemClickArea.setOnClickListener(v -> handleItemClick(holder, v));
        if (holder.thumbView != null && holder.thumbView != itemClickArea) {
            holder.thumbView.setOnClickListener(v -> handleCheckClick(holder, v));
        }
        // Both item layouts must contain the thumbnail view, because this line dereferences it
        // without a null check.
        holder.thumbView.setOnLongClickListener(v -> handleLongClick(holder, v));
        holder.itemView.setOnClickListener(v -> handleContentClick(holder, v));
        holder.itemView.setOnLongClickListener(v -> handleContentLongClick(holder, v));

        if (holder.moreButton != null) {
            holder.moreButton.setOnClickListener(v -> handleMoreClick(holder, v));
        }

        return holder;
    }

    private void handleItemClick(VideoViewHolder holder, View v) {
        // The position is read at click time rather than captured at bind, so it stays correct
        // after items move.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;

        POMediaVO vo = getMedia(position);
        if (vo == null) return;

        // In selection mode a tap toggles the item; otherwise it opens the item unless the row is
        // tagged as missing.
        if (selectionMode) {
            toggleSelection(vo._id);
            notifyDataSetChanged();
            if (listener != null) {
                listener.onSelectionChanged(vo, position, isSelected(vo._id));
            }
        } else {
            // onBindViewHolder writes this tag on each full bind, and a null tag lets the click
            // through. Payload-only binds leave the tag from the last full bind.
            Boolean isMissing = (Boolean) holder.itemView.getTag(R.id.yt);
            if (isMissing != null && isMissing) {
                // The toast tells the user the file is deleted, and the listener is not called.
                BaseUtils.popMyToast(v.getContext(), "该文件已删除");
                return;
            }
            if (listener != null) {
                listener.onMediaClick(vo, position);
            }
        }
    }

    /**
     * Outside selection mode this handler does nothing.
     */
    private void handleCheckClick(VideoViewHolder holder, View v) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;

        POMediaVO vo = getMedia(position);
        if (vo == null) return;

        if (selectionMode) {
            toggleSelection(vo._id);
            notifyDataSetChanged();
            if (listener != null) {
                listener.onSelectionChanged(vo, position, isSelected(vo._id));
            }
        }
    }

    private boolean handleLongClick(VideoViewHolder holder, View v) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return false;

        POMediaVO vo = getMedia(position);
        if (vo == null) return false;

        // In selection mode a long press is consumed with no action, so it doesn't fall through to
        // a click.
        if (selectionMode) {
            return true;
        }

        if (listener != null) {
            listener.onMediaLongPress(vo, position);
        }
        return true;
    }

    private void handleContentClick(VideoViewHolder holder, View v) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        POMediaVO vo = getMedia(position);
        if (vo == null) return;
        if (selectionMode) {
            toggleSelection(vo._id);
            notifyDataSetChanged();
            if (listener != null) {
                listener.onSelectionChanged(vo, position, isSelected(vo._id));
            }
        } else if (listener != null) {
            // Here v is the item view itself, so this reads the same tag handleItemClick reads
            // from holder.itemView.
            Boolean isMissing = (Boolean) v.getTag(R.id.yt);
            if (isMissing != null && isMissing) {
                BaseUtils.popMyToast(v.getContext(), "该文件已删除");
                return;
            }
            listener.onMediaClick(vo, position);
        }
    }

    private boolean handleContentLongClick(VideoViewHolder holder, View v) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return false;
        POMediaVO vo = getMedia(position);
        if (vo == null) return false;
        if (selectionMode) return true;
        if (listener != null) {
            listener.onMediaLongPress(vo, position);
        }
        return true;
    }

    /**
     * The more button is passed on as the anchor view, for example for a popup menu.
     */
    private void handleMoreClick(VideoViewHolder holder, View v) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;

        POMediaVO vo = getMedia(position);
        if (vo == null) return;

        if (listener != null) {
            listener.onMediaMenuClick(vo, position, v);
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (holder instanceof GroupViewHolder) {
            onBindViewHolder(holder, position);
            return;
        }
        if (!(holder instanceof VideoViewHolder)) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        VideoViewHolder videoHolder = (VideoViewHolder) holder;
        // An empty payload list means a full bind.
        if (payloads != null && !payloads.isEmpty()) {
            POMediaVO vo = getMedia(position);
            if (vo == null) return;
            for (Object payload : payloads) {
                if (payload instanceof String) {
                    switch ((String) payload) {
                        case "thumb_path":
                            loadThumbnail(vo, videoHolder.thumbView);
                            break;
                        case "progress":
                            bindProgress(videoHolder, vo);
                            break;
                        case "playing_state":
                            updatePlayingState(videoHolder, vo, position);
                            break;
                        case "title":
                            bindTitle(videoHolder, vo, position);
                            break;
                        case "duration":
                            bindDuration(videoHolder, vo);
                            break;
                        case "resolution":
                            bindResolution(videoHolder, vo);
                            break;
                        case "file_size":
                            bindFileSize(videoHolder, vo);
                            break;
                        case "time":
                            bindTime(videoHolder, vo);
                            break;
                        case "codec":
                            bindCodec(videoHolder, vo);
                            break;
                        case "selection_state":
                            updateSelectionState(videoHolder, vo);
                            break;
                        case "highlight":
                            bindHighlight(videoHolder, vo);
                            break;
                    }
                }
            }
        } else {
            onBindViewHolder(holder, position);
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof GroupViewHolder) {
            bindGroupHeader((GroupViewHolder) holder, position);
            return;
        }
        if (!(holder instanceof VideoViewHolder)) return;

        VideoViewHolder videoHolder = (VideoViewHolder) holder;
        // This guards against a stale position after the data changed under a pending bind.
        if (position < 0 || position >= getItemCount()) return;

        POMediaVO vo = getMedia(position);
        if (vo == null) return;

        // Existence is looked up in missingPaths, then existingPaths, and only then with
        // File.exists, and the result is cached. A null path counts as deleted and adds null to
        // missingPaths.
        boolean fileDeleted = vo.path != null && missingPaths.contains(vo.path);
        if (!fileDeleted) {
            if (vo.path == null || !existingPaths.contains(vo.path)) {
                fileDeleted = vo.path == null || !new File(vo.path).exists();
                if (fileDeleted) {
                    missingPaths.add(vo.path);
                } else {
                    existingPaths.add(vo.path);
                }
            }
        }
        videoHolder.itemView.setTag(R.id.yt, fileDeleted);

        // A deleted row is greyed out, gets the placeholder thumbnail and has its play indicators
        // hidden. Setting the thumbnail tag to this path makes any pending background load for
        // another path skip this view. The early return leaves the resolution, codec and playing
        // state unbound.
        if (fileDeleted) {
            if (videoHolder.titleView != null) {
                if (videoHolder.titleView instanceof SDAdaptiveTextView) {
                    ((SDAdaptiveTextView) videoHolder.titleView).setAdaptiveText(vo.title + " (已删除)");
                } else {
                    videoHolder.titleView.setText(vo.title + " (已删除)");
                }
                videoHolder.titleView.setTextColor(0xFF999999);
            }
            if (videoHolder.thumbView != null) {
                videoHolder.thumbView.setTag(R.id.z2, vo.path);
                videoHolder.thumbView.setImageResource(R.drawable.j1);
                videoHolder.thumbView.setAlpha(0.4f);
            }
            if (videoHolder.sizeView != null) {
                videoHolder.sizeView.setTextColor(0xFFBBBBBB);
            }
            if (videoHolder.timeView != null) {
                videoHolder.timeView.setTextColor(0xFFBBBBBB);
            }
            if (videoHolder.durationView != null) {
                videoHolder.durationView.setTextColor(0xFFBBBBBB);
            }
            if (videoHolder.overlayView != null) {
                videoHolder.overlayView.setVisibility(View.GONE);
            }
            if (videoHolder.badgeView != null) {
                videoHolder.badgeView.setVisibility(View.GONE);
            }
            if (videoHolder.playButton != null) {
                videoHolder.playButton.setVisibility(View.GONE);
            }
            bindProgress(videoHolder, vo);
            bindFileSize(videoHolder, vo);
            bindTime(videoHolder, vo);
            bindDuration(videoHolder, vo);
            updateSelectionState(videoHolder, vo);
            return;
        }

        // A normal row resets its alpha and text colours, because the holder may have shown a
        // deleted row before.
        if (videoHolder.thumbView != null) {
            videoHolder.thumbView.setAlpha(1.0f);
        }
        if (videoHolder.sizeView != null) {
            videoHolder.sizeView.setTextColor(0xFF888888);
        }
        if (videoHolder.timeView != null) {
            videoHolder.timeView.setTextColor(0xFF888888);
        }
        if (videoHolder.durationView != null) {
            videoHolder.durationView.setTextColor(0xFFFFFFFF);
        }

        // The thumbnail is requested first; the text bindings below do not depend on it.
        loadThumbnail(vo, videoHolder.thumbView);

        bindProgress(videoHolder, vo);
        updatePlayingState(videoHolder, vo, position);

        bindTitle(videoHolder, vo, position);
        bindFileSize(videoHolder, vo);
        bindTime(videoHolder, vo);

        bindDuration(videoHolder, vo);
        bindResolution(videoHolder, vo);
        bindCodec(videoHolder, vo);

        updateSelectionState(videoHolder, vo);
    }

    private void updatePlayingState(VideoViewHolder holder, POMediaVO vo, int position) {
        boolean isPlaying = selectedPosition == position;
        if (holder.overlayView != null) {
            holder.overlayView.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
        if (holder.badgeView != null) {
            holder.badgeView.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
        if (holder.titleView != null) {
            holder.titleView.setTextColor(isPlaying ? 0xFFF64646 : 0xFF3C3C3C);
        }
    }

    /**
     * When a layout has no checkbox, the more, play and badge visibilities are left alone. The
     * activated state marks selected rows only while selection mode is on.
     */
    private void updateSelectionState(VideoViewHolder holder, POMediaVO vo) {
        if (holder.checkBox != null) {
            if (selectionMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setSelected(selectedIds.contains(vo._id));
                if (holder.moreButton != null) {
                    holder.moreButton.setVisibility(View.GONE);
                }
                if (holder.playButton != null) {
                    holder.playButton.setVisibility(View.GONE);
                }
                if (holder.badgeView != null) {
                    holder.badgeView.setVisibility(View.GONE);
                }
            } else {
                holder.checkBox.setVisibility(View.GONE);
                if (holder.moreButton != null) {
                    holder.moreButton.setVisibility(View.VISIBLE);
                }
                if (holder.playButton != null) {
                    holder.playButton.setVisibility(View.VISIBLE);
                }
            }
        }
        holder.itemView.setActivated(selectionMode && selectedIds.contains(vo._id));
    }

    private void bindProgress(VideoViewHolder holder, POMediaVO vo) {
        if (holder.progressBar == null) return;
        if (vo.duration > 0 && vo.position > 0) {
            // The product is computed as long, so position*100 cannot overflow an int. Example:
            // position 30000 with duration 120000 gives 3000000/120000 = 25. The bar is hidden
            // unless both values are positive.
            int progress = (int) (vo.position * 100L / vo.duration);
            holder.progressBar.setProgress(progress);
            holder.progressBar.setVisibility(View.VISIBLE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    private void bindTitle(VideoViewHolder holder, POMediaVO vo, int position) {
        String title = vo.title;
        if (holder.titleView == null) return;
        // Fuzzy matching is enabled only when PinyinUtils' letters for the title contain the
        // keyword. The title colour is set after highlighting because highlightText sets no
        // colour, and this also undoes the grey of a deleted row.
        boolean fuzzy = !keyword.isEmpty() && vo.title != null && containsKeyword(vo.title, keyword);
        highlightText(holder.titleView, title, fuzzy);
        boolean isPlaying = selectedPosition == position;
        holder.titleView.setTextColor(isPlaying ? 0xFFF64646 : 0xFF3C3C3C);
    }

    private void bindFileSize(VideoViewHolder holder, POMediaVO vo) {
        if (holder.sizeView == null) return;
        // A positive temp_file_size shows as formatSize(temp) + " / " + formatSize(total);
        // otherwise the total is shown alone, and a negative size is shown as 0.
        String sizeText = vo.temp_file_size > 0 ?
                MediaUtils.formatSize(vo.temp_file_size) + " / " + MediaUtils.formatSize(vo.file_size) :
                MediaUtils.formatSize(vo.file_size > 0 ? vo.file_size : 0);
        highlightText(holder.sizeView, sizeText);
    }

    private void bindTime(VideoViewHolder holder, POMediaVO vo) {
        if (holder.timeView == null) return;
        try {
            // Date takes milliseconds since the epoch, so last_modify_time is read as
            // milliseconds; zero or a negative value falls back to the current time.
            long time = vo.last_modify_time > 0 ? vo.last_modify_time : System.currentTimeMillis();
            String timeText = DateUtils.getStringByFormat(new Date(time), "yyyy/MM/dd HH:mm:ss");
            highlightText(holder.timeView, timeText);
        } catch (Exception e) {
            holder.timeView.setText("");
        }
    }

    private void bindDuration(VideoViewHolder holder, POMediaVO vo) {
        if (holder.durationView == null) return;
        if (vo.duration <= 0) {
            holder.durationView.setVisibility(View.GONE);
        } else {
            holder.durationView.setVisibility(View.VISIBLE);
            String durationText = MediaUtils.formatDuration(vo.duration);
            highlightText(holder.durationView, durationText);
        }
    }

    private void bindResolution(VideoViewHolder holder, POMediaVO vo) {
        if (holder.resolutionView == null) return;
        if (vo.width > 0 && vo.height > 0) {
            holder.resolutionView.setVisibility(View.VISIBLE);
            // Example: width 1920 and height 1080 give "1920x1080". The row is hidden unless both
            // are positive.
            String resText = String.format("%dx%d", vo.width, vo.height);
            highlightText(holder.resolutionView, resText);
        } else {
            holder.resolutionView.setVisibility(View.GONE);
        }
    }

    private void bindCodec(VideoViewHolder holder, POMediaVO vo) {
        if (holder.codecView == null) return;
        try {
            String filePath = vo.path;
            String codecText = null;
            if (filePath != null) {
                // The text after the last dot is upper-cased. Example: "/sdcard/clip.mp4" gives
                // "MP4", while "/sdcard/clip." and "/sdcard/clip" both hide the view.
                int lastDot = filePath.lastIndexOf('.');
                if (lastDot >= 0 && lastDot < filePath.length() - 1) {
                    codecText = filePath.substring(lastDot + 1);
                }
            }
            if (codecText != null && codecText.length() > 0) {
                highlightText(holder.codecView, codecText.toUpperCase());
                // mutate() gives this view its own drawable state, so the tint doesn't spread to
                // other views sharing the background. A null background throws, and the catch
                // below hides the view.
                holder.codecView.getBackground().mutate().setColorFilter(
                        ThemeManager.getPrimaryColor2(context), PorterDuff.Mode.SRC_IN);
                holder.codecView.setVisibility(View.VISIBLE);
            } else {
                holder.codecView.setVisibility(View.GONE);
            }
        } catch (Exception exception) {
            holder.codecView.setVisibility(View.GONE);
        }
    }

    /**
     * The "highlight" payload re-runs the bind steps that go through highlightText for the title,
     * size, time, resolution and codec. It leaves the thumbnail, progress and playing state alone.
     */
    private void bindHighlight(VideoViewHolder holder, POMediaVO vo) {
        boolean fuzzy = !keyword.isEmpty() && vo.title != null && containsKeyword(vo.title, keyword);
        highlightText(holder.titleView, vo.title, fuzzy);
        bindFileSize(holder, vo);
        bindTime(holder, vo);
        bindResolution(holder, vo);
        bindCodec(holder, vo);
    }

    /**
     * Both snapshots are fresh lists built by updateMedias, so they stay unchanged while DiffUtil
     * runs.
     */
    static class DiffCallback extends DiffUtil.Callback {
        private final List<POMediaVO> oldList;
        private final List<POMediaVO> newList;

        DiffCallback(List<POMediaVO> oldList, List<POMediaVO> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Two rows are the same item when their _id values match.
            return oldList.get(oldItemPosition)._id == newList.get(newItemPosition)._id;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Only path and thumb_path count as content, so a change in any other field leaves the
            // row untouched by the diff.
            POMediaVO oldItem = oldList.get(oldItemPosition);
            POMediaVO newItem = newList.get(newItemPosition);
            if (!Objects.equals(oldItem.path, newItem.path)) {
                return false;
            }
            if (oldItem.thumb_path != null) {
                if (!oldItem.thumb_path.equals(newItem.thumb_path)) {
                    return false;
                }
            } else if (newItem.thumb_path != null) {
                return false;
            }
            return true;
        }

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // This is called only for the same item with different contents. It returns
            // "thumb_path" when a thumbnail changed or appeared, and otherwise, when the path
            // changed or the thumbnail was cleared, "highlight", which rebinds only the text
            // fields.
            POMediaVO oldItem = oldList.get(oldItemPosition);
            POMediaVO newItem = newList.get(newItemPosition);
            if (oldItem.thumb_path != null && newItem.thumb_path != null && !oldItem.thumb_path.equals(newItem.thumb_path)) {
                return "thumb_path";
            }
            if (oldItem.thumb_path == null && newItem.thumb_path != null) {
                return "thumb_path";
            }
            return "highlight";
        }
    }

    /**
     * path holds the display name and key holds the full folder path. When expanded is true,
     * groupByFolder and updateGroupItems leave this group's media rows out of the flat list.
     */
    public static class MediaGroup {
        public String path;
        public String key;
        public int count;
        public boolean expanded;

        public MediaGroup(String path, String key, int count) {
            this.path = path;
            this.key = key;
            this.count = count;
            this.expanded = false;
        }
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        View headerView;
        ImageView arrowView;
        TextView nameView;
        TextView countView;
        ImageView expandIcon;

        GroupViewHolder(View itemView) {
            super(itemView);
            headerView = itemView.findViewById(R.id.q1);
            arrowView = itemView.findViewById(R.id.m4);
            nameView = itemView.findViewById(R.id.zx);
            countView = itemView.findViewById(R.id.zw);
            expandIcon = itemView.findViewById(R.id.m3);
        }
    }

    /**
     * Turning grouping off drops groupedItems so positions fall back to medias. Nothing is
     * notified here.
     */
    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
        if (!grouped) {
            this.groupedItems = null;
        }
    }

    public boolean isGrouped() {
        return grouped;
    }

    public void setGroupedItems(List<Object> items) {
        // The list is copied, and the playing position is cleared because positions now refer to a
        // new layout.
        this.groupedItems = items != null ? new ArrayList<>(items) : null;
        this.selectedPosition = -1;
        notifyDataSetChanged();
    }

    private void bindGroupHeader(GroupViewHolder holder, int position) {
        if (groupedItems == null || position < 0 || position >= groupedItems.size()) return;
        Object item = groupedItems.get(position);
        if (!(item instanceof MediaGroup)) return;

        MediaGroup group = (MediaGroup) item;
        // A null or empty name shows the root-folder label instead.
        String dirName = group.path != null && !group.path.isEmpty() ? group.path : "根目录";
        holder.nameView.setText(dirName);
        holder.countView.setText(String.format("%d个", group.count));

        // The icon is rotated -90 degrees when expanded, the same end angle the animation in
        // toggleGroupExpanded uses.
        float arrowRotation = group.expanded ? -90f : 0f;
        holder.expandIcon.setRotation(arrowRotation);

        // The listener is replaced on each bind so it captures the group object now at this
        // position.
        holder.headerView.setOnClickListener(v -> toggleGroupExpanded(group, holder, v));
    }

    private void toggleGroupExpanded(MediaGroup group, GroupViewHolder holder, View v) {
        // The flag is recorded in expandedStates so it survives the next groupByFolder rebuild.
        // The animation runs before the rebuild; the full refresh then rebinds the header at the
        // same final angle.
        group.expanded = !group.expanded;
        expandedStates.put(group.key, group.expanded);

        holder.expandIcon.animate().rotation(group.expanded ? -90f : 0f).setDuration(200).start();

        updateGroupItems(group);
    }

    // Rebuilds the flat list from the group headers, listing the media under each group not marked expanded.
    private void updateGroupItems(MediaGroup group) {
        // The group headers are taken from the current list and reused, so every other group keeps
        // its flag. Media rows come from medias in their list order and are matched by the same
        // parent-path rule, with the same root fallback, that groupByFolder uses for keys. The
        // cost is groups times medias.
        if (groupedItems == null) return;

        List<MediaGroup> groups = new ArrayList<>();
        for (int i = 0; i < groupedItems.size(); i++) {
            Object item = groupedItems.get(i);
            if (item instanceof MediaGroup) {
                groups.add((MediaGroup) item);
            }
        }

        List<Object> newItems = new ArrayList<>();
        for (MediaGroup g : groups) {
            newItems.add(g);
            if (!g.expanded) {
                for (POMediaVO media : medias) {
                    String parentPath = getParentPath(media);
                    if (parentPath == null) parentPath = "根目录";
                    if (g.key.equals(parentPath)) {
                        newItems.add(media);
                    }
                }
            }
        }
        groupedItems = newItems;
        notifyDataSetChanged();
    }

    /**
     * parent_path wins when set. Otherwise the text before the last '/' is used, or before the
     * last '\' when there is no '/'. Example: "/sdcard/a.mp4" gives "/sdcard".
     */
    private static String getParentPath(POMediaVO media) {
        String parentPath = media.parent_path;
        if (parentPath == null && media.path != null) {
            int pathSeparator = media.path.lastIndexOf("/");
            if (pathSeparator < 0) {
                pathSeparator = media.path.lastIndexOf("\\");
            }
            // The test is > 0 rather than >= 0, so "/clip.mp4", with its separator at index 0,
            // gives null, which callers replace with the root-folder label.
            if (pathSeparator > 0) {
                parentPath = media.path.substring(0, pathSeparator);
            }
        }
        return parentPath;
    }

    public static List<Object> groupByFolder(List<POMediaVO> medias, Map<String, Boolean> expandedStates) {
        List<Object> result = new ArrayList<>();
        if (medias == null || medias.isEmpty()) return result;

        // LinkedHashMap keeps groups in the order they first appear in medias, and each group
        // keeps its media in list order.
        LinkedHashMap<String, List<POMediaVO>> groups = new LinkedHashMap<>();
        for (POMediaVO media : medias) {
            String parentPath = getParentPath(media);
            if (parentPath == null) parentPath = "根目录";
            List<POMediaVO> list = groups.get(parentPath);
            if (list == null) {
                list = new ArrayList<>();
                groups.put(parentPath, list);
            }
            list.add(media);
        }

        for (Map.Entry<String, List<POMediaVO>> entry : groups.entrySet()) {
            String fullPath = entry.getKey();
            // The display name is the last path segment. Example: "/sdcard/Movies" gives "Movies".
            // A key with no separator, like the root label, or with a trailing separator, like
            // "/a/", is shown whole.
            int lastSep = fullPath.lastIndexOf("/");
            if (lastSep < 0) lastSep = fullPath.lastIndexOf("\\");
            String dirName = (lastSep >= 0 && lastSep < fullPath.length() - 1) ?
                    fullPath.substring(lastSep + 1) : fullPath;
            MediaGroup group = new MediaGroup(dirName, fullPath, entry.getValue().size());
            // The flag is restored by full path; a path not in the map keeps expanded false, so
            // its media follow its header.
            if (expandedStates != null && expandedStates.containsKey(fullPath)) {
                group.expanded = expandedStates.get(fullPath);
            }
            result.add(group);

            if (!group.expanded) {
                result.addAll(entry.getValue());
            }
        }
        return result;
    }

    private boolean containsKeyword(String text, String keyword) {
        // The keyword is compared in chars before any conversion, so a keyword longer than the
        // title fails at once. A conversion exception also gives false.
        if (keyword.length() > text.length()) return false;
        try {
            String pinyinText = PinyinUtils.getFirstLetters(text);
            return pinyinText != null && pinyinText.toLowerCase().contains(keyword.toLowerCase());
        } catch (Exception e) {
            return false;
        }
    }

    // Thumbnail size: column width in grid mode, a fixed size otherwise; cached per mode and span count.
    private int[] getThumbSize() {
        // The span count only matters for VIEW_TYPE_VIDEO_LIST; otherwise it stays -1 and the
        // cache key keeps matching.
        int newSpanCount = -1;
        if (viewMode == VIEW_TYPE_VIDEO_LIST && recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                newSpanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            } else {
                newSpanCount = 2;
            }
        }

        if (cachedSizes != null && cachedViewMode == viewMode && cachedSpanCount == newSpanCount) {
            return cachedSizes;
        }

        if (viewMode == VIEW_TYPE_VIDEO_LIST && recyclerView != null) {
            if (newSpanCount < 0) newSpanCount = 2;
            int itemSpacing = (int) (context.getResources().getDisplayMetrics().density * 4);
            int availableWidth = context.getResources().getDisplayMetrics().widthPixels;
            // Example: 1080 px wide at density 3 gives spacing 12 and, with 2 spans, (1080 -
            // 12*3)/2 = 522 wide and (int)(522*0.56) = 292 high.
            int thumbWidth = (availableWidth - itemSpacing * (newSpanCount + 1)) / newSpanCount;
            int thumbHeight = (int) (thumbWidth * 0.56f);
            cachedSizes = new int[]{thumbWidth, thumbHeight};
        } else {
            cachedSizes = new int[]{200, 112};
        }

        cachedViewMode = viewMode;
        cachedSpanCount = newSpanCount;
        return cachedSizes;
    }

    private void loadThumbnail(POMediaVO vo, ImageView thumbView) {
        if (thumbView == null) return;
        // The tag is set before anything loads, so background results meant for an earlier path
        // are dropped when they arrive.
        thumbView.setTag(R.id.z2, vo.path);

        int[] sizes = getThumbSize();
        int width = sizes[0];
        int height = sizes[1];

        RequestOptions request = getThumbRequest(width, height);

        if (vo.thumb_path != null && vo.thumb_path.length() > 0) {
            // A thumbnail already seen skips the File check and loads directly.
            if (loadedThumbs.contains(vo.thumb_path)) {
                ImageLoader.with(thumbView).load(new File(vo.thumb_path)).options(request).into(thumbView);
                return;
            }
            if (!failedThumbs.contains(vo.thumb_path)) {
                File thumbFile = new File(vo.thumb_path);
                if (thumbFile.exists() && thumbFile.length() > 0) {
                    loadedThumbs.add(vo.thumb_path);
                    ImageLoader.with(thumbView).load(thumbFile).options(request).into(thumbView);
                    return;
                }
                // Marking the key as failed lets the next bind go straight to the disk cache step.
                failedThumbs.add(vo.thumb_path);
            }
        }

        if (vo.path != null) {
            String md5 = SmService.md5Hex(vo.path);
            if (md5 != null) {
                // The "disk:" prefix keeps these keys apart from raw thumb_path keys in the same
                // sets.
                String md5Key = "disk:" + md5;
                if (loadedThumbs.contains(md5Key)) {
                    File thumbFile = new File(MyVideoApp.thumbsDir, md5);
                    ImageLoader.with(thumbView).load(thumbFile).options(request).into(thumbView);
                    // Filling thumb_path on the item makes later binds take the first branch, and
                    // later diffs then see a thumb_path.
                    if (vo.thumb_path == null) {
                        vo.thumb_path = thumbFile.getAbsolutePath();
                    }
                    return;
                }
                if (!failedThumbs.contains(md5Key)) {
                    File thumbFile = new File(MyVideoApp.thumbsDir, md5);
                    if (thumbFile.exists() && thumbFile.length() > 0) {
                        loadedThumbs.add(md5Key);
                        ImageLoader.with(thumbView).load(thumbFile).options(request).into(thumbView);
                        if (vo.thumb_path == null) {
                            vo.thumb_path = thumbFile.getAbsolutePath();
                        }
                        return;
                    }
                    failedThumbs.add(md5Key);
                }
            }
        }

        // When a job for this path is already running, the placeholder is shown; that job updates
        // the view only if the view's tag still matches.
        if (vo.path != null && !decodingPaths.contains(vo.path)) {
            loadVideoFrame(vo, thumbView);
        } else {
            thumbView.setImageResource(R.drawable.j1);
        }
    }

    private void loadVideoFrame(POMediaVO vo, ImageView thumbView) {
        // Up to the execute call this runs on the calling thread and reuses the existence caches
        // filled during bind.
        if (vo.path == null || missingPaths.contains(vo.path)) {
            if (vo.path != null) {
                missingPaths.add(vo.path);
            }
            thumbView.setImageResource(R.drawable.j1);
            return;
        }
        if (!existingPaths.contains(vo.path) && !new File(vo.path).exists()) {
            missingPaths.add(vo.path);
            thumbView.setImageResource(R.drawable.j1);
            return;
        }
        existingPaths.add(vo.path);
        // The path is marked before the job is queued, so a rebind during the job doesn't queue a
        // second one.
        decodingPaths.add(vo.path);
        int[] sizes = getThumbSize();
        RequestOptions request = getThumbRequest(sizes[0], sizes[1]);
        thumbView.setImageResource(R.drawable.j1);
        thumbExecutor.execute(() -> {
            try {
                // SmService is first asked to create the cached thumbnail, and then the MD5-named
                // file in thumbsDir is read.
                SmService.createThumbnail((Object) new File(vo.path));
                File cachedFile = new File(MyVideoApp.thumbsDir, SmService.md5Hex(vo.path));
                if (cachedFile.exists() && cachedFile.length() > 0 && thumbView.isAttachedToWindow()) {
                    vo.thumb_path = cachedFile.getAbsolutePath();
                    // post() runs the load on the UI thread, which owns the ImageView.
                    thumbView.post(() -> {
                        // The view may have been recycled for another item while the job ran, and
                        // the tag check stops a wrong image.
                        if (!vo.path.equals(thumbView.getTag(R.id.z2))) return;
                        ImageLoader.with(thumbView)
                                .load(cachedFile)
                                .options(request)
                                .into(thumbView);
                    });
                    loadedThumbs.add("disk:" + SmService.md5Hex(vo.path));
                    return;
                }
                // No cached thumbnail: grab a frame straight from the video.
                MediaMetadataRetriever retriever = null;
                try {
                    retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(vo.path);
                    // Time 0 with OPTION_CLOSEST_SYNC asks for the sync frame nearest the start of
                    // the video.
                    Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame != null) {
                        // When saving fails, savedPath is null and the bitmap itself is set on the
                        // view.
                        String savedPath = ThumbnailHelper.saveThumbnail(vo.path, frame);
                        if (savedPath != null) {
                            vo.thumb_path = savedPath;
                            loadedThumbs.add(savedPath);
                        }
                        // When the view is detached, only the item's thumb_path is updated, and
                        // the UI is left alone.
                        if (!thumbView.isAttachedToWindow()) return;
                        String finalPath = savedPath;
                        Bitmap finalFrame = frame;
                        thumbView.post(() -> {
                            if (!vo.path.equals(thumbView.getTag(R.id.z2))) return;
                            if (finalPath != null) {
                                ImageLoader.with(thumbView).load(new File(finalPath)).options(request).into(thumbView);
                            } else {
                                thumbView.setImageBitmap(finalFrame);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Frame extraction failed; the placeholder stays.
                } finally {
                    if (retriever != null) {
                        // The retriever is released in finally, so it is freed on every path,
                        // including exceptions.
                        MediaRetrieverUtil.release(retriever);
                    }
                }
            } finally {
                // The path is always removed, even on failure, so a later bind can try again.
                decodingPaths.remove(vo.path);
            }
        });
    }

    /**
     * Both hooks have empty bodies; onSelectionCleared and onSelectionToggled call them.
     */
    public void onDataReset() {}

    public void onSelectionReset() {}
}
