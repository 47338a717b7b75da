/*
 * Builds the home screen of a video editor: a searchable, grouped two-column grid of editing
 * features, a horizontal row of frequently used features and a row of recently used ones, all
 * drawn from the one list made in buildFunctionList. onCreateView sets things up in a fixed order.
 * The usage tracker must exist before the full list is built and sorted, and functionItems must be
 * filled before the quick and recent sections look items up in it. A tap goes through
 * onFunctionClick, which may divert to a VIP guide sheet or a storage-permission screen. It then
 * records the open, refreshes the usage-driven sections and starts an editor chosen by feature id.
 * Theme colours are applied again on resume, on unhide and through the ThemeManager callback, once
 * at once and once more after the next layout pass.
 */
package com.daltero.dratelor.fragment;

import android.Manifest;
import android.app.ui.PermissionTransferUI;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lansosdk.LansongInit;
import com.nil.sdk.ui.BaseFragmentV4;
import com.nil.sdk.utils.AppUtils;
import com.nil.sdk.utils.AskPermissionUtil;
import com.daltero.dratelor.R;
import com.daltero.dratelor.activity.ShortcutActivity;
import com.daltero.dratelor.activity.VideoEditActivityNew;
import com.daltero.dratelor.activity.VideoMergeActivity;
import com.daltero.vedit.bean.VideoEditParameterBean;
import com.xvx.sdk.payment.utils.PayUtils;
import com.xvx.sdk.payment.vo.OrderBeanV2;

import java.util.ArrayList;
import java.util.List;

import app.dratelor.EdgeItemDecoration;
import app.dratelor.FunctionAdapter;
import app.dratelor.RecentFunctionAdapter;
import app.dratelor.GroupedFunctionAdapter;
import app.dratelor.FunctionUsageTracker;
import app.dratelor.SpacingDecoration;

/**
 * 首页功能列表
 * <p>
 * 包含：
 * 1. 搜索栏（带聚焦/失焦动态效果）
 * 2. 常用功能区
 * 3. 最近使用区
 * 4. 分组网格布局的功能列表
 * 5. 空状态占位提示
 * 6. 列表刷新动画
 */
public class IndexFragment extends BaseFragmentV4 implements ThemeManager.ThemeChangeListener {

    Unbinder unbinder;

    // ===== 搜索区域 =====
    @BindView(R.id.tv_subtitle)
    TextView tvSubtitle;

    /**
     * Its background is swapped by bindSearchListeners and onThemeChanged between a generated
     * bordered drawable (while etSearch has focus) and the bg_search_capsule resource (otherwise).
     */
    @BindView(R.id.search_container)
    View searchContainer;

    /**
     * Its alpha follows search focus: 1.0 while focused, 0.4 after focus is lost.
     */
    @BindView(R.id.iv_search_icon)
    ImageView ivSearchIcon;

    /**
     * Every text change runs filterFunctions on the trimmed text, so the grid always reflects the
     * current query.
     */
    @BindView(R.id.et_search)
    EditText etSearch;

    /**
     * Visible only while the trimmed query is non-empty; tapping it empties the box and restores
     * the full list.
     */
    @BindView(R.id.iv_clear_search)
    ImageView ivClearSearch;

    // ===== 常用功能区 =====
    @BindView(R.id.rv_quick_actions)
    RecyclerView rvQuickActions;

    // ===== 最近使用区 =====
    @BindView(R.id.recent_section)
    LinearLayout recentSection;

    /**
     * Gets its layout manager and adapter lazily: setupRecentSection attaches them only when
     * history exists, otherwise refreshRecentSection attaches them on the first recorded open.
     */
    @BindView(R.id.rv_recent)
    RecyclerView rvRecent;

    /**
     * Shown exactly when recentSection is hidden; both are switched together on the single
     * hasRecent() check.
     */
    @BindView(R.id.recent_empty_hint)
    View recentEmptyHint;

    // ===== 功能列表 =====
    @BindView(R.id.rv_functions)
    RecyclerView rvFunctions;

    /**
     * 当前是否已付费（VIP）
     */
    private boolean hasPaid;

    // 全量数据（分组标题 + 功能项），作为过滤的母本
    private List<Object> allItems;

    // 从全量数据中抽出的功能项，供常用/最近使用区查找
    private List<FunctionItem> functionItems;

    // 交给 Adapter 显示的数据（搜索时会被过滤）
    private List<Object> displayItems;

    /**
     * Holds the same list instance as displayItems. filterFunctions mutates that list in place and
     * then notifies, so assigning a new list to displayItems would leave this adapter showing
     * stale rows.
     */
    private GroupedFunctionAdapter functionAdapter;

    // 使用记录存储
    private FunctionUsageTracker usageStore;

    // 常用功能区适配器
    private FunctionAdapter quickActionAdapter;

    // 最近使用区适配器
    private RecentFunctionAdapter recentAdapter;

    /**
     * Static, so the SDK init in initLanSo runs once per process rather than once per fragment
     * instance; the flag is set only after LansongInit.initLanSo() returns without throwing.
     */
    private static boolean lanSoInitialized = false;

    /**
     * Order matters here: views must be bound first, usageStore must exist before
     * setupFunctionList sorts with it, and setupFunctionList must fill functionItems before the
     * quick and recent sections look items up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_index, container, false);
        // Until this call every @BindView field is null; all setup methods below depend on it
        // having run.
        unbinder = ButterKnife.bind(this, view);

        // 初始化使用记录
        usageStore = new FunctionUsageTracker(getContext());

        // 初始化功能列表
        setupFunctionList();

        // 初始化常用功能区
        setupQuickActions();

        // 初始化最近使用区
        setupRecentSection();

        // 绑定搜索功能
        bindSearchListeners();

        // 更新副标题（如果有使用记录则显示使用次数）
        updateSubtitle();

        // 查询当前用户是否已付费
        refreshVipState();

        // 应用主题颜色
        ThemeManager.applyThemeToView(view, getContext());

        // 应用主题到 Adapter
        if (functionAdapter != null) {
            // The adapter colours its own item views, which applyThemeToView above cannot reach
            // because no rows have been laid out yet.
            functionAdapter.applyTheme(getContext());
        }

        // 布局完成后再对整个视图树做一次主题回填
        if (rvFunctions != null) {
            // post defers the pass until after the RecyclerView's first layout, so the item views
            // the adapter creates also get their theme drawables.
            rvFunctions.post(() -> refreshThemeAfterLayout());
        }

        return view;
    }

    /**
     * 布局完成后刷新主题
     */
    private void refreshThemeAfterLayout() {
        // The posted runnable can run after the fragment was detached or its view destroyed; in
        // that case there is nothing to theme and getContext() could be null.
        if (!isAdded() || getView() == null) return;
        ThemeManager.AppTheme theme = ThemeManager.loadTheme(getContext());
        // Loads the theme fresh instead of caching it, so a theme change between posting and
        // running is still honoured.
        ThemeManager.applyThemeDrawables((ViewGroup) getView(), theme);
    }

