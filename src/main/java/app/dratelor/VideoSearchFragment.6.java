package app.dratelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.android.video.local.POMediaVO;
import com.android.video.local.SmService;
import com.android.video.local.VideoSegTabFragment;
import com.android.video.local.widget.FlowLayout;
import com.krossovochkin.bottomsheetmenu.BottomSheetMenu;
import com.nil.sdk.ui.BaseFragmentV4;
import com.daltero.dratelor.fragment.ThemeManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

@SuppressLint({"SimpleDateFormat", "DefaultLocale", "CutPasteId"})
public class VideoSearchFragment extends BaseFragmentV4 implements
        SmService.ScanListener, VideoSegTabFragment.RefreshableChild, BottomSheetMenu.BottomSheetMenuListener , ThemeManager.ThemeAware ,
        PlaylistTouchCallback.ModeChangeListener , VideoListAdapter.MediaClickListener {
    private static final String TAG = VideoSearchFragment.class.getSimpleName();
    private String durationFilter = null;
    private String sizeFilter = null;
    private String resolutionFilter = null;;

    private VideoListAdapter adapter;
    private View contentView;
    private EmptyStateView adapter2;

    private Activity activity;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TextView countText ;
    private View footerView;
    private EditText searchInput;
    Toast toast ;
    private View bottomBar;
    private ImageView filterIcon;

    private String timeFilter= null;

    private TextView emptyHint;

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

    // keyword starts as "" and the lists start empty, so readers need no null checks on them.
    static class FilterCriteria {

        // ===== 基础关键词 =====
        String keyword = "";

        // ===== 大小约束（bytes）=====
        Long minSize = null;
        Long maxSize = null;

        // ===== 分辨率 =====
        String resolution = null;

        // ===== 排序 =====
        String sortOrder = null;

        // ===== 时长约束（毫秒）=====
        Long minDuration = null;
        Long maxDuration = null;

        // ===== 扩展能力 =====

        // 关键词列表
        List<String> keywords = new ArrayList<>();

        // 排除关键词
        List<String> excludeKeywords = new ArrayList<>();

        // 文件名匹配
        List<String> matchedNames = new ArrayList<>();

        // 类型过滤（mime:）
        String mimeType = null;

        // 正则表达式（re:xxx）
        String artist = null;
    }

    private void parseRegexFilter(String input, FilterCriteria criteria) {
        // The lazy group stops at the first whitespace, so the captured pattern cannot contain
        // spaces. Only the first "re:" is taken, and it must start at a word boundary.
        Matcher matcher = Pattern.compile("\\bre:(.+?)(?=\\s|$)").matcher(input);
        if (matcher.find()) {
            criteria.artist = matcher.group(1);
            // 不从输入中移除
        }
    }

    private boolean matchesRegex(POMediaVO item, String pattern) {
        // An invalid pattern yields false rather than throwing. find() means a partial match
        // anywhere in title, path or formatted size is enough.
        try {
            Pattern regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            // 同时搜索标题、路径和大小
            String searchable = (item.title + " " + item.path + " " +
                    MediaUtils.formatSize(item.file_size)).toLowerCase();
            return regex.matcher(searchable).find();
        } catch (PatternSyntaxException e) {
            return false;
        }
    }



    /**
     * 提取日期（YYYY-MM-DD、YYYY-MM 或 MM-DD）
     */
    private String extractDate(String input, boolean isStart) {
        // 匹配 YYYY-MM-DD
        Pattern datePattern = Pattern.compile("\\b(\\d{4})-(\\d{1,2})-(\\d{1,2})\\b");
        Matcher matcher = datePattern.matcher(input);
        if (matcher.find()) {
            return matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3);
        }

        // 匹配 YYYY-MM
        Pattern monthPattern = Pattern.compile("\\b(\\d{4})-(\\d{1,2})\\b");
        matcher = monthPattern.matcher(input);
        if (matcher.find()) {
            return matcher.group(1) + "-" + matcher.group(2);
        }

        // 匹配 MM-DD
        Pattern sharedDatePattern = Pattern.compile("\\b(\\d{1,2})-(\\d{1,2})\\b");
        matcher = sharedDatePattern.matcher(input);
        if (matcher.find()) {
            int month = Integer.parseInt(matcher.group(1));
            int day = Integer.parseInt(matcher.group(2));
            // 验证日期合法性
            if (month >= 1 && month <= 12 && day >= 1 && day <= 31) {
                return matcher.group(1) + "-" + matcher.group(2);
            }
        }

        return null;
    }

    // ========== 相关度评分 ==========

    private static int scoreMatch(POMediaVO item, FilterCriteria filter) {
        int score = 0;

        // Keywords with '|' or '*' are skipped here. Within one keyword the else-if chain scores
        // only the best title tier. Whenever title is non-null the pinyin branch is reached, so
        // path scoring applies only to items without a title.
        for (String kw : filter.keywords) {
            if (kw.contains("|") || kw.contains("*")) continue;

            String lowerKw = kw.toLowerCase();

            // 完全匹配得分最高
            if (item.title != null && item.title.toLowerCase().equals(lowerKw)) {
                score += 100;
            }
            // 标题以关键词开头
            else if (item.title != null && item.title.toLowerCase().startsWith(lowerKw)) {
                score += 50;
            }
            // 标题包含关键词
            else if (item.title != null && item.title.toLowerCase().contains(lowerKw)) {
                score += 30;
            }
            // 拼音匹配得更低分
            else if (item.title != null) {
                String pinyin = normalizeText(item.title);
                if (pinyin.toLowerCase().contains(lowerKw)) {
                    score += 20;
                }
            }
            // 路径匹配得更低分
            else if (item.path != null && item.path.toLowerCase().contains(lowerKw)) {
                score += 10;
            }

            // 扩展名匹配
            String ext = getExtension(item.path);
            if (ext != null && ext.equalsIgnoreCase(lowerKw)) {
                score += 5;
            }
        }

        return score;
    }
    // Returns null when there is no dot or the dot is last: "a.mp4" gives "mp4", "a." gives null.
    private static String getExtension(String path) {
        if (path == null) return null;
        int dot = path.lastIndexOf('.');
        return (dot >= 0 && dot < path.length() - 1) ? path.substring(dot + 1) : null;
    }


    // ========== 空结果提示 ==========

    private void showNoResultHint(String query, FilterCriteria filter) {
        StringBuilder hint = new StringBuilder();

        // An empty query counts as "no results for these filters" only when a quick filter is set;
        // otherwise the query is quoted even if empty.
        if (TextUtils.isEmpty(query) && hasActiveFilter()) {
            hint.append("当前筛选条件下无结果");
        } else
            hint.append(String.format("搜索“%s”无结果", query));

        // 生成智能建议
        List<String> suggestions = new ArrayList<>();

        // 如果使用了快捷筛选
        if (hasActiveFilter()) {
            suggestions.add("尝试调整或清除快捷筛选条件");
        }

        // 如果设置了过滤条件
        if (filter.minSize != null) {
            suggestions.add("尝试减小文件大小范围");
        }
        if (filter.minDuration != null) {
            suggestions.add("尝试缩短时长范围");
        }


        if (!filter.keywords.isEmpty()) {
            String kw = filter.keywords.get(0);
            if (kw.length() >= 2) {
                suggestions.add("尝试缩短关键词如 “" + kw.substring(0, kw.length()-1) + "”");
            }
            suggestions.add("尝试拼音首字母搜索");
        }


        if (filter.sortOrder!=null) {
            suggestions.add("尝试只输入年份");
        }

        if (!suggestions.isEmpty()) {
            hint.append("\n建议:");
            for (String s : suggestions) {
                hint.append("\n· ").append(s);
            }
        }

        emptyHint.setText(hint.toString());
    }


    private void showSuggestions(String query, FilterCriteria filter) {
        if (bottomBar == null) return;

        // ===== BottomBar 可见 =====
        if (adapter2 != null && adapter2.getRootView() != null) {
            // The other empty-state view is hidden so only bottomBar shows.
            adapter2.getRootView().setVisibility(View.GONE);
        }
        bottomBar.setVisibility(View.VISIBLE);

        // ===== 标题 =====
        TextView title = bottomBar.findViewById(R.id.zu);
        if (title != null) {
            if (TextUtils.isEmpty(query) && hasActiveFilter()) {
                title.setText("当前筛选条件下无结果");
            } else {
                title.setText("未找到相关视频");
            }
        }

        // ===== FlowLayout 建议容器 =====
        FlowLayout container = bottomBar.findViewById(R.id.jm);
        if (container == null) return;

        // Cleared first so repeated calls don't stack old chips.
        container.removeAllViews();

        // FlowLayout 间距
        container.setSpacing(6, 4);

        // ===== 生成智能建议 =====
        List<String> suggestions = new ArrayList<>();

        if (!filter.keywords.isEmpty()) {
            String kw = filter.keywords.get(0);

            // 缩短关键词
            if (kw.length() >= 2) {
                suggestions.add(kw.substring(0, kw.length() - 1));
            }

            // 关键词“或”写法
            suggestions.add(kw + "|" + kw);
        }

        // 大小上限（如果有）
        if (filter.minSize != null) {
            // Integer division: a minSize of 5,242,880 bytes gives "<5mb", and anything under 1 MB
            // gives "<0mb".
            long megabytes =  filter.minSize/1024/1024;
            suggestions.add("<" + megabytes + "mb");
        }

        // 时长上限（如果有）
        if (filter.minDuration != null) {
            // 90,000 ms gives "<1m"; under a minute gives "<0m".
            long minutes = filter.minDuration / 60000;
            suggestions.add("<" + minutes + "m");
        }

        // 拼音
        if (!filter.keywords.isEmpty()) {
            suggestions.add("拼音:" + filter.keywords.get(0));
        }

        // ===== 绘制 Chip =====
        for (String s : suggestions) {
            TextView chip = new TextView(activity);
            chip.setText(s);
            chip.setTextSize(12);
            chip.setTextColor(0xFF1E88E5);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dpToPx(10), dpToPx(4), dpToPx(10), dpToPx(4));

            chip.setBackground(getResources().getDrawable(R.drawable.bs));

            chip.setClickable(true);
            chip.setFocusable(true);

            chip.setOnClickListener(v -> appendKeyword(s,v));

            // ===== 关键：FlowLayout 用 MarginLayoutParams =====
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    dpToPx(28)
            );

            params.rightMargin = dpToPx(4);
            params.bottomMargin = dpToPx(2);

            container.addView(chip, params);
        }
    }



    private void appendKeyword(String suggestion,View view) {
        String current = searchInput.getText().toString();

        // Adds one space separator only when the text doesn't already end with one, e.g. "cat" +
        // "ca" becomes "cat ca".
        if (current.isEmpty()) {
            current = suggestion;
        } else if (!current.endsWith(" ")) {
            current += " " + suggestion;
        } else {
            current += suggestion;
        }


        searchInput.setText(current);
        // Keeps the cursor at the end after setText, which would otherwise reset it.
        searchInput.setSelection(current.length());
    }


    private void hideEmptyState() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
        if (adapter2 != null && adapter != null) {
            adapter2.updateVisibility(adapter.getItemCount());
        }


    }


    // ========== 高亮搜索语法 ==========

    private void highlightTerms(Editable s) {
        if (s == null || s.length() == 0) return;

        // 移除旧的高亮
        ForegroundColorSpan[] oldSpans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
        for (ForegroundColorSpan span : oldSpans) {
            s.removeSpan(span);
        }

        String input = s.toString();

        // 高亮关键词（蓝色）
        Pattern keywordPattern = Pattern.compile("(re:|dir:|mime:|[><|\\-])");
        Matcher keywordMatcher = keywordPattern.matcher(input);
        while (keywordMatcher.find()) {
            s.setSpan(new ForegroundColorSpan(0xFF1E88E5),
                    keywordMatcher.start(), keywordMatcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // 高亮带单位的数值（绿色）
        Pattern rangePattern = Pattern.compile("(\\d+(?:\\.\\d+)?\\s*(?:mb|gb|kb|m|s))", Pattern.CASE_INSENSITIVE);
        Matcher rangeMatcher = rangePattern.matcher(input);
        while (rangeMatcher.find()) {
            s.setSpan(new ForegroundColorSpan(0xFF43A047),
                    rangeMatcher.start(), rangeMatcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
    // ========== 模糊匹配（编辑距离 + 拼音） ==========

    private boolean fuzzyMatch(POMediaVO item, String pattern) {
        if (item.title == null || pattern.isEmpty()) return false;

        String text = item.title.toLowerCase();
        String p = pattern.toLowerCase();

        // 1. 精确包含不算模糊匹配
        if (text.contains(p)) return false;

        // 2. 编辑距离（容错 1 个字符）
        int tolerance = 1;
        // Windows run from i-1 to i+p.length()+1, so they can be one char shorter or longer than p
        // and an insertion or deletion still counts. For text "hello" and p "helo", the window at
        // i=0 is "hello", at distance 1. If p is more than one char longer than text, the loop
        // never runs.
        for (int i = 0; i <= text.length() - p.length() + 1; i++) {
            String sub = text.substring(Math.max(0, i - 1), Math.min(i + p.length() + 1, text.length()));
            if (compareKeywords(p, sub) <= tolerance) {
                return true;
            }
        }

        // 3. 拼音匹配
        String pinyin = toPinyin(item.title);
        for (int i = 0; i <= pinyin.length() - p.length() + 1; i++) {
            String sub = pinyin.substring(Math.max(0, i - 1), Math.min(i + p.length() + 1, pinyin.length()));
            if (compareKeywords(p, sub) <= tolerance) {
                return true;
            }
        }

        return false;
    }

    // Levenshtein 编辑距离
    private static int compareKeywords(String a, String b) {
        int[] dp = new int[a.length() + 1];
        int[] temp;

        for (int i = 0; i <= a.length(); i++) dp[i] = i;

        for (int j = 1; j <= b.length(); j++) {
            temp = dp;
            dp = new int[a.length() + 1];
            dp[0] = j;

            for (int i = 1; i <= a.length(); i++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                dp[i] = Math.min(Math.min(temp[i] + 1, dp[i - 1] + 1), temp[i - 1] + cost);
            }
        }

        return dp[a.length()];
    }

    // 拼音首字母（小写），失败时返回空串
    private static String toPinyin(String text) {
        try {
            String pinyin = PinyinUtils.getFirstLetters(text);
            return pinyin != null ? pinyin.toLowerCase() : "";
        } catch (Exception e) {
            return "";
        }
    }




    // ========== 结果汇总 ==========

    private void updateSummary(List<POMediaVO> results) {
        // An empty list leaves the hint text unchanged.
        if (results.isEmpty()) return;

        // 统计文件类型
        Map<String, Integer> typeCount = new HashMap<>();
        long totalSize = 0;
        long totalDuration = 0;

        for (POMediaVO item : results) {
            totalSize += item.file_size;
            totalDuration += item.duration;

            String ext = getExtension(item.path);
            if (ext != null) {
                String lowerExt = ext.toLowerCase();
                typeCount.put(lowerExt, typeCount.getOrDefault(lowerExt, 0) + 1);
            }
        }

        // 追加在提示文字后面
        String current = emptyHint.getText().toString();

        // The summary is appended to the text emptyHint already shows, not replacing it.
        StringBuilder summary = new StringBuilder(current);

        // 总大小
        double totalSizeGB = totalSize / 1024.0 / 1024 / 1024;
        summary.append(String.format(" • 总%.1fGB", totalSizeGB));

        // 总时长
        if (totalDuration > 0) {
            // A total of 5400 gives "共1h30m"; under 3600 only minutes are shown.
            long hours = totalDuration / 3600;
            long minutes = (totalDuration % 3600) / 60;
            if (hours > 0) {
                summary.append(String.format(" • 共%dh%dm", hours, minutes));
            } else {
                summary.append(String.format(" • 共%dm", minutes));
            }
        }

        // 文件类型分布
        if (typeCount.size() <= 3) {
            for (Map.Entry<String, Integer> entry : typeCount.entrySet()) {
                summary.append(String.format(" • %s:%d", entry.getKey(), entry.getValue()));
            }
        }

        emptyHint.setText(summary.toString());
    }



    private boolean hasActiveFilter() {
        // True when any of the four quick-filter strings is set; null means that filter is off.
        return durationFilter != null
                || sizeFilter != null
                || resolutionFilter != null
                || timeFilter != null;
    }


}
