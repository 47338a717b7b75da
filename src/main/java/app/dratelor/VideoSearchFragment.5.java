package app.dratelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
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

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint({"SimpleDateFormat", "DefaultLocale", "CutPasteId"})
public class VideoSearchFragment extends BaseFragmentV4 implements SmService.ScanListener, VideoSegTabFragment.RefreshableChild, BottomSheetMenu.BottomSheetMenuListener, ThemeManager.ThemeChangeListener, PlaylistTouchCallback.ModeChangeListener, VideoListAdapter.LoadListener {
    private static final String TAG;

    private RecyclerView recyclerView;
    private TextView countText;
    private ImageView clearIcon;
    private EditText searchInput;
    private List<POMediaVO> mediaList = new ArrayList<>();
    private String currentKeyword = "";

    private Activity activity;
    private View containerView;
    private TextView emptyHint;

    // 过滤栏
    private View filterPanel;
    private ViewGroup filterContainer;
    private View actionBar;
    private SuggestionAdapter suggestionAdapter;
    Toast toast;

    // 当前过滤条件
    private String durationFilter = null;
    private String sizeFilter = null;
    private String resolutionFilter = null;
    private String timeFilter = null;

    // 每个过滤按钮的引用，用于重置样式
    private Map<String, List<TextView>> filterViews = new HashMap<>();

    // 过滤条件数据结构
    static class FilterCriteria {
        String keyword = "";
        Long minSize = null;
        Long maxSize = null;
        String resolution = null;
        String sortOrder = null;
        Long minDuration = null;
        Long maxDuration = null;
        java.util.List<String> keywords = new java.util.ArrayList<>();
        java.util.List<String> excludeKeywords = new java.util.ArrayList<>();
        java.util.List<String> matchedNames = new java.util.ArrayList<>();

        String mimeType = null;
        String artist    = null;

        /**
         * Only the enclosing fragment can create instances.
         */
        private FilterCriteria() {}
    }

    // 联想词条目：标题 + 详细信息行
    static class SuggestionItem {
        final String title;
        final String detail;

        SuggestionItem(String title, String detail) {
            this.title = title;
            this.detail = detail;
        }
    }

    // Handler for delayed search
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingSearch;


    // Each row is {display text, filter value}. A null value marks the "unlimited" option.
    static class FilterOption {
        final String key;       // 分类标签显示文本
        final String value;     // 过滤键 "duration" / "size" / ...
        final String[][] rows;  // [显示文本, 实际值] 的二维数组

        FilterOption(String key, String value, String[][] rows) {
            this.key = key;
            this.value = value;
            this.rows = rows;
        }
    }

    private void addFilterGroup(FilterOption group) {
        // 整体横向容器：标签 + 按钮行
        LinearLayout groupLayout = new LinearLayout(activity);
        groupLayout.setOrientation(LinearLayout.HORIZONTAL);
        groupLayout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        groupParams.bottomMargin = dpToPx(2);
        groupLayout.setLayoutParams(groupParams);

        // 左侧分类标签
        TextView label = new TextView(activity);
        label.setText(group.key);
        label.setTextSize(11);
        label.setTextColor(0xFF999999);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                dpToPx(42), LinearLayout.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(labelParams);
        groupLayout.addView(label);

        // 右侧横向滚动按钮组
        HorizontalScrollView scrollView = new HorizontalScrollView(activity);
        scrollView.setHorizontalScrollBarEnabled(false);
        LinearLayout buttonLayout = new LinearLayout(activity);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayout.setLayoutParams(buttonLayoutParams);

        List<TextView> btns = new ArrayList<>();
        for (String[] row : group.rows) {
            String displayName = row[0];
            String filterValue = row[1];

            TextView btn = new TextView(activity);
            btn.setText(displayName);
            btn.setTextSize(12);
            btn.setTextColor(0xFF666666);
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(dpToPx(12), dpToPx(5), dpToPx(12), dpToPx(5));
            btn.setBackground(getResources().getDrawable(R.drawable.bs));
            btn.setClickable(true);
            btn.setFocusable(true);
            // The tag is {filter key, value}. A null value is stored as "", so an empty string
            // always means "unlimited" and cannot be used as a real filter value.
            btn.setTag(new String[]{group.value, filterValue != null ? filterValue : ""});
            btn.setOnClickListener(this::onFilterOptionClick);

            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(28));
            btnParams.setMarginEnd(dpToPx(6));
            buttonLayout.addView(btn, btnParams);
            btns.add(btn);
        }
        // Buttons are keyed by group.value. Adding the same group again replaces the list, and the
        // earlier buttons are no longer restyled.
        filterViews.put(group.value, btns);

