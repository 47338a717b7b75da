/*
 * Binds AudioPickerActivity's title bar and list fields to the views in the given root, failing if
 * either view is missing or of the wrong type. unbind sets both fields to null and may be called
 * only once.
 */
package com.daltero.dratelor.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.hjq.bar.TitleBar;
import com.daltero.dratelor.R;

public class AudioPickerActivity_ViewBinding implements Unbinder {
  private AudioPickerActivity activity;

  @UiThread
  public AudioPickerActivity_ViewBinding(AudioPickerActivity activity, View source) {
    this.activity = activity;

    activity.titleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'titleBar'", TitleBar.class);
    activity.rv = Utils.findRequiredViewAsType(source, R.id.rv, "field 'rv'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AudioPickerActivity target = activity;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the reference before clearing the fields makes a second unbind throw rather than run
    // again.
    activity = null;

    target.titleBar = null;
    target.rv = null;
  }
}
