/*
 * Drives a profile and settings screen: it binds views with ButterKnife, fills the settings rows
 * through ItemViewHolder and bindItem, and routes row clicks from onViewClicked through the
 * clickActions map. Storage and cleanable sizes are measured on a single-thread executor and
 * handed back to the UI thread, where they update the storage bar, the clear-cache row and the
 * clean dialog. The cacheSize field carries the last measured cache size from that background scan
 * to the clean dialog. The destroyed flag is set in onDestroyView and cleared in onCreateView, and
 * every delayed or background callback checks it before touching views. registerItemViews has to
 * run before any bindItem or getItemHolder call, because holders are looked up only from
 * itemViews.
 */
package com.daltero.dratelor.fragment;

import android.annotation.SuppressLint;
import android.app.ui.FeedbackUIV2;
import android.app.ui.WebHtmlActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.format.Formatter;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.video.local.MyVideoApp;
import com.blankj.utilcode.util.ClipboardUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.nil.sdk.ui.BaseFragmentV4;
import com.nil.sdk.ui.BaseUtils;
import com.nil.sdk.utils.AppUtils;
import com.nil.sdk.utils.AutoUpdateUtil;
import com.nil.sdk.utils.Gid;
import com.nil.sdk.utils.StringUtils;
import com.nil.vvv.utils.AdSwitchUtils;
import com.patch.oldmanmodel.OldManModeActivity;
import com.daltero.dratelor.MainActivity;
import com.daltero.dratelor.R;
import com.daltero.dratelor.bean.AppConfigVO;
import com.xvx.sdk.payment.UserDestroyActivity;
import com.xvx.sdk.payment.utils.PayUtils;
import com.xvx.sdk.payment.vo.OrderBeanV2;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.dratelor.ActivityLogManager;
import app.dratelor.FunctionUsageTracker;
import app.dratelor.VipManager;

/**
 * Shows user, VIP, storage, statistics, recent-activity and settings sections, and re-colours
 * itself when ThemeManager reports a theme change through onThemeChanged.
 */
public class AboutFragment extends BaseFragmentV4 implements ThemeManager.ThemeAware {

    // QQ 号缓存
    private String qqNumber = "123456789";
    /**
     * Set after the first lookup even if the config read threw, so a failed lookup is not retried
     * and the default number stays in use.
     */
    private boolean qqLoaded = false;

    @BindView(R.id.iv_avatar) ImageView ivAvatar;
    @BindView(R.id.tv_user_desc) TextView tvUserDesc;
    @BindView(R.id.tv_user_name) TextView tvUserName;
    @BindView(R.id.tv_version) TextView tvVersion;
    @BindView(R.id.tv_app_filings) TextView tvAppFilings;
    @BindView(R.id.tv_vip_badge) TextView tvVipBadge;
    @BindView(R.id.tv_storage_summary) TextView tvStorageSummary;
    @BindView(R.id.tv_storage_video) TextView tvStorageVideo;
    @BindView(R.id.tv_storage_cache) TextView tvStorageCache;
    @BindView(R.id.tv_storage_other) TextView tvStorageOther;
    @BindView(R.id.view_storage_progress) View viewStorageProgress;
    @BindView(R.id.view_storage_cache) View viewStorageCache;
    @BindView(R.id.view_storage_other) View viewStorageOther;
    @BindView(R.id.iv_avatar_border) ImageView ivAvatarBorder;
    @BindView(R.id.group_service_title) View groupServiceTitle;
    @BindView(R.id.group_support_title) View groupSupportTitle;
    @BindView(R.id.group_legal_title) View groupLegalTitle;
    @BindView(R.id.item_vip) View itemVip;
    @BindView(R.id.item_guider) View itemGuider;
    @BindView(R.id.item_care) View itemCare;
    @BindView(R.id.item_clear_cache) View itemClearCache;
    @BindView(R.id.swipe_refresh) SwipeRefreshLayout swipeRefresh;
    @BindView(R.id.quick_works) View quickWorks;
    @BindView(R.id.quick_history) View quickHistory;
    @BindView(R.id.quick_vip) View quickVip;
    @BindView(R.id.quick_feedback) View quickFeedback;
    @BindView(R.id.vip_card_wrapper) View vipCardWrapper;
    @BindView(R.id.tv_vip_card_title) TextView tvVipCardTitle;
    @BindView(R.id.tv_vip_card_cta) TextView tvVipCardCta;
    @BindView(R.id.tv_vip_card_progress_text) TextView tvVipCardProgressText;
    @BindView(R.id.view_vip_progress) View viewVipProgress;
    @BindView(R.id.ll_activity_list) LinearLayout llActivityList;
    @BindView(R.id.tv_activity_empty) TextView tvActivityEmpty;
    @BindView(R.id.tv_view_all_activity) View tvViewAllActivity;
    @BindView(R.id.tv_stat_saved) TextView tvStatSaved;
    @BindView(R.id.tv_stat_edited) TextView tvStatEdited;

    @BindView(R.id.tv_stat_days) TextView tvStatDays;
    @BindView(R.id.card_recent_activity) View cardRecentActivity;
    /**
     * Released in onDestroyView; the bound fields are not usable after that.
     */
    Unbinder unbinder;

    /**
     * Created anew for each view, so the recent-activity list always reads through the current
     * activity's context.
     */
    private ActivityLogManager activityStore;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        unbinder = ButterKnife.bind(this, view);

