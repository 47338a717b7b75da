/*
 * Hosts the app's four bottom tabs in one activity, with a fragment under each tab. onCreate
 * builds the tab list and wires the bar's listener to showFragment. Any later tab change goes
 * through selectTab, including one requested by an intent's "select_tab" extra. showFragment
 * creates each fragment on first visit and afterwards only hides or shows it, so a tab keeps its
 * state while the activity lives. switchTabDelayed moves to the first tab and then, after a short
 * delay, forwards an inner tab index to the video fragment there.
 */
package com.daltero.dratelor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.video.local.VideoSegTabFragment;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.blankj.utilcode.util.BarUtils;
import com.nil.sdk.ui.aid.BNItem;
import com.patch.oldmanmodel.APPMode;
import com.patch.oldmanmodel.XBaseAppCompatActivity;
import com.daltero.dratelor.fragment.AboutFragment;
import com.daltero.dratelor.fragment.IndexFragment;
import com.daltero.dratelor.fragment.MyVideoFragment;
import com.daltero.dratelor.fragment.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends XBaseAppCompatActivity {

    /**
     * Bound by ButterKnife and assigned again with findViewById in onCreate; both refer to the
     * same view.
     */
    @BindView(R.id.bottom_navigation_bar)BottomNavigationBar bottomNavigationBar;
    @BindView(R.id.frag_container)
    FrameLayout fragContainer;

    /**
     * Parallel to items by index; a slot stays null until its tab is first shown, which is how
     * showFragment tells a first visit from a return.
     */
    Fragment[] fragments;
    /**
     * The fragment now visible, hidden on the next switch; null only before the first tab is
     * shown.
     */
    private Fragment currentFragment;
    List<BNItem> items;

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // -1 marks "no tab requested", so a plain re-launch leaves the current tab as it is.
        int tab = intent.getIntExtra("select_tab", -1);
        if (tab != -1) {
            selectTab(tab);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        hideActionBar();
        if (fragContainer != null) {
            // Top padding equal to the status bar height keeps fragment content from drawing under
            // the status bar.
            fragContainer.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0);
        }
        ThemeManager.applyTheme(this);
        ThemeManager.refreshTheme(this);

        bottomNavigationBar = findViewById(R.id.bottom_navigation_bar);
        // In old-man mode, three of the four tabs take the img_toumin or xvx_icon_transparent
        // drawables in place of the normal tab icons.
        boolean isOldMan = APPMode.isOldManMode();
        items = new ArrayList<>();
        items.add(new BNItem(isOldMan ?  R.drawable.img_toumin:R.drawable.tab_index, "首页", new VideoSegTabFragment()));
        items.add(new BNItem(isOldMan ?  R.drawable.xvx_icon_transparent:R.drawable.tab_edit, "编辑", new IndexFragment()));
        items.add(new BNItem(isOldMan ?  R.drawable.img_toumin:R.drawable.tab_lib, "作品", new MyVideoFragment()));
        items.add(new BNItem(!isOldMan ? R.drawable.tab_about:R.drawable.img_toumin, "我的", new AboutFragment()));

        for (BNItem it : items) {
            bottomNavigationBar.addItem(new BottomNavigationItem(it.id, it.title));
        }
        // Sized from items so that every tab position has a slot, e.g. four items give indexes 0
        // to 3.
        fragments = new Fragment[items.size()];

        bottomNavigationBar.initialise();
        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                // showFragment runs before setTitle, so the title always names the tab whose
                // fragment was just shown.
                showFragment(position);
                setTitle(items.get(position).title);
            }

            @Override
            public void onTabUnselected(int position) {

            }

            @Override
            public void onTabReselected(int position) {

            }
        });
        // Opening on tab 0 creates the first fragment, which notifyVideoTab later looks for in
        // slot 0. A tab asked for by the starting intent (select_tab) is selected after it.
        selectTab(0);
        selectTab(getIntent().getIntExtra("select_tab", 0));
    }

    public void selectTab(int index) {
        bottomNavigationBar.selectTab(index);
    }

    /**
     * Selecting tab 0 first makes sure the video fragment exists in fragments[0]; the inner index
     * is passed 100 ms later, on the main looper.
     */
    public void switchTabDelayed(int index){
        selectTab(0);
        new Handler().postDelayed(() -> {
            notifyVideoTab(index);
        },100);
    }

    private void notifyVideoTab(int index){
        // The instanceof check also returns quietly when slot 0 is still null.
        if(fragments[0] instanceof VideoSegTabFragment) {
            ((VideoSegTabFragment)fragments[0]).selectTab(index);
        }
    }

    private void showFragment(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        // First visit: the fragment from items is added to the container; later visits only show
        // it, so it is never added twice.
        if (fragments[index] == null) {
            fragments[index] = items.get(index).fragment;
            transaction.add(R.id.frag_container, fragments[index]);
        } else {
            transaction.show(fragments[index]);
        }
        currentFragment = fragments[index];
        // commitAllowingStateLoss lets a switch go through even after the activity's state has
        // been saved, where a plain commit would throw.
        transaction.commitAllowingStateLoss();
    }

}
