package app.dratelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.video.VideoPlayActivity;
import com.android.video.local.PODbHelper;
import com.android.video.local.POMediaVO;
import com.android.video.local.SmService;
import com.android.video.local.VideoSegTabFragment;
import com.cazaea.sweetalert.SweetAlertDialog;
import com.krossovochkin.bottomsheetmenu.BottomSheetMenu;
import com.nil.sdk.ui.BaseFragmentV4;
import com.nil.sdk.ui.BaseUtils;
import com.thirdcodes.andbase.AbTaskListener;
import com.daltero.dratelor.fragment.ThemeManager;
import com.xvx.sdk.payment.utils.PayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists videos found by search and handles play, delete, share, and the multi-select edit mode.
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale", "CutPasteId"})
public class VideoSearchFragment extends BaseFragmentV4 implements SmService.ScanListener, VideoSegTabFragment.RefreshableChild, BottomSheetMenu.BottomSheetMenuListener, ThemeManager.ThemeAware, PlaylistTouchCallback.SwipeListener, VideoListAdapter.MediaClickListener {
    private static final String TAG = VideoSearchFragment.class.getSimpleName();
    private View containerView;

    private EmptyView adapter2;
    private View contentView;
    private RecyclerView recyclerView;
    private TextView emptyHint;
    private TextView countLabel;
    private ImageView scrollToTopButton;
    private ImageView filterIcon;
    private SwipeRefreshLayout swipeRefresh;
    Toast toast;
    private VideoListAdapter adapter;
    private TextView countText;
    private NestedScrollView scrollView;
    private TextView durationText;
    private View emptyView;
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private boolean editMode = false;
    private TextView accentText;
    private TextView deleteText;
    private TextView cancelText;
    private View footerView;
    private View divider;
    private Activity activity;

    private int fabBaseMargin = -1;


    private ItemActionHelper fileOpener;
    private MediaSortController actionHelper;
    private View batchCancelView;


    
    private int selectedIndex = -1;


    private List<POMediaVO> mediaList = new ArrayList<>();

    
    private String currentKeyword = "";

    
    // Built only inside this fragment through its private constructor; null bounds mean no limit
    // of that kind.
    static class FilterCriteria {
        String keyword = "";
        Long minSize = null;
        Long maxSize = null;
        String resolution = null;
        String sortOrder = null;
        Long minDuration = null;
        Long maxDuration = null;
        java.util.List<String> keywords = new java.util.ArrayList<>();
        java.util.List<String> excludeKeywords = new java.util.ArrayList<>();
        java.util.List<String> matchedNames = new java.util.ArrayList<>();
        String mimeType = null;
        String artist = null;

        private FilterCriteria() {}
    }

    // Pairs a key and value with a table of rows.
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


    @Override
    public void onDestroy() {
        // unbindService throws when the service is not bound, so the failure is ignored to let the
        // rest of the teardown run.
        try {
            activity.unbindService(serviceConnection);
        } catch (Exception e) {
        }

        ScanManager.stopScan();
        actionHelper.cancel();
        if (adapter != null) adapter.setLoadThumbs(false);
        if (adapter2 != null) adapter2.unbindAdapter();
        // A null or empty keyword is stored as an empty string, so no earlier keyword survives.
        if (currentKeyword != null && !currentKeyword.isEmpty()) {
            VideoConfig.put2("last_search_keyword", currentKeyword);
        } else {
            VideoConfig.put2("last_search_keyword", "");
        }
        hidePanel();
        divider = null;
        scrollView = null;
        // The executor is shut down last, after scans and thumbnail loading are stopped.
        executor.shutdown();
        super.onDestroy();
    }


    
    @Override
    public void onMediaClick(POMediaVO media, int position) {
        java.io.File f = new java.io.File(media.path);
        // A file missing on disk is offered for deletion instead of being played.
        if (!f.exists()) {
            confirmDelete(media, position);
            return;
        }
        adapter.setSelectedPosition(position);
        List<POMediaVO> videoList = adapter.getMedias();
        // A playlist is built only for more than one item; the position indexes the adapter list,
        // so it matches the order of paths and titles.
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
        // Redraws the swiped row at once, so it returns to place whether the dialog is confirmed
        // or cancelled.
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
        // Restores the swiped row before any early return or dialog.
        adapter.notifyItemChanged(position);
        File f = new File(videoItem.path);
        if (!f.exists()) {
            BaseUtils.popMyToast(activity, "文件不存在,无法分享");
            return;
        }
        // The VIP prompt shows only when the pay switch is on; with it off every user shares
        // directly.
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
        editMode = true;
        adapter.setSelectionMode(true);


        // The long-pressed item is selected at once, so edit mode opens with a count of one.
        adapter.toggleSelection(media._id);

        emptyView.setVisibility(View.VISIBLE);

        // Runs after the bar is made visible and selection mode is set.
        animateFabForBar(true);
        updateSelectionUi();
    }

