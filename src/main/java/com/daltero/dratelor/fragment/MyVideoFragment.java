/*
 * Lists the files in the editor's output directory as a searchable, sortable list or two-column
 * grid, and lets the user play, edit, rename, share or delete them one at a time or as a
 * multi-select batch. A single background executor scans the directory, pre-builds thumbnails,
 * caches video durations and sorts. It then posts the result to the main thread, where allFiles is
 * replaced and filterFiles narrows it into displayFiles, the list the adapter shows. Loading
 * starts from onResume or onHiddenChanged once storage access is granted, and a 3 second guard
 * suppresses repeat scans unless lastLoadTime is reset to zero. Selection lives in selectedPaths,
 * keyed by absolute path, and the inner adapter reads it together with viewMode while binding each
 * row.
 */
package com.daltero.dratelor.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.video.VideoPlayActivity;
import com.android.video.aid.SDAdaptiveTextView;
import com.android.video.local.MyVideoApp;
import com.android.video.local.SmService;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.request.RequestOptions;
import com.cazaea.sweetalert.SweetAlertDialog;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lansosdk.LansongInit;
import com.lansosdk.videoeditor.LanSongFileUtil;
import com.nil.sdk.nb.utils.NbFileUtils;
import com.nil.sdk.ui.BaseFragmentV4;
import com.nil.sdk.utils.AppUtils;
import com.nil.sdk.utils.AskPermissionUtil;
import com.nil.sdk.utils.DateUtils;
import com.nil.sdk.utils.StringUtils;
import com.daltero.dratelor.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.dratelor.AppContextHolder;
import app.dratelor.OpenFileUtil;
import app.dratelor.MediaFilter;
import app.dratelor.InputDialog;
import app.dratelor.VideoConfig;
import app.dratelor.MediaUtils;
import app.dratelor.ImageLoader;
import app.dratelor.ActivityLogManager;
import app.dratelor.EmptyView;
import app.dratelor.VideoEditMenu;

/**
 * Serves as the item click and long-click listener for the adapter and receives theme changes;
 * both setupViews and rebuildAdapter register this fragment on the adapter they create.
 */
