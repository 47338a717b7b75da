/*
 * Binds the fragment's list, swipe-refresh container, search box, sort, view-mode and more-actions
 * icons, status text and toolbar from a source view into its fields. unbind nulls all of them
 * again. The constructor must run before unbind, and only one unbind is allowed.
 */
package com.android.video.local;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltero.dratelor.R;
import butterknife.Unbinder;
import butterknife.internal.Utils;

public class VideoDirFragment_ViewBinding implements Unbinder {
  private VideoDirFragment target;

  @UiThread
  public VideoDirFragment_ViewBinding(VideoDirFragment target, View source) {
    this.target = target;

    // Each lookup searches the source view for the layout id; the quoted text names the field in
    // the error raised when the view is missing or has the wrong type.
    target.rv = Utils.findRequiredViewAsType(source, R.id.rv, "field 'rv'", RecyclerView.class);
    target.mSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mSwipeRefresh'", SwipeRefreshLayout.class);
    target.mEtSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'mEtSearch'", EditText.class);
    target.mIvSort = Utils.findRequiredViewAsType(source, R.id.iv_sort, "field 'mIvSort'", ImageView.class);
    target.mIvViewMode = Utils.findRequiredViewAsType(source, R.id.iv_view_mode, "field 'mIvViewMode'", ImageView.class);
    target.mIvMoreActions = Utils.findRequiredViewAsType(source, R.id.iv_more_actions, "field 'mIvMoreActions'", ImageView.class);
    target.mTvStatus = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'mTvStatus'", TextView.class);
    // 绑定Toolbar栏目
    target.mToolbarBar = Utils.findRequiredView(source, R.id.toolbar_bar, "field 'mToolbarBar'");
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoDirFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes any later unbind fail at the check above.
    this.target = null;

    // Nulling every field drops the fragment's references to these views once they are unbound.
    target.rv = null;
    target.mSwipeRefresh = null;
    target.mEtSearch = null;
    target.mIvSort = null;
    target.mIvViewMode = null;
    target.mIvMoreActions = null;
    target.mTvStatus = null;
    // 解绑Toolbar栏目
    target.mToolbarBar = null;
  }
}
