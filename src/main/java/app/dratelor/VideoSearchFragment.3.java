package app.dratelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.android.video.local.POMediaVO;
import com.android.video.local.SmService;
import com.android.video.local.SortOption;
import com.android.video.local.VideoSegTabFragment;
import com.krossovochkin.bottomsheetmenu.BottomSheetMenu;
import com.nil.sdk.ui.BaseFragmentV4;
import com.daltero.dratelor.fragment.ThemeManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint({"SimpleDateFormat", "DefaultLocale", "CutPasteId"})
public class VideoSearchFragment extends BaseFragmentV4 implements SmService.ScanListener, VideoSegTabFragment.RefreshableChild, BottomSheetMenu.BottomSheetMenuListener, ThemeManager.ThemeChangeListener, PlaylistTouchCallback.SwipeListener, VideoListAdapter.LoadListener {
    private static final String TAG;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView countText;
    private View contentView;
    private View headerView;
    private TextView emptyHint;
    private EditText searchInput;
    Toast toast;
    private NestedScrollView scrollView;
    private View divider;
    private View batchCancelView;
    private VideoListAdapter adapter;
    private View batchBarView;
    private SmService smService;
    private Activity activity;
    private RecyclerView recyclerView;
    private TextView pathText;
    private View footerView;
    private ListController listController;
    private View topBarView;
    private SearchHistoryManager searchHistory;
    private View bottomBarView;
    private ImageView filterIcon;
    private TextView statusText;
    // This handler is bound to the main looper, so results posted from the worker thread are
    // applied on the UI thread.
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<POMediaVO> mediaList = new ArrayList<>();
    private String currentKeyword = "";
    private List<POMediaVO> matchedItems = new ArrayList<>();

    // Holds the conditions parsed from one keyword string. Because the constructor is private,
    // only VideoSearchFragment can create instances.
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


    private boolean fuzzyMatch = false;
    // -1 means the list shows unfiltered media. Otherwise this holds the size of the last
    // delivered result.
    private int resultCount = -1;
    private int listHeight = 0;  // 筛选面板的最大高度
    // 用户选择的 SortOption
    private SortOption sortOption = SortOption.getDefault();

