/*
 * Keeps a chosen colour theme in SharedPreferences and repaints an Activity's interface to match
 * it. Each AppTheme constant carries an id and hex colours, and loadTheme and saveTheme store the
 * theme by that id. showThemePicker builds a bottom sheet of theme cards, and tapping a card saves
 * the choice and calls refreshTheme. refreshTheme recolours the status bar and bottom navigation,
 * then walks the decor view tree, replacing hard-coded default red (#D33B30) text colours, tints
 * and backgrounds with the new theme's colours. It finally notifies every attached ThemeAware
 * fragment. Views are recognised only by exact colour matches against the default red and the
 * known theme colours, plus a view tag on text that was already recoloured.
 */
package com.daltero.dratelor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.blankj.utilcode.util.BarUtils;
import com.daltero.dratelor.R;

import java.lang.reflect.Field;
import java.util.List;

public class ThemeManager {

    /**
     * Each constant carries its stored id, a picker label, five hex colours and an icon resource,
     * in that constructor order. The ids 0–7 follow declaration order, and fromId returns the
     * first constant whose id matches.
     */
    public enum AppTheme {
        DEFAULT(0, "默认红", "#D33B30", "#B02A20", "#8B1A12", "#FFFFFF", "#D33B30", R.drawable.ic_theme_default),
        ALIPAY_BLUE(1, "宝石蓝", "#1677FF", "#0E5FD8", "#093B93", "#FFFFFF", "#1677FF", R.drawable.ic_theme_alipay),
        LOTUS_GREEN(2, "荷叶绿", "#18653d", "#0e4a28", "#08331c", "#FFFFFF", "#18653d", R.drawable.ic_theme_lotus),
        DOUYIN_BLACK(3, "暗夜黑", "#161823", "#0D0E17", "#060710", "#FFFFFF", "#FFFFFF", R.drawable.ic_theme_douyin),
        BILIBILI_PINK(4, "樱花粉", "#FB7299", "#E04F75", "#C53760", "#FFFFFF", "#FB7299", R.drawable.ic_theme_bilibili),
        MEITUAN_YELLOW(5, "土豪金", "#FFC300", "#E6A800", "#CC9500", "#333333", "#8B6914", R.drawable.ic_theme_meituan),
        WECHAT_GREEN(6, "薄荷绿", "#07C160", "#059A4C", "#038538", "#FFFFFF", "#07C160", R.drawable.ic_theme_wechat),
        CLOVE_PURPLE(7, "丁香紫", "#AB47BC", "#8E24AA", "#6A1B9A", "#FFFFFF", "#AB47BC", R.drawable.ic_theme_clove);

        /**
         * This is the value written to preferences, so changing an id makes a theme already saved
         * under it load as another theme or fall back to DEFAULT.
         */
        final int id;
        final String displayName;
        final String primaryHex;
        final String gradientCenterHex;
        final String gradientEndHex;
        /**
         * Colour for text and icons drawn on top of the primary colour; only the id-5 constant
         * uses a dark value, in line with isLightPrimary.
         */
        final String textOnPrimaryHex;
        /**
         * Used for accent text such as the picker's selected label and for SeekBar thumbs; for id
         * 3 it is white, which is why getAccentOnLightColor swaps in a dark colour for that
         * constant.
         */
        final String accentHex;
        final int iconRes;

        AppTheme(int id, String name, String primary, String gradCenter, String gradEnd,
                 String textOnPrimary, String accent, int icon) {
            this.id = id;
            this.displayName = name;
            this.primaryHex = primary;
            this.gradientCenterHex = gradCenter;
            this.gradientEndHex = gradEnd;
            this.textOnPrimaryHex = textOnPrimary;
            this.accentHex = accent;
            this.iconRes = icon;
        }

        /**
         * Linear scan over values(); an id with no constant, for example a stored 9, returns
         * DEFAULT, so a stale or corrupted preference still yields a usable theme.
         */
        public static AppTheme fromId(int id) {
            for (AppTheme t : values()) {
                if (t.id == id) return t;
            }
            return DEFAULT;
        }

        /**
         * Each getter parses its hex string anew through Color.parseColor, returning an opaque
         * ARGB int such as 0xFFD33B30 for DEFAULT's primary; an unparseable string here would make
         * the getter throw IllegalArgumentException.
         */
        public int getPrimaryColor() { return parseColor(primaryHex); }
        public int getGradientCenterColor() { return parseColor(gradientCenterHex); }
        public int getGradientEndColor() { return parseColor(gradientEndHex); }
        public int getTextOnPrimaryColor() { return parseColor(textOnPrimaryHex); }
        public int getAccentColor() { return parseColor(accentHex); }

        /**
         * 判断该主题是否为暗色主题
         */
        public boolean isDarkTheme() {
            // Identity check, so only the id-3 constant counts as dark; this drives the status bar
            // colour, the bottom navigation palette and the accent-on-light choice.
            return this == DOUYIN_BLACK;
        }

