package app.dratelor;

import android.annotation.SuppressLint;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.android.video.local.POMediaVO;
import com.android.video.local.SmService;
import com.android.video.local.VideoSegTabFragment;
import com.krossovochkin.bottomsheetmenu.BottomSheetMenu;
import com.nil.sdk.ui.BaseFragmentV4;
import com.daltero.dratelor.fragment.ThemeManager;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({"SimpleDateFormat","DefaultLocale","CutPasteId"})
public class VideoSearchFragment extends BaseFragmentV4 implements SmService.ScanListener,
        VideoSegTabFragment.RefreshableChild,
        BottomSheetMenu.BottomSheetMenuListener,
        ThemeManager.ThemeChangeListener,
        PlaylistTouchCallback.ModeChangeListener,
        VideoListAdapter.MediaClickListener {
    private View containerView;
    private View contentView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private EmptyStateView adapter2;
    private TextView countText;
    private EditText searchInput;
    private View footerView;
    private TextView countText2;
    private int currentPage = 0;
    Toast toast;

    private ImageView clearIcon;
    
    // 筛选条件
    private String durationFilter = null;  // "lt5"(<5分钟), "5to30"(5-30分钟), "gt30"(>30分钟)
    private String sizeFilter = null;      // "lt100"(<100MB), "100to1g"(100MB-1GB), "gt1g"(>1GB)
    private String resolutionFilter = null; // "720"(720P), "1080"(1080P), "2160"(4K)
    private String timeFilter = null;      // "today"(今天), "7days"(7天), "30days"(30天)
    
    // 筛选选项数据类
    static class FilterOption {
        final String key;       // 筛选维度
        final String value;     // 筛选值
        final String[][] rows;
        
        FilterOption(String key, String value, String[][] rows) {
            this.key = key;
            this.value = value;
            this.rows = rows;
        }
    }
    
    // 筛选条件解析结果数据结构
    static class FilterCriteria {
        String keyword = "";              // 第一个搜索关键词
        Long minSize = null;           // 最小文件大小（字节）
        Long maxSize = null;           // 最大文件大小（字节）
        String resolution = null;      // 分辨率筛选
        String sortOrder = null;
        Long minDuration = null;       // 最小时长（毫秒）
        Long maxDuration = null;       // 最大时长（毫秒）
        List<String> keywords = new ArrayList<>();       // 搜索关键词列表（拆分后）
        List<String> excludeKeywords = new ArrayList<>(); // 排除关键词列表
        List<String> matchedNames = new ArrayList<>();   // 路径模糊匹配列表
        String mimeType = null;        // 文件类型筛选
        String artist = null;          // 正则匹配筛选

        /**
         * Instances are created only inside the enclosing class, via parseCriteria.
         */
        private FilterCriteria() {}
    }
    
    /**
     * 检查视频是否匹配所有筛选条件
     */
    private boolean matchesFilters(POMediaVO vo) {
        // 检查时长筛选
        if (durationFilter != null) {
            // Boundaries are in seconds: 300 = 5 min, 1800 = 30 min. Exactly 300 s falls in 5to30,
            // not lt5. Both ends of 5to30 are inclusive.
            long durationSec = vo.duration / 1000;
            switch (durationFilter) {
                case "lt5":  // <5分钟
                    if (durationSec >= 300) return false;
                    break;
                case "5to30":  // 5-30分钟
                    if (durationSec < 300 || durationSec > 1800) return false;
                    break;
                case "gt30":  // >30分钟
                    if (durationSec <= 1800) return false;
                    break;
            }
        }
        
        // 检查大小筛选
        if (sizeFilter != null) {
            // Integer division truncates, so 1024.9 MB counts as 1024 and lands in 100to1g, not
            // gt1g.
            long sizeMB = vo.file_size / (1024 * 1024);
            switch (sizeFilter) {
                case "lt100":  // <100MB
                    if (sizeMB >= 100) return false;
                    break;
                case "100to1g":  // 100MB-1GB
                    if (sizeMB < 100 || sizeMB > 1024) return false;
                    break;
                case "gt1g":  // >1GB
                    if (sizeMB <= 1024) return false;
                    break;
            }
        }
        
        // 检查分辨率筛选
        if (resolutionFilter != null) {
            // Once any resolution filter is set, videos with unknown dimensions are always
            // excluded.
            if (vo.width <= 0 || vo.height <= 0) return false;
            // 使用较短边作为分辨率标识（适配横屏/竖屏）
            int shortSide = Math.min(vo.width, vo.height);
            switch (resolutionFilter) {
                case "720":  // 720P级别（700-800）
                    // The bands leave gaps, so a short side of 900 matches none of them. An
                    // unrecognised filter value matches every video.
                    if (shortSide < 700 || shortSide > 800) return false;
                    break;
                case "1080":  // 1080P级别（1000-1100）
                    if (shortSide < 1000 || shortSide > 1100) return false;
                    break;
                case "2160":  // 4K级别（2100-2200）
                    if (shortSide < 2100 || shortSide > 2200) return false;
                    break;
            }
        }
        
        // 检查时间筛选
        if (timeFilter != null) {
            // 使用最后修改时间
            long modifyTime = vo.last_modify_time;
            // Entries without a modification time never pass a time filter.
            if (modifyTime <= 0) return false;
            
            long now = System.currentTimeMillis();
            long diff = now - modifyTime;
            switch (timeFilter) {
                case "today":  // 今天（<1天）
                    // This is a rolling window back from now, not a calendar day. modifyTime is
                    // compared with currentTimeMillis, so it is taken as milliseconds.
                    if (diff >= 24 * 60 * 60 * 1000L) return false;
                    break;
                case "7days":  // 最近7天
                    if (diff >= 7 * 24 * 60 * 60 * 1000L) return false;
                    break;
                case "30days":  // 最近30天
                    if (diff >= 30 * 24 * 60 * 60 * 1000L) return false;
                    break;
            }
        }
        
        return true;
    }
    /**
     * 获取筛选条件的显示文本
     */
    private String getFilterLabel(String key, String value) {
        // Returns null for a null value, an unknown value or an unknown key. Keys are "duration",
        // "size", "resolution" and "time".
        if (value == null) return null;
        
        return switch (key) {
            case "duration" -> switch (value) {
                case "lt5" -> "⏱<5分钟";
                case "5to30" -> "⏱5-30分钟";
                case "gt30" -> "⏱>30分钟";
                default -> null;
            };
            case "size" -> switch (value) {
                case "lt100" -> "📏<100MB";
                case "100to1g" -> "📏100MB-1GB";
                case "gt1g" -> "📏>1GB";
                default -> null;
            };
            case "resolution" -> switch (value) {
                case "720" -> "📐720P";
                case "1080" -> "📐1080P";
                case "2160" -> "📐4K";
                default -> null;
            };
            case "time" -> switch (value) {
                case "today" -> "📅今天";
                case "7days" -> "📅最近7天";
                case "30days" -> "📅最近30天";
                default -> null;
            };
            default -> null;
        };
    }
    
    /**
     * 解析搜索查询字符串为结构化的筛选条件
     * 支持的语法：
     * - 时长: 10min-30min, >1h, <10min
     * - 关键词: keyword1|keyword2, 或直接输入关键词
     */
    private FilterCriteria parseCriteria(String query) {
        FilterCriteria criteria = new FilterCriteria();
        
        // An empty query leaves every condition null or empty, so matchesCriteria accepts every
        // video.
        if (TextUtils.isEmpty(query)) {
            return criteria;
        }
        
        // 0. 检查正则匹配条件
        parseRegexFilter(query, criteria);
        
        // 1. 检查时长范围/单值筛选（10min-30min 或 >1h）
        bindQuery(query, criteria);
        
        // 2. 检查文件大小筛选
        parseSizeFilter(query, criteria);
        
        // 3. 检查分辨率筛选
        criteria.resolution = parseResolution(query);
        
        // 4. 检查日期条件（传入是否已解析到分辨率）
        criteria.sortOrder = extractDate(query, criteria.resolution != null);
        
        // 5. 检查路径筛选
        parseDirs(query, criteria);
        
        // 5.5 检查文件类型筛选
        parseMime(query, criteria);
        
        // 6. 移除已解析的标签，解析排除关键词
        String remaining = formatLabel(query);
        // Tags are stripped before exclusions are read, so tag text is never taken as an excluded
        // word.
        parseExcludedTerms(remaining, criteria);
        
        // 7. 处理搜索关键词：支持|分隔符，拆分多个独立条件（支持通配符*）
        remaining = stripOperators(remaining);
        if (!TextUtils.isEmpty(remaining)) {
            // 如果关键词包含|，按|拆分（作为整体条件）
            if (remaining.contains("|")) {
                // A query with "|" stays one keyword, and matchesAnyKeyword later splits it into
                // alternatives. Spaces inside it are kept, apart from the trim of each part.
                criteria.keywords.add(remaining);
            } else {
                // 普通空格分隔为多个独立关键词
                if (remaining.contains(" ")) {
                    // Splitting on \s+ can yield a leading empty string, which the isEmpty check
                    // drops.
                    String[] parts = remaining.split("\\s+");
                    for (String part : parts) {
                        if (!TextUtils.isEmpty(part)) {
                            criteria.keywords.add(part);
                        }
                    }
                } else {
                    criteria.keywords.add(remaining);
                }
            }
        }
        // keyword 字段保留第一个关键词
        criteria.keyword = criteria.keywords.isEmpty() ? "" : criteria.keywords.get(0);
        
        return criteria;
    }
    
    /**
     * 检查视频是否满足搜索条件
     */
    private boolean matchesCriteria(POMediaVO vo, FilterCriteria criteria) {
        // 1. 检查文件大小
        if (criteria.minSize != null && vo.file_size < criteria.minSize) return false;
        if (criteria.maxSize != null && vo.file_size > criteria.maxSize) return false;
        
        // 2. 检查时长
        if (criteria.minDuration != null && vo.duration * 1000L < criteria.minDuration) return false;
        if (criteria.maxDuration != null && vo.duration * 1000L > criteria.maxDuration) return false;
        
        // 3. 检查分辨率
        if (criteria.resolution != null && !matchesResolution(vo, criteria.resolution)) return false;
        
        // 4. 检查日期条件
        if (criteria.sortOrder != null && !matchesDate(vo, criteria.sortOrder)) return false;
        
        // 5. 检查路径模糊匹配
        if (!criteria.matchedNames.isEmpty() && !matchesPathParts(vo, criteria.matchedNames)) return false;
        
        // 5.5 检查文件类型
        if (criteria.mimeType != null && !matchesMimeType(vo, criteria.mimeType)) return false;
        
        // 5.6 检查正则匹配条件
        if (criteria.artist != null && !matchesRegex(vo, criteria.artist)) return false;
        
        // 6. 检查排除关键词
        for (String exclude : criteria.excludeKeywords) {
            // Exclusions run before keywords. A single excluded match rejects the video even if
            // every keyword matches.
            if (matchesKeyword(vo, exclude)) return false;
        }
        
        // 7. 检查搜索关键词（多个关键词时取交集）
        if (!criteria.keywords.isEmpty()) {
            // Keywords combine with AND. Within one keyword, "|" parts combine with OR.
            for (String kw : criteria.keywords) {
                // 普通关键词必须全部满足（交集）
                if (kw.contains("|")) {
                    // 单独关键词内部的|条件：满足其中至少一个即可
                    if (!matchesAnyKeyword(vo, kw)) return false;
                } else {
                    // 普通关键词满足任一匹配条件即可
                    if (!matchesKeyword(vo, kw)) return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * 检查关键词是否匹配（支持通配符 *，兼容大小写）
     */
    private boolean matchesKeyword(POMediaVO vo, String keyword) {
        // Title and path are lowercased but the keyword is not, so only an already lowercased
        // keyword can match these checks.
        if (vo.title != null && vo.title.toLowerCase().contains(keyword)) return true;
        if (vo.path != null && vo.path.toLowerCase().contains(keyword)) return true;
        String ext = getFileExtension(vo.path);
        if (ext != null && ext.contains(keyword)) return true;
        if (vo.title != null && containsAllWords(vo.title, keyword)) return true;
        // 支持通配符 *（如 P*.mp4）
        if (keyword.contains("*") && matchesWildcard(vo, keyword)) return true;
        return false;
    }
    
    /**
     * 检查关键词是否匹配（|条件：满足其中一个即可）
     */
    private boolean matchesAnyKeyword(POMediaVO vo, String keywords) {
        String[] parts = keywords.split("\\|");
        for (String part : parts) {
            // Blank segments are skipped, so "a||b" tests a and b. A keyword made only of "|"
            // matches nothing.
            if (TextUtils.isEmpty(part.trim())) continue;
            if (matchesKeyword(vo, part.trim())) return true;
        }
        return false;
    }
    
    /**
     * 通配符匹配（* 匹配任意字符序列），兼容大小写
     */
    private boolean matchesWildcard(POMediaVO vo, String keyword) {
        // 将 * 转换为正则表达式 .*，将其他特殊字符转义
        String pattern = "\\Q" + keyword.replace("*", "\\E.*\\Q") + "\\E";
        // 在标题和路径中查找（忽略大小写）
        String title = vo.title != null ? vo.title.toLowerCase() : "";
        String path = vo.path != null ? vo.path.toLowerCase() : "";
        try {
            // Pattern.CASE_INSENSITIVE 使匹配忽略大小写
            Pattern regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            return regex.matcher(title).find() || regex.matcher(path).find();
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 检查路径是否包含所有指定目录（AND关系，多个条件都必须满足）
     */
    private boolean matchesPathParts(POMediaVO vo, List<String> parts) {
        String path = "";
        
        // 优先使用parent_path（文件所在目录完整路径）
        if (vo.parent_path != null) {
            path = vo.parent_path.toLowerCase();
        }
        
        // 如果parent_path为空，尝试从path提取目录部分
        if (TextUtils.isEmpty(path) && vo.path != null) {
            String videoPath = vo.path;
            int lastSlash = videoPath.lastIndexOf("/");
            if (lastSlash < 0) {
                // Backslash is tried only when the path has no forward slash at all.
                lastSlash = videoPath.lastIndexOf("\\");
            }
            // Requires lastSlash > 0, so a bare name or "/a.mp4" leaves path empty and the video
            // is rejected. Example: "/sdcard/Movies/a.mp4" gives "/sdcard/movies".
            if (lastSlash > 0) {
                path = videoPath.substring(0, lastSlash).toLowerCase();
            }
        }
        
        if (TextUtils.isEmpty(path)) return false;
        
        // 必须包含所有指定目录（AND关系）
        for (String part : parts) {
            // Every part must occur in the lowercased directory path (AND).
            if (!path.contains(part)) return false;
        }
        return true;
    }
    
    /**
     * 检查文件类型是否匹配（如 mp4, mkv, avi）
     */
    private boolean matchesMimeType(POMediaVO vo, String mimeType) {
        // 方法1：检查 mime_type 字段
        if (vo.mime_type != null && vo.mime_type.toLowerCase().contains(mimeType)) {
            return true;
        }
        
        // 方法2：通过文件路径的扩展名判断 MIME 类型
        String ext = getFileExtension(vo.path);
        if (ext != null) {
            MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
            // This uses the platform MIME table as a fallback when the stored mime_type does not
            // contain the term.
            String mappedMime = mimeMap.getMimeTypeFromExtension(ext);
            if (mappedMime != null && mappedMime.toLowerCase().contains(mimeType)) {
                return true;
            }
        }
        
        return false;
    }

    private void bindQuery(String query, FilterCriteria criteria) {
        try {
            // 支持范围格式：10min-30min 或 2h-5h
            Pattern rangePattern = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(s|min?|m|h)\\s*-\\s*(\\d+(?:\\.\\d+)?)\\s*(s|min?|m|h)",
                    Pattern.CASE_INSENSITIVE);
            Matcher rangeMatcher = rangePattern.matcher(query);
            // A range takes priority and returns early, so in "10min-30min >1h" the >1h part is
            // ignored. "min?" also accepts "mi". Example: 10min-30min gives 600000 to 1800000.
            if (rangeMatcher.find()) {
                criteria.minDuration = toMillis(rangeMatcher.group(1), rangeMatcher.group(2));
                criteria.maxDuration = toMillis(rangeMatcher.group(3), rangeMatcher.group(4));
                return;
            }

            // 支持单值格式：>1h 或 <10min
            Pattern singlePattern = Pattern.compile("([><])(\\d+(?:\\.\\d+)?)\\s*(s|min?|m|h)",
                    Pattern.CASE_INSENSITIVE);
            Matcher singleMatcher = singlePattern.matcher(query);
            if (singleMatcher.find()) {
                long millis = toMillis(singleMatcher.group(2), singleMatcher.group(3));
                // ">" sets only the lower bound and "<" only the upper, so ">1h" gives minDuration
                // 3600000 and leaves maxDuration null.
                if (">".equals(singleMatcher.group(1))) {
                    criteria.minDuration = millis;
                } else {
                    criteria.maxDuration = millis;
                }
            }
        } catch (Exception ignored) {
        }
    }

    // "h" multiplies by 3600000 and "m", "mi" or "min" by 60000. Anything else, which the patterns
    // limit to "s", counts as seconds. The cast truncates, so 1.5h gives 5400000.
    private long toMillis(String numberText, String unitText) {
        double number = Double.parseDouble(numberText);
        String unit = unitText.toLowerCase();
        if (unit.equals("h")) {
            return (long) (number * 3600.0 * 1000.0);
        }
        if (unit.equals("m") || unit.equals("mi") || unit.equals("min")) {
            return (long) (number * 60 * 1000);
        }
        return (long) (number * 1000);
    }

}
