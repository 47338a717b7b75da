/*
 * Holds one immutable entry of a feature list: string and icon resource ids, a sort position, an
 * enabled flag, a feature number and a group. All values are fixed at construction, and getFuncKey
 * builds a string key from the feature number.
 */
package com.daltero.dratelor.fragment;

import android.support.annotation.StringRes;

public class FunctionItem {

    public enum Group {
        COMMON,      // 常用功能
        ADVANCED,    // 高级功能
        CREATIVE     // 创作工具
    }

    private final int id;
    @StringRes
    private final int titleRes;
    @StringRes
    private final int descRes;
    private final int iconRes;
    private final int order;
    private final boolean enabled;
    private final int featureId;
    private final Group group;

    /**
     * Stores the arguments as given: resource ids are not validated, and group may be null.
     */
    public FunctionItem(int id, 
                       @StringRes int titleRes, 
                       @StringRes int descRes,
                       int iconRes, 
                       int order, 
                       boolean enabled, 
                       int featureId,
                       Group group) {
        this.id = id;
        this.titleRes = titleRes;
        this.descRes = descRes;
        this.iconRes = iconRes;
        this.order = order;
        this.enabled = enabled;
        this.featureId = featureId;
        this.group = group;
    }

    @StringRes
    public int getTitleRes() {
        return titleRes;
    }

    @StringRes
    public int getDescRes() {
        return descRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * Returned as stored; nothing here sorts items, so equal or negative values pass through.
     */
    public int getOrder() {
        return order;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getFeatureId() {
        return featureId;
    }

    /**
     * 获取功能的 key
     */
    public String getFuncKey() {
        // For example, featureId 12 gives "func_12" and -3 gives "func_-3"; items with the same
        // featureId get the same key.
        return "func_" + featureId;
    }
}