        /**
         * 判断该主题的主色是否为浅色（用于状态栏文字颜色判断）
         */
        public boolean isLightPrimary() {
            return this == MEITUAN_YELLOW;
        }

        /**
         * 获取主题色在浅色背景（白色/浅灰）上可用的颜色。
         * 暗夜黑返回其深色主色，其余主题返回 accentHex。
         */
        public int getAccentOnLightColor() {
            // The literal equals this constant's own primaryHex, so on light backgrounds the dark
            // theme shows its primary instead of its white accent.
            if (this == DOUYIN_BLACK) {
                return parseColor("#161823"); // 暗夜黑在浅色背景上用深色
            }
            // 其余主题直接使用 accentHex
            return parseColor(accentHex);
        }

        private static int parseColor(String hex) {
            return Color.parseColor(hex);
        }
    }

    /**
     * loadTheme and saveTheme share this private preference file and key, so the stored id
     * round-trips between them.
     */
    private static final String PREF_NAME = "dratelor_theme";
    private static final String KEY_SELECTED_THEME = "selected_theme";

    /**
     * A null context or a missing key both yield DEFAULT, so a fresh install starts on DEFAULT.
     * Every call rereads preferences, so callers see a theme saved moments earlier.
     */
    public static AppTheme loadTheme(Context context) {
        if (context == null) return AppTheme.DEFAULT;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int id = prefs.getInt(KEY_SELECTED_THEME, AppTheme.DEFAULT.id);
        return AppTheme.fromId(id);
    }

