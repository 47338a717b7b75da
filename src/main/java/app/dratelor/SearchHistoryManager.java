/*
 * Keeps recent search keywords, newest first, as one JSON array string in shared preferences. Each
 * public change loads the whole list, edits it in memory and saves it back. When the JSON value is
 * empty, an older comma-separated value is read instead, and the first save writes the JSON form,
 * which wins from then on.
 */
package app.dratelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchHistoryManager {
    private final SharedPreferences prefs;

    public SearchHistoryManager(Context context) {
        // Uses the application context and mode 0 (private), under the name search_history.
        this.prefs = context.getApplicationContext().getSharedPreferences("search_history", 0);
    }

    public void add(String str) {
        addWithFlag(str, -1);
    }

    public void addWithFlag(String str, int i) {
        if (TextUtils.isEmpty(str) || str.trim().isEmpty()) {
            return;
        }
        String keyword = str.trim();
        List<HistoryEntry> history = loadHistory();
        // Walks backwards so a removal does not skip the entry that shifts into its index. Every
        // copy of the keyword is removed, so the list keeps no duplicates.
        for (int size = history.size() - 1; size >= 0; size--) {
            if (history.get(size).keyword.equals(keyword)) {
                history.remove(size);
            }
        }
        history.add(0, new HistoryEntry(keyword, System.currentTimeMillis(), i));
        // Caps the list at 20. Adding a new keyword to a full list gives 21 entries, and the
        // oldest, at index 20, is dropped.
        if (history.size() > 20) {
            history = new ArrayList(history.subList(0, 20));
        }
        saveHistory(history);
    }

    public void updateFlag(String str, int i) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        String keyword = str.trim();
        List<HistoryEntry> history = loadHistory();
        // Only the first match changes, and the list is saved even when nothing matched.
        for (HistoryEntry entry : history) {
            if (entry.keyword.equals(keyword)) {
                entry.flag = i;
                break;
            }
        }
        saveHistory(history);
    }

    public List<HistoryEntry> getHistory() {
        return loadHistory();
    }

    public void remove2(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        List<HistoryEntry> history = loadHistory();
        for (int size = history.size() - 1; size >= 0; size--) {
            // Compares str as given, without trimming, so " foo" does not remove "foo".
            if (history.get(size).keyword.equals(str)) {
                history.remove(size);
            }
        }
        saveHistory(history);
    }

    public void clear() {
        // Both the JSON key and the older "keywords" value are removed, so loadHistory finds
        // neither after this.
        this.prefs.edit().remove("history_json").remove("keywords").apply();
    }

    public boolean isEmpty2() {
        return loadHistory().isEmpty();
    }

    private List<HistoryEntry> loadHistory() {
        List<HistoryEntry> history = new ArrayList<>();
        String json = this.prefs.getString("history_json", "");
        if (TextUtils.isEmpty(json)) {
            // Fall back to the older comma-separated keyword list
            String keywords = this.prefs.getString("keywords", "");
            if (!TextUtils.isEmpty(keywords)) {
                // Blank pieces are skipped, so "a,,b" gives a and b, each with timestamp 0 and
                // flag -1.
                for (String str : keywords.split(",")) {
                    if (!TextUtils.isEmpty(str.trim())) {
                        history.add(new HistoryEntry(str.trim(), 0L, -1));
                    }
                }
            }
            return history;
        }
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                history.add(HistoryEntry.fromJson(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // On a parse error, the entries read before the bad element are still returned.
            Log.e("SearchHistoryManager", "Exception", e);
        }
        return history;
    }

    private void saveHistory(List<HistoryEntry> list) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (HistoryEntry entry : list) {
                jsonArray.put(entry.toJson());
            }
            // An empty list is stored as "[]", which is not empty, so the older value stays
            // hidden.
            this.prefs.edit().putString("history_json", jsonArray.toString()).apply();
        } catch (JSONException e) {
            Log.e("SearchHistoryManager", "Exception", e);
        }
    }

    public static class HistoryEntry {
        public String keyword;
        public long timestamp;
        public int flag;

        public HistoryEntry(String str, long j, int i) {
            this.keyword = str;
            this.timestamp = j;
            this.flag = i;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("k", this.keyword);
            json.put("t", this.timestamp);
            json.put("n", this.flag);
            return json;
        }

        public static HistoryEntry fromJson(JSONObject json) throws JSONException {
            // Missing fields default to an empty keyword, timestamp 0 and flag -1.
            return new HistoryEntry(json.optString("k", ""), json.optLong("t", 0L), json.optInt("n", -1));
        }
    }
}
