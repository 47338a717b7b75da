/*
 * Shows the play history as a list: a single-thread executor reads every history record, checks
 * each file on disk and reads its duration, resolution and codec, then posts the list back to the
 * main thread, where a token drops results from older loads. applyFilter is the one path from the
 * loaded list to the adapter. It copies allItems, sorts the copy by sortMode, applies the parsed
 * search filter, and for the time-based modes groups rows under foldable date headers. Edit mode
 * shares a set of selected hrefs with the adapter for batch share and delete. Deletions leave the
 * UI at once but reach the database 5 seconds later, unless a Snackbar undo first adds their hrefs
 * to pendingDeleteHrefs.
 */
package app.dratelor;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.video.local.VideoHistoryVO;
import com.android.video.local.VideoSegTabFragment;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.cazaea.sweetalert.SweetAlertDialog;
import com.nil.sdk.ui.BaseFragmentV4;
import com.nil.sdk.ui.BaseUtils;
import com.daltero.dratelor.fragment.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 播放记录页.
 * 列表: RecyclerView + VideoHistoryAdapter (支持按日期分组, 可折叠)
 * 加载: 后台线程查询 + 主线程刷新
 */
public class VideoHistoryFragment extends BaseFragmentV4 implements VideoSegTabFragment.RefreshableChild, ThemeManager.ThemeAware {

    // 顶部搜索栏
    private EditText searchInput;
    /**
     * setupSearch uses sortButton, layoutToggleButton, editToggleButton and moreButton without
     * null checks, so the inflated layout has to contain all four.
     */
    private ImageView sortButton, layoutToggleButton, editToggleButton, moreButton;

    // 控件
    private RecyclerView recyclerView;
    /**
     * toggleViewMode replaces this with a new instance on every view-mode switch, so setupAdapter
     * reattaches the selection set and listeners each time.
     */
    private VideoHistoryAdapter adapter;
    /**
     * Holds the full, unfiltered result of the last accepted load. applyFilter copies it before
     * sorting, and select-all, invert and the edit bar's totals count this list rather than the
     * visible rows. Deletes and undos edit it in place so the next applyFilter matches the
     * adapter.
     */
    private List<VideoHistoryVO> allItems = new ArrayList<>();
    private EmptyView emptyView;
    private View progressView;

    // 状态
    private String searchKeyword = null;
    /**
     * Stored under sort_mode in video_history_prefs. Only modes 0 and 4 produce date sections in
     * buildSectionedList.
     */
    private int sortMode = 0;       // 0=最近播放,1=名称升序,2=名称降序,3=占用空间,4=时间升序
    // viewMode 从 VideoConfig 读取，确保全局一致
    private int viewMode = VideoConfig.isGridMode() ? 1 : 0;  // 0=列表 1=网格
    /**
     * Pull-to-refresh starts loadHistory. Its spinner is turned off only in onHistoryLoaded.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * While true, row taps and row-button taps toggle selection instead of playing or opening the
     * item menu.
     */
    private boolean editMode = false;
    /**
     * Selection is keyed by href, so it survives list rebuilds; records with a null href can never
     * be selected. The set is cleared whenever edit mode is entered or left.
     */
    private Set<String> selectedHrefs = new HashSet<>();
    // 已撤销删除的 hrefs (延时删除时跳过)
    private Set<String> pendingDeleteHrefs = new HashSet<>();
    // 编辑模式下方操作栏
    private View editBar;
    private ImageView editIcon, searchClearButton, scrollTopButton;
    private TextView selectionCountText, selectAllText, invertButton, shareButton, deleteButton;