    /**
     * apply() writes to disk in the background but updates the in-memory preferences at once, so
     * refreshTheme, called right after this in the picker, already loads the new theme.
     */
    public static void saveTheme(Context context, AppTheme theme) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_SELECTED_THEME, theme.id).apply();
    }

    /**
     * Each ...2 helper loads the stored theme and returns one of its colours, for callers that
     * hold only a Context.
     */
    public static int getPrimaryColor2(Context context) {
        return loadTheme(context).getPrimaryColor();
    }

    public static int getTextOnPrimaryColor2(Context context) {
        return loadTheme(context).getTextOnPrimaryColor();
    }

    public static int getAccentColor2(Context context) {
        return loadTheme(context).getAccentColor();
    }

    /**
     * 获取主题色在浅色背景上可用的颜色（用于搜索页面等白色背景的TextView）
     */
    public static int getAccentOnLightColor2(Context context) {
        return loadTheme(context).getAccentOnLightColor();
    }

    // ====================================================================
    // 核心 1：applyTheme — 应用当前主题的状态栏和底部导航栏
    // ====================================================================

    /** 应用当前主题（状态栏 + 底部导航栏，不遍历视图树） */
    public static void applyTheme(Activity activity) {
        // A finishing Activity is skipped so that a window being torn down is left alone.
        if (activity == null || activity.isFinishing()) return;
        AppTheme theme = loadTheme(activity);
        applyStatusBarTheme(activity, theme);
        applyBottomNavigation(activity, theme);
    }

    /**
     * Each call makes exactly one colour call and one light-mode call, so moving from the id-5
     * theme to any other explicitly turns light status-bar mode back off.
     */
    public static void applyStatusBarTheme(Activity activity, AppTheme theme) {
        if (activity == null || activity.isFinishing()) return;
        // 暗色主题：状态栏用渐变末端的深色；其他主题：状态栏用主色
        if (theme.isDarkTheme()) {
            BarUtils.setStatusBarColor(activity, theme.getGradientEndColor());
        } else {
            BarUtils.setStatusBarColor(activity, theme.getPrimaryColor());
        }
        // 如果主色是浅色（土豪金），使用深色状态栏图标
        if (theme.isLightPrimary()) {
            BarUtils.setStatusBarLightMode(activity, true);
        } else {
            BarUtils.setStatusBarLightMode(activity, false);
        }
    }

    /**
     * Does nothing unless the Activity's layout contains R.id.bottom_navigation_bar. The library
     * setters used here take colours as hex strings, which is why primaryHex is passed rather than
     * a parsed int.
     */
    private static void applyBottomNavigation(Activity activity, AppTheme theme) {
        if (activity == null || activity.isFinishing()) return;
        BottomNavigationBar nav = activity.findViewById(R.id.bottom_navigation_bar);
        if (nav == null) return;
        // For the dark theme all three colours are fixed values, not read from the enum.
        if (theme.isDarkTheme()) {
            // 暗夜黑主题：导航栏背景深色，选中为白色，未选中为灰色
            nav.setActiveColor("#FFFFFF");
            nav.setBarBackgroundColor("#212121");
            nav.setInActiveColor("#9e9e9e");
        } else {
            // 其他主题：导航栏背景白色，选中为主色，未选中为灰色
            nav.setActiveColor(theme.primaryHex);
            nav.setBarBackgroundColor("#ffffff");
            nav.setInActiveColor("#757575");
        }
        // 保存当前选中位置，重置才能让新颜色生效
        int currentPos = nav.getCurrentSelectedPosition();
        nav.initialise();
        if (currentPos >= 0) {
            nav.selectTab(currentPos, false);
        }
    }

    // ====================================================================
    // 核心 2：showThemePicker — 弹出主题选择器
    // ====================================================================

    public static void showThemePicker(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        // Loaded once and captured by every card's click listener, so the selected-card decoration
        // and the same-theme check both use the theme stored when the sheet opened.
        AppTheme currentTheme = loadTheme(activity);

        BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.BottomSheetDialog);
        // Inflated with a null parent; the dialog supplies the parent when setContentView attaches
        // the view.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_theme_picker, null);
        dialog.setContentView(view);

        // 关闭按钮
        View btnClose = view.findViewById(R.id.btn_close_theme);
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dialog.dismiss());
        }

        // 标题
        TextView tvTitle = view.findViewById(R.id.tv_theme_title);
        if (tvTitle != null) tvTitle.setText("主题风格");

        // 当前主题名
        TextView tvCurrent = view.findViewById(R.id.tv_current_theme);
        if (tvCurrent != null) {
            tvCurrent.setText("当前：" + currentTheme.displayName);
        }

        // ====== 构建底部主题网格：4列 + 可换行 ======
        LinearLayout themeGrid = view.findViewById(R.id.theme_grid);
        LayoutInflater inflater = LayoutInflater.from(activity);
        AppTheme[] themes = AppTheme.values();
        LinearLayout row = null;
        // Converts dp to pixels. At density 3.0 the 6dp row gap becomes 18px and the 2.5dp ring
        // becomes (int) 7.5 = 7px.
        float density = activity.getResources().getDisplayMetrics().density;

        for (int i = 0; i < themes.length; i++) {
            final AppTheme theme = themes[i];

            // 每4个主题创建一个新行
            if (i % 4 == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                rowParams.bottomMargin = (int) (6 * density);
                row.setLayoutParams(rowParams);
                themeGrid.addView(row);
            }

            // 加载主题卡片
            View itemView = inflater.inflate(R.layout.item_theme_card, row, false);

            // 颜色圆点
            ImageView ivColor = itemView.findViewById(R.id.iv_theme_color);
            if (ivColor != null) {
                GradientDrawable circleDrawable = new GradientDrawable();
                circleDrawable.setShape(GradientDrawable.OVAL);
                circleDrawable.setColor(theme.getPrimaryColor());
                // Only the current theme's dot gets a ring, drawn in that theme's text-on-primary
                // colour.
                if (theme == currentTheme) {
                    circleDrawable.setStroke((int) (2.5f * density), theme.getTextOnPrimaryColor());
                }
                ivColor.setImageDrawable(circleDrawable);
            }

            // 渐变条（8个角全部圆角）
            View gradView = itemView.findViewById(R.id.view_theme_gradient);
            if (gradView != null) {
                // A left-to-right primary → centre → end gradient shows the theme's whole palette.
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{theme.getPrimaryColor(), theme.getGradientCenterColor(),
                                theme.getGradientEndColor()});
                float r = 2 * density;
                // setCornerRadii takes four (x, y) corner pairs, so eight equal values round every
                // corner by 2dp.
                gd.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});
                gradView.setBackground(gd);
            }

            // 主题名称
            TextView tvName = itemView.findViewById(R.id.tv_theme_name);
            if (tvName != null) {
                tvName.setText(theme.displayName);
                if (theme == currentTheme) {
                    // getAccentColor2 reads preferences again; it returns currentTheme's accent
                    // because nothing in this method saves before the sheet is shown.
                    tvName.setTextColor(getAccentColor2(activity));
                } else {
                    tvName.setTextColor(activity.getResources().getColor(R.color.about_text_primary));
                }
            }

            // 当前选中标记
            ImageView ivSelected = itemView.findViewById(R.id.view_theme_selected);
            if (ivSelected != null) {
                ivSelected.setVisibility(theme == currentTheme ? View.VISIBLE : View.GONE);
                if (theme == currentTheme) {
                    ivSelected.setImageTintList(ColorStateList.valueOf(theme.getTextOnPrimaryColor()));
                }
            }

            // 设置卡片布局参数
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            // A zero width with weight 1 splits each row into equal columns, so four cards each
            // take a quarter of the row.
            cardParams.leftMargin = cardParams.rightMargin = (int) (3 * density);
            itemView.setLayoutParams(cardParams);

            // 点击选择主题
            itemView.setOnClickListener(v -> {
                // Tapping the active card does nothing and leaves the sheet open. Otherwise the
                // order matters: the save comes first so that refreshTheme's loadTheme sees the
                // new id, then the sheet closes and the Activity beneath is repainted.
                if (theme == currentTheme) return;
                saveTheme(activity, theme);
                dialog.dismiss();
                refreshTheme(activity);
            });

            row.addView(itemView);
        }

        // 对弹出的主题选择器视图应用当前主题
        applyThemeColors(view, currentTheme);

        dialog.show();
    }

    // ====================================================================
    // 核心 3：refreshTheme — 切换主题后刷新当前页面
    // ====================================================================

    /** 切换主题后刷新当前页面 */
    public static void refreshTheme(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        AppTheme theme = loadTheme(activity);

        // 1. 更新状态栏颜色和底部导航栏（复用 applyTheme 的核心逻辑）
        applyChromeTheme(activity, theme);

        // 2. 遍历根视图树
        View decorView = activity.getWindow().getDecorView();
        if (decorView instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) decorView;
            applyThemeToViews(root, activity);
            applyThemeDrawables(root, theme);
        }

        // 3. 通知所有已 attach 且有 View 的 Fragment 更新主题
        applyFragmentThemes(activity, theme);

    }

    /**
     * 应用主题的 Chrome 元素（状态栏 + 底部导航栏），不遍历视图树
     */
    private static void applyChromeTheme(Activity activity, AppTheme theme) {
        if (activity == null || activity.isFinishing()) return;
        applyStatusBarTheme(activity, theme);
        applyBottomNavigation(activity, theme);
    }

    /** 深度遍历 Fragment 树，通知已 attach 的 Fragment 更新主题 */
    private static void applyFragmentThemes(Activity activity, AppTheme theme) {
        if (activity == null || activity.isFinishing()) return;
        // Only a FragmentActivity has a support FragmentManager to visit; a plain Activity stops
        // here.
        if (!(activity instanceof FragmentActivity)) return;
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        applyThemeToFragments(fragments, theme);
    }

    /**
     * Depth-first: each fragment is notified before its children. The theme argument is only
     * passed down, because onThemeChanged takes no arguments, so implementations must read the
     * stored theme themselves.
     */
    private static void applyThemeToFragments(List<Fragment> fragments, AppTheme theme) {
        if (fragments == null) return;
        for (Fragment fragment : fragments) {
            if (fragment == null) continue;
            // 跳过未 attach 或没有 View 的 Fragment
            if (fragment instanceof ThemeAware && fragment.isAdded() && fragment.getView() != null) {
                try {
                    ((ThemeAware) fragment).onThemeChanged();
                } catch (Exception ignored) {
                    // Fragment 已被回收时忽略
                }
            }
            // getChildFragmentManager throws IllegalStateException on a fragment that is not
            // attached, so a failure here skips only this fragment's children.
            try {
                List<Fragment> children = fragment.getChildFragmentManager().getFragments();
                if (children != null && !children.isEmpty()) {
                    applyThemeToFragments(children, theme);
                }
            } catch (Exception ignored) {
                // 子 FragmentManager 可能不可用
            }
        }
    }

    /** 实现此接口的 Fragment 将在切换主题时收到通知 */
    public interface ThemeAware {
        /**
         * Called with no arguments after the Activity's views are repainted; any exception it
         * throws is caught and dropped by applyThemeToFragments.
         */
        void onThemeChanged();
    }

    /** 实现此接口的 Fragment 同样在切换主题时收到通知 */
    public interface ThemeChangeListener extends ThemeAware {
        /**
         * Redeclares the same method, so implementing this interface is the same as implementing
         * ThemeAware.
         */
        void onThemeChanged();
    }

    // ====================================================================
    // 遍历视图树，将默认颜色替换为主题色
    // ====================================================================

    /** 已知主题主色集合（用于背景比对判断） */
    private static final int[] KNOWN_THEME_COLORS = {
        0xFFD33B30, 0xFF1677FF, 0xFF18653D, 0xFF161823,
        0xFFFB7299, 0xFFFFC300, 0xFF07C160, 0xFFAB47BC
    };

    private static boolean isKnownThemeColor(int color) {
        for (int c : KNOWN_THEME_COLORS) {
            if (c == color) return true;
        }
        return false;
    }

    /**
     * Unlike isKnownThemeColor, this builds its set from the enum, so it covers every constant;
     * DEFAULT's on-light colour is 0xFFD33B30 itself.
     */
    private static boolean isKnownAccentOnLightColor(int color) {
        for (AppTheme t : AppTheme.values()) {
            if (t.getAccentOnLightColor() == color) return true;
        }
        return false;
    }

    /** 最大递归深度，防止极深视图树导致 StackOverflow */
    private static final int MAX_RECURSION_DEPTH = 8;
    /** 耗时日志阈值（毫秒） */
    private static final int SLOW_THRESHOLD_MS = 16;

    /**
     * 遍历 ViewGroup 的子节点（受最大深度限制），
     * 将硬编码的默认颜色替换为当前主题色。
     */
    public static void applyThemeToViews(ViewGroup group, Context context) {
        applyThemeToViewsDepth(group, context, 0);
    }

    /**
     * The stored theme is reloaded at every ViewGroup level, so each level uses whatever is saved
     * when the walk reaches it.
     */
    private static void applyThemeToViewsDepth(ViewGroup group, Context context, int depth) {
        if (group == null || context == null) return;
        if (depth > MAX_RECURSION_DEPTH) return;

        // 仅在根节点测量耗时
        long startMs = depth == 0 ? System.currentTimeMillis() : 0;

        AppTheme theme = loadTheme(context);
        int accent = theme.getAccentColor();
        int accentLight = theme.getAccentOnLightColor();
        int primary = theme.getPrimaryColor();
        int textOnPrimary = theme.getTextOnPrimaryColor();
        // Masking keeps the RGB and caps the alpha. For example, 0xFF1677FF & 0x80FFFFFF =
        // 0x801677FF and 0xFF1677FF & 0x33FFFFFF = 0x331677FF, matching the 0x80 and 0x33 variants
        // of default red recognised below.
        int primarySemi = primary & 0x80FFFFFF;            // 50% 透明的主题色
        int primaryUltraFaint = primary & 0x33FFFFFF;      // 20% 透明的主题色

        // 获取父布局背景颜色，用于判断子 TextView 的意图
        int parentBg = getViewBackgroundColor(group);

        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == null) continue;

            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                int currentColor = tv.getCurrentTextColor();

                // 默认红文字（或已被换成某主题色的文字）→ 浅色背景上可用的主题色
                if (currentColor == 0xFFD33B30
                        || (tv.getTag(R.id.theme_text_recolored) != null && isKnownAccentOnLightColor(currentColor))) {
                    tv.setTextColor(accentLight);
                    tv.setTag(R.id.theme_text_recolored, Boolean.TRUE);
                }
                // 半透明默认红 (#80D33B30) → 半透明主题色
                else if (currentColor == 0x80D33B30) {
                    tv.setTextColor(primarySemi);
                }
                // 硬编码白色文字：仅当父布局或自身背景是主题色时
                else if (currentColor == 0xFFFFFFFF) {
                    int tvBg = getViewBackgroundColor(child);
                    // 仅当父布局或自身背景是已知主题色时才替换
                    boolean shouldSkip = false;
                    if (isKnownThemeColor(parentBg)) {
                        shouldSkip = false; // 父布局是主题色卡片 → 替换
                    } else if (isKnownThemeColor(tvBg)) {
                        shouldSkip = false; // 自身背景是主题色 → 替换
                    } else {
                        shouldSkip = true;  // 两者都不是已知主题色 → 用户意图是白色
                    }
                    if (!shouldSkip) {
                        tv.setTextColor(textOnPrimary);
                    }
                }

                if (child instanceof EditText) {
                    EditText et = (EditText) child;
                }
            }

            // ImageView → tint 含 accent 的 ImageView
            if (child instanceof ImageView) {
                ImageView iv = (ImageView) child;
                Drawable bg = iv.getBackground();
                if (bg instanceof ColorDrawable) {
                    ColorDrawable cd = (ColorDrawable) bg;
                    if (cd.getColor() == 0xFFD33B30) {
                        iv.setBackgroundColor(primary);
                    }
                }
                // 已有 tint 列表中的 accent 替换（使用 accentLight 而非 accent，
                // 因为 tint 在白色/浅色背景上使用，无论何种主题都应自适应可见性）
                ColorStateList tintList = iv.getImageTintList();
                // Only the tint list's default colour is compared, so red entries for particular
                // states inside a multi-state list are not recognised.
                if (tintList != null) {
                    int defColor = tintList.getDefaultColor();
                    if (defColor == 0xFFD33B30) {
                        iv.setImageTintList(ColorStateList.valueOf(accentLight));
                    }
                }
                // 新加 tint：ImageView 有 drawable 但没有 tint，且父布局背景是主题色
                // → 说明是白色图标放在主题色容器上，需要设置为 textOnPrimary
                if (iv.getDrawable() != null && isKnownThemeColor(parentBg) && tintList == null) {
                    iv.setImageTintList(ColorStateList.valueOf(textOnPrimary));
                }
            }

            // ProgressBar tint
            if (child instanceof ProgressBar) {
                // SeekBar extends ProgressBar, so a SeekBar gets these tints and then its own
                // branch below; the progress tint is set whatever colour it had.
                ProgressBar pb = (ProgressBar) child;
                pb.setProgressTintList(ColorStateList.valueOf(primary));
                pb.setSecondaryProgressTintList(ColorStateList.valueOf(primaryUltraFaint));
            }

            // SeekBar
            if (child instanceof SeekBar) {
                SeekBar sb = (SeekBar) child;
                sb.setProgressTintList(ColorStateList.valueOf(primary));
                sb.setThumbTintList(ColorStateList.valueOf(accent));
            }

            // Switch / SwitchCompat
            if (child instanceof SwitchCompat) {
                SwitchCompat sw = (SwitchCompat) child;
                // The checked track gets the primary and the unchecked track translucent white
                // (alpha 0x33); the thumb is always opaque white.
                sw.setTrackTintList(new ColorStateList(
                        new int[][]{{android.R.attr.state_checked}, {-android.R.attr.state_checked}},
                        new int[]{primary, 0x33FFFFFF}));
                sw.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
            }

            // 纯色背景中的默认红 → 对应透明度的主题色
            Drawable childBg = child.getBackground();
            // Three exact ARGB values of default red map to the primary at the same alpha; a
            // ColorDrawable of any other colour is untouched.
            if (childBg instanceof ColorDrawable) {
                int bgColor = ((ColorDrawable) childBg).getColor();
                if (bgColor == 0xFFD33B30) {
                    child.setBackgroundColor(primary);
                } else if (bgColor == 0x80D33B30) {
                    child.setBackgroundColor(primarySemi);
                } else if (bgColor == 0x33D33B30) {
                    child.setBackgroundColor(primaryUltraFaint);
                }
            }

            // 递归处理子 ViewGroup（受最大深度限制）
            if (child instanceof ViewGroup) {
                // Recursion follows the child's own handling; when depth + 1 reaches 9, the call
                // returns at once.
                applyThemeToViewsDepth((ViewGroup) child, context, depth + 1);
            }
        }

        // 根节点遍历完成后记录耗时
        if (depth == 0 && startMs > 0) {
            long elapsed = System.currentTimeMillis() - startMs;
            if (elapsed > SLOW_THRESHOLD_MS) {
                Log.w("ThemeManager", "applyThemeToViewGroup 耗时 " + elapsed + "ms (root="
                        + group.getClass().getSimpleName() + ")");
            }
        }
    }

    /**
     * 提取 View 的背景色（支持 ColorDrawable 和 GradientDrawable）
     */
    private static int getViewBackgroundColor(View view) {
        // Returns the ARGB colour of a plain or solid-filled gradient background, otherwise 0.
        // Zero is not in KNOWN_THEME_COLORS, so callers treat an unreadable background as not
        // themed.
        if (view == null) return 0;
        Drawable bg = view.getBackground();
        if (bg instanceof ColorDrawable) {
            return ((ColorDrawable) bg).getColor();
        }
        if (bg instanceof GradientDrawable) {
            // 🔧 GradientDrawable.getColor() 仅 API 24+，用反射兼容旧版本
            int solid = getSolidColor((GradientDrawable) bg);
            if (solid != -1) return solid;
        }
        return 0;
    }

    /**
     * 遍历指定 View 树，将硬编码的颜色值替换为当前主题色。
     */
    public static void applyThemeToView(View root, Context context) {
        // Walks any given view rather than the decor view. It then forces a fixed set of icons and
        // labels, found by id, to the on-light accent, whatever colour they had.
        if (root == null || context == null) return;

        AppTheme theme = loadTheme(context);
        int accent = theme.getAccentColor();
        int accentLight = theme.getAccentOnLightColor();
        int primary = theme.getPrimaryColor();

        // 遍历所有子 ViewGroup
        if (root instanceof ViewGroup) {
            applyThemeToViews((ViewGroup) root, context);
            // 替换 GradientDrawable 的硬编码圆角背景
            applyThemeDrawables((ViewGroup) root, theme);
        }

        // 更新常用硬编码颜色的 ImageView tint
        applyImageTint(root, R.id.ivFilter, accentLight);
        applyImageTint(root, R.id.ivSort, accentLight);
        applyImageTint(root, R.id.ivViewMode, accentLight);
        applyImageTint(root, R.id.ivViewModeSearch, accentLight);
        applyImageTint(root, R.id.ivClearSearch, accentLight);
        applyImageTint(root, R.id.iv_multi_select, accentLight);

        applyTextColor(root, R.id.tv_select_all, accentLight);
        applyTextColor(root, R.id.tvSelectAllSearch, accentLight);
        applyTextColor(root, R.id.tvSearchResult, accentLight);
    }

    private static void applyImageTint(View root, int viewId, int color) {
        View v = root.findViewById(viewId);
        if (v instanceof ImageView) {
            ((ImageView) v).setImageTintList(ColorStateList.valueOf(color));
        }
    }

    private static void applyTextColor(View root, int viewId, int color) {
        View v = root.findViewById(viewId);
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(color);
        }
    }

    // ====================================================================
    // 遍历 View 树替换 GradientDrawable 背景色（与 applyThemeToViews 配套）
    // ====================================================================

    /**
     * 遍历 ViewGroup，将硬编码 accent 颜色的 GradientDrawable 替换为主题色。
     */
    public static void applyThemeDrawables(ViewGroup group, AppTheme theme) {
        // Unlike applyThemeToViews, this has no depth limit and recurses through every nested
        // ViewGroup; the primary colour is the only replacement passed on.
        if (group == null || theme == null) return;
        int primary = theme.getPrimaryColor();
        int accent = theme.getAccentColor();

        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == null) continue;

            // ① 替换 View 自身背景
            Drawable bg = child.getBackground();
            if (bg != null) {
                // Every background goes through recolorDrawable, so a StateListDrawable background
                // is retinted on every call whatever its colours.
                recolorDrawable(bg, primary);
            }

            // ② 替换 ProgressBar 的 progressDrawable
            if (child instanceof ProgressBar) {
                Drawable pd = ((ProgressBar) child).getProgressDrawable();
                if (pd != null) {
                    recolorDrawable(pd, primary);
                }
            }

            // ③ 替换 ImageView 中的 GradientDrawable src
            if (child instanceof ImageView) {
                ImageView iv = (ImageView) child;
                Drawable iconDrawable = iv.getDrawable();
                // Only GradientDrawable sources are handled here; other image drawables are left
                // to the tint logic in applyThemeToViews.
                if (iconDrawable != null && iconDrawable instanceof GradientDrawable) {
                    recolorDrawable(iconDrawable, primary);
                }
            }

            // ④ 递归
            if (child instanceof ViewGroup) {
                applyThemeDrawables((ViewGroup) child, theme);
            }
        }
    }

    /**
     * Same value as DEFAULT's primary and as the red literal compared throughout
     * applyThemeToViews.
     */
    private static final int ACCENT_HARD_CODE = 0xFFD33B30;

    /**
     * 将 Drawable 中的硬编码 accent 颜色 (#D33B30) 替换为主题色。
     * 处理 GradientDrawable / RippleDrawable / LayerDrawable / StateListDrawable。
     */
    public static void recolorDrawable(Drawable d, int color) {
        if (d == null) return;
        // mutate() gives this view its own drawable state, so recolouring doesn't change other
        // views inflated from the same resource. Each type branch returns, so at most one type is
        // handled.
        Drawable mutated = d.mutate();

        // GradientDrawable: 直接替换纯色
        if (mutated instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) mutated;
            // 🔧 GradientDrawable.getColor() 仅 API 24+，用反射兼容旧版本
            int c = getSolidColor(gd);
            // Only exact opaque default red matches; when getSolidColor cannot read a colour it
            // returns -1, which doesn't match.
            if (c == ACCENT_HARD_CODE) {
                gd.setColor(color);
            }
            return;
        }

        // RippleDrawable: 替换 ripple 颜色（通过反射读取当前颜色）
        if (mutated instanceof RippleDrawable) {
            try {
                RippleDrawable rd = (RippleDrawable) mutated;
                ColorStateList cs = (ColorStateList) RippleDrawable.class.getMethod("getColor").invoke(rd);
                if (cs != null) {
                    int rippleColor = cs.getDefaultColor();
                    // ripple 颜色为默认红（忽略透明度）时替换为低透明度主题色
                    int rippleR = (rippleColor >> 16) & 0xFF;
                    int rippleG = (rippleColor >> 8) & 0xFF;
                    int rippleB = rippleColor & 0xFF;
                    if (rippleR == 0xD3 && rippleG == 0x3B && rippleB == 0x30) {
                        int newRipple = color & 0x1FFFFFFF; // alpha 最多 0x1F
                        ((RippleDrawable) mutated).setColor(ColorStateList.valueOf(newRipple));
                    }
                }
            } catch (Exception ignored) {}
            return;
        }

        // LayerDrawable: 遍历每层
        if (mutated instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) mutated;
            // Only direct GradientDrawable layers are checked; layers of other drawable types are
            // skipped.
            for (int j = 0; j < ld.getNumberOfLayers(); j++) {
                Drawable layer = ld.getDrawable(j);
                if (layer instanceof GradientDrawable) {
                    GradientDrawable gd = (GradientDrawable) layer;
                    // 🔧 GradientDrawable.getColor() 仅 API 24+
                    int c = getSolidColor(gd);
                    if (c == ACCENT_HARD_CODE) {
                        gd.setColor(color);
                    } else if (c == 0xFFFFF8F7) {
                        // Keeps the theme RGB and forces alpha 0x15; with 0xFFAB47BC the layer
                        // becomes 0x15AB47BC.
                        int fadedAccent = (color & 0x00FFFFFF) | 0x15000000;
                        gd.setColor(fadedAccent);
                    }
                }
            }
            return;
        }

        // StateListDrawable: 用颜色 tint 方式替换
        if (mutated instanceof StateListDrawable) {
            // The empty state set matches every state, so it has to stay last; ColorStateList
            // picks the first matching entry. SRC_ATOP keeps the drawable's own colors under the
            // transparent default.
            DrawableCompat.setTintMode(mutated, PorterDuff.Mode.SRC_ATOP);
            // Applied without checking the drawable's current colours, so any StateListDrawable
            // passed in gets its checked and selected states tinted with the given colour.
            DrawableCompat.setTintList(mutated, new ColorStateList(
                    new int[][]{{android.R.attr.state_checked, android.R.attr.state_selected},
                            {android.R.attr.state_checked}, {android.R.attr.state_selected},
                            new int[]{}},
                    new int[]{color, color, color, Color.TRANSPARENT}));
        }
    }

    /**
     * 将主题色应用到视图树及其中的按钮。
     */
    public static void applyThemeColors(View rootView, AppTheme theme) {
        // The tree walk reads the stored theme from the view's context, not the theme argument,
        // which only feeds applyButtonColors; in showThemePicker the two are the same.
        if (rootView == null || theme == null) return;
        int primary = theme.getPrimaryColor();
        int textOnPrimary = theme.getTextOnPrimaryColor();
        int accent = theme.getAccentColor();

        if (rootView instanceof ViewGroup) {
            applyThemeToViews((ViewGroup) rootView, rootView.getContext());
        }

        applyButtonColors(rootView, primary, textOnPrimary, accent);
    }

    private static void applyButtonColors(View view, int primary, int textOnPrimary, int accent) {
        if (view == null) return;

        // Every Button in the tree gets a new pill background in the primary colour with a 22dp
        // radius, replacing its old background; at density 2.0 the radius is 44px.
        if (view instanceof Button) {
            Button btn = (Button) view;
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(view.getResources().getDisplayMetrics().density * 22);
            bg.setColor(primary);
            btn.setBackground(bg);
            btn.setTextColor(textOnPrimary);
        }

        int id = view.getId();
        // These three ids get the same pill when they are TextViews; a Button is a TextView, so it
        // is styled twice with the same result. As ImageViews they instead get the fixed tint
        // 0xFF666666, which doesn't follow the theme.
        if (id == R.id.btn_open_vip  || id == R.id.btn_close_theme  || id == R.id.btn_close_info) {
            if (view instanceof TextView) {
                GradientDrawable bg = new GradientDrawable();
                bg.setShape(GradientDrawable.RECTANGLE);
                bg.setCornerRadius(view.getResources().getDisplayMetrics().density * 22);
                bg.setColor(primary);
                view.setBackground(bg);
                ((TextView) view).setTextColor(textOnPrimary);
            }
            if (view instanceof ImageView) {
                ((ImageView) view).setImageTintList(ColorStateList.valueOf(0xFF666666));
            }
        }

        // After styling the view itself, recurses into all its children with no depth limit.
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                applyButtonColors(g.getChildAt(i), primary, textOnPrimary, accent);
            }
        }
    }

    /**
     * 应用主题色到顶部状态栏和整个视图树。
     */
    public static void applyStatusBarAndDecor(Activity activity) {
        // Sets the status bar to the primary for every theme, including id 3, where
        // applyStatusBarTheme uses the gradient end colour instead; the bottom navigation and
        // fragments are not touched.
        if (activity == null || activity.isFinishing()) return;
        AppTheme theme = loadTheme(activity);
        BarUtils.setStatusBarColor(activity, theme.getPrimaryColor());
        BarUtils.setStatusBarLightMode(activity, theme.isLightPrimary());

        View decorView = activity.getWindow().getDecorView();
        if (decorView instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) decorView;
            applyThemeToViews(root, activity);
            applyThemeDrawables(root, theme);
        }
    }

    /**
     * 与 applyStatusBarAndDecor 相同。
     */
    public static void applyStatusBarAndDecorAlt(Activity activity) {
        applyStatusBarAndDecor(activity);
    }

    /**
     * 一次性应用主题到所有可见组件（状态栏 + 界面组件）。
     */
    public static void applyFullTheme(Activity activity) {
        // Does what refreshTheme does, minus the bottom navigation and the fragment notifications.
        if (activity == null || activity.isFinishing()) return;
        AppTheme theme = loadTheme(activity);
        applyStatusBarTheme(activity, theme);
        View decorView = activity.getWindow().getDecorView();
        if (decorView instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) decorView;
            applyThemeToViews(root, activity);
            applyThemeDrawables(root, theme);
        }
    }

    // ====================================================================
    // 🔧 API 兼容工具：反射获取 GradientDrawable 纯色值
    // ====================================================================
    public static int getSolidColor(GradientDrawable gd) {
        // Has three outcomes: the default colour from getColor() on API 24+, the private
        // solid-colour field read on older releases, or -1 when the colour list is null or a
        // lookup throws.
        try {
            // API 24+ 直接调用（注意：getColor() 可能返回 null，需判空）
            ColorStateList csl = (ColorStateList) GradientDrawable.class
                    .getMethod("getColor").invoke(gd);
            // getColor() returns null when no solid colour list is set, and that case is reported
            // as -1.
            return csl != null ? csl.getDefaultColor() : -1;
        } catch (NoSuchMethodException e) {
            // 旧版本反射获取 mSolidColor
            try {
                // Reads the private mGradientState.mSolidColor through reflection; if these fields
                // cannot be found or read, the inner catch returns -1.
                Field mStateField = GradientDrawable.class
                        .getDeclaredField("mGradientState");
                mStateField.setAccessible(true);
                Object mState = mStateField.get(gd);
                Field colorField = mState.getClass()
                        .getDeclaredField("mSolidColor");
                colorField.setAccessible(true);
                return colorField.getInt(mState);
            } catch (Exception ex) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

}
