package app.dratelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import com.nil.sdk.ui.BaseUtils;
import com.daltero.dratelor.fragment.ThemeManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint({"SimpleDateFormat", "DefaultLocale", "CutPasteId"})
public class VideoSearchFragment extends BaseFragmentV4
        implements SmService.ScanListener, VideoSegTabFragment.RefreshableChild,
        BottomSheetMenu.BottomSheetMenuListener, ThemeManager.ThemeAware,
        PlaylistTouchCallback.SwipeListener, VideoListAdapter.MediaClickListener {

    private static final String TAG;

    private EditText searchInput;
    private TextView countText, emptyHint, pathText;
    private TextView countLabel, durationText;
    private TextView cancelText, deleteText, accentText;
    private ImageView clearIcon, filterIcon, scrollToTopButton;
    private SwipeRefreshLayout swipeRefresh;
    Toast toast;
    private RecyclerView recyclerView;
    private VideoListAdapter adapter;
    private EmptyView adapter2;
    private MediaSortController actionHelper;
    private ItemActionHelper fileOpener;
    private List<POMediaVO> mediaList = new ArrayList<>();
    private boolean editMode = false;
    private SearchHistoryManager searchHistory;
    private Runnable pendingSearch;
    private View divider;
    private View contentView, filterPanel, emptyView;
    private View containerView;
    private TextView countText2;
    private View footerView;
    private Activity activity;
    private SortOption sortOption = SortOption.getDefault();
    private int layoutMode = 0, listHeight = 0, currentPage = 0;
    // A single worker thread runs submitted tasks one at a time, in order. mainHandler posts
    // results back to the UI thread.
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private View bottomBar;
    private LinearLayout bottomBar2;
    private ItemTouchHelper touchHelper;
    private View batchCancelView;

    // ═══════════════════════════════════════════════════════════
    // 过滤条件封装类
    // ═══════════════════════════════════════════════════════════
    static class FilterCriteria {
        String keyword = "";
        Long minSize = null;
        Long maxSize = null;
        String resolution = null;
        String mimeType = null;
        Long minDuration = null;
        Long maxDuration = null;
        List<String> matchedNames = new ArrayList<>();
        List<String> keywords = new ArrayList<>();
        List<String> excludeKeywords = new ArrayList<>();
        String artist = null;
        String sortOrder = null;

        /**
         * The constructor is private, so only code inside VideoSearchFragment can create a
         * FilterCriteria.
         */
        private FilterCriteria() {}
    }

    // 过滤选项：标签、键和可选值表
    static class FilterOption {
        final String label;
        final String key;
        final String[][] options;

        FilterOption(String label, String key, String[][] options) {
            this.label = label;
            this.key = key;
            this.options = options;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = getActivity();
        loadPreferences();
        View root = inflater.inflate(R.layout.ed, container, false);

        recyclerView = root.findViewById(R.id.v2);
        swipeRefresh = root.findViewById(R.id.ym);
        containerView = root.findViewById(R.id.s8);
        countText = root.findViewById(R.id.wj);
        contentView = root.findViewById(android.R.id.progress);
        // countText2 stays null when the layout has no s8 container.
        countText2 = containerView != null ? containerView.findViewById(R.id.a3j) : null;
        searchInput = root.findViewById(R.id.iq);
        clearIcon = root.findViewById(R.id.lx);
        emptyHint = root.findViewById(R.id.a0a);
        footerView = root.findViewById(R.id.x2);
        filterIcon = root.findViewById(R.id.mf);
        if (filterIcon != null) {
            filterIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getAccentOnLightColor2(activity)));
        }
        pathText = root.findViewById(R.id.a0b);
        if(pathText!=null)
        pathText.setTextColor(ThemeManager.getAccentOnLightColor2(activity));
        filterPanel = root.findViewById(R.id.j_);
        bottomBar2 = root.findViewById(R.id.ja);
        scrollToTopButton = root.findViewById(R.id.cf);
        // The list height is 55% of the screen height, truncated to an int. For example, 2000 px
        // gives 1100.
        listHeight = (int) ((double) getResources().getDisplayMetrics().heightPixels * 0.55d);
        bottomBar = root.findViewById(R.id.ie);
        emptyView = root.findViewById(R.id.xg);
        batchCancelView = root.findViewById(R.id.cc);
        countLabel = root.findViewById(R.id.a0c);
        durationText = root.findViewById(R.id.ch);
        cancelText = root.findViewById(R.id.cd);
        deleteText = root.findViewById(R.id.ci);
        accentText = root.findViewById(R.id.cb);
        swipeRefresh.setColorSchemeColors(ThemeManager.getPrimaryColor2(activity));
        swipeRefresh.setColorSchemeColors(ThemeManager.getPrimaryColor2(getContext()));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new scan is started only if none is running, but the media panel is shown
                // either way.
                if (!ScanManager.isScanning()) {
                    ScanManager.startScan(VideoSearchFragment.this.activity);
                }
                VideoSearchFragment.this.setMediaPanelVisible(true);
            }
        });
        this.searchHistory = new SearchHistoryManager(this.activity);
        bindView(root);
        this.searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // View.VISIBLE is 0, so the panel opens only when the divider exists and is
                // currently hidden or gone.
                if (VideoSearchFragment.this.divider != null && VideoSearchFragment.this.divider.getVisibility() != 0) {
                    VideoSearchFragment.this.showPanel();
                }
            }
        });

        searchInput.setFocusable(true);
        searchInput.setFocusableInTouchMode(true);

        // 设置 IME 选项为"搜索"
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // 设置输入类型为单行文本
        searchInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is handled only on ACTION_DOWN and only while the panel is open. In every
                // other case it returns false, so normal back handling continues.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (VideoSearchFragment.this.divider != null && VideoSearchFragment.this.divider.getVisibility() == 0) {
                        VideoSearchFragment.this.hidePanel();
                        VideoSearchFragment.this.hideKeyboard();
                        // Focus is dropped as well, so the next tap on the box goes through the
                        // focus listener again.
                        VideoSearchFragment.this.searchInput.clearFocus();
                        return true;
                    }
                }
                return false;
            }
        });
        searchInput.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the IME search action is consumed. The search runs at once, without
                        // waiting for the debounce, and the keyword is added to the history.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            String key = VideoSearchFragment.this.searchInput.getText().toString().trim();
                            onKeywordChanged(key);
                            VideoSearchFragment.this.searchHistory.add(key);
                            VideoSearchFragment.this.hideKeyboard();
                            VideoSearchFragment.this.hidePanel();
                            return true;
                        }
                        return false;
                    }
                }
        );
        searchInput.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // A null Editable is treated as an empty keyword, so the clear icon is
                        // hidden and the search lists everything.
                        String key = s != null ? s.toString().trim() : "";

                        clearIcon.setVisibility(key.isEmpty() ? View.GONE : View.VISIBLE);
                        highlightTerms(s);
                        // 清除旧的结果水印
                        clearResultSummary();
                        // 重置过滤控件的选中状态
                        resetFilters();
                        // 防抖：300ms 内的新输入取消上一次待执行的搜索
                        if (pendingSearch != null) {
                            // The older pending search is removed before a new one is posted, so
                            // at most one debounced search is queued at a time.
                            mainHandler.removeCallbacks(pendingSearch);
                        }
                        // Debounce: the keyword is captured when the text changes, and the search
                        // only runs if no further edit arrives within 300 ms. For example, typing
                        // "abc" quickly runs one search, for "abc".
                        pendingSearch = () -> onDelayedSearch(key);
                        mainHandler.postDelayed(pendingSearch, 300);
                    }
                    private void onDelayedSearch(String k){
                        onKeywordChanged(k);
                    }
                });


        searchInput.setOnFocusChangeListener((v, hasFocus) -> onFocusChanged(v, hasFocus));
        String initialKey;
        if (searchInput.getText() != null) {
            initialKey = searchInput.getText().toString().trim();
        } else {
            initialKey = "";
        }
        clearIcon.setVisibility(initialKey.isEmpty() ? View.GONE : View.VISIBLE);

        // 如果恢复了搜索文本但列表为空，清空输入框
        if (!initialKey.isEmpty() && mediaList.isEmpty()) {
            searchInput.setText("");
        }

        // 清除按钮点击事件：清空输入框 + 清除所有过滤 + 恢复默认显示 + 收起键盘
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText("") fires the watcher too, which queues another empty search 300 ms
                // after the immediate one below.
                searchInput.setText("");

                // 清除所有过滤控件的选中状态
                VideoSearchFragment.this.clearAllFilters();
                // 触发默认搜索（显示全部视频）
                onKeywordChanged("");
                // 收起键盘
                hideKeyboard();
                // 清除持久化的搜索文本
                VideoConfig.put2("last_search_keyword", "");
            }
        });

        scrollToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VideoSearchFragment.this.recyclerView != null) {
                    VideoSearchFragment.this.recyclerView.smoothScrollToPosition(0);
                }
            }
        });
        ImageView imageView = root.findViewById(R.id.m_);
        imageView.setImageTintList(ColorStateList.valueOf(ThemeManager.getAccentOnLightColor2(activity)));

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoSearchFragment.this.showSortDialog();
            }
        });
        ImageView imageView2 = root.findViewById(R.id.m2);
        imageView2.setImageTintList(ColorStateList.valueOf(ThemeManager.getAccentOnLightColor2(activity)));

        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoSearchFragment.this.showSizeFilterDialog();
            }
        });
        final ImageView layoutToggle = root.findViewById(R.id.me);
        if (layoutToggle != null) {
            layoutToggle.setImageTintList(ColorStateList.valueOf(ThemeManager.getAccentOnLightColor2(activity)));

            // Layout mode 0 shows the j2 icon; any other mode shows j3.
            layoutToggle.setImageResource(this.layoutMode == 0 ? R.drawable.j2 : R.drawable.j3);
        }
        layoutToggle.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                VideoSearchFragment.this.toggleLayoutMode(layoutToggle);
                                            }
                                        }
        );
        if (filterIcon != null) {
            // On first creation the adapter is still null here, because it is built further down.
            // groupMode is then false and the f2 icon is shown.
            VideoListAdapter videoListAdapter = this.adapter;
            boolean groupMode = videoListAdapter != null && videoListAdapter.isGrouped();


            filterIcon.setImageResource(groupMode ? R.drawable.f1 : R.drawable.f2);
            filterIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleGroupMode();
                }
            });
        }
        if (this.pathText != null) {
            this.pathText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (VideoSearchFragment.this.adapter == null) {
                        return;
                    }
                    // Tapping the path text enters selection mode if it is not already on, then
                    // selects every item.
                    if (!VideoSearchFragment.this.editMode) {
                        VideoSearchFragment.this.editMode = true;
                        VideoSearchFragment.this.adapter.setSelectionMode(true);
                        VideoSearchFragment.this.emptyView.setVisibility(View.VISIBLE);
                        if (VideoSearchFragment.this.scrollToTopButton != null) {
                            // The scroll-to-top button is lifted by 48 dp so it sits above the
                            // batch action bar that just became visible.
                            VideoSearchFragment.this.scrollToTopButton.setTranslationY(-VideoSearchFragment.this.dpToPx(48));
                        }
                    }
                    VideoSearchFragment.this.adapter.selectAll();
                    VideoSearchFragment.this.updateSelectionUi();
                }
            });
        }
        this.batchCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoSearchFragment.this.exitEditMode();
            }
        });
        this.durationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This toggles between select-all and none. updateSelectionUi then refreshes the
                // counts and labels.
                if (VideoSearchFragment.this.adapter.isAllSelected()) {
                    VideoSearchFragment.this.adapter.clearSelection();
                } else {
                    VideoSearchFragment.this.adapter.selectAll();
                }
                VideoSearchFragment.this.updateSelectionUi();
            }
        });
        this.cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoSearchFragment.this.adapter.invertSelection();
                VideoSearchFragment.this.updateSelectionUi();
            }
        });
        this.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete and move both need at least one selected item; otherwise only a toast is
                // shown.
                if (VideoSearchFragment.this.adapter.getSelectedCount() == 0) {
                    BaseUtils.popMyToast(VideoSearchFragment.this.activity, "请先选择视频");
                } else {
                    VideoSearchFragment.this.showDeleteDialog();
                }
            }
        });
        this.accentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VideoSearchFragment.this.adapter.getSelectedCount() == 0) {
                    BaseUtils.popMyToast(VideoSearchFragment.this.activity, "请先选择视频");
                } else {
                    VideoSearchFragment.this.showMoveDialog();
                }
            }
        });
        // The adapter must exist before the sort controller, touch callback and empty view below,
        // because each of them is given this same instance.
        this.adapter = new VideoListAdapter(this.activity);
        this.adapter.setListener(this);
        this.adapter.setViewMode(this.layoutMode);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addOnScrollListener(this.scrollListener);
        updateLayoutManager();
        this.actionHelper = new MediaSortController(this.activity, this.adapter, this.executor, this.mainHandler);
        this.actionHelper.setSortOption(this.sortOption);
        this.fileOpener = new ItemActionHelper(this.activity);
        PlaylistTouchCallback playlistTouchCallback = new PlaylistTouchCallback(this.adapter, this.actionHelper, this.fileOpener, this);
        // The touch helper drives swipe and drag on the list through PlaylistTouchCallback. Swipe
        // events come back to this fragment as the SwipeListener.
        this.touchHelper = new ItemTouchHelper(playlistTouchCallback);//搜索手势绑定拖动
        this.touchHelper.attachToRecyclerView(this.recyclerView);
        this.adapter2 = new EmptyView(this.activity, (ViewGroup) root);
        this.adapter2.setButtonColor(ThemeManager.getAccentColor2(activity));
        this.adapter2.show(R.drawable.eu, "暂无小视频", "扫描设备中的视频文件", "重新扫描", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanManager.rescan(VideoSearchFragment.this.activity);
                VideoSearchFragment.this.onSearchClick();
            }
        });
        // The empty view follows the adapter's contents. Its button rescans the device and then
        // reruns the search.
        this.adapter2.bindAdapter(this.adapter);
        // An initial search fills the list before any scan results arrive.
        onSearchClick();
        ScanManager.bindActivity(activity);
        // BIND_AUTO_CREATE creates SmService if it is not already running, for as long as the
        // binding lasts.
        activity.bindService(new Intent(activity, SmService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // The root must hold focus to receive key events, so that back can close the panel or
        // leave selection mode.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back first closes an open panel and only then leaves selection mode. When
                // neither applies it is not consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (VideoSearchFragment.this.divider != null && VideoSearchFragment.this.divider.getVisibility() == 0) {
                        VideoSearchFragment.this.hidePanel();
                        VideoSearchFragment.this.hideKeyboard();
                        return true;
                    } else if (VideoSearchFragment.this.editMode) {
                        VideoSearchFragment.this.exitEditMode();
                        return true;
                    }
                }
                return false;
            }
        });
        // This runs after the text watcher and adapter are set up. setText therefore fires the
        // watcher, which schedules a debounced search for the restored keyword. The cursor is then
        // moved to the end of the text.
        String lastKeyword = VideoConfig.get("last_search_keyword");
        if (!TextUtils.isEmpty(lastKeyword)) {
            searchInput.setText(lastKeyword);
            searchInput.setSelection(lastKeyword.length());
        }
        ThemeManager.applyThemeToView(root, activity);
        return root;
    }

}
