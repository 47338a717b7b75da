/*
 * Browses locally indexed videos in two levels: a root list of directories with aggregate info,
 * and a file list for one directory that always starts with a synthetic back entry of type 400.
 * Directory and file records come from POMediaVO queries; loadDirs and loadFiles feed
 * applySearchFilter and the shared MediaListAdapter. The fields rootMode, currentPath and
 * positionStack together record which level is shown, which directory is open and which root row
 * to scroll back to. Navigation changes run through animateContentChange, so each reload happens
 * after a short fade. File, folder and batch operations do their disk and database work on plain
 * threads and post results back with runOnUiThread.
 */
package com.android.video.local;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.video.VideoPlayActivity;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.cazaea.sweetalert.SweetAlertDialog;
import com.krossovochkin.bottomsheetmenu.BottomSheetMenu;
import com.nil.sdk.ui.BaseFragmentV4;
import com.nil.sdk.ui.BaseUtils;
import com.daltero.dratelor.R;
import com.daltero.dratelor.fragment.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import app.dratelor.AudioPlayHelper;
import app.dratelor.BottomSheetDialogHelper;
import app.dratelor.EmptyView;
import app.dratelor.InputDialog;
import app.dratelor.MediaFilter;
import app.dratelor.MediaInfoHelper;
import app.dratelor.MediaListAdapter;
import app.dratelor.MediaUtils;
import app.dratelor.OpenFileUtil;
import app.dratelor.VideoConfig;
import app.dratelor.VideoEditMenu;

/**
 * 本地视频列表
 */