public class MyVideoFragment extends BaseFragmentV4 implements
        BaseQuickAdapter.OnItemClickListener,
        BaseQuickAdapter.OnItemLongClickListener,
        ThemeManager.ThemeChangeListener {

	/**
	 * Rebuilt along with each new adapter, because it is constructed around a specific adapter and
	 * RecyclerView.
	 */
	private EmptyView emptyViewHelper;
	@BindView(R.id.iv_view_mode) ImageView ivViewMode;
	@BindView(R.id.et_search) EditText etSearch;
	@BindView(R.id.iv_sort) ImageView ivSort;
	@BindView(R.id.tv_count) TextView tvCount;
    @BindView(R.id.iv_multi_select) ImageView ivMultiSelect;
	@BindView(R.id.ll_suc_view) RelativeLayout mllSucView;
	@BindView(R.id.rl_fail_view) RelativeLayout mrlFailView;
	@BindView(R.id.rv) RecyclerView rv;
    @BindView(R.id.swipe_refresh) SwipeRefreshLayout mSwipeRefresh;
    @BindView(R.id.btnScrollToTop) ImageView mBtnScrollToTop;
	/**
	 * Released in onDestroyView; ButterKnife then sets the bound view fields to null, and later
	 * null checks on them depend on that.
	 */
	Unbinder unbinder;

	private LayoutInflater layoutInflater;

	private VideoAdapter adapter;
	/**
	 * Full result of the last scan, already sorted. Each completed load replaces it as a whole; a
	 * single confirmed deletion removes its entry directly.
	 */
	private List<File> allFiles = new ArrayList<>();
	/**
	 * Filtered subset of allFiles in display order. The same instance is handed to every
	 * VideoAdapter, so it is cleared and refilled in place, and its indices serve as adapter
	 * positions in click, swipe, selection and deletion code.
	 */
	private List<File> displayFiles = new ArrayList<>();

	/**
	 * Read from the saved grid preference when the fragment is constructed; 1 selects the grid
	 * item layout and a two-column GridLayoutManager.
	 */
	private int viewMode = VideoConfig.isGridMode() ? 1 : 0; // 0=列表, 1=网格
	private SortMode sortMode = SortMode.TIME_DESC; // 默认按修改时间降序

/**
 * Static, so the editing SDK is initialised at most once while this class stays loaded, not once
 * per fragment instance.
 */
private static boolean lansoInitialized = false;
    /**
     * Time the last scan finished; setting it to 0 lets the next reloadFiles get past the 3 second
     * guard.
     */
    private long lastLoadTime = 0;
	/**
	 * Prevents queuing a second scan: it is set before a task is submitted and cleared only in the
	 * main-thread result callback.
	 */
	private volatile boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_video, container, false);
		unbinder = ButterKnife.bind(this, view);
		// onDestroyView shuts the executor down, so a recreated view needs a new one before
		// reloadFiles submits work; the default policy of a shut-down executor rejects new tasks.
		if (executor.isShutdown()) executor = Executors.newSingleThreadExecutor();
		this.layoutInflater = inflater;
		setupViews();

		ThemeManager.applyThemeToView(view, getContext());
        return view;
    }

    // 时长缓存
	private final Map<String, Integer> durationCache = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Single thread, so directory scans run one after another rather than in parallel.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Posts scan results back to the main thread, the only place where the lists and the adapter
	 * are changed.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	// 多选模式
	private boolean selectionMode = false;
	/**
	 * Absolute paths rather than positions, so a selection is not disturbed when rows are
	 * reordered by sorting.
	 */
	private Set<String> selectedPaths = new HashSet<>();
	private ImageView ivSelectClose;

	private TextView tvSelectCount;
	private TextView btnSelectAll;
	private TextView btnInvertSelection;
	private TextView btnShareBatch;
	private TextView btnDeleteBatch;
	private View selectionToolbar;
	// 滑动删除/分享
	private ItemTouchHelper itemTouchHelper;

    private void setupViews() {
		// The item layout depends on viewMode; bindItem later picks matching view ids from the
		// same flag.
		int layout = viewMode == 1 ? R.layout.item_my_video_grid : R.layout.item_my_video;
		adapter = new VideoAdapter(layout, displayFiles);
		adapter.setOnItemClickListener(this);
		adapter.setOnItemLongClickListener(this);
        setupLayoutManager();

		// 空视图（数据为空时显示）
		emptyViewHelper = new EmptyView(getContext(), adapter, rv);
		emptyViewHelper.show(R.drawable.ic_empty_works, "暂无作品", "编辑视频后作品会保存在这里", null, null);

        rv.setAdapter(adapter);

		// 下拉刷新
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setColorSchemeColors(ThemeManager.getPrimaryColor2(getActivity()));
            mSwipeRefresh.setOnRefreshListener(() -> onRefresh());
        }

		// 滚动到顶部
        if (mBtnScrollToTop != null) {
            mBtnScrollToTop.setOnClickListener(v -> onScrollToTopClick(v));
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (mBtnScrollToTop == null) return;
                    // GridLayoutManager extends LinearLayoutManager, so this cast holds in both
                    // view modes. The button appears once the first visible row is past index 10.
                    int lastPos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    mBtnScrollToTop.setVisibility(lastPos > 10 ? View.VISIBLE : View.GONE);
                }
            });
        }

		// 恢复上次搜索关键字
		String lastKeyword = VideoConfig.get("last_search_keyword_works");
		// The text is restored before the TextWatcher is attached, so restoring it starts no
		// search; it takes effect when a finished scan calls filterFiles with the field's current
		// text.
		if (!TextUtils.isEmpty(lastKeyword) && etSearch != null) {
			etSearch.setText(lastKeyword);
			etSearch.setSelection(lastKeyword.length());
		}

		// 搜索框（带防抖，并记住关键字）
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void afterTextChanged(Editable s) {
				// Debounce: each edit cancels the pending search, so filtering and saving the
				// keyword happen only after 300 ms without typing.
				if (searchRunnable != null) searchHandler.removeCallbacks(searchRunnable);
				searchRunnable = new Runnable() {
					@Override public void run() {
						final String query = s.toString().trim();
						filterFiles(query);

						if (!TextUtils.isEmpty(query)) {
							VideoConfig.put2(
									"last_search_keyword_works", query);
						} else {
							// 搜索框为空时清除记录
							VideoConfig.put2(
									"last_search_keyword_works", "");
						}
					}
				};
				searchHandler.postDelayed(searchRunnable, 300);
			}
		});

		// 排序
        ivSort.setOnClickListener(v -> onSortClick(v));

		// 列表/网格
        ivViewMode.setOnClickListener(v -> onViewModeClick(v));

        // 多选按钮
        if (ivMultiSelect != null) {
            ivMultiSelect.setOnClickListener(v -> onMultiSelectClick(v));
        }

        // 多选工具栏
        selectionToolbar = mllSucView.findViewById(R.id.selection_toolbar);
        if (selectionToolbar != null) {
            ivSelectClose = selectionToolbar.findViewById(R.id.iv_select_close);
            tvSelectCount = selectionToolbar.findViewById(R.id.tv_select_count);
            btnSelectAll = selectionToolbar.findViewById(R.id.btn_select_all);
            btnInvertSelection = selectionToolbar.findViewById(R.id.btn_invert_selection);
            btnShareBatch = selectionToolbar.findViewById(R.id.btn_share_selected);
            btnDeleteBatch = selectionToolbar.findViewById(R.id.btn_delete_selected);
        }

        // 多选工具栏按钮
        if (ivSelectClose != null) {
            ivSelectClose.setOnClickListener(v -> onSelectCloseClick(v));
        }
        if (btnSelectAll != null) btnSelectAll.setOnClickListener(v -> onSelectAllClick(v));
        if (btnInvertSelection != null) btnInvertSelection.setOnClickListener(v -> onInvertClick(v));
        if (btnShareBatch != null) btnShareBatch.setOnClickListener(v -> onShareClick(v));
        if (btnDeleteBatch != null) btnDeleteBatch.setOnClickListener(v -> onDeleteClick(v));

		// 滑动删除/分享
		ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(
				0,
				ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

			@Override
			public boolean onMove(RecyclerView recyclerView,
			                      RecyclerView.ViewHolder viewHolder,
			                      RecyclerView.ViewHolder target) {
				// Drag directions are 0 and moves are refused, so rows can be swiped but not
				// reordered.
				return false;
			}

			@Override
			public boolean isItemViewSwipeEnabled() {
				// 多选模式不支持滑动
				return !selectionMode;
			}

			@Override
			public void onChildDraw(Canvas canvas, RecyclerView recyclerView,
			                       RecyclerView.ViewHolder viewHolder,
			                       float dX, float dY, int actionState, boolean isCurrentlyActive) {
				if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
					// Caps the drawn offset at 35% of the row width. For a 1000 px row the item
					// stops moving at 350 px in either direction while the finger keeps going.
					float maxSwipe = viewHolder.itemView.getWidth() * 0.35f;
					dX = Math.signum(dX) * Math.min(Math.abs(dX), maxSwipe);
					super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
				} else {
					super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
				}
			}

			@Override
			public float getSwipeEscapeVelocity(float dp) {
				// With an unreachable fling speed a quick flick never counts as a swipe; only the
				// distance moved decides.
				return Float.MAX_VALUE;
			}

			@Override
			public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
				// Releasing past 30% of the row width completes the swipe.
				return 0.3f;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				int adapterPosition = viewHolder.getAdapterPosition();
				// The holder may already be detached, or the list may have shrunk through a
				// reload; in either case the swipe is ignored.
				if (adapterPosition == RecyclerView.NO_POSITION) return;
				if (adapterPosition >= displayFiles.size()) return;

				File file = displayFiles.get(adapterPosition);

				// Both directions rebind the row with notifyItemChanged before acting, which
				// brings the swiped item back into place. A left swipe removes the file only after
				// confirmation, and a right swipe leaves it in place.
				if (direction == ItemTouchHelper.LEFT) {
					// 左滑 —— 删除（二次确认）
					adapter.notifyItemChanged(adapterPosition);
					requestDeleteFile(file);
				} else if (direction == ItemTouchHelper.RIGHT) {
					// 右滑 —— 分享
					adapter.notifyItemChanged(adapterPosition);
					shareFile(file);
				}
			}
		};

		itemTouchHelper = new ItemTouchHelper(touchCallback);
		itemTouchHelper.attachToRecyclerView(rv);
	}

	/**
	 * Separate main-thread handler for the search debounce; onDestroyView removes its pending
	 * runnable.
	 */
	private final Handler searchHandler = new Handler(Looper.getMainLooper());
	private Runnable searchRunnable;

	// 下拉刷新
    private void onRefresh() {
        // Zeroing lastLoadTime forces a rescan. The spinner stops right away, not when the
        // background scan finishes.
        lastLoadTime = 0;
        reloadFiles();
        mSwipeRefresh.setRefreshing(false);
    }

    private void onScrollToTopClick(View v) {
        if (rv != null) {
			rv.scrollToPosition(0);
        }
    }

    private void onSortClick(View v) {
        showSortDialog();
    }

    private void onViewModeClick(View v) {
        toggleViewMode();
    }

    private void onMultiSelectClick(View v) {
        if (selectionMode) {
            exitSelectionMode();
        } else {
            enterSelectionMode();
        }
    }

    private void onSelectCloseClick(View v) {
        exitSelectionMode();
    }

    private void onSelectAllClick(View v) {
        if (adapter != null) {
            // Works as a toggle: when every displayed file is selected it clears the selection,
            // otherwise it selects all.
            if (isAllSelected()) {
                clearSelection();
            } else {
                selectAll();
            }
        }
    }

    private void onInvertClick(View v) {
        invertSelection();
    }

    private void onShareClick(View v) {
        shareSelected();
    }

    private void onDeleteClick(View v) {
        confirmBulkDelete();
    }

    /**
     * Two-column grid for viewMode 1, otherwise a vertical list; called again after each adapter
     * rebuild.
     */
    private void setupLayoutManager() {
        if (rv == null) return;
        if (viewMode == 1) {
            rv.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        } else {
            LinearLayoutManager manager = new LinearLayoutManager(getActivity());
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            rv.setLayoutManager(manager);
        }
    }

    // 切换视图模式后重建适配器
    private void rebuildAdapter() {
		// A new adapter is needed because the item layout is fixed at construction. It reuses
		// displayFiles, so nothing is rescanned.
		int layout = viewMode == 1 ? R.layout.item_my_video_grid : R.layout.item_my_video;
		adapter = new VideoAdapter(layout, displayFiles);
		adapter.setOnItemClickListener(this);
		adapter.setOnItemLongClickListener(this);
		emptyViewHelper = new EmptyView(getContext(), adapter, rv);
		emptyViewHelper.show(R.drawable.ic_empty_works, "暂无作品", "编辑视频后作品会保存在这里", null, null);
        rv.setAdapter(adapter);
    }

    private void toggleViewMode() {
        if (viewMode == 0) {
            viewMode = 1;
            // The icon shows the mode a tap will switch to, not the current one.
            ivViewMode.setImageResource(R.drawable.ic_view_list);
        } else {
            viewMode = 0;
            ivViewMode.setImageResource(R.drawable.ic_view_grid);
        }
        // Persisted so that the next fragment instance starts in the same mode through the
        // viewMode initializer.
        VideoConfig.setGridMode(viewMode == 1);
        rebuildAdapter();
        setupLayoutManager();
    }

	@Override
	public void onThemeChanged() {
		// Theme changes can arrive while the view is destroyed or detached; in that case nothing
		// is touched.
		if (getView() == null || !isAdded() || getContext() == null) return;

		ThemeManager.applyThemeToView(getView(), getContext());

		if (mSwipeRefresh != null) {
			mSwipeRefresh.setColorSchemeColors(ThemeManager.getPrimaryColor2(getActivity()));
		}
		if (adapter != null) adapter.notifyDataSetChanged();
        if (rv != null) {
            // Deferred through the RecyclerView's message queue; applyThemeToViews re-checks
            // attachment because the view may be gone by the time it runs.
            rv.post(() -> applyThemeToViews());
        }
    }

    private void applyThemeToViews() {
        if (!isAdded() || getView() == null) return;
        ThemeManager.AppTheme theme = ThemeManager.loadTheme(getContext());
        ThemeManager.applyThemeDrawables((ViewGroup) getView(), theme);
    }

	@Override
	public void onResume() {
		super.onResume();
		// Both resume and un-hide refresh the theme and the data; the 3 second guard in
		// reloadFiles keeps back-to-back calls from scanning twice.
		onThemeChanged();
		checkPermissionAndLoad();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			onThemeChanged();
			checkPermissionAndLoad();
		}
	}

	private void checkPermissionAndLoad() {
		boolean hasPermission = AppUtils.hasACachePermission(getActivity());
		if (hasPermission) {
			if (!lansoInitialized) {
				// 初始化视频编辑SDK
				LansongInit.initLanSo();
				lansoInitialized = true;
			}
			// With access granted, the list container is shown and the permission prompt hidden.
			// Without it only the prompt shows, and its button is handled by onViewClicked.
			mllSucView.setVisibility(View.VISIBLE);
			mrlFailView.setVisibility(View.GONE);
			reloadFiles();
		} else {
			mllSucView.setVisibility(View.GONE);
			mrlFailView.setVisibility(View.VISIBLE);
		}
	}

	// 扫描作品目录；3秒内且已有数据时不重复加载
    private void reloadFiles() {
        long current = System.currentTimeMillis();
        // Skips when a scan is pending, or when the last one finished less than 3 s ago and found
        // files. For example, lastLoadTime 10000 and now 12000 gives 2000 < 3000, so nothing
        // happens. An empty result does not block, so an empty folder is rescanned on every call.
        if (loading || (current - lastLoadTime < 3_000 && !allFiles.isEmpty())) return;
        loading = true;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Leaves out hidden entries (names starting with a dot) and files whose extension
                // contains wav.
                List<File> files = FileUtils.listFilesInDirWithFilter(LanSongFileUtil.getCreateFileDir(), new FileFilter() {
                    public boolean accept(File f) {
                        return !f.getName().startsWith(".")
                                && !StringUtils.containsIgnoreCase(FileUtils.getFileExtension(f), "wav");
                    }
                });

                // 预生成缩略图（仅视频文件）
                if (files != null) {
                    for (File f : files) {
                        // Thumbnails are stored under thumbsDir, named with the MD5 hex of the
                        // absolute path; bindItem looks them up by the same name.
                        if (OpenFileUtil.resolveType(f) == 1) {
                            File thumb = new File(MyVideoApp.thumbsDir, SmService.md5Hex(f.getAbsolutePath()));
                            if (!thumb.exists()) {
                                SmService.createThumbnail(f);
                            }
                        }
                    }
                }

                // 预加载时长
                if (files != null) {
                    for (File f : files) {
                        String path = f.getAbsolutePath();
                        // durationCache is keyed by absolute path and shared with bindItem on the
                        // main thread, hence the synchronized map. Entries persist across scans,
                        // and only durations above zero are stored.
                        if (OpenFileUtil.resolveType(f) == 1 && !durationCache.containsKey(path)) {
                            int dur = MediaUtils.getDuration(path);
                            if (dur > 0) {
                                durationCache.put(path, dur);
                            }
                        }
                    }
                }

                // 排序
                if (files != null) {
                    // Sorted on this thread, using the sortMode value read when the task runs.
                    sortFiles(files, sortMode);
                }

                // A null listing becomes an empty list, so later code needs no null check.
                List<File> result = files != null ? files : new ArrayList<>();

                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        // Runs on the main thread, so allFiles, displayFiles and the adapter
                        // change only there.
                        allFiles = result;
                        lastLoadTime = System.currentTimeMillis();
                        loading = false;
                        // After onDestroyView, ButterKnife has nulled etSearch; the new list and
                        // flags are still stored, but nothing is displayed.
                        if (etSearch == null) return;
                        // Re-applies the current search text, so a reload keeps the user's filter.
                        filterFiles(etSearch.getText().toString().trim());
                    }
                });
            }
        });
    }

    /**
     * Sorts in place. TYPE_ASC compares extensions ignoring case and breaks ties by name: b.MP4
     * and a.mp4 have equal types, so a.mp4 comes first.
     */
    private void sortFiles(List<File> files, final SortMode m) {
        Collections.sort(files, new Comparator<File>() {
            @Override public int compare(File o1, File o2) { return compareFiles(o1, o2); }
            int compareFiles(File a, File b) {
                switch (m) {
                    case TIME_ASC: return Long.compare(a.lastModified(), b.lastModified());
                    case TIME_DESC: return Long.compare(b.lastModified(), a.lastModified());
                    case NAME_ASC: return a.getName().compareToIgnoreCase(b.getName());
                    case NAME_DESC: return b.getName().compareToIgnoreCase(a.getName());
                    case SIZE_ASC: return Long.compare(a.length(), b.length());
                    case SIZE_DESC: return Long.compare(b.length(), a.length());
                    case TYPE_ASC: {
                        int cmp = FileUtils.getFileExtension(a).compareToIgnoreCase(FileUtils.getFileExtension(b));
                        return cmp == 0 ? a.getName().compareToIgnoreCase(b.getName()) : cmp;
                    }
                    // Falls back to newest first, the same order as TIME_DESC.
                    default: return Long.compare(b.lastModified(), a.lastModified());
                }
            }
        });
    }

	private void filterFiles(String query) {
		// Cleared and refilled in place because the adapter holds this list instance.
		displayFiles.clear();
		if (com.blankj.utilcode.util.StringUtils.isEmpty(query)) {
			displayFiles.addAll(allFiles);
		} else {
			MediaFilter.SearchFilter f;
            // The query is lower-cased and parsed once, and every file in allFiles is then tested
            // against the parsed filter.
            f = MediaFilter.parseFilter(query.toLowerCase().trim());
			for (File file : allFiles) {
				if (MediaFilter.matches(MediaFilter.fromFile(file), f)) displayFiles.add(file);
			}
		}
		adapter.replaceData(displayFiles);
		updateCountText();
	}

	private void updateCountText() {
		// Counts displayed files, so it shows the filtered count rather than the scan total.
		if (tvCount != null) tvCount.setText(String.format("%d个作品", displayFiles.size()));
	}

    private int lastClickedPosition = -1;

	@Override
	public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
		if (selectionMode) {
			// 多选模式：点击切换勾选状态
			toggleSelection(position);
			return;
		}

		lastClickedPosition = position;
		// Outside selection mode, a tap highlights the row and opens its action sheet; the
		// highlight stays after the sheet closes.
		this.adapter.setHighlightPosition(position);

		File file = displayFiles.get(position);
		View anchor = view.findViewById(R.id.iv_more);
		showMoreMenu(file, anchor);
	}

	@Override
	public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
		// A long press outside selection mode enters it and selects the pressed row. Inside
		// selection mode the press is consumed and nothing changes.
		if (!selectionMode) {
			enterSelectionMode();
			toggleSelection(position);
		}
		return true;
	}

    private void showMoreMenu(File file, View anchor) {
        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_more_menu, null);
        dialog.setContentView(dialogView);

        // 设置标题为文件名
        TextView tvTitle = dialogView.findViewById(R.id.tv_menu_title);
        tvTitle.setText(file.getName());

        LinearLayout llContainer = dialogView.findViewById(R.id.ll_menu_items);

        // Type 1 files also get an edit entry, and they are the files playFile gathers into a
        // playlist.
        int fileType = OpenFileUtil.resolveType(file);
        // 打开（播放）
        addMenuItem(llContainer, R.drawable.ic_popup_play, "打开", 0xFF333333,
			        v -> playFile(dialog, fileType, file, v));
        // 编辑（仅视频类型）
        if (fileType == 1) {
			addMenuItem(llContainer, R.drawable.ic_popup_edit, "编辑视频", 0xFF333333,
					v -> editFile(dialog, file, v));
		}

        addDivider(llContainer);

        // 重命名
        addMenuItem(llContainer, R.drawable.ic_popup_rename, "重命名", 0xFF333333,
			        v -> onRenameMenuClick(dialog, file, v));

        // 分享
        addMenuItem(llContainer, R.drawable.ic_popup_share, "分享", 0xFF333333,
			        v -> onShareMenuClick(dialog, file, v));

        // 查看文件路径
        addMenuItem(llContainer, R.drawable.ic_popup_info, "查看文件路径", 0xFF333333,
			        v -> onInfoMenuClick(dialog, file, v));

        // 删除（强调色）
        addMenuItem(llContainer, R.drawable.ic_popup_delete, "删除",
			        ThemeManager.getAccentColor2(getContext()),
			        v -> onDeleteMenuClick(dialog, file, v));

        addDivider(llContainer);

        // 多选按钮
        addMenuItem(llContainer, R.drawable.ic_popup_multi_select, "多选", 0xFF333333,
			        v -> onMultiSelectMenuClick(dialog, v));

        dialog.show();
    }

	private void playFile(BottomSheetDialog dialog, int fileType, File file, View v) {
		dialog.dismiss();
		// Builds a playlist from the displayed type 1 files in display order. With [a.mp4, b.mp3,
		// c.mp4] shown and c.mp4 tapped, the paths are [a, c] and playback starts at index 1. With
		// fewer than two such files, the file opens on its own.
		if (fileType == 1 && displayFiles != null && displayFiles.size() > 1) {
			ArrayList<String> videoPaths = new ArrayList<>();
			ArrayList<String> videoTitles = new ArrayList<>();
			for (File f : displayFiles) {
				if (OpenFileUtil.resolveType(f) == 1) {
					videoPaths.add(f.getAbsolutePath());
					videoTitles.add(MediaUtils.getFileName(f.getPath()));
				}
			}
			if (videoPaths.size() > 1) {
				// Falls back to 0 if the tapped path is not in the list.
				int startIndex = videoPaths.indexOf(file.getAbsolutePath());
				com.android.video.VideoPlayActivity.startWithPlaylist(getActivity(), file.getAbsolutePath(),
						MediaUtils.getFileName(file.getPath()), true, videoPaths, videoTitles, startIndex >= 0 ? startIndex : 0);
				return;
			}
		}
		OpenFileUtil.open(file);
	}

	private void editFile(BottomSheetDialog dialog, File file, View v) {
		dialog.dismiss();
		VideoEditMenu.show(getActivity(), file.getAbsolutePath());
	}
	private void onRenameMenuClick(BottomSheetDialog dialog, File file, View v) {
        dialog.dismiss();
        renameFile(file);
    }

	private void onShareMenuClick(BottomSheetDialog dialog, File file, View v) {
        dialog.dismiss();
        shareFile(file);
    }

	private void onInfoMenuClick(BottomSheetDialog dialog, File file, View v) {
        dialog.dismiss();
        showFileInfo(file);
    }

	private void onDeleteMenuClick(BottomSheetDialog dialog, File file, View v) {
        dialog.dismiss();
        requestDeleteFile(file);
    }

	private void onMultiSelectMenuClick(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
        enterSelectionMode();
    }

	private void addMenuItem(LinearLayout container, int iconRes, String label, int labelColor, View.OnClickListener listener) {
        // Inflating against the container without attaching gives the item the container's layout
        // params before it is added.
        View item = LayoutInflater.from(getActivity()).inflate(R.layout.item_popup_menu, container, false);
        ImageView ivIcon = item.findViewById(R.id.iv_menu_icon);
        TextView tvLabel = item.findViewById(R.id.tv_menu_label);

        ivIcon.setImageResource(iconRes);
        tvLabel.setText(label);
        tvLabel.setTextColor(labelColor);

        item.setOnClickListener(listener);
        container.addView(item);
    }

	private void addDivider(LinearLayout container) {
        View divider = LayoutInflater.from(getActivity()).inflate(R.layout.menu_divider, container, false);
        container.addView(divider);
    }

	/**
	 * Starts each time with an empty selection, shows the toolbar, hides the multi-select button
	 * and rebinds all rows so the check marks appear.
	 */
	private void enterSelectionMode() {
        selectionMode = true;
        selectedPaths.clear();
        if (selectionToolbar != null) selectionToolbar.setVisibility(View.VISIBLE);
        setMultiSelectVisible(true);
        adapter.notifyDataSetChanged();
        updateSelectionUi();
    }

	/**
	 * Clears the selection and hides the toolbar; its texts are refreshed by updateSelectionUi the
	 * next time selection mode is entered.
	 */
	private void exitSelectionMode() {
        selectionMode = false;
        selectedPaths.clear();
        if (selectionToolbar != null) selectionToolbar.setVisibility(View.GONE);
        setMultiSelectVisible(false);
        adapter.notifyDataSetChanged();
    }

    // 控制多选按钮的可见性：选择模式中隐藏，非选择模式中显示
    private void setMultiSelectVisible(boolean inSelectionMode) {
        if (ivMultiSelect != null) {
            ivMultiSelect.setVisibility(inSelectionMode ? View.GONE : View.VISIBLE);
        }
    }

	private void toggleSelection(int position) {
        // Finds the file by display position, toggles its absolute path and rebinds only that row.
        File file = displayFiles.get(position);
        String path = file.getAbsolutePath();
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
        } else {
            selectedPaths.add(path);
        }
        adapter.notifyItemChanged(position);
        updateSelectionUi();
    }

	// 多选工具栏：选中数量/全选/取消全选/批量分享/批量删除
	private void updateSelectionUi() {
        if (adapter == null) return;
        int checkedCnt = selectedPaths.size();
        boolean hasSelected = checkedCnt > 0;
        boolean allChecked = isAllSelected();

        if (tvSelectCount != null) {
            // Zero selected uses a separate string instead of formatting a count.
            tvSelectCount.setText(checkedCnt > 0 ? String.format(getString(R.string.selected_count), checkedCnt) : getString(R.string.selected_count_zero));
        }

        if (btnSelectAll != null) {
            // 更新图标
            btnSelectAll.setCompoundDrawablesWithIntrinsicBounds(
                    allChecked ? R.drawable.ic_select_all : R.drawable.ic_select_all_no, 0, 0, 0);
            btnSelectAll.setText(getString(allChecked ? R.string.deselect_all : R.string.select_all));
        }

        if (btnShareBatch != null) {
            // Batch share and delete are dimmed to 35% opacity and disabled until something is
            // selected.
            btnShareBatch.setAlpha(hasSelected ? 1.0f : 0.35f);
            btnShareBatch.setEnabled(hasSelected);
        }

        if (btnDeleteBatch != null) {
            btnDeleteBatch.setAlpha(hasSelected ? 1.0f : 0.35f);
            btnDeleteBatch.setEnabled(hasSelected);
        }
    }

    private boolean isAllSelected() {
        int checked = selectedPaths.size();
        // True when at least one path is selected and the count equals the number of displayed
        // files; an empty list is never all-selected.
        return checked > 0 && checked == displayFiles.size();
    }

	private void clearSelection() {
        selectedPaths.clear();
        adapter.notifyDataSetChanged();
        updateSelectionUi();
    }

	private void selectAll() {
        selectedPaths.clear();
        // Replaces any previous selection with exactly the displayed files.
        for (File file : displayFiles) {
            selectedPaths.add(file.getAbsolutePath());
        }
        adapter.notifyDataSetChanged();
        updateSelectionUi();
    }

	private void invertSelection() {
        // Builds the complement over the displayed files: with A, B and C shown and A selected,
        // the result is B and C. Selected paths that are not currently displayed are dropped.
        Set<String> newSet = new HashSet<>();
        for (File file : displayFiles) {
            String p = file.getAbsolutePath();
            if (!selectedPaths.contains(p)) {
                newSet.add(p);
            }
        }
        selectedPaths.clear();
        selectedPaths.addAll(newSet);
        adapter.notifyDataSetChanged();
        updateSelectionUi();
    }

	private void confirmBulkDelete() {
        // Refers to the live selection set; the files list below is a snapshot of those paths that
        // still exist when the dialog opens.
        final Set<String> paths = selectedPaths;
        if (paths.isEmpty()) return;

        List<File> files = new ArrayList<>();
        for (String p : paths) {
            File f = new File(p);
            if (f.exists()) {
                files.add(f);
            }
        }

        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText("批量删除")
                .setContentText(String.format("确定删除选中的 %d 个文件吗？", files.size()))
                .setCancelText("取消")
                .setConfirmText("确定删除")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        // Counts only successful deletions. Each one is logged and its cached
                        // duration dropped, and the toast reports this count, which can be lower
                        // than the number shown in the dialog.
                        int cnt = 0;
                        for (File file : files) {
                            if (FileUtils.delete(file)) {
								cnt++;
                                ActivityLogManager.log(getContext(), "delete", file.getName());
                                durationCache.remove(file.getAbsolutePath());
                            }
                        }

						dialog.dismiss();
						exitSelectionMode();
                        ToastUtils.showShort(String.format("已删除 %d 个文件", cnt));
                        lastLoadTime = 0; // 强制刷新
                        reloadFiles();
                    }
                }).show();
    }

    // 批量分享选中的文件
    private void shareSelected() {
        if (selectedPaths.isEmpty()) return;

        ArrayList<Uri> uris = new ArrayList<>();
        for (String p : selectedPaths) {
            File f = new File(p);
            // Missing files are skipped; if none remain, the user is told and no chooser opens.
            if (f.exists()) {
                uris.add(toUri(f));
            }
        }

        if (uris.isEmpty()) {
            ToastUtils.showShort("选中的文件均不存在");
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // A wildcard MIME type because a selection can mix video, audio and other files; read
            // permission is granted so receivers can open the content URIs.
            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(intent, "分享"));
        } catch (Exception e) {
            ToastUtils.showShort("暂时无法分享");
            Log.e("MyVideoFragment", "Exception", e);
        }
    }

    private Uri toUri(File file) {
        // From API 24, file URIs cannot be passed to other apps, so a FileProvider content URI is
        // used; the authority must match a provider declared for this package.
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(getActivity(),
                    getActivity().getPackageName() + ".appfileprovider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

	// 文件信息[路径]
    private void showFileInfo(final File file) {
        StringBuilder sb = new StringBuilder();
        sb.append("路径：").append(file.getAbsolutePath());
        new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                .setTitleText("文件信息")
                .setContentText(sb.toString())
                .setCancelText("关闭")
                .setConfirmText("复制路径")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        ClipboardManager cm = (ClipboardManager)
                                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setText(file.getAbsolutePath());
                        ToastUtils.showShort("复制成功");
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void shareFile(File file) {
        OpenFileUtil.share(file);
    }

	// 删除前先确认拥有所有文件访问权限
    private void requestDeleteFile(final File f) {
        // Without all-files access the user is asked first, and the confirmation dialog opens from
        // onGranted.
        if (!AppUtils.hasPermission("android.permission.MANAGE_EXTERNAL_STORAGE")) {
            AskPermissionUtil.popPermissionTipDlg(getActivity(),
                    "权限申请",
                    "删除当前文件需要所有文件访问权限，是否允许授权所有文件访问权限？",
                    "允许",
                    "取消",
                    new String[]{"android.permission.MANAGE_EXTERNAL_STORAGE"},
                    new AskPermissionUtil.DefFullCallback() {
                        @Override
                        public void onGranted(List<String> granted) {
                            confirmDeleteFile(f);
                        }
                    });
        } else {
            confirmDeleteFile(f);
        }
    }

	private void confirmDeleteFile(final File f) {
        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
				.setTitleText("确定删除")
				.setContentText("确定删除文件" + f.getName() + "吗？")
				.setCancelText("取消")
				.setConfirmText("确定")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        // On failure the lists are left untouched.
                        if (!FileUtils.delete(f)) {
                            ToastUtils.showShort("删除失败");
                            dialog.dismiss();
                            return;
                        }
                        ActivityLogManager.log(getContext(), "delete", f.getName());

						// Removes the entry locally instead of rescanning. File.equals compares
						// paths, so the entry is found and removed from both lists and only that
						// row animates out. If the file is not displayed, nothing changes on
						// screen.
						int idx = displayFiles.indexOf(f);
                        if (idx >= 0) {
							displayFiles.remove(idx);
                            allFiles.remove(f);
                            adapter.notifyItemRemoved(idx);
                            durationCache.remove(f.getAbsolutePath());
                            updateCountText();
                        }
						dialog.dismiss();
					}
				}).show();
    }

	// 重命名（保留原扩展名）
    private void renameFile(final File file) {
        // The extension is kept apart so the user edits only the base name. For clip.mp4 the field
        // shows clip, and entering holiday renames the file to holiday.mp4; a file with no
        // extension takes the input as is.
        final String suffix = FileUtils.getFileExtension(file);
        String name = FileUtils.getFileNameNoExtension(file);

        final InputDialog inputDialog = new InputDialog(getContext(),
                "重命名",
                "",
                name,
                "确定",
                "取消",
                new InputDialog.InputListener() {
                    @Override
                    public void onInput(InputDialog dialog, String content) {
                        if (com.blankj.utilcode.util.StringUtils.isEmpty(content)) {
                            ToastUtils.showShort("请输入文件名!");
                            return;
                        }
                        // Backs up the 128 character LengthFilter that is applied to the field
                        // below.
                        if (content.length() > 128) {
                            ToastUtils.showShort("文件名过长，请限制在128字符以内");
                            return;
                        }

                        boolean result = FileUtils.rename(file, com.blankj.utilcode.util.StringUtils.isEmpty(suffix) ? content : content + "." + suffix);
						dialog.dismiss();
                        if (result) {
                            ActivityLogManager.log(getContext(), "edit", file.getName());
                            ToastUtils.showShort("重命名成功");
                            lastLoadTime = 0;
                            // A forced rescan rebuilds both lists, since the new name can change
                            // the sort position and the filter result.
                            reloadFiles();
                        } else {
                            ToastUtils.showShort("重命名失败，文件可能被占用");
                        }
                    }
                });
        inputDialog.show();

        // The field is looked up after show; if the dialog's layout has no such id, no length
        // limit or cursor placement is applied.
        EditText editText = (EditText) inputDialog.findViewById(R.id.et);
        if (editText != null) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
            editText.setSelection(name.length());
        }
    }

	// ========== 排序菜单 ==========

	// 底部弹出的排序选项弹窗
	private void showSortDialog() {
        // Finds the position of the active mode in SortMode.values(); that same order also
        // determines each option's icon.
        int checkedIndex = 0;
        SortMode[] modes = SortMode.values();
		for (int i = 0; i < modes.length; i++) {
            if (modes[i] == sortMode) { checkedIndex = i; break; }
        }

		final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_sort, null);
		dialog.setContentView(dialogView);

		// 设置标题图标颜色
		ImageView ivTitleIcon = dialogView.findViewById(R.id.iv_dialog_title_icon);
		Drawable tintIcon = ivTitleIcon.getDrawable();
		if (tintIcon != null) {
			// mutate keeps the tint from reaching other users of the same drawable.
			tintIcon.mutate().setTint(ThemeManager.getAccentOnLightColor2(getContext()));
		}
		ivTitleIcon.setVisibility(View.VISIBLE);

		LinearLayout llSortContainer = dialogView.findViewById(R.id.ll_sort_options);

		SortMode[] sortModes = modes;

		int[] sortIcons = {
				R.drawable.ic_sort_name,
				R.drawable.ic_sort_name,
				R.drawable.ic_sort_size,
				R.drawable.ic_sort_size,
				R.drawable.ic_sort_time,
				R.drawable.ic_sort_time,
				R.drawable.ic_sort_duration,
				R.drawable.ic_sort_duration,
				R.drawable.ic_sort_custom
		};

		for (int i = 0; i < sortModes.length; i++) {
			View item = LayoutInflater.from(getActivity()).inflate(R.layout.item_sort_option, llSortContainer, false);
			ImageView iconView = item.findViewById(R.id.iv_sort_icon);
			TextView labelView = item.findViewById(R.id.tv_sort_label);
			ImageView checkView = item.findViewById(R.id.iv_sort_check);

			// Icons are matched to modes by index; any mode beyond the array gets the custom icon.
			int iconRes = i < sortIcons.length ? sortIcons[i] : R.drawable.ic_sort_custom;
			iconView.setImageResource(iconRes);
			labelView.setText(sortModes[i].label);

			boolean isSelected = (i == checkedIndex);
			// The active mode is marked with the accent colour, the activated state and a visible
			// check; the others get a grey icon and no check.
			if (isSelected) {
				// 选中项：用主题色
				item.setActivated(true);
				labelView.setTextColor(ThemeManager.getAccentOnLightColor2(getContext()));
				Drawable iconDrawable = iconView.getDrawable();
				if (iconDrawable != null) {
					iconDrawable.mutate().setTint(ThemeManager.getAccentOnLightColor2(getContext()));
				}
				checkView.setVisibility(View.VISIBLE);
				final Drawable checkD = checkView.getDrawable();
				if (checkD != null) {
					checkD.setTint(ThemeManager.getAccentOnLightColor2(getContext()));
				}
			} else {
				// 未选中项：默认灰色
				Drawable iconDrawable = iconView.getDrawable();
				if (iconDrawable != null) {
					iconDrawable.mutate().setTint(0xFF999999);
				}
				checkView.setVisibility(View.GONE);
			}

			final int index = i;
			item.setOnClickListener(v -> onSortOptionClick(dialog, sortModes, index, v));

			llSortContainer.addView(item);
		}

		dialog.show();
	}

	private void onSortOptionClick(BottomSheetDialog dialog, SortMode[] sortModes, int index, View v) {
		dialog.dismiss();
		// Picking the mode that is already active only closes the dialog. Sorting itself happens
		// on the background thread inside reloadFiles, forced past its 3 s guard.
		if (sortModes[index] != sortMode) {
			sortMode = sortModes[index];
			lastLoadTime = 0;
			reloadFiles();
		}
	}

	//@formatter:off
	@OnClick({R.id.btn_apply_right})
	public void onViewClicked(View view) {
		// Bound by ButterKnife to the button on the permission-failure view. After a grant it
		// re-runs the check, which shows the list and starts loading.
		switch (view.getId()) {
			case R.id.btn_apply_right:
			{
				AskPermissionUtil.popPermissionTipDlg(getActivity(),
						"权限申请",
						"浏览和管理本地视频文件需要存储权限，是否允许授权存储权限？",
						"允许",
						"取消",
						AskPermissionUtil.storagePermissions,
						new AskPermissionUtil.DefFullCallback() {
							@Override
							public void onGranted(List<String> permissions) {
								checkPermissionAndLoad();
							}
						});
				break;
            }
        }
    }


	//@formatter:on
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 释放 Handler 回调与线程池
		if (searchRunnable != null) {
			// Drops a pending search so it cannot run against views that are being released.
			searchHandler.removeCallbacks(searchRunnable);
		}
		// A scan already running may still post its result, and that callback checks etSearch
		// before touching the view; onCreateView creates a fresh executor.
		executor.shutdown();
		durationCache.clear();
		unbinder.unbind();
	}

    // 毫秒转为 mm:ss 或 h:mm:ss
    private static String formatDuration(int ms) {
        // Integer division truncates to whole seconds: 3725000 ms gives h 1, m 2, sec 5 and
        // 1:02:05, while 65000 ms gives 01:05 with no hour field.
        int s = ms / 1000;
        int h = s / 3600;
        int m = (s % 3600) / 60;
        int sec = s % 60;
        if (h > 0) {
            return String.format("%d:%02d:%02d", h, m, sec);
        }
        return String.format("%02d:%02d", m, sec);
    }

    // ---------- 适配器 ----------
    public class VideoAdapter extends BaseItemDraggableAdapter<File, BaseViewHolder> {
        /**
         * The adapter reads the fragment's viewMode, selectionMode, selectedPaths and
         * durationCache at bind time, so any change to those needs a notify call before it shows.
         * A highlightPosition of -1 means no row is highlighted.
         */
        private int highlightPosition = -1;

        public VideoAdapter(int layoutResId, List<File> data) {
            super(layoutResId, data);
        }

        public void setHighlightPosition(int pos) {
            int oldPos = highlightPosition;
            highlightPosition = pos;
            // Rebinds only the previous and the new row, each only when it lies inside the data
            // range.
            if (oldPos >= 0 && oldPos < getData().size()) {
                notifyItemChanged(oldPos);
            }
            if (pos >= 0 && pos < getData().size()) {
                notifyItemChanged(pos);
            }
        }

        @Override
        protected void convert(BaseViewHolder helper, File item) {
            bindItem(helper, item);
        }

        protected void bindItem(BaseViewHolder helper, File item) {
            // The layout position is compared with highlightPosition and used to read displayFiles
            // for the check state.
            final int pos = helper.getLayoutPosition();
            boolean isGrid = (viewMode == 1);

            // Grid and list layouts use different ids for the same parts; these locals pick the
            // set that matches viewMode.
            int R_id_thumbnail = isGrid ? R.id.thumbnail_grid : R.id.thumbnail;
            int R_id_tv_file_name = isGrid ? R.id.tv_file_name_grid : R.id.tv_file_name;
            int R_id_tv_type_tag = isGrid ? R.id.tv_type_tag_grid : R.id.tv_type_tag;
            int R_id_tv_duration = isGrid ? R.id.tv_duration_grid : R.id.tv_duration;
            int R_id_iv_play_overlay = isGrid ? R.id.iv_play_overlay_grid : R.id.iv_play_overlay;
            int R_id_iv_check = isGrid ? R.id.iv_check_grid : R.id.iv_check;
            int R_id_progress_bar = isGrid ? R.id.progress_bar_grid : R.id.progress_bar;

            SDAdaptiveTextView tvFileName = helper.getView(R_id_tv_file_name);
            tvFileName.setAdaptiveText(item.getName());
    		if (highlightPosition == pos) {
                helper.setTextColor(R_id_tv_file_name, 0xFFF64646); // 高亮色
            } else {
                helper.setTextColor(R_id_tv_file_name, 0xFF333333);
            }

    		int type = OpenFileUtil.resolveType(item);
            ImageView thumbView = helper.getView(R_id_thumbnail);

    		// The upper-cased extension becomes the tag text, or ? when there is none; the tag
    		// style and the play overlay follow the type.
    		String ext = FileUtils.getFileExtension(item).toUpperCase();
            helper.setText(R_id_tv_type_tag, com.blankj.utilcode.util.StringUtils.isEmpty(ext) ? "?" : ext);
            TextView tvTypeTag = helper.getView(R_id_tv_type_tag);
            if (type == 1) {
                tvTypeTag.setBackgroundResource(R.drawable.type_tag_bg);
                tvTypeTag.setTextColor(0xFFFFFFFF);
                helper.setVisible(R_id_iv_play_overlay, true);
            } else if (type == 2) {
                tvTypeTag.setBackgroundResource(R.drawable.tag_audio_bg);
                tvTypeTag.setTextColor(0xFF2E7D32);
                helper.setVisible(R_id_iv_play_overlay, false);
            } else {
                tvTypeTag.setBackgroundResource(R.drawable.tag_other_bg);
                tvTypeTag.setTextColor(0xFF5C6BC0);
                helper.setVisible(R_id_iv_play_overlay, false);
            }

    		if (type == 1) {
                String absPath = item.getAbsolutePath();
                File thumbFile = new File(MyVideoApp.thumbsDir, SmService.md5Hex(absPath));
                // Loads a thumbnail only when one already exists on disk; otherwise the default
                // video image is shown.
                if (thumbFile.exists()) {
                    ImageLoader.with(getActivity())
                            .load(thumbFile)
                            .options(new RequestOptions()
                                    .placeholder(R.drawable.ic_thumb_video_default)
                                    .error(R.drawable.ic_thumb_video_default)
                                    .centerCrop()
								    .diskCacheStrategy(AppContextHolder.diskCache))
                            .into(thumbView);
                } else {
                    thumbView.setImageResource(R.drawable.ic_thumb_video_default);
                }
            } else if (type == 2) {
                thumbView.setImageResource(R.drawable.ic_thumb_audio_default);
            } else {
                thumbView.setImageResource(R.drawable.ic_thumb_file_default);
            }

    		if (type == 1) {
                String absPath = item.getAbsolutePath();
                Integer cachedDuration = durationCache.get(absPath);
                // On a cache miss the duration is read here on the main thread. Only positive
                // results are cached and shown; otherwise the duration view is hidden.
                int duration = cachedDuration != null ? cachedDuration : MediaUtils.getDuration(absPath);
                if (duration > 0) {
                    if (cachedDuration == null) {
                        durationCache.put(absPath, duration);
                    }
                    helper.setText(R_id_tv_duration, formatDuration(duration));
                    helper.setVisible(R_id_tv_duration, true);
                } else {
                    helper.setVisible(R_id_tv_duration, false);
                }
            } else {
                helper.setVisible(R_id_tv_duration, false);
            }

    		if (!isGrid) {
				helper.setText(R.id.tv_file_size, NbFileUtils.getFileSize(item.length()));
				helper.setText(R.id.tv_file_time, DateUtils.getStringByFormat(new Date(item.lastModified()), "yyyy/MM/dd HH:mm"));

				// 显示文件路径（带 .../ 前缀和文件夹名）
				TextView tvFilePath = helper.getView(R.id.tv_file_path);
				if (tvFilePath != null) {
					String parentPath = item.getParent();
					if (parentPath != null) {
						// Shows the last two folders of the parent: /storage/emulated/0/Movies/out
						// becomes .../Movies/out/. The path line is visible only for type 3 files.
						String[] parts = parentPath.split("/");
						if (parts.length >= 2) {
							String shortPath = ".../" + parts[parts.length-2] + "/" + parts[parts.length-1] + "/";
							tvFilePath.setText(shortPath);
						} else {
							tvFilePath.setText(parentPath + "/");
						}
					}
					tvFilePath.setVisibility(type == 3 ? View.VISIBLE : View.GONE);
				}
			} else {
				helper.setText(R.id.tv_file_size_grid, NbFileUtils.getFileSize(item.length()));
				// Grid cells show a short date and hide the resolution and codec fields.
				helper.setText(R.id.tv_file_time_grid, DateUtils.getStringByFormat(new Date(item.lastModified()), "MM/dd"));
				helper.setVisible(R.id.tv_file_dpi_grid, false);
				helper.setVisible(R.id.tv_file_codec_grid, false);
			}

    		helper.setVisible(R_id_progress_bar, false);

    		ImageView ivCheck = helper.getView(R_id_iv_check);
            // Selection is looked up by the row's position in displayFiles rather than by the
            // bound item.
            File f = displayFiles.get(pos);
            boolean isSelected = selectedPaths.contains(f.getAbsolutePath());
            // In selection mode, the check mark, overlay and activated state reflect
            // selectedPaths; outside it, all three are cleared so that recycled views do not carry
            // them over.
            if (selectionMode) {
                ivCheck.setVisibility(View.VISIBLE);
                ivCheck.setSelected(isSelected);
    			View overlay = helper.getView(isGrid ? R.id.view_select_overlay_grid : R.id.view_select_overlay);
                if (overlay != null) {
                    overlay.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                }
                helper.itemView.setActivated(isSelected);
            } else {
                ivCheck.setVisibility(View.GONE);
    			View overlay = helper.getView(isGrid ? R.id.view_select_overlay_grid : R.id.view_select_overlay);
                if (overlay != null) {
                    overlay.setVisibility(View.GONE);
                }
                helper.itemView.setActivated(false);
            }
        }
    }

	// 排序模式
	enum SortMode {
		/**
		 * Declaration order matters: showSortDialog lists the modes in this order and picks their
		 * icons by index.
		 */
		NAME_ASC("文件名称（ 从 A 到 Z）"),
		NAME_DESC("文件名称（从 Z 到 A）"),
		SIZE_ASC("文件大小（从小到大）"),
		SIZE_DESC("文件大小（从大到小）"),
		TIME_ASC("修改时间（从旧到新）"),
		TIME_DESC("修改时间（从新到旧）"),
		TYPE_ASC("文件类型");

		/**
		 * Text shown for each option in the sort dialog.
		 */
		final String label;

		SortMode(String label) {
			this.label = label;
		}
	}

}
