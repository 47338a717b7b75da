/*
 * Hosts a three-page ViewPager of video search, video directory and play history child fragments
 * under a segmented tab bar, and shows it only while the manage-all-files permission is held;
 * otherwise it shows a failure panel with a scan button. initViews builds the tabs once, guarded
 * by tabsCreated. It wires the tab bar and the pager to follow each other, and it asks the
 * selected child to refresh through RefreshableChild. onResume and onHiddenChanged re-apply the
 * theme, re-check the permission and start a scan through ScanManager, while hiding or destroying
 * the view stops the scan. Theme colors reach the tab bar by writing its private color fields
 * through reflection.
 */
package com.android.video.local;

import android.app.ui.PermissionTransferUI;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.blankj.utilcode.util.LogUtils;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.nil.sdk.ui.BaseFragmentV4;
import com.nil.sdk.utils.AppUtils;
import com.nil.sdk.utils.AskPermissionUtil;
import com.daltero.dratelor.R;
import com.daltero.dratelor.fragment.ThemeManager;

import java.util.ArrayList;
import java.util.List;

import app.dratelor.TabPagerAdapter;
import app.dratelor.TabInfo;
import app.dratelor.ScanManager;
import app.dratelor.VideoSearchFragment;
import app.dratelor.VideoHistoryFragment;

/**
 * Implements ThemeManager.ThemeChangeListener so that onThemeChanged can repaint the tab bar; the
 * lifecycle hooks below also call it directly.
 */
public class VideoSegTabFragment extends BaseFragmentV4 implements ThemeManager.ThemeChangeListener {

    /**
     * Panel holding the tab bar and pager, shown only while the permission is held; ButterKnife
     * binds it in onCreateView.
     */
    @BindView(R.id.ll_suc_view)
    LinearLayout mllSucView;
    /**
     * Panel with the scan button, shown when the permission is missing.
     */
    @BindView(R.id.rl_fail_view)
    LinearLayout mrlFailView;
    private ViewPager viewPager;
    private TabPagerAdapter tabAdapter;
    /**
     * Tab titles and child fragments in page order; showDirectory, dispatchDirectory and
     * updateTabBadges rely on indexes 0, 1 and 2. Null until initViews runs with the permission
     * granted, and null again after onDestroyView.
     */
    private List<TabInfo> tabs;
    /**
     * Set once the tabs are built so that later initViews or refreshPermissionView calls do not
     * create fresh child fragments; onDestroyView resets it because the pager goes away with the
     * view.
     */
    private boolean tabsCreated = false;
    private boolean reloadPending = false;

    /**
     * Child fragments that can refresh their data on request.
     */
    public interface RefreshableChild {
        /**
         * Called when a child's tab is reselected, when its page becomes selected, and on every
         * child after the permission is seen again.
         */
        void requestRefresh();
    }