public class VideoDirFragment extends BaseFragmentV4 implements VideoSegTabFragment.RefreshableChild,
        BottomSheetMenu.BottomSheetMenuListener, ThemeManager.ThemeAware, MediaListAdapter.ItemClickListener, MediaListAdapter.ItemLongClickListener, MediaListAdapter.SelectionListener, MediaListAdapter.ItemActionListener {


    /**
     * Bound by ButterKnife in onCreateView and released by unbinder.unbind() in onDestroyView, so
     * it must only be touched between those two calls.
     */
    @BindView(R.id.rv)
    RecyclerView rv;
    Unbinder unbinder;
    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout mSwipeRefresh;
    @BindView(R.id.toolbar_bar)
    View mToolbarBar;

    @BindView(R.id.et_search)
    EditText mEtSearch;

    @BindView(R.id.iv_sort)
    ImageView mIvSort;

    @BindView(R.id.iv_view_mode)
    ImageView mIvViewMode;

    @BindView(R.id.iv_more_actions)
    ImageView mIvMoreActions;

    @BindView(R.id.tv_status)
    TextView mTvStatus;

    /**
     * Created once by the first setRootMode call and reused afterwards; later mode switches only
     * reconfigure it through setDirMode, setPlaying and the listeners.
     */
    MediaListAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private RecyclerView.OnScrollListener scrollListener;
    private EmptyView emptyStateView;
    LayoutInflater layoutInflater;
    private LinearLayout breadcrumbContainer;
    private HorizontalScrollView breadcrumbScroll;
    private TextView sectionHeader;
    private ImageView clearSearchButton;
    private ImageView scrollToTopButton;

    // 多选模式 UI
    private View selectionToolbar;
    private ImageView closeSelectionButton;
    private TextView selectCountText;
    private TextView selectAllButton;
    private TextView invertSelectionButton;
    private TextView shareButton;
    private TextView deleteButton;

    /**
     * True while the directory list is shown, false while the files of currentPath are shown; many
     * methods read it live, including the swipe callback and showNormalBars.
     */
    public boolean rootMode = true;
    /**
     * Holds the root-list positions of the directories the user entered; each back action pops one
     * to scroll the root list back, and an empty stack falls back to position 0.
     */
    private Stack<Integer> positionStack = new Stack<>();
    /**
     * Unfiltered, unsorted copy of the directories from the last loadDirs call; searches and
     * sorting always start from it rather than from what the adapter currently shows.
     */
    private List<POMediaVO> allDirs = new ArrayList<>();
    /**
     * Null means no search filter; the search paths set it to null rather than leaving an empty
     * string.
     */
    private String searchKeyword = null;
    /**
     * Created with the fragment, so its posts run on the looper of the thread that constructed the
     * fragment; used only for the search debounce.
     */
    private Handler handler = new Handler();
    /**
     * Holds the pending debounced search so the next keystroke can cancel it before it runs.
     */
    private Runnable searchRunnable;
    /**
     * Directory whose files are shown in file mode; it stays null until the user first enters a
     * directory, and getCurrentItems needs it to be set.
     */
    private String currentPath = null;
    /**
     * Adapter position last clicked or opened in the item menu; onBottomSheetMenuItemSelected
     * reads it to find its target, and -1 means none.
     */
    int selectedPosition = -1;
    /**
     * Read from VideoConfig once when the fragment is constructed, then replaced only by
     * applySort, which also persists the new value.
     */
    private SortOption sortOption = VideoConfig.getSortOption();

    /**
     * Builds the view in a set order: bind the fields, wire the optional views, create the adapter
     * through setRootMode, then attach the empty view and the search bar. The empty view must come
     * after setRootMode because bindAdapter needs the adapter, and the root view takes focus so
     * onBackKey receives the back key.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.video_dir_ui, parent, false);
        unbinder = ButterKnife.bind(this, v);
        this.layoutInflater = inflater;
        // 面包屑（includes在dir_ui内）
        View breadcrumbInclude = v.findViewById(R.id.breadcrumb_bar);
        // The breadcrumb bar and several buttons are optional in the layout, so every lookup is
        // null-checked, and the methods that use these views check them again.
        if (breadcrumbInclude != null) {
            breadcrumbScroll = breadcrumbInclude.findViewById(R.id.breadcrumb_scroll);
            breadcrumbContainer = breadcrumbInclude.findViewById(R.id.breadcrumb_container);
        }

        sectionHeader = v.findViewById(R.id.tv_section_header);
        clearSearchButton = v.findViewById(R.id.iv_clear_search);
        if (clearSearchButton != null) {
            clearSearchButton.setOnClickListener(this::onClearSearchClick);
        }

        scrollToTopButton = v.findViewById(R.id.btn_scroll_to_top);
        if (scrollToTopButton != null) {
            scrollToTopButton.setOnClickListener(this::onScrollToTopClick);
            // 主题色背景由 updateScrollToTopButton() 在 onThemeChanged 中应用
        }

        selectionToolbar = v.findViewById(R.id.selection_toolbar);
        if (selectionToolbar != null) {
            closeSelectionButton = selectionToolbar.findViewById(R.id.iv_select_close);
            selectCountText = selectionToolbar.findViewById(R.id.tv_select_count);
            selectAllButton = selectionToolbar.findViewById(R.id.btn_select_all);
            invertSelectionButton = selectionToolbar.findViewById(R.id.btn_invert_selection);
            shareButton = selectionToolbar.findViewById(R.id.btn_share_selected);
            deleteButton = selectionToolbar.findViewById(R.id.btn_delete_selected);

            closeSelectionButton.setOnClickListener(this::onCloseSelectionClick);
            selectAllButton.setOnClickListener(this::onSelectAllClick);
            invertSelectionButton.setOnClickListener(this::onInvertSelectionClick);
            shareButton.setOnClickListener(this::onShareSelectedClick);
            deleteButton.setOnClickListener(this::onDeleteSelectedClick);
        }

        // SwipeRefresh 配置
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setColorSchemeColors(ThemeManager.getPrimaryColor2(getActivity()));
            mSwipeRefresh.setOnRefreshListener(this::onSwipeRefresh);
        }

        // 应用默认模式（目录模式），并创建适配器（只第一次创建）
        setRootMode(rootMode);

        // The adapter passed to bindAdapter below exists only because setRootMode has already run
        // above; reordering these calls would bind a null adapter.
        emptyStateView = new EmptyView(getActivity(), (ViewGroup) v);
        emptyStateView.show(R.drawable.ic_empty_video, "暂无视频文件", "设备中没有找到视频", null, null);
        emptyStateView.bindAdapter(adapter);

        // 搜索栏初始化
        bindSearchView();

        // 吸收返回键
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(this::onBackKey);

        // 应用主题
        ThemeManager.applyThemeToView(v, getContext());

        return v;
    }

    /**
     * Clearing the text also fires the search TextWatcher, which schedules its own debounced
     * filter; this method applies the filter at once and clears the stored keyword, so the list
     * updates without the 300 ms wait.
     */
    private void onClearSearchClick(View v) {
        mEtSearch.setText("");
        searchKeyword = null;
        applySearchFilter();
        hideKeyboard();
        VideoConfig.put2("last_search_keyword_videodir", "");
    }

    private void onScrollToTopClick(View v) {
        if (rv != null) rv.smoothScrollToPosition(0);
    }

    private void onCloseSelectionClick(View v) {
        exitSelectionMode();
    }

    /**
     * Acts as a toggle: when every item is already selected the selection is cleared, otherwise
     * all items are selected; the toolbar labels are refreshed in both cases.
     */
    private void onSelectAllClick(View v) {
        if (adapter != null) {
            if (adapter.isAllSelected()) {
                adapter.clearSelection();
            } else {
                adapter.selectAll();
            }
            updateSelectionUi();
        }
    }

    private void onInvertSelectionClick(View v) {
        if (adapter != null) {
            adapter.invertSelection();
            updateSelectionUi();
        }
    }

    private void onShareSelectedClick(View v) {
        shareSelected();
    }

    private void onDeleteSelectedClick(View v) {
        if (adapter != null && adapter.getSelectedCount() > 0) confirmBatchDelete();
    }

    private void onSwipeRefresh() {
        reloadDirs();
    }

    /**
     * Handles the back key only on ACTION_UP, so the matching DOWN event does not trigger a second
     * navigation. File mode is detected by a back entry (type 400) at adapter position 0; in root
     * mode it returns false and the key goes on to the activity.
     */
    private boolean onBackKey(View v, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) return false;
        if (adapter != null && adapter.getItemCount() > 0) {
            POMediaVO first = adapter.getItem(0);
            if (first != null && first.type == 400) {
                // Pops the root-list position saved when the directory was entered; with an empty
                // stack, for example after goToRoot cleared it, the root list opens at the top.
                int posToRestore = !positionStack.isEmpty() ? positionStack.pop() : 0;
                // 动画结束后返回根目录
                animateContentChange(() -> showRootAt(posToRestore));
                return true;
            }
        }
        return false;
    }

    /**
     * Switches back to the directory list and reloads it, then posts the scroll so it runs after
     * the RecyclerView has laid out the new items; scrolling at once could target rows that do not
     * exist yet.
     */
    private void showRootAt(int position) {
        rootMode = true;
        adapter.setDirMode(true);
        if (breadcrumbScroll != null) breadcrumbScroll.setVisibility(View.GONE);
        refreshContent();
        // 延迟滚动到原位置
        rv.post(() -> scrollRecyclerTo(position));
    }

    /**
     * Only linear and grid layout managers can scroll with an offset, so other managers are left
     * where they are; an offset of 0 puts the row at the top edge.
     */
    private void scrollRecyclerTo(int position) {
        if (rv.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) rv.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * Runs only while the view exists and the fragment is attached, because it reads the view tree
     * and the context. The adapter is invalidated so theme-dependent colors are recomputed, and
     * the drawables are applied one frame later through rv.post, after the rebind has happened.
     */
    @Override
    public void onThemeChanged() {
        if (getView() != null && isAdded() && getContext() != null) {
            ThemeManager.applyThemeToView(getView(), getContext());
            // 刷新下拉刷新颜色
            if (mSwipeRefresh != null) {
                mSwipeRefresh.setColorSchemeColors(ThemeManager.getPrimaryColor2(getContext()));
            }
            // 更新返回顶部按钮主题色
            updateScrollToTopButton();
            // notify adapter to recalculate theme-dependent colors
            if (adapter != null) adapter.notifyDataSetChanged();
            // apply list theme on the next frame
            if (rv != null) rv.post(this::applyThemeToList);
        }
    }

    /**
     * Checks again that the fragment is attached, because the post from onThemeChanged can run
     * after the fragment has left.
     */
    private void applyThemeToList() {
        if (isAdded() && getView() != null) {
            ThemeManager.AppTheme theme = ThemeManager.loadTheme(getContext());
            ThemeManager.applyThemeDrawables((ViewGroup) getView(), theme);
        }
    }

    /**
     * Rebuilds the round scroll-to-top background from the current primary color; it is called
     * from onThemeChanged, so each theme change updates the button.
     */
    private void updateScrollToTopButton() {
        if (scrollToTopButton == null) return;
        int seedColor = ThemeManager.getPrimaryColor2(getContext());
        int iconColor = ThemeManager.getTextOnPrimaryColor2(getContext());
        // 半透明主题色圆形背景
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        // The mask keeps the RGB bits and lowers the alpha byte to at most 0xe0, so an opaque
        // 0xFF112233 becomes 0xE0112233, about 88% opaque (224/255).
        bg.setColor(seedColor & 0xe0ffffff);
        scrollToTopButton.setBackground(bg);
        scrollToTopButton.setImageTintList(ColorStateList.valueOf(iconColor));
    }

    /**
     * Applies the theme and takes focus again so back presses reach onBackKey after another screen
     * was on top. Data is reloaded from the database on each resume instead of relying on what the
     * adapter held.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 重新应用主题
        onThemeChanged();
        // 重新获取焦点以接收返回键
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
        }
        // resume时刷新数据，而非依赖adapter缓存
        if (isAdded() && isVisible()) {
            // Reloads only when the fragment is visible, so a hidden tab does not query the
            // database; onHiddenChanged covers the moment it becomes visible.
            refreshContent();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // fragment从隐藏变为显示时刷新数据并应用主题
        if (!hidden && isAdded() && isVisible()) {
            onThemeChanged();
            refreshContent();
        }
        // 切换Tab时更新工具栏可见性
        updateToolbarState();
    }

    /**
     * Tears down in order: stops thumbnail loading and detaches the selection callback, unbinds
     * the empty view, and cancels any running fade. The fade is cancelled before unbinder.unbind()
     * because unbinding releases the bound views, including rv.
     */
    @Override
    public void onDestroyView() {
        if (adapter != null) {
            adapter.setThumbEnabled(false);
            adapter.setSelectionListener(null);
        }
        if (emptyStateView != null) emptyStateView.unbindAdapter();
        // 停止列表动画
        rv.animate().cancel();
        super.onDestroyView();
        unbinder.unbind();
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && mEtSearch != null) {
                imm.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Converts dp to pixels with rounding to the nearest whole pixel; at density 2.0, 48 dp gives
     * 96.5 and then 96, and at density 1.5 it gives 72.5 and then 72.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 刷新当前内容 */
    private void refreshContent() {
        // Picks the loader for the current level; both loaders end by pushing a new list into the
        // adapter.
        if (rootMode) {
            loadDirs();
        } else {
            loadFiles();
        }
    }

    /** 下拉刷新：重新加载当前内容 */
    private void reloadDirs() {
        // Shows the spinner, then hops to a worker thread that at once posts onReloadFinished back
        // to the UI thread, so the actual reload still runs on the UI thread.
        if (mSwipeRefresh != null) mSwipeRefresh.setRefreshing(true);
        new Thread(this::onReloadBackground).start();
    }

    /**
     * If the fragment has been detached, getActivity() is null and nothing is posted, which leaves
     * the spinner running.
     */
    private void onReloadBackground() {
        if (getActivity() != null) getActivity().runOnUiThread(this::onReloadFinished);
    }

    private void onReloadFinished() {
        refreshContent();
        if (mSwipeRefresh != null) mSwipeRefresh.setRefreshing(false);
        if (getView() != null) {
            // The count in the toast is the number of rows the adapter shows in root mode, which
            // is the search-filtered directory count; in file mode it is always 0.
            ToastUtils.showShort(getString(R.string.refreshed_dirs, rootMode ? adapter.getItemCount() : 0));
        }
    }

    /**
     * Builds the root list. Aggregate DirInfo for every directory is fetched in one batch,
     * thumbnails are filled in, and both the infos and a path-to-count map go into the adapter.
     * This has to happen before applySearchFilter, because sorting by size or time reads
     * adapter.getDirInfos(). When no directories exist, the adapter keeps its previous infos.
     */
    private void loadDirs() {
        List<POMediaVO> dirs = POMediaVO.getAllSortDirs();
        if (dirs == null) dirs = new ArrayList<>();
        // 预取目录聚合信息
        if (!dirs.isEmpty()) {
            List<String> dirPaths = new ArrayList<>();
            for (POMediaVO dir : dirs) {
                if (dir.parent_path != null) dirPaths.add(dir.parent_path);
            }
            if (!dirPaths.isEmpty()) {
                // Keys of this map are parent_path strings, the same keys that fileSizeOf,
                // lastModifiedOf and durationOf use for lookups later.
                Map<String, POMediaVO.DirInfo> infos = POMediaVO.getDirInfoBatch(dirPaths);
                POMediaVO.fillFirstThumbnails(infos);
                adapter.setDirInfos(infos);
                Map<String, Integer> countMap = new HashMap<>();
                for (Map.Entry<String, POMediaVO.DirInfo> en : infos.entrySet()) {
                    countMap.put(en.getKey(), en.getValue().fileCount);
                }
                adapter.setDirFileCounts(countMap);
            }
        }
        // Keeps its own copy, so later searches and sorts never change the list that the query
        // returned.
        allDirs = new ArrayList<>(dirs);
        updateSectionHeader(dirs);
        // Filtering also sorts the list and pushes it into the adapter, so loadDirs does not call
        // updateItems itself.
        applySearchFilter();
    }

    /**
     * Loads the files of currentPath fresh from the database. The back entry is taken out before
     * sorting and put back at index 0 afterwards, so every sort option except CUSTOM keeps it
     * first; with CUSTOM the list order is left unchanged.
     */
    private void loadFiles() {
        List<POMediaVO> items = getCurrentItems();
        // getCurrentItems already adds the back entry — extract it if present
        POMediaVO backEntry = null;
        if (!items.isEmpty() && items.get(0).type == 400) {
            backEntry = items.remove(0);
        }
        // Apply sorting unless CUSTOM
        if (sortOption != null && sortOption != SortOption.CUSTOM) {
            items = POMediaVO.sortMediaList(items, sortOption);
        }
        // Re-insert back entry at original position
        if (backEntry != null) {
            items.add(0, backEntry);
        }
        // Section header hidden for drill-in files (directory name shown in breadcrumb)
        if (sectionHeader != null) sectionHeader.setVisibility(View.GONE);
        // The search keyword is not applied here; file-mode filtering runs only when
        // applySearchFilter is called.
        adapter.updateItems(items);
        refreshBreadcrumb();
    }

    /**
     * Filters the current level by searchKeyword. In root mode it works on allDirs, then sorts
     * through getCurrentItemsFrom. In file mode it reloads from the database, filters, sorts and
     * keeps the back entry first. Each branch ends by updating the adapter and the empty view.
     */
    private void applySearchFilter() {
        if (rootMode) {
            // 根模式：过滤目录
            List<POMediaVO> filtered;
            if (searchKeyword == null || searchKeyword.isEmpty()) {
                filtered = new ArrayList<>(allDirs);
            } else {
                // The filter is parsed from the trimmed, lower-cased keyword; MediaFilter decides
                // what the keyword syntax means.
                MediaFilter.SearchFilter f = MediaFilter.parseFilter(searchKeyword.toLowerCase().trim());
                filtered = new ArrayList<>();
                for (POMediaVO d : allDirs) {
                    if (MediaFilter.matches(MediaFilter.fromPoMedia(d), f)) {
                        filtered.add(d);
                    } else {
                        // Fallback match: a directory that fails the parsed filter is still kept
                        // when its full path contains the keyword in any case, so typing "movies"
                        // keeps "/sdcard/Movies".
                        String kw = searchKeyword.toLowerCase();
                        if (d.parent_path != null && d.parent_path.toLowerCase().contains(kw)) {
                            filtered.add(d);
                        }
                    }
                }
            }
            // Sorting comes after filtering, so only the matching directories are ordered.
            filtered = getCurrentItemsFrom(filtered);
            adapter.updateItems(filtered);
            if (filtered.isEmpty() && searchKeyword != null && !searchKeyword.isEmpty()) {
                emptyStateView.show(R.drawable.ic_empty_search, getString(R.string.search_no_result_dir), "试试其他关键词", null, null);
            } else {
                updateEmptyState();
            }
        } else {
            // 文件模式：分离返回项，过滤视频，重新排序
            List<POMediaVO> items = getCurrentItems();
            // Same back-entry handling as loadFiles: detach it, work on the real files, and put it
            // back at index 0 at the end.
            POMediaVO backEntry = null;
            if (!items.isEmpty() && items.get(0).type == 400) {
                backEntry = items.remove(0);
            }
            // 如果无搜索关键词，按所选排序并保留返回项
            if (searchKeyword == null || searchKeyword.isEmpty()) {
                if (sortOption != null && sortOption != SortOption.CUSTOM) {
                    items = POMediaVO.sortMediaList(items, sortOption);
                }
                if (backEntry != null) items.add(0, backEntry);
                adapter.updateItems(items);
                updateEmptyState();
                return;
            }
            // 过滤
            MediaFilter.SearchFilter f = MediaFilter.parseFilter(searchKeyword.toLowerCase().trim());
            List<POMediaVO> filtered = new ArrayList<>();
            for (POMediaVO v : items) {
                if (MediaFilter.matches(MediaFilter.fromPoMedia(v), f)) {
                    filtered.add(v);
                }
            }
            if (sortOption != null && sortOption != SortOption.CUSTOM) {
                filtered = POMediaVO.sortMediaList(filtered, sortOption);
            }
            if (backEntry != null) filtered.add(0, backEntry);
            adapter.updateItems(filtered);
            if (filtered.isEmpty()) {
                emptyStateView.show(R.drawable.ic_empty_search, getString(R.string.search_no_result_file), "试试其他关键词", null, null);
            } else {
                updateEmptyState();
            }
        }
    }

    /**
     * Chooses the empty-view text by level; callers use it whenever no search-specific empty
     * message applies.
     */
    private void updateEmptyState() {
        if (rootMode) {
            emptyStateView.show(R.drawable.ic_empty_video, "暂无视频文件", "设备中没有找到视频", null, null);
        } else {
            emptyStateView.show(R.drawable.ic_empty_video, "此目录为空", "文件夹中没有视频文件", null, null);
        }
    }

    /**
     * The first call creates the adapter, the layout and the swipe helper; later calls reuse the
     * adapter and only reapply the mode, grid flag, thumbnails and selection listener. Either way
     * the breadcrumb ends up visible only in file mode.
     */
    public void setRootMode(boolean isRoot) {
        this.rootMode = isRoot;
        // A null adapter means this is the first call, from onCreateView; onDestroyView leaves the
        // adapter in place, so a recreated view takes the else branch.
        if (adapter == null) {
            // 只第一次创建
            adapter = new MediaListAdapter(getContext(), rootMode);
            // setPlaying is given the grid-mode flag, the same value isPlaying() is checked
            // against in setupRecyclerView.
            adapter.setPlaying(VideoConfig.isGridMode());
            adapter.setThumbEnabled(true);
            adapter.setClickListener(this);
            adapter.setLongClickListener(this);
            adapter.setActionListener(this);
            adapter.setSelectionListener(this);

            // The layout manager and scroll listener must be in place before the swipe helper is
            // attached to rv below.
            setupRecyclerView();

            // 滑动删除（左滑）：仅在二级目录模式下启用
            itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                // Swiping is allowed only to the left, and dragging is turned off by always
                // refusing moves.
                @Override
                public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public boolean isItemViewSwipeEnabled() {
                    // 仅在文件模式（二级目录）且非多选模式下允许滑动删除
                    return !rootMode && !adapter.isSelectMode();
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder vh, int direction) {
                    // A negative position means the row is no longer bound to the adapter, so the
                    // swipe is ignored.
                    int pos = vh.getAdapterPosition();
                    if (pos < 0) return;
                    POMediaVO vo = adapter.getItem(pos);
                    if (vo == null || vo.type == 400) { adapter.notifyItemChanged(pos); return; }

                    // 弹出确认对话框
                    adapter.notifyItemChanged(pos);
                    // The swiped row is first redrawn in place with notifyItemChanged so it does
                    // not stay swiped off-screen while the confirm dialog is open; cancelling the
                    // dialog leaves the item untouched.
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getString(R.string.confirm_delete))
                            .setContentText(String.format(getString(R.string.confirm_delete_format), vo.title != null ? vo.title : ""))
                            .setCancelText(getString(R.string.cancel))
                            .setConfirmText(getString(R.string.confirm))
                            .setConfirmClickListener(sweetAlertDialog -> {
                                // The row is removed only from the adapter at first; the file and
                                // its database row are deleted only when the Snackbar is dismissed
                                // by anything other than its action. Undo therefore only needs a
                                // reload, because the database still holds the record.
                                sweetAlertDialog.dismiss();
                                // 立即从列表移除
                                adapter.removeItem(pos);
                                // 显示Snackbar，点击取消时重新加载列表
                                Snackbar.make(rv, getString(R.string.file_deleted), Snackbar.LENGTH_LONG)
                                        .setAction(getString(R.string.cancel), view -> onUndoDelete(view))
                                        .addCallback(new Snackbar.Callback() {
                                            // DISMISS_EVENT_ACTION is the case where the user
                                            // tapped the Snackbar's action; every other way of
                                            // dismissing it, such as timeout, swipe or being
                                            // replaced, commits the delete.
                                            @Override
                                            public void onDismissed(Snackbar snackbar, int event) {
                                                // 未点击取消时，后台真正删除文件
                                                if (event != DISMISS_EVENT_ACTION) {
                                                    new Thread(() -> deleteFileInBackground(vo)).start();
                                                }
                                            }
                                        })
                                        .show();
                            })
                            .show();
                }

                // Restores the removed row by reloading from the database, which still has it
                // because the delete runs only after the Snackbar is dismissed.
                private void onUndoDelete(View view) {
                    // 重新加载当前列表
                    refreshContent();
                }

                // Runs on a worker thread and deletes the file and its thumbnail first, then the
                // database row; any exception is logged, and the list is not refreshed here.
                private void deleteFileInBackground(POMediaVO vo) {
                    try {
                        File file = new File(vo.path);
                        MediaUtils.deleteMediaFile(file, vo.thumb_path, getActivity());
                        new PODbHelper<>().delete2(vo);
                    } catch (Exception e) {
                        Log.e("VideoDirFragment", "Exception", e);
                    }
                }
            });
            itemTouchHelper.attachToRecyclerView(rv);

        } else {
            // When the adapter already exists, it picks up the new level and the current grid
            // flag, and the layout is rebuilt because the manager can differ between the two
            // levels.
            adapter.setDirMode(rootMode);
            adapter.setPlaying(VideoConfig.isGridMode());
            adapter.setThumbEnabled(true);
            adapter.setSelectionListener(this);
            setupRecyclerView();
            // The helper is already attached to rv after the first call, so attaching it again is
            // expected to leave it as it was.
            itemTouchHelper.attachToRecyclerView(rv);
        }

        // 面包屑仅在文件模式显示
        if (breadcrumbScroll != null) {
            // setRootMode controls only the breadcrumb here; the section header is handled by
            // loadDirs, loadFiles and the selection bars.
            breadcrumbScroll.setVisibility(rootMode ? View.GONE : View.VISIBLE);
        }
    }

    /** 根据屏幕方向和显示模式设置 RecyclerView 布局和适配器 */
    private void setupRecyclerView() {
        // The grid has 2 columns in portrait and 4 in landscape.
        int spanCount = 2;
        if (getActivity() != null && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 4;
        }
        // Both grid branches build the same manager, so the grid is used whenever
        // adapter.isPlaying() is true, at either level; otherwise the list is a vertical linear
        // list.
        if (!rootMode && adapter.isPlaying()) {
            GridLayoutManager grid = new GridLayoutManager(getActivity(), spanCount);
            rv.setLayoutManager(grid);
        } else if (rootMode && adapter.isPlaying()) {
            GridLayoutManager grid = new GridLayoutManager(getActivity(), spanCount);
            rv.setLayoutManager(grid);
        } else {
            LinearLayoutManager manager = new LinearLayoutManager(getActivity());
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            rv.setLayoutManager(manager);
        }
        rv.setAdapter(adapter);

        // 添加滚动监听器
        if (scrollListener != null) rv.removeOnScrollListener(scrollListener);
        // Any earlier listener is removed first, because setupRecyclerView runs on every
        // setRootMode and toggleViewMode call, and listeners would otherwise pile up on rv.
        rv.addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (scrollToTopButton == null) return;

                // 取第一个可见项的位置
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                int lastVisibleItem = -1;
                if (lm instanceof LinearLayoutManager) {
                    lastVisibleItem = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
                } else if (lm instanceof GridLayoutManager) {
                    lastVisibleItem = ((GridLayoutManager) lm).findFirstVisibleItemPosition();
                }

                // 第一个可见项位置超过10时显示按钮，否则隐藏
                boolean shouldShow = lastVisibleItem > 10;
                // The button shows once the first visible position is 11 or more and hides at 10
                // or less; the visibility is changed only when it differs from the current state.
                if (scrollToTopButton.getVisibility() != (shouldShow ? View.VISIBLE : View.GONE)) {
                    scrollToTopButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Rebuilds the whole breadcrumb each time: a clickable root crumb, then the segments of
     * currentPath, with a leading ellipsis when the path has more than three segments. The last
     * segment gets no click listener and is drawn bold. Afterwards the bar is scrolled to its
     * right end.
     */
    private void refreshBreadcrumb() {
        if (breadcrumbContainer == null) return;
        breadcrumbContainer.removeAllViews();
        // The root crumb is always present and always clickable; onRootCrumbClick does nothing
        // while root mode is already active.
        addBreadcrumbItem(getString(R.string.breadcrumb_root), this::onRootCrumbClick);

        if (currentPath != null) {
            String[] parts = currentPath.split("/");
            // 计算有效段列表
            List<String> validParts = new ArrayList<>();
            StringBuilder pathSoFar = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].isEmpty()) continue;
                pathSoFar.append("/").append(parts[i]);
                validParts.add(parts[i]);
            }

            int startIdx = 0;
            // Example for "/storage/emulated/0/Movies/Clips": parts has 6 entries with an empty
            // one at index 0, validParts has 5, so startIdx = 5 - 3 + 1 = 3 and only "0", "Movies"
            // and "Clips" are shown after the ellipsis. Because of the leading empty entry, this
            // shows exactly the last three segments.
            boolean needEllipsis = validParts.size() > 3;
            if (needEllipsis) {
                // 起始下标按 parts 数组计（含开头的空段）
                startIdx = validParts.size() - 3 + 1;
                // 省略号
                addBreadcrumbSeparator();
                TextView tvEllipsis = new TextView(getContext());
                tvEllipsis.setText(getString(R.string.breadcrumb_ellipsis));
                tvEllipsis.setTextColor(0xffbbbbbb);
                tvEllipsis.setTextSize(12);
                tvEllipsis.setPadding(4, 0, 4, 0);
                tvEllipsis.setOnClickListener(v -> onEllipsisClick(v));
                breadcrumbContainer.addView(tvEllipsis);
            }

            // 累积路径用于点击，仅显示 parts 下标不小于 startIdx 的段
            StringBuilder accPath = new StringBuilder();
            // Hidden segments still extend accPath before the startIdx check, so a click on a
            // visible crumb navigates to its full absolute path, such as
            // "/storage/emulated/0/Movies".
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].isEmpty()) {
                    accPath = new StringBuilder();
                    continue;
                }
                accPath.append("/").append(parts[i]);
                if (i < startIdx) {
                    continue;
                }
                addBreadcrumbSeparator();
                String pathForClick = accPath.toString();
                // The last entry of parts is the open directory itself; String.split drops
                // trailing empty strings, so a trailing slash in currentPath does not change which
                // crumb is last.
                boolean isLast = (i == parts.length - 1);
                addBreadcrumbItem(parts[i], isLast ? null : v -> onCrumbClick(pathForClick, v));
            }
        }

        if (breadcrumbScroll != null) {
            breadcrumbScroll.post(this::scrollBreadcrumbEnd);
        }
    }

    /**
     * In file mode, returns to the directory list after the fade; goToRoot clears positionStack,
     * so the root list is not scrolled back to an earlier row.
     */
    private void onRootCrumbClick(View v) {
        if (!rootMode) {
            animateContentChange(this::goToRoot);
        }
    }

    private void goToRoot() {
        rootMode = true;
        adapter.setDirMode(true);
        positionStack.clear();
        if (breadcrumbScroll != null) breadcrumbScroll.setVisibility(View.GONE);
        refreshContent();
    }

    private static void onEllipsisClick(View v) {
        ToastUtils.showShort("点击省略号:完整路径功能开发中");
    }

    /**
     * Jumps to an ancestor directory while staying in file mode; positionStack is left alone, so a
     * later back action still restores the root row of the directory that was first entered.
     */
    private void onCrumbClick(String dirPath, View v) {
        currentPath = dirPath;
        animateContentChange(this::onCrumbNavigated);
    }

    private void onCrumbNavigated() {
        refreshContent();
    }

    /**
     * Posted from refreshBreadcrumb so it runs after the new crumbs have been measured; otherwise
     * the scroll would stop at the old content width.
     */
    private void scrollBreadcrumbEnd() {
        breadcrumbScroll.fullScroll(View.FOCUS_RIGHT);
    }

    private void addBreadcrumbSeparator() {
        TextView tv = new TextView(getContext());
        tv.setText(" > ");
        tv.setTextColor(0xffbbbbbb);
        tv.setTextSize(12);
        breadcrumbContainer.addView(tv);
    }

    /**
     * A null listener marks the current directory: it gets the darker color and a bold typeface
     * and cannot be clicked.
     */
    private void addBreadcrumbItem(String text, View.OnClickListener click) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextColor(click != null ? 0xff666666 : 0xff3c3c3c);
        tv.setTextSize(13);
        tv.setPadding(4, 0, 4, 0);
        if (click != null) {
            tv.setOnClickListener(click);
        } else {
            tv.setTypeface(null, android.graphics.Typeface.BOLD);
        }
        breadcrumbContainer.addView(tv);
    }

    /** RecyclerView 内容切换动画：从半透明淡入，结束后执行切换 */
    private void animateContentChange(Runnable action) {
        // Cancels any fade in progress so its end action does not run as well, then drops the list
        // to 30% opacity and fades it back to full over 200 ms. The action runs only after the
        // fade ends, so the old content fades in first and is then replaced.
        rv.animate().cancel();
        rv.setAlpha(0.3f);
        rv.animate().alpha(1f).setDuration(200).withEndAction(() -> onAnimationEnd(action)).start();
    }

    /**
     * Alpha is set to 1 explicitly before the action runs, in case the animation ended short of 1.
     */
    private void onAnimationEnd(Runnable action) {
        rv.setAlpha(1f);
        if (action != null) action.run();
    }

    /**
     * Classifies each directory path: "/storage/emulated…" or "/sdcard…" counts as internal, any
     * other "/storage…" path as SD card, and anything else as other. Entries with no path are
     * skipped. With dirs under "/storage/emulated/0/DCIM" and "/storage/sd/Movies", two groups are
     * present and the combined label is shown.
     */
    private void updateSectionHeader(List<POMediaVO> dirs) {
        if (sectionHeader == null) return;
        boolean hasInternal = false, hasSdcard = false, hasOther = false;
        for (POMediaVO d : dirs) {
            if (d.parent_path == null) continue;
            if (d.parent_path.startsWith("/storage/emulated") || d.parent_path.startsWith("/sdcard")) {
                hasInternal = true;
            } else if (d.parent_path.startsWith("/storage") && !d.parent_path.startsWith("/storage/emulated")) {
                hasSdcard = true;
            } else {
                hasOther = true;
            }
        }
        // When more than one group is present, the combined internal/SD label is used even if one
        // of the groups is "other"; when only "other" is present, the header is hidden.
        int sections = (hasInternal ? 1 : 0) + (hasSdcard ? 1 : 0) + (hasOther ? 1 : 0);
        if (sections > 1) {
            sectionHeader.setVisibility(View.VISIBLE);
            sectionHeader.setText(getString(R.string.section_internal) + " / " + getString(R.string.section_sdcard));
        } else if (hasInternal) {
            sectionHeader.setVisibility(View.VISIBLE);
            sectionHeader.setText(getString(R.string.section_internal));
        } else if (hasSdcard) {
            sectionHeader.setVisibility(View.VISIBLE);
            sectionHeader.setText(getString(R.string.section_sdcard));
        } else {
            sectionHeader.setVisibility(View.GONE);
        }
    }

    /** 返回当前目录下的所有文件 */
    public List<POMediaVO> getCurrentItems() {
        // The file-mode source list, read fresh from the database for currentPath on each call, so
        // currentPath must not be null here.
        List<POMediaVO> videos = POMediaVO.getDirFiles(currentPath);
        if (videos == null) videos = new ArrayList<>();
        // 应用最小文件大小过滤
        long minSize = VideoConfig.getFileMinSize();
        // A minimum size of 0 or less turns the size filter off; otherwise smaller files are
        // removed through the iterator, which allows removing while looping.
        if (minSize > 0) {
            Iterator<POMediaVO> iter = videos.iterator();
            while (iter.hasNext()) {
                POMediaVO v = iter.next();
                if (v.type != 400 && v.file_size < minSize) iter.remove();
            }
        }
        // 添加'返回上级'项在开头（type 400 表示返回项）
        POMediaVO back = new POMediaVO();
        back.title = "返回上级";
        // The back entry's parent_path holds only the last path segment of currentPath, not a full
        // path, while its path holds the full directory path.
        back.parent_path = new File(currentPath).getName();
        back.type = 400;
        back.path = currentPath;
        videos.add(0, back);
        return videos;
    }

    /**
     * Dispatches by row: the back entry returns to the root list and restores the saved row, a
     * directory in root mode is entered, and a file in file mode is played. selectedPosition is
     * recorded before the null check, so the menu handler can still find the row.
     */
    @Override
    public void onItemClick(MediaListAdapter adapter, View view, int position) {
        selectedPosition = position;
        POMediaVO item = adapter.getItem(position);
        if (item == null) return;

        if (item.type == 400) {
            int posToRestore = !positionStack.isEmpty() ? positionStack.pop() : 0;
            animateContentChange(() -> onAnimationEnd2(posToRestore));
        } else if (rootMode) {
            // The clicked root position is pushed before switching, so the later back action can
            // scroll the root list back to this directory.
            positionStack.push(position);
            currentPath = item.parent_path;
            rootMode = false;
            this.adapter.setDirMode(false);
            if (breadcrumbScroll != null) breadcrumbScroll.setVisibility(View.VISIBLE);
            animateContentChange(this::refreshAfterEnter);
        } else {
            // 文件模式 → 播放
            playVideo(item, position);
        }
    }

    /**
     * Same steps as showRootAt: switch to root mode, hide the breadcrumb, reload, and scroll to
     * the restored row after layout.
     */
    private void onAnimationEnd2(int posToRestore) {
        rootMode = true;
        adapter.setDirMode(true);
        if (breadcrumbScroll != null) breadcrumbScroll.setVisibility(View.GONE);
        refreshContent();
        rv.post(() -> scrollRecyclerToOffset(posToRestore));
    }

    /**
     * Same behavior as scrollRecyclerTo: it acts only for linear or grid managers and puts the row
     * at the top with no offset.
     */
    private void scrollRecyclerToOffset(int position) {
        if (rv.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) rv.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

    private void refreshAfterEnter() {
        refreshContent();
    }

    /** 跳转到指定目录（供外部调用） */
    public void openDirectory(String targetPath) {
        // Does nothing when the fragment has no view or the path is empty, because the steps below
        // touch the adapter, the breadcrumb and rv.
        if (!isAdded() || getView() == null) return;
        if (targetPath == null || targetPath.isEmpty()) return;

        // 如果处于文件模式，先返回根目录
        if (!rootMode) {
            // Resets to root first so that, like a click, this call starts from a clean root state
            // with an empty stack.
            rootMode = true;
            adapter.setDirMode(true);
            positionStack.clear();
            if (breadcrumbScroll != null) breadcrumbScroll.setVisibility(View.GONE);
        }

        // 找到目标目录在 allDirs 中的位置
        List<POMediaVO> dirs = getCurrentItemsFrom(allDirs);
        // The index is searched in the sorted but unfiltered allDirs, and it is pushed only when
        // found; an unknown path still opens, but back then scrolls the root list to position 0.
        int targetPosition = -1;
        for (int i = 0; i < dirs.size(); i++) {
            if (targetPath.equals(dirs.get(i).parent_path)) {
                targetPosition = i;
                break;
            }
        }

        if (targetPosition >= 0) {
            positionStack.push(targetPosition);
        }

        // 进入目标目录
        currentPath = targetPath;
        rootMode = false;
        adapter.setDirMode(false);
        if (breadcrumbScroll != null) breadcrumbScroll.setVisibility(View.VISIBLE);
        animateContentChange(this::refreshAfterOpen);
    }

    private void refreshAfterOpen() {
        refreshContent();
    }



    /**
     * Every selection change from the adapter only refreshes the toolbar counters and buttons.
     */
    @Override
    public void onItemSelectChanged(POMediaVO video, int selectedCount, boolean isSelectMode) {
        updateSelectionUi();
    }

    @Override
    public void onSelectStarted(POMediaVO video, int position) {
        startSelectionMode();
    }

    /**
     * Called by the adapter when selection mode turns on or off, which keeps the bars in step even
     * when the adapter changes mode by itself.
     */
    @Override
    public void onSelectModeChanged(boolean isSelectMode) {
        if (isSelectMode) {
            showSelectionBars();
        } else {
            showNormalBars();
        }
        updateSelectionUi();
    }

    /**
     * Turns on the adapter's selection mode only if it is off, then shows the selection bars and
     * refreshes the counts.
     */
    private void startSelectionMode() {
        if (adapter == null) return;
        if (!adapter.isSelectMode()) {
            adapter.setSelectMode(true);
        }
        showSelectionBars();
        updateSelectionUi();
    }

    private void exitSelectionMode() {
        if (adapter != null) adapter.setSelectMode(false);
        showNormalBars();
    }

    private void showSelectionBars() {
        if (selectionToolbar != null) selectionToolbar.setVisibility(View.VISIBLE);
        // 返回顶部按钮上移到选择模式工具栏上方
        if (scrollToTopButton != null) scrollToTopButton.setTranslationY(-dpToPx(48));
        // The main toolbar, the breadcrumb and the section header are hidden while the selection
        // toolbar takes their place; showNormalBars restores them.
        if (mToolbarBar != null) mToolbarBar.setVisibility(View.GONE);
        if (breadcrumbScroll != null) breadcrumbScroll.setVisibility(View.GONE);
        if (sectionHeader != null) sectionHeader.setVisibility(View.GONE);
    }

    /**
     * Reverses showSelectionBars, but only in the current mode: the breadcrumb is shown only in
     * file mode, and the section header is recomputed from allDirs only in root mode.
     */
    private void showNormalBars() {
        if (selectionToolbar != null) selectionToolbar.setVisibility(View.GONE);
        // 返回顶部按钮回到原位
        if (scrollToTopButton != null) scrollToTopButton.setTranslationY(0);
        if (mToolbarBar != null) mToolbarBar.setVisibility(View.VISIBLE);
        if (!rootMode && breadcrumbScroll != null) breadcrumbScroll.setVisibility(View.VISIBLE);
        if (rootMode) updateSectionHeader(allDirs);
    }

    /**
     * Refreshes the count text, the select-all label and icon, and the share and delete buttons
     * from the adapter's current selection.
     */
    private void updateSelectionUi() {
        if (adapter == null) return;
        int count = adapter.getSelectedCount();
        boolean hasSelection = count > 0;
        boolean allSelected = adapter.isAllSelected();

        if (selectCountText != null) {
            selectCountText.setText(count > 0
                    ? String.format(getString(R.string.selected_count), count)
                    : getString(R.string.selected_count_zero));
        }

        if (selectAllButton != null) {
            // 更新全选按钮图标和文字
            selectAllButton.setCompoundDrawablesWithIntrinsicBounds(
                    allSelected ? R.drawable.ic_select_all : R.drawable.ic_select_all_no,
                    0, 0, 0);
            selectAllButton.setText(allSelected
                    ? getString(R.string.deselect_all)
                    : getString(R.string.select_all));
        }

        if (shareButton != null) {
            // With nothing selected, share and delete are disabled and dimmed to 35% opacity; one
            // or more selected items makes them fully opaque and enabled.
            shareButton.setAlpha(hasSelection ? 1f : 0.35f);
            shareButton.setEnabled(hasSelection);
        }
        if (deleteButton != null) {
            deleteButton.setAlpha(hasSelection ? 1f : 0.35f);
            deleteButton.setEnabled(hasSelection);
        }
    }

    @Override
    public void onItemLongClick(MediaListAdapter adapter, View view, int position) {
        // Long press opens the folder menu only for real directory rows in root mode; in file mode
        // and on the back entry it does nothing.
        if (!rootMode) return;
        POMediaVO vo = adapter.getItem(position);
        if (vo == null || vo.type == 400) return;

        // 弹出文件夹操作菜单
        new BottomSheetMenu.Builder(getContext(), new BottomSheetMenu.BottomSheetMenuListener() {
            @Override
            public void onCreateBottomSheetMenu(MenuInflater inflater, Menu menu) {
                inflater.inflate(R.menu.menu_video_dir_folder, menu);
            }

            @Override
            public void onBottomSheetMenuItemSelected(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.action_rename_dir) {
                    renameDir(vo);
                } else if (id == R.id.action_delete_dir) {
                    confirmDeleteDir(vo);
                } else if (id == R.id.action_clear_dir) {
                    confirmClearDir(vo);
                }
            }
        }).show();
    }

    /**
     * The action button on a file row opens the file menu, but only when the file still exists on
     * disk; otherwise it shows a toast with the file name.
     */
    @Override
    public void onItemAction(MediaListAdapter adapter, View view, int position) {
        POMediaVO item = adapter.getItem(position);
        if (item == null || item.type == 400) return;
        File file = new File(item.path);
        if (!file.exists()) {
            BaseUtils.popMyToast(getActivity(), file.getName() + "文件已删除");
        } else {
            showVideoMenu(item, position, view);
        }
    }

    /**
     * Entry point for the parent tab; it does nothing before the fragment is attached or before
     * the adapter has been created.
     */
    @Override
    public void requestRefresh() {
        if (!isAdded() || adapter == null) return;
        refreshContent();
    }

    /**
     * Checks that the file exists and is a video, then starts the player. When the adapter holds
     * more than one row, a playlist is built from its video files in display order.
     */
    private void playVideo(POMediaVO item, int position) {
        if (item == null || item.path == null) return;
        File file = new File(item.path);
        if (!file.exists()) {
            BaseUtils.popMyToast(getActivity(), file.getName() + "文件已删除");
            return;
        }
        if (!MediaUtils.isVideoFile(file)) {
            BaseUtils.popMyToast(getActivity(), "非视频文件,无法播放");
            return;
        }
        // 启动播放 Activity
        List<POMediaVO> allItems = adapter.getItems();
        // Example: rows [back, a.mp4, notes.txt, b.mp4] with b clicked give the paths [a, b],
        // titles [a, b] and currentIndex 1; the back entry and the non-video file are skipped.
        if (allItems != null && allItems.size() > 1) {
            ArrayList<String> playlistPaths = new ArrayList<>();
            ArrayList<String> playlistTitles = new ArrayList<>();
            int currentIndex = -1;
            for (int i = 0; i < allItems.size(); i++) {
                POMediaVO v = allItems.get(i);
                if (v == null || v.path == null || v.type == 400) continue;
                if (MediaUtils.isVideoFile(new File(v.path))) {
                    playlistPaths.add(v.path);
                    playlistTitles.add(v.title != null ? v.title : "");
                    if (v.path.equals(item.path)) {
                        currentIndex = playlistPaths.size() - 1;
                    }
                }
            }
            // A playlist is used only when at least two videos were found and the clicked one is
            // among them; otherwise the player gets just this file.
            if (playlistPaths.size() > 1 && currentIndex >= 0) {
                VideoPlayActivity.startWithPlaylist(getActivity(), file.getAbsolutePath(),
                        item.title, true, playlistPaths, playlistTitles, currentIndex);
            } else {
                VideoPlayActivity.start2(getActivity(), file.getAbsolutePath());
            }
        } else {
            VideoPlayActivity.start2(getActivity(), file.getAbsolutePath());
        }
    }

    /**
     * Builds the per-file bottom sheet by adding rows to the dialog layout; each row dismisses the
     * dialog before it runs its action. The existence check is repeated because the menu handlers
     * rely on the file being present.
     */
    private void showVideoMenu(POMediaVO item, int position, View anchor) {
        selectedPosition = position;
        File file = new File(item.path);
        if (!file.exists()) {
            BaseUtils.popMyToast(getActivity(), file.getName() + "文件已删除");
            return;
        }
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        View menuView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_more_menu, null);
        dialog.setContentView(menuView);

        TextView tvTitle = menuView.findViewById(R.id.tv_menu_title);
        tvTitle.setText(item.title);
        LinearLayout ll = menuView.findViewById(R.id.ll_menu_items);

        // 播放
        addMenuItem(ll, R.drawable.ic_popup_play, "播放", 0xFF333333, v -> {
            dialog.dismiss();
            playVideo(item, position);
        });
        // 编辑视频
        addMenuItem(ll, R.drawable.ic_popup_edit, "编辑视频", 0xFF333333, v -> {
            dialog.dismiss();
            VideoEditMenu.show(getActivity(), file.getAbsolutePath());
        });
        // 第三方播放
        addMenuItem(ll, R.drawable.ic_popup_third_play, "第三方播放", 0xFF333333, v -> {
            dialog.dismiss();
            AudioPlayHelper.openInExternalPlayer(getActivity(), file);
        });
        addMenuDivider(ll);
        // 重命名
        addMenuItem(ll, R.drawable.ic_popup_rename, "重命名", 0xFF333333, v -> {
            dialog.dismiss();
            renameFile(item);
        });
        // 分享
        addMenuItem(ll, R.drawable.ic_popup_share, "分享", 0xFF333333, v -> {
            dialog.dismiss();
            shareFile(file);
        });
        // 删除
        addMenuItem(ll, R.drawable.ic_popup_delete, "删除", ThemeManager.getAccentColor2(getContext()), v -> {
            dialog.dismiss();
            confirmDeleteFile(item);
        });
        addMenuDivider(ll);
        // 移动到
        addMenuItem(ll, R.drawable.ic_move_to, "移动到...", 0xFF333333, v -> {
            dialog.dismiss();
            showMoveNotReady(item);
        });
        // 查看文件属性
        addMenuItem(ll, R.drawable.ic_popup_property, "查看文件属性", 0xFF333333, v -> {
            dialog.dismiss();
            showFileInfo(file);
        });

        dialog.show();
    }

    /**
     * Inflates one menu row into the container; the delete icon alone has its color filter
     * removed, so it keeps its own drawable colors.
     */
    private void addMenuItem(LinearLayout container, int iconRes, String label, int textColor, View.OnClickListener l) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View item = inflater.inflate(R.layout.item_popup_menu, container, false);
        ImageView icon = item.findViewById(R.id.iv_menu_icon);
        TextView text = item.findViewById(R.id.tv_menu_label);
        icon.setImageResource(iconRes);
        text.setText(label);
        text.setTextColor(textColor);
        if (iconRes == R.drawable.ic_popup_delete) {
            icon.setColorFilter(null);
        }
        item.setOnClickListener(l);
        container.addView(item);
    }

    private void addMenuDivider(LinearLayout container) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View divider = inflater.inflate(R.layout.menu_divider, container, false);
        container.addView(divider);
    }

    /**
     * Renames a folder on disk and then rewrites the stored paths: the files inside it first, then
     * every nested directory record. The disk and database work runs on a worker thread, and
     * results are posted back to the UI thread.
     */
    private void renameDir(POMediaVO item) {
        if (item.parent_path == null) return;
        File dir = new File(item.parent_path);
        String oldName = dir.getName();
        new InputDialog(getContext(),
                getString(R.string.action_rename_dir),
                "",
                oldName,
                getString(R.string.confirm),
                getString(R.string.cancel),
                new InputDialog.InputListener() {
                    @Override
                    public void onInput(InputDialog dialog, String newName) {
                        if (StringUtils.isEmpty(newName)) {
                            ToastUtils.showShort("请输入文件夹名!");
                        } else {
                            dialog.dismiss();
                            // The new folder sits beside the old one, in the same parent; an
                            // existing target is refused before any rename is tried.
                            File newDir = new File(dir.getParent(), newName);
                            if (newDir.exists()) {
                                ToastUtils.showShort(getString(R.string.folder_already_exists));
                                return;
                            }
                            new Thread(() -> renameDirOnDisk(dir, newDir, item)).start();
                        }
                    }

                    // If renameTo fails, the database is left unchanged and only the failure toast
                    // is shown.
                    private void renameDirOnDisk(File dir, File newDir, POMediaVO item) {
                        boolean success = dir.renameTo(newDir);
                        if (success) {
                            try {
                                PODbHelper<POMediaVO> poHelper = new PODbHelper<>();
                                // Children are queried by the old path, which the database still
                                // holds at this point; each record then gets the new folder as
                                // parent_path, and its file name is kept under the new folder
                                // path.
                                List<POMediaVO> children = POMediaVO.getDirFiles(item.parent_path);
                                if (children != null) {
                                    for (POMediaVO v : children) {
                                        v.parent_path = newDir.getAbsolutePath();
                                        v.path = newDir.getAbsolutePath() + "/" + new File(v.path).getName();
                                        poHelper.update2(v);
                                    }
                                }
                                // Nested directory records are updated after the direct children.
                                updateChildPaths(item.parent_path, newDir.getAbsolutePath());
                            } catch (Exception e) {
                                Log.e("VideoDirFragment", "Exception", e);
                            }
                            if (getActivity() != null) getActivity().runOnUiThread(() -> onRenameSuccess());
                        } else {
                            if (getActivity() != null) getActivity().runOnUiThread(this::onRenameFailed);
                        }
                    }

                    private void onRenameSuccess() {
                        ToastUtils.showShort(getString(R.string.file_rename_success));
                        refreshContent();
                    }

                    private void onRenameFailed() {
                        ToastUtils.showShort(getString(R.string.file_rename_fail));
                    }
                }).show();
    }

    /**
     * Rewrites every directory record below the old folder. The prefix check includes the trailing
     * "/", so "/a/Movies2" is not taken as a child of "/a/Movies". Example: with old "/a/Movies"
     * and new "/a/Films", "/a/Movies/2020" becomes "/a/Films/2020".
     */
    private void updateChildPaths(String oldParentPath, String newParentPath) {
        try {
            List<POMediaVO> allDirs = POMediaVO.getAllSortDirs();
            PODbHelper<POMediaVO> helper = new PODbHelper<>();
            for (POMediaVO d : allDirs) {
                if (d.parent_path != null && d.parent_path.startsWith(oldParentPath + "/")) {
                    d.parent_path = newParentPath + d.parent_path.substring(oldParentPath.length());
                    helper.update2(d);
                }
            }
        } catch (Exception e) {
            Log.e("VideoDirFragment", "Exception", e);
        }
    }

    /**
     * Allows deleting only folders that are empty on disk; a null listing, which File.list returns
     * on an I/O error or for a non-directory, passes the check as empty.
     */
    private void confirmDeleteDir(POMediaVO item) {
        if (item.parent_path == null) return;
        File dir = new File(item.parent_path);
        String[] children = dir.list();
        if (children != null && children.length > 0) {
            ToastUtils.showShort(getString(R.string.dir_not_empty));
            return;
        }
        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.confirm_delete_dir))
                .setCancelText(getString(R.string.cancel))
                .setConfirmText(getString(R.string.confirm))
                .setConfirmClickListener(sweetAlertDialog -> deleteDirOnDisk(dir, sweetAlertDialog))
                .show();
    }

    private void deleteDirOnDisk(File dir, SweetAlertDialog sweetAlertDialog) {
        // The delete runs directly in the dialog callback on the UI thread; File.delete removes a
        // directory only if it is empty.
        boolean deleted = dir.delete();
        sweetAlertDialog.dismiss();
        if (deleted) {
            ToastUtils.showShort(getString(R.string.dir_deleted));
            refreshContent();
        } else {
            ToastUtils.showShort(getString(R.string.file_deleted_fail));
        }
    }

    /**
     * Lists the folder once and reuses that snapshot for both the count in the dialog and the
     * files deleted later, so entries added after the dialog opened are not deleted.
     */
    private void confirmClearDir(POMediaVO item) {
        if (item.parent_path == null) return;
        File dir = new File(item.parent_path);
        String[] children = dir.list();
        int childCount = children != null ? children.length : 0;
        if (childCount == 0) {
            ToastUtils.showShort("文件夹已为空");
            return;
        }
        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.clear_dir_confirm, dir.getName(), childCount))
                .setCancelText(getString(R.string.cancel))
                .setConfirmText("清空")
                .setConfirmClickListener(sweetAlertDialog -> startClearDir(children, dir, item, sweetAlertDialog))
                .show();
    }

    private void startClearDir(String[] children, File dir, POMediaVO item, SweetAlertDialog sweetAlertDialog) {
        new Thread(() -> clearDirFiles(children, dir, item, sweetAlertDialog)).start();
    }

    /**
     * Runs on a worker thread: deletes each listed entry through MediaUtils with no thumbnail
     * path, then deletes the folder's database rows, skipping back entries. A database failure is
     * logged, and the UI is updated either way.
     */
    private void clearDirFiles(String[] children, File dir, POMediaVO item, SweetAlertDialog sweetAlertDialog) {
        if (children != null) {
            for (String child : children) {
                File f = new File(dir, child);
                MediaUtils.deleteMediaFile(f, null, getActivity());
            }
        }
        try {
            List<POMediaVO> dbFiles = POMediaVO.getDirFiles(item.parent_path);
            if (dbFiles != null) {
                PODbHelper<POMediaVO> helper = new PODbHelper<>();
                for (POMediaVO v : dbFiles) {
                    if (v.type != 400) helper.delete2(v);
                }
            }
        } catch (Exception e) {
            Log.e("VideoDirFragment", "Exception", e);
        }
        if (getActivity() != null) getActivity().runOnUiThread(() -> onClearDirDone(sweetAlertDialog));
    }

    private void onClearDirDone(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismiss();
        ToastUtils.showShort(getString(R.string.dir_cleared));
        refreshContent();
    }

    // ──────────────────────────────────────────────────────────────────
    //  多选 / 批量操作实现
    // ──────────────────────────────────────────────────────────────────

    private void confirmBatchDelete() {
        // The selection is captured when the dialog opens, so later changes to the selection do
        // not affect which items the confirmed delete removes.
        if (adapter == null) return;
        List<POMediaVO> selected = adapter.getSelectedItems();
        if (selected.isEmpty()) return;

        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.batch_delete_confirm, selected.size()))
                .setCancelText(getString(R.string.cancel))
                .setConfirmText("删除")
                .setConfirmClickListener(sweetAlertDialog -> startBatchDelete(selected, sweetAlertDialog))
                .show();
    }

    /**
     * Turns the same dialog into a progress view, then deletes on a worker thread;
     * onBatchDeleteDone later dismisses this dialog.
     */
    private void startBatchDelete(List<POMediaVO> selected, SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.setTitleText(getString(R.string.batch_delete_progress));
        sweetAlertDialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
        new Thread(() -> deleteBatch(selected, sweetAlertDialog)).start();
    }

    /**
     * Counts an item only when both the file delete call and the database delete finish without
     * throwing; a failed item is logged and the loop goes on with the next one.
     */
    private void deleteBatch(List<POMediaVO> selected, SweetAlertDialog sweetAlertDialog) {
        int count = 0;
        for (POMediaVO vo : selected) {
            try {
                File file = new File(vo.path);
                MediaUtils.deleteMediaFile(file, vo.thumb_path, getActivity());
                new PODbHelper<POMediaVO>().delete2(vo);
                count++;
            } catch (Exception e) {
                Log.e("VideoDirFragment", "Exception", e);
            }
        }
        final int finalCount = count;
        if (getActivity() != null) getActivity().runOnUiThread(() -> onBatchDeleteDone(sweetAlertDialog, finalCount));
    }

    private void onBatchDeleteDone(SweetAlertDialog sweetAlertDialog, int count) {
        sweetAlertDialog.dismiss();
        exitSelectionMode();
        ToastUtils.showShort(getString(R.string.batch_delete_done, count));
        refreshContent();
    }

    /**
     * Only one selected file can be shared; with several selected a toast is shown instead. In
     * both cases selection mode is closed afterwards, and a missing single file is skipped
     * silently.
     */
    private void shareSelected() {
        if (adapter == null) return;
        List<POMediaVO> selected = adapter.getSelectedItems();
        if (selected.isEmpty()) return;

        // 使用系统分享（一次只能分享一个文件）
        if (selected.size() == 1) {
            File file = new File(selected.get(0).path);
            if (file.exists()) shareFile(file);
        } else {
            // 多个文件：不支持
            ToastUtils.showShort("系统限制,仅支持分享单个文件");
        }
        exitSelectionMode();
    }

    private void showMoveNotReady(POMediaVO item) {
        ToastUtils.showShort("移动到功能开发中");
    }

    @Override
    public void onCreateBottomSheetMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.menu_local_video_click_video, menu);
    }

    /**
     * Handles the file menu declared by onCreateBottomSheetMenu, acting on the row saved in
     * selectedPosition. A stale or missing index returns early, and a file that no longer exists
     * only shows a toast.
     */
    @Override
    public void onBottomSheetMenuItemSelected(MenuItem item) {
        if (selectedPosition < 0 || adapter == null) return;
        POMediaVO vo = adapter.getItem(selectedPosition);
        if (vo == null) return;
        File file = new File(vo.path);
        if (!file.exists()) {
            BaseUtils.popMyToast(getActivity(), file.getName() + "文件已删除");
            return;
        }
        int id = item.getItemId();
        if (id == R.id.action_rename) {
            renameFile(vo);
        } else if (id == R.id.action_edit) {
            VideoEditMenu.show(getActivity(), file.getAbsolutePath());
        } else if (id == R.id.action_open) {
            // The open action builds the same playlist as playVideo: video rows in display order,
            // with the back entry skipped, and falls back to a single file when fewer than two
            // videos exist or the selected one is not among them.
            List<POMediaVO> all = adapter.getItems();
            if (all != null && all.size() > 1) {
                ArrayList<String> playlistPaths = new ArrayList<>();
                ArrayList<String> playlistTitles = new ArrayList<>();
                int currentIndex = -1;
                for (int i = 0; i < all.size(); i++) {
                    POMediaVO v = all.get(i);
                    if (v == null || v.path == null || v.type == 400) continue;
                    if (MediaUtils.isVideoFile(new File(v.path))) {
                        playlistPaths.add(v.path);
                        playlistTitles.add(v.title != null ? v.title : "");
                        if (v.path.equals(vo.path)) {
                            currentIndex = playlistPaths.size() - 1;
                        }
                    }
                }
                if (playlistPaths.size() > 1 && currentIndex >= 0) {
                    VideoPlayActivity.startWithPlaylist(getActivity(), file.getAbsolutePath(),
                            vo.title, true, playlistPaths, playlistTitles, currentIndex);
                } else {
                    VideoPlayActivity.start2(getActivity(), file.getAbsolutePath());
                }
            } else {
                VideoPlayActivity.start2(getActivity(), file.getAbsolutePath());
            }
        } else if (id == R.id.action_del) {
            confirmDeleteFile(vo);
        } else if (id == R.id.action_share) {
            shareFile(file);
        } else if (id == R.id.action_info || id == R.id.action_file_info) {
            showFileInfo(file);
        } else if (id == R.id.action_file_dir) {
            // Opens the directory screen for the folder that contains this file.
            VideoDirActivity.start3(getActivity(), file.getParent());
        } else if (id == R.id.action_third_play) {
            AudioPlayHelper.openInExternalPlayer(getActivity(), file);
        }
    }

    /**
     * Shows a non-cancelable progress dialog while the media info is read on a worker thread; the
     * Activity is captured once, so the static helpers do not depend on the fragment staying
     * attached.
     */
    private void showFileInfo(File file) {
        final Activity act = getActivity();
        if (act == null) return;
        final SweetAlertDialog dialog = new SweetAlertDialog(act, SweetAlertDialog.PROGRESS_TYPE)
                .setTitleText("加载中...");
        dialog.setCancelable(false);
        dialog.show();
        new Thread(() -> loadFileInfo(file, act, dialog)).start();
    }

    /**
     * MediaInfoHelper is called off the UI thread, and the result dialog is posted back to the
     * captured Activity.
     */
    private static void loadFileInfo(File file, Activity act, SweetAlertDialog dialog) {
        final String info = MediaInfoHelper.getMediaInfo(file.getAbsolutePath());
        if (act != null) act.runOnUiThread(() -> showFileInfoDialog(dialog, act, info, file));
    }

    private static void showFileInfoDialog(SweetAlertDialog dialog, Activity act, String info, File file) {
        dialog.cancel();
        new SweetAlertDialog(act, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText("文件属性信息")
                .setContentText(info)
                .setCancelText("关闭")
                .setConfirmText("复制路径")
                .setConfirmClickListener(dialog1 -> copyPathToClipboard(act, file, dialog1))
                .show();
    }

    /**
     * Puts the absolute path of the file on the clipboard and closes the info dialog.
     */
    private static void copyPathToClipboard(Activity act, File file, SweetAlertDialog dialog) {
        ClipboardManager cmb = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(file.getAbsolutePath());
        ToastUtils.showShort("复制成功");
        dialog.dismiss();
    }

    private void shareFile(File file) {
        OpenFileUtil.share(file);
    }

    /**
     * Deletes a single file synchronously inside the dialog callback on the UI thread, then
     * reloads. requestRefresh reloads a second time when the fragment is attached and the adapter
     * exists.
     */
    private void confirmDeleteFile(POMediaVO item) {
        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText("确定删除")
                .setContentText("确定删除文件「" + item.title + "」吗?")
                .setCancelText("取消")
                .setConfirmText("确定")
                .setConfirmClickListener(sDialog -> {
                    File file = new File(item.path);
                    // Success is judged by delete2 removing the row. The file deletion result is
                    // not checked.
                    MediaUtils.deleteMediaFile(file, null, getActivity());
                    PODbHelper<POMediaVO> poHelper = new PODbHelper<>();
                    if (poHelper.delete2(item) > 0) {
                        BaseUtils.popMyToast(getActivity(), file.getName() + "文件删除成功!");
                    } else {
                        BaseUtils.popMyToast(getActivity(), file.getName() + "文件删除失败!");
                    }
                    refreshContent();
                    requestRefresh();
                    sDialog.dismiss();
                })
                .show();
    }

    /**
     * The user edits only the base name; the old extension is added back, so "clip.mp4" renamed to
     * "trip" becomes "trip.mp4", and a file without an extension gets the name exactly as typed.
     */
    private void renameFile(POMediaVO item) {
        if (item == null || adapter == null) return;
        final File file = new File(item.path);
        final String ext = FileUtils.getFileExtension(file);
        String oldName = FileUtils.getFileNameNoExtension(file);
        new InputDialog(getContext(),
                "重命名",
                "",
                oldName,
                "确定",
                "取消",
                new InputDialog.InputListener() {
                    @Override
                    public void onInput(InputDialog dialog, String fullName) {
                        if (StringUtils.isEmpty(fullName)) {
                            ToastUtils.showShort("请输入文件名!");
                        } else {
                            dialog.dismiss();
                            String newName = StringUtils.isEmpty(ext) ? fullName : fullName + "." + ext;
                            if (FileUtils.rename(file, newName)) {
                                BaseUtils.popMyToast(getActivity(), "文件重命名成功!");
                                item.title = newName;
                                // The new path is rebuilt from the old parent folder, and the same
                                // record object is updated in place and stored, so the adapter
                                // shows the change after notifyDataSetChanged without a reload.
                                item.path = file.getParent() + File.separator + newName;
                                PODbHelper<POMediaVO> poHelper = new PODbHelper<>();
                                poHelper.update2(item);
                                adapter.notifyDataSetChanged();
                            } else {
                                BaseUtils.popMyToast(getActivity(), "文件重命名失败!");
                            }
                        }
                    }
                }).show();
    }

    /**
     * Creates a subfolder of currentPath, so it is refused in root mode or before any directory
     * was opened; mkdirs also creates missing parent folders.
     */
    private void createNewFolder() {
        if (rootMode || currentPath == null) {
            ToastUtils.showShort("请在文件模式下使用新建文件夹");
            return;
        }
        new InputDialog(getContext(),
                getString(R.string.action_new_folder),
                "",
                getString(R.string.new_folder_hint),
                getString(R.string.confirm),
                getString(R.string.cancel),
                new InputDialog.InputListener() {
                    @Override
                    public void onInput(InputDialog dialog, String name) {
                        if (StringUtils.isEmpty(name)) {
                            ToastUtils.showShort("请输入文件夹名!");
                        } else {
                            dialog.dismiss();
                            File newDir = new File(currentPath, name);
                            if (newDir.exists()) {
                                ToastUtils.showShort(getString(R.string.folder_already_exists));
                                return;
                            }
                            if (newDir.mkdirs()) {
                                ToastUtils.showShort(getString(R.string.new_folder_created));
                                refreshContent();
                            } else {
                                ToastUtils.showShort(getString(R.string.new_folder_failed));
                            }
                        }
                    }
                }).show();
    }

    /**
     * Starts the scan for database records whose files are gone; the scan runs on a worker thread
     * because it checks each path on disk.
     */
    private void checkDeletedRecords() {
        new Thread(this::collectDeletedRecords).start();
    }

    /**
     * Checks the directory records together with the records of the current folder; any record
     * whose path no longer exists on disk is collected for removal.
     */
    private void collectDeletedRecords() {
        List<POMediaVO> dbRecords = POMediaVO.getAllSortDirs();
        if (dbRecords == null) dbRecords = new ArrayList<>();
        List<POMediaVO> dirChildren = POMediaVO.getDirFiles(currentPath);
        if (dirChildren != null) dbRecords.addAll(dirChildren);

        List<POMediaVO> deleted = new ArrayList<>();
        for (POMediaVO vo : dbRecords) {
            if (vo.path != null && !new File(vo.path).exists()) {
                deleted.add(vo);
            }
        }

        final int count = deleted.size();
        // With nothing to clean, only a toast is shown and no dialog opens.
        if (count == 0) {
            if (getActivity() != null) getActivity().runOnUiThread(this::showNoDeletedRecords);
            return;
        }

        if (getActivity() != null) getActivity().runOnUiThread(() -> confirmCleanDeleted(count, deleted));
    }

    private void showNoDeletedRecords() {
        ToastUtils.showShort(getString(R.string.no_deleted_records));
    }

    private void confirmCleanDeleted(int count, List<POMediaVO> deleted) {
        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.action_clean_deleted))
                .setContentText(getString(R.string.clean_deleted_confirm, count))
                .setCancelText(getString(R.string.cancel))
                .setConfirmText(getString(R.string.confirm))
                .setConfirmClickListener(sweetAlertDialog -> startCleanDeleted(deleted, count, sweetAlertDialog))
                .show();
    }

    private void startCleanDeleted(List<POMediaVO> deleted, int count, SweetAlertDialog sweetAlertDialog) {
        new Thread(() -> removeDeletedRecords(deleted, sweetAlertDialog, count)).start();
    }

    /**
     * Deletes the collected rows on a worker thread, ignoring each row that fails. The toast
     * reports the count found during the scan, not the number actually deleted.
     */
    private void removeDeletedRecords(List<POMediaVO> deleted, SweetAlertDialog sweetAlertDialog, int count) {
        PODbHelper<POMediaVO> poHelper = new PODbHelper<>();
        for (POMediaVO v : deleted) {
            try { poHelper.delete2(v); } catch (Exception ignored) {}
        }
        if (getActivity() != null) getActivity().runOnUiThread(() -> onCleanDeletedDone(sweetAlertDialog, count));
    }

    private void onCleanDeletedDone(SweetAlertDialog sweetAlertDialog, int count) {
        sweetAlertDialog.dismiss();
        ToastUtils.showShort(getString(R.string.clean_deleted_done, count));
        refreshContent();
    }

    /**
     * Restores the last saved keyword into the field and into searchKeyword, but does not filter
     * yet; the list is filtered when refreshContent runs, for example from onResume.
     */
    private void bindSearchView() {
        // Restore last search
        String last = VideoConfig.get("last_search_keyword_videodir");
        if (!TextUtils.isEmpty(last)) {
            if (mEtSearch != null) { mEtSearch.setText(last); mEtSearch.setSelection(last.length()); }
            searchKeyword = last.trim();
            if (clearSearchButton != null) clearSearchButton.setVisibility(View.VISIBLE);
        }
        // Each change cancels the pending search and schedules a new one 300 ms later, so typing
        // "abc" quickly runs one filter for "abc" instead of three. The runnable reads the
        // Editable when it runs, so it always uses the latest text.
        mEtSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(final Editable s) {
                String currentKeyword = s != null ? s.toString().trim() : "";
                if (clearSearchButton != null) clearSearchButton.setVisibility(currentKeyword.isEmpty() ? View.GONE : View.VISIBLE);
                if (searchRunnable != null) handler.removeCallbacks(searchRunnable);
                searchRunnable = () -> {
                    searchKeyword = s.toString().trim();
                    if (searchKeyword.isEmpty()) searchKeyword = null;
                    applySearchFilter();
                    if (searchKeyword != null && !searchKeyword.isEmpty()) {
                        VideoConfig.put2("last_search_keyword_videodir", searchKeyword);
                    } else { VideoConfig.put2("last_search_keyword_videodir", ""); }
                };
                handler.postDelayed(searchRunnable, 300);
            }
        });
        // The keyboard's search action applies the filter at once and saves the keyword; a
        // debounced search queued by the watcher may still run afterwards with the same text.
        mEtSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchKeyword = mEtSearch.getText().toString().trim();
                if (searchKeyword.isEmpty()) searchKeyword = null;
                applySearchFilter();
                if (searchKeyword != null && !searchKeyword.isEmpty()) {
                    VideoConfig.put2("last_search_keyword_videodir", searchKeyword);
                } else { VideoConfig.put2("last_search_keyword_videodir", ""); }
                return true;
            }
            return false;
        });
        mIvSort.setOnClickListener(v -> showSortDialog());
        mIvViewMode.setOnClickListener(v -> toggleViewMode());
        mIvMoreActions.setOnClickListener(v -> showMoreActionsMenu());
        // Initial toolbar icon state for directory mode
        updateToolbarState();
    }

    /** Update toolbar icons & visibility for current directory mode */
    private void updateToolbarState() {
        // Update view mode icon (grid ↔ list)
        if (mIvViewMode != null) {
            mIvViewMode.setVisibility(View.VISIBLE);
            // The icon shows the mode a tap would switch to: the list icon while the grid is
            // active, the grid icon while the list is active.
            mIvViewMode.setImageResource(
                VideoConfig.isGridMode() ? R.drawable.ic_view_list : R.drawable.ic_view_grid);
        }
        // Update search hint
        if (mEtSearch != null) {
            mEtSearch.setHint("搜索目录或视频");
        }
    }

    /**
     * The more-actions sheet changes by level: "new folder" is offered only in file mode, while
     * cleaning stale records and refreshing are always offered.
     */
    private void showMoreActionsMenu() {
        BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_more_menu, null);
        dialog.setContentView(view);

        TextView tvTitle = view.findViewById(R.id.tv_menu_title);
        tvTitle.setText(rootMode ? "目录操作" : "文件操作");
        LinearLayout ll = view.findViewById(R.id.ll_menu_items);

        if (!rootMode) {
            addMenuItem(ll, R.drawable.ic_create_new_folder, "新建文件夹", 0xFF333333, v -> {
                dialog.dismiss(); createNewFolder();
            });
        }
        addMenuItem(ll, R.drawable.ic_clean_deleted, "清理已删除记录", 0xFF333333, v -> {
            dialog.dismiss(); checkDeletedRecords();
        });
        addMenuItem(ll, R.drawable.ic_refresh, "刷新", 0xFF333333, v -> {
            dialog.dismiss(); reloadDirs();
        });

        dialog.show();
    }

    // ==================== Sorting ====================

    /** Return a sorted copy of the given list, or the list itself when no sorting applies. */
    private List<POMediaVO> getCurrentItemsFrom(List<POMediaVO> items) {
        // Used for the root directory list; the input list itself is returned for null, empty,
        // unset or CUSTOM cases, so callers must not rely on getting a copy.
        if (items == null || items.isEmpty() || sortOption == null || sortOption == SortOption.CUSTOM)
            return items;
        List<POMediaVO> sorted = new ArrayList<>(items);
        Collections.sort(sorted, (a, b) -> compareItems(a, b));
        return sorted;
    }

    /**
     * Orders directories by the chosen SortOption, then inverts the result for descending options.
     * Size and time prefer the aggregate DirInfo of the directory and fall back to the record's
     * own fields; any other option compares as equal and keeps the existing order.
     */
    private int compareItems(POMediaVO a, POMediaVO b) {
        switch (sortOption) {
            case NAME_ASC: case NAME_DESC: {
                String pa = a.parent_path != null ? new File(a.parent_path).getName() : "";
                String pb = b.parent_path != null ? new File(b.parent_path).getName() : "";
                // Names are compared by the last path segment, ignoring case, so "clips" comes
                // before "Movies" in ascending order.
                int cmp = String.CASE_INSENSITIVE_ORDER.compare(pa, pb);
                return sortOption.ascending ? cmp : -cmp;
            }
            case SIZE_ASC: case SIZE_DESC: {
                int cmp = Long.compare(fileSizeOf(a), fileSizeOf(b));
                return sortOption.ascending ? cmp : -cmp;
            }
            case TIME_ASC: case TIME_DESC: {
                int cmp = Long.compare(lastModifiedOf(a), lastModifiedOf(b));
                return sortOption.ascending ? cmp : -cmp;
            }
            case DURATION_ASC: case DURATION_DESC: {
                int cmp = Integer.compare(durationOf(a), durationOf(b));
                return sortOption.ascending ? cmp : -cmp;
            }
            default:
                return 0;
        }
    }

    /**
     * Uses the directory's total size from DirInfo when the adapter has an entry for this path,
     * otherwise the record's own file_size.
     */
    private long fileSizeOf(POMediaVO v) {
        if (adapter != null && adapter.getDirInfos() != null) {
            POMediaVO.DirInfo di = adapter.getDirInfos().get(v.parent_path);
            if (di != null) return di.totalSize;
        }
        return v.file_size;
    }

    /**
     * The directory's latest time is used only when it is positive; a zero or missing value falls
     * back to the record's own last_modify_time.
     */
    private long lastModifiedOf(POMediaVO v) {
        if (adapter != null && adapter.getDirInfos() != null) {
            POMediaVO.DirInfo di = adapter.getDirInfos().get(v.parent_path);
            if (di != null && di.latestTime > 0) return di.latestTime;
        }
        return v.last_modify_time;
    }

    /**
     * The duration options compare the DirInfo fileCount of the directory, and 0 when the adapter
     * has no info for that path.
     */
    private int durationOf(POMediaVO v) {
        if (adapter != null && adapter.getDirInfos() != null) {
            POMediaVO.DirInfo di = adapter.getDirInfos().get(v.parent_path);
            if (di != null) return di.fileCount;
        }
        return 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { super.onCreateOptionsMenu(menu, inflater); }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { return super.onOptionsItemSelected(item); }

    /**
     * Labels and icons are matched to SortOption.values() by index, so they assume the first eight
     * constants are in exactly this order; an option with no match, such as CUSTOM or null, leaves
     * currentIdx at -1 and nothing is highlighted.
     */
    private void showSortDialog() {
        SortOption[] options = SortOption.values();
        int currentIdx = -1;
        for (int i = 0; i < options.length; i++) {
            if (options[i] == sortOption) { currentIdx = i; break; }
        }
        String[] labels = {
            getString(R.string.sort_by_name_asc),
            getString(R.string.sort_by_name_desc),
            getString(R.string.sort_by_size_asc),
            getString(R.string.sort_by_size_desc),
            getString(R.string.sort_by_time_asc),
            getString(R.string.sort_by_time_desc),
            getString(R.string.sort_by_duration_asc),
            getString(R.string.sort_by_duration_desc)
        };
        int icons[] = {
            R.drawable.ic_sort_name, R.drawable.ic_sort_name,
            R.drawable.ic_sort_size, R.drawable.ic_sort_size,
            R.drawable.ic_sort_time, R.drawable.ic_sort_time,
            R.drawable.ic_sort_duration, R.drawable.ic_sort_duration
        };
        new BottomSheetDialogHelper.Builder(getContext())
            .setTitle(getString(R.string.action_sort))
            .setIcon(R.drawable.ic_sort)
            .setItems(labels, icons, currentIdx, which -> applySort(options, which))
            .build();
    }

    /**
     * Stores and persists the chosen option, reloads, and then scrolls to the top after the new
     * layout, because the rows move under a different order.
     */
    private void applySort(SortOption[] options, int idx) {
        sortOption = options[idx];
        VideoConfig.setSortOption(sortOption);
        refreshContent();
        rv.post(this::scrollToTopDeferred);
    }

    private void scrollToTopDeferred() { rv.scrollToPosition(0); }

    // ==================== View Mode Toggle ====================
    private void toggleViewMode() {
        // Flips and persists the grid flag, passes it to the adapter through setPlaying, rebuilds
        // the layout manager, and reloads so the rows rebind in the new layout.
        boolean newGridMode = !VideoConfig.isGridMode();
        VideoConfig.setGridMode(newGridMode);
        if (adapter != null) adapter.setPlaying(newGridMode);
        setupRecyclerView();
        if (mIvViewMode != null) {
            mIvViewMode.setImageResource(newGridMode ? R.drawable.ic_view_list : R.drawable.ic_view_grid);
        }
        refreshContent();
    }

    /** 返回当前缓存目录数量 */
    public int getDirCount() {
        // Counts the cached unfiltered directories from the last loadDirs call, not the rows
        // currently shown.
        return allDirs != null ? allDirs.size() : 0;
    }
}
