// Stand-in for the maker's SDK bottom-bar entry (com.nil.sdk.ui.aid.BNItem): icon, title and the page it shows.
package com.nil.sdk.ui.aid;

import android.support.v4.app.Fragment;

public class BNItem {
    public int id;
    public String title;
    public Fragment fragment;

    public BNItem(int id, String title, Fragment fragment) {
        this.id = id;
        this.title = title;
        this.fragment = fragment;
    }
}
