package app.dratelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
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
import com.nil.sdk.ui.BaseUtils;
import com.daltero.dratelor.fragment.ThemeManager;
import java.util.ArrayList;
import java.util.List;

/**
 * Declares the fragment as the listener for scanning, parent-tab refresh, bottom sheet, theme,
 * playlist mode and adapter loading callbacks.
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale", "CutPasteId"})
public class VideoSearchFragment extends BaseFragmentV4 implements
        SmService.ScanListener,
        VideoSegTabFragment.RefreshableChild,
        BottomSheetMenu.BottomSheetMenuListener,
        ThemeManager.ThemeChangeListener,
        PlaylistTouchCallback.ModeChangeListener,
        VideoListAdapter.LoadListener {

    private static final String TAG;

    private View emptyView;
    private ItemActionHelper fileOpener;

    private VideoListAdapter adapter;

    private SmService smService;

    private Activity activity;
    private int currentPage = 0; // 当前页码（从0开始）

    private View footerView;

    private EmptyView adapter2;

    private LinearLayout bottomBar2;

    private int selectedIndex = -1;

    /** 顶部刷新 */
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private ImageView scrollToTopButton;
    private ImageView filterIcon;
    private TextView countText2;

    private MediaSortController actionHelper;


    private List<POMediaVO> mediaList = new ArrayList<>();

    private View containerView;
    private View filterPanel;
    private String currentKeyword = "";

    private boolean filterChanged = false; // 标志过滤选项是否改变
    private View batchCancelView;

    /** 当前过滤条件 */
    private String durationFilter = null;
    private String sizeFilter = null;
    private String resolutionFilter = null;
    private String timeFilter = null;
    private SortOption sortOption = SortOption.getDefault();
    Toast toast;  // 成员变量

    /**
     * 过滤条件封装
     */
    static class FilterCriteria {
        String keyword = "";

        Long minSize = null;      // 文件大小最小值
        Long maxSize = null;      // 文件大小最大值
        String resolution = null; // 分辨率
        String sortOrder = null;  // 日期条件
        Long minDuration = null;  // 时长最小值
        Long maxDuration = null;  // 时长最大值

        List<String> keywords = new ArrayList<>();          // 包含关键词
        List<String> excludeKeywords = new ArrayList<>();   // 排除关键词
        List<String> matchedNames = new ArrayList<>();       // 记录匹配的目录名
        String mimeType = null;
        String artist = null;

        /**
         * The constructor is private, so only this fragment can create instances; new criteria
         * start with no keyword, no ranges and empty lists.
         */
        private FilterCriteria() {}
    }

    /**
     * 过滤选项分组
     */
    static class FilterOptionGroup {
        final String title;
        final String key;
        final String[][] options;

        FilterOptionGroup(String title, String key, String[][] options) {
            this.title = title;
            this.key = key;
            this.options = options;
        }
    }


    private void showSortDialog() {
        SortOption[] options = SortOption.values();

        // 构建选项文本
        String[] items = new String[options.length];

        // 找到当前选中项的索引
        int checkedItem = 0;
        for (int i = 0; i < options.length; i++) {
            items[i] = options[i].label;
            if (options[i] == sortOption) {
                checkedItem = i;
            }
        }

        // 使用通用Dialog
        int[] icons = new int[options.length];
        // The icon slots are written by fixed index, so SortOption must have at least nine values
        // or these writes throw. Adjacent options share an icon.
        icons[0] = R.drawable.ib;
        icons[1] = R.drawable.ib;
        icons[2] = R.drawable.ic;
        icons[3] = R.drawable.ic;
        icons[4] = R.drawable.id;
        icons[5] = R.drawable.id;
        icons[6] = R.drawable.ia;
        icons[7] = R.drawable.ia;
        icons[8] = R.drawable.i_;

        // A copy is needed because the anonymous listener can only capture effectively final
        // locals. If the current option is not found, the first entry is marked.
        int finalCheckedItem = checkedItem;
        new BottomSheetDialogHelper.Builder(activity)
                .setTitle("排序方式")
                .setIcon(R.drawable.i9)
                .setItems(items, icons, finalCheckedItem, new BottomSheetDialogHelper.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int which) {
                        // Choosing the option that is already active does nothing, so it causes no
                        // save and no reload.
                        if (options[which] != sortOption) {
                            sortOption = options[which];
                            // 更新排序设置
                            actionHelper.setSortOption(sortOption);
                            actionHelper.saveSortOption();  // 保存
                            // 刷新列表
                            filterChanged = true;
                            onSearchClick(); // 重新加载
                        }
                    }
                })
                .build();

    }


    private void showSizeFilterDialog()  {

        // 准备选项数据
        String[] items = {"显示全部", "默认过滤(50KB)", "1MB", "5MB", "10MB", "100MB", "1GB"};
        // Each entry matches the label at the same index in items. For example, 50 * 1024 = 51200
        // bytes, and 1 GB = 1073741824, which still fits in int arithmetic.
        long[] sizes = {0, 50 * 1024, 1 * 1024 * 1024, 5 * 1024 * 1024, 10 * 1024 * 1024, 100 * 1024 * 1024, 1024 * 1024 * 1024};

        // 找到当前选中项
        long currentSize = VideoConfig.getFileMinSize();
        // A custom size entered through the input field matches no preset, so no item is checked.
        int checkedItem = -1; // 未匹配到预设项时为 -1
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i] == currentSize) {
                checkedItem = i;
                break;
            }
        }
        int[] icons = new int[items.length];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = R.drawable.f0;
        }

        // 使用通用Dialog
        new BottomSheetDialogHelper.Builder(activity)
                .setTitle("文件大小过滤")
                .setIcon(R.drawable.f0)
                .setSubtitle("当前：" + MediaUtils.formatBytes(currentSize))
                .setItems(items, icons, checkedItem, new BottomSheetDialogHelper.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int which) {
                        applySizeFilter(items[which], sizes[which]);
                    }
                })
                .setInput("输入MB数", "MB", currentSize / (1024f * 1024f), new BottomSheetDialogHelper.InputCallback() {
                    @Override
                    public void onInput(String input) {
                        try {
                            float sizeMB = Float.parseFloat(input.trim());
                            if (sizeMB < 0) {
                                BaseUtils.popMyToast(getActivity(), "大小不能为负数");
                                return;
                            }
                            // The fraction of a byte is truncated. For example, 1.5 MB becomes
                            // 1572864 bytes, and the label reads "1.5MB".
                            long sizeBytes = (long) (sizeMB * 1024 * 1024);
                            applySizeFilter(sizeMB + "MB", sizeBytes);
                        } catch (NumberFormatException e) {
                            BaseUtils.popMyToast(getActivity(), "请输入有效的数字");
                        }
                    }
                })
                .build();

    }
    /**
     * 应用大小过滤
     */
    private void applySizeFilter(String sizeLabel, long sizeBytes) {
        BaseUtils.popMyToast(activity, String.format("文件大小过滤:%s", sizeLabel));
        // 保存设置
        VideoConfig.setFileMinSize(sizeBytes);
        filterChanged = true;
        onSearchClick();
    }

    /**
     * 删除视频（带确认对话框）
     */
    private void deleteMedia(POMediaVO item) {
        fileOpener.deleteWithConfirm(item, activity, adapter, () -> onMediaDeleted(item));
    }

    /**
     * 删除后的回调处理
     */
    private void onMediaDeleted(POMediaVO item) {
        // The deleted item is dropped from the cached list even when no reload follows.
        dismissProgress();
        // 从当前列表中移除
        mediaList.remove(item);

        // 刷新上级Tab
        refreshParentTab();

        // 如果当前有搜索关键词或过滤条件，重新加载
        if (!TextUtils.isEmpty(currentKeyword) || hasActiveFilter()) {
            onKeywordChanged(currentKeyword);
        }
    }


    /**
     * 打开媒体操作菜单（删除、播放等）
     */
    private void openMediaActions(POMediaVO item) {
        fileOpener.showActions(item, activity, adapter);
    }


    /**
     * 设置加载/结果状态。
     *
     * @param loading true=加载中：显示容器、隐藏空状态；
     *                false=结果就绪：隐藏容器、显示列表、重置页码并隐藏计数
     */
    private void setLoadingState(boolean loading) {
        // —— 内容容器：加载中显示，完成后隐藏 ——
        if (containerView != null) {
            containerView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        // —— RecyclerView：完成后显示 ——
        if (recyclerView != null && !loading) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        // —— 加载完成时重置页码并隐藏计数 ——
        if (!loading) {
            currentPage = 0;
            if (countText2 != null) {
                countText2.setVisibility(View.GONE);
            }
        }
        if (adapter2 != null) {
            adapter2.setHidden(loading);
        }

        // —— 空状态视图：加载时隐藏，完成由调用方决定 ——
        if (loading) {
            hideEmptyState();
            adapter2.setEmptyType(0);
        }



    }


    private void notifyListChanged() {
        if (recyclerView != null
                && recyclerView.getAdapter() != null)  {
            // The list scrolls to the top only when it has items. The back-to-top button is hidden
            // in either case.
            if (recyclerView.getAdapter().getItemCount() > 0) {
                // 滚动到顶部
                recyclerView.scrollToPosition(0);
            }
        }
        if (scrollToTopButton != null) {
            scrollToTopButton.setVisibility(View.GONE);
        }
    }

    /**
     * dp转px
     */
    private int dpToPx(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel. For example, 5 dp at density 1.5 gives 7.5 +
        // 0.5, which becomes 8 px.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 刷新过滤条件标签栏
     */
    private void logSearchResult(String keyword, FilterCriteria criteria) {
        if (bottomBar2 == null || filterPanel == null) return;

        // Clearing first keeps chips from piling up across repeated searches.
        bottomBar2.removeAllViews(); // 先清空之前的所有按钮

        // 快速过滤项（已设置时显示）
        if (durationFilter != null) {
            addTagChip(getFilterLabel("duration", durationFilter), "quick_duration");
        }
        if (sizeFilter != null) {
            addTagChip(getFilterLabel("size", sizeFilter), "quick_size");
        }
        if (resolutionFilter != null) {
            addTagChip(getFilterLabel("resolution", resolutionFilter), "quick_resolution");
        }
        if (timeFilter != null) {
            addTagChip(getFilterLabel("time", timeFilter), "quick_time");
        }

        // 高级搜索标签（仅搜索时显示）
        if (!TextUtils.isEmpty(keyword)) {
            // 目录标签
            for (String dir : criteria.matchedNames) {
                // The key carries the name, so each directory chip gets a distinct tag.
                addTagChip("📁目录:" + dir, "dir:" + dir);
            }

            // 文件大小范围
            if (criteria.minSize != null || criteria.maxSize != null) {
                String sizeText;
                // If both bounds are set, the text shows a range. With one bound it shows ">" for
                // a minimum or "<" for a maximum.
                if (criteria.minSize != null && criteria.maxSize != null) {
                    sizeText = "📏大小:" + formatSize(criteria.minSize) + "-" + formatSize(criteria.maxSize);
                } else if (criteria.minSize != null) {
                    sizeText = "📏大小:>" + formatSize(criteria.minSize);
                } else {
                    sizeText = "📏大小:<" + formatSize(criteria.maxSize);
                }
                addTagChip(sizeText, "size");
            }

            // 时长范围
            if (criteria.minDuration != null || criteria.maxDuration != null) {
                String durationText;
                if (criteria.minDuration != null && criteria.maxDuration != null) {
                    durationText = "⏱时长:" + formatDuration(criteria.minDuration) + "-" + formatDuration(criteria.maxDuration);
                } else if (criteria.minDuration != null) {
                    durationText = "⏱时长:>" + formatDuration(criteria.minDuration);
                } else {
                    durationText = "⏱时长:<" + formatDuration(criteria.maxDuration);
                }
                addTagChip(durationText, "duration");
            }

            // 分辨率
            if (criteria.resolution != null) {
                addTagChip("📐分辨率:" + criteria.resolution, "resolution");
            }

            // 日期
            if (criteria.sortOrder != null) {
                addTagChip("📅日期:" + criteria.sortOrder, "date");
            }

            // MIME类型
            if (criteria.mimeType != null) {
                addTagChip("🏷格式:" + criteria.mimeType, "mime");
            }

            // 排除关键词
            for (String exclude : criteria.excludeKeywords) {
                addTagChip("❌排除:" + exclude, "exclude:" + exclude);
            }

            // 包含关键词
            for (String include : criteria.keywords) {
                addTagChip("📋关键词:" + include, "include:" + include);
            }
        }

        // 根据是否有按钮显示/隐藏重置按钮栏
        filterPanel.setVisibility(bottomBar2.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

}