        scrollView.addView(buttonLayout);
        // Zero width with weight 1 lets the scroll view take the rest of the row after the label.
        groupLayout.addView(scrollView, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        filterContainer.addView(groupLayout);
    }

    private void onFilterOptionClick(View v) {
        String[] tag = (String[]) v.getTag();
        String filterKey = tag[0];
        // An empty tag value is turned back into null, meaning "unlimited".
        String filterValue = tag[1].isEmpty() ? null : tag[1];
        applyFilter(filterKey, filterValue);
    }

    private void applyFilter(String key, String value) {
        String currentValue = getFilterValue(key);
        // A null value clears the filter, and tapping the selected option again also clears it, so
        // every option toggles.
        if (value == null) {
            // "不限" 选项 —— 清除筛选
            setFilterValue(key, null);
        } else if (value.equals(currentValue)) {
            // 再次点击同一选项 —— 取消选择
            setFilterValue(key, null);
        } else {
            setFilterValue(key, value);
        }
        refreshFilterButtons();

        // 使用当前输入框中的文本
        final String kw = searchInput != null ? searchInput.getText().toString().trim() : currentKeyword;
        // Any earlier pending search is cancelled, so rapid taps within 100 ms lead to a single
        // search.
        if (pendingSearch != null) mainHandler.removeCallbacks(pendingSearch);
        pendingSearch = () -> doSearch(kw);
        mainHandler.postDelayed(pendingSearch, 100);
    }

    private void doSearch(String keyword) {
        onKeywordChanged(keyword);
    }

    // Keys must match the FilterOption.value strings. An unknown key reads as null.
    private String getFilterValue(String key) {
        switch (key) {
            case "duration": return durationFilter;
            case "size": return sizeFilter;
            case "resolution": return resolutionFilter;
            case "time": return timeFilter;
            default: return null;
        }
    }

    // An unknown key is ignored, and no state changes.
    private void setFilterValue(String key, String value) {
        switch (key) {
            case "duration": durationFilter = value; break;
            case "size": sizeFilter = value; break;
            case "resolution": resolutionFilter = value; break;
            case "time": timeFilter = value; break;
        }
    }

    private void refreshFilterButtons() {
        for (Map.Entry<String, List<TextView>> entry : filterViews.entrySet()) {
            String filterName = entry.getKey();
            String currentValue = getFilterValue(filterName);
            for (TextView btn : entry.getValue()) {
                String[] tag = (String[]) btn.getTag();
                String btnValue = tag[1].isEmpty() ? null : tag[1];
                // A button is selected only when its non-null value equals the current value. The
                // "unlimited" button never takes the selected style.
                boolean isSelected = (btnValue != null && btnValue.equals(currentValue));
                boolean isUnlimited = (btnValue == null);

                if (isSelected) {
                    btn.setTextColor(0xFFFFFFFF);
                    btn.setBackground(getResources().getDrawable(R.drawable.bt));
                } else if (isUnlimited && currentValue == null) {
                    btn.setTextColor(0xFF666666);
                    btn.setBackground(getResources().getDrawable(R.drawable.bs));
                } else {
                    btn.setTextColor(0xFF666666);
                    btn.setBackground(getResources().getDrawable(R.drawable.bs));
                }
            }
        }
    }

