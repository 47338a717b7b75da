/*
 * Binds ExportActivity's bottle-loading animation, progress text and retry button to the views in
 * the given root. findRequiredViewAsType fails at once if any of the three ids is missing or has
 * an unexpected type. unbind clears all three fields and rejects a second call.
 */
package com.daltero.dratelor.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gastudio.gabottleloading.library.GABottleLoadingView;
import com.daltero.dratelor.R;

public class ExportActivity_ViewBinding implements Unbinder {
  private ExportActivity activity;

  @UiThread
  public ExportActivity_ViewBinding(ExportActivity activity, View source) {
    this.activity = activity;

    activity.gaBottleLoadingView = Utils.findRequiredViewAsType(source, R.id.ga_bottle_loading_view, "field 'gaBottleLoadingView'", GABottleLoadingView.class);
    activity.tvProgress = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'tvProgress'", TextView.class);
    activity.btnRetry = Utils.findRequiredViewAsType(source, R.id.btn_retry_export, "field 'btnRetry'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ExportActivity target = activity;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the reference first is what lets the check above detect a repeated unbind.
    activity = null;

    target.gaBottleLoadingView = null;
    target.tvProgress = null;
    target.btnRetry = null;
  }
}
