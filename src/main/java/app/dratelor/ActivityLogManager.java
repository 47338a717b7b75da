/*
 * Keeps a most-recent-first log of file activity (type, file name, time) as one JSON array string
 * under "logs" in the "activity_log" SharedPreferences, capped at 50 entries. add reads the whole
 * list through getAll, puts the new entry at the front, trims it and writes it back through save.
 * Every read parses the stored string again, so an instance holds no state beyond the preferences
 * handle. formatTimeAgo turns a stored timestamp into a relative-time label.
 */
package app.dratelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityLogManager {
  private final SharedPreferences prefs;
  
  public static class LogEntry {
    public final String type;
    
    public final String fileName;
    
    public final long timestamp;
    
    public LogEntry(String type, String fileName, long timestamp) {
      this.type = type;
      this.fileName = fileName;
      this.timestamp = timestamp;
    }
    
    public JSONObject toJson() throws Exception {
      JSONObject object = new JSONObject();
      object.put("type", this.type);
      object.put("fileName", this.fileName);
      object.put("timestamp", this.timestamp);
      return object;
    }
    
    public static LogEntry fromJson(JSONObject object) throws Exception {
      // Missing keys fall back to type "edit", an empty file name and timestamp 0, so entries
      // lacking fields still load.
      return new LogEntry(object.optString("type", "edit"), object.optString("fileName", ""), object.optLong("timestamp", 0L));
    }
  }
  
  public ActivityLogManager(Context context) {
    this.prefs = context.getApplicationContext().getSharedPreferences("activity_log", 0);
  }
  
  /**
   * Builds a new manager on each call; all managers share the same preferences file.
   */
  public static void log(Context context, String type, String fileName) {
    (new ActivityLogManager(context)).add(type, fileName);
  }
  
  public void add(String type, String fileName) {
    List<LogEntry> list = getAll();
    list.add(0, new LogEntry(type, fileName, System.currentTimeMillis()));
    // New entries go in at index 0, so anything past index 49 is the oldest; with 50 stored,
    // adding one gives 51 and the oldest is dropped.
    if (list.size() > 50)
      list = list.subList(0, 50); 
    save(list);
  }
  
  public List<LogEntry> getRecent(int count) {
    List<LogEntry> list = getAll();
    if (list.size() <= count)
      return list; 
    return list.subList(0, count);
  }
  
  public List<LogEntry> getAll() {
    String str = this.prefs.getString("logs", "");
    // Empty storage or a value that fails to parse both yield an empty list, so the next add
    // replaces that value with just the new entry.
    if (str.isEmpty())
      return new ArrayList<>(); 
    try {
      JSONArray array = new JSONArray(str);
      List<LogEntry> list = new ArrayList<>();
      for (int i = 0; i < array.length(); ) {
        list.add(LogEntry.fromJson(array.getJSONObject(i)));
        i++;
      } 
      return list;
    } catch (Exception exception) {
      return new ArrayList<>();
    } 
  }
  
  private void save(List<LogEntry> entries) {
    try {
      JSONArray array = new JSONArray();
      for (LogEntry logEntry : entries)
        array.put(logEntry.toJson()); 
      this.prefs.edit().putString("logs", array.toString()).apply();
    } catch (Exception exception) {
      Log.e("ActivityLogManager", "Exception", exception);
    } 
  }
  
  public static String formatTimeAgo(long timestamp) {
    // Each step divides with truncation. For 3,700,000 ms ago: 3700 s, then 61 minutes, which is
    // at least 60, then 1 hour, which is under 24, so the hours label shows 1. Months are counted
    // in 30-day blocks.
    long l = (System.currentTimeMillis() - timestamp) / 1000L;
    if (l < 60L)
      return "刚刚"; 
    l /= 60L;
    if (l < 60L)
      return l + "分钟前"; 
    l /= 60L;
    if (l < 24L)
      return l + "小时前"; 
    l /= 24L;
    if (l < 30L)
      return l + "天前"; 
    return l / 30L + "个月前";
  }
}