    // These keys carry a "quick_" prefix, unlike the group keys. This only resets state and button
    // styles; no search is scheduled.
    private void clearFilter(String which) {
        switch (which) {
            case "quick_duration": durationFilter = null; break;
            case "quick_size": sizeFilter = null; break;
            case "quick_resolution": resolutionFilter = null; break;
            case "quick_time": timeFilter = null; break;
        }
        refreshFilterButtons();
    }

    // This resets all four filters and their styles, but it does not start a new search.
    private void clearAllFilters() {
        durationFilter = null;
        sizeFilter = null;
        resolutionFilter = null;
        timeFilter = null;
        refreshFilterButtons();
    }

    private void clearResultSummary() {
        if (actionBar == null || suggestionAdapter == null || mediaList == null) return;

        String input = searchInput.getText().toString().trim();
        if (input.isEmpty() || input.length() < 1) {
            actionBar.setVisibility(View.GONE);
            return;
        }

        String keyword = formatLabel(input).trim();
        if (keyword.isEmpty() || keyword.length() < 1) {
            actionBar.setVisibility(View.GONE);
            return;
        }

        // 收集匹配的候选，按精确度分组
        List<SuggestionItem> candidates = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        String lowerKeyword = keyword.toLowerCase();

        // 分批：0=精确匹配, 1=前缀匹配, 2=包含匹配, 3=拼音匹配
        List<List<POMediaVO>> groups = new ArrayList<>();
        for (int g = 0; g < 4; g++) groups.add(new ArrayList<POMediaVO>());

        for (POMediaVO vo : mediaList) {
            String title = vo.title;
            if (title == null) continue;
            // The extension is cut only when the dot is not the first character, so a name like
            // ".hidden" keeps its full text.
            int dot = title.lastIndexOf('.');
            if (dot > 0) title = title.substring(0, dot);
            // Deduplication uses the lower-cased title without its extension, so files that differ
            // only in case or extension appear once, and the first one in mediaList order wins.
            if (seen.contains(title.toLowerCase())) continue;
            String lowerTitle = title.toLowerCase();

            if (lowerTitle.equals(lowerKeyword)) {
                groups.get(0).add(vo); seen.add(title.toLowerCase());
            } else if (lowerTitle.startsWith(lowerKeyword)) {
                groups.get(1).add(vo); seen.add(title.toLowerCase());
            } else if (lowerTitle.contains(lowerKeyword)) {
                groups.get(2).add(vo); seen.add(title.toLowerCase());
            } else if (containsWord(title, lowerKeyword)) {
                groups.get(3).add(vo); seen.add(title.toLowerCase());
            }
        }

        // 按优先级排列，总共最多取 8 条
        final int MAX_RESULTS = 8;
        // Groups are drained in priority order, so exact matches always come before prefix,
        // substring and initials matches.
        for (int g : new int[]{0, 1, 2, 3}) {
            for (POMediaVO vo : groups.get(g)) {
                // This only leaves the inner loop; the check after it stops the outer loop once
                // eight items are collected.
                if (candidates.size() >= MAX_RESULTS) break;
                String title = vo.title;
                int dot = title.lastIndexOf('.');
                if (dot > 0) title = title.substring(0, dot);

                // 构建详细信息行：大小 · 分辨率 · 时长 · 文件夹
                StringBuilder detail = new StringBuilder();
                if (vo.file_size > 0) {
                    detail.append(MediaUtils.formatFileSize(vo.file_size));
                }
                if (vo.width > 0 && vo.height > 0) {
                    String res;
                    // Only the height decides the label. For example 1920x1080 gives "1080P" and a
                    // height of 480 gives "480P".
                    if (vo.height >= 2160) res = "4K";
                    else if (vo.height >= 1080) res = "1080P";
                    else if (vo.height >= 720) res = "720P";
                    else res = vo.height + "P";
                    if (detail.length() > 0) detail.append(" · ");
                    detail.append(res);
                }
                if (vo.duration > 0) {
                    if (detail.length() > 0) detail.append(" · ");
                    // The duration is split as seconds. For example 3725 gives "1:02:05" and 125
                    // gives "2:05"; the hour part is shown only when it is non-zero.
                    long h = vo.duration / 3600;
                    long m = (vo.duration % 3600) / 60;
                    long sec = vo.duration % 60;
                    if (h > 0) detail.append(String.format("%d:%02d:%02d", h, m, sec));
                    else detail.append(String.format("%d:%02d", m, sec));
                }
                // 文件夹名
                if (vo.path != null) {
                    // Only the name of the parent folder is shown. A path with no parent adds
                    // nothing.
                    String folder = new File(vo.path).getParent();
                    if (folder != null) {
                        String folderName = new File(folder).getName();
                        if (detail.length() > 0) detail.append(" · ");
                        detail.append(folderName);
                    }
                }
                candidates.add(new SuggestionItem(title, detail.toString()));
            }
            if (candidates.size() >= MAX_RESULTS) break;
        }

        // With no candidates the bar is hidden, not shown empty.
        if (candidates.isEmpty()) {
            actionBar.setVisibility(View.GONE);
        } else {
            suggestionAdapter.setHighlight(keyword);
            suggestionAdapter.setItems(candidates);
            actionBar.setVisibility(View.VISIBLE);
        }
    }