    // 后台线程 + 主线程
    private java.util.concurrent.ExecutorService executor =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                // The executor has one worker thread, so loads, delayed deletes, clear-all and
                // invalid-record cleanup run one at a time in submission order. A reload submitted
                // after a delete therefore sees that delete.
                Thread t = new Thread(r, "history-db");
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });
    /**
     * Besides posting results to the UI, this handler schedules the 5-second delayed deletes.
     * Unlike searchHandler it is not cleared in onDestroyView, so those deletes still run after
     * the view is gone.
     */
    private android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    // 防止旧查询结果覆盖新查询
    private long loadToken = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // setupSearch runs before setupAdapter, so the adapter is still null while search is
        // wired. No filtering happens here; the first applyFilter comes when onResume's
        // loadHistory delivers data.
        View view = inflater.inflate(R.layout.f1, container, false);

        // 读取上次保存的排序方式，默认按最近播放
        SharedPreferences prefs = getActivity().getSharedPreferences("video_history_prefs", Context.MODE_PRIVATE);
        // The sort mode is read before any list is built so the first applyFilter already uses it.
        sortMode = prefs.getInt("sort_mode", 0);
        // viewMode 从 VideoConfig 读取，与播放页保持一致
        viewMode = VideoConfig.isGridMode() ? 1 : 0;

        recyclerView = view.findViewById(R.id.vl);
        swipeRefresh = view.findViewById(R.id.ym);
        swipeRefresh.setColorSchemeColors(ThemeManager.getPrimaryColor2(this.getContext()));
        // Pull-to-refresh reruns the full background load, including the file checks and metadata
        // reads.
        swipeRefresh.setOnRefreshListener(this::loadHistory);
        progressView = view.findViewById(R.id.z9);

        // 顶部按钮
        searchInput = view.findViewById(R.id.j1);
        sortButton = view.findViewById(R.id.oz);
        layoutToggleButton = view.findViewById(R.id.ph);
        editToggleButton = view.findViewById(R.id.o0);
        moreButton = view.findViewById(R.id.nx);
        searchClearButton = view.findViewById(R.id.n3);
        // The clear button is optional in the layout. Setting the text to empty also fires the
        // text watcher, which schedules one more debounced filter 300 ms later.
        if (searchClearButton != null) {
            searchClearButton.setOnClickListener(v -> {
                searchInput.setText("");
                searchKeyword = null;
                applyFilter();
                hideKeyboard();
                // Storing an empty keyword keeps setupSearch from restoring it next time, because
                // it skips empty values.
                VideoConfig.put2("last_search_keyword_history", "");
            });
        }
        scrollTopButton = view.findViewById(R.id.ex);
        if (scrollTopButton != null) {
            scrollTopButton.setOnClickListener(v -> {
                if (recyclerView != null) recyclerView.smoothScrollToPosition(0);
            });
        }
        // This call has to come after searchInput and the toolbar buttons are found, because it
        // attaches listeners to them directly.
        this.setupSearch();

        // 编辑模式下方操作栏
        editBar = view.findViewById(R.id.xg);
        // Each edit-bar control is optional; a missing control is left unwired.
        if (editBar != null) {
            editIcon = editBar.findViewById(R.id.op);
            selectionCountText = editBar.findViewById(R.id.a4p);
            selectAllText = editBar.findViewById(R.id.ey);
            invertButton = editBar.findViewById(R.id.e_);
            shareButton = editBar.findViewById(R.id.f0);
            deleteButton = editBar.findViewById(R.id.dj);
            if (editIcon != null) editIcon.setOnClickListener(v -> exitEditMode());
            if (selectAllText != null) selectAllText.setOnClickListener(v -> onSelectAllClick());
            if (invertButton != null) invertButton.setOnClickListener(v -> invertSelection());
            if (shareButton != null) shareButton.setOnClickListener(v -> shareSelected());
            if (deleteButton != null) deleteButton.setOnClickListener(v -> confirmDeleteSelected());
        }

        // 适配器 & 布局
        setupAdapter();

        // The span lookup asks the adapter for view types, so the adapter has to exist before the
        // layout manager is installed.
        setupLayoutManager();
        recyclerView.setAdapter(adapter);
        // 去顶部浮动按钮: 滚动超过一定位置才显示
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                if (scrollTopButton == null) return;
                RecyclerView.LayoutManager lm = rv.getLayoutManager();
                int first = -1;
                if (lm instanceof LinearLayoutManager) {
                    first = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
                } else if (lm instanceof GridLayoutManager) {
                    first = ((GridLayoutManager) lm).findFirstVisibleItemPosition();
                }
                // The button shows once the first visible adapter position is past 10, that is
                // from position 11, with headers counted as positions.
                boolean shouldShow = first > 10;
                // Visibility is written only when it changes, not on every scroll callback.
                if (scrollTopButton.getVisibility() != (shouldShow ? View.VISIBLE : View.GONE)) {
                    scrollTopButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
                }
            }
        });

        // EmptyView
        emptyView = new EmptyView(getContext(), (ViewGroup) view);
        // The hint is set before binding, and onDestroyView undoes the binding with unbindAdapter.
        emptyView.show(R.drawable.es, getString(R.string.history_empty_hint), "看过视频后会在这里留下记录", null, null);
        emptyView.bindAdapter(adapter);

        // 应用主题
        ThemeManager.applyThemeToView(view, getContext());

        return view;
    }

    // ================================================================
    //  事件回调
    // ================================================================

    private void setupSearch() {
        // 恢复上次搜索关键词
        String lastKeyword = VideoConfig.get("last_search_keyword_history");
        // The saved keyword is restored before the watcher is attached, so restoring it schedules
        // no debounced search. searchKeyword is set directly and first takes effect when
        // loadHistory's result reaches applyFilter; a keyword of only spaces becomes null.
        if (!android.text.TextUtils.isEmpty(lastKeyword) && searchInput != null) {
            searchInput.setText(lastKeyword);
            searchInput.setSelection(lastKeyword.length());
            searchKeyword = lastKeyword.trim();
            if (searchKeyword.isEmpty()) searchKeyword = null;
            if (searchClearButton != null && searchKeyword != null) {
                searchClearButton.setVisibility(View.VISIBLE);
            }
        }

        // 搜索框 - 防抖
        searchInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                // The clear button follows the trimmed text at once, while filtering waits for the
                // debounce.
                String keyword = s != null ? s.toString().trim() : "";
                if (searchClearButton != null) {
                    searchClearButton.setVisibility(keyword.isEmpty() ? View.GONE : View.VISIBLE);
                }
                // Each change cancels the pending run, so only the last change within 300 ms
                // filters. Typing "abc" quickly gives a single applyFilter call, 300 ms after the
                // "c".
                if (searchRunnable != null) searchHandler.removeCallbacks(searchRunnable);
                searchRunnable = () -> {
                    // The live Editable is read when the runnable fires, so the filter uses the
                    // text as it is at that moment.
                    searchKeyword = s.toString().trim();
                    if (searchKeyword.isEmpty()) searchKeyword = null;
                    applyFilter();
                    if (searchKeyword != null && !searchKeyword.isEmpty()) {
                        VideoConfig.put2("last_search_keyword_history", searchKeyword);
                    } else {
                        VideoConfig.put2("last_search_keyword_history", "");
                    }
                };
                searchHandler.postDelayed(searchRunnable, 300);
            }
        });
        searchInput.setOnEditorActionListener(this::handleSearchAction);

        // 排序按钮
        sortButton.setOnClickListener(this::onSortClick);

        // 列表/网格切换按钮
        updateLayoutIcon();
        layoutToggleButton.setOnClickListener(this::onViewToggleClick);

        // 多选按钮
        editToggleButton.setOnClickListener(this::onEditToggleClick);

        // 更多菜单按钮
        moreButton.setOnClickListener(this::onMoreClick);
    }

    private boolean handleSearchAction(TextView v, int actionId, android.view.KeyEvent event) {
        // The keyboard's search action filters at once instead of waiting for the debounce, and
        // returns true to consume the action. Other actions return false so their default handling
        // runs. A debounce that is already scheduled still fires and applies the same text again.
        if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
            searchKeyword = searchInput.getText().toString().trim();
            if (searchKeyword.isEmpty()) searchKeyword = null;
            applyFilter();
            if (searchKeyword != null && !searchKeyword.isEmpty()) {
                VideoConfig.put2("last_search_keyword_history", searchKeyword);
            } else {
                VideoConfig.put2("last_search_keyword_history", "");
            }
            return true;
        }
        return false;
    }

    private void onSortClick(View v) {
        showSortDialog();
    }

    private void onViewToggleClick(View v) {
        toggleViewMode();
    }

    private void onEditToggleClick(View v) {
        if (editMode) exitEditMode();
        else enterEditMode();
    }

    private void onMoreClick(View v) {
        showMoreMenu();
    }

    private void onSelectAllClick() {
        if (adapter != null) {
            // The button works as a toggle: when every loaded record is selected it clears the
            // selection, otherwise it selects all.
            if (isAllSelected()) clearSelection();
            else selectAll();
        }
    }

    private void updateLayoutIcon() {
        if (layoutToggleButton != null) {
            // The icon follows viewMode, where 0 is list and 1 is grid.
            layoutToggleButton.setImageResource(viewMode == 0 ? R.drawable.j2 : R.drawable.j3);
        }
    }

    /**
     * The search debounce has its own handler so onDestroyView can drop pending searches with
     * removeCallbacksAndMessages without cancelling mainHandler's delayed deletes.
     */
    private android.os.Handler searchHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * The last scheduled debounce task is kept so the next change can cancel it.
     */
    private Runnable searchRunnable;

    /**
     * 更多菜单 - 使用 BottomSheetDialog
     */
    private void showMoreMenu() {
        // Menu rows are added at runtime into the sheet's container through addMenuItem, and each
        // action dismisses the sheet before it runs.
        BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.ao, null);
        dialog.setContentView(sheetView);

        TextView titleText = sheetView.findViewById(R.id.a3p);
        titleText.setText("播放记录");

        LinearLayout itemsContainer = sheetView.findViewById(R.id.r1);

        // 清理已失效记录
        addMenuItem(itemsContainer, R.drawable.ec, "清理已失效记录", 0xFF333333, v -> {
            dialog.dismiss();
            // The scan runs on the executor, and the confirmation dialog comes back later on the
            // main thread.
            cleanInvalidAsync();
        });
        // 清空全部记录
        addMenuItem(itemsContainer, R.drawable.hg, "清空全部记录", ThemeManager.getAccentColor2(getContext()), v -> {
            dialog.dismiss();
            confirmClearAll();
        });
        dialog.show();
    }

    private void setContentHidden(boolean hide) {
        // Only progressView changes here: true sets it GONE and false sets it VISIBLE. Edit mode
        // calls this on entry and on exit.
        if (progressView != null) {
            progressView.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    private void setupAdapter() {
        // The adapter receives viewMode at construction, which is why toggleViewMode builds a new
        // adapter instead of changing the old one.
        adapter = new VideoHistoryAdapter(getContext(), viewMode);
        // The fragment's own selection set is passed in. The methods below change this same set
        // object and then ask the adapter to redraw.
        adapter.setSelectedHrefs(selectedHrefs);
        adapter.setItemListener(new VideoHistoryAdapter.OnItemActionListener() {
            @Override
            public void onItemClick(VideoHistoryVO vo, int pos) {
                // In edit mode a tap selects the row; otherwise it plays the record.
                if (editMode) {
                    toggleItemSelection(vo);
                } else {
                    onItemPlay(vo, pos);
                }
            }

            @Override
            public void onItemButtonClick(VideoHistoryVO vo, int pos, View btn) {
                if (editMode) {
                    toggleItemSelection(vo);
                } else {
                    showItemMenu(vo, pos, btn);
                }
            }

            @Override
            public void onItemLongClick(VideoHistoryVO vo, int pos) {
                // A long press outside edit mode enters edit mode and selects the pressed row.
                // Long presses during edit mode are ignored.
                if (!editMode) {
                    enterEditMode();
                    toggleItemSelection(vo);
                }
            }
        });
        // A header tap reports an adapter position, and toggleSection resolves it against the
        // adapter's current items.
        adapter.setGroupHeaderListener(position -> onAdapterItemClick(position));
    }

    private void onAdapterItemClick(int position) {
        toggleSection(position);
    }

    private void setupLayoutManager() {
        // Both modes use a GridLayoutManager and differ only in target item width: 180 dp per cell
        // in grid mode and 480 dp in list mode.
        int columns = viewMode == 1 ? columnCount(180) : columnCount(480);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        // Copied into a final local so the anonymous lookup can read it.
        final int spanCount = columns;
        // A row of view type 1 takes every span so a header sits alone on its row; any other row
        // takes one span.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 分组标题 (viewType 1) 占满整行
                if (adapter != null && adapter.getItemViewType(position) == 1) {
                    return spanCount;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Floors the screen width in dp divided by the item width, with a minimum of one column. For
     * example, 411 dp gives 411/180 = 2.28, so 2 grid columns, and 411/480 = 0.86, so 1 list
     * column; 1000 dp gives 5 grid columns and 2 list columns.
     */
    private int columnCount(int itemWidthDp) {
        int widthDp = getResources().getConfiguration().screenWidthDp;
        return Math.max(1, (int) (widthDp / (float) itemWidthDp));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    // ================================================================
    //  视图/排序切换
    // ================================================================

    private void toggleViewMode() {
        // Flips between 0 and 1 and stores the choice in VideoConfig so other screens read the
        // same mode.
        viewMode = viewMode == 0 ? 1 : 0;
        VideoConfig.setGridMode(viewMode == 1);
        // 重新设置适配器以适应新的 viewMode
        setupAdapter();
        // The new adapter needs the current edit flag, a layout manager sized for the new mode and
        // the empty view bound again. applyFilter then fills it from allItems without reading the
        // database again.
        adapter.setEditMode(editMode);
        setupLayoutManager();
        recyclerView.setAdapter(adapter);
        emptyView.bindAdapter(adapter);
        applyFilter();
        updateLayoutIcon();
    }

    private void showSortDialog() {
        // The entries are in the same order as the sortMode values 0 to 4, so the current mode is
        // preselected and the tapped index becomes the new mode as it is.
        CharSequence[] items = {
                getString(R.string.j_),
                getString(R.string.j7),
                getString(R.string.j9),
                getString(R.string.ja),
                getString(R.string.j6)
        };
        int[] icons = {R.drawable.id, R.drawable.ib, R.drawable.ib, R.drawable.ic, R.drawable.id};
        new BottomSheetDialogHelper.Builder(getContext())
                .setTitle(getString(R.string.jf))
                .setIcon(R.drawable.i9)
                .setItems(items, icons, sortMode, (BottomSheetDialogHelper.OnItemSelectedListener) which -> applySortMode(which))
                .build();
    }

    private void applySortMode(int mode) {
        sortMode = mode;
        // 保存排序方式到 SharedPreferences
        getActivity().getSharedPreferences("video_history_prefs", Context.MODE_PRIVATE)
                .edit().putInt("sort_mode", sortMode).apply();
        applyFilter();
        if (recyclerView != null) {
            // The scroll is posted so it runs after the new items are laid out; a direct call
            // would use the old list's positions.
            recyclerView.post(() -> scrollListToTop());
        }
    }

    private void scrollListToTop() {
        recyclerView.scrollToPosition(0);
    }

    // ================================================================
    //  应用主题
    // ================================================================

    @Override
    public void onThemeChanged() {
        // Theme calls need both a view and a context, so nothing happens when either is missing or
        // the fragment is detached.
        if (getView() == null || !isAdded() || getContext() == null) return;
        ThemeManager.applyThemeToView(getView(), getContext());
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeColors(ThemeManager.getPrimaryColor2(getContext()));
        }
        updateScrollTopStyle();
        // Rebinding every row lets existing rows take the new theme colours.
        if (adapter != null) adapter.notifyDataSetChanged();
        // post 后对整个视图应用主题资源
        if (recyclerView != null) {
            // Posted so the theme drawables are applied after the list has rebound its rows.
            recyclerView.post(this::applyTheme);
        }
    }

    private void applyTheme() {
        if (!isAdded() || getView() == null) return;
        ThemeManager.AppTheme theme = ThemeManager.loadTheme(getContext());
        ThemeManager.applyThemeDrawables((ViewGroup) getView(), theme);
    }

    private void updateScrollTopStyle() {
        if (scrollTopButton == null) return;
        int primary = ThemeManager.getPrimaryColor2(getContext());
        int onPrimary = ThemeManager.getTextOnPrimaryColor2(getContext());
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        // ANDing with 0xE0FFFFFF keeps the RGB channels and caps the alpha at 0xE0. An opaque
        // 0xFF2196F3 becomes 0xE02196F3, about 88% opacity.
        bg.setColor(primary & 0xE0FFFFFF);
        scrollTopButton.setBackground(bg);
        scrollTopButton.setImageTintList(android.content.res.ColorStateList.valueOf(onPrimary));
    }

    @Override
    public void onResume() {
        // Resuming and being shown again both reapply the theme and reload, because a fragment
        // shown through hide/show gets onHiddenChanged instead of onResume.
        super.onResume();
        onThemeChanged();
        loadHistory();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            onThemeChanged();
            loadHistory();
        }
    }

    // ================================================================
    //  数据加载
    // ================================================================

    private void loadHistory() {
        // loadHistory runs on the main thread and does nothing while the fragment is detached.
        if (!isAdded()) return;

        if (swipeRefresh != null) swipeRefresh.setRefreshing(true);
        // Example: pull-to-refresh takes token 1 and onResume then takes token 2. If load 1
        // finishes last, onHistoryLoaded sees 1 != 2 and drops it, and load 2 clears the spinner.
        long token = ++loadToken;
        // The activity is captured on the main thread and handed to the worker for the database
        // query.
        final android.app.Activity activity = getActivity();
        if (activity == null) return;

        // Each load reads the whole record list fresh from the database, and all file and metadata
        // work happens on the worker thread.
        executor.execute(() -> {
            // ── 后台线程: DB 查询 + 文件检测 + 元数据提取 ──
            List<VideoHistoryVO> videos = VideoHistoryVO.getAllDatas(activity);

            // A record without an href has every file-derived field reset, because no File can be
            // built for it.
            for (VideoHistoryVO vo : videos) {
                if (vo.getHref() == null) {
                    vo.setFileExists(false);
                    vo.setVideoFile(false);
                    vo.setFileSize(0);
                    vo.setDuration(0);
                    vo.setProgress(0);
                    vo.setResolution(null);
                    vo.setCodec(null);
                    continue;
                }
                File f = new File(vo.getHref());
                vo.setFileExists(f.exists());
                vo.setVideoFile(MediaUtils.isVideoFile(f));
                // Metadata is read only for files that exist. A missing file has size, duration,
                // progress, resolution and codec cleared so the row does not show earlier values.
                if (f.exists()) {
                    vo.setFileSize(f.length());
                    fillMediaMetadata(vo);
                } else {
                    vo.setFileSize(0);
                    vo.setDuration(0);
                    vo.setProgress(0);
                    vo.setResolution(null);
                    vo.setCodec(null);
                }
            }

            // ── 主线程: 刷新 UI ──
            if (isAdded()) {
                // isAdded is checked before posting so a detached fragment gets nothing; the token
                // check happens on the main thread.
                mainHandler.post(() -> onHistoryLoaded(token, videos));
            }
        });
    }

    private void onHistoryLoaded(long token, List<VideoHistoryVO> videos) {
        // 防止旧请求覆盖新结果
        if (token != loadToken) return;
        // The new list replaces allItems. selectedHrefs is left as it is, so a selected href that
        // is no longer loaded stays in the set.
        allItems = videos;
        applyFilter();
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    /**
     * 提取媒体元数据 (时长/分辨率/编码) - 后台线程调用
     */
    private void fillMediaMetadata(VideoHistoryVO vo) {
        // Any exception from the retriever is swallowed and leaves the fields already set by then.
        // The finally block releases the retriever on every path.
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
            retriever.setDataSource(vo.getHref());

            // The duration string is in milliseconds; an empty or unparsable value leaves the
            // record's duration unchanged.
            String durationStr = retriever.extractMetadata(
                    android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null && !durationStr.isEmpty()) {
                try { vo.setDuration(Long.parseLong(durationStr)); } catch (NumberFormatException ignored) {}
            }

            String widthStr = retriever.extractMetadata(
                    android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(
                    android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            int width = 0, height = 0;
            if (widthStr != null) {
                try { width = Integer.parseInt(widthStr); } catch (NumberFormatException ignored) {}
            }
            if (heightStr != null) {
                try { height = Integer.parseInt(heightStr); } catch (NumberFormatException ignored) {}
            }
            // Resolution is set only when both sides are positive: "1920" and "1080" give
            // "1920x1080". Otherwise the field keeps its value.
            if (width > 0 && height > 0) {
                vo.setResolution(width + "x" + height);
            }

            // The video codec's MIME type is queried only on API 35 and above, where its key
            // exists. Older versions fall back to the file extension.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                String videoCodec = retriever.extractMetadata(
                        android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_CODEC_MIME_TYPE);
                if (videoCodec != null && !videoCodec.isEmpty()) {
                    // Matching is by substring on the lowercased MIME type, checked in this order.
                    // "video/avc" gives H264, "video/hevc" H265, "video/x-vnd.on2.vp9" VP9,
                    // "video/av01" AV1 and "video/mp4v-es" MPEG4. Anything else is stored in upper
                    // case, so "video/x-vnd.on2.vp8" becomes "VIDEO/X-VND.ON2.VP8".
                    String codecLower = videoCodec.toLowerCase();
                    if (codecLower.contains("avc1") || codecLower.contains("avc") || codecLower.contains("h264")) {
                        vo.setCodec("H264");
                    } else if (codecLower.contains("hevc") || codecLower.contains("hvc1") || codecLower.contains("h265")) {
                        vo.setCodec("H265");
                    } else if (codecLower.contains("vp9")) {
                        vo.setCodec("VP9");
                    } else if (codecLower.contains("av1") || codecLower.contains("av01")) {
                        vo.setCodec("AV1");
                    } else if (codecLower.contains("mpeg4") || codecLower.contains("mp4v")) {
                        vo.setCodec("MPEG4");
                    } else {
                        vo.setCodec(videoCodec.toUpperCase());
                    }
                }
            } else {
                // 旧版本, 根据扩展名推断
                String path = vo.getHref();
                // Here the codec comes from the extension alone, and any extension outside these
                // four leaves it unchanged. For example, "/movies/clip.MKV" yields "MKV", which is
                // lowercased to "mkv" and gives VP9.
                String ext = extractExtension(path);
                if (ext != null) {
                    switch (ext.toLowerCase()) {
                        case "avi": vo.setCodec("MPEG4"); break;
                        case "mkv": vo.setCodec("VP9"); break;
                        case "webm": vo.setCodec("VP9"); break;
                        case "mp4": vo.setCodec("H264"); break;
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            MediaRetrieverUtil.release(retriever);
        }
    }

    /**
     * Returns the text after the last dot. It returns null when there is no dot, when the dot is
     * at index 0, or when the dot is the last character: "a.mp4" gives "mp4", while ".mp4" and
     * "a." give null.
     */
    private String extractExtension(String path) {
        if (path == null) return null;
        int dot = path.lastIndexOf('.');
        return (dot > 0 && dot < path.length() - 1) ? path.substring(dot + 1) : null;
    }

    // ================================================================
    //  过滤 & 排序
    // ================================================================

    private void applyFilter() {
        // Works on a copy so sorting never reorders allItems. Sorting happens before the search,
        // so the matches keep the sorted order.
        List<VideoHistoryVO> filtered = new ArrayList<>(allItems);

        // 应用排序
        sortItems(filtered);

        // 应用搜索 (智能搜索语法)
        if (searchKeyword != null && !searchKeyword.isEmpty()) {
            // The keyword is lowercased and parsed once, and every sorted item is converted and
            // tested against that parsed filter.
            String raw = searchKeyword.toLowerCase().trim();
            MediaFilter.SearchFilter sf = MediaFilter.parseFilter(raw);
            List<VideoHistoryVO> kw = new ArrayList<>();
            for (VideoHistoryVO v : filtered) {
                if (MediaFilter.matches(MediaFilter.fromHistory(v), sf)) {
                    kw.add(v);
                }
            }
            // Search results go through the same sectioning as the full list, so headers and their
            // counts cover only matching items.
            adapter.setItems(buildSectionedList(kw));
        } else {
            adapter.setItems(buildSectionedList(filtered));
        }
    }

    private void sortItems(List<VideoHistoryVO> items) {
        // Mode 0 and any unknown value keep the order returned by VideoHistoryVO.getAllDatas.
        // Collections.sort is stable, so items with equal keys also keep that order.
        switch (sortMode) {
            case 1:
                Collections.sort(items, (a, b) -> compareByName(a, b));
                break;
            case 2:
                Collections.sort(items, (a, b) -> compareByNameDesc(a, b));
                break;
            case 3:
                Collections.sort(items, (a, b) -> compareBySizeDesc(a, b));
                break;
            case 4:
                Collections.sort(items, (a, b) -> compareByTimeAsc(a, b));
                break;
        }
    }

    /**
     * Null names compare as empty strings, so they come first in ascending order. Case is ignored,
     * so "abc" and "ABC" are equal.
     */
    private static int compareByName(VideoHistoryVO a, VideoHistoryVO b) {
        return String.CASE_INSENSITIVE_ORDER.compare(
                a.getName() != null ? a.getName() : "",
                b.getName() != null ? b.getName() : "");
    }

    /**
     * The same comparison with the arguments swapped gives descending order, with null names last.
     */
    private static int compareByNameDesc(VideoHistoryVO a, VideoHistoryVO b) {
        return String.CASE_INSENSITIVE_ORDER.compare(
                b.getName() != null ? b.getName() : "",
                a.getName() != null ? a.getName() : "");
    }

    /**
     * Larger files come first. Missing and href-less files were given size 0 by loadHistory, so
     * they come last.
     */
    private static int compareBySizeDesc(VideoHistoryVO a, VideoHistoryVO b) {
        return Long.compare(b.getFileSize(), a.getFileSize());
    }

    /**
     * The oldest access comes first; buildSectionedList groups a reversed copy of this order.
     */
    private static int compareByTimeAsc(VideoHistoryVO a, VideoHistoryVO b) {
        return Long.compare(a.getLast_access_time(), b.getLast_access_time());
    }

    /**
     * 分组标题数据模型
     */
    public static class SectionHeader {
        /**
         * The title also serves as the key that carries the expanded flag from one rebuild to the
         * next.
         */
        public final String title;
        /**
         * The count is filled in after the section's items are counted, and it includes items
         * whose rows were not added.
         */
        public int count;
        /**
         * A section's items are added to the list only while this flag is false. The default false
         * shows them, and setting it to true leaves only the header row.
         */
        public boolean expanded = false;
        public SectionHeader(String title, int count) { this.title = title; this.count = count; }
    }

    /**
     * Returns a mixed list of SectionHeader and VideoHistoryVO objects that the adapter renders as
     * it is.
     */
    private List<Object> buildSectionedList(List<VideoHistoryVO> filtered) {
        List<Object> result = new ArrayList<>();
        // Null or empty input gives an empty list with no headers.
        if (filtered == null || filtered.isEmpty()) return result;

        // 仅时间相关排序需要分组:最近播放(0)/时间升序(4)
        // 名称/大小/降序 不分组，用普通列表
        if (sortMode != 0 && sortMode != 4) {
            // In the flat modes the list has no headers at all, so toggleSection finds nothing to
            // toggle.
            result.addAll(filtered);
            return result;
        }

        // 延续展开状态
        Map<String, Boolean> prevExpanded = new HashMap<>();
        // Flags are read from the adapter's current items before those items are replaced. A
        // rebuild from search, reload or toggleSection therefore keeps each title's state, and a
        // title that was not there before starts as false.
        if (adapter != null) {
            for (Object o : adapter.getItems()) {
                if (o instanceof SectionHeader) {
                    SectionHeader h = (SectionHeader) o;
                    prevExpanded.put(h.title, h.expanded);
                }
            }
        }

        // 时间分界线
        Calendar today = Calendar.getInstance();
        // Midnight today is the lower bound of section 0, and the other boundaries are built from
        // it.
        today.set(Calendar.HOUR_OF_DAY, 0); today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0); today.set(Calendar.MILLISECOND, 0);
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar weekStart = (Calendar) today.clone();
        // Moves to the first day of the current week, per the locale, at midnight. When today is
        // that day, weekStart equals today.
        weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
        Calendar monthStart = (Calendar) today.clone();
        monthStart.set(Calendar.DAY_OF_MONTH, 1);

        int lastSectionId = -1;
        // Mode 0 groups the list in its loaded order. Mode 4 groups a reversed copy so filtered
        // itself is not changed: ascending times t1 < t2 < t3 become t3, t2, t1, newest first.
        List<VideoHistoryVO> ordered = sortMode == 0 ? filtered
                : new ArrayList<>(filtered);
        // sortMode=4(时间升序)需反转: 今天在最后,昨天在倒数第二...
        if (sortMode == 4) {
            Collections.reverse(ordered);
        }
        int sectionItemCount = 0; // 当前段的视频数
        int sectionHeaderIndex = 0; // 当前段标题在 result 中的索引

        for (VideoHistoryVO item : ordered) {
            Calendar itemCal = Calendar.getInstance();
            itemCal.setTimeInMillis(item.getLast_access_time());

            int sectionId;
            // Boundaries are tested from newest to oldest. On or after today's midnight is 0,
            // after yesterday's midnight is 1, after week start is 2, after the 1st of the month
            // is 3, and anything else is 4. For example, on a Thursday with weeks starting Sunday,
            // Tuesday 10:00 falls in 2; a future timestamp counts as today.
            if (!itemCal.before(today)) sectionId = 0;
            else if (!itemCal.before(yesterday)) sectionId = 1;
            else if (!itemCal.before(weekStart)) sectionId = 2;
            else if (!itemCal.before(monthStart)) sectionId = 3;
            else sectionId = 4;

            // A header is added whenever an item's section id differs from the previous item's.
            // Each run of consecutive items with the same id gets its own header, in the order the
            // runs appear.
            if (sectionId != lastSectionId) {
                // 更新上一段标题的数量
                if (lastSectionId >= 0 && sectionItemCount > 0) {
                    // Before a new section starts, the previous header's count is written back
                    // through its stored index.
                    if (sectionHeaderIndex < result.size() && result.get(sectionHeaderIndex) instanceof SectionHeader)
                        ((SectionHeader) result.get(sectionHeaderIndex)).count = sectionItemCount;
                }
                // 新段标题
                String title = sectionTitle(sectionId);
                SectionHeader header = new SectionHeader(title, 0);
                Boolean exp = prevExpanded.get(title);
                header.expanded = exp != null && exp;
                // The new header starts with count 0 and takes its title's previous flag. Its
                // index is kept so the following items and the later count update can reach it.
                sectionHeaderIndex = result.size();
                result.add(header);
                sectionItemCount = 0;
                lastSectionId = sectionId;
            }

            // 跳过已折叠段的条目
            if (!((SectionHeader) result.get(sectionHeaderIndex)).expanded) {
                // sectionItemCount still advances when an item is not added, so the header shows
                // the full count either way.
                result.add(item);
            }
            // The last section has no following change of id, so its total is written after the
            // loop.
            sectionItemCount++;
        }
        // 最后一组也更新数量
        if (lastSectionId >= 0 && sectionItemCount > 0 && sectionHeaderIndex < result.size()
                && result.get(sectionHeaderIndex) instanceof SectionHeader) {
            ((SectionHeader) result.get(sectionHeaderIndex)).count = sectionItemCount;
        }

        // Example: items from today, today and yesterday give [header(count 2), a, b, header(count
        // 1), c].
        return result;
    }

    private String sectionTitle(int id) {
        // Ids 0 to 3 map to their own strings; 4 and any other id use the default.
        switch (id) {
            case 0: return getString(R.string.g6);
            case 1: return getString(R.string.g7);
            case 2: return getString(R.string.g5);
            case 3: return getString(R.string.g4);
            default: return getString(R.string.g3);
        }
    }

    private void toggleSection(int position) {
        // Positions outside the adapter's items, and positions that are not headers, are ignored.
        List<Object> items = adapter.getItems();
        if (position < 0 || position >= items.size()) return;
        Object obj = items.get(position);
        if (!(obj instanceof SectionHeader)) return;
        final SectionHeader header = (SectionHeader) obj;
        // The flag is flipped on the header object inside the adapter's items, and
        // buildSectionedList reads it back from there during the rebuild.
        header.expanded = !header.expanded;
        applyFilter();
        // applyFilter 后滚动到该分组的新位置
        recyclerView.post(() -> scrollToSection(header));
    }

    /**
     * Headers are matched by title because applyFilter creates new header objects. The
     * GridLayoutManager installed here is a LinearLayoutManager subclass, so the scroll applies in
     * both view modes, and only the first matching header is used.
     */
    private void scrollToSection(SectionHeader header) {
        List<Object> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof SectionHeader
                && ((SectionHeader) items.get(i)).title.equals(header.title)) {
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                if (lm instanceof LinearLayoutManager) {
                    // offset=0: 分组标题对齐 RecyclerView 顶部
                    ((LinearLayoutManager) lm)
                            .scrollToPositionWithOffset(i, 0);
                }
                break;
            }
        }
    }

    // ================================================================
    //  生命周期
    // ================================================================

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is disabled but the field is kept; onCreateView assigns a new adapter when
        // the view is created again.
        adapter.setEnabled(false);
        if (emptyView != null) {
            emptyView.unbindAdapter();
        }
        // 清理防抖 Runnable, 防止 Fragment 销毁后仍触发搜索回调
        searchHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 关闭后台线程, after the record deletes still pending (posted up to 5 s ahead) have run
        if (executor != null) {
            // executor.shutdown lets queued tasks finish and refuses new ones. Posting it with the
            // same 5000 ms delay places it after every delete that mainHandler had already
            // scheduled.
            mainHandler.postDelayed(executor::shutdown, 5000);
        }
    }

    // ================================================================
    //  操作菜单
    // ================================================================
    private void onItemPlay(VideoHistoryVO vo, int position) {
        // Records without an href are ignored. A missing file opens the delete-record dialog
        // instead of the player.
        if (vo == null || vo.getHref() == null) return;
        if (!vo.isFileExists()) {
            showMissingFileDialog(vo);
            return;
        }
        // The list from adapter.getVideos is passed as the playlist, together with the chosen href
        // and name.
        adapter.setPlayingPosition(position);
        List<VideoHistoryVO> videos = adapter.getVideos();
        boolean launched = PlayerLauncher.play(getActivity(), videos, vo.getHref(), vo.getName());
        // PlayerLauncher.play returns false when the player did not start, and a toast is shown
        // then.
        if (!launched) {
            BaseUtils.popMyToast(getActivity(), getString(R.string.lb));
        }
    }

    private void showMissingFileDialog(VideoHistoryVO vo) {
        // Confirming removes the record through deleteItem, so it still gets the undo Snackbar and
        // the delayed database delete.
        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.dj))
                .setContentText(getString(R.string.jr))
                .setCancelText(getString(R.string.z))
                .setConfirmText(getString(R.string.dz))
                .setConfirmClickListener(dialog -> {
                    deleteItem(vo);
                    dialog.dismiss();
                }).show();
    }

    private void showItemMenu(VideoHistoryVO vo, int position, View anchor) {
        // The playing position is marked before the missing-file check, so it is set even when the
        // dialog opens instead of the menu.
        adapter.setPlayingPosition(position);
        if (!vo.isFileExists()) {
            showMissingFileDialog(vo);
            return;
        }
        // One File is built here and used by the external-player, share and info actions below.
        File file = new File(vo.getHref());

        BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        View sheetView = LayoutInflater.from(getActivity()).inflate(R.layout.ao, null);
        dialog.setContentView(sheetView);

        TextView titleText = sheetView.findViewById(R.id.a3p);
        titleText.setText(vo.getName());

        LinearLayout itemsContainer = sheetView.findViewById(R.id.r1);

        // === 播放选项组 ===
        addMenuItem(itemsContainer, R.drawable.hl, "播放", 0xFF333333, v -> {
            dialog.dismiss();
            onItemPlay(vo, position);
        });
        addMenuItem(itemsContainer, R.drawable.hp, "第三方播放", 0xFF333333, v -> {
            dialog.dismiss();
            AudioPlayHelper.openInExternalPlayer(getActivity(), file);
        });

        // 分隔
        addMenuDivider(itemsContainer);

        // === 文件操作组 ===
        addMenuItem(itemsContainer, R.drawable.ho, "分享", 0xFF333333, v -> {
            dialog.dismiss();
            shareFile(file);
        });
        addMenuItem(itemsContainer, R.drawable.hg, "删除记录", ThemeManager.getAccentColor2(getContext()), v -> {
            dialog.dismiss();
            deleteItem(vo);
        });

        // 分隔
        addMenuDivider(itemsContainer);

        // === 信息组 ===
        addMenuItem(itemsContainer, R.drawable.hm, getString(R.string.fh), 0xFF333333, v -> {
            dialog.dismiss();
            showPathDialog(file);
        });

        dialog.show();
    }

    /**
     * Inflates one row with attachToRoot false and adds it explicitly, so rows appear in the order
     * of the calls.
     */
    private void addMenuItem(LinearLayout container, int iconRes, String title, int titleColor, View.OnClickListener listener) {
        View item = LayoutInflater.from(getActivity()).inflate(R.layout.cn, container, false);
        ImageView icon = item.findViewById(R.id.nv);
        TextView titleText = item.findViewById(R.id.a3o);
        icon.setImageResource(iconRes);
        titleText.setText(title);
        titleText.setTextColor(titleColor);
        item.setOnClickListener(listener);
        container.addView(item);
    }

    private void addMenuDivider(LinearLayout container) {
        View divider = LayoutInflater.from(getActivity()).inflate(R.layout.e0, container, false);
        container.addView(divider);
    }

    // ================================================================
    //  编辑模式
    // ================================================================

    private void enterEditMode() {
        // Selection always starts empty when edit mode is entered.
        editMode = true;
        selectedHrefs.clear();
        adapter.setEditMode(true);
        if (editBar != null) editBar.setVisibility(View.VISIBLE);
        // setContentHidden(true) sets progressView to GONE.
        setContentHidden(true);
        updateEditBar();
        // The scroll-to-top button is raised by 48 dp while the edit bar shows, and exitEditMode
        // sets it back to 0.
        if (scrollTopButton != null) scrollTopButton.setTranslationY(-dpToPx(48));
    }

    private void exitEditMode() {
        editMode = false;
        // Leaving edit mode also drops the selection, so entering again never restores an earlier
        // one.
        selectedHrefs.clear();
        adapter.setEditMode(false);
        if (editBar != null) editBar.setVisibility(View.GONE);
        setContentHidden(false);
        if (scrollTopButton != null) scrollTopButton.setTranslationY(0);
    }

    private void toggleItemSelection(VideoHistoryVO vo) {
        // Records without an href cannot be selected.
        if (vo == null || vo.getHref() == null) return;
        if (selectedHrefs.contains(vo.getHref())) {
            selectedHrefs.remove(vo.getHref());
        } else {
            selectedHrefs.add(vo.getHref());
        }
        // Only the affected row is redrawn through refreshSelection, not the whole list.
        adapter.refreshSelection(vo.getHref());
        updateEditBar();
    }

    private void updateEditBar() {
        if (adapter == null) return;
        // Totals compare selectedHrefs with allItems, not with the visible rows. With a search
        // active, "all selected" therefore needs every loaded record selected.
        int selCount = selectedHrefs.size();
        int total = allItems.size();
        boolean allSelected = selCount > 0 && selCount == total;
        boolean hasSelection = selCount > 0;

        if (selectionCountText != null) {
            // Shows the formatted count while something is selected, and a fixed string otherwise.
            selectionCountText.setText(selCount > 0
                    ? String.format(getString(R.string.selected_count), selCount)
                    : getString(R.string.j0));
        }
        if (selectAllText != null) {
            selectAllText.setCompoundDrawablesWithIntrinsicBounds(allSelected ? R.drawable.i4 : R.drawable.i5, 0, 0, 0);
            selectAllText.setText(getString(allSelected ? R.string.ek : R.string.select_all));
        }
        if (shareButton != null) {
            // With no selection, share and delete are dimmed to 35% opacity and disabled.
            shareButton.setAlpha(hasSelection ? 1.0f : 0.35f);
            shareButton.setEnabled(hasSelection);
        }
        if (deleteButton != null) {
            deleteButton.setAlpha(hasSelection ? 1.0f : 0.35f);
            deleteButton.setEnabled(hasSelection);
        }
    }

    private void invertSelection() {
        // The complement is built over allItems, so rows hidden by search or folding are included
        // and null hrefs are skipped. The set is refilled in place, so the object passed to the
        // adapter in setupAdapter stays the same. For example, with records a, b and c and only a
        // selected, b and c end up selected.
        Set<String> inverted = new HashSet<>();
        for (VideoHistoryVO item : allItems) {
            if (item.getHref() != null && !selectedHrefs.contains(item.getHref())) {
                inverted.add(item.getHref());
            }
        }
        selectedHrefs.clear();
        selectedHrefs.addAll(inverted);
        adapter.setSelectedHrefs(selectedHrefs);
        adapter.notifyDataSetChanged();
        updateEditBar();
    }

    private void shareSelected() {
        // Only one file is shared: the first existing file met while iterating the set. HashSet
        // iteration order is unspecified.
        if (selectedHrefs.isEmpty()) return;
        for (String href : selectedHrefs) {
            File file = new File(href);
            if (file.exists()) {
                OpenFileUtil.share(file);
                break;
            }
        }
        // Edit mode is left even when none of the selected files exists.
        exitEditMode();
    }

    /** 隐藏软键盘 */
    private void hideKeyboard() {
        // Any failure, including a null activity, is swallowed.
        try {
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && searchInput != null) {
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        } catch (Exception ignored) {}
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, plus 0.5 is 28.0, giving 28
        // px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private boolean isAllSelected() {
        int size = selectedHrefs.size();
        // An empty selection never counts as all selected, even when allItems is empty.
        return size > 0 && size == allItems.size();
    }

    private void clearSelection() {
        selectedHrefs.clear();
        // Every row is redrawn because any of them may have been selected.
        adapter.notifyDataSetChanged();
        updateEditBar();
    }

    private void selectAll() {
        selectedHrefs.clear();
        // Selects every loaded record with an href, including rows hidden by the search or by a
        // folded section.
        for (VideoHistoryVO item : allItems) {
            if (item.getHref() != null) {
                selectedHrefs.add(item.getHref());
            }
        }
        adapter.notifyDataSetChanged();
        updateEditBar();
    }

    // ================================================================
    //  多选删除
    // ================================================================

    private void confirmDeleteSelected() {
        if (selectedHrefs.isEmpty()) return;
        // The count is taken before the dialog opens, so the message and the Snackbar use the size
        // from that moment.
        int count = selectedHrefs.size();
        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.dj))
                .setContentText(getString(R.string.di, count))
                .setCancelText(getString(R.string.z))
                .setConfirmText(getString(R.string.dz))
                .setConfirmClickListener(dialog -> {
                    dialog.dismiss();
                    // The hrefs are copied because exitEditMode clears selectedHrefs; the undo and
                    // the delayed delete both use this copy.
                    Set<String> hrefs = new HashSet<>(selectedHrefs);
                    // The adapter returns the records it removed, and those same objects are
                    // removed from allItems so a later applyFilter does not bring them back.
                    List<VideoHistoryVO> removed = adapter.removeByHrefs(hrefs);
                    exitEditMode();
                    for (VideoHistoryVO v : removed) {
                        allItems.remove(v);
                    }
                    // 用 Snackbar 实现撤销
                    if (recyclerView != null) {
                        Snackbar snackbar = Snackbar.make(recyclerView,
                                getString(R.string.batch_delete_success, count),
                                Snackbar.LENGTH_LONG);
                        // Undo restores the records to both lists and marks their hrefs so the
                        // delayed task skips them.
                        snackbar.setAction(getString(R.string.bc), v -> {
                            for (VideoHistoryVO vo : removed) {
                                allItems.add(vo);
                            }
                            adapter.addItems(removed);
                            pendingDeleteHrefs.addAll(hrefs);
                        });
                        snackbar.show();
                    }
                    // 5秒后提交删除
                    mainHandler.postDelayed(() -> executor.execute(() -> {
                        // Runs on the executor 5 s after confirmation. Hrefs that were not undone
                        // are deleted, then all hrefs of this batch are removed from
                        // pendingDeleteHrefs so a later delete of the same href is not skipped.
                        for (String href : hrefs) {
                            if (!pendingDeleteHrefs.contains(href)) {
                                VideoHistoryVO.deleteByHref(Utils.getApp(), href);
                            }
                        }
                        pendingDeleteHrefs.removeAll(hrefs);
                    }), 5000);
                }).show();
    }

    // ================================================================
    //  删除
    // ================================================================

    private void deleteItem(VideoHistoryVO vo) {
        // 立即从UI移除
        adapter.removeItem(vo);
        // Removal is by object, and the undo adds the same instance back to both lists.
        allItems.remove(vo);
        // 显示撤销 Snackbar
        if (recyclerView != null) {
            Snackbar snackbar = Snackbar.make(
                    recyclerView, getString(R.string.e0),
                    Snackbar.LENGTH_LONG);
            snackbar.setAction(getString(R.string.bc), v -> {
                allItems.add(vo);
                adapter.addItem(vo);
                // A null href cannot be marked, so undoing such a record only restores its rows.
                if (vo.getHref() != null) {
                    pendingDeleteHrefs.add(vo.getHref());
                }
            });
            snackbar.show();
        }
        // 记录 href, 5秒后删除 (已撤销的跳过)
        final String href = vo.getHref();
        // The href is captured now, so the delayed task does not read the record again; a null
        // href deletes nothing.
        mainHandler.postDelayed(() -> executor.execute(() -> {
            if (href != null && !pendingDeleteHrefs.contains(href)) {
                VideoHistoryVO.deleteByHref(Utils.getApp(), href);
            }
            if (href != null) pendingDeleteHrefs.remove(href);
        }), 5000);
    }

    /**
     * Clearing runs on the executor behind any loads or deletes already queued, then reloads
     * through the main thread.
     */
    private void confirmClearAll() {
        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.dj))
                .setContentText(getString(R.string.a1))
                .setCancelText(getString(R.string.z))
                .setConfirmText(getString(R.string.dz))
                .setConfirmClickListener(sDialog -> {
                    // 在后台线程执行 DB 删除，避免阻塞 UI
                    executor.execute(() -> {
                        // The reload after clearing goes through loadHistory, which queues another
                        // executor task after this one.
                        VideoHistoryVO.deleteAllHistory(getActivity());
                        if (isAdded()) {
                            mainHandler.post(() -> {
                                BaseUtils.popMyToast(getActivity(), "全部播放记录已清空");
                                loadHistory();
                            });
                        }
                    });
                    sDialog.dismiss();
                }).show();
    }

    // ================================================================
    //  清理无效记录 (异步 + 确认弹窗)
    // ================================================================

    private void cleanInvalidAsync() {
        // The scan is queued on the executor, so it waits for earlier database work to finish.
        executor.execute(this::findInvalidItems);
    }

    private void findInvalidItems() {
        // Records are read fresh from the database rather than taken from allItems. A record is
        // invalid only when it has an href whose file does not exist, so href-less records are
        // never cleaned.
        List<VideoHistoryVO> all = VideoHistoryVO.getAllDatas(getActivity());
        List<VideoHistoryVO> invalidItems = new ArrayList<>();
        for (VideoHistoryVO vo : all) {
            if (vo.getHref() != null) {
                if (!new File(vo.getHref()).exists()) {
                    invalidItems.add(vo);
                }
            }
        }
        if (isAdded()) {
            // The dialog is shown on the main thread, and only while the fragment is still
            // attached.
            mainHandler.post(() -> confirmCleanInvalid(invalidItems));
        }
    }

    private void confirmCleanInvalid(List<VideoHistoryVO> invalidItems) {
        // When there is nothing to clean, a toast is shown and no dialog opens.
        if (invalidItems.isEmpty()) {
            BaseUtils.popMyToast(getActivity(), getString(R.string.hn));
        } else {
            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.clean_deleted_title))
                    .setContentText(getString(R.string.clean_deleted_message, invalidItems.size()))
                    .setCancelText(getString(R.string.z))
                    .setConfirmText(getString(R.string.dz))
                    .setConfirmClickListener(dialog -> {
                        // The list that was counted in the dialog is the one deleted, on the
                        // executor.
                        executor.execute(() -> deleteInvalidItems(invalidItems));
                        dialog.dismiss();
                    }).show();
        }
    }

    private void deleteInvalidItems(List<VideoHistoryVO> invalidItems) {
        for (VideoHistoryVO vo : invalidItems) {
            // deleteHistory is called once for each record.
            VideoHistoryVO.deleteHistory(vo, getActivity());
        }
        // Afterwards a toast with the count is shown and the list is reloaded, both on the main
        // thread.
        if (isAdded()) {
            mainHandler.post(() -> {
                BaseUtils.popMyToast(getActivity(), getString(R.string.clean_deleted_success, invalidItems.size()));
                loadHistory();
            });
        }
    }

    // ================================================================
    //  路径显示 (异步)
    // ================================================================

    private void showPathDialog(File file) {
        final android.app.Activity activity = getActivity();
        // Nothing is shown when the fragment has no activity.
        if (activity == null) return;

        // The progress dialog cannot be cancelled by the user; showPathResult closes it.
        final SweetAlertDialog progressDialog = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE)
                .setTitleText(getString(R.string.ig));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // A plain thread is used, so gathering the info does not wait behind queued executor work.
        new Thread(() -> computePathText(file, activity, progressDialog)).start();
    }

    private void computePathText(File file, android.app.Activity activity, SweetAlertDialog progressDialog) {
        // Runs off the main thread, and runOnUiThread brings the text back.
        String pathText = MediaInfoHelper.getMediaInfo(file.getAbsolutePath());
        if (activity != null) {
            activity.runOnUiThread(() -> showPathResult(progressDialog, activity, pathText, file));
        }
    }

    private void showPathResult(SweetAlertDialog progressDialog, android.app.Activity activity, String pathText, File file) {
        progressDialog.cancel();
        // Confirming copies the file's absolute path, not the displayed info text.
        new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(getString(R.string.fh))
                .setContentText(pathText)
                .setCancelText(getString(R.string.z))
                .setConfirmText(getString(R.string.dn))
                .setConfirmClickListener(dialog -> copyPath(activity, file, dialog))
                .show();
    }

    private void copyPath(android.app.Activity activity, File file, SweetAlertDialog sDialog) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(file.getAbsolutePath());
        ToastUtils.showShort(getString(com.daltero.dratelor.R.string.copy_success));
        sDialog.dismiss();
    }

    // ================================================================
    //  分享
    // ================================================================

    private void shareFile(File file) {
        OpenFileUtil.share(file);
    }

    // ================================================================
    //  公开属性
    // ================================================================

    public int getItemCount() {
        // Counts all loaded records, not the visible rows or headers, and returns 0 when allItems
        // is null.
        return allItems != null ? allItems.size() : 0;
    }

    @Override
    public void requestRefresh() {
        // Requests are ignored while the fragment is detached.
        if (isAdded()) {
            loadHistory();
        }
    }
}
