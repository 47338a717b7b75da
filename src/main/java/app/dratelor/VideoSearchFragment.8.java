package app.dratelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.video.local.POMediaVO;
import com.android.video.local.SmService;
import com.android.video.local.SortOption;
import com.android.video.local.VideoSegTabFragment;
import com.krossovochkin.bottomsheetmenu.BottomSheetMenu;
import com.nil.sdk.ui.BaseFragmentV4;
import com.daltero.dratelor.fragment.ThemeManager;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({"SimpleDateFormat","DefaultLocale","CutPasteId"})
public class VideoSearchFragment extends BaseFragmentV4
        implements SmService.ScanListener,VideoSegTabFragment.RefreshableChild
        ,BottomSheetMenu.BottomSheetMenuListener
        ,ThemeManager.ThemeAware
        ,PlaylistTouchCallback.ModeChangeListener
        ,VideoListAdapter.MediaClickListener {

    private static final String TAG = VideoSearchFragment.class.getSimpleName();

    Toast toast;

    private int currentPage = 0;
    private int layoutMode = 0;//0线性,1多列网格

    private View containerView;
    private View contentView;
    private EditText searchInput;
    private ImageView clearIcon;
    private Activity activity;
    private ImageView filterIcon;
    private MediaSortController actionHelper;
    private VideoListAdapter adapter;
    private TextView emptyHint;
    private View emptyView;
    private RecyclerView recyclerView;
    private TextView countText;
    private String currentKeyword = "";
    private View footerView;
    private EmptyView adapter2;
    private LinearLayout bottomBar2;
    private View filterPanel;
    private TextView pathText;
    private List<POMediaVO> matchedItems = new ArrayList<>();
    private boolean fuzzyMatch = false;
    private SortOption sortOption = SortOption.getDefault();

    static class FilterCriteria {
        String keyword = "";
        Long minSize = null;
        Long maxSize = null;
        String resolution = null;
        String sortOrder = null;
        Long minDuration = null;
        Long maxDuration = null;
        List<String> keywords = new ArrayList<>();
        List<String> excludeKeywords = new ArrayList<>(); // 排除关键词(-语法)
        List<String> matchedNames = new ArrayList<>();
        String mimeType = null;
        String dateFilter = null;

        /**
         * Private, so instances come only from within VideoSearchFragment.
         */
        private FilterCriteria() {}
    }

    /**
     * 解析大小筛选(>10mb, &lt;50mb, 10mb-100mb)
     */
    private void parseSizeFilter(String keyword, FilterCriteria criteria) {
        // Any parse failure is swallowed; in the range form neither bound is set unless both
        // parse.
        try {
            // 范围格式: 10mb-100mb
            Pattern rangePattern = Pattern.compile(
                    "(\\d+(?:\\.\\d+)?)\\s*(b|kb|mb|gb)\\s*-\\s*(\\d+(?:\\.\\d+)?)\\s*(b|kb|mb|gb)",
                    Pattern.CASE_INSENSITIVE);
            Matcher rangeMatcher = rangePattern.matcher(keyword);
            // The range form is tried first and returns, so "10mb-100mb" never also reaches the
            // single-value pattern; both ends need a unit here.
            if (rangeMatcher.find()) {
                long min = parseSize(rangeMatcher.group(1), rangeMatcher.group(2));
                long max = parseSize(rangeMatcher.group(3), rangeMatcher.group(4));
                criteria.minSize = min;
                criteria.maxSize = max;
                return;
            }

            // 单值格式: >10mb, <50mb
            Pattern singlePattern = Pattern.compile(
                    "([><])(\\d+(?:\\.\\d+)?)\\s*(b|kb|mb|gb)?",
                    Pattern.CASE_INSENSITIVE);
            Matcher singleMatcher = singlePattern.matcher(keyword);
            // Only the first > or < is used, so ">10mb <50mb" sets only minSize; with no unit the
            // number is taken as bytes.
            if (singleMatcher.find()) {
                long size = parseSize(singleMatcher.group(2), singleMatcher.group(3));
                if (">".equals(singleMatcher.group(1))) {
                    criteria.minSize = size;
                } else {
                    criteria.maxSize = size;
                }
            }
        } catch (Exception e) {
            // 解析失败时忽略大小筛选
        }
    }

    // Units are multiples of 1024 and the cast truncates toward zero: "1.5" with "mb" gives
    // 1572864.
    private long parseSize(String value, String unit) {
        double num = Double.parseDouble(value);
        if (unit == null) return (long) num;
        switch (unit.toLowerCase()) {
            case "kb": return (long) (num * 1024);
            case "mb": return (long) (num * 1024 * 1024);
            // Multiplied as a double before the cast, so "2" with "gb" gives 2147483648 without
            // int overflow.
            case "gb": return (long) (num * 1024 * 1024 * 1024);
            default: return (long) num;
        }
    }

    /**
     * 解析目录筛选 (dir:foldername)
     */
    private void parseDirs(String keyword, FilterCriteria criteria) {
        // Every dir: token is collected, lowercased.
        Pattern p = Pattern.compile("dir:(\\S+)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(keyword);
        while (m.find()) {
            criteria.matchedNames.add(m.group(1).toLowerCase());
        }
    }

    /**
     * 解析MIME类型筛选 (mime:video/mp4)
     */
    private void parseMime(String keyword, FilterCriteria criteria) {
        Pattern p = Pattern.compile("mime:(\\S+)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(keyword);
        // Only the first mime: token is used.
        if (m.find()) {
            criteria.mimeType = m.group(1).toLowerCase();
        }
    }

    /**
     * 解析排除关键词 (-keyword)
     */
    private void parseExcludedTerms(String keyword, FilterCriteria criteria) {
        // 支持行首或空格后的 -word
        Matcher m = Pattern.compile("(?:^|\\s)-(\\S+)").matcher(keyword);
        // "foo-bar" adds nothing, because the hyphen has to follow the start or whitespace.
        while (m.find()) {
            String term = m.group(1).toLowerCase();
            if (!TextUtils.isEmpty(term)) {
                criteria.excludeKeywords.add(term);
            }
        }
    }

    /**
     * 移除排除词文本
     */
    private String stripOperators(String keyword) {
        // Uses the same "start or whitespace, then -" rule as parseExcludedTerms, so a hyphen
        // inside a word such as "a-b" is kept.
        return keyword.replaceAll("(?:^|\\s)-\\S+", "").trim(); // 移除排除词
    }

    /**
     * 从关键词中移除所有过滤语法部分
     */
    private String formatLabel(String keyword) {
        // Order matters: the range patterns must run before the single-value ones, and the full
        // date before year-month, or pieces such as "-100mb" or "-15" would be left behind.
        return keyword
                .replaceAll("\\d+(?:\\.\\d+)?\\s*(?:s|min?|m|h)\\s*-\\s*\\d+(?:\\.\\d+)?\\s*(?:s|min?|m|h)", "")
                .replaceAll("[><]\\d+(?:\\.\\d+)?\\s*(?:s|min?|m|h)", "")
                .replaceAll("\\d+(?:\\.\\d+)?\\s*(?:b|kb|mb|gb)\\s*-\\s*\\d+(?:\\.\\d+)?\\s*(?:b|kb|mb|gb)", "")
                .replaceAll("[><]\\d+(?:\\.\\d+)?\\s*(?:b|kb|mb|gb)?", "")
                .replaceAll("\\d{3,4}p", "")
                .replaceAll("\\d{3,5}x\\d{3,5}", "")
                .replaceAll("\\d{4}-\\d{1,2}-\\d{1,2}", "")
                .replaceAll("\\d{4}-\\d{1,2}", "")
                .replaceAll("dir:\\S+", "")
                .replaceAll("mime:\\S+", "")
                .replaceAll("(?:^|\\s)-\\S+", "")
                .trim();
    }

    /**
     * 解析分辨率筛选(1920x1080, 720p, 1080p)
     * @return 分辨率关键词
     */
    private String parseResolution(String keyword) {
        // 格式: 720p, 1080p, 1920x1080
        Pattern p = Pattern.compile("(\\d{3,4})p", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(keyword);
        // "1080p" returns "1080" with no suffix; the "x" form is only tried when no "p" form is
        // found.
        if (m.find()) return m.group(1);

        p = Pattern.compile("(\\d{3,5})x(\\d{3,5})", Pattern.CASE_INSENSITIVE);
        m = p.matcher(keyword);
        if (m.find()) return m.group(1) + "x" + m.group(2);

        return null;
    }

    /**
     * 检查视频分辨率是否匹配
     */
    private boolean matchesResolution(POMediaVO v, String resolution) {
        // 无法获取分辨率信息时视为不匹配
        if (v.width <= 0 || v.height <= 0) return false;

        if (resolution.contains("x")) {
            // 精确匹配(1920x1080)
            String[] dims = resolution.split("x");
            try {
                int width = Integer.parseInt(dims[0]);
                int height = Integer.parseInt(dims[1]);
                // Either orientation matches, so a 1080x1920 portrait video matches "1920x1080".
                return (v.width == width && v.height == height)
                        || (v.width == height && v.height == width);
            } catch (NumberFormatException e) {
                return false;
            }
        } else {
            // 分辨率等级匹配(720p, 1080p)
            try {
                int level = Integer.parseInt(resolution);
                int minDim = Math.min(v.width, v.height); // 使用较小值作为等级判定
                // 允许5%误差
                return minDim >= (int)(level * 0.95) && minDim <= (int)(level * 1.05);
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }

    /**
     * 检查视频日期是否匹配
     */
    private boolean matchesDate(POMediaVO v, String dateFilter) {
        // A missing or non-positive timestamp never matches any date filter.
        if (v.last_modify_time <= 0) return false;

        // 完整日期匹配(2000-01-01)
        if (dateFilter.length() == 10 && dateFilter.matches("\\d{4}-\\d{2}-\\d{2}")) {
            // SimpleDateFormat formats in the device's default time zone, so a file near midnight
            // can land on either day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String videoDate = sdf.format(new Date(v.last_modify_time));
            // A plain string compare works because zero-padded yyyy-MM-dd sorts in date order.
            return videoDate.compareTo(dateFilter) >= 0; // 日期晚于或等于筛选日期
        }

        // 年份匹配(2000)
        if (dateFilter.length() == 4) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
            String videoYear = sdf.format(new Date(v.last_modify_time));
            return videoYear.equals(dateFilter);
        }

        // 年月匹配(2000-01)
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        String videoMonth = sdf.format(new Date(v.last_modify_time));
        return videoMonth.equals(dateFilter);
    }

    /**
     * 模糊匹配:提取文本中所有字母字符进行连续匹配
     * 例如"xxx.[ckk][其他]VR視角"可匹配"ckk"
     * 中文自动转换为拼音首字母匹配,如"视频"可匹配"sp"
     */
    private boolean containsAllWords(String text, String pattern) {
        // The length check uses the raw text, before any characters are dropped.
        if (pattern.length() > text.length()) {
            return false;
        }
        // Only the text is normalized, and it then holds nothing but lowercase letters, so a
        // pattern with digits, spaces or capitals never matches.
        return normalizeText(text).toLowerCase().contains(pattern);
    }

    private static String normalizeText(String text) {
        if (text == null || text.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            // 判断是否为中文字符(CJK统一汉字范围)
            if (ch >= 0x4E00 && ch <= 0x9FFF) {
                // 转换为拼音首字母
                String pinyin = toPinyinInitial(ch);
                if (pinyin != null) {
                    sb.append(pinyin);
                }
            } else if (Character.isLetter(ch)) {
                // 英文字母
                sb.append(Character.toLowerCase(ch));
            }
            // 忽略其他字符
        }
        return sb.toString();
    }

    /**
     * 获取汉字拼音首字母
     */
    private static String toPinyinInitial(char chinese) {
        try {
            byte[] bytes = String.valueOf(chinese).getBytes("GB2312");
            // A character GB2312 cannot encode comes back as a single replacement byte, so it gets
            // no initial here.
            if (bytes.length < 2) return null;

            // The two GB2312 bytes are joined into one unsigned big-endian code; & 0xff keeps
            // bytes above 0x7F from turning negative, so bytes 0xB0, 0xA1 give 0xB0A1.
            int code = (bytes[0] & 0xff) * 256 + (bytes[1] & 0xff);

            // The ranges rise in order and never overlap; a code that falls in a gap or past the
            // last range reaches the null return.
            if (code >= 0xB0A1 && code <= 0xB0C4) return "a";
            if (code >= 0xB0C5 && code <= 0xB2C0) return "b";
            if (code >= 0xB2C1 && code <= 0xB4ED) return "c";
            if (code >= 0xB4EE && code <= 0xB6E9) return "d";
            if (code >= 0xB6EA && code <= 0xB7A1) return "e";
            if (code >= 0xB7A2 && code <= 0xB8C0) return "f";
            if (code >= 0xB8C1 && code <= 0xB9FD) return "g";
            if (code >= 0xB9FE && code <= 0xBBF6) return "h";
            if (code >= 0xBBF7 && code <= 0xBFA5) return "j";
            if (code >= 0xBFA6 && code <= 0xC0AB) return "k";
            if (code >= 0xC0AC && code <= 0xC2E7) return "l";
            if (code >= 0xC2E8 && code <= 0xC4C2) return "m";
            if (code >= 0xC4C3 && code <= 0xC5B5) return "n";
            if (code >= 0xC5B6 && code <= 0xC5BD) return "o";
            if (code >= 0xC5BE && code <= 0xC6D9) return "p";
            if (code >= 0xC6DA && code <= 0xC8BA) return "q";
            if (code >= 0xC8BB && code <= 0xC8F5) return "r";
            if (code >= 0xC8F6 && code <= 0xCBF0) return "s";
            if (code >= 0xCBF1 && code <= 0xCDD9) return "t";
            if (code >= 0xCDDA && code <= 0xCEF3) return "w";
            if (code >= 0xCEF4 && code <= 0xD1B8) return "x";
            if (code >= 0xD1B9 && code <= 0xD4D0) return "y";
            if (code >= 0xD4D1 && code <= 0xD7F9) return "z";

        } catch (UnsupportedEncodingException e) {}

        // A null result makes normalizeText drop the character entirely.
        return null;
    }

    private static String getFileExtension(String filename) {
        if (filename == null) return null;
        int dotIndex = filename.lastIndexOf('.');
        // Gives null for no dot or a trailing dot; "a.tar.gz" gives "gz" and ".mkv" gives "mkv".
        if (dotIndex < 0 || dotIndex == filename.length() - 1) return null;
        return filename.substring(dotIndex + 1).toLowerCase();
    }

    private void updateLayoutManager() {
        if (recyclerView==null) return;
        if (layoutMode == 1) {
            recyclerView.setLayoutManager(new GridLayoutManager(activity, 2)); //切换为网格模式后删除分割线
            // Removing from the end keeps the remaining indices valid while the loop runs.
            for (int i = recyclerView.getItemDecorationCount() - 1; i >= 0; i--) {
                recyclerView.removeItemDecorationAt(i);
            }
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.addItemDecoration(dividerDecoration); //切换为线性模式后，再重新恢复分割线
        }
    }

    private void toggleLayoutMode(ImageView layoutBtn) {
        layoutMode = layoutMode == 0 ? 1 : 0;
        adapter.setViewMode(layoutMode);
        updateLayoutManager();
        adapter.refresh();
        layoutBtn.setImageResource(layoutMode == 0 ? R.drawable.j2 : R.drawable.j3);
        VideoConfig.setGridMode(layoutMode == 1);
    }

    private void toggleGroupMode() {
        if (adapter == null) return;
        // The new mode comes from the adapter's state rather than this field, so the field follows
        // the adapter if they differ.
        fuzzyMatch = !adapter.isGrouped();
        adapter.setGrouped(fuzzyMatch);
        if (filterIcon != null) filterIcon.setImageResource(fuzzyMatch?R.drawable.f1:R.drawable.f2);
        VideoConfig.put2("SearchGroupMode", fuzzyMatch?"1":"0");

        // 如果有关键词且数据已加载，刷新列表
        if (!TextUtils.isEmpty(currentKeyword) && !matchedItems.isEmpty()) {
            if (fuzzyMatch) {
                // 开启分组
                List<Object> groupedItems = VideoListAdapter.groupByFolder(matchedItems, adapter.getExpandedStates());
                adapter.setGroupedItems(groupedItems);
            } else {
                // 关闭分组,使用原始列表
                adapter.setGroupedItems(null);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void loadPreferences() {
        sortOption = VideoConfig.getSortOption();
        layoutMode = VideoConfig.isGridMode() ? 1 : 0;
        // Stored as "1" or "0"; any other or missing value reads as off.
        fuzzyMatch = "1".equals(VideoConfig.get("SearchGroupMode"));
    }

    private void onSearchClick() {
        setMediaPanelVisible(false);
    }

    private void setMediaPanelVisible(boolean visible) {
        if (visible){
            if (adapter2!=null) adapter2.setHidden(true);
            hideEmptyState();
        } else {
            setLoadingState(true);
        }
        // Results come back through this callback, which calls showResults on this fragment
        // instance.
        actionHelper.setSortOption(new MediaSortController.ResultListener() {
            @Override
            public void onResult(List<POMediaVO> results) {
                VideoSearchFragment.this.showResults(results);
            }
        });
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

}
