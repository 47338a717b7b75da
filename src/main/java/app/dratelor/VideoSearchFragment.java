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

@SuppressLint({"SimpleDateFormat","DefaultLocale","CutPasteId"})
public class VideoSearchFragment extends BaseFragmentV4 implements SmService.ScanListener, VideoSegTabFragment.RefreshableChild, BottomSheetMenu.BottomSheetMenuListener, ThemeManager.ThemeChangeListener, PlaylistTouchCallback.ModeChangeListener, VideoListAdapter.LoadListener{
	private static final String TAG = "wnspbfq.app.ggplayer.\u92e6\u73a7\u74fd\u5510\u9dc9";

	private static class FilterCriteria {
		String keyword = "";
		Long minSize = null, maxSize = null; String resolution = null;
		String sortOrder = null;
		Long minDuration = null, maxDuration = null;
		List<String> keywords = new ArrayList<>();
		List<String> excludeKeywords = new ArrayList<>();
		List<String> matchedNames = new ArrayList<>();
		String mimeType = null, artist = null;

		private FilterCriteria() {}
	}

	private SearchHistoryManager searchHistory = null;
	private Activity activity = null;
	private View contentView=null, containerView, batchCancelView;
	private RecyclerView recyclerView = null;
	private RecyclerView historyRecyclerView;
	private VideoListAdapter adapter = null;
	private EmptyStateView emptyStateView;
	private HistoryAdapter folderAdapter = null;
	private FilterAdapter filterAdapter;
	private SmService smService = null;
	private SwipeRefreshLayout swipeRefresh;
	private MediaSortController actionHelper = null;
	private ItemTouchHelper touchHelper;
	private ItemActionHelper fileOpener;
	private EditText searchInput;
	Toast toast;
	private Runnable searchRunnable;
	private LinearLayout filterLayout;

	private int currentPage = 0;
	private int layoutMode = 0;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			smService = null;
		}
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// This cast only works when the service hands back its LocalBinder, which requires
			// binding within the same process.
			smService = ((SmService.LocalBinder)iBinder).getService();
			smService.addListener(VideoSearchFragment.this);
			// Both callbacks are posted so they run after this callback returns. Each rechecks
			// isAdded() because the fragment may have detached by the time the runnable runs.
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

	// A single worker thread runs the queued tasks one at a time, in the order they were
	// submitted.
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private void executeTask(Runnable task) {
		try {
			// Once the executor is shut down, execute throws RejectedExecutionException, and the
			// task is silently skipped.
			executor.execute(task);
		} catch (RejectedExecutionException e) {
			// the task is dropped when the executor no longer accepts work
		}
	}
	// This handler is bound to the main looper, so anything posted here may touch views.
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	private int selectedIndex = -1;
	private POMediaVO currentVideo = null;
	private List<POMediaVO> mediaList = new ArrayList<>();
	private String currentKeyword = "";
	private List<POMediaVO> matchedItems = new ArrayList<>();
	private boolean fuzzyMatch = false;
	private int resultCount = -1;
	private int listHeight = 0;
	private boolean filterChanged = false;
	private String durationFilter = null, sizeFilter = null, resolutionFilter = null, timeFilter = null;
	private Map<String, Set<Integer>> selectedPositions = new HashMap<>();
	// Volatile, so a write from one thread is visible to reads on another without locking.
	private volatile boolean cancelled = false;
	private boolean editMode = false;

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
			// The button shows only after scrolling past the eleventh item (index 10). With no
			// layout manager, firstPos stays -1 and the button stays hidden.
			boolean show = (firstPos > 10);
			// Returns early when the visibility already matches, so most scroll events change
			// nothing.
			if (scrollToTopButton.getVisibility() == (show ? View.VISIBLE : View.GONE)) return;
			scrollToTopButton.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			if (adapter == null) return;
			// This runs on every state change. Reaching idle calls onSelectionToggled, and
			// dragging or settling calls onSelectionCleared.
			if (newState == RecyclerView.SCROLL_STATE_IDLE) {
				adapter.onSelectionToggled();
			} else {
				adapter.onSelectionCleared();
			}
		}
	};

	private View divider;

	private RecyclerView.ItemDecoration dividerDecoration = new RecyclerView.ItemDecoration(){
		private Paint p = new Paint();
		private int height, leftMargin;
		{
			// ARGB colour with full alpha, so the line is opaque.
			p.setColor(0xfff0f0f0);
			// Converts dp to px and rounds to the nearest pixel. At density 2.0 the line is 2 px
			// high and the left margin is 224 px. This uses system metrics rather than the
			// activity's resources.
			height = (int) (1*Resources.getSystem().getDisplayMetrics().density +0.5f);
			leftMargin = (int) (112*Resources.getSystem().getDisplayMetrics().density +0.5f);
		}
		@Override
		public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
			final int left = parent.getPaddingLeft()+leftMargin;
			final int right = parent.getWidth() - parent.getPaddingRight();
			final int childCount = parent.getChildCount();
			// Stops one short of the last child, so no line is drawn below the final visible row.
			for (int i=0;i<childCount-1;i++) {
				final View child = parent.getChildAt(i);
				final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
				// The line starts at the child's bottom edge plus its margin. It is drawn over the
				// children and reserves no space, so it may overlap the next row.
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
	private Map<String, List<TextView>> filterViews = new HashMap<>();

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

}
