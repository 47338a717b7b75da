/*
 * Persists video player preferences and per-video resume positions in two private
 * SharedPreferences files, and keeps one saved playlist as a JSON string. Each simple getter or
 * setter reads or writes one key, and the getter returns a default when nothing is stored. The
 * batch save methods put several keys in one editor so they are written together. Resume positions
 * are keyed by a hash of the video path and tracked in a comma-separated index that caps the
 * record count by evicting the oldest. savePlaylist writes the playlist, loadPlaylist reads it
 * back into a SavedPlaylist, and clearPlaylist or a parse failure drops it.
 */
package com.android.video;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerSettings {

    /**
     * Settings and resume positions live in separate preference files, so the position records and
     * their "_index" entry never share a namespace with the setting keys.
     */
    private static final String PREFS_NAME = "player_settings";
    private static final String PREFS_PLAY_POSITION = "play_position_prefs";
    private static final String KEY_AUDIO_ONLY = "pref_audio_only";
    /**
     * Upper bound on entries in the position index; savePlayPosition evicts from the front once
     * the list grows past it, so at most this many positions stay stored.
     */
    private static final int MAX_PLAY_POSITION_RECORDS = 100;
    /**
     * savePlaylist stores only the first this many paths and titles and clamps the current index
     * to fit inside them.
     */
    private static final int MAX_PLAYLIST_ITEMS = 100;

    private final SharedPreferences mPrefs;
    private final SharedPreferences mPositionPrefs;

    private static final String KEY_PLAY_MODE = "pref_play_mode";
    private static final String KEY_DECODE_TYPE = "pref_decode_type";
    private static final String KEY_ASPECT_RATIO = "pref_aspect_ratio";
    private static final String KEY_SPEED_INDEX = "pref_speed_index";
    private static final String KEY_CONTINUOUS_PLAY = "pref_continuous_play";
    private static final String KEY_BACKGROUND_PLAY = "pref_background_play";
    private static final String KEY_SLEEP_TIMER = "pref_sleep_timer";
    private static final String KEY_SUBTITLE_OFFSET = "pref_subtitle_offset";
    private static final String KEY_CACHE_ENABLED = "pref_cache_enabled";
    private static final String KEY_CACHE_MAX_SIZE_MB = "pref_cache_max_size_mb";
    private static final String KEY_GESTURE_GUIDE_SHOWN = "pref_gesture_guide_shown";
    private static final String KEY_SAVED_PLAYLIST = "saved_playlist";
    private static final String KEY_BACK_KEY_BEHAVIOR = "back_key_behavior";
    private static final String KEY_EQUALIZER_PRESET = "equalizer_preset";

    public PlayerSettings(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mPositionPrefs = context.getSharedPreferences(PREFS_PLAY_POSITION, Context.MODE_PRIVATE);
    }

    public int getPlayMode() {
        return mPrefs.getInt(KEY_PLAY_MODE, 0);
    }

    public void setPlayMode(int mode) {
        mPrefs.edit().putInt(KEY_PLAY_MODE, mode).apply();
    }

    public int getDecodeType() {
        return mPrefs.getInt(KEY_DECODE_TYPE, 0);
    }

    public void setDecodeType(int type) {
        mPrefs.edit().putInt(KEY_DECODE_TYPE, type).apply();
    }

    public int getAspectRatio() {
        return mPrefs.getInt(KEY_ASPECT_RATIO, 0);
    }

    public void setAspectRatio(int ratio) {
        mPrefs.edit().putInt(KEY_ASPECT_RATIO, ratio).apply();
    }

    public boolean isAudioOnly() {
        return mPrefs.getBoolean(KEY_AUDIO_ONLY, false);
    }

    public void setAudioOnly(boolean audioOnly) {
        mPrefs.edit().putBoolean(KEY_AUDIO_ONLY, audioOnly).apply();
    }

    public int getSpeedIndex() {
        // An unsaved speed index reads as 2 rather than 0.
        return mPrefs.getInt(KEY_SPEED_INDEX, 2);
    }

    public void setSpeedIndex(int index) {
        mPrefs.edit().putInt(KEY_SPEED_INDEX, index).apply();
    }

    public boolean isContinuousPlay() {
        return mPrefs.getBoolean(KEY_CONTINUOUS_PLAY, true);
    }

    public void setContinuousPlay(boolean continuousPlay) {
        mPrefs.edit().putBoolean(KEY_CONTINUOUS_PLAY, continuousPlay).apply();
    }

    public boolean isBackgroundPlay() {
        return mPrefs.getBoolean(KEY_BACKGROUND_PLAY, false);
    }

    public void setBackgroundPlay(boolean backgroundPlay) {
        mPrefs.edit().putBoolean(KEY_BACKGROUND_PLAY, backgroundPlay).apply();
    }

    public long getSleepTimer() {
        return mPrefs.getLong(KEY_SLEEP_TIMER, 0);
    }

    public void setSleepTimer(long timer) {
        mPrefs.edit().putLong(KEY_SLEEP_TIMER, timer).apply();
    }

    public long getSubtitleOffset() {
        return mPrefs.getLong(KEY_SUBTITLE_OFFSET, 0);
    }

    public void setSubtitleOffset(long offset) {
        mPrefs.edit().putLong(KEY_SUBTITLE_OFFSET, offset).apply();
    }

    public boolean isCacheEnabled() {
        return mPrefs.getBoolean(KEY_CACHE_ENABLED, true);
    }

    public void setCacheEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_CACHE_ENABLED, enabled).apply();
    }

    public int getCacheMaxSizeMb() {
        // The cache cap reads as 300 when the user has not set one.
        return mPrefs.getInt(KEY_CACHE_MAX_SIZE_MB, 300);
    }

    public void setCacheMaxSizeMb(int sizeMb) {
        mPrefs.edit().putInt(KEY_CACHE_MAX_SIZE_MB, sizeMb).apply();
    }
    
    public boolean isGestureGuideShown() {
        return mPrefs.getBoolean(KEY_GESTURE_GUIDE_SHOWN, false);
    }

    public void setGestureGuideShown(boolean shown) {
        mPrefs.edit().putBoolean(KEY_GESTURE_GUIDE_SHOWN, shown).apply();
    }

    /**
     * Writes six player settings through one editor and a single apply, so they are stored
     * together; continuous play, background play and the sleep timer are left as they were.
     */
    public void saveActivitySettings(int playMode, int decodeType, int aspectRatio,
                                     boolean isAudioOnly, int speedIndex, long subtitleOffset) {
        mPrefs.edit()
                .putInt(KEY_PLAY_MODE, playMode)
                .putInt(KEY_DECODE_TYPE, decodeType)
                .putInt(KEY_ASPECT_RATIO, aspectRatio)
                .putBoolean(KEY_AUDIO_ONLY, isAudioOnly)
                .putInt(KEY_SPEED_INDEX, speedIndex)
                .putLong(KEY_SUBTITLE_OFFSET, subtitleOffset)
                .apply();
    }

    /**
     * Like saveActivitySettings, but covers eight keys including continuous play, background play
     * and the sleep timer, while the subtitle offset is left untouched.
     */
    public void saveControllerSettings(int decodeType, int aspectRatio,
                                       boolean isAudioOnly, int speedIndex,
                                       boolean continuousPlay, boolean backgroundPlay,
                                       int playMode, long sleepTimer) {
        mPrefs.edit()
                .putInt(KEY_DECODE_TYPE, decodeType)
                .putInt(KEY_ASPECT_RATIO, aspectRatio)
                .putBoolean(KEY_AUDIO_ONLY, isAudioOnly)
                .putInt(KEY_SPEED_INDEX, speedIndex)
                .putBoolean(KEY_CONTINUOUS_PLAY, continuousPlay)
                .putBoolean(KEY_BACKGROUND_PLAY, backgroundPlay)
                .putInt(KEY_PLAY_MODE, playMode)
                .putLong(KEY_SLEEP_TIMER, sleepTimer)
                .apply();
    }

    /**
     * Stores a resume position and moves the path's key to the newest end of the index, e.g. index
     * "a,b,c" saving key b becomes "a,c,b". A null or empty path is ignored.
     */
    public void savePlayPosition(String videoPath, long position) {
        if (videoPath == null || videoPath.isEmpty()) return;
        // The key is the decimal String.hashCode of the path, made only of digits and an optional
        // minus sign, so it can never equal "_index".
        String key = String.valueOf(videoPath.hashCode());
        SharedPreferences.Editor editor = mPositionPrefs.edit();
        editor.putLong(key, position);

        // "_index" holds the stored position keys, comma-separated, oldest first
        String indexStr = mPositionPrefs.getString("_index", "");
        // An empty index must yield no keys, because splitting "" on a comma gives one empty
        // element.
        String[] keys = indexStr.isEmpty() ? new String[0] : indexStr.split(",");
        java.util.List<String> keyList = new java.util.ArrayList<>();
        for (String k : keys) {
            // Dropping the current key before re-adding it at the end keeps each key in the index
            // only once.
            if (!k.equals(key) && !k.isEmpty()) keyList.add(k);
        }
        keyList.add(key);
        // Evicts from the front, the oldest key, and removes its stored position in the same
        // editor; with 100 keys present plus the new one the list holds 101, so exactly one is
        // dropped.
        while (keyList.size() > MAX_PLAY_POSITION_RECORDS) {
            String removeKey = keyList.remove(0);
            editor.remove(removeKey);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keyList.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(keyList.get(i));
        }
        // The index and all position changes go out in one apply; the index read above comes from
        // stored state, not from these pending edits.
        editor.putString("_index", sb.toString());
        editor.apply();
    }

    public long getPlayPosition(String videoPath) {
        // -1 means no stored position, and is also returned for a null or empty path.
        if (videoPath == null || videoPath.isEmpty()) return -1;
        String key = String.valueOf(videoPath.hashCode());
        return mPositionPrefs.getLong(key, -1);
    }

    /**
     * Removes the path's position and its key from the index while keeping the order of the other
     * keys; a path with no record leaves the index as it was, apart from dropping empty pieces.
     */
    public void clearPlayPosition(String videoPath) {
        if (videoPath == null || videoPath.isEmpty()) return;
        String key = String.valueOf(videoPath.hashCode());
        SharedPreferences.Editor editor = mPositionPrefs.edit();
        editor.remove(key);

        String indexStr = mPositionPrefs.getString("_index", "");
        String[] keys = indexStr.isEmpty() ? new String[0] : indexStr.split(",");
        java.util.List<String> keyList = new java.util.ArrayList<>();
        for (String k : keys) {
            if (!k.equals(key) && !k.isEmpty()) keyList.add(k);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keyList.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(keyList.get(i));
        }
        editor.putString("_index", sb.toString());
        editor.apply();
    }

    /**
     * Serialises paths, titles, the current index and the save time into one JSON string. A null
     * or empty path list returns early and leaves any earlier saved playlist in place.
     */
    public void savePlaylist(java.util.List<String> paths, java.util.List<String> titles, int currentIndex) {
        if (paths == null || paths.isEmpty()) return;
        // Any JSON failure skips the write, so the previously saved playlist stays.
        try {
            JSONObject playlist = new JSONObject();
            int limit = Math.min(paths.size(), MAX_PLAYLIST_ITEMS);
            JSONArray pathArray = new JSONArray();
            JSONArray titleArray = new JSONArray();
            for (int i = 0; i < limit; i++) {
                pathArray.put(paths.get(i));
                // Missing titles become "" so the title array always has the same length as the
                // path array.
                titleArray.put(titles != null && i < titles.size() ? titles.get(i) : "");
            }
            playlist.put("paths", pathArray);
            playlist.put("titles", titleArray);
            // Clamps only from above: 150 paths with index 120 gives a limit of 100 and a stored
            // index of 99, while a negative index is stored as is.
            playlist.put("currentIndex", Math.min(currentIndex, limit - 1));
            playlist.put("timestamp", System.currentTimeMillis());
            mPrefs.edit().putString(KEY_SAVED_PLAYLIST, playlist.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when nothing is stored or when the path array is missing or empty. A missing
     * currentIndex reads as -1 and a missing timestamp as 0, and titles shorter than the paths are
     * padded with "".
     */
    public SavedPlaylist loadPlaylist() {
        String json = mPrefs.getString(KEY_SAVED_PLAYLIST, null);
        if (json == null || json.isEmpty()) return null;
        try {
            JSONObject playlist = new JSONObject(json);
            JSONArray pathArray = playlist.optJSONArray("paths");
            JSONArray titleArray = playlist.optJSONArray("titles");
            int currentIndex = playlist.optInt("currentIndex", -1);
            long timestamp = playlist.optLong("timestamp", 0);
            if (pathArray == null || pathArray.length() == 0) return null;
            List<String> paths = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < pathArray.length(); i++) {
                paths.add(pathArray.getString(i));
                titles.add(titleArray != null && i < titleArray.length() ? titleArray.getString(i) : "");
            }
            return new SavedPlaylist(paths, titles, currentIndex, timestamp);
        } catch (Exception e) {
            // Data that fails to parse is removed, so later loads do not fail on it again.
            clearPlaylist();
            return null;
        }
    }

    public void clearPlaylist() {
        mPrefs.edit().remove(KEY_SAVED_PLAYLIST).apply();
    }

    /**
     * Holder returned by loadPlaylist; it keeps the list references it is given rather than
     * copies, so callers share them.
     */
    public static class SavedPlaylist {
        public final java.util.List<String> paths;
        public final java.util.List<String> titles;
        public final int currentIndex;
        public final long timestamp;

        public SavedPlaylist(java.util.List<String> paths, java.util.List<String> titles,
                             int currentIndex, long timestamp) {
            this.paths = paths;
            this.titles = titles;
            this.currentIndex = currentIndex;
            this.timestamp = timestamp;
        }
    }

    public int getBackKeyBehavior() {
        // -1 is returned when no back-key behaviour has been stored.
        return mPrefs.getInt(KEY_BACK_KEY_BEHAVIOR, -1);
    }

    public void setBackKeyBehavior(int behavior) {
        mPrefs.edit().putInt(KEY_BACK_KEY_BEHAVIOR, behavior).apply();
    }

    public String getEqualizerPreset() {
        // Returns a fixed default preset name when none has been stored.
        return mPrefs.getString(KEY_EQUALIZER_PRESET, "关闭");
    }

    public void setEqualizerPreset(String preset) {
        mPrefs.edit().putString(KEY_EQUALIZER_PRESET, preset).apply();
    }

}