    /**
     * 初始化功能列表
     */
    private void setupFunctionList() {
        // 首次刷新VIP状态
        hasPaid = OrderBeanV2.hasPay();

        // 构建完整可见的列表
        allItems = buildFunctionList();

        // 抽取所有功能项以供单独查找
        functionItems = new ArrayList<>();
        // allItems mixes String group headers and FunctionItem entries; only the FunctionItem
        // entries are kept, in build order, for lookups by feature id and by usage.
        for (Object o : allItems) {
            if (o instanceof FunctionItem) {
                functionItems.add((FunctionItem) o);
            }
        }

        // Runs before displayItems is copied below, so whatever order usageStore leaves in
        // allItems is the order that both the unfiltered grid and every search result use.
        usageStore.sortRuns(allItems);

        // A separate copy: filterFunctions clears and refills displayItems, and allItems must stay
        // intact as the source to filter from.
        displayItems = new ArrayList<>(allItems);

        // hasPaid is only the value at creation time; refreshVipState later pushes new values
        // through setShowDetails without rebuilding the adapter.
        functionAdapter = new GroupedFunctionAdapter(
                displayItems,
                item -> onFunctionClick(item),
                hasPaid,
                usageStore
        );
        functionAdapter.setLongClickListener(item -> showFunctionLongClickMenu(item));

        // === 分组网格卡片（两列） ===
        // 类型 0 与类型 2 占满整行，其余功能项占一列
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        // Two-column grid: full-width rows for view types 0 and 2, half-width cells for everything
        // else.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With nothing to show, the single full-width fallback span avoids asking the
                // adapter for a view type at a position that has no data.
                if (displayItems.isEmpty()) return 2;
                int type = functionAdapter.getItemViewType(position);
                // Example: display list [header, card, card, card] gives spans 2, 1, 1, 1, so the
                // header takes row one, the first two cards share row two and the third card sits
                // alone on row three.
                return (type == 0 || type == 2) ? layoutManager.getSpanCount() : 1;
            }
        });
        rvFunctions.setLayoutManager(layoutManager);
        // Nested scrolling off so that this grid scrolls with its enclosing scroll container
        // instead of on its own.
        rvFunctions.setNestedScrollingEnabled(false);
        rvFunctions.setHasFixedSize(false);

        // 添加间距
        float dp12 = 12 * getResources().getDisplayMetrics().density;
        // Pixel values scale with density: on a density 3.0 screen dp12 is 36 and dp4 is 12; the
        // int casts below truncate fractions.
        float dp4 = 4 * getResources().getDisplayMetrics().density;
        rvFunctions.addItemDecoration(new SpacingDecoration((int) dp12, (int) dp4));

        // 边缘线间距
        rvFunctions.addItemDecoration(new EdgeItemDecoration(rvFunctions));

        // === 列表刷新动画 ===
        rvFunctions.setLayoutAnimation(
                AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_fade_in));

        // The fade-in layout animation set above plays on the first layout, and filterFunctions
        // replays it through scheduleLayoutAnimation after each query.
        rvFunctions.setAdapter(functionAdapter);
    }

    // ================================================================
    // ==================== 常用功能区 ====================
    // ================================================================

    /**
     * 初始化常用功能区（横向列表）
     * 有使用记录时按使用记录展示，否则展示默认推荐
     */
    private void setupQuickActions() {
        // Reads functionItems, so setupFunctionList must have run already.
        List<FunctionItem> quickItems = buildQuickActionItems();
        quickActionAdapter = new FunctionAdapter(quickItems, item -> onFunctionClick(item));

        // Horizontal, not reversed, so items appear left to right in the order
        // buildQuickActionItems returns.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        rvQuickActions.setLayoutManager(layoutManager);
        rvQuickActions.setNestedScrollingEnabled(false);
        // refreshQuickActions later swaps in a new adapter but keeps the layout manager attached
        // here.
        rvQuickActions.setAdapter(quickActionAdapter);
    }

    /**
     * 构建常用功能项
     * 优先取使用记录中的常用项；无记录时取默认推荐
     */
    private List<FunctionItem> buildQuickActionItems() {
        // 优先按使用频率取
        List<FunctionItem> frequent = usageStore.getFrequentItems(functionItems);
        // A null or empty frequent list means no history worth showing yet, and the fixed defaults
        // below are used instead.
        if (frequent != null && !frequent.isEmpty()) {
            return frequent;
        }

        // 无使用记录 → 取默认推荐的5个基础功能
        List<FunctionItem> defaults = new ArrayList<>();
        // The display order of the defaults follows this array, not the grid order: per the
        // buildFunctionList entries these ids are cut, merge, add BGM, compress and extract BGM.
        int[] defaultKeys = {23, 27, 24, 25, 26}; // 裁剪、合并、添加BGM、压缩、提取BGM
        for (int key : defaultKeys) {
            // Linear search by featureId, taking the first match; a key with no matching item is
            // skipped, so the result can hold fewer than five items.
            for (FunctionItem item : functionItems) {
                if (item.getFeatureId() == key) {
                    defaults.add(item);
                    break;
                }
            }
        }
        return defaults;
    }

    /**
     * 刷新常用功能区数据
     */
    private void refreshQuickActions() {
        List<FunctionItem> quickItems = buildQuickActionItems();
        // Builds a fresh adapter on each refresh instead of updating the old one, so the row is
        // fully rebound with the current frequent items.
        quickActionAdapter = new FunctionAdapter(quickItems, item -> onFunctionClick(item));
        rvQuickActions.setAdapter(quickActionAdapter);
    }

    // ================================================================
    // ==================== 最近使用区 ====================
    // ================================================================

    /**
     * 初始化最近使用区
     */
    private void setupRecentSection() {
        // One hasRecent() check drives both visibilities, keeping the section and its empty hint
        // mutually exclusive.
        if (usageStore.hasRecent()) {
            recentSection.setVisibility(View.VISIBLE);
            recentEmptyHint.setVisibility(View.GONE);

            // Recent items are resolved against functionItems, so history keys without a matching
            // item cannot appear.
            List<FunctionItem> recentItems = usageStore.getRecentItems(functionItems);
            recentAdapter = new RecentFunctionAdapter(recentItems, item -> onFunctionClick(item));

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                    LinearLayoutManager.HORIZONTAL, false);
            rvRecent.setLayoutManager(layoutManager);
            rvRecent.setNestedScrollingEnabled(false);
            rvRecent.setAdapter(recentAdapter);
        } else {
            recentSection.setVisibility(View.GONE);
            recentEmptyHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 刷新最近使用区数据
     */
    private void refreshRecentSection() {
        if (usageStore.hasRecent()) {
            recentSection.setVisibility(View.VISIBLE);
            recentEmptyHint.setVisibility(View.GONE);

            List<FunctionItem> recentItems = usageStore.getRecentItems(functionItems);
            // The adapter is null when the fragment started with no history; the first recorded
            // open then wires the list here, and later opens update in place.
            if (recentAdapter == null) {
                recentAdapter = new RecentFunctionAdapter(recentItems, item -> onFunctionClick(item));
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                        LinearLayoutManager.HORIZONTAL, false);
                rvRecent.setLayoutManager(layoutManager);
                rvRecent.setNestedScrollingEnabled(false);
                rvRecent.setAdapter(recentAdapter);
            } else {
                // Reuses the existing adapter and layout manager and only replaces its items.
                recentAdapter.setItems(recentItems);
            }
        } else {
            recentSection.setVisibility(View.GONE);
            recentEmptyHint.setVisibility(View.VISIBLE);
        }
    }

    // ================================================================
    // ==================== 副标题 ====================
    // ================================================================

    /**
     * 更新副标题（根据使用情况动态显示）
     * 有使用记录时显示总使用次数，无记录时显示默认文案
     */
    private void updateSubtitle() {
        int totalOpens = usageStore.getTotalOpens();
        // Example: with 3 recorded opens the subtitle_used_count format is filled with 3; with 0
        // the default text is shown instead.
        if (totalOpens > 0) {
            tvSubtitle.setText(getString(R.string.subtitle_used_count, totalOpens));
        } else {
            tvSubtitle.setText(getString(R.string.subtitle_default));
        }
    }

    // ================================================================
    // ==================== 搜索功能 ====================
    // ================================================================

    /**
     * 绑定搜索框事件
     * 支持：输入监听、清除按钮、聚焦/失焦动态效果
     */
    private void bindSearchListeners() {
        // 聚焦/失焦切换背景与搜索图标透明度
        etSearch.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // 聚焦时：给容器加主题色边框 + 搜索图标高亮
                searchContainer.setBackground(createFocusedBackground());
                ivSearchIcon.setAlpha(1.0f);
            } else {
                // 失焦时：恢复默认背景
                searchContainer.setBackgroundResource(R.drawable.bg_search_capsule);
                ivSearchIcon.setAlpha(0.4f);
            }
        });

        // 文本变化时过滤列表
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes a whitespace-only query count as empty: the clear button hides
                // and the whole list comes back.
                String query = s.toString().trim();
                // 控制清除按钮显隐
                ivClearSearch.setVisibility(TextUtils.isEmpty(query) ? View.GONE : View.VISIBLE);
                // 过滤功能列表
                filterFunctions(query);
            }
        });

        // 清除按钮点击
        ivClearSearch.setOnClickListener(v -> {
            // Setting empty text also fires afterTextChanged above, which hides the clear button;
            // the list is then restored to all items.
            etSearch.setText("");
            filterFunctions("");
        });
    }

    /**
     * 创建聚焦状态的搜索框背景（主题色边框）
     * 细边框 + 浅灰背景
     */
    private GradientDrawable createFocusedBackground() {
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        // Fill colour is fixed; only the stroke below follows the theme.
        bg.setColor(0xFFF0F0F2);
        bg.setCornerRadius(20 * density);
        // Example: at density 2.0 the stroke is (int)(3.0 + 0.5) = 3 px and the corner radius is
        // 40 px.
        int strokeWidth = (int) (1.5f * density + 0.5f);
        int strokeColor = ThemeManager.getPrimaryColor2(getContext());
        bg.setStroke(strokeWidth, strokeColor);
        return bg;
    }

    /**
     * 搜索过滤功能列表
     * 按关键字匹配功能标题和描述，命中项前补上所属的分组标题
     */
    private void filterFunctions(String query) {
        // Clears the list the adapter holds, in place; every path below refills it before the
        // notify at the end.
        displayItems.clear();

        if (TextUtils.isEmpty(query)) {
            // 清空搜索时恢复全部数据
            displayItems.addAll(allItems);
        } else {
            // Case-insensitive match: both the query and each title and description are
            // lower-cased with the default locale.
            String lowerQuery = query.toLowerCase();
            // Holds the header of the group being scanned until that group's first hit has been
            // emitted, then becomes null for the rest of the group.
            String lastMatchedHeader = null;

            // 按顺序遍历全量数据，分组标题总在其功能项之前
            for (Object obj : allItems) {
                // Relies on buildFunctionList putting each header String right before its items; a
                // header after its items would be attached to the wrong group.
                if (obj instanceof String) {
                    lastMatchedHeader = (String) obj;
                } else if (obj instanceof FunctionItem) {
                    FunctionItem item = (FunctionItem) obj;
                    // Strings are resolved from resources on each keystroke, so matching uses the
                    // texts in the current language.
                    String title = getString(item.getTitleRes()).toLowerCase();
                    String desc = getString(item.getDescRes()).toLowerCase();

                    // Example: groups A [x, y] and B [z], where the query matches y and z, give A,
                    // y, B, z; a group with no hits adds neither header nor items.
                    if (title.contains(lowerQuery) || desc.contains(lowerQuery)) {
                        // 该分组的首个命中项：先加入分组标题
                        if (lastMatchedHeader != null) {
                            // 末尾已是分组标题时不再重复加入
                            if (displayItems.isEmpty() || !(displayItems.get(displayItems.size() - 1) instanceof String)) {
                                displayItems.add(lastMatchedHeader);
                            }
                        }
                        displayItems.add(item);
                        // 同一分组后续命中项不再加标题
                        lastMatchedHeader = null;
                    }
                }
            }
        }
        // A full notify because filtering can add, drop and reorder any rows; the span lookup
        // reads displayItems anew on the next layout.
        functionAdapter.notifyDataSetChanged();
        // 刷新搜索结果时触发列表动画
        rvFunctions.scheduleLayoutAnimation();
    }

    // ================================================================
    // ==================== 功能列表数据 ====================
    // ================================================================

    /**
     * 构建功能列表数据（分组版）
     * 按功能类型分3组：常用工具 / 进阶工具 / 创意工坊
     * 分组标题为纯文本
     */
    private List<Object> buildFunctionList() {
        // Group header Strings and FunctionItem entries share one list; filterFunctions and the
        // span lookup both depend on each header coming right before its items.
        List<Object> list = new ArrayList<>();

        // === 常用工具 ===
        list.add(getString(R.string.section_common));
        // The feature id (23 here) is the key that buildQuickActionItems, getFunctionInfoText,
        // openEditorByType and buildEditParameter all match on, so it must stay unique per item.
        list.add(new FunctionItem(R.id.btn_cutDuration,
                R.string.cut_duration,
                R.string.desc_cutter,
                R.drawable.fuc_item_3,
                R.drawable.ic_func_cutter,
                false, 23, FunctionItem.Group.COMMON));
        list.add(new FunctionItem(R.id.btn_merge,
                R.string.merge,
                R.string.desc_merge,
                R.drawable.fuc_item_7,
                R.drawable.ic_func_merge,
                false, 27, FunctionItem.Group.COMMON));
        list.add(new FunctionItem(R.id.btn_addBGM,
                R.string.add_bgm,
                R.string.desc_add_bgm,
                R.drawable.fuc_item_4,
                R.drawable.ic_func_add_bgm,
                false, 24, FunctionItem.Group.COMMON));
        list.add(new FunctionItem(R.id.btn_compress,
                R.string.compress,
                R.string.desc_compress,
                R.drawable.fuc_item_5,
                R.drawable.ic_func_compress,
                false, 25, FunctionItem.Group.COMMON));
        list.add(new FunctionItem(R.id.btn_extractBGM,
                R.string.extract_bgm,
                R.string.desc_extract_bgm,
                R.drawable.fuc_item_6,
                R.drawable.ic_func_extract_bgm,
                false, 26, FunctionItem.Group.COMMON));

        // === 进阶工具 ===
        list.add(getString(R.string.section_advanced));
        // Every item in this advanced group passes true for the boolean argument, while the common
        // and creative groups pass false.
        list.add(new FunctionItem(R.id.btn_blurWatermark,
                R.string.blur_watermark,
                R.string.desc_blur_watermark,
                R.drawable.fuc_item_1,
                R.drawable.ic_func_blur_watermark,
                true, 21, FunctionItem.Group.ADVANCED));
        list.add(new FunctionItem(R.id.btn_cutWatermark,
                R.string.cut_watermark,
                R.string.desc_cut_watermark,
                R.drawable.fuc_item_2,
                R.drawable.ic_func_cut_watermark,
                true, 22, FunctionItem.Group.ADVANCED));
        list.add(new FunctionItem(R.id.btn_addWatermark,
                R.string.add_watermark,
                R.string.desc_add_watermark,
                R.drawable.fuc_item_9,
                R.drawable.ic_func_add_watermark,
                true, 29, FunctionItem.Group.ADVANCED));
        list.add(new FunctionItem(R.id.btn_scale,
                R.string.scale,
                R.string.desc_scale,
                R.drawable.fuc_item_8,
                R.drawable.ic_func_scale,
                true, 28, FunctionItem.Group.ADVANCED));
        list.add(new FunctionItem(R.id.btn_speed,
                R.string.speed,
                R.string.desc_speed,
                R.drawable.fuc_item_10,
                R.drawable.ic_func_speed,
                true, 30, FunctionItem.Group.ADVANCED));
        list.add(new FunctionItem(R.id.btn_hFlip,
                R.string.h_flip,
                R.string.desc_h_flip,
                R.drawable.fuc_item_11,
                R.drawable.ic_func_hflip,
                true, 31, FunctionItem.Group.ADVANCED));
        list.add(new FunctionItem(R.id.btn_vFlip,
                R.string.v_flip,
                R.string.desc_v_flip,
                R.drawable.fuc_item_12,
                R.drawable.ic_func_vflip,
                true, 32, FunctionItem.Group.ADVANCED));
        list.add(new FunctionItem(R.id.btn_rotate,
                R.string.rotate,
                R.string.desc_rotate,
                R.drawable.fuc_item_13,
                R.drawable.ic_func_rotate,
                true, 33, FunctionItem.Group.ADVANCED));
        list.add(new FunctionItem(R.id.btn_reverse,
                R.string.reverse,
                R.string.desc_reverse,
                R.drawable.fuc_item_14,
                R.drawable.ic_func_reverse,
                true, 34, FunctionItem.Group.ADVANCED));

        // === 创意工坊 ===
        list.add(getString(R.string.section_creative));
        // Creative group, feature ids 35 to 38; each has its own case in buildEditParameter and
        // getFunctionInfoText.
        list.add(new FunctionItem(R.id.btn_videoToGif,
                R.string.video_to_gif,
                R.string.desc_video_to_gif,
                R.drawable.fuc_item_15,
                R.drawable.ic_func_video_to_gif,
                false, 35, FunctionItem.Group.CREATIVE));
        list.add(new FunctionItem(R.id.btn_addText,
                R.string.add_text,
                R.string.desc_add_text,
                R.drawable.fuc_item_16,
                R.drawable.ic_func_add_text,
                false, 36, FunctionItem.Group.CREATIVE));
        list.add(new FunctionItem(R.id.btn_videoFilter,
                R.string.video_filter,
                R.string.desc_video_filter,
                R.drawable.fuc_item_17,
                R.drawable.ic_func_video_filter,
                false, 37, FunctionItem.Group.CREATIVE));
        list.add(new FunctionItem(R.id.btn_gifSticker,
                R.string.gif_sticker,
                R.string.desc_gif_sticker,
                R.drawable.fuc_item_18,
                R.drawable.ic_func_gif_sticker,
                false, 38, FunctionItem.Group.CREATIVE));

        // The final list holds 3 headers and 18 function items.
        return list;
    }

    /**
     * 刷新 VIP 状态
     * 仅更新 Adapter 的 VIP 标记，不重置整个列表
     */
    public void refreshVipState() {
        // Any exception from the payment check is logged and swallowed, leaving hasPaid and the
        // adapter unchanged.
        try {
            hasPaid = OrderBeanV2.hasPay();
            if (functionAdapter != null) {
                // Updates the adapter's paid flag only; the item list is not rebuilt.
                functionAdapter.setShowDetails(hasPaid);
            }
        } catch (Exception e) {
            Log.e("IndexFragment", "Exception", e);
        }
    }

    @Override
    public void onResume() {
        // The theme may have been changed on another screen while this one was in the background.
        super.onResume();
        // 每次回到前台时刷新主题
        onThemeChanged();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // show/hide through a fragment transaction does not pass through onResume, so the theme
        // has to be applied again here when the fragment becomes visible.
        super.onHiddenChanged(hidden);
        // 重新显示时刷新主题
        if (!hidden) {
            onThemeChanged();
        }
    }

    /**
     * 主题色变化回调
     * 刷新首页所有动态颜色
     */
    @Override
    public void onThemeChanged() {
        // The callback can arrive after the view is destroyed or before it exists; without a view
        // there is nothing to recolour.
        if (getView() == null || !isAdded() || getContext() == null) return;
        ThemeManager.applyThemeToView(getView(), getContext());

        // 刷新 Adapter 主题色
        if (functionAdapter != null) {
            // Each adapter recolours its own rows; the quick and recent adapters use refresh
            // rather than applyTheme.
            functionAdapter.applyTheme(getContext());
        }
        if (recentAdapter != null) {
            recentAdapter.refresh(getContext());
        }
        if (quickActionAdapter != null) {
            quickActionAdapter.refresh(getContext());
        }

        // 对整个视图树再刷新一次图片主题
        ThemeManager.applyThemeDrawables(
                (android.view.ViewGroup) getView(),
                ThemeManager.loadTheme(getContext()));

        // 更新搜索框聚焦背景的边框色
        if (searchContainer != null && etSearch != null) {
            // The focused background is regenerated because its border colour comes from the
            // current theme; the unfocused capsule is a plain resource.
            if (etSearch.isFocused()) {
                searchContainer.setBackground(createFocusedBackground());
            } else {
                searchContainer.setBackgroundResource(R.drawable.bg_search_capsule);
            }
        }

        // 待列表布局完成后再刷一次
        if (rvFunctions != null) {
            // A second pass after the next layout covers rows the RecyclerView creates after this
            // call.
            rvFunctions.post(() -> refreshThemeAfterResume());
        }
    }

    /**
     * onResume / 主题切换后的延迟主题回填
     */
    private void refreshThemeAfterResume() {
        // Same guard as refreshThemeAfterLayout: the posted runnable may run after the view is
        // gone.
        if (!isAdded() || getView() == null) return;
        ThemeManager.AppTheme theme = ThemeManager.loadTheme(getContext());
        ThemeManager.applyThemeDrawables((android.view.ViewGroup) getView(), theme);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            // Releases the bound views; after this the @BindView fields must not be used until
            // onCreateView binds them again.
            unbinder.unbind();
        }
    }

    /**
     * 功能按钮点击事件
     * VIP 拦截、存储权限检测后打开对应功能
     */
    private void onFunctionClick(FunctionItem item) {
        // VIP 功能锁定拦截 — 弹出引导弹窗
        final boolean isVipLocked = OrderBeanV2.hasPayNoViP() && item.isEnabled();
        // A locked feature only opens the guide sheet: no permission check and no usage record
        // happen on this path.
        if (isVipLocked) {
            showVipGuideDialog(item);
            return;
        }

        // The permission check comes before recordFunctionUsage, so an open is counted only once
        // the editor can actually start.
        if (hasStoragePermission()) {
            // 记录使用（最近使用 + 使用频次）
            recordFunctionUsage(item);
            // The SDK is initialised right before the first editor launch rather than at startup.
            initLanSo();
            openEditorByType(item.getFeatureId());
        } else {
            // Opens an explanation screen and then the system permission request for the
            // permissions from getStoragePermissions; nothing happens if the user declines.
            PermissionTransferUI.start(getActivity(),
                    new PermissionTransferUI.PtVO()
                            .setTitle("视频编辑")
                            .setImgLogoID(R.drawable.tab_edit)
                            .setContent("\n\n\n\n"
                                    + "缺少存储权限，视频编辑（视频剪辑、视频压缩、视频加音乐、视频去水印、视频倒序、视频拼接等）功能暂不可使用~"
                                    + "\n\n\n\n")
                            .setAskMsgTemplate("温馨提醒：视频编辑功能需要存储权限用于读取本地视频列表，"
                                    + "然后选择视频并编辑的作品进行本地缓存，因此需要您授权${per_list}哦~")
                            .setCancel("返回")
                            .setOk("启用"),
                    getStoragePermissions(),
                    new AskPermissionUtil.DefFullCallback() {
                        @Override
                        public void onGranted(List<String> perList) {
                            // Repeats the three steps of the granted branch above, in the same
                            // order, once permission arrives.
                            recordFunctionUsage(item);
                            initLanSo();
                            openEditorByType(item.getFeatureId());
                        }
                    });
        }
    }

    /**
     * 记录功能使用
     * 更新使用记录后刷新最近使用区、常用功能区和副标题
     */
    private void recordFunctionUsage(FunctionItem item) {
        if (usageStore != null) {
            // Usage is keyed by getFuncKey, not by featureId; the same key names the pinned
            // shortcut in createShortcut.
            usageStore.recordOpen(item.getFuncKey());
        }
        // 刷新动态区域
        refreshRecentSection();
        refreshQuickActions();
        updateSubtitle();
        if (functionAdapter != null) {
            functionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * VIP功能引导对话框（BottomSheetDialog）
     */
    private void showVipGuideDialog(FunctionItem item) {
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_vip_guide, null);

        TextView tvTitle = view.findViewById(R.id.tv_vip_guide_title);
        TextView tvDesc = view.findViewById(R.id.tv_vip_guide_desc);
        View btnOpenVip = view.findViewById(R.id.btn_open_vip);
        View btnLater = view.findViewById(R.id.btn_later);

        // The title format is filled with the locked feature's own title.
        tvTitle.setText(getString(R.string.vip_feature_title, getString(item.getTitleRes())));
        tvDesc.setText(getString(R.string.vip_feature_desc));

        btnOpenVip.setOnClickListener(v -> goToVipPurchase(dialog, v));
        // Choosing later still opens the feature, through openFunction.
        btnLater.setOnClickListener(v -> openFunctionFromVipGuide(dialog, item, v));

        dialog.setContentView(view);
        // 应用主题色
        ThemeManager.applyThemeColors(view, ThemeManager.loadTheme((Context) getActivity()));
        dialog.show();
    }

    /** 弹窗按钮：前往开通VIP */
    private void goToVipPurchase(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
        // The dialog is dismissed before leaving for the purchase screen.
        PayUtils.gotoBuyViPUI(getActivity());
    }

    /** 弹窗按钮：暂不开通，直接打开功能（不记录使用） */
    private void openFunctionFromVipGuide(BottomSheetDialog dialog, FunctionItem item, View v) {
        dialog.dismiss();
        // openFunction never calls recordFunctionUsage, so opens made from the guide sheet do not
        // count toward recent or frequent use.
        openFunction(item);
    }

    /**
     * 打开功能（先检查存储权限）
     */
    private void openFunction(FunctionItem item) {
        // getActivity() is null once the fragment is detached; then nothing can be launched.
        if (item == null || getActivity() == null) return;

        String[] perList = getStoragePermissions();

        // Same permission flow as onFunctionClick, with shorter texts and without recording usage.
        if (!hasStoragePermission()) {
            PermissionTransferUI.start(getActivity(), new PermissionTransferUI.PtVO()
                            .setTitle("视频编辑").setImgLogoID(R.drawable.tab_edit)
                            .setContent("\n\n\n\n缺少存储权限，功能暂不可使用~\n\n\n\n")
                            .setAskMsgTemplate("温馨提醒：该功能需要存储权限，请授权${per_list}哦~")
                            .setCancel("返回").setOk("启用"),
                    perList, new AskPermissionUtil.DefFullCallback() {
                        @Override
                        public void onGranted(List<String> per_list) {
                            // Grant callback: initialise the SDK, then open the editor, the same
                            // order as the else branch.
                            initLanSo();
                            openEditorByType(item.getFeatureId());
                        }
                    });
        } else {
            initLanSo();
            openEditorByType(item.getFeatureId());
        }
    }

    /**
     * 长按显示操作菜单：创建快捷方式 / 功能信息
     */
    private void showFunctionLongClickMenu(FunctionItem item) {
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        View sheetView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_function_long_click, null);

        View btnShortcut = sheetView.findViewById(R.id.btn_create_shortcut);
        View btnInfo = sheetView.findViewById(R.id.btn_function_info);
        View btnCancel = sheetView.findViewById(R.id.btn_cancel);
        TextView tvTitle = sheetView.findViewById(R.id.tv_function_info_title);

        // The sheet header shows the pressed feature's title.
        tvTitle.setText(getString(item.getTitleRes()));

        btnShortcut.setOnClickListener(v -> onCreateShortcutClick(item, dialog, v));
        btnInfo.setOnClickListener(v -> onFunctionInfoClick(dialog, item, v));
        btnCancel.setOnClickListener(v -> dismissDialog(dialog, v));

        dialog.setContentView(sheetView);
        ThemeManager.applyThemeColors(sheetView, ThemeManager.loadTheme((Context) getActivity()));
        dialog.show();
    }

    /** 长按菜单：创建快捷方式点击 */
    private void onCreateShortcutClick(FunctionItem item, BottomSheetDialog dialog, View v) {
        // The shortcut is requested first, then the menu is closed.
        createShortcut(item);
        dialog.dismiss();
    }

    /** 长按菜单：功能信息点击 */
    private void onFunctionInfoClick(BottomSheetDialog dialog, FunctionItem item, View v) {
        // The menu is closed before the info sheet opens, so only one sheet shows at a time.
        dialog.dismiss();
        showFunctionInfo(item);
    }

    /** 通用：关闭对话框 */
    private static void dismissDialog(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * 创建桌面快捷方式（Android 8.0+ 使用 ShortcutManager + Adaptive Icon，否则使用 INSTALL_SHORTCUT 广播）
     */
    private void createShortcut(FunctionItem item) {
        // API 26+ tries a pinned shortcut first; any failure or missing support falls through to
        // the legacy broadcast below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0+ 使用 ShortcutManager 固定快捷方式
            try {
                ShortcutManager shortcutManager = getActivity()
                        .getSystemService(ShortcutManager.class);
                // With no ShortcutManager or no pin support on the launcher, the if body is
                // skipped and the broadcast path below runs.
                if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {
                    Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
                    shortcutIntent.setClass(getActivity(), ShortcutActivity.class);
                    // The feature id travels under "shortcut_type", the same extra key the
                    // broadcast path uses.
                    shortcutIntent.putExtra("shortcut_type", item.getFeatureId());
                    shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Icon icon = buildShortcutIcon(item);
                    // The shortcut id is getFuncKey, so pinning the same feature again reuses that
                    // id.
                    ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(
                            getActivity(), item.getFuncKey())
                            .setShortLabel(getString(item.getTitleRes()))
                            .setLongLabel(getString(item.getTitleRes()))
                            .setIcon(icon)
                            .setIntent(shortcutIntent)
                            .build();

                    // With a null callback no result comes back; the toast below shows as soon as
                    // the request is sent, before the user confirms.
                    shortcutManager.requestPinShortcut(shortcutInfo, null);
                    Toast.makeText(getActivity(), R.string.shortcut_created,
                            Toast.LENGTH_SHORT).show();
                    // Skips the broadcast path once the pin request has been sent.
                    return;
                }
            } catch (Exception ignored) {
                // fallback below
            }
        }

        // 使用 INSTALL_SHORTCUT 广播
        try {
            Intent shortcutIntent = new Intent(getActivity(), ShortcutActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            shortcutIntent.putExtra("shortcut_type", item.getFeatureId());
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Legacy launcher broadcast: the name, target intent and icon bitmap go in the
            // standard shortcut extras.
            Intent installIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                    getString(item.getTitleRes()));
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
                    buildLegacyShortcutBitmap(item));
            // Asks the launcher not to add a second icon when one already exists.
            installIntent.putExtra("duplicate", false);

            getActivity().sendBroadcast(installIntent);
            Toast.makeText(getActivity(), R.string.shortcut_created,
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Shown when building or sending the broadcast throws.
            Toast.makeText(getActivity(), R.string.shortcut_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /** 构建快捷方式图标（Android 8.0+ Adaptive Icon） */
    private Icon buildShortcutIcon(FunctionItem item) {
        // Adaptive icons exist only from API 26; earlier versions get a plain bitmap through the
        // legacy drawing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            float density = getResources().getDisplayMetrics().density;
            // 108 dp is the full adaptive icon canvas; at density 3.0 that is 324 px.
            int adaptiveSize = (int) (108 * density);

            // 背景：功能卡片图
            Drawable bgDrawable = getResources().getDrawable(item.getIconRes());
            // The card drawable is stretched over the whole canvas to form the background layer.
            Bitmap bgBitmap = Bitmap.createBitmap(adaptiveSize, adaptiveSize, Bitmap.Config.ARGB_8888);
            Canvas bgCanvas = new Canvas(bgBitmap);
            bgDrawable.setBounds(0, 0, adaptiveSize, adaptiveSize);
            bgDrawable.draw(bgCanvas);
            Drawable backgroundDrawable = new BitmapDrawable(getResources(), bgBitmap);

            // 前景：半透明白色圆形 + 功能图标
            Bitmap fgBitmap = Bitmap.createBitmap(adaptiveSize, adaptiveSize, Bitmap.Config.ARGB_8888);
            Canvas fgCanvas = new Canvas(fgBitmap);

            // 半透明白色圆形
            int circleSize = adaptiveSize - (int)(18 * density + 0.5f) * 2;
            Paint circlePaint = new Paint();
            circlePaint.setAntiAlias(true);
            circlePaint.setColor(0x33FFFFFF); // 20% 白色
            // Integer division centres the circle; an odd size loses the half pixel.
            fgCanvas.drawCircle(adaptiveSize/2, adaptiveSize/2, circleSize/2, circlePaint);

            // 功能图标
            Drawable arrowDrawable = getResources().getDrawable(item.getOrder());
            // Icon side is 60% of the circle: 216 × 0.6 + 0.5 = 130.1, truncated to 130, with
            // offset (324 − 130) / 2 = 97 to centre it.
            int arrowSize = (int)(circleSize * 0.6f + 0.5f);
            int arrowOffset = (adaptiveSize - arrowSize) / 2;
            arrowDrawable.setBounds(arrowOffset, arrowOffset,
                    arrowOffset + arrowSize, arrowOffset + arrowSize);
            arrowDrawable.draw(fgCanvas);

            Drawable foregroundDrawable = new BitmapDrawable(getResources(), fgBitmap);

            // 合成 Adaptive Icon
            AdaptiveIconDrawable adaptiveIcon = new AdaptiveIconDrawable(backgroundDrawable, foregroundDrawable);
            Bitmap iconBitmap = Bitmap.createBitmap(adaptiveSize, adaptiveSize, Bitmap.Config.ARGB_8888);
            Canvas iconCanvas = new Canvas(iconBitmap);
            adaptiveIcon.setBounds(0, 0, adaptiveSize, adaptiveSize);
            adaptiveIcon.draw(iconCanvas);

            return Icon.createWithAdaptiveBitmap(iconBitmap);
        } else {
            return Icon.createWithBitmap(buildLegacyShortcutBitmap(item));
        }
    }

    /** 构建旧版快捷方式 Bitmap */
    private Bitmap buildLegacyShortcutBitmap(FunctionItem item) {
        float density = getResources().getDisplayMetrics().density;
        // 72 dp square; at density 3.0 it is 216 px, giving a circle radius of (int)(216 × 0.30) =
        // 64.
        int size = (int) (72 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // 绘制功能卡片图
        Drawable iconDrawable = getResources().getDrawable(item.getIconRes());
        // The card fills the whole bitmap; the circle and icon are drawn over it in that order.
        iconDrawable.setBounds(0, 0, size, size);
        iconDrawable.draw(canvas);

        // 绘制半透明白色圆形
        Paint circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(0x33FFFFFF);
        int circleRadius = (int) (size * 0.30f);
        canvas.drawCircle(size / 2, size / 2, circleRadius, circlePaint);

        // 绘制功能图标
        Drawable arrowDrawable = getResources().getDrawable(item.getOrder());
        // Icon side is 44% of the bitmap: 216 × 0.44 + 0.5 = 95.54, truncated to 95, with offset
        // (216 − 95) / 2 = 60.
        int arrowSize = (int) (size * 0.44f + 0.5f);
        int arrowOff = (size - arrowSize) / 2;
        arrowDrawable.setBounds(arrowOff, arrowOff,
                arrowOff + arrowSize, arrowOff + arrowSize);
        arrowDrawable.draw(canvas);

        return bitmap;
    }

    /**
     * 显示功能信息对话框
     */
    private void showFunctionInfo(FunctionItem item) {
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        View sheetView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_function_info, null);

        TextView tvInfoTitle = sheetView.findViewById(R.id.tv_info_title);
        TextView tvInfoDesc = sheetView.findViewById(R.id.tv_info_desc);
        View btnClose = sheetView.findViewById(R.id.btn_close_info);

        // setText with a resource id resolves the string itself.
        tvInfoTitle.setText(item.getTitleRes());
        tvInfoDesc.setText(getFunctionInfoText(item.getFeatureId()));

        btnClose.setOnClickListener(v -> closeInfoDialog(dialog, v));

        dialog.setContentView(sheetView);
        ThemeManager.applyThemeColors(sheetView, ThemeManager.loadTheme((Context) getActivity()));
        dialog.show();
    }

    /** 功能信息弹窗：关闭按钮 */
    private static void closeInfoDialog(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
    }

    /** 获取功能详细说明 */
    private String getFunctionInfoText(int featureId) {
        // One case per feature id made in buildFunctionList (21 to 38); any other id falls to the
        // default text.
        switch (featureId) {
            case 21: return getString(R.string.info_blur_watermark);
            case 22: return getString(R.string.info_cut_watermark);
            case 23: return getString(R.string.info_cutter);
            case 24: return getString(R.string.info_add_bgm);
            case 25: return getString(R.string.info_compress);
            case 26: return getString(R.string.info_extract_bgm);
            case 27: return getString(R.string.info_merge);
            case 28: return getString(R.string.info_scale);
            case 29: return getString(R.string.info_add_watermark);
            case 30: return getString(R.string.info_speed);
            case 31: return getString(R.string.info_h_flip);
            case 32: return getString(R.string.info_v_flip);
            case 33: return getString(R.string.info_rotate);
            case 34: return getString(R.string.info_reverse);
            case 35: return getString(R.string.info_video_to_gif);
            case 36: return getString(R.string.info_add_text);
            case 37: return getString(R.string.info_video_filter);
            case 38: return getString(R.string.info_gif_sticker);
            default: return getString(R.string.info_default);
        }
    }

    /**
     * 获取存储权限列表（适配 SDK 33+ 细粒度权限）
     * Android 13+ 使用 READ_MEDIA_VIDEO，低版本使用 READ/WRITE_EXTERNAL_STORAGE
     */
    private String[] getStoragePermissions() {
        // TIRAMISU is API 33, from which video reading has its own media permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_VIDEO};
        }
        // Below API 33 both read and write are requested together, matching the check in
        // hasStoragePermission.
        return new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }

    /**
     * 检查存储权限是否已授予（适配 SDK 33+ 细粒度权限）
     * Android 13+ 检查 READ_MEDIA_VIDEO，低版本检查 READ/WRITE_EXTERNAL_STORAGE
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return AppUtils.hasPermission(Manifest.permission.READ_MEDIA_VIDEO);
        }
        // Below API 33 both permissions must be granted; one alone counts as missing.
        return AppUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                && AppUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void initLanSo() {
        // Guarded by the static flag, so repeated taps or new fragment instances do not initialise
        // the SDK again.
        if (!lanSoInitialized) {
            LansongInit.initLanSo();
            lanSoInitialized = true;
        }
    }

    /**
     * 根据功能类型启动对应编辑Activity
     */
    private void openEditorByType(int type) {
        // Merge and extract-BGM are handled here and return early; buildEditParameter has no case
        // for 26 or 27.
        if (type == 27) {
            // 视频合并
            VideoMergeActivity.start(getActivity(), null);
            return;
        } else if (type == 26) {
            // 提取背景音乐
            openExtractBgm();
            return;
        }

        // An id without a case in buildEditParameter yields null, and then no editor starts and no
        // message is shown.
        VideoEditParameterBean parameter = buildEditParameter(type);
        if (parameter != null) {
            VideoEditActivityNew.startEditActivity(getActivity(), parameter);
        }
    }

    /**
     * 根据功能类型构建 VideoEditParameterBean，未知类型返回 null
     */
    private VideoEditParameterBean buildEditParameter(int type) {
        // Each case sets title, tip and the type id; the flags turn on editor tools.
        // setVIPFunction(true) is set only for cases 21, 22, 28, 29, 30 and 31.
        VideoEditParameterBean parameter = null;
        switch (type) {
            case 21: // 模糊水印
                parameter = new VideoEditParameterBean();
                parameter.setTitle(R.string.blur_watermark);
                parameter.setTip(R.string.tip_blur_watermark);
                // Blur watermark opens a drag view with its own layout, while cases 22 and 29
                // share the drag_pic layout.
                parameter.setOpenDragView(true);
                parameter.setDragViewLayout(R.layout.drag_blur_watermaker);
                parameter.setVIPFunction(true);
                parameter.setType(type);
                break;
            case 22: // 去水印
                parameter = new VideoEditParameterBean();
                parameter.setTitle(R.string.cut_watermark);
                parameter.setTip(R.string.tip_cut_watermark);
                parameter.setOpenDragView(true);
                parameter.setDragViewLayout(R.layout.drag_pic);
                parameter.setVIPFunction(true);
                parameter.setType(type);
                break;
            case 23: // 剪切
                parameter = new VideoEditParameterBean();
                // Cases 23, 35, 36, 37 and 38 all enable the duration-cut tool and differ only in
                // title, tip and type.
                parameter.setOpenCutDuration(true);
                parameter.setTitle(R.string.cut_duration);
                parameter.setTip(R.string.tip_cut_duration);
                parameter.setType(type);
                break;
            case 24: // 添加背景音乐
                parameter = new VideoEditParameterBean();
                parameter.setOpenPickAudio(true);
                parameter.setTitle(R.string.add_bgm);
                parameter.setTip(R.string.tip_add_bgm);
                parameter.setType(type);
                break;
            case 25: // 压缩
                parameter = new VideoEditParameterBean();
                parameter.setOpenCompress(true);
                parameter.setTitle(R.string.compress);
                parameter.setTip(R.string.tip_compress);
                parameter.setType(type);
                break;
            case 28: // 缩放
                parameter = new VideoEditParameterBean();
                parameter.setOpenScale(true);
                parameter.setTitle(R.string.scale);
                parameter.setTip(R.string.tip_scale);
                parameter.setVIPFunction(true);
                parameter.setType(type);
                break;
            case 29: // 添加图片水印
                parameter = new VideoEditParameterBean();
                parameter.setTitle(R.string.add_watermark);
                parameter.setTip(R.string.tip_add_watermark);
                parameter.setOpenAddPic(true);
                parameter.setDragViewLayout(R.layout.drag_pic);
                parameter.setVIPFunction(true);
                parameter.setType(type);
                break;
            case 30: // 倍速
                parameter = new VideoEditParameterBean();
                parameter.setOpenSpeed(true);
                parameter.setTitle(R.string.speed);
                parameter.setTip(R.string.tip_speed);
                parameter.setVIPFunction(true);
                parameter.setType(type);
                break;
            case 31: // 水平翻转
                parameter = new VideoEditParameterBean();
                parameter.setTitle(R.string.h_flip);
                parameter.setTip(R.string.tip_h_flip);
                parameter.setVIPFunction(true);
                parameter.setType(type);
                break;
            case 32: // 垂直翻转
                // Vertical flip sets no tool flag and no VIP flag, only title, tip and type.
                parameter = new VideoEditParameterBean();
                parameter.setTitle(R.string.v_flip);
                parameter.setTip(R.string.tip_v_flip);
                parameter.setType(type);
                break;
            case 33: // 旋转
                parameter = new VideoEditParameterBean();
                parameter.setOpenRotate(true);
                parameter.setTitle(R.string.rotate);
                parameter.setTip(R.string.tip_rotate);
                parameter.setType(type);
                break;
            case 34: // 倒序
                parameter = new VideoEditParameterBean();
                parameter.setTitle(R.string.reverse);
                parameter.setTip(R.string.tip_reverse);
                parameter.setType(type);
                break;
            case 35: // 视频转Gif
                parameter = new VideoEditParameterBean();
                parameter.setOpenCutDuration(true);
                parameter.setTitle(R.string.video_to_gif);
                parameter.setTip(R.string.tip_video_to_gif);
                parameter.setType(type);
                break;
            case 36: // 添加文字
                parameter = new VideoEditParameterBean();
                parameter.setOpenCutDuration(true);
                parameter.setTitle(R.string.add_text);
                parameter.setTip(R.string.tip_add_text);
                parameter.setType(type);
                break;
            case 37: // 视频滤镜
                parameter = new VideoEditParameterBean();
                parameter.setOpenCutDuration(true);
                parameter.setTitle(R.string.video_filter);
                parameter.setTip(R.string.tip_video_filter);
                parameter.setType(type);
                break;
            case 38: // Gif贴纸
                parameter = new VideoEditParameterBean();
                parameter.setOpenCutDuration(true);
                parameter.setTitle(R.string.gif_sticker);
                parameter.setTip(R.string.tip_gif_sticker);
                parameter.setType(type);
                break;
        }
        return parameter;
    }

    /**
     * 提取背景音乐（Android 11+ 需先申请所有文件访问权限）
     */
    private void openExtractBgm() {
        // R is API 30; only on 30 and later, and only while all-files access is missing, does the
        // dialog appear first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !AppUtils.hasPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            // The prompt is built from the localised feature title plus fixed text.
            String message = getString(R.string.extract_bgm) + "功能需要所有文件访问权限用于提取视频中的音频后进行本地保存，是否允许授权所有文件访问权限？";
            AskPermissionUtil.popPermissionTipDlg(getActivity(), "权限申请", message,
                    "允许", "取消", new String[]{Manifest.permission.MANAGE_EXTERNAL_STORAGE},
                    new AskPermissionUtil.DefFullCallback() {
                        @Override
                        public void onGranted(List<String> per_list) {
                            // Once granted, the extract editor starts with the same parameters as
                            // the else branch below.
                            VideoEditParameterBean parameter = new VideoEditParameterBean();
                            parameter.setTitle(R.string.extract_bgm);
                            parameter.setTip(R.string.tip_extract_bgm);
                            parameter.setType(26);
                            VideoEditActivityNew.startEditActivity(IndexFragment.this.getActivity(), parameter);
                        }
                    });
        } else {
            VideoEditParameterBean parameter = new VideoEditParameterBean();
            parameter.setTitle(R.string.extract_bgm);
            parameter.setTip(R.string.tip_extract_bgm);
            // 26 is the extract-BGM feature id, matching the early return in openEditorByType.
            parameter.setType(26);
            VideoEditActivityNew.startEditActivity(getActivity(), parameter);
        }
    }
}
