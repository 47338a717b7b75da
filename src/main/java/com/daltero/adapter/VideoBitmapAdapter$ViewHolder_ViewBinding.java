/*
 * Butter Knife view binding for the adapter's row holder: the constructor finds the image view in
 * the inflated row and stores it on the holder, and unbind clears it again.
 */
package com.daltero.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltero.dratelor.R;

public class VideoBitmapAdapter$ViewHolder_ViewBinding implements Unbinder {
  private VideoBitmapAdapter.ViewHolder target;

  @UiThread
  public VideoBitmapAdapter$ViewHolder_ViewBinding(VideoBitmapAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.ivVideoPic = Utils.findRequiredViewAsType(source, R.id.iv_video_pic, "field 'ivVideoPic'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoBitmapAdapter.ViewHolder target = this.target;
    // A second unbind call fails here, because the first one already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivVideoPic = null;
  }
}
