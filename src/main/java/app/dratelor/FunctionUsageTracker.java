/*
 * Tracks how often each function is opened and which ones were opened last, all in the private
 * "function_usage" preferences. It stores each open count under the function key itself, a
 * "total_opens" counter, and a comma-joined "recent_list". recordOpen is the only method that
 * writes. The others read counts to rank items, pick frequent or recent FunctionItems, or reorder
 * runs of items under header strings. Writes use apply, so they reach disk in the background but
 * later reads through the same preferences see them at once.
 */
package app.dratelor;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltero.dratelor.fragment.FunctionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 追踪用户对各功能函数的使用频率
 * 使用 SharedPreferences 持久化存储打开次数和最近列表
 */
public class FunctionUsageTracker {

    private final SharedPreferences prefs;

    public FunctionUsageTracker(Context context) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences("function_usage", Context.MODE_PRIVATE);
    }

    /**
     * 记录一次功能打开
     */
    public void recordOpen(String funcKey) {
        // 增加打开次数
        int count = prefs.getInt(funcKey, 0);
        prefs.edit().putInt(funcKey, count + 1).putInt("total_opens", prefs.getInt("total_opens", 0) + 1).apply();

        // 更新最近列表
        Set<String> recent = loadRecentSet();
        recent.remove(funcKey); // 移到最前
        // Rebuilding the set with funcKey first puts the latest open at the head. If the list was
        // [a, b, c] and b is opened, it becomes [b, a, c].
        Set<String> newRecent = new LinkedHashSet<>();
        newRecent.add(funcKey);
        newRecent.addAll(recent);
        List<String> trimmed = new ArrayList<>(newRecent);
        // Only the 8 most recent keys are kept; the oldest are dropped from the tail.
        if (trimmed.size() > 8) {
            trimmed = trimmed.subList(0, 8); // 最多保留8个
        }
        prefs.edit().putString("recent_list", joinRecent(trimmed)).apply();
    }

    /**
     * 获取某个功能的打开次数
     */
    public int getOpenCount(String funcKey) {
        return prefs.getInt(funcKey, 0);
    }

    /**
     * 判断某个功能是否是常用功能 (打开次数 >= 3)
     */
    public boolean isFrequent(String funcKey) {
        return getOpenCount(funcKey) >= 3;
    }

    /**
     * 获取最近访问列表 (funcKey)
     */
    public List<String> getRecentList() {
        Set<String> set = loadRecentSet();
        return new ArrayList<>(set);
    }

    /**
     * 获取最近访问的 FunctionItem 列表
     */
    public List<FunctionItem> getRecentItems(List<FunctionItem> allItems) {
        List<String> recentKeys = getRecentList();
        List<FunctionItem> result = new ArrayList<>();
        // The output follows recent order. Keys with no matching item are skipped, and only the
        // first match for each key is taken.
        for (String key : recentKeys) {
            for (FunctionItem item : allItems) {
                if (item.getFuncKey().equals(key)) {
                    result.add(item);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 是否还有最近使用记录
     */
    public boolean hasRecent() {
        return !loadRecentSet().isEmpty();
    }

    /**
     * 获取常用功能列表 (按使用次数降序)，最多取 5 个
     */
    public List<FunctionItem> getFrequentItems(List<FunctionItem> allItems) {
        // 先按 openCount 降序排
        List<FunctionItem> sorted = new ArrayList<>(allItems);
        // Collections.sort is stable, so items with equal counts keep their order from allItems.
        Collections.sort(sorted, new Comparator<FunctionItem>() {
            @Override
            public int compare(FunctionItem a, FunctionItem b) {
                int countA = getOpenCount(a.getFuncKey());
                int countB = getOpenCount(b.getFuncKey());
                return countB - countA; // 降序
            }
        });

        // 取前5个有使用记录的
        List<FunctionItem> result = new ArrayList<>();
        for (FunctionItem item : sorted) {
            if (getOpenCount(item.getFuncKey()) > 0) {
                result.add(item);
                if (result.size() >= 5) break;
            }
        }

        // 如果不够5个，用功能区前面的补充
        if (result.size() < 5) {
            // Zero-count items still follow allItems order. With counts a=3, b=0 and c=7, the
            // result is c, a, then b as filler.
            for (FunctionItem item : sorted) {
                if (getOpenCount(item.getFuncKey()) == 0 && !result.contains(item)) {
                    result.add(item);
                    if (result.size() >= 5) break;
                }
            }
        }

        return result;
    }

    /**
     * 获取总打开次数
     */
    public int getTotalOpens() {
        return prefs.getInt("total_opens", 0);
    }

    /**
     * 排序分类内的功能项
     * 按使用次数降序排列同类的 FunctionItem
     */
    public void sortRuns(List<Object> dataList) {
        // 找到每个分类的起始和结束位置，在每个分类内按使用次数排序
        int catStart = -1;
        // Letting i reach size treats the end of the list as one more header, so the last section
        // is sorted too. Items before the first String are never sorted. For ["A", x, y, "B", z],
        // indices 1..2 are sorted at i=3, and the lone item at index 4 is skipped.
        for (int i = 0; i <= dataList.size(); i++) {
            boolean isNewCategory = (i == dataList.size()) || (dataList.get(i) instanceof String);
            if (isNewCategory && catStart >= 0) {
                sortSection(dataList, catStart + 1, i - 1);
                catStart = -1;
            }
            if (i < dataList.size() && dataList.get(i) instanceof String) {
                catStart = i;
            }
        }
    }

    private void sortSection(List<Object> dataList, int start, int end) {
        // A section of zero or one item needs no sorting.
        if (start >= end) return;
        // subList is a view, so sorting it reorders dataList in place.
        List<Object> section = dataList.subList(start, end + 1);
        Collections.sort(section, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                if (a instanceof FunctionItem && b instanceof FunctionItem) {
                    int countA = getOpenCount(((FunctionItem) a).getFuncKey());
                    int countB = getOpenCount(((FunctionItem) b).getFuncKey());
                    return countB - countA;
                }
                return 0;
            }
        });
    }

    private Set<String> loadRecentSet() {
        String stored = prefs.getString("recent_list", "");
        Set<String> result = new LinkedHashSet<>();
        // Keys are trimmed and blank entries are dropped. The LinkedHashSet keeps the stored order
        // and removes duplicates.
        if (!stored.isEmpty()) {
            for (String k : stored.split(",")) {
                if (!k.trim().isEmpty()) {
                    result.add(k.trim());
                }
            }
        }
        return result;
    }

    private String joinRecent(List<String> list) {
        StringBuilder sb = new StringBuilder();
        // Commas go only between entries, so [b, a] becomes "b,a".
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(list.get(i));
        }
        return sb.toString();
    }
}
