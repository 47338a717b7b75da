/*
 * Shows the loaded videos and filters them by a search query that parseCriteria turns into
 * FilterCriteria, combined with four quick filter rows. Typing is debounced through the single
 * pendingSearch runnable. onKeywordChanged then filters on the main thread, or on the
 * single-thread executor when more than 2000 videos are loaded, and feeds the adapter, the result
 * hint and the tag chips. mediaList is the shared source: showResults and scan appends replace it,
 * and buildTitleIndex indexes it while the volatile cancelled flag tells searchMedia whether that
 * index is ready. onCreateView must run first, since it creates the history, adapter and
 * actionHelper that every callback uses.
 */
package app.dratelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import com.nil.sdk.ui.BaseUtils;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import java.util.Collections;
import android.support.design.widget.Snackbar;
import android.view.ViewTreeObserver;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import com.android.video.local.widget.FlowLayout;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import android.webkit.MimeTypeMap;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.graphics.drawable.GradientDrawable;
import com.android.video.VideoPlayActivity;
import com.android.video.local.PODbHelper;
import com.cazaea.sweetalert.SweetAlertDialog;
import com.thirdcodes.andbase.AbTaskListener;
import com.xvx.sdk.payment.utils.PayUtils;
import android.app.ProgressDialog;
import android.support.design.widget.BottomSheetDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import java.util.Locale;
import java.util.Comparator;

/**
 * Lists videos found by search and handles play, delete, share, and the multi-select edit mode.
 * <p>
 * Declares the fragment as the listener for scanning, parent-tab refresh, bottom sheet, theme,
 * playlist mode and adapter loading callbacks.
 */
@SuppressLint({"SimpleDateFormat","DefaultLocale","CutPasteId"})
public class VideoSearchFragment extends BaseFragmentV4 implements SmService.ScanListener, VideoSegTabFragment.RefreshableChild, BottomSheetMenu.BottomSheetMenuListener, ThemeManager.ThemeChangeListener, ThemeManager.ThemeAware, PlaylistTouchCallback.ModeChangeListener, PlaylistTouchCallback.SwipeListener, VideoListAdapter.LoadListener, VideoListAdapter.MediaClickListener{
	// Log tag passed to the Log.e calls in showDebugToast, buildTitleIndex and the record deletion
	// inside confirmDelete.
	private static final String TAG = "wnspbfq.app.ggplayer.\u92e6\u73a7\u74fd\u5510\u9dc9";

	// Structured form of one query, produced by parseCriteria and read by matchesCriteria, the
	// comparators, the suggestion chips and the tag bar. A null field or an empty list means that
	// constraint is not applied. sortOrder holds the date text from extractDate that matchesDate
	// tests, and artist holds the pattern after re: that matchesRegex compiles.
	private static class FilterCriteria {
		String keyword = "";
		/**
		 * Sizes are in bytes and come from parseSizeFilter; resolution is either a level such as
		 * "1080" or an exact "1920x1080" from parseResolution.
		 */
		Long minSize = null, maxSize = null; String resolution = null;
		String sortOrder = null;
		/**
		 * Durations are in milliseconds, set by bindQuery through toMillis, so ">1h" gives
		 * minDuration 3600000.
		 */
		Long minDuration = null, maxDuration = null;
		/**
		 * Every entry must match in matchesCriteria; an entry containing "|" is kept whole here
		 * and split into alternatives only by matchesAnyKeyword.
		 */
		List<String> keywords = new ArrayList<>();
		/**
		 * Lowercased words from "-word" tokens; a video that any of them matches through
		 * matchesKeyword is rejected.
		 */
		List<String> excludeKeywords = new ArrayList<>();
		/**
		 * Lowercased dir: values; matchesPathParts requires each one to appear in the video's
		 * parent directory.
		 */
		List<String> matchedNames = new ArrayList<>();
		/**
		 * mimeType is the lowercased text after mime:, tested as a substring of the video's MIME
		 * type.
		 */
		String mimeType = null, artist = null;

		private FilterCriteria() {}
	}

	// Created in onCreateView before bindView, because the history list built there reads it
	// immediately.
	private SearchHistoryManager searchHistory = null;
	private Activity activity = null;
	private View contentView=null, containerView, batchCancelView;
	private RecyclerView recyclerView = null;
	private RecyclerView historyRecyclerView;
	// Created in onCreateView; most click handlers and every search path dereference it, so they
	// assume the view has been created.
	private VideoListAdapter adapter = null;
	private EmptyView emptyStateView;
	// Adapter of the search history list in the panel, refreshed from searchHistory after every
	// add, remove, clear or undo.
	private HistoryAdapter folderAdapter = null;
	// Set when the service connects and cleared on disconnect; onResume updates the scan progress
	// view only while it is non-null.
	private SmService smService = null;
	private SwipeRefreshLayout swipeRefresh;
	// Loads the video list (load), reloads it (refresh), holds the sort option and writes the
	// count label; dismissProgress and setMediaPanelVisible require it to be set.
	private MediaSortController actionHelper = null;
	private ItemTouchHelper touchHelper;
	private ItemActionHelper fileOpener;
	private EditText searchInput;
	Toast toast;
	private Runnable searchRunnable;
	private LinearLayout filterLayout;

	// Number of videos reported by scan events since the last setLoadingState(false). It drives
	// the "found N videos" text and decides, in the scan-finished event, whether the list was
	// already filled incrementally.
	private int currentPage = 0;
	// 0 is the single-column list with dividers, 1 the two-column grid; read from VideoConfig in
	// loadPreferences and written back by toggleLayoutMode.
	private int layoutMode = 0;

