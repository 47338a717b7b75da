/*
 * Binds MainActivity's two view fields to the views with matching ids in the given root. The
 * binding throws if a view is missing or has the wrong type, and clears those fields again on
 * unbind.
 */
package com.daltero.dratelor;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity activity;

  @UiThread
  public MainActivity_ViewBinding(MainActivity activity, View source) {
    this.activity = activity;

    activity.fragContainer = Utils.findRequiredViewAsType(source, R.id.frag_container, "field 'fragContainer'", FrameLayout.class);
    activity.bottomNavigationBar = Utils.findRequiredViewAsType(source, R.id.bottom_navigation_bar, "field 'bottomNavigationBar'", BottomNavigationBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = activity;
    // A second unbind is an error; nulling activity first makes that check work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    activity = null;

    target.fragContainer = null;
    target.bottomNavigationBar = null;
  }
}
