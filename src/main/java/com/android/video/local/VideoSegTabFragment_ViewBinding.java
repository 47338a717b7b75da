/*
 * Binds VideoSegTabFragment's two panels and its scan button from the inflated layout, and routes
 * button clicks through a debouncing listener to onViewClicked; unbind undoes this once and throws
 * if it is called again.
 */
package com.android.video.local;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltero.dratelor.R;

public class VideoSegTabFragment_ViewBinding implements Unbinder {
  private VideoSegTabFragment target;

  /**
   * Kept so unbind can remove its click listener.
   */
  private View scanButton;

  @UiThread
  public VideoSegTabFragment_ViewBinding(final VideoSegTabFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with the quoted description when the id is missing or the view
    // has another type.
    target.mllSucView = Utils.findRequiredViewAsType(source, R.id.ll_suc_view, "field 'mllSucView'", LinearLayout.class);
    target.mrlFailView = Utils.findRequiredViewAsType(source, R.id.rl_fail_view, "field 'mrlFailView'", LinearLayout.class);
    scanButton = Utils.findRequiredView(source, R.id.btn_video_scan, "method 'onViewClicked'");
    scanButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoSegTabFragment target = this.target;
    // A second unbind call fails here because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mllSucView = null;
    target.mrlFailView = null;

    scanButton.setOnClickListener(null);
    scanButton = null;
  }
}