    private static final String logTag = "VideoSegTabFragment";
    Unbinder unbinder;
    View rootView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.smsegtab_file_ui, container, false);
        // Binding must happen before initViews, which reads both bound panels; the Unbinder is
        // kept for onDestroyView.
        unbinder = ButterKnife.bind(this, rootView);
        initViews();
        return rootView;
    }

    private void initViews() {
        // Both panels start hidden so that exactly one is made visible; without the permission the
        // method returns before any tab is built, which leaves tabs and viewPager null.
        mllSucView.setVisibility(View.GONE);
        mrlFailView.setVisibility(View.GONE);
        if (!AppUtils.hasPermission("android.permission.MANAGE_EXTERNAL_STORAGE")) {
            mrlFailView.setVisibility(android.view.View.VISIBLE);
            return;
        }
        mllSucView.setVisibility(android.view.View.VISIBLE);

        // Initialize the child fragments only once.
        if (!tabsCreated) {
            // The child instances are kept in tabs so the adapter, the badge counts and the
            // refresh calls all reach the same objects.
            tabs = new ArrayList<>();
            tabs.add(new TabInfo("视频文件", new VideoSearchFragment()));
            tabs.add(new TabInfo("视频目录", new VideoDirFragment()));
            tabs.add(new TabInfo("播放记录", new VideoHistoryFragment()));
            tabAdapter = new TabPagerAdapter(getChildFragmentManager(), tabs);

            viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
            viewPager.setAdapter(tabAdapter);
            // With the limit equal to the tab count (3), every page stays alive while swiping, so
            // the children can still be reached for counts and refreshes.
            viewPager.setOffscreenPageLimit(tabs.size());
            final SegmentTabLayout tabLayout = (SegmentTabLayout) rootView.findViewById(R.id.seg_tablayout);
            String[] titleArray = new String[tabs.size()];
            for (int i = 0; i < tabs.size(); i++) titleArray[i] = tabs.get(i).tag;
            tabLayout.setTabData(titleArray);
            applyTabLayoutTheme(tabLayout);
            // Tab bar to pager: selecting a tab moves the pager, and reselecting the current tab
            // asks that page to refresh.
            tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
                @Override
                public void onTabSelect(int position) { viewPager.setCurrentItem(position, true); }
                @Override
                public void onTabReselect(int position) { requestChildRefresh(position); }
            });
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) { tabLayout.setCurrentTab(position); viewPager.post(() -> refreshPage(position)); }
                @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
                @Override public void onPageScrollStateChanged(int state) {}
                private void refreshPage(int position) { requestChildRefresh(position); }
            });

            viewPager.setCurrentItem(0);
            tabsCreated = true;
            LogUtils.iTag(logTag, "Fragments created (first time, no leak)");
        } else {
            LogUtils.iTag(logTag, "Fragments already created, skipping rebuild");
        }
    }

    /**
     * Switches to the specified Tab.
     *
     * @param index Tab index (0 = Video Files, 1 = Video Directory, 2 = Play History)
     */
    public void selectTab(int index) {
        // Calls made before the tabs exist, or with an out-of-range index, are ignored.
        if (viewPager != null && tabs != null && index >= 0 && index < tabs.size()) {
            viewPager.setCurrentItem(index, true);
        }
    }

    /**
     * Permissions are ready: Start scanning in the parent Fragment layer.
     */
    private void onPermissionReady() {
        // Does nothing without the permission or while detached; onResume, onHiddenChanged and
        // refreshPermissionView all call it.
        if (!AppUtils.hasPermission("android.permission.MANAGE_EXTERNAL_STORAGE")) return;
        if (getActivity() == null) return;
        ScanManager.startScan(getActivity());
    }

    /**
     * Switch to video directory Tab and enter specified directory.
     */
    public void showDirectory(String path) {
        // Needs the directory tab at index 1; a null or empty path still switches tabs but opens
        // nothing.
        if (viewPager == null || tabs == null || tabs.size() < 2) return;
        viewPager.setCurrentItem(1, true);
        if (path == null || path.isEmpty()) return;

        // Opening the directory is posted to the pager's queue so it runs after the page switch
        // has been requested.
        viewPager.post(() -> dispatchDirectory(path));
    }

    private void dispatchDirectory(String path) {
        // Index 1 is assumed to be the directory tab; a fragment of any other type there is
        // ignored.
        TabInfo dirTab = tabs.get(1);
        Fragment f = dirTab.fragment;
        if (f instanceof VideoDirFragment) {
            ((VideoDirFragment) f).openDirectory(path);
        }
    }

    private void requestChildRefresh(int tabIndex) {
        // Bad indexes and children without RefreshableChild are skipped; an exception from a child
        // is logged and not rethrown.
        if (tabs == null || tabIndex < 0 || tabIndex >= tabs.size()) return;
        try {
            Fragment f = tabs.get(tabIndex).fragment;
            if (f instanceof RefreshableChild) {
                ((RefreshableChild) f).requestRefresh();
            }
        } catch (Exception e) {
            LogUtils.eTag(logTag, "requestChildRefresh error: " + e.getMessage());
        }
    }

    /**
     * Request all subFragment to refresh.
     */
    private void requestAllChildrenRefresh() {
        if (tabs == null) return;
        // Each child has its own try, so one failing refresh does not stop the rest.
        for (TabInfo tab : tabs) {
            try {
                Fragment f = tab.fragment;
                if (f instanceof RefreshableChild) {
                    ((RefreshableChild) f).requestRefresh();
                }
            } catch (Exception e) {
                LogUtils.eTag(logTag, "requestAllChildrenRefresh error: " + e.getMessage());
            }
        }
    }

    /**
     * After the theme is switched, update the theme color of the Tab bar and child Fragment.
     */
    @Override
    public void onThemeChanged() {
        // Returns early when there is no view, no Context or no attachment, because theming needs
        // all three.
        if (getView() == null || !isAdded() || getContext() == null) return;
        com.daltero.dratelor.fragment.ThemeManager.applyThemeToView(getView(), getContext());
        if (rootView != null) {
            SegmentTabLayout tabLayout = (SegmentTabLayout) rootView.findViewById(R.id.seg_tablayout);
            applyTabLayoutTheme(tabLayout);
        }
    }

    /**
     * Apply topic color to SegmentTabLayout.
     */
    private void applyTabLayoutTheme(SegmentTabLayout tabLayout) {
        if (tabLayout == null || getContext() == null) return;
        try {
            com.daltero.dratelor.fragment.ThemeManager.AppTheme theme =
                    com.daltero.dratelor.fragment.ThemeManager.loadTheme(getContext());
            // Dark themes get a dark bar with light grey unselected text, light themes get a white
            // bar with mid grey text; the indicator uses the primary color and the selected text
            // uses the color meant to sit on it.
            int barBg = theme.isDarkTheme() ? 0xFF1E1E1E : Color.WHITE;
            int primaryColor = theme.getPrimaryColor();
            int indicatorColor = primaryColor;
            int selectText = theme.getTextOnPrimaryColor();
            int unselectText = theme.isDarkTheme() ? 0xFFBBBBBB : 0xFF666666;

            // 通过反射直接设置 SegmentTabLayout 的私有字段
            setPrivateInt(tabLayout, "mBarColor", barBg);
            setPrivateInt(tabLayout, "mIndicatorColor", indicatorColor);
            setPrivateInt(tabLayout, "mTextSelectColor", selectText);
            setPrivateInt(tabLayout, "mTextUnselectColor", unselectText);

            // The fields are written around the widget's setters, so invalidate is what forces a
            // redraw in the new colors.
            tabLayout.invalidate();
        } catch (Exception e) {
            // Reached when loading or reading the theme throws; setPrivateInt swallows its own
            // failures, so a missing field alone never lands here.
            LogUtils.eTag(logTag, "applyTabLayoutTheme reflect error: " + e.getMessage());
            // 降级：直接设置背景
            int barBg = com.daltero.dratelor.fragment.ThemeManager.loadTheme(getContext()).isDarkTheme() ? 0xFF1E1E1E : Color.WHITE;
            tabLayout.setBackgroundColor(barBg);
        }
    }

    /**
     * Walks from the object's runtime class up through its superclasses until one declares the
     * field, then sets it as an int. If no class declares the field, the loop ends at null and
     * nothing changes; access or type errors also return silently.
     */
    private void setPrivateInt(Object obj, String fieldName, int value) {
        Class<?> clazz = obj.getClass();
        while (clazz != null) {
            try {
                java.lang.reflect.Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.setInt(obj, value);
                return;
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Update the number of results in each TAB.
     */
    public void updateTabBadges() {
        // Rebuilds all titles from the base tags, then appends a count in parentheses when it is
        // above zero. For example, a search count of 12 gives the base title followed by (12),
        // while 0 leaves the bare title.
        if (tabs == null) return;
        SegmentTabLayout tabLayout = (SegmentTabLayout) rootView.findViewById(R.id.seg_tablayout);
        if (tabLayout == null) return;
        try {
            // Try to get the number from each Fragment.
            String[] titleArray = new String[tabs.size()];
            for (int i = 0; i < tabs.size(); i++) {
                titleArray[i] = tabs.get(i).tag; // Basic names
            }
            // Append the counts to the tab titles
            try {
                // If reading a count throws, titles already filled keep their counts, the rest
                // stay as base names, and the tabs are still reset below.
                Fragment f0 = tabs.get(0).fragment;
                if (f0 instanceof VideoSearchFragment) {
                    int count = ((VideoSearchFragment) f0).getResultCount();
                    titleArray[0] = "视频文件" + (count > 0 ? "(" + count + ")" : "");
                }
                Fragment f1 = tabs.get(1).fragment;
                if (f1 instanceof VideoDirFragment) {
                    int dirCount = ((VideoDirFragment) f1).getDirCount();
                    titleArray[1] = "视频目录" + (dirCount > 0 ? "(" + dirCount + ")" : "");
                }
                Fragment f2 = tabs.get(2).fragment;
                if (f2 instanceof VideoHistoryFragment) {
                    int count = ((VideoHistoryFragment) f2).getItemCount();
                    titleArray[2] = "播放记录" + (count > 0 ? "(" + count + ")" : "");
                }
            } catch (Exception e) { LogUtils.dTag(logTag, "updateTabBadges: data count not yet available"); }

            // Replaces every title on the tab bar at once.
            tabLayout.setTabData(titleArray);
        } catch (Exception e) {
            LogUtils.eTag(logTag, "updateTabBadges error: " + e.getMessage());
        }
    }

    private void refreshPermissionView() {
        // Runs on every resume or unhide. The first time the permission is seen, it builds the
        // tabs through initViews; after that it only restarts the scan and refreshes the tabs.
        if (!AppUtils.hasPermission("android.permission.MANAGE_EXTERNAL_STORAGE")) {
            mllSucView.setVisibility(View.GONE);
            mrlFailView.setVisibility(View.VISIBLE);
        } else {
            mrlFailView.setVisibility(View.GONE);
            mllSucView.setVisibility(View.VISIBLE);

            if (!tabsCreated) {
                // 首次获取权限：走完整初始化流程
                initViews();
            } else {
                // 再次获取权限：仅启动扫描，不重建 Fragment
                onPermissionReady();
                // 延迟刷新子 Fragment 与 badge
                if (viewPager != null) {
                    // Posted to the pager's queue so that the refresh and the badge update run
                    // after this call returns.
                    viewPager.post(() -> refreshTabsAndBadges());
                }
            }
        }
    }

    /**
     * 刷新所有子 Fragment 并更新标签徽标
     */
    private void refreshTabsAndBadges() {
        // Children are asked to refresh before the badge counts are read from them.
        requestAllChildrenRefresh();
        updateTabBadges();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-apply the current theme and re-check the permission.
        onThemeChanged();
        refreshPermissionView();
        // This runs after refreshPermissionView, so when the tabs already exist the scan start is
        // requested twice on one resume.
        onPermissionReady();
        // 确保 SegmentTabLayout 颜色与当前主题一致
        applyTabLayoutTheme((SegmentTabLayout) rootView.findViewById(R.id.seg_tablayout));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Re-apply the theme
            onThemeChanged();
            refreshPermissionView();
            onPermissionReady();
            // 重新应用 SegmentTabLayout 的主题色
            applyTabLayoutTheme((SegmentTabLayout) rootView.findViewById(R.id.seg_tablayout));
        } else {
            // Fragment hidden: stop scanning
            ScanManager.stopScan();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The scan is stopped before unbinding. The tab state is reset so the next onCreateView
        // builds fresh children for the new pager.
        ScanManager.stopScan();
        unbinder.unbind();
        tabsCreated = false;
        reloadPending = false;
        viewPager = null; tabAdapter = null; tabs = null;
    }

    @OnClick({R.id.btn_video_scan})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            // Opens a permission screen with a title, a logo, an explanation and a request
            // message; ${per_list} in the template is left for that screen to fill in.
            case R.id.btn_video_scan:
                // Request "manage all files" permission
                PermissionTransferUI.start(
                        getActivity(),
                        new PermissionTransferUI.PtVO()
                                .setTitle("视频文件扫描")
                                .setImgLogoID(R.drawable.video)
                                .setContent("开启视频文件扫描功能后，可便捷管理设备上的视频文件、视频目录和播放记录。需要您授权管理所有文件的权限。")
                                .setAskMsgTemplate("视频文件扫描功能需要管理所有文件的权限，用于读取设备上的视频文件并加载视频列表，因此需要您授权${per_list}。")
                                .setCancel("返回")
                                .setOk("去开启"),
                        new String[]{"android.permission.MANAGE_EXTERNAL_STORAGE"},
                        new AskPermissionUtil.DefFullCallback() {
                            @Override
                            public void onGranted(List<String> permissions) {
                                // Shows the tabs first, building them on a first grant, and then
                                // posts the scan to the pager's queue.
                                refreshPermissionView();
                                if (getActivity() != null) {
                                    // Scan on the next UI loop
                                    viewPager.post(() -> scanAfterGrant());
                                }
                            }
                            private void scanAfterGrant() {
                                ScanManager.startScan(getActivity());
                            }
                        });
                break;
            default:
                break;
        }
    }
}