	// Registers this fragment as scan listener once the service binds. If a scan is already
	// running, the loading state is shown, and only when nothing is loaded; otherwise, when
	// ScanManager reports a scan with cached results and the list is empty, a full reload runs.
	// Both actions are posted to mainHandler and check isAdded before touching views.
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			smService = null;
		}
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder must be the service's LocalBinder; any other binder type throws
			// ClassCastException here.
			smService = ((SmService.LocalBinder)iBinder).getService();
			smService.addListener(VideoSearchFragment.this);
			if (SmService.isRunning()) {
				mainHandler.post(this::showLoadingIfEmpty);
			} else if (ScanManager.isScanning() && mediaList.isEmpty() && ScanManager.hasCachedResults()) {
				mainHandler.post(this::searchOnConnect);
			}
		}
		private void showLoadingIfEmpty() {
			if (isAdded() && mediaList.isEmpty()) setLoadingState(true);
		}
		private void searchOnConnect() {
			if (isAdded()) onSearchClick();
		}
	};

	// One worker thread, so the title index build, background searches, record deletions and the
	// cleanup run one at a time, in the order they were submitted.
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	// After onDestroy calls shutdown, execute throws RejectedExecutionException; the catch turns
	// late calls such as buildIndexAsync into no-ops.
	private void executeTask(Runnable task) {
		try {
			executor.execute(task);
		} catch (RejectedExecutionException e) {
			// the task is dropped when the executor no longer accepts work
		}
	}
	// Main-thread handler used for debounced searches, scan event handling and posting worker
	// results back to the views.
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	// Adapter position of the video whose item menu was opened last. playVideo and the bottom
	// sheet handler pass it as the playlist start index, and selectMultiple passes it to
	// enterEditMode.
	private int selectedIndex = -1;
	// Video of the last opened item menu, read by onBottomSheetMenuItemSelected, which returns
	// early while it is null.
	private POMediaVO currentVideo = null;
	// Full list of loaded videos that every search filters. showResults and scan appends assign a
	// new ArrayList to it; the delete, move and record-removal paths call remove on the current
	// one.
	private List<POMediaVO> mediaList = new ArrayList<>();
	// Last query passed to onKeywordChanged, reused to re-run the search after deletions,
	// quick-filter changes and reloads.
	private String currentKeyword = "";
	// Result of the last keyword or filter search; toggleGroupMode regroups it without searching
	// again.
	private List<POMediaVO> matchedItems = new ArrayList<>();
	// Holds the folder grouping mode: loadPreferences reads it from SearchGroupMode,
	// toggleGroupMode flips and saves it, and each search passes it to adapter.setGrouped.
	private boolean fuzzyMatch = false;
	// -1 while the unfiltered list is shown, otherwise the size of the last delivered search
	// result.
	private int resultCount = -1;
	// Upper bound in pixels for the filter panel height: 55% of the display height, e.g. 1100 on a
	// display 2000 pixels high; showPanel applies it.
	private int listHeight = 0;
	// Set by the sort and minimum-size dialogs; showResults consumes it once, so the next load
	// scrolls back to the top through notifyListChanged.
	private boolean filterChanged = false;
	// Quick filter codes from the populateFilters tables, for example "lt5" or "gt1g"; null means
	// that row is set to all. hasActiveFilter and matchesFilters read only these four fields.
	private String durationFilter = null, sizeFilter = null, resolutionFilter = null, timeFilter = null;
	// Word index from buildTitleIndex, mapping each lowercase title word to the positions of
	// videos in mediaList as it was during the build. The whole map is replaced, never edited, so
	// readers see either the old or the new index.
	private Map<String, Set<Integer>> selectedPositions = new HashMap<>();
	// Set to true only when buildTitleIndex has finished, and reset by buildIndexAsync and by each
	// scan append; searchMedia uses the index only while it is true. Volatile because the worker
	// thread writes it and other threads read it.
	private volatile boolean cancelled = false;
	// True while the adapter is in multi-select mode; the back key and the select-all link check
	// it.
	private boolean editMode = false;

	// Shows the scroll-to-top button once the first visible row is past index 10, so position 11
	// shows it and position 10 hides it. GridLayoutManager extends LinearLayoutManager, so the
	// first branch covers both layouts. The visibility comparison skips setVisibility when nothing
	// would change.
	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int i, int i1) {
			super.onScrolled(recyclerView, i, i1);
			if (scrollToTopButton == null) return;
			int firstPos = -1;
			RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
			if (lm instanceof LinearLayoutManager) {
				firstPos = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
			} else if (lm instanceof GridLayoutManager) {
				firstPos = ((GridLayoutManager) lm).findFirstVisibleItemPosition();
			}
			boolean show = (firstPos > 10);
			if (scrollToTopButton.getVisibility() == (show ? View.VISIBLE : View.GONE)) return;
			scrollToTopButton.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			if (adapter == null) return;
			if (newState == RecyclerView.SCROLL_STATE_IDLE) {
				adapter.onSelectionToggled();
			} else {
				adapter.onSelectionCleared();
			}
		}
	};

	private View divider;

	// Draws a 1dp line below each row, starting 112dp past the left padding. Both sizes use the
	// system display metrics rounded to the nearest pixel, e.g. density 3 gives a 3-pixel line and
	// a 336-pixel inset.
	private RecyclerView.ItemDecoration dividerDecoration = new RecyclerView.ItemDecoration(){
		private Paint p = new Paint();
		private int height, leftMargin;
		{
			p.setColor(0xfff0f0f0);
			height = (int) (1*Resources.getSystem().getDisplayMetrics().density +0.5f);
			leftMargin = (int) (112*Resources.getSystem().getDisplayMetrics().density +0.5f);
		}
		@Override
		public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
			final int left = parent.getPaddingLeft()+leftMargin;
			final int right = parent.getWidth() - parent.getPaddingRight();
			final int childCount = parent.getChildCount();
			// Stops one short of childCount, so no line is drawn under the last visible child.
			for (int i=0;i<childCount-1;i++) {
				final View child = parent.getChildAt(i);
				final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
				final int top = child.getBottom() + params.bottomMargin;
				c.drawRect(left, top, right, top+height, p);
			}
		}
	};

	private TextView emptyText, cancelText, deleteText, countText, pathText;
	private TextView accentText;
	private NestedScrollView scrollView;
	private View emptyView, bottomBar, footerView, headerView;
	private ViewGroup filterContainer;
	private View filterPanel;
	private ImageView filterIcon;

	// One quick filter row: key is the label shown beside the row, value is the filter name that
	// getFilterValue and setFilterValue switch on, and rows holds {button label, code} pairs in
	// which a null code means the all option.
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
	private List<FilterOption> filterOptions = new ArrayList<>();
	// Buttons of each row by filter name, kept so refreshFilterButtons can restyle them after a
	// selection changes.
	private Map<String, List<TextView>> filterViews = new HashMap<>();

	// Current sort order; loaded from VideoConfig, passed to actionHelper, and used by filterItems
	// to re-sort results unless it is CUSTOM.
	private SortOption sortOption = SortOption.getDefault();
	private int savedPosition = -1;

	private View actionBar, toolbarView, clearIcon;
	private TextView countLabel, durationText, titleText, resultText;
	private ImageView scrollToTopButton;
	private ImageView sortIcon;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    private TextView emptyHint;
    // EmptyView overlay for the empty list, attached to the root layout and bound to the adapter
    // in onCreateView.
    private EmptyView adapter2;
    // The single pending delayed search, shared by the text watcher (300 ms) and applyFilter (100
    // ms); each poster removes the previous one, so only the last request within the delay runs.
    private Runnable pendingSearch;
    private TextView countText2;
    // Container of the tag chips that logSearchResult rebuilds after every search.
    private LinearLayout bottomBar2;

    // Order matters here: loadPreferences must run before the adapter and layout toggle read
    // layoutMode, searchHistory before bindView, and the adapter and actionHelper before
    // onSearchClick starts the first load. The text listeners are registered before the last
    // keyword is restored, so restoring it starts a search.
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
        // Initial panel cap at 55% of the display height; bindView's layout listener recomputes
        // the same value after the first layout.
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
        // A pull refreshes without interrupting a running scan: it starts one only when none is
        // active, then reloads quietly through setMediaPanelVisible(true), which hides the empty
        // view instead of showing the loading state.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!ScanManager.isScanning()) {
                    ScanManager.startScan(VideoSearchFragment.this.activity);
                }
                VideoSearchFragment.this.setMediaPanelVisible(true);
            }
        });
        this.searchHistory = new SearchHistoryManager(this.activity);
        bindView(root);
        // Tapping the field while it already has focus causes no focus change, so this reopens the
        // panel when it was closed. The value 0 is View.VISIBLE.
        this.searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        // Back while the panel is open closes it, hides the keyboard and drops focus, consuming
        // the key; otherwise the event passes on to the root listener and the activity.
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (VideoSearchFragment.this.divider != null && VideoSearchFragment.this.divider.getVisibility() == 0) {
                        VideoSearchFragment.this.hidePanel();
                        VideoSearchFragment.this.hideKeyboard();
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
                        // The search key runs the trimmed query at once, stores it in history, and
                        // closes the keyboard and the panel.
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
                        // The trimmed text is captured now, so the delayed search uses the query
                        // as it stood at this edit.
                        String key = s != null ? s.toString().trim() : "";

                        clearIcon.setVisibility(key.isEmpty() ? View.GONE : View.VISIBLE);
                        // Each edit recolors query syntax, rebuilds the title suggestion dropdown
                        // through clearResultSummary, updates the empty-history hint through
                        // resetFilters, and only then schedules the search.
                        highlightTerms(s);
                        // 清除旧的结果水印
                        clearResultSummary();
                        // 重置过滤控件的选中状态
                        resetFilters();
                        // 防抖：300ms 内的新输入取消上一次待执行的搜索
                        if (pendingSearch != null) {
                            mainHandler.removeCallbacks(pendingSearch);
                        }
                        // Example: typing "abc" quickly posts three searches, but each post
                        // removes the previous one, so only "abc" is searched, 300 ms after the
                        // last keystroke.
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
            // Text found in the field while nothing is loaded is cleared here; the saved last
            // keyword is restored separately near the end of this method.
            searchInput.setText("");
        }

        // 清除按钮点击事件：清空输入框 + 清除所有过滤 + 恢复默认显示 + 收起键盘
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the text watcher, which schedules its own debounced
                // search of "" besides the direct onKeywordChanged call below.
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
        // The sort, size-filter and layout buttons are tinted with the accent color here and again
        // in onThemeChanged through tintImageView.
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

            // j2 is shown in list mode (0) and j3 in grid mode (1); toggleLayoutMode keeps the
            // icon in step.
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
            VideoListAdapter videoListAdapter = this.adapter;
            // adapter is assigned further down in this method, so on the first creation this reads
            // null and the ungrouped icon f2 is shown.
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
                    // Select-all entry: the first tap enters edit mode, showing the selection bar
                    // and lifting the scroll button by 48dp; every tap then selects all rows and
                    // refreshes the bar.
                    if (VideoSearchFragment.this.adapter == null) {
                        return;
                    }
                    if (!VideoSearchFragment.this.editMode) {
                        VideoSearchFragment.this.editMode = true;
                        VideoSearchFragment.this.adapter.setSelectionMode(true);
                        VideoSearchFragment.this.emptyView.setVisibility(View.VISIBLE);
                        if (VideoSearchFragment.this.scrollToTopButton != null) {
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
        // Toggles between selecting every row and clearing the selection, based on
        // adapter.isAllSelected.
        this.durationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // Delete and move both need at least one selected video; with none only a toast is shown.
        this.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // Through setListener the adapter reports clicks, long presses, selection changes and
        // loading back to this fragment.
        this.adapter = new VideoListAdapter(this.activity);
        this.adapter.setListener(this);
        this.adapter.setViewMode(this.layoutMode);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addOnScrollListener(this.scrollListener);
        updateLayoutManager();
        // actionHelper receives the same executor and main handler as this fragment.
        this.actionHelper = new MediaSortController(this.activity, this.adapter, this.executor, this.mainHandler);
        this.actionHelper.setSortOption(this.sortOption);
        this.fileOpener = new ItemActionHelper(this.activity);
        // The touch callback gets this fragment as listener, so horizontal swipes arrive in
        // onSwipeLeft (delete) and onSwipeRight (share).
        PlaylistTouchCallback playlistTouchCallback = new PlaylistTouchCallback(this.adapter, this.actionHelper, this.fileOpener, this);
        this.touchHelper = new ItemTouchHelper(playlistTouchCallback);//搜索手势绑定拖动
        this.touchHelper.attachToRecyclerView(this.recyclerView);
        this.adapter2 = new EmptyView(this.activity, (ViewGroup) root);
        this.adapter2.setButtonColor(ThemeManager.getAccentColor2(activity));
        // The empty view's button forces a rescan through ScanManager and reloads the list with
        // the loading state.
        this.adapter2.show(R.drawable.eu, "暂无小视频", "扫描设备中的视频文件", "重新扫描", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanManager.rescan(VideoSearchFragment.this.activity);
                VideoSearchFragment.this.onSearchClick();
            }
        });
        this.adapter2.bindAdapter(this.adapter);
        // First load: shows the loading state and asks actionHelper for the list, which arrives in
        // showResults.
        onSearchClick();
        ScanManager.bindActivity(activity);
        // BIND_AUTO_CREATE creates the service if needed; onDestroy unbinds it.
        activity.bindService(new Intent(activity, SmService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // The root takes focus so its key listener below receives the back key while the search
        // field is not focused.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back closes the open panel first, then leaves edit mode; only when neither
                // applies is the key left to the activity.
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
        // setText fires the text watcher, so a restored keyword is searched through the normal 300
        // ms debounce, with the cursor placed at its end.
        String lastKeyword = VideoConfig.get("last_search_keyword");
        if (!TextUtils.isEmpty(lastKeyword)) {
            searchInput.setText(lastKeyword);
            searchInput.setSelection(lastKeyword.length());
        }
        ThemeManager.applyThemeToView(root, activity);
        return root;
    }
    private SwipeRefreshLayout swipeRefreshLayout;
    private View batchBarView;
    private View topBarView;
    private View bottomBarView;
    private TextView statusText;

    // Gaining focus opens the panel and losing it closes it, so any path that clears focus also
    // hides the panel.
    private void onFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            showPanel();
        } else {
            hidePanel();
        }
    }

    private void hideKeyboard() {
        try {
            // Any exception from the input method service is swallowed; hiding the keyboard is
            // best effort.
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
        // Central entry for every search. It persists the query, then picks a path: with no text
        // and no quick filter the full list is restored, tags are cleared and resultCount is set
        // to -1; otherwise the list is filtered, synchronously for up to 2000 videos and on the
        // executor above that. Example: 2000 loaded videos run performSearch on the main thread,
        // while 2001 go through showSearchingState.
        currentKeyword = keyword;
        if (TextUtils.isEmpty(keyword)) {
            VideoConfig.put2("last_search_keyword", "");
        } else {
            VideoConfig.put2("last_search_keyword", keyword);
        }
        boolean hasFilter = hasActiveFilter();

        if (TextUtils.isEmpty(keyword) && !hasFilter) {
            // 关键词清空 + 无筛选：恢复原始列表（简单数据集，直接刷新）
            adapter.setKeywords(java.util.Collections.emptyList());
            adapter.setGrouped(false);
            // The adapter gets a copy of mediaList, so later removals from mediaList do not change
            // the list handed over here.
            adapter.updateMedias(new ArrayList<>(mediaList), () -> onAllItemsReady());
            resultCount = -1;
            footerView.setVisibility(View.GONE);
            hideEmptyState();
            clearTagViews();
        } else if (TextUtils.isEmpty(keyword) && hasFilter) {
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
        // Runs when the adapter has applied the full list; it only refreshes the count label.
        dismissProgress();
    }

    /** 列表较大时先显示"搜索中"状态，再在后台搜索 */
    private void showSearchingState(String keyword) {
        // Shows the footer with a searching message and hides the select-all link until
        // applyResults fills in the count.
        footerView.setVisibility(View.VISIBLE);
        filterIcon.setVisibility(View.VISIBLE);
        pathText.setVisibility(View.GONE);
        emptyHint.setText(String.format("搜索中..."));

        // 在后台线程执行耗时过滤
        executeTask(() -> searchInBackground(keyword));
    }

    /** 在后台线程完成耗时搜索，结果交回主线程，避免阻塞主线程 */
    private void searchInBackground(String keyword) {
        // Runs on the executor thread; only filterItems runs here, and the adapter and views are
        // touched after the post to the main thread.
        List<POMediaVO> result = filterItems(keyword);
        mainHandler.post(() -> applyResults(keyword, result));
    }

    /** 将后台搜索的结果应用到列表（分组时用 setGroupedItems，否则传 null） */
    private void applyResults(String keyword, List<POMediaVO> result) {
        // The criteria are parsed again on the main thread for keyword highlighting, the
        // empty-result hints and the tag chips; parseCriteria reads no fragment state, so it
        // yields the same result as inside filterItems.
        FilterCriteria criteria = parseCriteria(keyword.toLowerCase().trim());
        adapter.setKeywords(criteria.keywords);
        adapter.setGrouped(fuzzyMatch);
        if (fuzzyMatch) {
            // In grouped mode the folder grouping is computed before updateMedias and handed to
            // the adapter in the completion callback; otherwise the callback clears any grouping.
            List grouped = VideoListAdapter.groupByFolder(result, adapter.getExpandedStates());
            adapter.updateMedias(result, () -> deliverFilteredResults(grouped, result, keyword));
        } else {
            adapter.updateMedias(result, () -> deliverResults(result, keyword));
        }
        matchedItems = result;
        footerView.setVisibility(View.VISIBLE);
        filterIcon.setVisibility(View.VISIBLE);
        // An empty result shows suggestion chips and a hint with tips. Otherwise the count is
        // written first and updateSummary appends totals to that same text, so the two calls must
        // stay in this order.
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
        // Rebuilds the tag chip bar from the quick filters and the parsed query.
        logSearchResult(keyword, criteria);
    }

    // Completion callback of updateMedias in grouped mode: installs the folder groups, refreshes
    // the count, scrolls to the top, and stores the result count in the history entry when the
    // keyword is not empty.
    private void deliverFilteredResults(List grouped, List<POMediaVO> result, String keyword) {
        adapter.setGroupedItems(grouped);
        dismissProgress();
        notifyListChanged();
        resultCount = result.size();
        if (!TextUtils.isEmpty(keyword)) {
            searchHistory.updateFlag(keyword, result.size());
        }
    }

    // Same steps as deliverFilteredResults, with grouping cleared.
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
        // Main-thread counterpart of searchInBackground plus applyResults, used when at most 2000
        // videos are loaded; the steps after filterItems are identical.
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

    // Completion callback for performSearch in grouped mode; same steps as deliverFilteredResults.
    private void deliverFilteredResult(List grouped, List<POMediaVO> result, String keyword) {
        adapter.setGroupedItems(grouped);
        dismissProgress();
        notifyListChanged();
        resultCount = result.size();
        if (!TextUtils.isEmpty(keyword)) {
            searchHistory.updateFlag(keyword, result.size());
        }
    }

    // Completion callback for performSearch without grouping; same steps as deliverResults.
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
        // Filters each candidate from searchMedia in three passes: the quick filters must pass;
        // then a video matching the full criteria is kept; otherwise, if it meets every
        // non-keyword condition, one plain keyword within one edit of its title or initials keeps
        // it. Example: the query "movie" also keeps a video titled exactly "movle" whose path does
        // not contain "movie", through fuzzyMatch.
        long t0 = System.currentTimeMillis();
        FilterCriteria criteria = parseCriteria(keyword.toLowerCase().trim());
        // A second, independent parse whose keyword list can be cleared without touching criteria;
        // it tests the same size, duration, date, path, type, regex and exclusion conditions
        // without keywords.
        FilterCriteria baseCriteria = parseCriteria(keyword.toLowerCase().trim());
        baseCriteria.keywords.clear();
        List<POMediaVO> result = new ArrayList<>();
        for (POMediaVO vo : searchMedia(criteria)) {
            // Step 1: 硬过滤条件
            if (!matchesFilters(vo)) continue;

            // Step 2: 精确条件
            if (matchesCriteria(vo, criteria)) {
                // Exact matches skip the fuzzy pass.
                result.add(vo);
                continue;
            }

            // Step 3: 关键词模糊搜索（跳过含 | 或 * 的关键词）
            if (!criteria.keywords.isEmpty() && matchesCriteria(vo, baseCriteria)) {
                // Terms with "|" or "*" are never fuzzy matched, and one matching plain term is
                // enough even when several were entered.
                boolean fuzzyMatched = false;
                for (String term : criteria.keywords) {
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
            // With keywords, results are first ordered by RelevanceComparator; without keywords,
            // the order from searchMedia, which follows mediaList, is kept.
            java.util.Collections.sort(result, new RelevanceComparator(criteria));
        }
        // 应用用户SortOption排序（CUSTOM保持默认关键词相关性排序，其他SortOption覆盖）
        if (sortOption != null && sortOption != SortOption.CUSTOM) {
            // Any SortOption other than CUSTOM re-sorts by scoreMatch and then by the option.
            // Collections.sort is stable, so videos equal under both keep the relevance order from
            // the previous sort.
            java.util.Collections.sort(result, new OptionComparator(criteria, sortOption));
        }
        long elapsed = System.currentTimeMillis() - t0;
        // Searches slower than 500 ms are logged as warnings with the result count and the query.
        if (elapsed > 500) {
            android.util.Log.w("SmListFragment", "搜索耗时" + elapsed + "ms, 结果" + result.size() + "条, 关键词: " + keyword);
        }
        return result;
    }

    // --- 显示筛选面板（仅在输入框有焦点时）---
    private void showPanel() {
        // Opens only when the panel is hidden and the search field has focus. While hidePanel's
        // fade-out runs the panel is still VISIBLE, so calls in that window return here until
        // hideOverlay runs.
        if (divider == null || divider.getVisibility() == View.VISIBLE) return;
        if (searchInput == null || !searchInput.hasFocus()) return;
        // History, title suggestions, the empty hint and the filter button styles are refreshed
        // before the panel becomes visible.
        resetSearchBox();
        clearResultSummary();

        resetFilters();
        refreshFilterButtons();
        // 面板高度不超过 listHeight
        if (listHeight > 0) {
            // Measuring with UNSPECIFIED gives the panel's natural height: with a cap of 1100
            // pixels, a 1300-pixel panel is fixed at 1100, while an 800-pixel panel is set back to
            // WRAP_CONTENT.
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
        // Fades in from fully transparent over 180 ms.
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
        // Fades out over 120 ms and only then sets GONE in hideOverlay; calling it while the panel
        // is hidden does nothing.
        if (divider == null || divider.getVisibility() != View.VISIBLE) return;
        divider.animate()
                .alpha(0f)
                .setDuration(120)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> hideOverlay())
                .start();
    }

    private void hideOverlay() {
        // onDestroy sets divider to null, so the end action checks it before use.
        if (divider != null) divider.setVisibility(View.GONE);
    }
	private RecyclerView suggestionList;

	private View footerView2;
	private View headerView2;

	private SuggestionAdapter suggestionAdapter;



	@SuppressLint("ClickableViewAccessibility")
	private void bindView(View v) {


		// divider is the search panel overlay that showPanel and hidePanel animate; actionBar
		// holds the title suggestion list, and emptyText is the hint shown when there is neither
		// history nor a query.
		divider = v.findViewById(R.id.q8);
		headerView2 = v.findViewById(R.id.q3);
		footerView2 = v.findViewById(R.id.i_);
		headerView = v.findViewById(R.id.qa);
		filterContainer = v.findViewById(R.id.jn);
		actionBar = v.findViewById(R.id.q_);
		emptyText=v.findViewById(R.id.a0_);
		suggestionList = v.findViewById(R.id.vp);
		scrollView = v.findViewById(R.id.td);
		View mContainer = v.findViewById(R.id.ly);

		if(mContainer!=null){
			// Tapping the panel background closes it.
			mContainer.setOnClickListener(x -> onContainerClick(x));
		}

		RecyclerView hRecycler = v.findViewById(R.id.vo);
		hRecycler.setLayoutManager(new LinearLayoutManager(activity));
		// Row clicks run the entry's keyword, the delete button removes one entry, and the expand
		// row toggles between three entries and the whole history.
		folderAdapter = new HistoryAdapter(
			searchHistory.getHistory(),
			h -> applyHistoryItem(h),
			h -> removeHistoryItem(h),
			() -> refreshHistory());
		hRecycler.setAdapter(folderAdapter);

		View btnClear = v.findViewById(R.id.zq);
		if (btnClear != null) {
			// Clears all history, with an undo snackbar.
			btnClear.setOnClickListener(x -> initView(x));
		}


		// Quick filter rows are built once here; the fragment's four filter fields stay the source
		// of truth for their state.
		populateFilters();

		// 初始化建议列表
		suggestionList.setLayoutManager(new LinearLayoutManager(activity));
		// Choosing a suggestion runs its title as the query.
		suggestionAdapter = new SuggestionAdapter(s -> applySuggestion(s));
		suggestionList.setAdapter(suggestionAdapter);

		// Recomputes listHeight from the real display height after the first layout, then removes
		// itself so it runs only once.
		divider.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (divider == null) return;
					int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
					listHeight = (int) (screenHeight * 0.55f); // 55% 高度
					divider.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});

	}



	private void onContainerClick(View x) {
		// Tapping outside closes the panel and the keyboard; clearing focus also reaches
		// onFocusChanged.
		hidePanel();
		hideKeyboard();
		searchInput.clearFocus();
	}

	private void applyHistoryItem(SearchHistoryManager.HistoryEntry history) {
		// setText also schedules the text watcher's 300 ms search; the scroll below is posted 350
		// ms later, after that search.
		searchInput.setText(history.keyword);
		searchInput.setSelection(history.keyword.length());
		hidePanel();
		onKeywordChanged(history.keyword);
		searchHistory.add(history.keyword);
		hideKeyboard();
		mainHandler.postDelayed(() -> scrollToFirstMedia(),350);
	}
	private void scrollToFirstMedia() {
		// In grouped mode folder header rows come first, so the scroll target is the first row
		// holding a POMediaVO; without grouping, or with no media row, it stays 0.
		if (adapter == null || adapter.getItemCount() <= 0) return;
		int targetPosition = 0;
		// 如果是分组模式，找到第一个媒体位置
		if (adapter.isGrouped()) {
			for (int i = 0; i < adapter.getItemCount(); i++) {
				Object item = adapter.getGroupItem(i);
				if (item instanceof POMediaVO) {
					targetPosition = i;
					break;
				}
			}
		}
		// 如果不是分组或没找到媒体，默认位置 0
		recyclerView.smoothScrollToPosition(targetPosition);
	}
	private void removeHistoryItem(SearchHistoryManager.HistoryEntry item) {
		// Removes one entry, refreshes the list, and hides the history header and footer when the
		// last entry is gone.
		searchHistory.remove2(item.keyword);
		folderAdapter.setResults(searchHistory.getHistory());
		resetSearchBox();
	}
	private void refreshHistory() {
		// Switches the history list between the first three entries and all entries.
		folderAdapter.toggleExpanded();
	}

	// 清空搜索历史，可撤销
	private void initView(View activeAdapter) {

		// The entries are copied before clearing so the snackbar's undo can add them back; without
		// a view only the clear happens.
		List<SearchHistoryManager.HistoryEntry> backup = new ArrayList<>(searchHistory.getHistory());
		searchHistory.clear();
		folderAdapter.setResults(searchHistory.getHistory());
		resetSearchBox();
		if (getView() != null) {
			Snackbar.make(getView(), "已清空搜索历史", Snackbar.LENGTH_LONG)
				.setAction("撤销", x -> undoClearHistory(backup, x))
				.show();
		}



	}
	private void undoClearHistory(List<SearchHistoryManager.HistoryEntry> backup, View v) {
		// Re-adds each saved keyword in its saved order through searchHistory.add, then refreshes
		// the list.
		for (SearchHistoryManager.HistoryEntry item : backup) {
			searchHistory.add(item.keyword);
		}
		folderAdapter.setResults(searchHistory.getHistory());
		resetSearchBox();
	}




	//suggestion
	private void applySuggestion(String s) {
		// Runs the chosen title as the query, stores it in history and closes panel and keyboard;
		// setText also triggers the debounced search.
		searchInput.setText(s);
		searchInput.setSelection(s.length());
		onKeywordChanged(s);
		searchHistory.add(s);
		hidePanel();
		hideKeyboard();
	}



	// ===== 面板切换 =====
	private void resetSearchBox() {
		// The header and footer of the history section are shown only when history has entries,
		// and the list is refreshed only then.
		if (headerView2 == null) return;
		boolean hasHistory = !searchHistory.isEmpty2();
		headerView2.setVisibility(hasHistory ? View.VISIBLE : View.GONE);
		if (footerView2 != null) {
			footerView2.setVisibility(hasHistory ? View.VISIBLE : View.GONE);
		}
		if (hasHistory && folderAdapter != null) {
			folderAdapter.setResults(searchHistory.getHistory());
		}
	}



	// emptyText is shown only when history is empty and neither currentKeyword nor the field holds
	// text.
	private void resetFilters() {
		if (emptyText != null) {
			boolean hasHistory = searchHistory != null && !searchHistory.getHistory().isEmpty();
			boolean hasFilters = !TextUtils.isEmpty(currentKeyword) ||
				(searchInput != null && !TextUtils.isEmpty(searchInput.getText().toString().trim()));
			emptyText.setVisibility(hasHistory || hasFilters ? View.GONE : View.VISIBLE);
		}
	}


	// Rebuilds the four quick filter rows from scratch. The second column of each row is the code
	// stored in the filter fields and tested by matchesFilters, and null stands for the all
	// button.
	private void populateFilters() {
		if (filterContainer == null) return;

		filterContainer.removeAllViews();
		filterOptions.clear();
		filterViews.clear();

	
		
		filterOptions.add(new FilterOption("时长","duration",new String[][]{{"全部", null}, {"<5分钟", "lt5"}, {"5-30分钟", "5to30"}, {">30分钟", "gt30"}}));
		filterOptions.add(new FilterOption("大小","size",new String[][]{{"全部", null}, {"<100MB", "lt100"}, {"100MB-1GB", "100to1g"}, {">1GB", "gt1g"}}));
		filterOptions.add(new FilterOption("清晰度","resolution",new String[][]{{"全部", null}, {"720P", "720"}, {"1080P", "1080"}, {"4K", "2160"}}));
		filterOptions.add(new FilterOption("时间","time",new String[][]{{"全部", null}, {"今天", "today"}, {"最近7天", "7days"}, {"最近30天", "30days"}}));

		// 添加分组标签
		for (FilterOption option : filterOptions) {
			addFilterGroup(option);
		}

	
	}

    // Each row is a grey label 42dp wide followed by a horizontally scrolling strip of buttons
    // that takes the remaining width.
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
            // The tag holds the filter name and the code; null codes are stored as "" and turned
            // back into null in onFilterOptionClick and refreshFilterButtons.
            btn.setTag(new String[]{group.value, filterValue != null ? filterValue : ""});
            btn.setOnClickListener(this::onFilterOptionClick);

            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(28));
            btnParams.setMarginEnd(dpToPx(6));
            buttonLayout.addView(btn, btnParams);
            btns.add(btn);
        }
        // Replaces any earlier button list for this filter name.
        filterViews.put(group.value, btns);

        scrollView.addView(buttonLayout);
        groupLayout.addView(scrollView, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        filterContainer.addView(groupLayout);
    }

    // Reads the tag set in addFilterGroup; "" becomes null for the all button.
    private void onFilterOptionClick(View v) {
        String[] tag = (String[]) v.getTag();
        String filterKey = tag[0];
        String filterValue = tag[1].isEmpty() ? null : tag[1];
        applyFilter(filterKey, filterValue);
    }

    // Three cases: the all button clears the filter, tapping the selected code clears it too, any
    // other code selects it. Example: with duration "lt5" selected, tapping "<5分钟" again sets it
    // back to null.
    private void applyFilter(String key, String value) {
        String currentValue = getFilterValue(key);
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
        // The search uses the field's current text and is debounced through pendingSearch at 100
        // ms, so several quick taps produce one search.
        if (pendingSearch != null) mainHandler.removeCallbacks(pendingSearch);
        pendingSearch = () -> doSearch(kw);
        mainHandler.postDelayed(pendingSearch, 100);
    }

    private void doSearch(String keyword) {
        onKeywordChanged(keyword);
    }

    // Unknown names give null, which callers treat as no filter.
    private String getFilterValue(String key) {
        switch (key) {
            case "duration": return durationFilter;
            case "size": return sizeFilter;
            case "resolution": return resolutionFilter;
            case "time": return timeFilter;
            default: return null;
        }
    }

    // Unknown names are ignored.
    private void setFilterValue(String key, String value) {
        switch (key) {
            case "duration": durationFilter = value; break;
            case "size": sizeFilter = value; break;
            case "resolution": resolutionFilter = value; break;
            case "time": timeFilter = value; break;
        }
    }

    // Only the button whose code equals the current value gets the selected style bt with white
    // text; every other button, the all button included, gets bs with grey text.
    private void refreshFilterButtons() {
        for (Map.Entry<String, List<TextView>> entry : filterViews.entrySet()) {
            String filterName = entry.getKey();
            String currentValue = getFilterValue(filterName);
            for (TextView btn : entry.getValue()) {
                String[] tag = (String[]) btn.getTag();
                String btnValue = tag[1].isEmpty() ? null : tag[1];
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

    // Keys carry the quick_ prefix that logSearchResult gives quick filter chips; after clearing,
    // the row buttons are restyled.
    private void clearFilter(String which) {
        switch (which) {
            case "quick_duration": durationFilter = null; break;
            case "quick_size": sizeFilter = null; break;
            case "quick_resolution": resolutionFilter = null; break;
            case "quick_time": timeFilter = null; break;
        }
        refreshFilterButtons();
    }

    // Clears all four quick filters and restyles the buttons; callers run the search themselves.
    private void clearAllFilters() {
        durationFilter = null;
        sizeFilter = null;
        resolutionFilter = null;
        timeFilter = null;
        refreshFilterButtons();
    }

    // Builds the title suggestion dropdown shown under the field while typing, from mediaList.
    // Query syntax is stripped with formatLabel first, so "cat >10mb" suggests titles for "cat",
    // and an input that is only syntax hides the dropdown.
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
        // Titles are compared lowercase and without extension, so files titled "Trip.mp4" and
        // "trip.mkv" yield one suggestion.
        Set<String> seen = new HashSet<>();
        String lowerKeyword = keyword.toLowerCase();

        // 分批：0=精确匹配, 1=前缀匹配, 2=包含匹配, 3=拼音匹配
        List<List<POMediaVO>> groups = new ArrayList<>();
        // Four tiers: equal title, title prefix, title substring, then an initials match through
        // containsWord; each title lands only in the first tier it meets.
        for (int g = 0; g < 4; g++) groups.add(new ArrayList<POMediaVO>());

        for (POMediaVO vo : mediaList) {
            String title = vo.title;
            if (title == null) continue;
            int dot = title.lastIndexOf('.');
            // The extension is dropped only when the dot is not the first character, so ".hidden"
            // stays whole.
            if (dot > 0) title = title.substring(0, dot);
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
        // Tiers are drained in order until 8 suggestions exist, e.g. 5 prefix matches and 6
        // substring matches give the 5 prefix ones and the first 3 substring ones.
        for (int g : new int[]{0, 1, 2, 3}) {
            for (POMediaVO vo : groups.get(g)) {
                if (candidates.size() >= MAX_RESULTS) break;
                String title = vo.title;
                int dot = title.lastIndexOf('.');
                if (dot > 0) title = title.substring(0, dot);

                // 构建详细信息行：大小 · 分辨率 · 时长 · 文件夹
                StringBuilder detail = new StringBuilder();
                if (vo.file_size > 0) {
                    detail.append(MediaUtils.formatSize(vo.file_size));
                }
                if (vo.width > 0 && vo.height > 0) {
                    String res;
                    // The label follows the height alone: heights 1080 and 1920 both give "1080P",
                    // 2160 gives "4K" and 480 gives "480P".
                    if (vo.height >= 2160) res = "4K";
                    else if (vo.height >= 1080) res = "1080P";
                    else if (vo.height >= 720) res = "720P";
                    else res = vo.height + "P";
                    if (detail.length() > 0) detail.append(" · ");
                    detail.append(res);
                }
                if (vo.duration > 0) {
                    if (detail.length() > 0) detail.append(" · ");
                    // The duration (ms) is split as seconds. For example 3725 s gives "1:02:05" and
                    // 125 s gives "2:05"; the hour part is shown only when it is non-zero.
                    long seconds = vo.duration / 1000;
                    long h = seconds / 3600;
                    long m = (seconds % 3600) / 60;
                    long sec = seconds % 60;
                    if (h > 0) detail.append(String.format("%d:%02d:%02d", h, m, sec));
                    else detail.append(String.format("%d:%02d", m, sec));
                }
                // 文件夹名
                if (vo.path != null) {
                    // Only the last component of the parent directory is shown, e.g. "Camera" for
                    // a file inside a directory named Camera.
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

        // No candidates hide the dropdown; otherwise the typed text, after formatLabel, is
        // highlighted inside each title.
        if (candidates.isEmpty()) {
            actionBar.setVisibility(View.GONE);
        } else {
            suggestionAdapter.setHighlight(keyword);
            suggestionAdapter.setItems(candidates);
            actionBar.setVisibility(View.VISIBLE);
        }
    }

    // Builds an initials string: each character in the U+4E00 to U+9FFF range adds the letter from
    // getPinyinInitial, other letters are lowercased, digits and punctuation are dropped. Example:
    // "Big Cat 2" gives "bigcat", which contains "gca".
    private boolean containsWord(String title, String kw) {
        if (kw.length() < 1) return false;
        // 首字母匹配
        StringBuilder initials = new StringBuilder();
        for (char c : title.toCharArray()) {
            if (c >= 0x4E00 && c <= 0x9FFF) {
                String pinyin = getPinyinInitial(c);
                if (pinyin != null) initials.append(pinyin.toLowerCase());
            } else if (Character.isLetter(c)) {
                initials.append(Character.toLowerCase(c));
            }
        }
        return initials.toString().contains(kw.toLowerCase());
    }

    // Encodes the character as GB2312 and combines the two bytes into one code, first byte times
    // 256 plus second, then looks the code up in fixed ranges that map to uppercase letters. A
    // single-byte result, a code outside every range or an unsupported charset returns null.
    private static String getPinyinInitial(char c) {
        try {
            byte[] bytes = String.valueOf(c).getBytes("GB2312");
            if (bytes.length < 2) return null;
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

    // Takes the text after "re:" at a word boundary, up to the next whitespace, into
    // criteria.artist; e.g. "re:^a.*b clip" gives "^a.*b". The query itself is left unchanged
    // here, and formatLabel removes the token later.
    private void parseRegexFilter(String input, FilterCriteria criteria) {
        Matcher matcher = Pattern.compile("\\bre:(.+?)(?=\\s|$)").matcher(input);
        if (matcher.find()) {
            criteria.artist = matcher.group(1);
            // 不从输入中移除
        }
    }

    // The pattern is compiled for every video tested and matched case-insensitively against title,
    // path and formatted size joined by spaces; an invalid pattern makes every video fail.
    private boolean matchesRegex(POMediaVO item, String pattern) {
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
        // The first form found wins: year-month-day, then year-month, then month-day. Digits are
        // returned as typed, so "2023-05-01" stays padded. Month-day is accepted only for month 1
        // to 12 and day 1 to 31, so "13-40" returns null.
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
        // Used by OptionComparator. Each keyword without "|" or "*" adds the points of the first
        // rule that holds: equal to title 100, title prefix 50, title substring 30, title initials
        // from normalizeText 20, and for a null title a path substring 10; an extension equal to
        // the keyword adds 5 more. Example: "mp4" on title and path "clip.mp4" scores 30 + 5 = 35.
        int score = 0;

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
    // Returns the text after the last dot as written, or null when there is no dot or it is the
    // last character.
    private static String getExtension(String path) {
        if (path == null) return null;
        int dot = path.lastIndexOf('.');
        return (dot >= 0 && dot < path.length() - 1) ? path.substring(dot + 1) : null;
    }


    // ========== 空结果提示 ==========

    private void showNoResultHint(String query, FilterCriteria filter) {
        // Builds the multi-line hint for an empty result: a headline naming the query, or a filter
        // message when only quick filters are set, followed by tips for whichever conditions are
        // present.
        StringBuilder hint = new StringBuilder();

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
            // Example: keyword "dragon" suggests shortening it to "drago"; a one-character keyword
            // gets no shortening tip.
            if (kw.length() >= 2) {
                suggestions.add("尝试缩短关键词如 “" + kw.substring(0, kw.length()-1) + "”");
            }
            suggestions.add("尝试拼音首字母搜索");
        }


        // sortOrder is non-null when the query contained a date.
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


    // Replaces the EmptyView with the bottom bar and fills its FlowLayout with tappable
    // alternative queries built from the criteria.
    private void showSuggestions(String query, FilterCriteria filter) {
        if (bottomBar == null) return;

        // ===== BottomBar 可见 =====
        if (adapter2 != null && adapter2.getRootView() != null) {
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

        container.removeAllViews();

        // FlowLayout 间距
        container.setSpacing(6, 4);

        // ===== 生成智能建议 =====
        List<String> suggestions = new ArrayList<>();

        if (!filter.keywords.isEmpty()) {
            String kw = filter.keywords.get(0);

            // 缩短关键词
            if (kw.length() >= 2) {
                // Example: "dragon" offers the chips "drago" and "dragon|dragon".
                suggestions.add(kw.substring(0, kw.length() - 1));
            }

            // 关键词“或”写法
            suggestions.add(kw + "|" + kw);
        }

        // 大小上限（如果有）
        if (filter.minSize != null) {
            // The lower bound becomes an upper-bound chip in whole megabytes, e.g. minSize
            // 209715200 gives "<200mb".
            long megabytes =  filter.minSize/1024/1024;
            suggestions.add("<" + megabytes + "mb");
        }

        // 时长上限（如果有）
        if (filter.minDuration != null) {
            // Likewise in whole minutes: minDuration 600000 gives "<10m".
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

            // Tapping a chip replaces the whole query through appendKeyword.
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

        // The suggestion replaces the current query, so the search is no longer bound by the
        // terms that found nothing.
        current = suggestion;


        // setText fires the text watcher, which schedules the debounced search for the suggestion.
        searchInput.setText(current);
        searchInput.setSelection(current.length());
    }


    // Hides the no-result bar and lets the EmptyView decide its own visibility from the adapter's
    // current item count.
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
        // Old ForegroundColorSpans are removed first, so colors from the previous text do not stay
        // on shifted ranges. Operator tokens are colored blue and numbers with units green; e.g.
        // in "10mb-20mb" the "-" is blue and both sizes are green.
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
        // Called only after exact matching failed; a title that already contains the pattern
        // returns false. Otherwise windows of the lowercase title, then of its initials from
        // toPinyin, are compared with compareKeywords, and a distance of at most 1 counts.
        // Example: title "movle" and pattern "movie": the window at i = 0 is "movle", distance 1,
        // so true.
        if (item.title == null || pattern.isEmpty()) return false;

        String text = item.title.toLowerCase();
        String p = pattern.toLowerCase();

        // 1. 精确包含不算模糊匹配
        if (text.contains(p)) return false;

        // 2. 编辑距离（容错 1 个字符）
        int tolerance = 1;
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
        // Levenshtein distance keeping only two rows: temp is the row for the previous character
        // of b and dp the row being filled. Examples: "cat" and "cut" give 1, "cat" and "cart"
        // give 1, and an empty b returns the length of a.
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
        // Any exception from PinyinUtils and a null result both give "".
        try {
            String pinyin = PinyinUtils.getFirstLetters(text);
            return pinyin != null ? pinyin.toLowerCase() : "";
        } catch (Exception e) {
            return "";
        }
    }




    // ========== 结果汇总 ==========

    private void updateSummary(List<POMediaVO> results) {
        // Appends totals to the hint text the caller just set: total size in GB with one decimal,
        // total duration in hours and minutes, and per-extension counts only when there are at
        // most three extensions. Example: 1.5 GB and 5400 seconds append " • 总1.5GB • 共1h30m".
        if (results.isEmpty()) return;

        // 统计文件类型
        Map<String, Integer> typeCount = new HashMap<>();
        long totalSize = 0;
        long totalDuration = 0;

        for (POMediaVO item : results) {
            totalSize += item.file_size;
            // Each duration is truncated to whole seconds before summing.
            totalDuration += item.duration / 1000;

            String ext = getExtension(item.path);
            if (ext != null) {
                String lowerExt = ext.toLowerCase();
                typeCount.put(lowerExt, typeCount.getOrDefault(lowerExt, 0) + 1);
            }
        }

        // 追加在提示文字后面
        String current = emptyHint.getText().toString();

        StringBuilder summary = new StringBuilder(current);

        // 总大小
        double totalSizeGB = totalSize / 1024.0 / 1024 / 1024;
        summary.append(String.format(" • 总%.1fGB", totalSizeGB));

        // 总时长
        if (totalDuration > 0) {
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



    // Reports only the four quick filters; query syntax such as ">10mb" does not count.
    private boolean hasActiveFilter() {
        return durationFilter != null
                || sizeFilter != null
                || resolutionFilter != null
                || timeFilter != null;
    }
    
    /**
     * 检查视频是否匹配所有筛选条件
     */
    private boolean matchesFilters(POMediaVO vo) {
        // 检查时长筛选
        if (durationFilter != null) {
            // Bounds in whole seconds: "lt5" keeps under 300, "5to30" keeps 300 to 1800 inclusive,
            // "gt30" keeps over 1800. An unknown code lets every video through.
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
            // Size is truncated to whole megabytes first, so 1024.9 MB counts as 1024 and passes
            // "100to1g", whose bounds are inclusive; "gt1g" needs 1025 MB or more.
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
            // Videos without known dimensions never pass a resolution filter. The shorter side is
            // tested so portrait and landscape files match alike, e.g. 1080x1920 falls in the 1000
            // to 1100 band of "1080".
            if (vo.width <= 0 || vo.height <= 0) return false;
            // 使用较短边作为分辨率标识（适配横屏/竖屏）
            int shortSide = Math.min(vo.width, vo.height);
            switch (resolutionFilter) {
                case "720":  // 720P级别（700-800）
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
            // Periods are rolling windows counted back from now, not calendar days, and videos
            // without a modification time are excluded. Example: a file changed 25 hours ago fails
            // "today" and passes "7days".
            if (modifyTime <= 0) return false;
            
            long now = System.currentTimeMillis();
            long diff = now - modifyTime;
            switch (timeFilter) {
                case "today":  // 今天（<1天）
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
        // Text for the quick filter chips in the tag bar; an unknown name or code gives null.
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
        // Callers pass the query lowercased and trimmed. Each parser reads the full query on its
        // own, then formatLabel strips every recognized token and the rest becomes keywords.
        // Example: "cat dog >10min -old dir:movies" yields minDuration 600000, matchedNames
        // [movies], excludeKeywords [old] and keywords [cat, dog].
        FilterCriteria criteria = new FilterCriteria();
        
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
        // formatLabel strips the -word exclusions along with the other tags, so they are read from
        // the query itself.
        parseExcludedTerms(query, criteria);
        
        // 7. 处理搜索关键词：支持|分隔符，拆分多个独立条件（支持通配符*）
        remaining = stripOperators(remaining);
        if (!TextUtils.isEmpty(remaining)) {
            // 如果关键词包含|，按|拆分（作为整体条件）
            if (remaining.contains("|")) {
                // A "|" anywhere keeps the whole remainder as one keyword, so "cat|dog big"
                // becomes the single entry "cat|dog big", which matchesAnyKeyword splits into
                // "cat" and "dog big".
                criteria.keywords.add(remaining);
            } else {
                // 普通空格分隔为多个独立关键词
                if (remaining.contains(" ")) {
                    // Runs of whitespace left by removed tokens are absorbed by the split, e.g.
                    // "cat  dog" gives two keywords.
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
        // Every condition that is set must hold; the first failure returns false, and an empty
        // criteria object accepts every video.
        if (criteria.maxSize != null && vo.file_size > criteria.maxSize) return false;
        
        // 2. 检查时长
        if (criteria.minDuration != null && vo.duration < criteria.minDuration) return false;
        if (criteria.maxDuration != null && vo.duration > criteria.maxDuration) return false;
        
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
            // Exclusions are matched with the same title, path, extension, initials and wildcard
            // rules as keywords.
            if (matchesKeyword(vo, exclude)) return false;
        }
        
        // 7. 检查搜索关键词（多个关键词时取交集）
        if (!criteria.keywords.isEmpty()) {
            // Keywords combine with AND; inside one "|" entry any alternative is enough.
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
        // The keyword is expected lowercase, since callers lowercase the query. It matches as a
        // substring of title or path, as a substring of the extension, inside the title's initials
        // from containsAllWords, or as a "*" wildcard pattern, tried in that order.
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
        // Empty alternatives are skipped, so "cat|" behaves like "cat", and "|" alone matches
        // nothing.
        String[] parts = keywords.split("\\|");
        for (String part : parts) {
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
        // Quoting each literal run with \Q...\E turns "p*.mp4" into \Qp\E.*\Q.mp4\E, so the dot
        // stays literal; find() accepts a match anywhere in the title or path.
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
        // parent_path is preferred; otherwise the directory is taken from path up to the last "/",
        // or the last "\" when there is none. A path whose only separator is at index 0 yields no
        // directory and fails.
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
                lastSlash = videoPath.lastIndexOf("\\");
            }
            if (lastSlash > 0) {
                path = videoPath.substring(0, lastSlash).toLowerCase();
            }
        }
        
        if (TextUtils.isEmpty(path)) return false;
        
        // 必须包含所有指定目录（AND关系）
        for (String part : parts) {
            // All dir: parts must be substrings, e.g. "dir:dcim dir:camera" requires both in the
            // directory path.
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
            // The MIME field is tested first, then the type MimeTypeMap gives for the extension;
            // both are substring tests, so "mime:video" and "mime:mp4" both match "video/mp4".
            return true;
        }
        
        // 方法2：通过文件路径的扩展名判断 MIME 类型
        String ext = getFileExtension(vo.path);
        if (ext != null) {
            MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
            String mappedMime = mimeMap.getMimeTypeFromExtension(ext);
            if (mappedMime != null && mappedMime.toLowerCase().contains(mimeType)) {
                return true;
            }
        }
        
        return false;
    }

    // A range wins over a single bound: it sets both limits and returns. Units are s, m, mi, min
    // and h in any case. Examples: "10min-1.5h" gives 600000 to 5400000, ">1h" sets minDuration
    // 3600000, "<10m" sets maxDuration 600000. Parse errors leave the durations unset.
    private void bindQuery(String query, FilterCriteria criteria) {
        try {
            // 支持范围格式：10min-30min 或 2h-5h
            Pattern rangePattern = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(s|min?|m|h)\\s*-\\s*(\\d+(?:\\.\\d+)?)\\s*(s|min?|m|h)\\b",
                    Pattern.CASE_INSENSITIVE);
            Matcher rangeMatcher = rangePattern.matcher(query);
            if (rangeMatcher.find()) {
                criteria.minDuration = toMillis(rangeMatcher.group(1), rangeMatcher.group(2));
                criteria.maxDuration = toMillis(rangeMatcher.group(3), rangeMatcher.group(4));
                return;
            }

            // 支持单值格式：>1h 或 <10min
            Pattern singlePattern = Pattern.compile("([><])(\\d+(?:\\.\\d+)?)\\s*(s|min?|m|h)\\b",
                    Pattern.CASE_INSENSITIVE);
            Matcher singleMatcher = singlePattern.matcher(query);
            if (singleMatcher.find()) {
                long millis = toMillis(singleMatcher.group(2), singleMatcher.group(3));
                if (">".equals(singleMatcher.group(1))) {
                    criteria.minDuration = millis;
                } else {
                    criteria.maxDuration = millis;
                }
            }
        } catch (Exception ignored) {
        }
    }

    // Hours and minutes are scaled to milliseconds, and any other unit counts as seconds, e.g.
    // ("1.5", "h") gives 5400000 and ("90", "s") gives 90000.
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

    /**
     * 解析大小筛选(>10mb, &lt;50mb, 10mb-100mb)
     */
    private void parseSizeFilter(String keyword, FilterCriteria criteria) {
        // Same structure as bindQuery with 1024-based units. Examples: "100mb-1gb" gives 104857600
        // to 1073741824, and ">500" without a unit sets minSize to 500 bytes. Errors leave the
        // sizes unset.
        try {
            // 范围格式: 10mb-100mb
            Pattern rangePattern = Pattern.compile(
                    "(\\d+(?:\\.\\d+)?)\\s*(b|kb|mb|gb)\\s*-\\s*(\\d+(?:\\.\\d+)?)\\s*(b|kb|mb|gb)",
                    Pattern.CASE_INSENSITIVE);
            Matcher rangeMatcher = rangePattern.matcher(keyword);
            if (rangeMatcher.find()) {
                long min = parseSize(rangeMatcher.group(1), rangeMatcher.group(2));
                long max = parseSize(rangeMatcher.group(3), rangeMatcher.group(4));
                criteria.minSize = min;
                criteria.maxSize = max;
                return;
            }

            // 单值格式: >10mb, <50mb
            Pattern singlePattern = Pattern.compile(
                    "([><])(\\d+(?:\\.\\d+)?)\\s*(b|kb|mb|gb)?\\b",
                    Pattern.CASE_INSENSITIVE);
            Matcher singleMatcher = singlePattern.matcher(keyword);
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

    // Multiplies by 1024 per unit step and truncates, e.g. "1.5" with "gb" gives 1610612736; a
    // null or unknown unit means bytes.
    private long parseSize(String value, String unit) {
        double num = Double.parseDouble(value);
        if (unit == null) return (long) num;
        switch (unit.toLowerCase()) {
            case "kb": return (long) (num * 1024);
            case "mb": return (long) (num * 1024 * 1024);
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
        // Only the first mime: token is used.
        Pattern p = Pattern.compile("mime:(\\S+)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(keyword);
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
        // A token counts as an exclusion only at the start or after whitespace, so "a-b" and
        // "10mb-20mb" are not split, while "cat -dog" adds "dog".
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
        // Removes the same "-word" tokens as parseExcludedTerms; formatLabel has already removed
        // them from the text it returns.
        return keyword.replaceAll("(?:^|\\s)-\\S+", "").trim(); // 移除排除词
    }

    /**
     * 从关键词中移除所有过滤语法部分
     */
    private String formatLabel(String keyword) {
        // Removes the tokens the parsers recognize, in matching forms: duration ranges and bounds,
        // size ranges and bounds, resolutions, dates, re:, dir:, mime: and exclusions. Example:
        // "cat 720p 2023-05 dir:tv" becomes "cat"; spaces left between removed tokens are split
        // away in parseCriteria.
        return keyword
                .replaceAll("\\d+(?:\\.\\d+)?\\s*(?:s|min?|m|h)\\s*-\\s*\\d+(?:\\.\\d+)?\\s*(?:s|min?|m|h)\\b", "")
                .replaceAll("[><]\\d+(?:\\.\\d+)?\\s*(?:s|min?|m|h)\\b", "")
                .replaceAll("\\d+(?:\\.\\d+)?\\s*(?:b|kb|mb|gb)\\s*-\\s*\\d+(?:\\.\\d+)?\\s*(?:b|kb|mb|gb)", "")
                .replaceAll("[><]\\d+(?:\\.\\d+)?\\s*(?:b|kb|mb|gb)?", "")
                .replaceAll("\\d{3,4}p", "")
                .replaceAll("\\d{3,5}x\\d{3,5}", "")
                .replaceAll("\\d{4}-\\d{1,2}-\\d{1,2}", "")
                .replaceAll("\\d{4}-\\d{1,2}", "")
                .replaceAll("\\b\\d{1,2}-\\d{1,2}\\b", "")
                .replaceAll("\\bre:\\S+", "")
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
        // The "p" form is tried first and returns only the number, so "1080p" gives "1080"; the
        // "WxH" form returns both numbers, e.g. "1920x1080".
        Matcher m = p.matcher(keyword);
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

        // An exact "WxH" matches either orientation, so 1080x1920 matches "1920x1080". A level
        // matches when the shorter side is within 5% after truncation: "1080" accepts 1026 to 1134
        // and "720" accepts 684 to 756.
        if (resolution.contains("x")) {
            // 精确匹配(1920x1080)
            String[] dims = resolution.split("x");
            try {
                int width = Integer.parseInt(dims[0]);
                int height = Integer.parseInt(dims[1]);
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
        // Videos without a modification time never match. A padded full date keeps videos modified
        // on or after that day, compared as yyyy-MM-dd strings in the default time zone.
        // Year-month and month-day values must match exactly, compared without zero padding:
        // "2023-05" becomes "2023-5" on both sides.
        if (v.last_modify_time <= 0) return false;

        // 完整日期匹配(2000-01-01)
        if (dateFilter.length() == 10 && dateFilter.matches("\\d{4}-\\d{2}-\\d{2}")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String videoDate = sdf.format(new Date(v.last_modify_time));
            return videoDate.compareTo(dateFilter) >= 0; // 日期晚于或等于筛选日期
        }

        // 年份匹配(2000)
        if (!dateFilter.contains("-")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
            String videoYear = sdf.format(new Date(v.last_modify_time));
            return videoYear.equals(dateFilter);
        }

        // 年月匹配(2000-01) 或月日匹配(01-01)，两边都按不补零的数字比较
        String[] parts = dateFilter.split("-");
        boolean yearMonth = parts[0].length() == 4;
        SimpleDateFormat sdf = new SimpleDateFormat(yearMonth ? "yyyy-M" : "M-d");
        String videoMonth = sdf.format(new Date(v.last_modify_time));
        return videoMonth.equals(yearMonth ? parts[0] + "-" + Integer.parseInt(parts[1])
                : Integer.parseInt(parts[0]) + "-" + Integer.parseInt(parts[1]));
    }

    /**
     * 模糊匹配:提取文本中所有字母字符进行连续匹配
     * 例如"xxx.[ckk][其他]VR視角"可匹配"ckk"
     * 中文自动转换为拼音首字母匹配,如"视频"可匹配"sp"
     */
    private boolean containsAllWords(String text, String pattern) {
        // A pattern longer than the raw title cannot occur in its initials, which are never longer
        // than the title; otherwise the initials from normalizeText are searched for the lowercase
        // pattern.
        if (pattern.length() > text.length()) {
            return false;
        }
        return normalizeText(text).toLowerCase().contains(pattern);
    }

    // Same initials rule as containsWord, but with lowercase letters from toPinyinInitial: CJK
    // characters become one letter, other letters are lowercased, everything else is dropped, e.g.
    // "Clip 2" gives "clip".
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
        // Same GB2312 range lookup as getPinyinInitial, with the ranges written in hex and
        // lowercase letters returned; unmapped characters give null.
        try {
            byte[] bytes = String.valueOf(chinese).getBytes("GB2312");
            if (bytes.length < 2) return null;

            int code = (bytes[0] & 0xff) * 256 + (bytes[1] & 0xff);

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

        return null;
    }

    // Lowercase text after the last dot, or null for no dot or a trailing dot.
    private static String getFileExtension(String filename) {
        if (filename == null) return null;
        int dotIndex = filename.lastIndexOf('.');
        if (dotIndex < 0 || dotIndex == filename.length() - 1) return null;
        return filename.substring(dotIndex + 1).toLowerCase();
    }

    // Grid mode uses two columns and removes every item decoration; list mode adds
    // dividerDecoration back. It runs at view creation and after each mode switch, so the divider
    // is added once per switch to list.
    private void updateLayoutManager() {
        if (recyclerView==null) return;
        if (layoutMode == 1) {
            recyclerView.setLayoutManager(new GridLayoutManager(activity, 2)); //切换为网格模式后删除分割线
            for (int i = recyclerView.getItemDecorationCount() - 1; i >= 0; i--) {
                recyclerView.removeItemDecorationAt(i);
            }
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.addItemDecoration(dividerDecoration); //切换为线性模式后，再重新恢复分割线
        }
    }

    // Flips between list and grid, re-renders the rows, and persists the choice for the next
    // loadPreferences.
    private void toggleLayoutMode(ImageView layoutBtn) {
        layoutMode = layoutMode == 0 ? 1 : 0;
        adapter.setViewMode(layoutMode);
        updateLayoutManager();
        adapter.refresh();
        layoutBtn.setImageResource(layoutMode == 0 ? R.drawable.j2 : R.drawable.j3);
        VideoConfig.setGridMode(layoutMode == 1);
    }

    // The new mode is the opposite of the adapter's current one and is saved as SearchGroupMode.
    // Only with a keyword and an earlier result is the list regrouped at once from matchedItems;
    // otherwise it takes effect on the next search.
    private void toggleGroupMode() {
        if (adapter == null) return;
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

    // Reads the saved sort option, grid flag and grouping flag; must run before the views and
    // adapter are configured.
    private void loadPreferences() {
        sortOption = VideoConfig.getSortOption();
        layoutMode = VideoConfig.isGridMode() ? 1 : 0;
        fuzzyMatch = "1".equals(VideoConfig.get("SearchGroupMode"));
    }

    // A full reload that shows the loading state first.
    private void onSearchClick() {
        setMediaPanelVisible(false);
    }

    // Reloads through actionHelper into showResults; true keeps the current rows and hides the
    // empty views, false shows the loading container.
    private void setMediaPanelVisible(boolean visible) {
        if (visible){
            if (adapter2!=null) adapter2.setHidden(true);
            hideEmptyState();
        } else {
            setLoadingState(true);
        }
        actionHelper.load(new MediaSortController.ResultListener() {
            @Override
            public void onResult(List<POMediaVO> results) {
                VideoSearchFragment.this.showResults(results);
            }
        });
    }


	///深色浅色模式刷新视图
	@Override public void onThemeChanged() {
		// Re-tints views after a theme switch; returns early when the view is gone or the fragment
		// is detached. The drawable pass is posted to the RecyclerView, so it runs after this call
		// and checks isAdded again.
		if(getView()==null) return ;
		if(!isAdded()||activity==null) return ;
		ThemeManager.applyThemeToView(getView(),activity);
		if (swipeRefresh!=null) {
			swipeRefresh.setColorSchemeColors(ThemeManager.getPrimaryColor2((Context) activity));
		}
		if(filterIcon!=null) {
			filterIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getAccentOnLightColor2((Context) activity)));
		}
		if(pathText!=null){
			pathText.setTextColor(ThemeManager.getAccentOnLightColor2((Context) activity));
		}
		View vv = getView();
		tintImageView(vv,R.id.m_);
		tintImageView(vv,R.id.m2);
		tintImageView(vv,R.id.me);
		if(accentText!=null){
			accentText.setTextColor(ThemeManager.getAccentOnLightColor2(getContext()));
		}
		updateIconStyle();
		applySearchBoxStyle();
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
		if(recyclerView!=null){
			recyclerView.post(() -> applyThemeToViews());
		}
	}
	///深色浅色模式刷新视图
	private void applyThemeToViews() {
		if(!isAdded()||getView()==null) return ;
		ThemeManager.AppTheme loadTheme = ThemeManager.loadTheme((Context) activity);
		ThemeManager.applyThemeDrawables((ViewGroup) getView(),loadTheme);
	}

	// The circle behind the scroll button uses the primary color with its alpha ANDed with 0xE0:
	// 0xFF2196F3 becomes 0xE02196F3, while an alpha of 0x80 stays 0x80.
	private void updateIconStyle() {
		if (scrollToTopButton==null || activity==null) return;
		int primary = ThemeManager.getPrimaryColor2((Context) activity);
		int onPrimary = ThemeManager.getTextOnPrimaryColor2((Context) activity);
		GradientDrawable bg = new GradientDrawable();
		bg.setShape(GradientDrawable.OVAL);
		bg.setColor(primary & 0xE0FFFFFF);
		scrollToTopButton.setBackground(bg);
		scrollToTopButton.setImageTintList(ColorStateList.valueOf(onPrimary));
	}

	// Both backgrounds are rounded 20dp rectangles; only the focused one gets a primary-colored
	// stroke of 1.5dp, e.g. 3 pixels at density 2. The focused state is listed first so it wins,
	// and the empty state set is the fallback.
	private void applySearchBoxStyle() {
		if (searchInput==null || activity==null) return;
		Resources resources = activity.getResources();
		final float sd = resources.getDisplayMetrics().density;
		int primary = ThemeManager.getPrimaryColor2((Context) activity);
		// 非聚焦态：灰色底
		android.graphics.drawable.GradientDrawable normal = new GradientDrawable();
		normal.setShape(GradientDrawable.RECTANGLE);
		final int INPUT_BG = 0xFFF0F0F2;
		normal.setColor(INPUT_BG);
		normal.setCornerRadius(20 * sd);
		//聚焦态：灰色底+主题色边框
		GradientDrawable focused = new GradientDrawable();
		focused.setShape(GradientDrawable.RECTANGLE);
		focused.setColor(INPUT_BG);
		focused.setCornerRadius(20 * sd);
		focused.setStroke((int)(1.5f * sd + 0.5f), primary);
		//状态列表：聚焦和非聚焦切换，空状态用normal
		android.graphics.drawable.StateListDrawable selector = new android.graphics.drawable.StateListDrawable();
		selector.addState(new int[]{android.R.attr.state_focused},focused);
		selector.addState(new int[]{-android.R.attr.state_focused},normal);
		selector.addState(new int[]{},normal); //默认状态
		searchInput.setBackground(selector);
	}

	// Ids not found, or not ImageViews, are skipped.
	private void tintImageView(View rootView,int imageViewId){
		View imageView = rootView.findViewById(imageViewId);
		if(imageView instanceof ImageView){
			((ImageView) imageView).setImageTintList(ColorStateList.valueOf(ThemeManager.getAccentOnLightColor2((Context) activity)));
		}
	}

	// Each resume re-applies the theme and refreshes the count. The scan progress view follows
	// SmService.isRunning only once the service is bound. When no scan runs the list reloads:
	// quietly if the adapter has rows, with the loading state if it is empty.
	@Override
	public void onResume() {
		super.onResume();
		onThemeChanged();
		ScanManager.startMonitoring(activity);
		dismissProgress();
		if(contentView!=null && smService!=null) {
			contentView.setVisibility(SmService.isRunning() ? View.VISIBLE : View.GONE);
		}
		if (!SmService.isRunning() && adapter != null) {
			if(adapter.getItemCount()>0){
				setMediaPanelVisible(true);
			}else{
				setMediaPanelVisible(false);
			}
		}
	}


	private void showResults(List<POMediaVO> medias) {
		// Takes a copy of the loaded list, starts a new title index build and updates the parent
		// tab's badges.
		mediaList = (medias != null) ? new ArrayList<>(medias) : new ArrayList<>();
		buildIndexAsync();
		refreshParentTab();
		// filterChanged 在此消费，标志交给 reloadMedia
		final boolean forceAdapterRefresh = filterChanged;
		// filterChanged is read and cleared here, once per load, so only this load forces the
		// scroll to the top.
		if (forceAdapterRefresh) {
			filterChanged = false;
		}
		Runnable applyFilter = () -> reloadMedia(forceAdapterRefresh);
		// With no query and no quick filter the adapter gets mediaList and reloadMedia runs once
		// it is applied; otherwise the search is re-run and reloadMedia runs right away.
		if (TextUtils.isEmpty(currentKeyword) && !hasActiveFilter()) {
			adapter.updateMedias(mediaList, applyFilter);
		} else {
			onKeywordChanged(currentKeyword);
			applyFilter.run();
		}
		// When ScanManager reports that a rescan is needed, actionHelper.refresh is called after
		// the list is shown.
		if (ScanManager.needsRescan()) {
			actionHelper.refresh();
		}

		// 列表为空且（扫描服务运行中 或 处于空状态）时隐藏空视图
		boolean isEmptyState = mediaList.isEmpty() && (SmService.isRunning() || isEmptyState());
		// An empty list while the scan service runs, or while isEmptyState holds, hides the
		// EmptyView with type 0. In every other case loading ends, and an empty list gets type 1
		// when a rescan is needed or type 4 otherwise; the EmptyView is then shown if hidden.
		if (isEmptyState) {
			if (adapter2 != null) {
				adapter2.setHidden(true);
				adapter2.setEmptyType(0);
			}
		} else {
			setLoadingState(false);
			if (mediaList.isEmpty() && adapter2!=null) {
				if (ScanManager.needsRescan()) {
					adapter2.setEmptyType(1);
				} else {
					adapter2.setEmptyType(4);
				}
			}
		}
		// 只有真·非空状态时才显示 EmptyView
		if (!isEmptyState && adapter2 != null && adapter2.getRootView() != null
				&& adapter2.getRootView().getVisibility() != View.VISIBLE) {
			adapter2.setHidden(false);
		}
		// Ends any pull-to-refresh spinner.
		if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
	}

	// Refreshes the count, and scrolls to the top only when a sort or size change requested it.
	private void reloadMedia(boolean forceAdapterRefresh) {
		dismissProgress();
		if(forceAdapterRefresh){
			notifyListChanged();
		}
	}
	// Only updates the count label through actionHelper; requires onCreateView to have created
	// actionHelper.
	private void dismissProgress() {
		actionHelper.updateCountLabel(countText);

	}
	/**扫描回调：0 开始，1 发现视频，2 扫描结束*/
	@Override
	public void onScanUpdate(int event, POMediaVO info) {
		// Events: 0 scan started, 1 one video found, 2 scan finished. Every event posts its work
		// to mainHandler, so the adapter and views are touched only on the main thread.
		if (event == 0) { // 开始扫描

			mainHandler.post(new Runnable() {
				@Override
				public void run() {

					if (contentView != null) {
						contentView.setVisibility(View.VISIBLE);
					}
					showDebugToast("开始扫描...");
				}
			});

		} else if (event == 1) {
			if (info == null) return;
			// 确保在主线程操作 UI、列表以及调用 adapter.appendMedias()
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The found video is appended to the adapter directly, even while a search
					// result is shown.
					if (adapter != null) {
						adapter.appendMedias(Collections.singletonList(info));
					}
					// A fresh list is swapped in, so a search still iterating the previous list on
					// the worker thread is left undisturbed.
					mediaList = new ArrayList<>(mediaList);
					// currentPage counts the videos appended in this scan for the "found N" text.
					mediaList.add(info);
					++currentPage;
					dismissProgress();
					refreshParentTab();
					// The word index no longer covers the list, so searchMedia uses the full list
					// until the next buildIndexAsync finishes.
					cancelled = false;
					if (containerView != null && containerView.getVisibility() == View.VISIBLE) {
						if (countText2 != null) {
							countText2.setText(String.format("已发现 %d 个视频", currentPage));
							countText2.setVisibility(View.VISIBLE);
						}
					}
				}
			});


		} else if (event == 2) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// 在主线程更新 UI 与列表，保证安全（避免跨线程直接修改 RecyclerView numbers）
					if (contentView != null) {
						contentView.setVisibility(View.GONE);
					}
					// When videos were appended during the scan the list is already filled, so
					// only the index, actionHelper and the count are refreshed; a scan that
					// appended nothing reloads through onSearchClick.
					if (currentPage > 0) {
						// 列表已在扫描期间通过 appendMedias 增量加载
						buildIndexAsync();
						actionHelper.refresh();
						// 根据是否有媒体，恢复正常显示或显示空状态
						setLoadingState(false);
						dismissProgress();
						refreshParentTab();
						if (mediaList.isEmpty()) {
							// An empty list after a scan that reported videos gets the rescan
							// empty type 1.
							adapter2.setEmptyType(1);
						}
						showDebugToast("扫描完成");
					} else {
						onSearchClick();
						showDebugToast("扫描完成");
					}

				}
			});

		}
	}

	// Shown only when BaseUtils.getIsDebug is true; one Toast is created once and reused with its
	// text replaced.
	@SuppressLint("ShowToast")
	private void showDebugToast(String message) {
		if (!BaseUtils.getIsDebug(activity)) return;
		try{
			if (toast == null) {
				toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}catch(Exception e){
			Log.e(TAG,"Exception",e);
		}
	}

    // -1 until animateFabForBar first records the button's initial bottom margin.
    private int fabBaseMargin = -1;


    @Override
    public void onDestroy() {
        // unbindService throws when the service was never bound, hence the catch. Then the scan
        // and pending loads stop, the current query is saved for the next onCreateView, the panel
        // closes, and the executor stops taking new tasks; tasks already queued still run.
        try {
            activity.unbindService(serviceConnection);
        } catch (Exception e) {
        }

        ScanManager.stopScan();
        actionHelper.cancel();
        if (adapter != null) adapter.setLoadThumbs(false);
        if (adapter2 != null) adapter2.unbindAdapter();
        if (currentKeyword != null && !currentKeyword.isEmpty()) {
            VideoConfig.put2("last_search_keyword", currentKeyword);
        } else {
            VideoConfig.put2("last_search_keyword", "");
        }
        hidePanel();
        divider = null;
        scrollView = null;
        executor.shutdown();
        super.onDestroy();
    }


    
    @Override
    public void onMediaClick(POMediaVO media, int position) {
        // A file that no longer exists opens the remove-record dialog instead of playing. With
        // more than one row the adapter's whole list is passed as playlist, with position as the
        // start index; otherwise a single video plays.
        java.io.File f = new java.io.File(media.path);
        if (!f.exists()) {
            confirmDelete(media, position);
            return;
        }
        adapter.setSelectedPosition(position);
        List<POMediaVO> videoList = adapter.getMedias();
        if (videoList != null && videoList.size() > 1) {
            ArrayList<String> paths = new ArrayList<>();
            ArrayList<String> titles = new ArrayList<>();
            for (POMediaVO item : videoList) {
                paths.add(item.path);
                titles.add(item.title);
            }
            VideoPlayActivity.startWithPlaylist(activity,
                    f.getAbsolutePath(), media.title, true,
                    paths, titles, position);
        } else {
            VideoPlayActivity.startWithTitle(activity, f.getAbsolutePath(), media.title);
        }
    }

    @Override
    public void onMediaMenuClick(POMediaVO media, int position, View v) {
        showItemMenu(media, position, v);
    }

    @Override
    public void onMediaLongPress(POMediaVO media, int position) {
        enterEditMode(media, position);
    }

    @Override
    public void onSelectionChanged(POMediaVO media, int position, boolean checked) {
        updateSelectionUi();
    }

    
    @Override
    public void onSwipeLeft(POMediaVO videoItem, int position) {
        // The swiped row is rebound first so it is shown in place again; deletion happens only
        // after confirming.
        adapter.notifyItemChanged(position);
        new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.dj))
                .setContentText(String.format(getString(R.string.dl), videoItem.title))
                .setCancelText(getString(R.string.da))
                .setConfirmText(getString(R.string.dh))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        deleteMedia2(videoItem);
                    }
                }).show();
    }

    @Override
    public void onSwipeRight(POMediaVO videoItem, int position) {
        // Sharing needs the file on disk. When the pay switch in VipManager's config is on and the
        // user is not VIP, a purchase prompt appears instead of sharing.
        adapter.notifyItemChanged(position);
        File f = new File(videoItem.path);
        if (!f.exists()) {
            BaseUtils.popMyToast(activity, "文件不存在,无法分享");
            return;
        }
        if (!VipManager.isVip(activity)
                && VipManager.getConfig(activity).isPaySwitch()) {
            new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                    .setTitleText("分享视频")
                    .setContentText("开通VIP可以使用所有高级功能,尊享全部ViP特权~")
                    .setCancelText("取消")
                    .setConfirmText("立即开通")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            PayUtils.gotoBuyViPUI(getActivity());
                        }
                    }).show();
        } else OpenFileUtil.share(f, 1);
    }


    private void enterEditMode(POMediaVO media, int position) {
        // The long-pressed video is selected by id, the selection bar appears and the scroll
        // button moves above it.
        editMode = true;
        adapter.setSelectionMode(true);


        adapter.toggleSelection(media._id);

        emptyView.setVisibility(View.VISIBLE);

        animateFabForBar(true);
        updateSelectionUi();
    }

    private void exitEditMode() {
        // Leaves selection mode, hides the selection bar and moves the scroll button back down.
        editMode = false;
        adapter.setSelectionMode(false);
        emptyView.setVisibility(View.GONE);

        animateFabForBar(false);
    }

    // Moves the button above the selection bar and the visible hint, sliding it from its old place
    private void animateFabForBar(boolean show) {
        if (scrollToTopButton == null) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) scrollToTopButton.getLayoutParams();
        if (fabBaseMargin < 0) fabBaseMargin = lp.bottomMargin;
        int target = 0;
        if (show) target += dpToPx(48);
        if (emptyHint != null && emptyHint.getVisibility() == View.VISIBLE) target += emptyHint.getHeight();
        target += fabBaseMargin;
        // Example: base margin 32, bar shown at density 2 (96 pixels) and a visible 40-pixel hint
        // give a bottom margin of 168; hiding the bar with the hint still visible gives 72.
        float delta = target - lp.bottomMargin;
        lp.bottomMargin = target;
        scrollToTopButton.setLayoutParams(lp);
        scrollToTopButton.setTranslationY(-delta);
        scrollToTopButton.animate().translationY(0).setDuration(200).start();
    }

    private void updateSelectionUi() {
        // The selected count, the select-all label and icon, and the enabled state and color of
        // delete and move all follow the adapter's selection.
        if (emptyView == null) return;
        int count = adapter.getSelectedCount();
        boolean hasSelection = count > 0;
        boolean allSelected = adapter.isAllSelected();

        countLabel.setText(count > 0 ? String.format("已选%d项", count) : "已选0项");

        durationText.setText(getString(allSelected ? R.string.ek : R.string.select_all));
        if (allSelected) {
            durationText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.i4, 0, 0, 0);
        } else {
            durationText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.i5, 0, 0, 0);
        }

        deleteText.setEnabled(hasSelection);
        accentText.setEnabled(hasSelection);
        deleteText.setTextColor(hasSelection ? 0xFF666666 : 0xFFBBBBBB);
        accentText.setTextColor(hasSelection ? ThemeManager.getAccentOnLightColor2(getContext()) : 0xFFBBBBBB);
    }


    private void showMoveDialog() {
        // The selection is read before the move; the first callback removes those videos from
        // mediaList and ends edit mode, the second refreshes the count.
        List<POMediaVO> selected = adapter.getSelectedMedias();
        fileOpener.moveItems(selected, activity, adapter,
                () -> removeItems(selected),
                () -> onRefreshRequested());
    }

    // Removes them from the full list so later searches skip them, and updates the parent tab's
    // badges.
    private void removeItems(List<POMediaVO> items) {
        exitEditMode();
        for (POMediaVO m : items) mediaList.remove(m);
        refreshParentTab();
    }

    private void onRefreshRequested() {
        dismissProgress();
    }

    private void showDeleteDialog() {
        // fileOpener receives the selected videos; the callback ends edit mode and reloads the
        // list.
        List<POMediaVO> selected = adapter.getSelectedMedias();
        fileOpener.deleteItems(selected, activity,
                () -> onDeleteFinished());
    }

    private void onDeleteFinished() {
        exitEditMode();
        // The deleted rows are gone from the database, so the list is loaded again.
        onSearchClick();
    }



    private void deleteMedia2(POMediaVO media) {
        // get() calls MediaUtils.deleteMediaFile with the file and thumbnail path and, when the
        // file is gone afterwards, whether just deleted or already absent, removes the database
        // record. deleted carries that outcome to update(), which removes the row, drops the video
        // from mediaList, re-runs an active search and shows a success or failure toast.
        BaseUtils.doAbTask(new AbTaskListener() {
            boolean deleted = false;

            @Override
            public void get() {
                File file = new File(media.path);
                deleted = MediaUtils.deleteMediaFile(file, media.thumb_path, activity);
                // A file that is already gone only needs its database record removed
                if (deleted || !new File(media.path).exists()) {
                    new PODbHelper<>().delete2(media);
                    deleted = true;
                }
            }

            @Override
            public void update() {
                if (deleted) {
                    int pos = adapter.findPosition(media._id);
                    if (pos >= 0) adapter.removeMedia(pos);

                    mediaList.remove(media);
                    refreshParentTab();

                    if (!TextUtils.isEmpty(currentKeyword) || hasActiveFilter()) {
                        onKeywordChanged(currentKeyword);
                    }
                    dismissProgress();
                    ActivityLogManager.log(getContext(), "delete", media.title);
                    BaseUtils.popMyToast(activity, getString(R.string.fg));
                } else {
                    BaseUtils.popMyToast(activity, getString(R.string.ff));
                }
            }
        });
    }

    private void confirmDelete(POMediaVO vo, int position) {
        // Offered when a video's file no longer exists. Confirm removes the row, drops the video
        // from mediaList and, on the executor, deletes its database record and thumbnail and
        // removes it from the media store; cancel runs startCleanup.
        new SweetAlertDialog(activity, 3)
                .setTitleText(getString(R.string.fe))
                .setContentText(vo.title + " " +getString(R.string.fe))
                .setConfirmText("移除记录")
                .setCancelText("批量清理")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        // position is -1 when the adapter no longer holds the video; then only
                        // mediaList changes.
                        if (position >= 0) {
                            adapter.removeMedia(position);
                        }
                        mediaList.remove(vo);
                        refreshParentTab();
                        if (!TextUtils.isEmpty(currentKeyword) || hasActiveFilter()) {
                            onKeywordChanged(currentKeyword);
                        }
                        dismissProgress();
                        executeTask(() -> deleteMedia(vo));
                    }
                    private void deleteMedia(POMediaVO vo) {
                        try {
                            // Errors are only logged; the row is already gone from the list.
                            PODbHelper.getInstance().getDao(POMediaVO.class).delete(vo);
                            if (vo.thumb_path != null) {
                                File thumbFile = new File(vo.thumb_path);
                                if (thumbFile.exists()) thumbFile.delete();
                            }
                            MediaUtils.removeFromMediaStore(new File(vo.path), activity);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception", e);
                        }
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        startCleanup();
                    }
                })
                .show();
    }

    private void startCleanup() {
        // The dialog cannot be dismissed by the user; onCleanupFinished closes it after the worker
        // returns the count from POMediaVO.cleanupDeletedFiles, and a reload follows only when
        // that count is above 0.
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("正在清理...");
        dialog.setCancelable(false);
        dialog.show();
        executeTask(() -> runCleanup(dialog));
    }

    private void runCleanup(ProgressDialog dialog) {
        // Runs on the executor thread; the dialog and toast are handled after the post to the main
        // thread.
        int deletedCount = POMediaVO.cleanupDeletedFiles();
        mainHandler.post(() -> onCleanupFinished(dialog, deletedCount));
    }

    private void onCleanupFinished(ProgressDialog dialog, int deletedCount) {
        dialog.dismiss();
        if (deletedCount > 0) {
            onSearchClick();
            BaseUtils.popMyToast(activity, "已清理 " + deletedCount + " 条记录");
        } else {
            BaseUtils.popMyToast(activity, "没有需要清理的记录");
        }
    }

    private void showItemMenu(POMediaVO vo, int position, View v) {
        // selectedIndex and currentVideo are stored for the menu handlers, and a file that no
        // longer exists opens the remove-record dialog instead. Go by the handler bodies:
        // shareFile calls AudioPlayHelper.openInExternalPlayer, viewFileProperties calls
        // OpenFileUtil.share, and openFileWithEditor calls fileOpener.openFile.
        this.selectedIndex = position;
        this.currentVideo = vo;
        File file = new File(vo.path);
        if (!file.exists()) {
            confirmDelete(vo,adapter.findPosition(vo._id));
            return;
        }
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View sheetView = LayoutInflater.from(activity).inflate(R.layout.ao, null);
        dialog.setContentView(sheetView);

        TextView titleView = sheetView.findViewById(R.id.a3p);
        titleView.setText(vo.title);
        LinearLayout containerMenu = sheetView.findViewById(R.id.r1);

        addMenuItem(containerMenu, R.drawable.hl, "播放", 0xFF333333, clickView -> playVideo(dialog, file,vo,clickView));
        addMenuItem(containerMenu, R.drawable.hh, "编辑视频", 0xFF333333, clickView -> openWithOtherApp(dialog, file,clickView));
        addMenuItem(containerMenu, R.drawable.hp, "第三方播放", 0xFF333333, clickView -> shareFile(dialog, file,clickView));
        addMenuDivider(containerMenu);
        addMenuItem(containerMenu, R.drawable.hn, "重命名", 0xFF333333, clickView -> renameVideo(dialog,vo,clickView));
        addMenuItem(containerMenu, R.drawable.ho, "分享", 0xFF333333, clickView -> viewFileProperties(dialog, file,clickView));
        addMenuItem(containerMenu, R.drawable.hg, "删除", ThemeManager.getAccentColor2((Context) activity), clickView -> deleteVideo(dialog, vo, clickView));
        addMenuDivider(containerMenu);
        addMenuItem(containerMenu, R.drawable.hm, "查看文件属性", 0xFF333333, clickView -> openFileWithEditor(dialog, file,clickView));
        addMenuItem(containerMenu, R.drawable.hi, "查看视频目录", 0xFF333333, clickView -> openParentFolder(dialog, file,clickView));
        addMenuItem(containerMenu, R.drawable.hk, "多选", 0xFF333333, clickView -> selectMultiple(dialog, vo,clickView));

        dialog.show();
    }

    private void playVideo(BottomSheetDialog dialog, File file, POMediaVO vo, View clickView) {
        // The playlist starts at selectedIndex, the position the menu was opened from.
        dialog.dismiss();
        List<POMediaVO> list = adapter.getMedias();
        if (list != null && list.size() > 1) {
            ArrayList<String> paths = new ArrayList<>();
            ArrayList<String> titles = new ArrayList<>();
            for (POMediaVO item : list) {
                paths.add(item.path);
                titles.add(item.title);
            }
            VideoPlayActivity.startWithPlaylist(activity,
                    file.getAbsolutePath(), vo.title,
                    true, paths, titles, selectedIndex);
        } else {
            VideoPlayActivity.startWithTitle(activity,
                    file.getAbsolutePath(), vo.title);
        }
    }

    private void openWithOtherApp(BottomSheetDialog dialog, File file, View clickView) {
        dialog.dismiss();
        VideoEditMenu.show(getActivity(), file.getAbsolutePath());
    }

    private void shareFile(BottomSheetDialog dialog, File file, View clickView) {
        dialog.dismiss();
        AudioPlayHelper.openInExternalPlayer(activity,file);
    }

    private void renameVideo(BottomSheetDialog dialog, POMediaVO vo, View clickView) {
        dialog.dismiss();
        openMediaActions(vo);
    }
    private static void viewFileProperties(BottomSheetDialog dialog, File file, View clickView) {
        dialog.dismiss();
        OpenFileUtil.share(file);
    }

    private void deleteVideo(BottomSheetDialog dialog, POMediaVO vo, View clickView) {
        dialog.dismiss();
        requestDeleteMedia(vo);
    }

    private void openFileWithEditor(BottomSheetDialog dialog, File file, View clickView) {
        dialog.dismiss();
        fileOpener.openFile(file);
    }

    private void openParentFolder(BottomSheetDialog dialog, File file, View clickView) {
        dialog.dismiss();
        setParentQuery(file.getParent());
    }

    private void selectMultiple(BottomSheetDialog dialog, POMediaVO vo, View clickView) {
        dialog.dismiss();
        enterEditMode(vo, selectedIndex);
    }

    // Rows are inflated from layout cn; the delete icon has its color filter removed, while the
    // others keep theirs.
    private void addMenuItem(LinearLayout container, int iconRes, String label, int labelColor, View.OnClickListener clickListener) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.cn, container, false);
        ImageView icon = itemView.findViewById(R.id.nv);
        TextView textView = itemView.findViewById(R.id.a3o);
        icon.setImageResource(iconRes);
        textView.setText(label);
        textView.setTextColor(labelColor);
        if(iconRes == R.drawable.hg){
            icon.setColorFilter(null);
        }
        itemView.setOnClickListener(clickListener);
        container.addView(itemView);
    }

    private void addMenuDivider(LinearLayout container) {
        View dividerView = LayoutInflater.from(activity).inflate(R.layout.e0, container, false);
        container.addView(dividerView);
    }

    // Inflated for BottomSheetMenu; the item handler below acts on currentVideo.
    @Override
    public void onCreateBottomSheetMenu(MenuInflater menuInflater, Menu menu){
        menuInflater.inflate(R.menu.a, menu);

    }
    // Acts on currentVideo, set when an item menu was last opened, and does nothing while it is
    // null. The ids at and au both open the file through fileOpener.
    @Override
    public void onBottomSheetMenuItemSelected(MenuItem item) {

        POMediaVO vo = this.currentVideo;
        if (vo == null) return;

        File file = new File(vo.path);

        int id = item.getItemId();

        if (id == R.id.ay) {

            // 播放（与 playVideo 一致）
            List<POMediaVO> list = adapter.getMedias();

            if (list != null && list.size() > 1) {

                ArrayList<String> paths = new ArrayList<>();
                ArrayList<String> titles = new ArrayList<>();

                for (POMediaVO item1 : list) {
                    paths.add(item1.path);
                    titles.add(item1.title);
                }

                VideoPlayActivity.startWithPlaylist(
                        activity,
                        file.getAbsolutePath(),
                        currentVideo.title,
                        true,
                        paths,
                        titles,
                        selectedIndex
                );

            } else {

                VideoPlayActivity.startWithTitle(
                        activity,
                        file.getAbsolutePath(),
                        currentVideo.title
                );
            }

        } else if (id == R.id.ar) {

            // 编辑视频
            VideoEditMenu.show(
                    getActivity(),
                    file.getAbsolutePath()
            );

        } else if (id == R.id.b5) {

            // 分享
            OpenFileUtil.share(file);

        } else if (id == R.id.b0) {

            // 重命名
            openMediaActions(currentVideo);

        } else if (id == R.id.b8) {

            // 第三方播放
            AudioPlayHelper.openInExternalPlayer(
                    activity,
                    file
            );

        } else if (id == R.id.am) {

            // 删除
            requestDeleteMedia(currentVideo);

        } else if (id == R.id.at || id == R.id.au) {

            // 查看文件属性
            fileOpener.openFile(file);

        } else if (id == R.id.as) {

            // 查看视频目录
            setParentQuery(file.getParent());

        }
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


    // One row per SortOption, with the current option checked. The icon array is filled for
    // indexes 0 to 8, so SortOption needs at least nine constants or this throws
    // ArrayIndexOutOfBoundsException.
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
        icons[0] = R.drawable.ib;
        icons[1] = R.drawable.ib;
        icons[2] = R.drawable.ic;
        icons[3] = R.drawable.ic;
        icons[4] = R.drawable.id;
        icons[5] = R.drawable.id;
        icons[6] = R.drawable.ia;
        icons[7] = R.drawable.ia;
        icons[8] = R.drawable.i_;

        int finalCheckedItem = checkedItem;
        new BottomSheetDialogHelper.Builder(activity)
                .setTitle("排序方式")
                .setIcon(R.drawable.i9)
                .setItems(items, icons, finalCheckedItem, new BottomSheetDialogHelper.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int which) {
                        // Picking the current option does nothing; a new one is stored and saved,
                        // flags filterChanged so the reload scrolls to the top, and reloads.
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
        // Preset minimum sizes in bytes matching the labels, where 0 shows everything; a current
        // size that is no preset leaves no row checked (-1).
        long[] sizes = {0, 50 * 1024, 1 * 1024 * 1024, 5 * 1024 * 1024, 10 * 1024 * 1024, 100 * 1024 * 1024, 1024 * 1024 * 1024};

        // 找到当前选中项
        long currentSize = VideoConfig.getFileMinSize();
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
                .setSubtitle("当前：" + MediaUtils.formatSize(currentSize))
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
                            // Custom input is read in MB and converted with 1024-based units, e.g.
                            // "2.5" gives 2621440 bytes; negative and non-numeric input only show
                            // a toast.
                            float sizeMB = Float.parseFloat(input.trim());
                            if (sizeMB < 0) {
                                BaseUtils.popMyToast(getActivity(), "大小不能为负数");
                                return;
                            }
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
        // Saves the minimum size and reloads, forcing a scroll to the top.
        BaseUtils.popMyToast(activity, String.format("文件大小过滤:%s", sizeLabel));
        // 保存设置
        VideoConfig.setFileMinSize(sizeBytes);
        filterChanged = true;
        onSearchClick();
    }

    /**
     * 删除视频（带确认对话框）
     */
    private void requestDeleteMedia(POMediaVO item) {
        // fileOpener.deleteWithConfirm receives the video and the adapter, and is given
        // onMediaDeleted as its callback.
        fileOpener.deleteWithConfirm(item, activity, adapter, () -> onMediaDeleted(item));
    }

    /**
     * 删除后的回调处理
     */
    private void onMediaDeleted(POMediaVO item) {
        // Refreshes the count, removes the video from the full list, updates the parent tab and
        // re-runs an active search so the results drop it.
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
        // Rename and the other actions are delegated to fileOpener together with the adapter.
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
            // loading true shows the progress container, hides the EmptyView and the no-result bar
            // and resets the empty type to 0, which requires adapter2 to exist. loading false
            // hides the container, shows the list, resets currentPage and hides the counter; the
            // empty view's final state is left to the caller.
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


    // Scrolls to the first row when the list has any and hides the scroll button, whose visibility
    // onScrolled restores.
    private void notifyListChanged() {
        if (recyclerView != null
                && recyclerView.getAdapter() != null)  {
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
        // Rounds to the nearest pixel, e.g. 48dp at density 2.75 gives 132.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 刷新过滤条件标签栏
     */
    private void logSearchResult(String keyword, FilterCriteria criteria) {
        // Rebuilds the chip bar after each search: quick filter chips always, query syntax chips
        // only for a non-empty query. The key given to each chip tells onFilterTagClick what to
        // remove, and the bar is hidden when no chip was added.
        if (bottomBar2 == null || filterPanel == null) return;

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
                addTagChip("📁目录:" + dir, "dir:" + dir);
            }

            // 文件大小范围
            if (criteria.minSize != null || criteria.maxSize != null) {
                String sizeText;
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

    // Size of the full loaded list, not of the current search result.
    public int getResultCount() {
        return mediaList != null ? mediaList.size() : 0;
    }

    // Only the close icon is clickable; it removes the filter named by key.
    private void addTagChip(String text, String key) {
        View chip = LayoutInflater.from(activity).inflate(R.layout.d9, bottomBar2, false);
        TextView tvText = chip.findViewById(R.id.zp);
        ImageView tvClose = chip.findViewById(R.id.lw);

        tvText.setText(text);
        tvClose.setOnClickListener(v -> onFilterTagClick(key, v));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dpToPx(4), 0, dpToPx(4), 0);

        bottomBar2.addView(chip, lp);
    }

    // Quick filter chips clear their field and re-run the search directly; other chips edit the
    // query text, and the text watcher runs the search.
    private void onFilterTagClick(String key, View tagView) {
        if (key.startsWith("quick_")) {
            clearFilter(key);
            onKeywordChanged(currentKeyword);
        } else {
            String cleaned = stripFilter(searchInput.getText().toString().trim(), key);
            searchInput.setText(cleaned);
            searchInput.setSelection(cleaned.length());
        }
    }

    // Removes the part of the query text that produced the given filter tag.
    private String stripFilter(String text, String key) {
        // Example: "cat dir:tv" with key "dir:tv" gives "cat"; an include chip removes only the
        // first whole-word occurrence. Runs of spaces are collapsed to one at the end.
        if (key.startsWith("dir:")) {
            text = text.replaceAll("(?i)dir:" + Pattern.quote(key.substring(4)), "");
        } else if (key.equals("size")) {
            text = text.replaceAll("\\d+(?:\\.\\d+)?\\s*(?:b|kb|mb|gb)\\s*-\\s*\\d+(?:\\.\\d+)?\\s*(?:b|kb|mb|gb)", "");
            text = text.replaceAll("[><]\\d+(?:\\.\\d+)?\\s*(?:b|kb|mb|gb)?", "");
        } else if (key.equals("duration")) {
            text = text.replaceAll("\\d+(?:\\.\\d+)?\\s*(?:s|min?|h)\\s*-\\s*\\d+(?:\\.\\d+)?\\s*(?:s|min?|h)", "");
            text = text.replaceAll("[><]\\d+(?:\\.\\d+)?\\s*(?:s|min?|h)", "");
        } else if (key.equals("resolution")) {
            text = text.replaceAll("\\d{3,4}p", "");
            text = text.replaceAll("\\d{3,5}x\\d{3,5}", "");
        } else if (key.equals("date")) {
            text = text.replaceAll("\\d{4}[-./]?\\d{1,2}", "");
        } else if (key.equals("mime")) {
            text = text.replaceAll("(?i)mime:\\S+", "");
        } else if (key.startsWith("exclude:")) {
            text = text.replaceAll("(?iu)\\s*-" + Pattern.quote(key.substring(8)), "");
        } else if (key.startsWith("include:")) {
            text = text.replaceFirst("(?iu)\\b" + Pattern.quote(key.substring(8)) + "\\b", "");
        }
        return text.replaceAll("\\s+", " ").trim();
    }

    // Hides the chip bar and removes its chips.
    private void clearTagViews() {
        if (filterPanel != null) filterPanel.setVisibility(View.GONE);
        if (bottomBar2 != null) bottomBar2.removeAllViews();
    }

    // A suggestion row: title is the file title without extension and second the detail line of
    // size, resolution, duration and folder.
    static class SuggestionItem {
        final String title;
        final String second;

        SuggestionItem(String t, String s) {
            title = t;
            second = s;
        }
    }

    // Adapter for the title suggestion dropdown; setItems replaces the list wholesale and
    // setHighlight gives the text marked in each title.
    static class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder> {

        interface OnTagClickListener {
            void onClick(String keyword);
        }

        private final OnTagClickListener listener;
        private List<SuggestionItem> items = new ArrayList<>();
        private String highlight = "";

        SuggestionAdapter(OnTagClickListener listener) {
            this.listener = listener;
        }

        void setHighlight(String highlight) {
            this.highlight = highlight != null ? highlight : "";
        }

        void setItems(List<SuggestionItem> items) {
            this.items = items != null ? items : new ArrayList<>();
            notifyDataSetChanged();
        }

        @Override
        public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cu, parent, false);
            return new SuggestionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(SuggestionViewHolder holder, int position) {
            SuggestionItem item = items.get(position);

            if (!TextUtils.isEmpty(highlight)) {
                SpannableString ssb = new SpannableString(item.title);
                String titleLower = item.title.toLowerCase();
                String keywordLower = highlight.toLowerCase();
                // Every occurrence is colored and bolded, found case-insensitively; the search
                // resumes one character later, so overlapping hits such as "aa" in "aaa" are both
                // marked.
                int idx = titleLower.indexOf(keywordLower);
                // Highlight every occurrence of the keyword in the title
                while (idx >= 0) {
                    ssb.setSpan(new ForegroundColorSpan(0xFF4A90D9), idx, idx + keywordLower.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), idx, idx + keywordLower.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    idx = titleLower.indexOf(keywordLower, idx + 1);
                }
                holder.tvTitle.setText(ssb);
            } else {
                holder.tvTitle.setText(item.title);
            }

            if (holder.tvSecond != null) {
                if (!TextUtils.isEmpty(item.second)) {
                    holder.tvSecond.setText(item.second);
                    holder.tvSecond.setVisibility(View.VISIBLE);
                } else {
                    holder.tvSecond.setVisibility(View.GONE);
                }
            }

            holder.itemView.setOnClickListener(v -> onItemClick(item, v));
        }

        private void onItemClick(SuggestionItem item, View v) {
            // Only the title, without extension, is passed on as the new query.
            listener.onClick(item.title);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class SuggestionViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle;
            TextView tvSecond;

            SuggestionViewHolder(View v) {
                super(v);
                tvTitle = v.findViewById(R.id.a0e);
                tvSecond = v.findViewById(R.id.a0f);
            }
        }
    }

    // 1024-based with one decimal, e.g. 1572864 gives "1.5MB" and 500 gives "500B".
    private String formatSize(long d) {
        if (d >= 1024 * 1024 * 1024)
            return String.format("%.1fGB", d / 1024.0 / 1024 / 1024);
        if (d >= 1024 * 1024)
            return String.format("%.1fMB", d / 1024.0 / 1024);
        if (d >= 1024)
            return String.format("%.1fKB", d / 1024.0);
        return d + "B";
    }

    private String formatDuration(long ms) {
        // Truncated to whole seconds: 3725000 gives "1h2m", 125000 gives "2m5s" and 45000 gives
        // "45s".
        long s = ms / 1000;
        if (s >= 3600)
            return String.format("%dh%dm", s / 3600, (s % 3600) / 60);
        if (s >= 60)
            return String.format("%dm%ds", s / 60, s % 60);
        return s + "s";
    }

    private void buildIndexAsync() {
        // The ready flag is cleared before the build is queued, so searches use the full list
        // until the new index is published.
        cancelled = false;
        executeTask(this::buildTitleIndex);
    }

    // Builds a word -> list position index over the media titles.
    private void buildTitleIndex() {
        try {
            Map<String, Set<Integer>> newIndex = new HashMap<>();
            // Positions refer to this list as it was while the index was built. searchMedia
            // only looks up positions inside the current list and checks other videos directly.
            List<POMediaVO> videos = mediaList;
            for (int i = 0; i < videos.size(); i++) {
                POMediaVO video = videos.get(i);
                if (video.title != null) {
                    // Titles are lowercased and split on runs of anything other than ASCII
                    // letters, digits and CJK characters, e.g. "My_Trip-2023.mp4" gives my, trip,
                    // 2023 and mp4.
                    String[] words = video.title.toLowerCase().split("[^a-z0-9\u4e00-\u9fff]+");
                    for (String word : words) {
                        if (!word.isEmpty()) {
                            Set<Integer> positions = newIndex.get(word);
                            if (positions == null) {
                                positions = new HashSet<>();
                                newIndex.put(word, positions);
                            }
                            positions.add(i);
                        }
                    }
                }
            }
            // The map is assigned before the volatile flag is set, so a thread that reads
            // cancelled as true also sees the new map.
            selectedPositions = newIndex;
            cancelled = true;
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    // Narrows the media list using the title index; falls back to the full list
    // when the index cannot help or the result is not selective enough.
    private List<POMediaVO> searchMedia(FilterCriteria criteria) {
        // Only plain keywords use the index; any "|" or "*" keyword, no keywords, or an index that
        // is not ready returns the full list.
        if (!cancelled || criteria.keywords.isEmpty()) {
            return mediaList;
        }
        Set<Integer> result = null;
        for (String keyword : criteria.keywords) {
            if (keyword.contains("|") || keyword.contains("*")) {
                return mediaList;
            }

            String kLower = keyword.toLowerCase();
            Set<Integer> matches = new HashSet<>();
            for (Map.Entry<String, Set<Integer>> entry : selectedPositions.entrySet()) {
                // Each keyword collects the positions of every index word containing it; results
                // are intersected across keywords, and an empty intersection stops the loop and
                // falls back to the full list.
                if (entry.getKey().startsWith(kLower) || entry.getKey().contains(kLower)) {
                    matches.addAll(entry.getValue());
                }
            }

            if (result == null) {
                result = matches;
            } else {
                result.retainAll(matches);
            }
            if (result.isEmpty()) break;
        }

        if (result == null || result.isEmpty()) {
            return mediaList;
        }
        List<POMediaVO> filtered = new ArrayList<>();
        // Index hits are kept, and every other video is kept when each keyword matches it through
        // its title, path, extension or initials, which the title words do not cover.
        for (int pos = 0; pos < mediaList.size(); pos++) {
            POMediaVO vo = mediaList.get(pos);
            if (result.contains(pos) || matchesAllKeywords(vo, criteria.keywords)) {
                filtered.add(vo);
            }
        }
        // When more than 80% of the videos remain the full list is returned, e.g. 850 of 1000.
        if (filtered.size() > mediaList.size() * 0.8) {
            return mediaList;
        }
        return filtered;
    }

    // True only when every keyword matches through matchesKeyword; an empty list matches every
    // video.
    private boolean matchesAllKeywords(POMediaVO vo, List<String> keywords) {
        for (String kw : keywords) {
            if (!matchesKeyword(vo, kw)) return false;
        }
        return true;
    }

    // True only when nothing is loaded, no scan is running and ScanManager reports loading
    // finished.
    private boolean isEmptyState() {
        if (!mediaList.isEmpty()) return false;
        if (ScanManager.isScanning()) return false;
        if (!ScanManager.isLoaded()) return false;
        return true;
    }

    // Updates the parent tab's badges when nested in VideoSegTabFragment; otherwise nothing
    // happens.
    private void refreshParentTab() {
        Fragment parent = getParentFragment();
        if (parent instanceof VideoSegTabFragment) {
            ((VideoSegTabFragment) parent).updateTabBadges();
        }
    }

    // Asks the parent tab to show the given directory; outside that parent it does nothing.
    private void setParentQuery(String query) {
        Fragment parent = getParentFragment();
        if (parent instanceof VideoSegTabFragment) {
            ((VideoSegTabFragment) parent).showDirectory(query);
        }
    }

    // Called by the parent tab; ignored until actionHelper exists and while the fragment is
    // detached.
    @Override
    public void requestRefresh() {
        if (actionHelper != null && isAdded()) {
            onSearchClick();
        }
    }

    private View rootView;

    // ── History list adapter (simple list + expand) ──
    static class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Items mix three kinds: date group headers (String), history entries, and the "EXPAND"
         * marker row. Collapsed, the list shows the first three entries, so five entries give
         * headers, three entries and a row "展开更多 (2)".
         */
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
            // A null history list is replaced by an empty one, and the display items are built at
            // once.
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

        /**
         * A header is inserted whenever the group label differs from the previous entry's, so
         * entries must come ordered by time for each label to appear once.
         */
        private void buildItems() {
            items.clear();
            long now = System.currentTimeMillis();
            String currentGroup = null;
            int count = 0;
            for (SearchHistoryManager.HistoryEntry entry : results) {
                if (!expanded && count >= 3) break;
                String group = dateGroupLabel(entry.timestamp, now);
                if (!group.equals(currentGroup)) {
                    items.add(group);
                    currentGroup = group;
                }
                items.add(entry);
                count++;
            }
            // The expand row appears only while collapsed and when there are more than three
            // entries.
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
            // Header labels are fixed words, so only the marker equals "EXPAND".
            if (item instanceof String)
                return "EXPAND".equals(item) ? TYPE_EXPAND : TYPE_HEADER;
            return TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Headers and the expand row are plain TextViews built in code; entries use layout cs.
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
            // flag is the result count stored by updateFlag after a search; a negative value means
            // none was recorded.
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
         * Any "-", ">", "|", "*", mime:, dir: or re: marks syntax, so ordinary hyphenated text is
         * highlighted too.
         */
        private boolean hasFilterSyntax(String text) {
            return text != null && (text.contains("mime:") || text.contains("dir:")
                    || text.contains(">") || text.contains("-") || text.contains("re:")
                    || text.contains("|") || text.contains("*"));
        }

        /**
         * Colors mime:, dir:, re:, ">" and "-" tokens up to the next whitespace.
         */
        private void highlightFilters(SpannableString ss, String text) {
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

        /**
         * Example: 90 minutes ago gives "1小时前", 29 days gives "29天前", and 30 days or more falls
         * back to a month-day date.
         */
        private String formatTimeAgo(long timestamp) {
            long diff = System.currentTimeMillis() - timestamp;
            long min = diff / 60000;
            if (min < 1) return "刚刚";
            if (min < 60) return min + "分钟前";
            long hour = min / 60;
            if (hour < 24) return hour + "小时前";
            long day = hour / 24;
            if (day < 30) return day + "天前";
            return new SimpleDateFormat("MM-dd", Locale.getDefault()).format(timestamp);
        }

        /**
         * Truncates instead of rounding, unlike the fragment's dpToPx.
         */
        private static int dpToPx(Context c, int dp) {
            return (int) (dp * c.getResources().getDisplayMetrics().density);
        }

        /**
         * Rolling windows from now: under 24 hours is today, under 7 days the week group, and
         * everything else, unknown timestamps included, the older group.
         */
        private String dateGroupLabel(long timestamp, long now) {
            if (timestamp <= 0) return "更早";
            long diff = now - timestamp;
            if (diff < 24L * 3600 * 1000) return "今天";
            if (diff < 7L * 24 * 3600 * 1000) return "最近7天";
            return "更早";
        }
    }

	// -----------------------------------------------------------------------
	// Comparator by keyword relevance, then by a sort option
	// -----------------------------------------------------------------------

	static class OptionComparator implements Comparator<POMediaVO> {
		/**
		 * Orders by scoreMatch descending, then by the chosen SortOption. filterItems uses it only
		 * for options other than CUSTOM; an option without a case leaves result 0, which keeps the
		 * earlier order because the sort is stable.
		 */
		private final SortOption sortOption;
		private final FilterCriteria params;
		private final boolean hasKeywords;

		OptionComparator(FilterCriteria params, SortOption sortOption) {
			this.params = params;
			this.sortOption = sortOption;
			// Without keywords every score would be 0, so the score step is skipped.
			this.hasKeywords = params != null && !params.keywords.isEmpty();
		}

		@Override
		public int compare(POMediaVO a, POMediaVO b) {
			// Primary: keyword relevance — higher score first
			if (hasKeywords) {
				int scoreA = VideoSearchFragment.scoreMatch(a, params);
				int scoreB = VideoSearchFragment.scoreMatch(b, params);
				// Scores are small non-negative sums, so the subtraction cannot overflow.
				if (scoreA != scoreB) return scoreB - scoreA; // descending by score
			}

			// Secondary: sort option
			int result = 0;
			switch (sortOption) {
				case NAME_ASC:
				case NAME_DESC: {
					String ta = a.title != null ? a.title : "";
					String tb = b.title != null ? b.title : "";
					result = String.CASE_INSENSITIVE_ORDER.compare(ta, tb);
					// Descending options negate the ascending comparison; the direction comes from
					// the SortOption constant's ascending flag.
					if (!sortOption.ascending) result = -result;
					break;
				}
				case SIZE_ASC:
				case SIZE_DESC: {
					result = Long.compare(a.file_size, b.file_size);
					if (!sortOption.ascending) result = -result;
					break;
				}
				case TIME_ASC:
				case TIME_DESC: {
					result = Long.compare(a.last_modify_time, b.last_modify_time);
					if (!sortOption.ascending) result = -result;
					break;
				}
				case DURATION_ASC:
				case DURATION_DESC: {
					result = Long.compare(a.duration, b.duration);
					if (!sortOption.ascending) result = -result;
					break;
				}
			}
			return result;
		}
	}

	// -----------------------------------------------------------------------
	// Comparator by keyword relevance, then by title
	// -----------------------------------------------------------------------

	static class RelevanceComparator implements Comparator<POMediaVO> {
		/**
		 * Orders by relevanceScore descending, then by title case-insensitively, with null titles
		 * compared as "".
		 */
		private final FilterCriteria params;

		RelevanceComparator(FilterCriteria params) {
			this.params = params;
		}

		@Override
		public int compare(POMediaVO a, POMediaVO b) {
			int scoreA = relevanceScore(a);
			int scoreB = relevanceScore(b);
			if (scoreA != scoreB) return scoreB - scoreA; // descending
			// Tie-breaker: alphabetical by title
			return String.CASE_INSENSITIVE_ORDER.compare(a.title != null ? a.title : "", b.title != null ? b.title : "");
		}

		private int relevanceScore(POMediaVO item) {
			// Same point values as scoreMatch, except that the 20-point step uses PinyinUtils
			// initials and the path step applies whenever the title steps fail; keywords with "|"
			// or "*" score nothing. Example: keyword "cat" on title "Cat video" gives 50.
			int score = 0;
			for (String kw : params.keywords) {
				if (kw.contains("|") || kw.contains("*")) continue; // skip keywords containing | or *
				String kwLower = kw.toLowerCase();
				if (item.title != null && item.title.toLowerCase().equals(kwLower)) {
					score += 100; // exact title match
				} else if (item.title != null && item.title.toLowerCase().startsWith(kwLower)) {
					score += 50;  // starts-with match
				} else if (item.title != null && item.title.toLowerCase().contains(kwLower)) {
					score += 30;  // substring match in title
				} else if (item.title != null && matchesSearchText(item.title, kwLower)) {
					score += 20;  // match in converted title
				} else if (item.path != null && item.path.toLowerCase().contains(kwLower)) {
					score += 10;   // match in path
				}
				// Extra boost: extension matches searched keyword (e.g. keyword="mp4", ext="mp4")
				String ext = fileExtension(item.path);
				if (ext != null && ext.equalsIgnoreCase(kwLower)) {
					score += 5;
				}
			}
			return score;
		}

		// Checks whether the converted form of the text contains the keyword; any failure counts as no match
		private static boolean matchesSearchText(String text, String keyword) {
			// Any exception from the conversion counts as no match.
			boolean matches = false;
			try {
				String converted = PinyinUtils.getFirstLetters(text);
				if (converted != null && converted.toLowerCase().contains(keyword.toLowerCase())) {
					matches = true;
				}
				return matches;
			} catch (Exception e) {
				return false;
			}
		}

		private static String fileExtension(String path) {
			// Same as getExtension: text after the last dot as written, null for no dot or a
			// trailing dot.
			if (path == null) return null;
			int dot = path.lastIndexOf('.');
			return (dot >= 0 && dot < path.length() - 1) ? path.substring(dot + 1) : null;
		}
	}
}
