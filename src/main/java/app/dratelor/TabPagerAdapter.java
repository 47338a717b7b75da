/*
 * Pager adapter that serves page fragments and titles from a list of TabInfo entries, indexed by
 * page position.
 */
package app.dratelor;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    private List<TabInfo> tabs;

    public TabPagerAdapter(FragmentManager fm
            , List<TabInfo> list) {
        super(fm);
        // A null list leaves tabs null, so getCount reports zero pages.
        if (list != null) {
            this.tabs = list;
        }
    }


    @Override
	public int getCount() {
        return this.tabs != null ? this.tabs.size() : 0;
    }

    @Override
	public CharSequence getPageTitle(int position) {
        // The title is the entry's tag, and the position must be below the list size.
        return this.tabs.get(position).tag;
    }

    @Override
	public Fragment getItem(int position) {
        return this.tabs.get(position).fragment;
    }

}