        // 重置生命周期标志，确保 Fragment 重建后功能正常
        destroyed.set(false);
        activityStore = new ActivityLogManager(getActivity());
        // Must come first: every bindItem and getItemHolder call below finds rows only through the
        // holders this step puts into itemViews.
        registerItemViews();
        setupSwipeRefresh();
        setupItems();
        setupGroupTitles();
        setupItemActions();
        setupQuickActions();
        setupVipCard();
        setupDevModeToggle();
        // initStats writes the first-use time before refreshInfo reads it through refreshStats, so
        // a first launch shows 0 days and not a missing value.
        initStats();
        refreshInfo();
        ThemeManager.applyThemeToView(view, getContext());
        return view;
    }

    // 列表项 id -> 视图持有者
    private final SparseArray<ItemViewHolder> itemViews = new SparseArray<>();

    // ===== 点击动作：列表项 id -> Runnable =====
    private final SparseArray<Runnable> clickActions = new SparseArray<>();

    private void setupSwipeRefresh() {
        if (swipeRefresh == null) return;
        swipeRefresh.setColorSchemeResources(
                R.color.about_storage_bar_video,
                R.color.about_storage_bar_cache,
                R.color.about_storage_other);
        swipeRefresh.setOnRefreshListener(this::startRefresh);
    }

    private void startRefresh() {
        // 刷新存储信息
        cacheSize = -1;
        loadStorageInfoAsync();

        // 刷新头像动画反馈
        if (ivAvatar != null) {
            avatarRotation += 360f;
            ivAvatar.animate()
                    .rotation(avatarRotation)
                    .setDuration(800)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }

        // 延迟结束刷新状态
        if (getView() != null) {
            getView().postDelayed(this::hideRefreshing, 1500);
        }
    }

    private void hideRefreshing() {
        if (destroyed.get()) return;
        SwipeRefreshLayout sr = swipeRefresh;
        if (sr != null) {
            sr.setRefreshing(false);
        }
    }

    private void navigateToTab(int index) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).selectTab(index);
        }
    }

    // ===== 开发者模式 =====
    private int tapCount = 0;
    /**
     * Time of the previous tap on the version text, used by onDevTapClick to decide whether a tap
     * continues the current run or starts a new one.
     */
    private long lastTapTime = 0;
    /**
     * Loaded from SharedPreferences in setupDevModeToggle and written back on each toggle, so it
     * persists across launches.
     */
    private boolean devMode = false;

    // ===== 入场动画 =====
    private boolean introAnimated = false;

    // ===== 下拉刷新 =====
    private float avatarRotation = 0f;

    /**
     * Guards checkUpdate against repeated taps until resetUpdateItem clears it about 3 seconds
     * later.
     */
    private boolean updateChecking = false;

    // ===== 资源（重建时需释放）=====
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Read from the executor thread and from posted callbacks as well as the main thread, hence an
     * AtomicBoolean and not a plain field.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);  // 多线程可见性

    @Override
    public void onResume() {
        super.onResume();
        // Theme colours are reapplied on every resume so that a theme picked on another screen
        // shows up when the user returns.
        onThemeChanged();
        if (!destroyed.get()) {
            refreshInfo();
            playVipPulse();
            // introAnimated is never reset in onCreateView, so the entrance animation plays once
            // per fragment instance, not once per view.
            if (!introAnimated) {
                playIntroAnimations();
                introAnimated = true;
            }
        }
    }


    /**
     * Reads the QQ value from the VIP config the first time only and keeps it in qqNumber;
     * StringUtils.getValue keeps the current default when the config value is empty.
     */
    private String getQqNumber() {
        if (!qqLoaded && getActivity() != null) {
            try {
                qqNumber = StringUtils.getValue(VipManager.getConfig(getActivity()).getQq(), qqNumber);
            } catch (Exception ignore) {}
            qqLoaded = true;
        }
        return qqNumber;
    }

    /**
     * -1 marks "not measured yet"; the clean dialog only counts cacheSize when it is positive, so
     * an unmeasured size reads as 0 B there.
     */
    private static final long INIT_CACHE_SIZE = -1L;

    // ===== 帮助与支持 =====
    @BindView(R.id.item_kf_qq) View itemKfQQ;

    // ===== 法律信息 =====
    @BindView(R.id.item_agreement_title) View itemAgreement;

    /**
     * Epoch-millisecond time of first launch, stored in the about_stats preferences; 0 means not
     * yet recorded.
     */
    private static final String SP_FIRST_USE_TIME = "first_use_time";

    @BindView(R.id.card_storage) View cardStorage;

    @BindView(R.id.stats_row) View statsRow;

    // 缓存大小，供清理对话框使用
    private long cacheSize = INIT_CACHE_SIZE;

    // ===== 支持 =====
    @BindView(R.id.item_feed_back) View itemFeedBack;

    /**
     * Boolean key for the developer-mode flag inside the SP_PREFS file.
     */
    private static final String KEY_DEV_MODE = "dev_mode_enabled";

    /**
     * Preference file that holds only the developer-mode flag.
     */
    private static final String SP_PREFS = "about_dev_prefs";

    // ===== 支持 =====
    @BindView(R.id.item_code) View itemCode;

    // ===== 法律信息 =====
    @BindView(R.id.item_privacy_policy) View itemPrivacyPolicy;

    // ===== 服务与设置 =====
    @BindView(R.id.item_theme_setting) View itemThemeSetting;

    /**
     * Preference file that holds the first-use time for the days counter.
     */
    private static final String SP_STATS_PREFS = "about_stats";

    // ===== 帮助与支持 =====
    @BindView(R.id.item_update) View itemUpdate;

    // ===== 服务与设置 =====
    @BindView(R.id.item_third_info_list_title) View itemThirdInfo;

    /**
     * Separate preference file so the pulse counter is independent of the other about-screen
     * settings.
     */
    private static final String VIP_PULSE_PREFS = "about_vip_pulse";

    // ===== 帮助与支持 =====
    @BindView(R.id.item_personal_info_list_title) View itemPersonalInfo;

    @BindView(R.id.item_logoff) View itemLogoff;

    /**
     * Number of times the VIP badge pulse has been scheduled; playVipPulse stops once it reaches
     * 3.
     */
    private static final String KEY_PULSE_COUNT = "pulse_played_count";

    /**
     * itemLogoff is not registered, so it has no holder and is never bound by setupItems; its
     * click still works because onViewClicked dispatches by view id through clickActions.
     */
    private void registerItemViews() {
        registerItemView(itemVip);
        registerItemView(itemGuider);
        registerItemView(itemCare);
        registerItemView(itemClearCache);
        registerItemView(itemKfQQ);
        registerItemView(itemFeedBack);
        registerItemView(itemCode);
        registerItemView(itemUpdate);
        registerItemView(itemPrivacyPolicy);
        registerItemView(itemAgreement);
        registerItemView(itemPersonalInfo);
        registerItemView(itemThemeSetting);
        registerItemView(itemThirdInfo);
    }

    /**
     * Keys each holder by the row's view id, the same id used by clickActions and getItemHolder; a
     * null view is skipped and a repeated id replaces the earlier holder.
     */
    private void registerItemView(View view) {
        if (view != null) {
            itemViews.put(view.getId(), new ItemViewHolder(view));
        }
    }

    /**
     * Fills every registered row with icon, title, optional value and icon-background colour; rows
     * passed false for tintIcon keep their original icon colours, while bindItemDefault rows get a
     * white tint.
     */
    private void setupItems() {
        bindItem(getItemHolder(R.id.item_vip), R.drawable.icon_personal_center,
                getString(R.string.text_person_data), null, null, null, R.color.about_icon_bg_vip, false);
        bindItem(getItemHolder(R.id.item_guider), R.drawable.icon_guider,
                getString(R.string.text_guider), null, null, null, R.color.about_icon_bg_guider, false);
        bindItemDefault(getItemHolder(R.id.item_care), R.drawable.xvx_icon_care,
                getString(R.string.about_care_mode), null, null, null, R.color.about_icon_bg_service);
        bindItemDefault(getItemHolder(R.id.item_clear_cache), R.drawable.icon_cache_clean,
                getString(R.string.about_clear_cache),
                getString(R.string.about_clear_cache_calculating), null, null,
                R.color.about_icon_bg_cache);
        // ===== 主题设置 =====
        ThemeManager.AppTheme cur = ThemeManager.loadTheme(getActivity());
        // The row's right-hand value shows the stored theme's display name; applyThemeColors
        // rewrites it later with the accent colour.
        bindItemDefault(getItemHolder(R.id.item_theme_setting), R.drawable.ic_theme_palette,
                getString(R.string.about_theme_setting), cur.displayName,
                null, null, R.color.about_icon_bg_theme);
        // 动态 QQ 号：远程开关优先，fallback 硬编码
        String qqNo = StringUtils.getValue(AdSwitchUtils.Vs.kf_qq.value, getQqNumber());
        // The remote switch value wins when it is non-empty, otherwise the number from getQqNumber
        // is shown; openQqChat dials with getQqNumber directly.
        bindItemDefault(getItemHolder(R.id.item_kf_qq), R.drawable.icon_kf_qq,
                getString(R.string.text_kf_qq), qqNo, null, null, R.color.about_icon_bg_support);
        bindItem(getItemHolder(R.id.item_feed_back), R.drawable.icon_feedback,
                getString(R.string.text_feedback), null, null, null, R.color.about_icon_bg_feedback, false);
        bindItemDefault(getItemHolder(R.id.item_code), R.drawable.icon_code,
                getString(R.string.text_invitation_code), null, null, null, R.color.about_icon_bg_support);
        // ===== 更新 =====
        String versionName = "";
        // A failure to read the version leaves the value empty, and bindItem then hides the value
        // text.
        try { versionName = AppUtils.getVersionName(getActivity()); } catch (Exception ignored) {}
        bindItem(getItemHolder(R.id.item_update), R.drawable.icon_update,
                getString(R.string.text_check_update), versionName, null, null, R.color.about_icon_bg_update, false);
        // ===== 法律信息 =====
        bindItemDefault(getItemHolder(R.id.item_privacy_policy), R.drawable.icon_warning,
                getString(R.string.privacy_policy_title), null, null, null, R.color.about_icon_bg_service);
        bindItemDefault(getItemHolder(R.id.item_agreement_title), R.drawable.icon_agreement,
                getString(R.string.user_agreement_title), null, null, null, R.color.about_icon_bg_cache);
        bindItemDefault(getItemHolder(R.id.item_personal_info_list_title), R.drawable.xvx_icon_list,
                getString(R.string.personal_info_list_title), null, null, null, R.color.about_icon_bg_support);
        bindItemDefault(getItemHolder(R.id.item_third_info_list_title), R.drawable.xvx_icon_list,
                getString(R.string.third_info_list_title), null, null, null, R.color.about_icon_bg_legal);
        // ===== 备案信息 =====
        tvAppFilings.setOnClickListener(this::onFilingsClick);
        // ===== 版本长按：查看内部日志 =====
        tvVersion.setOnLongClickListener(this::onVersionLongClick);
    }

    /**
     * Opens the filing page in a browser, using the string resource when it is non-empty and the
     * fallback address in the code otherwise.
     */
    private void onFilingsClick(View v) {
        String url = StringUtils.getValue(
                getString(R.string.app_filings_url), "https://beian.miit.gov.cn");
        BaseUtils.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Returning true consumes the long press, so it does not also count as a developer-mode tap.
     */
    private boolean onVersionLongClick(View v) {
        BaseUtils.showInnerLog(getActivity());
        return true;
    }

    /**
     * Returns null for ids that were never registered, and every caller either null-checks the
     * result or passes it to bindItem, which returns early on null.
     */
    private ItemViewHolder getItemHolder(int id) {
        return itemViews.get(id);
    }

    /**
     * Each group header is an included layout; the title text view is found inside it by the
     * shared tv_group_title id.
     */
    private void setupGroupTitles() {
        setGroupTitle(groupServiceTitle, getString(R.string.about_group_service));
        setGroupTitle(groupSupportTitle, getString(R.string.about_group_support));
        setGroupTitle(groupLegalTitle, getString(R.string.about_group_legal));
    }

    /**
     * Skips headers that are missing from the layout, so a layout without one of the groups still
     * binds.
     */
    private void setGroupTitle(View groupView, String title) {
        if (groupView == null) return;
        ((TextView) groupView.findViewById(R.id.tv_group_title)).setText(title);
    }

    /**
     * Same as bindItem with tintIcon set to true, so the icon is drawn white over the coloured
     * background.
     */
    private void bindItemDefault(ItemViewHolder holder, int iconRes, String title,
            String value, String subtitle, String badge, int iconBgRes) {
        bindItem(holder, iconRes, title, value, subtitle, badge, iconBgRes, true);
    }

    /**
     * Shows or hides each part of a row from its argument: a zero resource hides the icon or
     * background, and a null or empty string hides the matching text view.
     */
    private void bindItem(ItemViewHolder holder, int iconRes, String title,
            String value, String subtitle, String badge, int iconBgRes, boolean tintIcon) {
        if (holder == null) return;

        if (iconRes != 0) {
            holder.icon.setImageResource(iconRes);
            holder.icon.setVisibility(View.VISIBLE);
            // SRC_IN keeps the icon's shape and replaces its colour with white; without the flag
            // the earlier filter, if any, stays in place.
            if (tintIcon) holder.icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        if (holder.iconBg != null) {
            if (iconBgRes != 0) {
                // Every row uses the same background shape and only the tint colour differs, taken
                // from iconBgRes.
                holder.iconBg.setBackgroundResource(R.drawable.about_icon_bg_service);
                if (getActivity() != null) {
                    // mutate() gives this view its own drawable state, so tinting one row does not
                    // recolour the other rows that load the same drawable.
                    holder.iconBg.getBackground().mutate()
                            .setTint(getResources().getColor(iconBgRes));
                }
                holder.iconBg.setVisibility(View.VISIBLE);
            } else {
                holder.iconBg.setVisibility(View.GONE);
            }
        }

        holder.title.setText(title);

        if (value != null && !value.isEmpty()) {
            holder.value.setText(value);
            holder.value.setVisibility(View.VISIBLE);
            // Only the clear-cache row gets the cache colour on its value; getItemKey finds the
            // row's id by scanning the registered holders.
            if (holder.value.getId() == R.id.tv_value && getItemKey(holder) == R.id.item_clear_cache) {
                holder.value.setTextColor(getResources().getColor(R.color.about_storage_bar_cache));
            }
        } else {
            holder.value.setVisibility(View.GONE);
        }

        if (subtitle != null && !subtitle.isEmpty()) {
            holder.subtitle.setText(subtitle);
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }

        if (badge != null && !badge.isEmpty()) {
            holder.badge.setText(badge);
            holder.badge.setVisibility(View.VISIBLE);
        } else {
            holder.badge.setVisibility(View.GONE);
        }
    }

    /**
     * Linear reverse lookup from holder to view id by identity; returns 0 when the holder is not
     * registered.
     */
    private int getItemKey(ItemViewHolder holder) {
        for (int i = 0; i < itemViews.size(); i++) {
            if (itemViews.valueAt(i) == holder) return itemViews.keyAt(i);
        }
        return 0;
    }


    /**
     * Each shortcut is wired only if its view exists in the current layout.
     */
    private void setupQuickActions() {
        if (quickWorks != null) quickWorks.setOnClickListener(this::onWorksClick);
        if (quickHistory != null) quickHistory.setOnClickListener(this::onHistoryClick);
        if (quickVip != null) quickVip.setOnClickListener(this::onVipClick);
        if (quickFeedback != null) quickFeedback.setOnClickListener(this::onFeedbackClick);
    }

    /**
     * Tab index 2 in MainActivity; nothing happens when the host is another activity.
     */
    private void onWorksClick(View v) { navigateToTab(2); }

    /**
     * Goes to the same tab index as onWorksClick but through MainActivity's delayed switch.
     */
    private void onHistoryClick(View v) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).switchTabDelayed(2);
        }
    }

    private void onVipClick(View v) {
        PayUtils.gotoPersonalDataUI(getActivity());
    }

    /**
     * Opens the feedback screen with a fixed title argument; openFeedback passes the same one.
     */
    private void onFeedbackClick(View v) {
        FeedbackUIV2.open(getActivity(), "\u5efa\u8bae\u53cd\u9988");
    }

    /**
     * Fills the card once when the view is created; refreshInfo calls updateVipCard again on every
     * resume.
     */
    private void setupVipCard() {
        updateVipCard();
        if (vipCardWrapper != null) {
            vipCardWrapper.setOnClickListener(this::onVipCardClick);
        }
    }

    /**
     * Tapping the card leads to the purchase screen only when hasPayNoViP is true; in every other
     * state the tap does nothing.
     */
    private void onVipCardClick(View v) {
        if (OrderBeanV2.hasPayNoViP()) {
            PayUtils.gotoBuyViPUI(getActivity());
        }
    }

    private void updateVipCard() {
        if (vipCardWrapper == null) return;
        // The card is shown only when OrderBeanV2.hasPay is true; its text and progress are still
        // updated while it is hidden.
        vipCardWrapper.setVisibility(OrderBeanV2.hasPay() ? View.VISIBLE : View.GONE);

        if (OrderBeanV2.hasViP()) {
            tvVipCardTitle.setText(R.string.about_has_vip_card_title);
            tvVipCardCta.setText(R.string.about_vip_card_cta_vip);
            if (viewVipProgress != null) {
                FrameLayout progressBg = (FrameLayout) viewVipProgress.getParent();
                // The width is set after layout through post, because getWidth is still 0 while
                // the card is being measured.
                progressBg.post(() -> adjustVipProgressWidth(progressBg));
            }
            tvVipCardProgressText.setText(getString(R.string.about_vip_card_vip_info));
        } else {
            tvVipCardTitle.setText(R.string.about_vip_card_title);
            tvVipCardCta.setText(R.string.about_vip_card_cta);
            // Fixed numbers 5 of 14; setVipProgress turns the same pair into the bar fraction.
            tvVipCardProgressText.setText(getString(R.string.about_vip_card_unlock_format, 5, 14));
            if (viewVipProgress != null) {
                FrameLayout progressBg = (FrameLayout) viewVipProgress.getParent();
                progressBg.post(() -> setVipProgress(progressBg, 5, 14));
            }
        }
    }

    /**
     * For VIP users the bar fills the whole track; a track that still measures 0 wide leaves the
     * bar unchanged.
     */
    private void adjustVipProgressWidth(FrameLayout progressBg) {
        if (destroyed.get()) return;
        int w = progressBg.getWidth();
        if (w > 0) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewVipProgress.getLayoutParams();
            lp.width = w;
            viewVipProgress.setLayoutParams(lp);
        }
    }

    /**
     * The bar width is remaining divided by total, as a fraction of the track; for example 5 of 14
     * on a 280 px track gives 0.357 and round(100.0) = 100 px.
     */
    private void setVipProgress(FrameLayout progressBg, int remaining, int total) {
        if (destroyed.get()) return;
        int containerWidth = progressBg.getWidth();
        if (containerWidth > 0) {
            float fraction = (float) remaining / total;
            int w = Math.round(containerWidth * fraction);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewVipProgress.getLayoutParams();
            lp.width = w;
            viewVipProgress.setLayoutParams(lp);
        }
    }

    // ===== VIP 脉动提醒 =====

    private void playVipPulse() {
        // Plays a short pulse on the VIP badge for non-VIP users, at most 3 times over the life of
        // the stored preferences.
        if (tvVipBadge == null || getActivity() == null) return;
        // VIP 用户不打扰
        if (OrderBeanV2.hasViP()) return;
        // 统一使用 about_vip_pulse SP，限制播放次数
        SharedPreferences sp = getActivity().getSharedPreferences(VIP_PULSE_PREFS, Context.MODE_PRIVATE);
        int playedCount = sp.getInt(KEY_PULSE_COUNT, 0);
        if (playedCount >= 3) return;   // 最多播放 3 次
        // The counter is incremented before the animation is posted, so a pulse counts even if the
        // view is destroyed before it starts.
        sp.edit().putInt(KEY_PULSE_COUNT, playedCount + 1).apply();
        if (getView() != null) {
            // The 800 ms delay lets the entrance animations run first; startVipPulseAnim checks
            // destroyed because the fragment may be gone by then.
            getView().postDelayed(this::startVipPulseAnim, 800);
        }
    }

    private void startVipPulseAnim() {
        if (destroyed.get() || tvVipBadge == null) return;
        Animation pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.about_vip_pulse);
        tvVipBadge.startAnimation(pulse);
    }

    // ===== 最近动态 =====

    private void refreshActivityList() {
        // Rebuilds the list from scratch on each call, so repeated resumes do not stack duplicate
        // rows.
        if (activityStore == null || llActivityList == null) return;
        // Asks the store for at most 5 recent entries.
        List<ActivityLogManager.LogEntry> entries = activityStore.getRecent(5);
        llActivityList.removeAllViews();

        // With no entries the method returns before the "view all" listener is set, so that link
        // only gets a listener once there is at least one entry.
        if (entries.isEmpty()) {
            tvActivityEmpty.setVisibility(View.VISIBLE);
            return;
        }
        tvActivityEmpty.setVisibility(View.GONE);

        LayoutInflater li = LayoutInflater.from(getActivity());
        for (int i = 0; i < entries.size(); i++) {
            ActivityLogManager.LogEntry entry = entries.get(i);
            View item = li.inflate(R.layout.item_activity, llActivityList, false);
            ImageView ivIcon = item.findViewById(R.id.iv_activity_icon);
            TextView tvDesc = item.findViewById(R.id.tv_activity_desc);
            TextView tvTime = item.findViewById(R.id.tv_activity_time);

            // Maps the stored type string to an icon and a formatted sentence that contains the
            // file name.
            switch (entry.type) {
                case "edit":
                    ivIcon.setImageResource(R.drawable.ic_activity_edit);
                    tvDesc.setText(getString(R.string.about_activity_edit_format, entry.fileName));
                    break;
                case "export":
                    ivIcon.setImageResource(R.drawable.ic_activity_export);
                    tvDesc.setText(getString(R.string.about_activity_export_format, entry.fileName));
                    break;
                case "delete":
                    ivIcon.setImageResource(R.drawable.ic_activity_delete);
                    tvDesc.setText(getString(R.string.about_activity_delete_format, entry.fileName));
                    break;
                // Unknown types use the edit icon and show only the bare file name.
                default:
                    ivIcon.setImageResource(R.drawable.ic_activity_edit);
                    tvDesc.setText(entry.fileName);
                    break;
            }
            tvTime.setText(ActivityLogManager.formatTimeAgo(entry.timestamp));
            llActivityList.addView(item);
        }

        if (tvViewAllActivity != null) {
            tvViewAllActivity.setOnClickListener(this::onViewAllActivityClick);
        }
    }

    /**
     * Tab index 0 in MainActivity; no effect when the host is another activity.
     */
    private void onViewAllActivityClick(View v) { navigateToTab(0); }

    // ===== 开发者模式 =====

    private void setupDevModeToggle() {
        // Restores the saved developer-mode flag and turns a plain tap on the version text into a
        // developer-mode tap counter.
        if (tvVersion == null) return;
        if (getActivity() != null) {
            SharedPreferences sp = getActivity().getSharedPreferences(SP_PREFS, Context.MODE_PRIVATE);
            devMode = sp.getBoolean(KEY_DEV_MODE, false);
        }
        tvVersion.setOnClickListener(this::onDevTapClick);
    }

    /**
     * Counts taps that come within 2 seconds of each other; the fifth toggles developer mode. Taps
     * at 0, 500, 1000, 1500 and 2000 ms toggle it, while a pause of 2.5 s resets the count to 1.
     */
    private void onDevTapClick(View v) {
        long now = System.currentTimeMillis();
        if (now - lastTapTime > 2000) {
            tapCount = 1;
        } else {
            tapCount++;
        }
        lastTapTime = now;
        // The counter is reset so that the next five taps are needed to toggle again.
        if (tapCount >= 5) { // 连续点击5次
            tapCount = 0;
            devMode = !devMode;
            if (getActivity() != null) {
                getActivity().getSharedPreferences(SP_PREFS, Context.MODE_PRIVATE)
                        .edit().putBoolean(KEY_DEV_MODE, devMode).apply();
            }
            ToastUtils.showShort(devMode ? getString(R.string.about_dev_mode_toast)
                    : getString(R.string.about_dev_mode_already));
            // Turning the mode on also opens the inner log at once; turning it off only shows the
            // toast.
            if (devMode) {
                BaseUtils.showInnerLog(getActivity());
            }
        }
    }

    // ===== 使用统计 =====

    private void initStats() {
        if (getActivity() == null) return;
        SharedPreferences sp = getActivity().getSharedPreferences(SP_STATS_PREFS, Context.MODE_PRIVATE);
        // 0 means nothing is stored yet, so the first-use time is written only once and kept
        // afterwards.
        if (sp.getLong(SP_FIRST_USE_TIME, 0) == 0) {
            long now = System.currentTimeMillis();
            sp.edit().putLong(SP_FIRST_USE_TIME, now).apply();
        }
        refreshStats();
    }

    private void refreshStats() {
        if (getActivity() == null) return;
        SharedPreferences sp = getActivity().getSharedPreferences(SP_STATS_PREFS, Context.MODE_PRIVATE);
        // Defaulting to the current time makes a missing value show 0 days and not a count since
        // the epoch.
        long firstUse = sp.getLong(SP_FIRST_USE_TIME, System.currentTimeMillis());
        // Integer division by 86,400,000 ms gives whole days; for example 36 hours since first use
        // shows 1.
        long days = (System.currentTimeMillis() - firstUse) / (1000L * 60 * 60 * 24);
        tvStatDays.setText(String.valueOf((int) days));

        // The tracker's total open count feeds the "edited" statistic; any failure while reading
        // it shows 0.
        try {
            FunctionUsageTracker tracker = new FunctionUsageTracker(getActivity());
            int totalOpens = tracker.getTotalOpens();
            tvStatEdited.setText(String.valueOf(totalOpens));
        } catch (Exception e) {
            tvStatEdited.setText("0");
        }
    }

    /**
     * Writes a human-readable size, or does nothing when the target view is missing.
     */
    private void setSizeText(TextView tv, long bytes) {
        if (tv == null) return;
        tv.setText(formatSize(bytes));
    }

    /**
     * 入场动画：整体上滑 + 淡入
     */
    private void playIntroAnimations() {
        // Each block first moves the view out of place and makes it transparent, then animates it
        // back. Growing start delays from 100 to 500 ms make the sections appear one after another
        // from top to bottom.
        if (getView() == null) return;

        // 头部上滑淡入
        View headerArea = getView().findViewById(R.id.header_area);
        if (headerArea != null) {
            headerArea.setTranslationY(-80f);
            headerArea.setAlpha(0f);
            headerArea.animate().translationY(0f).alpha(1f)
                    .setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
        }

        // 统计行错层启动
        if (statsRow != null) {
            statsRow.setTranslationY(60f);
            statsRow.setAlpha(0f);
            // OvershootInterpolator with tension 0.8 lets the stats row slide slightly past its
            // place before settling.
            statsRow.animate().translationY(0f).alpha(1f)
                    .setDuration(400).setStartDelay(100)
                    .setInterpolator(new OvershootInterpolator(0.8f)).start();
        }
        if (cardStorage != null) {
            cardStorage.setTranslationY(60f);
            cardStorage.setAlpha(0f);
            cardStorage.animate().translationY(0f).alpha(1f)
                    .setDuration(400).setStartDelay(150)
                    .setInterpolator(new OvershootInterpolator(0.8f)).start();
        }

        // 快捷入口 staggered
        if (quickWorks != null) {
            // The four shortcuts only fade, 50 ms apart, without any vertical movement.
            quickWorks.setAlpha(0f);
            quickWorks.animate().alpha(1f).setDuration(300).setStartDelay(200).start();
        }
        if (quickHistory != null) {
            quickHistory.setAlpha(0f);
            quickHistory.animate().alpha(1f).setDuration(300).setStartDelay(250).start();
        }
        if (quickVip != null) {
            quickVip.setAlpha(0f);
            quickVip.animate().alpha(1f).setDuration(300).setStartDelay(300).start();
        }
        if (quickFeedback != null) {
            quickFeedback.setAlpha(0f);
            quickFeedback.animate().alpha(1f).setDuration(300).setStartDelay(350).start();
        }

        // VIP 卡片 + 最近动态
        if (vipCardWrapper != null) {
            vipCardWrapper.setTranslationY(60f);
            vipCardWrapper.setAlpha(0f);
            vipCardWrapper.animate().translationY(0f).alpha(1f)
                    .setDuration(400).setStartDelay(300)
                    .setInterpolator(new OvershootInterpolator(0.8f)).start();
        }
        if (cardRecentActivity != null) {
            cardRecentActivity.setTranslationY(40f);
            cardRecentActivity.setAlpha(0f);
            cardRecentActivity.animate().translationY(0f).alpha(1f)
                    .setDuration(350).setStartDelay(350).start();
        }

        // 列表卡片入场
        View cardService = getView().findViewById(R.id.card_service);
        View cardSupport = getView().findViewById(R.id.card_support);
        View cardLegal = getView().findViewById(R.id.card_legal);
        if (cardService != null) {
            cardService.setTranslationY(40f); cardService.setAlpha(0f);
            cardService.animate().translationY(0f).alpha(1f).setDuration(300).setStartDelay(400).start();
        }
        if (cardSupport != null) {
            cardSupport.setTranslationY(40f); cardSupport.setAlpha(0f);
            cardSupport.animate().translationY(0f).alpha(1f).setDuration(300).setStartDelay(450).start();
        }
        if (cardLegal != null) {
            cardLegal.setTranslationY(40f); cardLegal.setAlpha(0f);
            cardLegal.animate().translationY(0f).alpha(1f).setDuration(300).setStartDelay(500).start();
        }
    }

    // ===== 数据刷新 =====

    @SuppressLint("SetTextI18n")
    public void refreshInfo() {
        // 版本号
        try {
            // The version text is rewritten on every refresh; a failure is logged and the old text
            // stays.
            tvVersion.setText("V" + AppUtils.getVersionName(getActivity()));
        } catch (Exception e) {
            Log.e("AboutFragment", "Exception", e);
        }

        // 攻略
        try {
            // The guide row is visible only when the config has a non-empty guide URL; any
            // exception while reading the config hides it.
            String guiderUrl = VipManager.getConfig(getActivity()).getGuider_url();
            itemGuider.setVisibility(StringUtils.isNullStr(guiderUrl) ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            itemGuider.setVisibility(View.GONE);
        }

        // 缓存计算（异步）
        loadStorageInfoAsync();

        // 同步动态刷新
        refreshActivityList();
        // The activity list, VIP card and stats are all cheap reads and are updated right away on
        // the calling thread.
        updateVipCard();
        refreshStats();
    }

    /**
     * All storage scans go through the same single-thread executor, so two refreshes queue one
     * after the other and never run at the same time.
     */
    private void loadStorageInfoAsync() {
        executor.execute(this::computeStorageInfo);
    }

    /**
     * Runs on the executor thread. It sums the app's video area and both cache directories, reads
     * the device totals with StatFs, and posts the results to the UI thread. Any exception is
     * logged and nothing is posted.
     */
    private void computeStorageInfo() {
        if (destroyed.get()) return;
        try {
            // The video size counts the whole parent directory of thumbsDir, so it includes the
            // thumbnails and any temporary files kept beside them.
            File videoDirParent = new File(MyVideoApp.thumbsDir).getParentFile();
            long appVideoSize = videoDirParent != null && videoDirParent.exists()
                    ? calcDirSize(videoDirParent, 0): 0;
            // Internal and external cache sizes are summed; a failure here, such as a null
            // activity, leaves whatever was counted so far.
            long appCacheSize = 0;
            try {
                File internalCache = getActivity().getCacheDir();
                if (internalCache != null && internalCache.exists()) {
                    appCacheSize = calcDirSize(internalCache, 0);
                }
                File externalCache = getActivity().getExternalCacheDir();
                if (externalCache != null && externalCache.exists()) {
                    appCacheSize += calcDirSize(externalCache, 0);
                }
            } catch (Exception ignored) {}
            // Stores the size in the field for the clean dialog; the local of the same name below
            // is the one captured by the UI callback.
            cacheSize = appCacheSize;  // 用于清理对话框快速访问
            long cacheSize = appCacheSize;

            // 设备存储数据
            StatFs stat = null;
            long totalStorage = 0;
            long availStorage = 0;
            try {
                // Sizes come from the data partition. If StatFs fails, both totals stay 0 and
                // updateStorageUi then skips the storage bar.
                stat = new StatFs(Environment.getDataDirectory().getPath());
                totalStorage = stat.getTotalBytes();
                availStorage = stat.getAvailableBytes();
            } catch (Exception e) {
                Log.e("AboutFragment", "Exception", e);
            }
            // Used space is total minus available; for example 128 GB total with 40 GB free gives
            // 88 GB used.
            long usedStorage = totalStorage - availStorage;

            // 在 UI 线程更新（双重检查 Fragment 状态）
            if (destroyed.get()) return;
            // Checked again just before posting, because the scan may take long and the fragment
            // can be detached meanwhile; getActivity() returning null would otherwise throw here.
            if (getActivity() == null || destroyed.get()) return;
            // Copies into locals that are never reassigned so the lambda can capture them.
            long videoSize = appVideoSize;
            long cSize = cacheSize;
            long total = totalStorage;
            long used = usedStorage;
            getActivity().runOnUiThread(() -> onStorageComputed(videoSize, cSize, total, used));
        } catch (Exception e) {
            Log.e("AboutFragment", "Exception", e);
        }
    }

    /**
     * Runs on the UI thread and drops the result if the view was destroyed while the post was
     * waiting.
     */
    private void onStorageComputed(long videoSize, long cacheSize, long totalStorage, long usedStorage) {
        if (destroyed.get()) return;
        updateStorageUi(videoSize, cacheSize, totalStorage, usedStorage);
    }

    /**
     * Writes the summary, the per-category texts, the clear-cache row value and the saved-space
     * statistic from a single set of measured numbers.
     */
    private void updateStorageUi(long videoSize, long cacheSize, long totalStorage, long usedStorage) {
        // 存储摘要
        String usedStr = formatSize(usedStorage);
        String totalStr = formatSize(totalStorage);
        tvStorageSummary.setText(getString(R.string.about_storage_format, usedStr, totalStr));

        // 存储条宽度（实际比例）
        if (totalStorage > 0 && viewStorageProgress != null) {
            // Bar widths are set in a posted runnable so the parent has a measured width by then.
            ViewGroup parent = (ViewGroup) viewStorageProgress.getParent();
            parent.post(() -> layoutStorageBar(parent, usedStorage, videoSize, cacheSize, totalStorage));
        }

        // Other is what remains of used space after video and cache, clamped at 0 when those two
        // are larger than used.
        long otherSize = Math.max(0, usedStorage - videoSize - cacheSize);
        tvStorageVideo.setText(getString(R.string.about_storage_video, formatSize(videoSize)));
        tvStorageCache.setText(getString(R.string.about_storage_cache, formatSize(cacheSize)));
        tvStorageOther.setText(getString(R.string.about_storage_other, formatSize(otherSize)));

        // 空间清理项显示缓存大小
        ItemViewHolder clearItem = getItemHolder(R.id.item_clear_cache);
        // Overrides the placeholder that setupItems bound to this row while the size was still
        // unknown.
        if (clearItem != null) {
            clearItem.value.setText(formatSize(cacheSize));
            clearItem.value.setVisibility(View.VISIBLE);
            clearItem.value.setTextColor(getResources().getColor(R.color.about_storage_bar_cache));
        }

        // 统计行已释放空间（缓存大小）
        setSizeText(tvStatSaved, cacheSize);
    }

    /**
     * Splits the parent's width into three segments laid out left to right: other, then video,
     * then cache, each placed by its left margin.
     */
    void layoutStorageBar(ViewGroup parent, long usedStorage, long videoSize, long cacheSize, long totalStorage) {
        if (destroyed.get()) return;
        // A parent that still measures 0 wide is skipped, and the segments keep their previous
        // sizes.
        int barWidth = parent.getWidth();
        if (barWidth > 0) {
            long otherSize = Math.max(0, usedStorage - videoSize - cacheSize);
            // rawRatio above 1 means the segments together exceed total storage; capScale then
            // shrinks all three in proportion so they fit.
            float rawRatio = (videoSize + cacheSize + otherSize) / (float) totalStorage;
            float capScale = rawRatio > 1.0f ? 1.0f / rawRatio : 1.0f;

            // 最小可见宽度：每段至少 2px（其他段至少 0px——0占用不显示）
            int minSeg = 2;
            // Width is barWidth times the share of total storage. For example, a 300 px bar with
            // 100 GB total gives 49 GB other as 147 px, 10 GB video as 30 px and 1 GB cache as 3
            // px.
            int otherW = Math.max(0, Math.round(barWidth * otherSize * capScale / totalStorage));
            // Video and cache get at least 2 px each so they stay visible even when tiny; a
            // zero-byte video still takes 2 px.
            int videoW = Math.max(minSeg, Math.round(barWidth * videoSize * capScale / totalStorage));
            int cacheW = Math.max(minSeg, Math.round(barWidth * cacheSize * capScale / totalStorage));

            // 总宽度校正——防浮点溢出
            int totalW = videoW + cacheW + otherW;
            // The 2 px minimums can push the sum past the bar. For example, on a 10 px bar with
            // segments 10, 2 and 2, norm is 10/14, video and cache round to 1 each and other takes
            // the remaining 8.
            if (totalW > barWidth) {
                float norm = (float) barWidth / totalW;
                videoW = Math.round(videoW * norm);
                cacheW = Math.round(cacheW * norm);
                otherW = barWidth - videoW - cacheW;
            }

            // 左起：其他 → 视频 → 缓存
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewStorageOther.getLayoutParams();
            // Other starts at the left edge with no margin.
            lp.width = otherW; lp.gravity = Gravity.START; lp.leftMargin = 0;
            viewStorageOther.setLayoutParams(lp);

            lp = (FrameLayout.LayoutParams) viewStorageProgress.getLayoutParams();
            // Video starts where other ends.
            lp.width = videoW; lp.gravity = Gravity.START; lp.leftMargin = otherW;
            viewStorageProgress.setLayoutParams(lp);

            lp = (FrameLayout.LayoutParams) viewStorageCache.getLayoutParams();
            // Cache starts after other plus video, so the three segments never overlap.
            lp.width = cacheW; lp.gravity = Gravity.START; lp.leftMargin = otherW + videoW;
            viewStorageCache.setLayoutParams(lp);
        }
    }

    /**
     * Returns "0 B" when detached, since Formatter needs a Context for locale-aware units.
     */
    private String formatSize(long bytes) {
        if (getActivity() == null) return "0 B";
        return Formatter.formatFileSize(getActivity(), bytes);
    }

    private void openPersonalData() { PayUtils.gotoPersonalDataUI(getActivity()); }

    /**
     * Maps each clickable view id to its action; onViewClicked looks the action up by the clicked
     * view's id, so an id missing here makes its click a no-op.
     */
    private void setupItemActions() {
        clickActions.put(R.id.item_vip, this::openPersonalData);
        clickActions.put(R.id.item_guider, this::openGuider);
        // openOldManMode is static because it needs no fragment state; BaseUtils starts the
        // activity.
        clickActions.put(R.id.item_care, AboutFragment::openOldManMode);
        clickActions.put(R.id.item_clear_cache, this::showCleanDialog);
        clickActions.put(R.id.item_theme_setting, this::openThemeSettings);
        clickActions.put(R.id.item_kf_qq, this::openQqChat);
        clickActions.put(R.id.item_feed_back, this::openFeedback);
        clickActions.put(R.id.item_code, this::openInviteCode);
        clickActions.put(R.id.item_update, this::checkUpdate);
        clickActions.put(R.id.item_privacy_policy, this::openPrivacyPolicy);
        clickActions.put(R.id.item_agreement_title, this::openUserAgreement);
        clickActions.put(R.id.item_logoff, this::openAccountDestroy);
        clickActions.put(R.id.item_personal_info_list_title, this::openPersonalInfoList);
        clickActions.put(R.id.item_third_info_list_title, this::openThirdInfoList);
        // The storage card has no row holder but still gets a click action through this map.
        clickActions.put(R.id.card_storage, this::openStorageSettings);
    }

    // ===== 服务与设置 =====
    private void openGuider() {
        WebHtmlActivity.startWebPage(getActivity(),
                Gid.getS(getActivity(), R.string.text_guider),
                VipManager.getConfig(getActivity()).getGuider_url()
        );
    }

    /**
     * Opens the care-mode screen.
     */
    private static void openOldManMode() { BaseUtils.startActivity(OldManModeActivity.class); }

    // ===== 主题设置 =====
    private void openThemeSettings() {  ThemeManager.showThemePicker(getActivity());  }

    // ===== 支持 =====
    private void openFeedback() { FeedbackUIV2.open(getActivity(), "\u5efa\u8bae\u53cd\u9988"); }

    /**
     * Hands the invitation-code flow to BaseUtils with the current activity.
     */
    private void openInviteCode() { BaseUtils.doCode(getActivity()); }

    /**
     * Opens a bundled HTML asset whose file name comes from a string resource.
     */
    private void openPrivacyPolicy() {
        WebHtmlActivity.startAssetPage(getActivity(),
                getString(R.string.privacy_policy_title),
                getString(R.string.xmta_assets_html_file_name_privacy_policy));
    }

    private void openUserAgreement() {
        WebHtmlActivity.startAssetPage(getActivity(),
                getString(R.string.user_agreement_title),
                getString(R.string.xmta_assets_html_file_name_user_agreement));
    }

    /**
     * Opens the account-removal screen.
     */
    private void openAccountDestroy() { UserDestroyActivity.start(getActivity()); }

    /**
     * Opens the personal-information list URL from the VIP-dependent app config in the web page
     * screen.
     */
    private void openPersonalInfoList() {
        WebHtmlActivity.startWebPage(getActivity(), true,
                getString(R.string.personal_info_list_title),
                AppConfigVO.getAppConfigByVIP().getUser_list_url());
    }

    /**
     * Same as openPersonalInfoList but with the third-party list URL.
     */
    private void openThirdInfoList() {
        WebHtmlActivity.startWebPage(getActivity(), true,
                getString(R.string.third_info_list_title),
                AppConfigVO.getAppConfigByVIP().getThird_list_url());
    }

    /**
     * ButterKnife binds these ids to onViewClicked; the numeric id in the list is bound the same
     * way as the named ones.
     */
    @OnClick({
            2131296710,
            R.id.item_vip, R.id.item_guider, R.id.item_care,
            R.id.item_clear_cache, R.id.item_kf_qq, R.id.item_feed_back,
            R.id.item_theme_setting,
            R.id.item_code, R.id.item_update, R.id.item_privacy_policy,
            R.id.item_agreement_title, R.id.item_logoff,
            R.id.item_third_info_list_title, R.id.item_personal_info_list_title,
            R.id.card_storage
    })
    public void onViewClicked(View view) {
        // An id without an entry in clickActions is ignored, and an exception thrown by an action
        // is logged so a failing screen launch does not crash the fragment.
        Runnable action = clickActions.get(view.getId());
        if (action != null) {
            try {
                action.run();
            } catch (Exception e) {
                Log.e("AboutFragment", "Exception", e);
            }
        }
    }

    /**
     * Tries the storage settings screen first and falls back to the general settings screen when
     * no activity handles it.
     */
    private void openStorageSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (Exception ignored) {}
        }
    }

    private void openQqChat() {
        try {
            // Opens a chat by number through the mqqwpa URI scheme; the new-task flag is set on
            // the intent.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + getQqNumber()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the scheme, the number is copied to the clipboard and a toast is
            // shown.
            ClipboardUtils.copyText(getQqNumber());
            ToastUtils.showLong("QQ\u53f7\u5df2\u590d\u5236\uff0c\u8bf7\u624b\u52a8\u5207\u6362QQ\u6dfb\u52a0\u597d\u53cb");
        }
    }

    /**
     * Shows a "checking" value on the update row, starts the update check and schedules
     * resetUpdateItem to restore the version text after 3 seconds.
     */
    private void checkUpdate() {
        if (updateChecking) return;
        updateChecking = true;
        // 显示检查中状态
        bindItem(getItemHolder(R.id.item_update), R.drawable.icon_update,
                getString(R.string.text_check_update), getString(R.string.about_checking_update),
                null, null, R.color.about_icon_bg_update, false);
        // The second argument false is passed unchanged to AutoUpdateUtil.checkUpdate.
        AutoUpdateUtil.checkUpdate(getActivity(), false);
        // 3秒后恢复正常状态
        if (getView() != null) {
            // The reset is only scheduled when a view exists.
            getView().postDelayed(this::resetUpdateItem, 3000);
        }
    }

    /**
     * Clears the guard before the destroyed check, so a new check is possible even after the view
     * was rebuilt.
     */
    private void resetUpdateItem() {
        updateChecking = false;
        if (destroyed.get()) return;
        String version = "";
        try { version = AppUtils.getVersionName(getActivity()); } catch (Exception ignored) {}
        bindItem(getItemHolder(R.id.item_update), R.drawable.icon_update,
                getString(R.string.text_check_update), version, null, null, R.color.about_icon_bg_update, false);
    }

    /**
     * Builds the clean bottom sheet, starts a background size scan, and wires the clean button and
     * the four switches. Sizes are filled in later by updateCleanSizes.
     */
    private void showCleanDialog() {
        // The dialog is tied to the current activity; its views are not bound by ButterKnife and
        // are found by id on the sheet.
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        View sheet = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_smart_clean, null);
        dialog.setContentView(sheet);

        // 异步计算各分类大小
        executor.execute(() -> scanCleanSizes(sheet));

        // 立即清理按钮
        TextView tvClean = sheet.findViewById(R.id.tv_clean_now);
        tvClean.setOnClickListener(v -> cleanNow(sheet, dialog, v));

        // Switch 切换时更新预估总量
        SwitchCompat swDup = sheet.findViewById(R.id.switch_duplicate);
        // Every switch listener recomputes the estimated total; the switch's own state is read
        // again inside updateCleanTotal.
        if (swDup != null) swDup.setOnCheckedChangeListener((b, c) -> onDuplicateSwitch(sheet, b, c));
        SwitchCompat swLarge = sheet.findViewById(R.id.switch_large);
        if (swLarge != null) swLarge.setOnCheckedChangeListener((b, c) -> onLargeSwitch(sheet, b, c));
        SwitchCompat swTemp = sheet.findViewById(R.id.switch_temp);
        if (swTemp != null) swTemp.setOnCheckedChangeListener((b, c) -> onTempSwitch(sheet, b, c));
        SwitchCompat swThumb = sheet.findViewById(R.id.switch_thumbnail);
        if (swThumb != null) swThumb.setOnCheckedChangeListener((b, c) -> onThumbnailSwitch(sheet, b, c));

        dialog.show();
    }

    /**
     * Runs on the executor. It measures the thumbnail directory and the temp-named entries beside
     * it, then posts both sizes to the UI thread.
     */
    private void scanCleanSizes(View sheet) {
        if (destroyed.get()) return;
        long thumbSize = 0, tempSize = 0;

        // 扫描剪辑缩略图
        try {
            File thumbDir = new File(MyVideoApp.thumbsDir);
            // A missing thumbnail directory counts as 0 bytes.
            thumbSize = thumbDir.exists() ? calcDirSize(thumbDir, 0) : 0;
        } catch (Exception ignored) {}

        // 扫描临时文件
        try {
            // Temp entries are looked for only directly inside the parent of thumbsDir, not in
            // deeper directories.
            File videoDirParent = new File(MyVideoApp.thumbsDir).getParentFile();
            if (videoDirParent != null && videoDirParent.exists()) {
                File[] tempFiles = videoDirParent.listFiles();
                if (tempFiles != null) {
                    for (File f : tempFiles) {
                        // An entry counts as temporary when its name contains "tmp" or ends in
                        // ".temp"; matched directories are measured recursively.
                        if (f.getName().contains("tmp") || f.getName().endsWith(".temp")) {
                            tempSize += calcDirSize(f, 0);
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        // Checked before posting, because the dialog may outlive the fragment's view.
        if (getActivity() == null || destroyed.get()) return;
        long thumbS = thumbSize, tempS = tempSize;
        getActivity().runOnUiThread(() -> updateCleanSizes(sheet, thumbS, tempS));
    }

    /**
     * Fills the dialog's size labels on the UI thread and then recomputes the estimated total.
     */
    private void updateCleanSizes(View sheet, long thumbSize, long tempSize) {
        if (destroyed.get()) return;
        // 缩略图
        TextView tvThumb = sheet.findViewById(R.id.tv_clean_thumbnail_size);
        if (tvThumb != null) tvThumb.setText(formatSize(thumbSize));

        // 临时文件
        TextView tvTemp = sheet.findViewById(R.id.tv_clean_temp_size);
        if (tvTemp != null) tvTemp.setText(formatSize(tempSize));

        // 缓存
        TextView tvLarge = sheet.findViewById(R.id.tv_clean_large_size);
        // The cache size is shown only when it is above 50 MiB (52,428,800 bytes); below that, or
        // when still -1, the label reads "0 B".
        if (tvLarge != null && cacheSize > 50L * 1024 * 1024) {
            tvLarge.setText(formatSize(cacheSize));
        } else if (tvLarge != null) {
            tvLarge.setText("0 B");
        }

        // 重复视频
        TextView tvDup = sheet.findViewById(R.id.tv_clean_duplicate_size);
        // The duplicate-video size is always shown as a placeholder.
        if (tvDup != null) tvDup.setText("--");

        // Called after the labels are set so the total matches the switch states at that moment.
        updateCleanTotal(sheet);
    }

    /**
     * Deletes whatever the switches select, closes the sheet, reports the bytes measured, and
     * starts a new storage scan.
     */
    private void cleanNow(View sheet, BottomSheetDialog dialog, View v) {
        // Sizes are summed before deletion, so the reported figure is the size measured just
        // before the delete calls.
        long freed = clearSelectedCaches(sheet);
        dialog.dismiss();
        if (freed > 0) ToastUtils.showShort(getString(R.string.about_cleaned_format, formatSize(freed)));
        // Set to 0 at once so a new dialog opened before the rescan finishes estimates nothing
        // from the old cache size.
        cacheSize = 0;
        loadStorageInfoAsync();
    }

    /**
     * The four switch handlers all recompute the total the same way; only the large-cache switch
     * changes its result.
     */
    private void onDuplicateSwitch(View sheet, CompoundButton b, boolean c) { updateCleanTotal(sheet); }

    private void onLargeSwitch(View sheet, CompoundButton b, boolean c) { updateCleanTotal(sheet); }

    private void onTempSwitch(View sheet, CompoundButton b, boolean c) { updateCleanTotal(sheet); }

    private void onThumbnailSwitch(View sheet, CompoundButton b, boolean c) { updateCleanTotal(sheet); }

    /**
     * The estimate includes only the cache size, and only when the large switch is checked and the
     * size is positive; the thumbnail, temp and duplicate switches do not change it.
     */
    private void updateCleanTotal(View sheet) {
        long total = 0;
        // 预估总量只计入缓存
        SwitchCompat swLarge = sheet.findViewById(R.id.switch_large);
        if (swLarge != null && swLarge.isChecked() && cacheSize > 0) total += cacheSize;
        TextView tvTotal = sheet.findViewById(R.id.tv_clean_total);
        if (tvTotal != null) tvTotal.setText(getString(R.string.about_clean_total_format, formatSize(total)));
    }

    /**
     * Each checked switch measures and then deletes its own target: cache directories, the
     * thumbnail directory, or temp-named entries. An exception inside one target stops that target
     * but not the others.
     */
    private long clearSelectedCaches(View sheet) {
        long total = 0;
        SwitchCompat swLarge = sheet.findViewById(R.id.switch_large);
        if (swLarge != null && swLarge.isChecked()) {
            try {
                File internal = getActivity().getCacheDir();
                if (internal != null && internal.exists()) {
                    // Only the contents are removed with deleteAllInDir; the cache directory
                    // itself stays.
                    total += calcDirSize(internal, 0);
                    FileUtils.deleteAllInDir(internal);
                }
                File external = getActivity().getExternalCacheDir();
                if (external != null && external.exists()) {
                    total += calcDirSize(external, 0);
                    FileUtils.deleteAllInDir(external);
                }
            } catch (Exception ignored) {}
        }
        SwitchCompat swThumb = sheet.findViewById(R.id.switch_thumbnail);
        if (swThumb != null && swThumb.isChecked()) {
            try {
                File thumbDir = new File(MyVideoApp.thumbsDir);
                if (thumbDir.exists()) {
                    total += calcDirSize(thumbDir, 0);
                    FileUtils.deleteAllInDir(thumbDir);
                }
            } catch (Exception ignored) {}
        }
        // 临时文件
        SwitchCompat swTemp = sheet.findViewById(R.id.switch_temp);
        if (swTemp != null && swTemp.isChecked()) {
            try {
                File parent = new File(MyVideoApp.thumbsDir).getParentFile();
                if (parent != null && parent.exists()) {
                    File[] files = parent.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            // The same name rule as scanCleanSizes, so the dialog estimate and the
                            // deletion cover the same entries.
                            if (f.getName().contains("tmp") || f.getName().endsWith(".temp")) {
                                total += calcDirSize(f, 0);
                                FileUtils.delete(f);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
        // Returns the bytes measured before deletion; 0 when nothing was checked or found.
        return total;
    }

    // ===== 主题适配 =====

    @Override
    public void onThemeChanged() {
        // Skipped while the fragment has no view or is detached, because the theme is loaded
        // through the activity.
        if (getView() == null || !isAdded() || getActivity() == null) return;
        ThemeManager.AppTheme t = ThemeManager.loadTheme(getActivity());
        applyThemeColors(t);
    }

    /**
     * Recolours the header gradient, header texts, theme row value, item icons and refresh
     * spinner, then hands the whole view tree to ThemeManager.
     */
    @SuppressLint("SetTextI18n")
    public void applyThemeColors(ThemeManager.AppTheme t) {
        if (getView() == null || !isAdded()) return;

        // Text colour for content on the primary-coloured header, and the accent colour used on
        // light backgrounds.
        int textOnPrimary = t.getTextOnPrimaryColor();
        int accentOnLight = t.getAccentOnLightColor();

        // 头部渐变
        View headerArea = getView().findViewById(R.id.header_area);
        // The header gradient runs from bottom-left to top-right through the primary, centre and
        // end colours of the theme.
        if (headerArea != null) {
            android.graphics.drawable.GradientDrawable gd =
                    new android.graphics.drawable.GradientDrawable(
                            android.graphics.drawable.GradientDrawable.Orientation.BL_TR,
                            new int[]{t.getPrimaryColor(), t.getGradientCenterColor(), t.getGradientEndColor()});
            headerArea.setBackground(gd);
        }

        // 头部文本
        TextView tvUserName = getView().findViewById(R.id.tv_user_name);
        if (tvUserName != null) tvUserName.setTextColor(textOnPrimary);
        TextView tvUserDesc = getView().findViewById(R.id.tv_user_desc);
        // Keeps the RGB of textOnPrimary and replaces its alpha with 0xB3 (179 of 255, about 70
        // %), so the description is a dimmer version of the name colour.
        if (tvUserDesc != null) tvUserDesc.setTextColor((textOnPrimary & 0x00FFFFFF) | 0xB3000000);

        TextView tvV = getView().findViewById(R.id.tv_vip_badge);
        // The VIP badge text is overwritten here with "V" plus the version name.
        if (tvV != null) { tvV.setTextColor(textOnPrimary); tvV.setText("V" + AppUtils.getVersionName(getActivity())); }

        // 主题设置项的当前值 — 用明亮主题色适配深色背景
        ItemViewHolder themeHolder = getItemHolder(R.id.item_theme_setting);
        // The theme row's value is rewritten so it follows the newly chosen theme without
        // rebinding the row.
        if (themeHolder != null) {
            themeHolder.value.setText(t.displayName);
            themeHolder.value.setTextColor(accentOnLight);
            themeHolder.value.setVisibility(View.VISIBLE);
        }

        // 列表项图标着色
        tintItemIcons(t);

        // 下拉刷新色
        if (swipeRefresh != null) swipeRefresh.setColorSchemeColors(t.getPrimaryColor());

        // 统一应用主题到所有列表项和卡片
        View root = getView();
        // Applied last, after the specific colours above, through ThemeManager's own handling of
        // the view tree.
        if (root instanceof ViewGroup) {
            ThemeManager.applyThemeToViews((ViewGroup) root, getContext());
        }
    }

    /**
     * Re-applies the white SRC_IN filter to the listed rows, which are all rows bound through
     * bindItemDefault or bindItem with tinting; rows without a holder are skipped.
     */
    private void tintItemIcons(ThemeManager.AppTheme t) {
        int[] actionIds = {
                R.id.item_clear_cache, R.id.item_theme_setting, R.id.item_kf_qq,
                R.id.item_feed_back, R.id.item_update, R.id.item_privacy_policy, R.id.item_agreement_title,
        };
        for (int id : actionIds) {
            ItemViewHolder h = getItemHolder(id);
            if (h != null && h.icon != null)
                h.icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
    }

    // ===== 生命周期 =====

    @Override
    public void onDestroyView() {
        // Set before unbinding, so posted runnables and executor tasks that check the flag stop
        // before they reach views that are being released.
        destroyed.set(true);
        // ButterKnife clears the bound fields; the null checks across this class guard the code
        // paths that may run afterwards.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The executor lives as long as the fragment, not the view, so it is stopped only here;
        // shutdownNow interrupts a running scan and drops queued ones.
        executor.shutdownNow();    // 停止异步线程，不等待任务完成
        super.onDestroy();
    }

    // ===== 内部类 =====

    static class ItemViewHolder {
        /**
         * All views are looked up by fixed child ids in the row layout; bindItem uses icon, title,
         * value, subtitle and badge without null checks, so every row layout must contain them.
         */
        final ImageView icon;
        final TextView title;
        final TextView value;
        final TextView subtitle;
        final TextView badge;
        final ImageView arrow;
        final View iconBg;
        final View badgeNew;

        /**
         * Resolves the child views once per row so later binds do not repeat findViewById.
         */
        ItemViewHolder(View root) {
            icon = root.findViewById(R.id.iv_icon);
            title = root.findViewById(R.id.tv_title);
            value = root.findViewById(R.id.tv_value);
            subtitle = root.findViewById(R.id.tv_subtitle);
            badge = root.findViewById(R.id.tv_badge);
            arrow = root.findViewById(R.id.iv_arrow);
            iconBg = root.findViewById(R.id.view_icon_bg);
            badgeNew = root.findViewById(R.id.view_badge_new);
        }
    }

    // ===== 工具方法 =====

    private static long calcDirSize(File dir, int depth) {
        // Returns 0 for null or missing files and for anything more than 10 levels below the
        // starting directory, which is depth 0.
        if (dir == null || !dir.exists() || depth > 10) return 0;
        // 单文件直接返回长度
        if (dir.isFile()) return dir.length();

        long size = 0;
        // listFiles returns null for unreadable directories, which then count as 0 bytes.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Files add their length and subdirectories recurse one level deeper; for example
                // a directory holding a 2 KB file and a subdirectory with a 3 KB file gives 5 KB.
                size += f.isFile() ? f.length() : calcDirSize(f, depth + 1);
            }
        }
        return size;
    }

}
