/*
 * Stores video list settings as strings in two ACache stores, one tied to the Application and one
 * in the directory from ACacheUtils.getCachePath(), and reads them back from both. Typed setters
 * and getters for sort option, grid or list mode and minimum file size build on put2 and get,
 * falling back to defaults on missing or unparsable values.
 */
package app.dratelor;

import android.app.Application;
import android.util.Log;

import com.android.video.local.SortOption;
import com.blankj.utilcode.util.Utils;
import com.nil.sdk.utils.ACache;
import com.nil.sdk.utils.ACacheUtils;
import com.nil.sdk.utils.StringUtils;

import java.io.File;

/**
 * 配置
 */
public class VideoConfig {
	/**
	 * Writes the value to both stores; a null value or missing Application writes nothing, and any
	 * exception is logged instead of thrown.
	 */
	public static void put2(String key,String value) {
		try {
            Application application = Utils.getApp();
			if (application != null && value != null) {
				ACache.get(application).put(key, value);
				ACache.get(new File(getCachePath())).put(key, value);
			}
		} catch (Exception e) {
			Log.e("VideoConfig", "Exception", e);
		}

	}


	public static String get(String key) {
		String v = null;
		try {
            Application application = Utils.getApp();
			if (application != null) {
				String str1 = ACache.get(new File(getCachePath())).getAsString(key);
				String str2 = ACache.get(application).getAsString(key);
				// If the directory store lacks the key but the Application store has it, the value
				// is copied into the directory store so later reads find it there.
				if (StringUtils.isNullStr(str1) && StringUtils.noNullStr(str2)) {
					ACache.get(new File(getCachePath())).put(key, str2);
				}
				v = StringUtils.getValue(str1, str2);
	        }
		} catch (Exception e) {
			Log.e("VideoConfig", "Exception", e);
		}
		return v;
	}


	public static String getCachePath(){
		return ACacheUtils.getCachePath();
	}

	public static void setSortOption(SortOption mode) {
		if (mode != null) {
			put2("SortOption", mode.name());
		}
	}

	public static SortOption getSortOption() {
		String value = get("SortOption");
		if (value != null && value.length() > 0) {
			try {
				return SortOption.valueOf(value);
			} catch (IllegalArgumentException localIllegalArgumentException) {
				return SortOption.getDefault();
			}
		}
		return SortOption.getDefault();
	}

	public static void setGridMode(boolean isGrid) {
		put2("ViewMode", isGrid ? "grid" : "list");
	}

	public static boolean isGridMode() {
		return "grid".equals(get("ViewMode"));
	}

	public static void setFileMinSize(long size) {
		// A negative size is replaced with the 51200 default before it is stored.
		put2("FileMinSize", "" + (size < 0L ? 51200L : size));
	}

	public static long getFileMinSize() {
		long size = 51200L;
		try {
			size = Long.parseLong(get("FileMinSize"));
			size = size < 0L ? 51200L : size;
		} catch (Exception localException) {
			Log.e("VideoConfig", "Exception", localException);
			// A missing value makes parseLong throw on null, so the default is both returned and
			// written back to both stores.
			setFileMinSize(51200L);
		}
		return size;
	}
}
