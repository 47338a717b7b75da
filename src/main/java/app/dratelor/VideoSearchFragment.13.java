package app.dratelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.video.local.POMediaVO;
import com.android.video.local.SmService;
import com.android.video.local.VideoSegTabFragment;
import com.krossovochkin.bottomsheetmenu.BottomSheetMenu;
import com.nil.sdk.ui.BaseFragmentV4;
import com.daltero.dratelor.fragment.ThemeManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

@SuppressLint({"SimpleDateFormat", "DefaultLocale", "CutPasteId"})
public class VideoSearchFragment extends BaseFragmentV4 implements SmService.ScanListener, VideoSegTabFragment.RefreshableChild, BottomSheetMenu.BottomSheetMenuListener, ThemeManager.ThemeAware, PlaylistTouchCallback.ModeChangeListener, VideoListAdapter.MediaClickListener {
    private Activity activity;

    private RecyclerView recyclerView;
    private View emptyView;
    private LinearLayout bottomBar2;
    private EditText searchInput;
    private EmptyView adapter2;
    private MediaSortController actionHelper;
    Toast toast;
    private int currentPage = 0;
    private TextView countText;
    private TextView countText2;
    private TextView pathText;
    private View filterPanel;
    private static final String TAG = "VideoSearchFragment";
    // A single thread, so index builds run one at a time and in submission order.
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private int selectedIndex = -1;
    private POMediaVO currentVideo = null;

    private List<POMediaVO> mediaList = new ArrayList<>();

    private String currentKeyword = "";
    private Map<String, Set<Integer>> selectedPositions = new HashMap<>();

    // Written on the executor thread and read from other threads. It is true only after
    // buildTitleIndex has finished; searchMedia uses the index only while it is true.
    private volatile boolean cancelled = false;

    public int getResultCount() {
        return mediaList != null ? mediaList.size() : 0;
    }

    static class FilterCriteria {
        String keyword = "";
        Long minSize = null;
        Long maxSize = null;
        String resolution = null;
        String sortOrder = null;
        Long minDuration = null;
        Long maxDuration = null;
        List<String> keywords = new ArrayList<>();
        List<String> excludeKeywords = new ArrayList<>();
        List<String> matchedNames = new ArrayList<>();
        String mimeType = null;
        String artist = null;

        private FilterCriteria() {}
    }

    private void addTagChip(String text, String key) {
        View chip = LayoutInflater.from(activity).inflate(R.layout.d9, bottomBar2, false);
        TextView tvText = chip.findViewById(R.id.zp);
        ImageView tvClose = chip.findViewById(R.id.lw);

        tvText.setText(text);
        tvClose.setOnClickListener(v -> onFilterTagClick(key, v));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dpToPx(4), 0, dpToPx(4), 0);

