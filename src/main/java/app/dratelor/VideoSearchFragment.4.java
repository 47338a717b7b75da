package app.dratelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.video.local.POMediaVO;
import com.android.video.local.SmService;
import com.android.video.local.VideoSegTabFragment;
import com.krossovochkin.bottomsheetmenu.BottomSheetMenu;
import com.nil.sdk.ui.BaseFragmentV4;
import com.daltero.dratelor.fragment.ThemeManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({"SimpleDateFormat", "DefaultLocale", "CutPasteId"})
public class VideoSearchFragment extends BaseFragmentV4 implements SmService.ScanListener, VideoSegTabFragment.RefreshableChild, BottomSheetMenu.BottomSheetMenuListener, ThemeManager.ThemeAware, PlaylistTouchCallback.ModeChangeListener, VideoListAdapter.MediaClickListener {

	private static final String TAG = "VideoSearchFragment";

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	// UI components
	private View containerView;
	private EditText searchInput;
	private RecyclerView suggestionList;
	private NestedScrollView scrollView;
	private RecyclerView recyclerView;
	Toast toast;
	private SwipeRefreshLayout swipeRefreshLayout;

	private View headerView;
	private View contentView;
	private View divider;

	private View footerView2;
	private View headerView2;
	private EmptyStateView adapter2;
	private View actionBar;
	private TextView emptyText;
	private ViewGroup filterContainer;// 标签容器
	private LinearLayout bottomBar2;
	private TextView countText2;

	// 屏幕高度的 55%
	private int listHeight = 0;

	private SuggestionAdapter suggestionAdapter;
	private VideoListAdapter adapter;
	private HistoryAdapter folderAdapter;
	private SearchHistoryManager searchHistory;
	private Activity activity;

	// 当前筛选关键词
	private String currentKeyword = "";
	private int currentPage = 0;

	// 筛选定义列表
	private List<FilterOption> filterOptions = new ArrayList<>();
	
	// ===== 筛选定义 =====

	static class FilterOption {
		final String key;          // 显示标签
		final String value;   // 字段标识

		final String[][] rows;
		FilterOption(String key, String value,  String[][] rows) {
			this.key = key;
			this.value = value;
			this.rows=rows;
		}
	}
 
	private Map<String, List<TextView>> filterViews = new HashMap<>();



