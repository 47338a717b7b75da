/*
 * Binds a VideoDirActivity's RecyclerView and toolbar view from a source view into its fields, and
 * clears them again in unbind. The constructor must run first, and unbind works only once, because
 * the first call nulls target.
 */
package com.android.video.local;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daltero.dratelor.R;
import butterknife.Unbinder;
import butterknife.internal.Utils;

public class VideoDirActivity_ViewBinding implements Unbinder {
  private VideoDirActivity target;

  @UiThread
  public VideoDirActivity_ViewBinding(VideoDirActivity target, View source) {
    this.target = target;

    target.rv = Utils.findRequiredViewAsType(source, R.id.rv, "field 'rv'", RecyclerView.class);
    // 绑定Toolbar栏目
    target.mToolbarBar = Utils.findRequiredView(source, R.id.toolbar_bar, "field 'mToolbarBar'");
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoDirActivity target = this.target;
    // Target is nulled just below, so a second unbind stops here instead of nulling fields on an
    // already released activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rv = null;
    // 解绑Toolbar栏目
    target.mToolbarBar = null;
  }
}
