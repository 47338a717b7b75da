// Stand-in for the maker's SDK log switch (com.nil.sdk.utils.Spu): logging per tag, on in debug builds.
package com.nil.sdk.utils;

import com.nil.sdk.ui.BaseUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Spu {
    static final Set<String> openTags = new CopyOnWriteArraySet<>();

    /** Whether log output is on for this tag. */
    public static boolean isSucK(String tag) {
        return BaseUtils.getIsDebug() || openTags.contains(tag);
    }

    public static void openLog(String tag) {
        openTags.add(tag);
    }
}
