/*
 * Wires SucExportActivity's views and clicks for Butter Knife. The constructor looks up each view
 * under the given root, writes the typed views into the activity's fields, and sends the clicks of
 * five views to the activity's single onViewClicked(View), which has to branch on the view id.
 * References to the clickable views stay in this object so unbind() can detach their listeners.
 * unbind() can succeed only once, and it sets the activity's bound fields back to null.
 */
package com.daltero.dratelor.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.hjq.bar.TitleBar;
import com.daltero.dratelor.R;

public class SucExportActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind(). A null here is how a second unbind() call is detected.
   */
  private SucExportActivity activity;

  private View ivVideoView;

  private View btnVideoListView;

  private View btnShareView;

  private View btnEditView;

  private View btnVideoDeleteView;

  /**
   * Each findRequired* call throws, with the quoted description, when its id is missing from the
   * layout. The layout must therefore define every id used here.
   */
  @UiThread
  public SucExportActivity_ViewBinding(SucExportActivity activity, View view) {
    this.activity = activity;

    activity.titleBar = Utils.findRequiredViewAsType(view, R.id.title_bar, "field 'titleBar'", TitleBar.class);
    View view1;
    view1 = Utils.findRequiredView(view, R.id.iv_video, "field 'ivVideo' and method 'onViewClicked'");
    activity.ivVideo = Utils.castView(view1, R.id.iv_video, "field 'ivVideo'", ImageView.class);
    ivVideoView = view1;
    // Butter Knife's debouncing listener passes the clicked view itself to the shared handler, so
    // the handler can switch on its id.
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        activity.onViewClicked(view);
      }
    });
    activity.tvVideoInfo1 = Utils.findRequiredViewAsType(view, R.id.tv_video_info_1, "field 'tvVideoInfo1'", TextView.class);
    activity.tvVideoInfo2 = Utils.findRequiredViewAsType(view, R.id.tv_video_info_2, "field 'tvVideoInfo2'", TextView.class);
    activity.iconShare = Utils.findRequiredViewAsType(view, R.id.icon_share, "field 'iconShare'", ImageView.class);
    View view2;
    view2 = Utils.findRequiredView(view, R.id.btn_video_list, "field 'btnVideoList' and method 'onViewClicked'");
    activity.btnVideoList = Utils.castView(view2, R.id.btn_video_list, "field 'btnVideoList'", RelativeLayout.class);
    btnVideoListView = view2;
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        activity.onViewClicked(view);
      }
    });
    activity.iconEdit = Utils.findRequiredViewAsType(view, R.id.icon_edit, "field 'iconEdit'", ImageView.class);
    View view3;
    // The view with id btn_share goes into the activity's btnEdit field and is also kept in
    // btnShareView for unbinding.
    view3 = Utils.findRequiredView(view, R.id.btn_share, "field 'btnEdit' and method 'onViewClicked'");
    activity.btnEdit = Utils.castView(view3, R.id.btn_share, "field 'btnEdit'", RelativeLayout.class);
    btnShareView = view3;
    view3.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        activity.onViewClicked(view);
      }
    });
    View view4;
    // btn_edit and btn_video_delete have no activity field. The references kept here are the only
    // way unbind() can clear their listeners.
    view4 = Utils.findRequiredView(view, R.id.btn_edit, "method 'onViewClicked'");
    btnEditView = view4;
    view4.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        activity.onViewClicked(view);
      }
    });
    View view5;
    view5 = Utils.findRequiredView(view, R.id.btn_video_delete, "method 'onViewClicked'");
    btnVideoDeleteView = view5;
    view5.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        activity.onViewClicked(view);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SucExportActivity activity = this.activity;
    // Stops a second unbind(), which would otherwise call setOnClickListener on view fields that
    // are already null.
    if (activity == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.activity = null;

    activity.titleBar = null;
    activity.ivVideo = null;
    activity.tvVideoInfo1 = null;
    activity.tvVideoInfo2 = null;
    activity.iconShare = null;
    activity.btnVideoList = null;
    activity.iconEdit = null;
    activity.btnEdit = null;

    // Removing the listeners ends each view's hold on the activity through its anonymous listener,
    // so later clicks no longer reach it.
    ivVideoView.setOnClickListener(null);
    ivVideoView = null;
    btnVideoListView.setOnClickListener(null);
    btnVideoListView = null;
    btnShareView.setOnClickListener(null);
    btnShareView = null;
    btnEditView.setOnClickListener(null);
    btnEditView = null;
    btnVideoDeleteView.setOnClickListener(null);
    btnVideoDeleteView = null;
  }
}
