/*
 * Binds VIPZiLiaoActivity's WebView, its two copy buttons and its bottom bar to the activity's
 * fields, and sends both buttons' clicks to onViewClicked(View). The two button views are also
 * kept here so unbind() can remove their listeners. unbind() sets the activity's four bound fields
 * to null and succeeds only once; a second call throws.
 */
package com.daltero.dratelor.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltero.dratelor.R;

public class VIPZiLiaoActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind(). A null value means the bindings are already cleared.
   */
  private VIPZiLiaoActivity activity;

  private View btnCopyWeixinView;

  private View btnCopyVipCodeView;

  @UiThread
  public VIPZiLiaoActivity_ViewBinding(VIPZiLiaoActivity activity, View view) {
    this.activity = activity;

    // If an id is missing, the lookup throws with the quoted field description instead of leaving
    // the field null.
    activity.webView = Utils.findRequiredViewAsType(view, R.id.webView, "field 'webView'", WebView.class);
    View view1;
    view1 = Utils.findRequiredView(view, R.id.btn_copy_weixin, "field 'btnCopyWeixin' and method 'onViewClicked'");
    activity.btnCopyWeixin = Utils.castView(view1, R.id.btn_copy_weixin, "field 'btnCopyWeixin'", Button.class);
    btnCopyWeixinView = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        activity.onViewClicked(view);
      }
    });
    View view2;
    view2 = Utils.findRequiredView(view, R.id.btn_copy_vip_code, "field 'btnCopyVipCode' and method 'onViewClicked'");
    activity.btnCopyVipCode = Utils.castView(view2, R.id.btn_copy_vip_code, "field 'btnCopyVipCode'", Button.class);
    btnCopyVipCodeView = view2;
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        activity.onViewClicked(view);
      }
    });
    // vg_bottom is bound only as a field, so no listener reference is kept for it.
    activity.vgBottom = Utils.findRequiredViewAsType(view, R.id.vg_bottom, "field 'vgBottom'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VIPZiLiaoActivity activity = this.activity;
    if (activity == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.activity = null;

    activity.webView = null;
    activity.btnCopyWeixin = null;
    activity.btnCopyVipCode = null;
    activity.vgBottom = null;

    // Removing the listeners ends each view's hold on the activity through its anonymous listener.
    btnCopyWeixinView.setOnClickListener(null);
    btnCopyWeixinView = null;
    btnCopyVipCodeView.setOnClickListener(null);
    btnCopyVipCodeView = null;
  }
}