        bottomBar2.addView(chip, lp);
    }

    private void onFilterTagClick(String key, View tagView) {
        // quick_ tags have no text in the query, so they are cleared directly and the search is
        // re-run with the current keyword.
        if (key.startsWith("quick_")) {
            clearFilter(key);
            onKeywordChanged(currentKeyword);
        } else {
            String cleaned = stripFilter(searchInput.getText().toString().trim(), key);
            searchInput.setText(cleaned);
            // Keeps the cursor at the end of the rewritten query.
            searchInput.setSelection(cleaned.length());
        }
    }

    // Removes the part of the query text that produced the given filter tag.
    private String stripFilter(String text, String key) {
        // "dir:", "exclude:" and "include:" are 4, 8 and 8 characters long. The rest of the key is
        // quoted so it is matched literally.
        if (key.startsWith("dir:")) {
            text = text.replaceAll("(?i)dir:" + Pattern.quote(key.substring(4)), "");
        } else if (key.equals("size")) {
            // The range form is removed before the single-bound form so that "10mb-20mb" is not
            // partly consumed. Units match in lower case only.
            text = text.replaceAll("\\d+(?:\\.\\d+)?\\s*(?:b|kb|mb|gb)\\s*-\\s*\\d+(?:\\.\\d+)?\\s*(?:b|kb|mb|gb)", "");
            text = text.replaceAll("[><]\\d+(?:\\.\\d+)?\\s*(?:b|kb|mb|gb)?", "");
        } else if (key.equals("duration")) {
            text = text.replaceAll("\\d+(?:\\.\\d+)?\\s*(?:s|min?|h)\\s*-\\s*\\d+(?:\\.\\d+)?\\s*(?:s|min?|h)", "");
            text = text.replaceAll("[><]\\d+(?:\\.\\d+)?\\s*(?:s|min?|h)", "");
        } else if (key.equals("resolution")) {
            text = text.replaceAll("\\d{3,4}p", "");
            text = text.replaceAll("\\d{3,5}x\\d{3,5}", "");
        } else if (key.equals("date")) {
            text = text.replaceAll("\\d{4}[-./]?\\d{1,2}", "");
        } else if (key.equals("mime")) {
            text = text.replaceAll("(?i)mime:\\S+", "");
        } else if (key.startsWith("exclude:")) {
            text = text.replaceAll("\\s*-" + Pattern.quote(key.substring(8)), "");
        } else if (key.startsWith("include:")) {
            // Only the first whole-word occurrence is removed.
            text = text.replaceFirst("\\b" + Pattern.quote(key.substring(8)) + "\\b", "");
        }
        // Collapses the gaps left by the removals.
        return text.replaceAll("\\s+", " ").trim();
    }

    private void clearTagViews() {
        if (filterPanel != null) filterPanel.setVisibility(View.GONE);
        if (bottomBar2 != null) bottomBar2.removeAllViews();
    }

    static class FilterOption {
        final String key;
        final String value;
        final String[][] rows;

        FilterOption(String k, String v, String[][] r) {
            key = k;
            value = v;
            rows = r;
        }
    }

    static class SuggestionItem {
        final String title;
        final String second;

        SuggestionItem(String t, String s) {
            title = t;
            second = s;
        }
    }

    static class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder> {

        interface OnTagClickListener {
            void onClick(String keyword);
        }

        private final OnTagClickListener listener;
        private List<SuggestionItem> items = new ArrayList<>();
        private String highlight = "";

        SuggestionAdapter(OnTagClickListener listener) {
            this.listener = listener;
        }

        void setHighlight(String highlight) {
            this.highlight = highlight != null ? highlight : "";
        }

        void setItems(List<SuggestionItem> items) {
            this.items = items != null ? items : new ArrayList<>();
            notifyDataSetChanged();
        }

        @Override
        public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cu, parent, false);
            return new SuggestionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(SuggestionViewHolder holder, int position) {
            SuggestionItem item = items.get(position);

            if (!TextUtils.isEmpty(highlight)) {
                SpannableString ssb = new SpannableString(item.title);
                String titleLower = item.title.toLowerCase();
                String keywordLower = highlight.toLowerCase();
                int idx = titleLower.indexOf(keywordLower);
                // Highlight every occurrence of the keyword in the title
                while (idx >= 0) {
                    // Opaque ARGB colour.
                    ssb.setSpan(new ForegroundColorSpan(0xFF4A90D9), idx, idx + keywordLower.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), idx, idx + keywordLower.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Searching from idx + 1 also catches overlapping occurrences, for example
                    // "aa" in "aaa".
                    idx = titleLower.indexOf(keywordLower, idx + 1);
                }
                holder.tvTitle.setText(ssb);
            } else {
                holder.tvTitle.setText(item.title);
            }

            // The layout may not contain a second text view.
            if (holder.tvSecond != null) {
                if (!TextUtils.isEmpty(item.second)) {
                    holder.tvSecond.setText(item.second);
                    holder.tvSecond.setVisibility(View.VISIBLE);
                } else {
                    holder.tvSecond.setVisibility(View.GONE);
                }
            }

            holder.itemView.setOnClickListener(v -> onItemClick(item, v));
        }

        private void onItemClick(SuggestionItem item, View v) {
            listener.onClick(item.title);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class SuggestionViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle;
            TextView tvSecond;

            SuggestionViewHolder(View v) {
                super(v);
                tvTitle = v.findViewById(R.id.a0e);
                tvSecond = v.findViewById(R.id.a0f);
            }
        }
    }

    private String formatSize(long d) {
        // 1024^3 still fits in an int. 1536 gives "1.5KB".
        if (d >= 1024 * 1024 * 1024)
            return String.format("%.1fGB", d / 1024.0 / 1024 / 1024);
        if (d >= 1024 * 1024)
            return String.format("%.1fMB", d / 1024.0 / 1024);
        if (d >= 1024)
            return String.format("%.1fKB", d / 1024.0);
        return d + "B";
    }

    private String formatDuration(long ms) {
        // Sub-second parts are dropped. 3725000 ms gives "1h2m".
        long s = ms / 1000;
        if (s >= 3600)
            return String.format("%dh%dm", s / 3600, (s % 3600) / 60);
        if (s >= 60)
            return String.format("%dm%ds", s / 60, s % 60);
        return s + "s";
    }

    private void buildIndexAsync() {
        cancelled = false;
        executeTask(this::buildTitleIndex);
    }

    // Builds a word -> list position index over the media titles.
    private void buildTitleIndex() {
        try {
            Map<String, Set<Integer>> newIndex = new HashMap<>();
            // Positions refer to this list as it was while the index was built. searchMedia
            // bounds-checks them against the current list.
            List<POMediaVO> videos = mediaList;
            for (int i = 0; i < videos.size(); i++) {
                POMediaVO video = videos.get(i);
                if (video.title != null) {
                    // Any run of characters other than ASCII letters, digits or CJK ideographs
                    // splits words. For example, "My Trip_2020.mp4" gives my, trip, 2020 and mp4.
                    // A leading separator yields an empty first element, which the check below
                    // skips.
                    String[] words = video.title.toLowerCase().split("[^a-z0-9\u4e00-\u9fff]+");
                    for (String word : words) {
                        if (!word.isEmpty()) {
                            Set<Integer> positions = newIndex.get(word);
                            if (positions == null) {
                                positions = new HashSet<>();
                                newIndex.put(word, positions);
                            }
                            positions.add(i);
                        }
                    }
                }
            }
            // The index is built in a separate map and the field is swapped only once it is
            // complete, so readers never see a half-built index.
            selectedPositions = newIndex;
            cancelled = true;
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    // Narrows the media list using the title index; falls back to the full list
    // when the index cannot help or the result is not selective enough.
    private List<POMediaVO> searchMedia(FilterCriteria criteria) {
        // Without a finished index or any keywords, the full list is returned and left for the
        // caller to narrow.
        if (!cancelled || criteria.keywords.isEmpty()) {
            return mediaList;
        }
        Set<Integer> result = null;
        for (String keyword : criteria.keywords) {
            // The index only holds plain words, so patterns with | or * cannot be resolved here.
            if (keyword.contains("|") || keyword.contains("*")) {
                return mediaList;
            }

            String kLower = keyword.toLowerCase();
            Set<Integer> matches = new HashSet<>();
            for (Map.Entry<String, Set<Integer>> entry : selectedPositions.entrySet()) {
                // This is a substring match on indexed words, so "rip" also selects titles
                // containing "trip".
                if (entry.getKey().startsWith(kLower) || entry.getKey().contains(kLower)) {
                    matches.addAll(entry.getValue());
                }
            }

            if (result == null) {
                result = matches;
            } else {
                // Each keyword narrows the set, so every keyword must match (AND). The first
                // keyword's set is reused and modified in place.
                result.retainAll(matches);
            }
            if (result.isEmpty()) break;
        }

        // No match falls back to the full list instead of an empty result.
        if (result == null || result.isEmpty()) {
            return mediaList;
        }
        List<POMediaVO> filtered = new ArrayList<>();
        // Iteration follows HashSet order, so the filtered list is not guaranteed to keep the
        // original list order.
        for (int pos : result) {
            if (pos >= 0 && pos < mediaList.size()) {
                filtered.add(mediaList.get(pos));
            }
        }
        // If the index keeps more than 80% of the list, the full list is used. For example, with
        // 100 items, 81 hits returns all 100.
        if (filtered.size() > mediaList.size() * 0.8) {
            return mediaList;
        }
        return filtered;
    }

    // The empty state shows only when the list is empty, no scan is running and loading has
    // finished.
    private boolean isEmptyState() {
        if (!mediaList.isEmpty()) return false;
        if (ScanManager.isScanning()) return false;
        if (!ScanManager.isLoaded()) return false;
        return true;
    }

    private void refreshParentTab() {
        Fragment parent = getParentFragment();
        if (parent instanceof VideoSegTabFragment) {
            ((VideoSegTabFragment) parent).updateTabBadges();
        }
    }

    private void setParentQuery(String query) {
        Fragment parent = getParentFragment();
        if (parent instanceof VideoSegTabFragment) {
            ((VideoSegTabFragment) parent).showDirectory(query);
        }
    }

    @Override
    public void requestRefresh() {
        // Skipped until the sort controller exists and the fragment is attached.
        if (actionHelper != null && isAdded()) {
            onSearchClick();
        }
    }
}
