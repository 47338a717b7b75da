/*
 * Connects an AboutFragment to the views of its inflated layout. The constructor looks up each
 * view by resource id inside the given source view and stores it in a field of the fragment. For
 * sixteen clickable views it also installs a debounced click listener that forwards to the
 * fragment's onViewClicked, and it keeps those views in this object's own fields so unbind can
 * detach the listeners later. Binding must happen once the layout exists, and unbind may run at
 * most once after it; after that the fragment's view fields are null.
 */
package com.daltero.dratelor.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltero.dratelor.R;

public class AboutFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound; unbind sets it to null, which is how a repeated unbind call is
   * detected.
   */
  private AboutFragment target;

  /**
   * Each private View field below holds a view that got a click listener, kept only so unbind can
   * remove that listener; all but headerAreaView are also stored in a fragment field.
   */
  private View cardStorageView;

  private View itemVipView;

  private View itemGuiderView;

  private View itemCareView;

  private View itemClearCacheView;

  private View itemThemeSettingView;

  private View itemKfQqView;

  private View itemFeedBackView;

  private View itemCodeView;

  private View itemUpdateView;

  private View itemPrivacyPolicyView;

  private View itemAgreementView;

  private View itemPersonalInfoView;

  private View itemThirdInfoView;

  private View itemLogoffView;

  private View headerAreaView;

  @UiThread
  public AboutFragment_ViewBinding(final AboutFragment target, View source) {
    this.target = target;

    // Reused as a scratch variable for each view that also receives a click listener, so the same
    // view can go to both the fragment and the private field.
    View view;
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.iv_avatar, "field 'ivAvatar'", ImageView.class);
    target.ivAvatarBorder = Utils.findRequiredViewAsType(source, R.id.iv_avatar_border, "field 'ivAvatarBorder'", ImageView.class);
    target.tvUserName = Utils.findRequiredViewAsType(source, R.id.tv_user_name, "field 'tvUserName'", TextView.class);
    target.tvVipBadge = Utils.findRequiredViewAsType(source, R.id.tv_vip_badge, "field 'tvVipBadge'", TextView.class);
    target.tvUserDesc = Utils.findRequiredViewAsType(source, R.id.tv_user_desc, "field 'tvUserDesc'", TextView.class);
    target.statsRow = Utils.findRequiredView(source, R.id.stats_row, "field 'statsRow'");
    target.tvStatEdited = Utils.findRequiredViewAsType(source, R.id.tv_stat_edited, "field 'tvStatEdited'", TextView.class);
    target.tvStatSaved = Utils.findRequiredViewAsType(source, R.id.tv_stat_saved, "field 'tvStatSaved'", TextView.class);
    target.tvStatDays = Utils.findRequiredViewAsType(source, R.id.tv_stat_days, "field 'tvStatDays'", TextView.class);
    // DebouncingOnClickListener ignores further clicks on any debounced view until a re-enable
    // posted to the main thread has run, so a fast double tap reaches onViewClicked once.
    view = Utils.findRequiredView(source, R.id.card_storage, "field 'cardStorage' and method 'onViewClicked'");
    target.cardStorage = view;
    cardStorageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Every listener calls the same onViewClicked with the clicked view, so the view's id is
        // what tells the sixteen click sources apart.
        target.onViewClicked(p0);
      }
    });
    target.tvStorageSummary = Utils.findRequiredViewAsType(source, R.id.tv_storage_summary, "field 'tvStorageSummary'", TextView.class);
    // Views without a listener and without a class argument, such as these storage bars, are
    // stored as plain View with no type check.
    target.viewStorageProgress = Utils.findRequiredView(source, R.id.view_storage_progress, "field 'viewStorageProgress'");
    target.viewStorageCache = Utils.findRequiredView(source, R.id.view_storage_cache, "field 'viewStorageCache'");
    target.viewStorageOther = Utils.findRequiredView(source, R.id.view_storage_other, "field 'viewStorageOther'");
    target.tvStorageVideo = Utils.findRequiredViewAsType(source, R.id.tv_storage_video, "field 'tvStorageVideo'", TextView.class);
    target.tvStorageCache = Utils.findRequiredViewAsType(source, R.id.tv_storage_cache, "field 'tvStorageCache'", TextView.class);
    target.tvStorageOther = Utils.findRequiredViewAsType(source, R.id.tv_storage_other, "field 'tvStorageOther'", TextView.class);
    // The four quick entries are stored on the fragment but get no listener from this binding.
    target.quickWorks = Utils.findRequiredView(source, R.id.quick_works, "field 'quickWorks'");
    target.quickHistory = Utils.findRequiredView(source, R.id.quick_history, "field 'quickHistory'");
    target.quickVip = Utils.findRequiredView(source, R.id.quick_vip, "field 'quickVip'");
    target.quickFeedback = Utils.findRequiredView(source, R.id.quick_feedback, "field 'quickFeedback'");
    target.vipCardWrapper = Utils.findRequiredView(source, R.id.vip_card_wrapper, "field 'vipCardWrapper'");
    target.tvVipCardTitle = Utils.findRequiredViewAsType(source, R.id.tv_vip_card_title, "field 'tvVipCardTitle'", TextView.class);
    target.tvVipCardProgressText = Utils.findRequiredViewAsType(source, R.id.tv_vip_card_progress_text, "field 'tvVipCardProgressText'", TextView.class);
    target.viewVipProgress = Utils.findRequiredView(source, R.id.view_vip_progress, "field 'viewVipProgress'");
    target.tvVipCardCta = Utils.findRequiredViewAsType(source, R.id.tv_vip_card_cta, "field 'tvVipCardCta'", TextView.class);
    target.cardRecentActivity = Utils.findRequiredView(source, R.id.card_recent_activity, "field 'cardRecentActivity'");
    // The typed lookup checks that the activity list really is a LinearLayout before it is
    // assigned.
    target.llActivityList = Utils.findRequiredViewAsType(source, R.id.ll_activity_list, "field 'llActivityList'", LinearLayout.class);
    target.tvActivityEmpty = Utils.findRequiredViewAsType(source, R.id.tv_activity_empty, "field 'tvActivityEmpty'", TextView.class);
    // Bound as a plain View, so no TextView check is made and the fragment field can hold only
    // View-typed access.
    target.tvViewAllActivity = Utils.findRequiredView(source, R.id.tv_view_all_activity, "field 'tvViewAllActivity'");
    // The item rows from here to itemLogoff all follow the same pattern: store on the fragment,
    // remember for unbind, and forward clicks to onViewClicked.
    view = Utils.findRequiredView(source, R.id.item_vip, "field 'itemVip' and method 'onViewClicked'");
    target.itemVip = view;
    itemVipView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.item_guider, "field 'itemGuider' and method 'onViewClicked'");
    target.itemGuider = view;
    itemGuiderView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.item_care, "field 'itemCare' and method 'onViewClicked'");
    target.itemCare = view;
    itemCareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.item_clear_cache, "field 'itemClearCache' and method 'onViewClicked'");
    target.itemClearCache = view;
    itemClearCacheView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.item_theme_setting, "field 'itemThemeSetting' and method 'onViewClicked'");
    target.itemThemeSetting = view;
    itemThemeSettingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.item_kf_qq, "field 'itemKfQQ' and method 'onViewClicked'");
    target.itemKfQQ = view;
    itemKfQqView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.item_feed_back, "field 'itemFeedBack' and method 'onViewClicked'");
    target.itemFeedBack = view;
    itemFeedBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.item_code, "field 'itemCode' and method 'onViewClicked'");
    target.itemCode = view;
    itemCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.item_update, "field 'itemUpdate' and method 'onViewClicked'");
    target.itemUpdate = view;
    itemUpdateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.item_privacy_policy, "field 'itemPrivacyPolicy' and method 'onViewClicked'");
    target.itemPrivacyPolicy = view;
    itemPrivacyPolicyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The ids for this and the next two rows end in _title while the field names do not; whichever
    // view carries that id becomes the clickable row.
    view = Utils.findRequiredView(source, R.id.item_agreement_title, "field 'itemAgreement' and method 'onViewClicked'");
    target.itemAgreement = view;
    itemAgreementView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.item_personal_info_list_title, "field 'itemPersonalInfo' and method 'onViewClicked'");
    target.itemPersonalInfo = view;
    itemPersonalInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.item_third_info_list_title, "field 'itemThirdInfo' and method 'onViewClicked'");
    target.itemThirdInfo = view;
    itemThirdInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.item_logoff, "field 'itemLogoff' and method 'onViewClicked'");
    target.itemLogoff = view;
    itemLogoffView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The three group headings are stored as plain views and are not clickable here.
    target.groupServiceTitle = Utils.findRequiredView(source, R.id.group_service_title, "field 'groupServiceTitle'");
    target.groupSupportTitle = Utils.findRequiredView(source, R.id.group_support_title, "field 'groupSupportTitle'");
    target.groupLegalTitle = Utils.findRequiredView(source, R.id.group_legal_title, "field 'groupLegalTitle'");
    target.tvAppFilings = Utils.findRequiredViewAsType(source, R.id.tv_app_filings, "field 'tvAppFilings'", TextView.class);
    target.tvVersion = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'tvVersion'", TextView.class);
    // The refresh container must be the support library's SwipeRefreshLayout, or the typed lookup
    // fails.
    target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
    // header_area is the only clickable view with no fragment field; only headerAreaView
    // references it, and its clicks still reach onViewClicked with that view.
    view = Utils.findRequiredView(source, R.id.header_area, "method 'onViewClicked'");
    headerAreaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AboutFragment target = this.target;
    // Because target is cleared before any other work, a second call throws IllegalStateException
    // instead of repeating the clearing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every fragment field drops the fragment's references to the view hierarchy, so the
    // views can be collected while the fragment object itself is still alive.
    target.ivAvatar = null;
    target.ivAvatarBorder = null;
    target.tvUserName = null;
    target.tvVipBadge = null;
    target.tvUserDesc = null;
    target.statsRow = null;
    target.tvStatEdited = null;
    target.tvStatSaved = null;
    target.tvStatDays = null;
    target.cardStorage = null;
    target.tvStorageSummary = null;
    target.viewStorageProgress = null;
    target.viewStorageCache = null;
    target.viewStorageOther = null;
    target.tvStorageVideo = null;
    target.tvStorageCache = null;
    target.tvStorageOther = null;
    target.quickWorks = null;
    target.quickHistory = null;
    target.quickVip = null;
    target.quickFeedback = null;
    target.vipCardWrapper = null;
    target.tvVipCardTitle = null;
    target.tvVipCardProgressText = null;
    target.viewVipProgress = null;
    target.tvVipCardCta = null;
    target.cardRecentActivity = null;
    target.llActivityList = null;
    target.tvActivityEmpty = null;
    target.tvViewAllActivity = null;
    target.itemVip = null;
    target.itemGuider = null;
    target.itemCare = null;
    target.itemClearCache = null;
    target.itemThemeSetting = null;
    target.itemKfQQ = null;
    target.itemFeedBack = null;
    target.itemCode = null;
    target.itemUpdate = null;
    target.itemPrivacyPolicy = null;
    target.itemAgreement = null;
    target.itemPersonalInfo = null;
    target.itemThirdInfo = null;
    target.itemLogoff = null;
    target.groupServiceTitle = null;
    target.groupSupportTitle = null;
    target.groupLegalTitle = null;
    target.tvAppFilings = null;
    target.tvVersion = null;
    target.swipeRefresh = null;

    // Each anonymous listener captured target, so removing it breaks the path from the view back
    // to the fragment. These fields are null only after an earlier unbind, and that case is
    // already rejected above.
    cardStorageView.setOnClickListener(null);
    cardStorageView = null;
    itemVipView.setOnClickListener(null);
    itemVipView = null;
    itemGuiderView.setOnClickListener(null);
    itemGuiderView = null;
    itemCareView.setOnClickListener(null);
    itemCareView = null;
    itemClearCacheView.setOnClickListener(null);
    itemClearCacheView = null;
    itemThemeSettingView.setOnClickListener(null);
    itemThemeSettingView = null;
    itemKfQqView.setOnClickListener(null);
    itemKfQqView = null;
    itemFeedBackView.setOnClickListener(null);
    itemFeedBackView = null;
    itemCodeView.setOnClickListener(null);
    itemCodeView = null;
    itemUpdateView.setOnClickListener(null);
    itemUpdateView = null;
    itemPrivacyPolicyView.setOnClickListener(null);
    itemPrivacyPolicyView = null;
    itemAgreementView.setOnClickListener(null);
    itemAgreementView = null;
    itemPersonalInfoView.setOnClickListener(null);
    itemPersonalInfoView = null;
    itemThirdInfoView.setOnClickListener(null);
    itemThirdInfoView = null;
    itemLogoffView.setOnClickListener(null);
    itemLogoffView = null;
    headerAreaView.setOnClickListener(null);
    headerAreaView = null;
  }
}