    // Panel visibility follows the focus of the search box.
    private void onFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            showPanel();
        } else {
            hidePanel();
        }
    }

    private void hideKeyboard() {
        // Any failure while hiding the keyboard is ignored.
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && searchInput != null) {
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    // --- 筛选逻辑 ---
    private void onKeywordChanged(String keyword) {
        currentKeyword = keyword;
        // A null or empty keyword is saved as "", so the stored value is never null.
        if (TextUtils.isEmpty(keyword)) {
            VideoConfig.put2("last_search_keyword", "");
        } else {
            VideoConfig.put2("last_search_keyword", keyword);
        }
        boolean hasFilter = hasActiveFilter();

        // With no keyword and no active filter, the full list is restored ungrouped and
        // resultCount goes back to -1.
        if (TextUtils.isEmpty(keyword) && !hasFilter) {
            // 关键词清空 + 无筛选：恢复原始列表（简单数据集，直接刷新）
            adapter.setKeywords(java.util.Collections.emptyList());
            adapter.setGrouped(false);
            adapter.updateMedias(new ArrayList<>(mediaList), () -> onAllItemsReady());
            resultCount = -1;
            footerView.setVisibility(View.GONE);
            hideEmptyState();
            clearTagViews();
        } else if (TextUtils.isEmpty(keyword) && hasFilter) {
            // Above 2000 items, filtering runs on a worker thread behind a "searching" hint. At or
            // below 2000 it runs synchronously. The same threshold applies whether or not a
            // keyword was typed.
            if (mediaList.size() > 2000) {
                showSearchingState(keyword);
            } else {
                performSearch(keyword);
            }
        } else {
            if (mediaList.size() > 2000) {
                showSearchingState(keyword);
            } else {
                performSearch(keyword);
            }
        }
    }

    private void onAllItemsReady() {
        dismissProgress();
    }

    /** 列表较大时先显示"搜索中"状态，再在后台搜索 */
    private void showSearchingState(String keyword) {
        footerView.setVisibility(View.VISIBLE);
        filterIcon.setVisibility(View.VISIBLE);
        pathText.setVisibility(View.GONE);
        emptyHint.setText(String.format("搜索中..."));

        // 在后台线程执行耗时过滤
        executeTask(() -> searchInBackground(keyword));
    }

    /** 在后台线程完成耗时搜索，结果交回主线程，避免阻塞主线程 */
    private void searchInBackground(String keyword) {
        // This runs off the main thread. Only the finished list is handed over, and every adapter
        // and view change happens in applyResults.
        List<POMediaVO> result = filterItems(keyword);
        mainHandler.post(() -> applyResults(keyword, result));
    }

    /** 将后台搜索的结果应用到列表（分组时用 setGroupedItems，否则传 null） */
    private void applyResults(String keyword, List<POMediaVO> result) {
        // The criteria are parsed again from the same lowercased, trimmed keyword, so they match
        // the ones filterItems used.
        FilterCriteria criteria = parseCriteria(keyword.toLowerCase().trim());
        adapter.setKeywords(criteria.keywords);
        adapter.setGrouped(fuzzyMatch);
        if (fuzzyMatch) {
            // Grouping is computed before updateMedias. setGroupedItems runs only in the
            // completion callback, after the adapter has taken the new list.
            List grouped = VideoListAdapter.groupByFolder(result, adapter.getExpandedStates());
            adapter.updateMedias(result, () -> deliverFilteredResults(grouped, result, keyword));
        } else {
            adapter.updateMedias(result, () -> deliverResults(result, keyword));
        }
        matchedItems = result;
        footerView.setVisibility(View.VISIBLE);
        filterIcon.setVisibility(View.VISIBLE);
        if (result.isEmpty()) {
            pathText.setVisibility(View.GONE);
            showSuggestions(keyword, criteria);
            showNoResultHint(keyword, criteria);
        } else {
            pathText.setVisibility(View.VISIBLE);
            // The filter-only wording is used when no keyword was typed. Otherwise the keyword is
            // echoed back as entered, before lowercasing.
            if (TextUtils.isEmpty(keyword) && hasActiveFilter()) {
                emptyHint.setText(String.format("筛选找到 %d 个结果", result.size()));
            } else {
                emptyHint.setText(String.format("搜索\"%s\"找到 %d 个结果", keyword, result.size()));
            }
            updateSummary(result);
            hideEmptyState();
        }
        logSearchResult(keyword, criteria);
    }

    private void deliverFilteredResults(List grouped, List<POMediaVO> result, String keyword) {
        adapter.setGroupedItems(grouped);
        dismissProgress();
        notifyListChanged();
        resultCount = result.size();
        // Filter-only searches with an empty keyword are not recorded in the search history.
        if (!TextUtils.isEmpty(keyword)) {
            searchHistory.updateFlag(keyword, result.size());
        }
    }

    private void deliverResults(List<POMediaVO> result, String keyword) {
        adapter.setGroupedItems(null);
        dismissProgress();
        notifyListChanged();
        resultCount = result.size();
        if (!TextUtils.isEmpty(keyword)) {
            searchHistory.updateFlag(keyword, result.size());
        }
    }

    /** 在主线程直接搜索并应用结果 */
    private void performSearch(String keyword) {
        // These are the same steps as searchInBackground plus applyResults, but they all run
        // synchronously on the caller's thread.
        List<POMediaVO> result = filterItems(keyword);
        FilterCriteria criteria = parseCriteria(keyword.toLowerCase().trim());
        adapter.setKeywords(criteria.keywords);
        adapter.setGrouped(fuzzyMatch);
        if (fuzzyMatch) {
            List grouped = VideoListAdapter.groupByFolder(result, adapter.getExpandedStates());
            adapter.updateMedias(result, () -> deliverFilteredResult(grouped, result, keyword));
        } else {
            adapter.updateMedias(result, () -> deliverResult(result, keyword));
        }
        matchedItems = result;
        footerView.setVisibility(View.VISIBLE);
        filterIcon.setVisibility(View.VISIBLE);
        if (result.isEmpty()) {
            pathText.setVisibility(View.GONE);
            showSuggestions(keyword, criteria);
            showNoResultHint(keyword, criteria);
        } else {
            pathText.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(keyword) && hasActiveFilter()) {
                emptyHint.setText(String.format("筛选找到 %d 个结果", result.size()));
            } else {
                emptyHint.setText(String.format("搜索\"%s\"找到 %d 个结果", keyword, result.size()));
            }
            updateSummary(result);
            hideEmptyState();
        }
        logSearchResult(keyword, criteria);
    }

    private void deliverFilteredResult(List grouped, List<POMediaVO> result, String keyword) {
        adapter.setGroupedItems(grouped);
        dismissProgress();
        notifyListChanged();
        resultCount = result.size();
        if (!TextUtils.isEmpty(keyword)) {
            searchHistory.updateFlag(keyword, result.size());
        }
    }

    private void deliverResult(List<POMediaVO> result, String keyword) {
        adapter.setGroupedItems(null);
        dismissProgress();
        notifyListChanged();
        resultCount = result.size();
        if (!TextUtils.isEmpty(keyword)) {
            searchHistory.updateFlag(keyword, result.size());
        }
    }

    /** 按关键词和筛选条件过滤媒体并排序 */
    private List<POMediaVO> filterItems(String keyword) {
        long t0 = System.currentTimeMillis();
        FilterCriteria criteria = parseCriteria(keyword.toLowerCase().trim());
        List<POMediaVO> result = new ArrayList<>();
        for (POMediaVO vo : searchMedia(criteria)) {
            // Step 1: 硬过滤条件
            if (!matchesFilters(vo)) continue;

            // Step 2: 精确条件
            if (matchesCriteria(vo, criteria)) {
                result.add(vo);
                continue;
            }

            // Step 3: 关键词模糊搜索（跳过含 | 或 * 的关键词）
            if (!criteria.keywords.isEmpty()) {
                boolean fuzzyMatched = false;
                for (String term : criteria.keywords) {
                    // Terms containing | or * are only used for exact matching. An item is added
                    // once, on the first term that fuzzy-matches.
                    if (!term.contains("|") && !term.contains("*") && fuzzyMatch(vo, term)) {
                        fuzzyMatched = true;
                        break;
                    }
                }
                if (fuzzyMatched) {
                    result.add(vo);
                }
            }

        }
        // 相关性排序：无关键词搜索保持原始顺序，有关键词按匹配度排序
        if (!criteria.keywords.isEmpty()) {
            java.util.Collections.sort(result, new RelevanceComparator(criteria));
        }
        // 应用用户SortOption排序（CUSTOM保持默认关键词相关性排序，其他SortOption覆盖）
        if (sortOption != null && sortOption != SortOption.CUSTOM) {
            java.util.Collections.sort(result, new OptionComparator(criteria, sortOption));
        }
        long elapsed = System.currentTimeMillis() - t0;
        // Only searches slower than 500 ms are logged.
        if (elapsed > 500) {
            android.util.Log.w("SmListFragment", "搜索耗时" + elapsed + "ms, 结果" + result.size() + "条, 关键词: " + keyword);
        }
        return result;
    }

    // --- 显示筛选面板（仅在输入框有焦点时）---
    private void showPanel() {
        // Returns early when the panel is already shown or the input has no focus. This keeps
        // repeated focus events from restarting the fade-in or resetting the filters.
        if (divider == null || divider.getVisibility() == View.VISIBLE) return;
        if (searchInput == null || !searchInput.hasFocus()) return;
        resetSearchBox();
        clearResultSummary();

        resetFilters();
        refreshFilterButtons();
        // 面板高度不超过 listHeight
        if (listHeight > 0) {
            divider.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int panelH = divider.getMeasuredHeight();
            if (panelH > listHeight) {
                ViewGroup.LayoutParams dlp = divider.getLayoutParams();
                dlp.height = listHeight;
                divider.setLayoutParams(dlp);
            } else {
                ViewGroup.LayoutParams dlp = divider.getLayoutParams();
                if (dlp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    dlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    divider.setLayoutParams(dlp);
                }
            }
        }
        // 滚动到顶部
        if (scrollView != null) scrollView.scrollTo(0, 0);
        // Alpha is set to 0 before the panel becomes visible, so it does not flash at full opacity
        // before the 180 ms fade-in.
        divider.setAlpha(0);
        divider.setVisibility(View.VISIBLE);
        divider.animate()
                .alpha(1f)
                .setDuration(180)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    // --- 收起面板 ---
    private void hidePanel() {
        // Skipped when the panel is not visible. GONE is set only after the 120 ms fade-out ends,
        // so the panel stays laid out while it fades.
        if (divider == null || divider.getVisibility() != View.VISIBLE) return;
        divider.animate()
                .alpha(0f)
                .setDuration(120)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> hideOverlay())
                .start();
    }

    private void hideOverlay() {
        divider.setVisibility(View.GONE);
    }

    // --- 数据类 ---

    static class FilterOption {
        final String key, value;


        final String[][] rows;

        FilterOption(String key, String value, String[][] rows) {

            this.key = key;
            this.value = value;
            this.rows = rows;
        }
    }


}