    private boolean containsWord(String title, String kw) {
        if (kw.length() < 1) return false;
        // 首字母匹配
        StringBuilder initials = new StringBuilder();
        for (char c : title.toCharArray()) {
            // Characters in this CJK block add one initial each; other letters are added whole in
            // lower case. Digits, spaces and punctuation add nothing, so a keyword containing them
            // never matches here. For example "Hello World" becomes "helloworld".
            if (c >= 0x4E00 && c <= 0x9FFF) {
                String pinyin = getPinyinInitial(c);
                if (pinyin != null) initials.append(pinyin.toLowerCase());
            } else if (Character.isLetter(c)) {
                initials.append(Character.toLowerCase(c));
            }
        }
        return initials.toString().contains(kw.toLowerCase());
    }

    private static String getPinyinInitial(char c) {
        try {
            byte[] bytes = String.valueOf(c).getBytes("GB2312");
            // A character that encodes to fewer than two bytes has no double-byte code, so it gets
            // no initial.
            if (bytes.length < 2) return null;
            // The two GB2312 bytes are read unsigned and joined high byte first; for example bytes
            // 0xB0 and 0xA1 give 176 * 256 + 161 = 45217. A code outside every range below yields
            // null, and no range returns I, U or V.
            int code = (bytes[0] & 0xFF) * 256 + (bytes[1] & 0xFF);
            if (code >= 45217 && code <= 45252) return "A";
            if (code >= 45253 && code <= 45760) return "B";
            if (code >= 45761 && code <= 46317) return "C";
            if (code >= 46318 && code <= 46825) return "D";
            if (code >= 46826 && code <= 47009) return "E";
            if (code >= 47010 && code <= 47296) return "F";
            if (code >= 47297 && code <= 47613) return "G";
            if (code >= 47614 && code <= 48118) return "H";
            if (code >= 48119 && code <= 49061) return "J";
            if (code >= 49062 && code <= 49323) return "K";
            if (code >= 49324 && code <= 49895) return "L";
            if (code >= 49896 && code <= 50370) return "M";
            if (code >= 50371 && code <= 50613) return "N";
            if (code >= 50614 && code <= 50621) return "O";
            if (code >= 50622 && code <= 50905) return "P";
            if (code >= 50906 && code <= 51386) return "Q";
            if (code >= 51387 && code <= 51445) return "R";
            if (code >= 51446 && code <= 52217) return "S";
            if (code >= 52218 && code <= 52697) return "T";
            if (code >= 52698 && code <= 52979) return "W";
            if (code >= 52980 && code <= 53688) return "X";
            if (code >= 53689 && code <= 54480) return "Y";
            if (code >= 54481 && code <= 55289) return "Z";
            return null;
        } catch (UnsupportedEncodingException e) { return null; }
    }

}
