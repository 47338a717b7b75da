package app.dratelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.android.video.local.POMediaVO;
import com.android.video.local.SmService;
import com.android.video.local.VideoSegTabFragment;
import com.krossovochkin.bottomsheetmenu.BottomSheetMenu;
import com.nil.sdk.ui.BaseFragmentV4;
import com.nil.sdk.ui.BaseUtils;
import com.daltero.dratelor.fragment.ThemeManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint({"SimpleDateFormat", "DefaultLocale", "CutPasteId"})
public class VideoSearchFragment extends BaseFragmentV4 implements
		VideoListAdapter.MediaClickListener,
		SmService.ScanListener, VideoSegTabFragment.RefreshableChild,
		BottomSheetMenu.BottomSheetMenuListener, ThemeManager.ThemeAware,
		PlaylistTouchCallback.ModeChangeListener {

	private static final String TAG;

	private Activity activity;
	private VideoListAdapter adapter;
	private EmptyStateView adapter2;
	private RecyclerView recyclerView;
	private EditText searchInput;
	private TextView countText, durationText;
	private SmService smService;

	private View containerView, batchCancelView ;
	private ImageView filterIcon;
    private Runnable pendingSearch;
	private View contentView;
	private TextView pathText,accentText , countText2 , countLabel;
	private SwipeRefreshLayout swipeRefresh;
	private View emptyView;
	private ImageView scrollToTopButton;
	private MediaSortController actionHelper;


	// Counts videos reported by scan event 1; it is never a page number, and event 2 checks it to
	// see whether any video arrived during the scan.
	private int currentPage = 0;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private int selectedIndex = -1;
	private List<POMediaVO> mediaList = new ArrayList<>(); // 全量视频列表（缓存）
	private String currentKeyword = ""; // 当前搜索关键词
	private boolean filterChanged = false;
	private volatile boolean cancelled = false;


	///深色浅色模式刷新视图
	@Override public void onThemeChanged() {
		// The theme can change while the fragment is detached; without a view or activity there is
		// nothing to tint.
		if(getView()==null) return ;
		if(!isAdded()||activity==null) return ;
		ThemeManager.applyThemeToView(getView(),activity);
		if (swipeRefresh!=null) {
			swipeRefresh.setColorSchemeColors(ThemeManager.getPrimaryColor((Context) activity));
		}
		if(filterIcon!=null) {
			filterIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getAccentOnLightColor((Context) activity)));
		}
		if(pathText!=null){
			pathText.setTextColor(ThemeManager.getAccentOnLightColor((Context) activity));
		}
		View vv = getView();
		tintImageView(vv,R.id.m_);
		tintImageView(vv,R.id.m2);
		tintImageView(vv,R.id.me);
		if(accentText!=null){
			accentText.setTextColor(ThemeManager.getAccentOnLightColor(getContext()));
		}
		updateIconStyle();
		applySearchBoxStyle();
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
		if(recyclerView!=null){
			// Posted so the drawables are reapplied on a later main-thread pass, after the rebind
			// requested just above.
			recyclerView.post(() -> applyThemeToViews());
		}
	}
	///深色浅色模式刷新视图
	private void applyThemeToViews() {
		if(!isAdded()||getView()==null) return ;
		ThemeManager.AppTheme loadTheme = ThemeManager.loadTheme((Context) activity);
		ThemeManager.applyThemeDrawables((ViewGroup) getView(),loadTheme);
	}

	private void updateIconStyle() {
		if (scrollToTopButton==null || activity==null) return;
		int primary = ThemeManager.getPrimaryColor((Context) activity);
		int onPrimary = ThemeManager.getTextOnPrimaryColor((Context) activity);
		GradientDrawable bg = new GradientDrawable();
		bg.setShape(GradientDrawable.OVAL);
		// ANDing with 0xE0FFFFFF keeps the RGB and clears the low five alpha bits, so an opaque
		// primary such as 0xFF2196F3 becomes 0xE02196F3 and the button is slightly translucent.
		bg.setColor(primary & 0xE0FFFFFF);
		scrollToTopButton.setBackground(bg);
		scrollToTopButton.setImageTintList(ColorStateList.valueOf(onPrimary));
	}

	private void applySearchBoxStyle() {
		if (searchInput==null || activity==null) return;
		Resources resources = activity.getResources();
		final float sd = resources.getDisplayMetrics().density;
		int primary = ThemeManager.getPrimaryColor((Context) activity);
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
		// Rounds the 1.5dp stroke to whole pixels: density 2.0 gives 3.5, cast to 3px; density 3.0
		// gives 5.0, so 5px.
		focused.setStroke((int)(1.5f * sd + 0.5f), primary);
		//状态列表：聚焦和非聚焦切换，空状态用normal
		android.graphics.drawable.StateListDrawable selector = new android.graphics.drawable.StateListDrawable();
		// StateListDrawable uses the first state set that matches, so the focused entry must come
		// before the catch-all empty set added last.
		selector.addState(new int[]{android.R.attr.state_focused},focused);
		selector.addState(new int[]{-android.R.attr.state_focused},normal);
		selector.addState(new int[]{},normal); //默认状态
		searchInput.setBackground(selector);
	}

	private void tintImageView(View rootView,int imageViewId){
		View imageView = rootView.findViewById(imageViewId);
		if(imageView instanceof ImageView){
			((ImageView) imageView).setImageTintList(ColorStateList.valueOf(ThemeManager.getAccentOnLightColor((Context) activity)));
		}
	}

	static class FilterOption {
		final String key;
		final String value;
		final String[][] rows;
		FilterOption(String key,String value,String[][] rows){
			this.key=key;
			this.value=value;
			this.rows=rows;
		}
	}
	static class FilterCriteria {
		String keyword = "";
		Long minSize = null,maxSize = null;
		String resolution = null;
		String sortOrder = null;
		Long minDuration = null,maxDuration = null;
		List<String> keywords = new ArrayList<>();
		List<String> excludeKeywords = new ArrayList<>();
		List<String> matchedNames = new ArrayList<>();
		String mimeType = null;
		String artist = null;

		private FilterCriteria() {}
	}

	@Override
	public void onResume() {
		super.onResume();
		onThemeChanged();
		ScanManager.startMonitoring(activity);
		dismissProgress();
		if(contentView!=null && smService!=null) {
			// The scan progress area is visible only while the scan service runs.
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


	private void appendMedias(List<POMediaVO> medias) {
		// The caller's list is copied, and null becomes an empty list, so later adds during a scan
		// never touch the caller's list.
		mediaList = (medias != null) ? new ArrayList<>(medias) : new ArrayList<>();
		buildIndexAsync();
		refreshParentTab();
		// filterChanged 在此消费，标志交给 reloadMedia
		final boolean forceAdapterRefresh = filterChanged;
		if (forceAdapterRefresh) {
			filterChanged = false;
		}
		Runnable applyFilter = () -> reloadMedia(forceAdapterRefresh);
		// With no keyword and no filter, the full list goes straight to the adapter and the
		// refresh runs after the adapter update; otherwise the keyword is reapplied and the
		// refresh runs at once.
		if (TextUtils.isEmpty(currentKeyword) && !hasActiveFilter()) {
			adapter.updateMedias(mediaList, applyFilter);
		} else {
			onKeywordChanged(currentKeyword);
			applyFilter.run();
		}
		if (ScanManager.needsRescan()) {
			actionHelper.refresh();
		}

		// 列表为空且（扫描服务运行中 或 处于空状态）时隐藏空视图
		boolean isEmptyState = mediaList.isEmpty() && (SmService.isRunning() || isEmptyState());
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
		if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
	}

	private void reloadMedia(boolean forceAdapterRefresh) {
		dismissProgress();
		if(forceAdapterRefresh){
			notifyListChanged();
		}
	}
	private void dismissProgress() {
		actionHelper.updateCountLabel(countText);

	}

	Toast toast;
	/**扫描回调：0 开始，1 发现视频，2 扫描结束*/
	@Override
	public void onScanUpdate(int event, POMediaVO info) {
		// Events other than 0, 1 and 2 are ignored.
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
			// A null result is dropped before posting, so the count and list only grow for real
			// items.
			if (info == null) return;
			// 确保在主线程操作 UI、列表以及调用 adapter.appendMedias()
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (adapter != null) {
						adapter.appendMedias(Collections.singletonList(info));
					}
					mediaList.add(info);
					++currentPage;
					dismissProgress();
					refreshParentTab();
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
					// Videos already reached the adapter one by one, so only the index and sort
					// state need rebuilding; with none found, a full search reloads the list.
					if (currentPage > 0) {
						// 列表已在扫描期间通过 appendMedias 增量加载
						buildIndexAsync();
						actionHelper.refresh();
						// 根据是否有媒体，恢复正常显示或显示空状态
						setLoadingState(false);
						dismissProgress();
						refreshParentTab();
						if (mediaList.isEmpty()) {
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

	@SuppressLint("ShowToast")
	private void showDebugToast(String message) {
		// Toasts are shown only when BaseUtils reports a debug build.
		if (!BaseUtils.getIsDebug(activity)) return;
		try{
			// One Toast is reused, so quick messages replace the current text rather than queueing
			// up.
			if (toast == null) {
				toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}catch(Exception e){
			Log.e(TAG,"Exception",e);
		}
	}
}