	@SuppressLint("ClickableViewAccessibility")
	private void bindView(View v) {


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

		// This view is optional in the layout, so the click handler is attached only when it
		// exists.
		if(mContainer!=null){
			mContainer.setOnClickListener(x -> onContainerClick(x));
		}

		RecyclerView hRecycler = v.findViewById(R.id.vo);
		hRecycler.setLayoutManager(new LinearLayoutManager(activity));
		folderAdapter = new HistoryAdapter(
			searchHistory.getHistory(),
			h -> applyHistoryItem(h),
			h -> removeHistoryItem(h),
			() -> refreshHistory());
		hRecycler.setAdapter(folderAdapter);

		View btnClear = v.findViewById(R.id.zq);
		if (btnClear != null) {
			btnClear.setOnClickListener(x -> initView(x));
		}


		populateFilters();

		// 初始化建议列表
		suggestionList.setLayoutManager(new LinearLayoutManager(activity));
		suggestionAdapter = new SuggestionAdapter(s -> applySuggestion(s));
		suggestionList.setAdapter(suggestionAdapter);

		// Runs on the first layout pass only, because it removes itself. It sets listHeight to 55%
		// of the screen height in pixels, for example 2000 px gives 1100.
		divider.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener can fire after divider has been set to null, so it returns
					// without touching it.
					if (divider == null) return;
					int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
					listHeight = (int) (screenHeight * 0.55f); // 55% 高度
					divider.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});

	}



	private void onContainerClick(View x) {
		hidePanel();
		hideKeyboard();
		searchInput.clearFocus();
	}

	private void applyHistoryItem(SearchHistoryManager.HistoryItem history) {
		searchInput.setText(history.keyword);
		// Puts the caret after the last character of the filled-in keyword.
		searchInput.setSelection(history.keyword.length());
		hidePanel();
		onKeywordChanged(history.keyword);
		searchHistory.add(history.keyword);
		hideKeyboard();
		// The scroll is posted 350 ms later on the main looper instead of running inline. It reads
		// the adapter's contents at that moment.
		mainHandler.postDelayed(() -> scrollToFirstMedia(),350);
	}
	private void scrollToFirstMedia() {
		// Does nothing when there is no adapter or the list is empty.
		if (adapter == null || adapter.getItemCount() <= 0) return;
		int targetPosition = 0;
		// 如果是分组模式，找到第一个媒体位置
		if (adapter.isGrouped()) {
			// In grouped mode, header rows come before media, so this skips to the first
			// POMediaVO. If none is found, it scrolls to 0.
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
	private void removeHistoryItem(SearchHistoryManager.HistoryItem item) {
		searchHistory.remove2(item.keyword);
		// Reloads the list after the removal, then updates the visibility of the header and
		// footer.
		folderAdapter.setResults(searchHistory.getHistory());
		resetSearchBox();
	}
	private void refreshHistory() {
		folderAdapter.toggleExpanded();
	}

	// 清空搜索历史，可撤销
	private void initView(View activeAdapter) {

		// The items are copied into a new list before clear(), so the undo action still has them
		// to re-add.
		List<SearchHistoryManager.HistoryItem> backup = new ArrayList<>(searchHistory.getHistory());
		searchHistory.clear();
		folderAdapter.setResults(searchHistory.getHistory());
		resetSearchBox();
		if (getView() != null) {
			Snackbar.make(getView(), "已清空搜索历史", Snackbar.LENGTH_LONG)
				.setAction("撤销", x -> undoClearHistory(backup, x))
				.show();
		}



	}
	private void undoClearHistory(List<SearchHistoryManager.HistoryItem> backup, View v) {
		// Undo re-adds each keyword through add() in the order it was backed up.
		for (SearchHistoryManager.HistoryItem item : backup) {
			searchHistory.add(item.keyword);
		}
		folderAdapter.setResults(searchHistory.getHistory());
		resetSearchBox();
	}




	//suggestion
	private void applySuggestion(String s) {
		searchInput.setText(s);
		searchInput.setSelection(s.length());
		onKeywordChanged(s);
		searchHistory.add(s);
		hidePanel();
		hideKeyboard();
	}



	// ===== 面板切换 =====
	private void resetSearchBox() {
		// Does nothing until bindView has found the views. The header and footer are hidden
		// whenever the history is empty.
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



	private void resetFilters() {
		if (emptyText != null) {
			// The empty hint shows only when there is no history, no current keyword and the
			// search box is blank after trimming.
			boolean hasHistory = searchHistory != null && !searchHistory.getHistory().isEmpty();
			boolean hasFilters = !TextUtils.isEmpty(currentKeyword) ||
				(searchInput != null && !TextUtils.isEmpty(searchInput.getText().toString().trim()));
			emptyText.setVisibility(hasHistory || hasFilters ? View.GONE : View.VISIBLE);
		}
	}


	private void populateFilters() {
		// Returns before clearing, so if there is no container the previous options and views stay
		// as they were.
		if (filterContainer == null) return;

		// Clears all three collections first, so calling this again rebuilds the groups instead of
		// adding duplicates.
		filterContainer.removeAllViews();
		filterOptions.clear();
		filterViews.clear();

	
		
		// Each row is {label, value}. The first row, "全部", always has a null value.
		filterOptions.add(new FilterOption("时长","duration",new String[][]{{"全部", null}, {"<5分钟", "lt5"}, {"5-30分钟", "5to30"}, {">30分钟", "gt30"}}));
		filterOptions.add(new FilterOption("大小","size",new String[][]{{"全部", null}, {"<100MB", "lt100"}, {"100MB-1GB", "100to1g"}, {">1GB", "gt1g"}}));
		filterOptions.add(new FilterOption("清晰度","resolution",new String[][]{{"全部", null}, {"720P", "720"}, {"1080P", "1080"}, {"4K", "2160"}}));
		filterOptions.add(new FilterOption("时间","time",new String[][]{{"全部", null}, {"今天", "today"}, {"最近7天", "7days"}, {"最近30天", "30days"}}));

		// 添加分组标签
		for (FilterOption option : filterOptions) {
			addFilterGroup(option);
		}

	
	}


	static class FilterCriteria {
		String keyword = "";
		Long minSize = null;
		Long maxSize = null;
		String resolution = null; // "720", "1080", "2160"
		String sortOrder = null;
		Long minDuration = null;
		Long maxDuration = null;
		List<String> keywords = new ArrayList<>();
		List<String> excludeKeywords = new ArrayList<>();
		List<String> matchedNames = new ArrayList<>();
		String mimeType = null;
		String artist = null;

		/**
		 * Instances can only be created from inside VideoSearchFragment.
		 */
		private FilterCriteria() {}
	}



	

}
