package app.dratelor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.android.video.local.SmService;
import com.android.video.local.VideoSegTabFragment;
import com.krossovochkin.bottomsheetmenu.BottomSheetMenu;
import com.nil.sdk.ui.BaseFragmentV4;
import com.daltero.dratelor.fragment.ThemeManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({"SimpleDateFormat", "DefaultLocale", "CutPasteId"})
public class VideoSearchFragment extends BaseFragmentV4
        implements SmService.ScanListener, VideoSegTabFragment.RefreshableChild,
        BottomSheetMenu.BottomSheetMenuListener, ThemeManager.ThemeChangeListener,
        PlaylistTouchCallback.ModeChangeListener, VideoListAdapter.MediaClickListener {

    Toast toast;

    private View rootView;

    // ── Filter helpers ──

    /** 搜索栏过滤条件 */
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

        /**
         * Private, so only the enclosing fragment can create criteria. Null fields mean the filter
         * is not set, and the lists start empty.
         */
        private FilterCriteria() {}
    }

    static class FilterOption {
        final String key;
        final String value;
        final String[][] rows;
        FilterOption(String key, String value, String[][] rows) {
            this.key = key;
            this.value = value;
            this.rows = rows;
        }
    }

    // ── History list adapter (simple list + expand) ──
    static class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_EXPAND = 2;

        private List<SearchHistoryManager.HistoryEntry> results;
        private List<Object> items; // String headers + HistoryEntry items
        private boolean expanded = false;
        private final OnItemClickListener itemClickListener;
        private final OnDeleteListener deleteListener;
        private OnExpandListener expandListener;

        HistoryAdapter(List<SearchHistoryManager.HistoryEntry> results,
                       OnItemClickListener itemClickListener,
                       OnDeleteListener deleteListener,
                       OnExpandListener expandListener) {
            // A null list is replaced with an empty one so buildItems and the expand count never
            // see null.
            this.results = results != null ? results : new ArrayList<>();
            this.items = new ArrayList<>();
            this.itemClickListener = itemClickListener;
            this.deleteListener = deleteListener;
            this.expandListener = expandListener;
            buildItems();
        }

        void setResults(List<SearchHistoryManager.HistoryEntry> results) {
            this.results = results != null ? results : new ArrayList<>();
            buildItems();
            notifyDataSetChanged();
        }

        private void buildItems() {
            items.clear();
            long now = System.currentTimeMillis();
            String currentGroup = null;
            int count = 0;
            for (SearchHistoryManager.HistoryEntry entry : results) {
                // Collapsed mode shows only the first 3 entries; headers count toward the rows but
                // not toward this limit.
                if (!expanded && count >= 3) break;
                String group = dateGroupLabel(entry.timestamp, now);
                // A header is emitted whenever the label differs from the previous entry's, so
                // entries whose labels interleave produce repeated headers.
                if (!group.equals(currentGroup)) {
                    items.add(group);
                    currentGroup = group;
                }
                items.add(entry);
                count++;
            }
            // The "EXPAND" sentinel row is added only while collapsed, so once expanded no row is
            // shown to collapse the list again.
            if (!expanded && results.size() > 3) {
                items.add("EXPAND");
            }
        }

        void toggleExpanded() {
            expanded = !expanded;
            buildItems();
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            Object item = items.get(position);
            // Headers and the expand sentinel are both Strings; a date label equal to "EXPAND"
            // would be taken for the sentinel, which the labels from dateGroupLabel never are.
            if (item instanceof String)
                return "EXPAND".equals(item) ? TYPE_EXPAND : TYPE_HEADER;
            return TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                TextView header = new TextView(parent.getContext());
                header.setTextSize(11);
                header.setTextColor(0xFF999999);
                header.setPadding(dpToPx(parent.getContext(), 14), dpToPx(parent.getContext(), 8),
                        dpToPx(parent.getContext(), 14), dpToPx(parent.getContext(), 2));
                return new RecyclerView.ViewHolder(header) {};
            }
            if (viewType == TYPE_EXPAND) {
                TextView expand = new TextView(parent.getContext());
                expand.setTextSize(13);
                expand.setTextColor(0xFF4A90D9);
                expand.setPadding(dpToPx(parent.getContext(), 14), dpToPx(parent.getContext(), 10),
                        dpToPx(parent.getContext(), 14), dpToPx(parent.getContext(), 10));
                expand.setGravity(Gravity.CENTER);
                // This row exists only when results.size() > 3, so the count is always at least 1;
                // for example, 5 entries show "(2)".
                expand.setText("展开更多 (" + (results.size() - 3) + ")");
                return new RecyclerView.ViewHolder(expand) {};
            }

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cs, parent, false);
            return new HistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == TYPE_HEADER) {
                ((TextView) holder.itemView).setText((String) items.get(position));
                return;
            }
            if (getItemViewType(position) == TYPE_EXPAND) {
                TextView tv = (TextView) holder.itemView;
                tv.setText("展开更多 (" + (results.size() - 3) + ")");
                // Listeners are reattached on every bind because recycled holders may carry a
                // previous row's listener.
                tv.setOnClickListener(this::onExpandClick);
                return;
            }

            HistoryViewHolder vh = (HistoryViewHolder) holder;
            SearchHistoryManager.HistoryEntry entry = (SearchHistoryManager.HistoryEntry) items.get(position);

            String text = entry.keyword;
            if (hasFilterSyntax(text)) {
                SpannableString ss = new SpannableString(text);
                highlightFilters(ss, text);
                vh.titleText.setText(ss);
            } else {
                vh.titleText.setText(text);
            }
            // A negative flag hides the result count; 0 still shows "0个结果".
            if (entry.flag >= 0) {
                vh.countText.setText(entry.flag + "个结果");
                vh.countText.setVisibility(View.VISIBLE);
            } else {
                vh.countText.setVisibility(View.GONE);
            }
            if (entry.timestamp > 0) {
                vh.timeText.setText(formatTimeAgo(entry.timestamp));
                vh.timeText.setVisibility(View.VISIBLE);
            } else {
                vh.timeText.setVisibility(View.GONE);
            }

            vh.itemView.setOnClickListener(v -> onItemClick(entry, v));
            vh.deleteButton.setOnClickListener(v -> onDeleteClick(entry, v));
        }

        private void onExpandClick(View v) {
            if (expandListener != null) expandListener.onExpand();
        }

        private void onItemClick(SearchHistoryManager.HistoryEntry entry, View v) {
            itemClickListener.onClick(entry);
        }

        private void onDeleteClick(SearchHistoryManager.HistoryEntry entry, View v) {
            deleteListener.onDelete(entry);
        }

        /**
         * Any hyphen, including one inside a plain word, counts as filter syntax. "|" and "*" also
         * switch to a SpannableString, but highlightFilters colours neither of them.
         */
        private boolean hasFilterSyntax(String text) {
            return text != null && (text.contains("mime:") || text.contains("dir:")
                    || text.contains(">") || text.contains("-") || text.contains("re:")
                    || text.contains("|") || text.contains("*"));
        }

        private void highlightFilters(SpannableString ss, String text) {
            // The "-\S*" branch matches mid-word too: in "a-b", the "-b" part is coloured.
            Pattern p = Pattern.compile("(mime:\\S*|dir:\\S*|re:\\S*|>\\S*|-\\S*)");
            Matcher m = p.matcher(text);
            while (m.find()) {
                ss.setSpan(new ForegroundColorSpan(0xFF4A90D9), m.start(), m.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        interface OnItemClickListener {
            void onClick(SearchHistoryManager.HistoryEntry entry);
        }

        interface OnDeleteListener {
            void onDelete(SearchHistoryManager.HistoryEntry entry);
        }

        interface OnExpandListener {
            void onExpand();
        }

        static class HistoryViewHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            TextView countText;
            TextView timeText;
            ImageView deleteButton;

            HistoryViewHolder(View v) {
                super(v);
                titleText = v.findViewById(R.id.zy);
                countText = v.findViewById(R.id.a08);
                timeText = v.findViewById(R.id.a0g);
                deleteButton = v.findViewById(R.id.lz);
            }
        }

        private String formatTimeAgo(long timestamp) {
            // A timestamp in the future gives a negative diff and falls into "刚刚". Values are
            // floored at each step: 90 minutes shows as "1小时前".
            long diff = System.currentTimeMillis() - timestamp;
            long min = diff / 60000;
            if (min < 1) return "刚刚";
            if (min < 60) return min + "分钟前";
            long hour = min / 60;
            if (hour < 24) return hour + "小时前";
            long day = hour / 24;
            if (day < 30) return day + "天前";
            // From 30 days onward only month and day are shown, so dates from different years look
            // the same.
            return new SimpleDateFormat("MM-dd", Locale.getDefault()).format(timestamp);
        }

        private static int dpToPx(Context c, int dp) {
            // The result is truncated, not rounded; 14 dp at density 1.5 gives 21 px.
            return (int) (dp * c.getResources().getDisplayMetrics().density);
        }

        private String dateGroupLabel(long timestamp, long now) {
            // A missing (zero or negative) timestamp is grouped under the oldest label.
            if (timestamp <= 0) return "更早";
            long diff = now - timestamp;
            // Buckets are rolling windows measured back from now, not calendar days: an entry 23
            // hours old is still "今天" even if it was made yesterday.
            if (diff < 24L * 3600 * 1000) return "今天";
            if (diff < 7L * 24 * 3600 * 1000) return "最近7天";
            return "更早";
        }
    }

}