    private void exitEditMode() {
        editMode = false;
        adapter.setSelectionMode(false);
        emptyView.setVisibility(View.GONE);

        animateFabForBar(false);
    }

    // Moves the button above the selection bar and the visible hint, sliding it from its old place
    private void animateFabForBar(boolean show) {
        if (scrollToTopButton == null) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) scrollToTopButton.getLayoutParams();
        // The baseline margin is read only on the first call (-1 means unread), so later calls
        // never stack offsets on top of earlier ones.
        if (fabBaseMargin < 0) fabBaseMargin = lp.bottomMargin;
        // Target is baseline plus 48dp while the bar shows, plus the hint height when visible;
        // e.g. a 16px baseline with the bar shown on a 2x screen and no hint gives 16 + 96 =
        // 112px.
        int target = 0;
        if (show) target += dpToPx(48);
        if (emptyHint != null && emptyHint.getVisibility() == View.VISIBLE) target += emptyHint.getHeight();
        target += fabBaseMargin;
        float delta = target - lp.bottomMargin;
        lp.bottomMargin = target;
        scrollToTopButton.setLayoutParams(lp);
        scrollToTopButton.setTranslationY(-delta);
        scrollToTopButton.animate().translationY(0).setDuration(200).start();
    }

    private void updateSelectionUi() {
        // Returns early while the selection views are not bound.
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

        // Delete and the accent action stay disabled while nothing is selected.
        deleteText.setEnabled(hasSelection);
        accentText.setEnabled(hasSelection);
        deleteText.setTextColor(hasSelection ? 0xFF666666 : 0xFFBBBBBB);
        accentText.setTextColor(hasSelection ? ThemeManager.getAccentOnLightColor2(getContext()) : 0xFFBBBBBB);
    }


    private void showMoveDialog() {
        // The selection is captured before the move, so the removal callback acts on exactly the
        // items that were moved.
        List<POMediaVO> selected = adapter.getSelectedMedias();
        fileOpener.moveItems(selected, activity, adapter,
                () -> removeItems(selected),
                () -> onRefreshRequested());
    }

    private void removeItems(List<POMediaVO> items) {
        // Edit mode ends before the items leave the backing list.
        exitEditMode();
        for (POMediaVO m : items) mediaList.remove(m);
        refreshParentTab();
    }

    private void onRefreshRequested() {
        dismissProgress();
    }

    private void showDeleteDialog() {
        List<POMediaVO> selected = adapter.getSelectedMedias();
        fileOpener.deleteItems(selected, activity,
                () -> onDeleteFinished());
    }

    private void onDeleteFinished() {
        exitEditMode();
    }



    private void deleteMedia2(POMediaVO media) {
        BaseUtils.doAbTask(new AbTaskListener() {
            boolean deleted = false;

            @Override
            public void get() {
                File file = new File(media.path);
                deleted = MediaUtils.deleteWithThumb(file, media.thumb_path, activity);
                // A file that is already gone only needs its database record removed
                if (deleted || !new File(media.path).exists()) {
                    new PODbHelper<>().delete2(media);
                    deleted = true;
                }
            }

            @Override
            public void update() {
                if (deleted) {
                    // A negative position means the item is not in the adapter, so only the
                    // backing list is updated.
                    int pos = adapter.findPosition(media._id);
                    if (pos >= 0) adapter.removeMedia(pos);

                    mediaList.remove(media);
                    refreshParentTab();

                    // The search only reruns while a keyword or filter is active, so the visible
                    // results match the list after the removal.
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



}
