/*
 * Parses a free-text media search query into a SearchFilter of typed criteria and tests MediaItem
 * instances against it. parseFilter runs a fixed sequence of regex extractors over the raw query,
 * each writing into one shared SearchFilter, then strips filter tokens so the leftover text
 * becomes plain keywords. matches applies every set criterion as an AND chain and returns false at
 * the first one that fails. Adapters wrap POMediaVO, VideoHistoryVO and File as MediaItem so all
 * three sources share the same matching. Pinyin-initial matching lets a Latin query hit names
 * written in Chinese characters.
 */
package app.dratelor;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.android.video.local.POMediaVO;
import com.android.video.local.VideoHistoryVO;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 多关键字搜索过滤工具类
 * <p>
 * 支持的语法：
 * <pre>
 * - 多关键字空格分隔: movie 2024
 * - 排除关键字: movie -trailer
 * - 分辨率过滤: 1080p 或 1920x1080
 * - 大小过滤: 100mb-500mb 或 >1gb 或 <500mb
 * - 时长过滤: 30min-2h 或 >60min
 * - 日期过滤: 2024-01 或 2024-01-15 或 01-15
 * - 文件类型: mime:video/mp4
 * - 目录过滤: dir:DCIM
 * - 正则匹配: re:(movie|show)
 * - 或关键字: movie|show (匹配 movie 或 show 即可)
 * </pre>
 */
public class MediaFilter {

	/**
	 * 通用媒体项接口
	 * 抽象了本地文件、POMediaVO、VideoHistoryVO 等不同来源的媒体信息
	 */
	public interface MediaItem {
		/**
		 * Getters are read at match time, not cached; adapters return 0 or null where a source
		 * lacks a value, and the matchers treat a width, height or modification time of 0 or less
		 * as a non-match.
		 */
		String getName();
		String getPath();
		String getParentPath(); // 父目录路径，用于 dir: 过滤
		long getSize();
		long getDuration();
		int getWidth();
		int getHeight();
		long getLastModified();
		String getMimeType();
	}

	/**
	 * Never returns null; an empty or null query yields a filter with no criteria, which matches
	 * every item. Each extractor scans the original query on its own, so one token can feed
	 * several fields. Example: "movie >1gb" gives minSize 1073741824 and keywords [movie].
	 */
	public static SearchFilter parseFilter(String query) {
		SearchFilter filter = new SearchFilter();
		if (TextUtils.isEmpty(query)) return filter;

		// 正则匹配: re:pattern
		extractRegex(query, filter);
		// 时长过滤: >2h <10min 或 1h-2h
		extractDurations(query, filter);
		// 大小过滤: >100mb <500mb 或 100mb-500mb
		extractSizes(query, filter);

		// 分辨率提取
		filter.resolution = extractResolution(query);

		// 日期提取
		filter.date = extractDate(query, filter.resolution != null);
		// 目录过滤: dir:DCIM
		extractDirs(query, filter);
		// MIME 类型过滤: mime:video/mp4
		extractMime(query, filter);

		// 排除关键字: -trailer
		String withoutSpecial = removeFilterTokens(query);
		extractExcluded(withoutSpecial, filter);

		// 剩余文本作为关键字（去掉所有过滤令牌和排除关键字）
		String stripped = stripFilters(withoutSpecial);

		// 按空格分割关键字，或支持 | 分割
		if (!TextUtils.isEmpty(stripped)) {
			// Text containing '|' is kept whole as one keyword and split later by matchesAnyPipe,
			// so spaces stay inside alternatives: "a b|c" becomes the alternatives "a b" and "c".
			if (stripped.contains("|")) {
				filter.keywords.add(stripped);
			} else if (stripped.contains(" ")) {
				// Runs of whitespace (left behind by removed tokens) split into separate keywords,
				// each of which must match; "tom  cat" gives [tom, cat].
				String[] parts = stripped.split("\\s+");
				for (String part : parts) {
					if (!TextUtils.isEmpty(part)) {
						filter.keywords.add(part);
					}
				}
			} else {
				filter.keywords.add(stripped);
			}
		}
		// keyword mirrors the first keyword, or "" when there is none.
		filter.keyword = filter.keywords.isEmpty() ? "" : filter.keywords.get(0);

		return filter;
	}

	/**
	 * 判断媒体项是否匹配搜索条件
	 */
	public static boolean matches(MediaItem item, SearchFilter filter) {
		// 大小范围
		if (filter.minSize != null && item.getSize() < filter.minSize) return false;
		// Bounds are inclusive and null means unbounded; sizes are bytes as produced by toBytes.
		if (filter.maxSize != null && item.getSize() > filter.maxSize) return false;

		// 时长范围
		if (filter.minDuration != null && item.getDuration() < filter.minDuration) return false;
		// Duration bounds are milliseconds from toMillis; file-based items report 0, so any
		// positive minDuration rejects them.
		if (filter.maxDuration != null && item.getDuration() > filter.maxDuration) return false;

		// 分辨率
		if (filter.resolution != null && !matchesResolution(item, filter.resolution)) return false;

		// 日期
		if (filter.date != null && !matchesDate(item, filter.date)) return false;

		// 目录
		if (!filter.directories.isEmpty() && !matchesDirs(item, filter.directories)) return false;

		// MIME 类型
		if (filter.mimeType != null && !matchesMime(item, filter.mimeType)) return false;

		// 正则
		if (filter.regex != null && !matchesRegex(item, filter.regex)) return false;

		// 排除关键字
		for (String exc : filter.excludedKeywords) {
			// Any excluded keyword hit rejects the item before required keywords are checked.
			if (matchesKeyword(item, exc)) return false;
		}

		// 关键字匹配（AND 逻辑：所有关键字都要匹配，除非是 |）
		if (!filter.keywords.isEmpty()) {
			for (String kw : filter.keywords) {
				// A pipe keyword passes when any one alternative matches; every other keyword must
				// match on its own.
				if (kw.contains("|")) {
					if (!matchesAnyPipe(item, kw)) return false;
				} else {
					if (!matchesKeyword(item, kw)) return false;
				}
			}
		}

		// Reached only when every criterion that was set has passed.
		return true;
	}

	// ===== 内部匹配方法 =====

	public static boolean matchesKeyword(MediaItem item, String keyword) {
		// Tries the name, path, extension, pinyin initials of the name, then wildcard, and the
		// first hit wins. Name and path are lowercased but the keyword is used as given, so
		// matching is case-insensitive when the keyword is lowercase.
		String name = item.getName();
		String path = item.getPath();

		// 文件名包含
		if (name != null && name.toLowerCase().contains(keyword)) return true;
		// 路径包含
		if (path != null && path.toLowerCase().contains(keyword)) return true;
		// 扩展名
		String ext = getExtension(path);
		if (ext != null && ext.contains(keyword)) return true;

		// 拼音首字母匹配
		if (name != null && containsText(name, keyword)) return true;
		// 通配符支持
		if (keyword.contains("*") && matchesWildcard(item, keyword)) return true;
		return false;
	}

	/**
	 * Blank pieces such as the gap in "a||b" are skipped; "movie|show" passes when either piece
	 * matches through matchesKeyword.
	 */
	public static boolean matchesAnyPipe(MediaItem item, String keyword) {
		String[] parts = keyword.split("\\|");
		for (String part : parts) {
			if (!TextUtils.isEmpty(part.trim()) && matchesKeyword(item, part.trim())) return true;
		}
		return false;
	}

	public static boolean matchesWildcard(MediaItem item, String wildcard) {
		// Literal runs are quoted with \Q...\E and each '*' becomes .*, so "ep*01" becomes
		// \Qep\E.*\Q01\E; find() lets the match sit anywhere in the name or path.
		String regexPattern = "\\Q" + wildcard.replace("*", "\\E.*\\Q") + "\\E";
		String name = item.getName() != null ? item.getName().toLowerCase() : "";
		String path = item.getPath() != null ? item.getPath().toLowerCase() : "";
		try {
			Pattern p = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE);
			return p.matcher(name).find() || p.matcher(path).find();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Uses getParentPath and falls back to the text before the last '/' or, when there is none,
	 * the last '\'.
	 */
	public static boolean matchesDirs(MediaItem item, List<String> dirs) {
		String parent = item.getParentPath();
		if (parent != null) parent = parent.toLowerCase();
		if (TextUtils.isEmpty(parent)) {
			// 尝试从路径提取父目录
			String path = item.getPath();
			if (path != null) {
				int idx = path.lastIndexOf("/");
				if (idx < 0) idx = path.lastIndexOf("\\");
				// idx > 0 means a path whose only separator is leading, such as "/a.mp4", yields
				// no parent, and the item fails.
				if (idx > 0) {
					parent = path.substring(0, idx).toLowerCase();
				}
			}
		}
		if (TextUtils.isEmpty(parent)) return false;

		// Every dir: token must be a substring of the lowercased parent, so "dir:dcim dir:camera"
		// requires both; tokens arrive lowercased from extractDirs.
		for (String dir : dirs) {
			if (!parent.contains(dir)) return false;
		}
		return true;
	}

	public static boolean matchesMime(MediaItem item, String mime) {
		String itemMime = item.getMimeType();
		// Substring match on a lowercased value, so "mime:video" accepts "video/mp4".
		if (itemMime != null && itemMime.toLowerCase().contains(mime)) return true;

		// 从扩展名推断
		String ext = getExtension(item.getPath());
		if (ext != null) {
			// Falls back to the Android MimeTypeMap guess from the extension, which is the only
			// route for the history and file adapters because their getMimeType returns null.
			String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			if (guessed != null && guessed.toLowerCase().contains(mime)) return true;
		}
		return false;
	}

	public static boolean matchesRegex(MediaItem item, String regex) {
		try {
			// Name and path are joined with a space and lowercased, so one pattern can span both;
			// an invalid pattern makes the item fail instead of throwing.
			Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			String name = item.getName() != null ? item.getName() : "";
			String path = item.getPath() != null ? item.getPath() : "";
			return p.matcher((name + " " + path).toLowerCase()).find();
		} catch (PatternSyntaxException e) {
			return false;
		}
	}

	public static boolean matchesResolution(MediaItem item, String targetRes) {
		// Items without known dimensions never match a resolution filter.
		if (item.getWidth() <= 0 || item.getHeight() <= 0) return false;

		if (targetRes.contains("x")) {
			String[] parts = targetRes.split("x");
			try {
				int tw = Integer.parseInt(parts[0]);
				int th = Integer.parseInt(parts[1]);
				// A WxH target matches either orientation, so 1920x1080 also accepts a portrait
				// 1080x1920 item.
				return item.getWidth() == tw && item.getHeight() == th
						|| item.getWidth() == th && item.getHeight() == tw;
			} catch (NumberFormatException e) {
				return false;
			}
		} else {
			try {
				int qualityP = Integer.parseInt(targetRes);
				// An "Np" target is checked against the shorter side within about 5 percent: 1080
				// accepts heights 1026 through 1134, and a portrait 1080x1920 counts as 1080.
				int height = Math.min(item.getWidth(), item.getHeight());
				return height >= (int) (qualityP * 0.95) && height <= (int) (qualityP * 1.05);
			} catch (NumberFormatException e) {
				return false;
			}
		}
	}

	public static boolean matchesDate(MediaItem item, String dateStr) {
		long modified = item.getLastModified();
		// A modification time of 0 or less is treated as unknown and fails the date filter.
		if (modified <= 0) return false;

		SimpleDateFormat sdf;
		// The format is chosen by length: 4 characters gives a year, up to 7 with '-' gives
		// year-month, and anything else gives a full date. The formatted time is then compared as
		// a string, so months and days must be zero-padded: "2024-01" can match, "2024-1" cannot.
		if (dateStr.length() == 4) {
			sdf = new SimpleDateFormat("yyyy");
		} else if (dateStr.length() <= 7 && dateStr.contains("-")) {
			sdf = new SimpleDateFormat("yyyy-MM");
		} else {
			sdf = new SimpleDateFormat("yyyy-MM-dd");
		}
		return sdf.format(new Date(modified)).equals(dateStr);
	}

	// ===== 内部解析方法 =====

	private static void extractRegex(String query, SearchFilter filter) {
		// Only the first re: token is taken, and its pattern runs non-greedily up to the next
		// whitespace or the end, so it cannot contain spaces.
		Pattern p = Pattern.compile("\\bre:(.+?)(?=\\s|$)");
		Matcher m = p.matcher(query);
		if (m.find()) {
			filter.regex = m.group(1);
		}
	}

	/**
	 * A range wins and returns early; otherwise the first '>' or '<' token sets one bound.
	 * "30min-2h" gives 1800000 to 7200000 ms. Parse errors are swallowed, leaving the bounds
	 * unset.
	 */
	public static void extractDurations(String query, SearchFilter filter) {
		try {
			// 时长范围: 1min-2h
			Pattern p = Pattern.compile(
					"(\\d+(?:\\.\\d+)?)\\s*(s|min?|h)\\s*-\\s*(\\d+(?:\\.\\d+)?)\\s*(s|min?|h)",
					Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(query);
			if (m.find()) {
				filter.minDuration = toMillis(m.group(1), m.group(2));
				filter.maxDuration = toMillis(m.group(3), m.group(4));
				return;
			}
			// 时长过滤: >30min 或 <2h
			Pattern p2 = Pattern.compile("([><])(\\d+(?:\\.\\d+)?)\\s*(s|min?|h)", Pattern.CASE_INSENSITIVE);
			Matcher m2 = p2.matcher(query);
			if (m2.find()) {
				long ms = toMillis(m2.group(2), m2.group(3));
				if (">".equals(m2.group(1))) filter.minDuration = ms;
				else filter.maxDuration = ms;
			}
		} catch (Exception ignored) {}
	}

	/**
	 * h multiplies by 3600000 and m, mi or min by 60000; any other unit counts as seconds.
	 * Fractions are allowed and truncated: "1.5h" gives 5400000.
	 */
	public static long toMillis(String value, String unit) {
		double val = Double.parseDouble(value);
		String u = unit.toLowerCase();
		if (u.equals("h")) return (long)(val * 3600 * 1000);
		if (u.equals("m") || u.equals("mi") || u.equals("min")) return (long)(val * 60 * 1000);
		return (long)(val * 1000); // 默认秒
	}

	/**
	 * Same precedence as durations. In the single-bound form the unit is optional, so ">500" means
	 * 500 bytes.
	 */
	public static void extractSizes(String query, SearchFilter filter) {
		try {
			// 大小范围: 100mb-500mb
			Pattern p = Pattern.compile(
					"(\\d+(?:\\.\\d+)?)\\s*(b|kb|mb|gb)\\s*-\\s*(\\d+(?:\\.\\d+)?)\\s*(b|kb|mb|gb)",
					Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(query);
			if (m.find()) {
				filter.minSize = toBytes(m.group(1), m.group(2));
				filter.maxSize = toBytes(m.group(3), m.group(4));
				return;
			}
			// 大小过滤: >100mb 或 <500mb
			Pattern p2 = Pattern.compile("([><])(\\d+(?:\\.\\d+)?)\\s*(b|kb|mb|gb)?", Pattern.CASE_INSENSITIVE);
			Matcher m2 = p2.matcher(query);
			if (m2.find()) {
				long bytes = toBytes(m2.group(2), m2.group(3));
				if (">".equals(m2.group(1))) filter.minSize = bytes;
				else filter.maxSize = bytes;
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Multiples are binary, so "1.5gb" gives 1610612736; a null unit or "b" means plain bytes.
	 */
	public static long toBytes(String value, String unit) {
		double val = Double.parseDouble(value);
		if (unit == null) return (long)val;
		String u = unit.toLowerCase();
		if (u.equals("kb")) return (long)(val * 1024);
		if (u.equals("mb")) return (long)(val * 1024 * 1024);
		if (u.equals("gb")) return (long)(val * 1024 * 1024 * 1024);
		return (long)val;
	}

	public static String extractResolution(String query) {
		// A 3- or 4-digit "p" token wins over WxH and is returned without the 'p', so "720p" gives
		// "720".
		Pattern p = Pattern.compile("(\\d{3,4})p", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(query);
		if (m.find()) return m.group(1);

		Pattern p2 = Pattern.compile("(\\d{3,5})x(\\d{3,5})", Pattern.CASE_INSENSITIVE);
		Matcher m2 = p2.matcher(query);
		if (m2.find()) return m2.group(1) + "x" + m2.group(2);

		return null;
	}

	public static String extractDate(String query, boolean excludeNumbers) {
		// A full date is tried first, then year-month, then month-day, which must fall in 1-12 and
		// 1-31; digits are returned as typed, with no padding.
		Pattern p = Pattern.compile("\\b(\\d{4})-(\\d{1,2})-(\\d{1,2})\\b");
		Matcher m = p.matcher(query);
		if (m.find()) return m.group(1) + "-" + m.group(2) + "-" + m.group(3);

		Pattern p2 = Pattern.compile("\\b(\\d{4})-(\\d{1,2})\\b");
		Matcher m2 = p2.matcher(query);
		if (m2.find()) return m2.group(1) + "-" + m2.group(2);

		Pattern p3 = Pattern.compile("\\b(\\d{1,2})-(\\d{1,2})\\b");
		Matcher m3 = p3.matcher(query);
		if (m3.find()) {
			int month = Integer.parseInt(m3.group(1));
			int day = Integer.parseInt(m3.group(2));
			if (month >= 1 && month <= 12 && day >= 1 && day <= 31) {
				return m3.group(1) + "-" + m3.group(2);
			}
		}
		return null;
	}

	public static void extractDirs(String query, SearchFilter filter) {
		// Collects every dir: token, lowercased; each value runs to the next whitespace.
		Pattern p = Pattern.compile("dir:(\\S+)", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(query);
		while (m.find()) {
			filter.directories.add(m.group(1).toLowerCase());
		}
	}

	public static void extractMime(String query, SearchFilter filter) {
		// Only the first mime: token is used.
		Pattern p = Pattern.compile("mime:(\\S+)", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(query);
		if (m.find()) {
			filter.mimeType = m.group(1).toLowerCase();
		}
	}

	public static void extractExcluded(String query, SearchFilter filter) {
		// '-' counts only at the start or after whitespace, so "x-men" is not an exclusion.
		Pattern p = Pattern.compile("(?:^|\\s)-(\\S+)");
		Matcher m = p.matcher(query);
		while (m.find()) {
			String exc = m.group(1).toLowerCase();
			if (!TextUtils.isEmpty(exc)) {
				filter.excludedKeywords.add(exc);
			}
		}
	}

	public static String stripFilters(String query) {
		// Removes dash-prefixed tokens and trims.
		return query.replaceAll("(?:^|\\s)-\\S+", "").trim();
	}

	/**
	 * Order matters: ranges are removed before single bounds so "100mb-500mb" goes as a whole
	 * instead of leaving fragments, and full dates go before year-month.
	 */
	public static String removeFilterTokens(String query) {
		String result = query;
		// 时长范围
		result = result.replaceAll("\\d+(?:\\.\\d+)?\\s*(?:s|min?|h)\\s*-\\s*\\d+(?:\\.\\d+)?\\s*(?:s|min?|h)", "");
		// 时长过滤
		result = result.replaceAll("[><]\\d+(?:\\.\\d+)?\\s*(?:s|min?|h)", "");
		// 大小范围
		result = result.replaceAll("\\d+(?:\\.\\d+)?\\s*(?:b|kb|mb|gb)\\s*-\\s*\\d+(?:\\.\\d+)?\\s*(?:b|kb|mb|gb)", "");
		// 大小过滤
		result = result.replaceAll("[><]\\d+(?:\\.\\d+)?\\s*(?:b|kb|mb|gb)?", "");
		// 分辨率
		result = result.replaceAll("\\d{3,4}p", "");
		// WxH tokens such as 1920x1080 are removed after the "p" form.
		result = result.replaceAll("\\d{3,5}x\\d{3,5}", "");
		// 日期
		result = result.replaceAll("\\d{4}-\\d{1,2}-\\d{1,2}", "");
		// Runs after the full-date pattern so that "2024-01-15" is not left as "-15".
		result = result.replaceAll("\\d{4}-\\d{1,2}", "");
		// 目录
		result = result.replaceAll("dir:\\S+", "");
		// MIME
		result = result.replaceAll("mime:\\S+", "");
		// 正则
		result = result.replaceAll("re:\\S+", "");
		// 排除关键字
		result = result.replaceAll("(?:^|\\s)-\\S+", "");
		// Removed tokens leave extra spaces, which this trim and the later \s+ split absorb.
		return result.trim();
	}

	// ===== 中文拼音首字母辅助方法 =====

	public static boolean containsText(String source, String query) {
		// The initials string has at most one character per source character, so a longer query
		// cannot match.
		if (query.length() > source.length()) {
			return false;
		}
		String pinyin = toPinyinInitials(source);
		return pinyin.toLowerCase().contains(query);
	}

	/**
	 * CJK ideographs become their initial letter, other letters are kept in lowercase, and digits,
	 * spaces and punctuation are dropped; "A-1 b" gives "ab".
	 */
	public static String toPinyinInitials(String text) {
		if (text == null || text.isEmpty()) return "";
		StringBuilder initials = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= 0x4E00 && c <= 0x9FFF) {
				String initial = initialOf(c);
				// Characters outside the table yield null and add nothing.
				if (initial != null) {
					initials.append(initial);
				}
			} else if (Character.isLetter(c)) {
				initials.append(Character.toLowerCase(c));
			}
		}
		return initials.toString();
	}

	/**
	 * Encodes the character in GB2312, joins the two bytes big-endian as first * 256 + second (the
	 * & 0xFF undoes Java's signed bytes), and finds the fixed range that holds the code. The
	 * ranges are ascending and contiguous, each mapping to one letter.
	 */
	public static String initialOf(char hanzi) {
		try {
			byte[] bytes = String.valueOf(hanzi).getBytes("GB2312");
			// A result shorter than two bytes is not a two-byte GB2312 code, so there is no
			// initial.
			if (bytes.length < 2) return null;
			int code = (bytes[0] & 0xFF) * 256 + (bytes[1] & 0xFF);
			if (code >= 0xB0A1 && code <= 0xB0C4) return "a";
			if (code >= 0xB0C5 && code <= 0xB2C0) return "b";
			if (code >= 0xB2C1 && code <= 0xB4ED) return "c";
			if (code >= 0xB4EE && code <= 0xB6E9) return "d";
			if (code >= 0xB6EA && code <= 0xB7A1) return "e";
			if (code >= 0xB7A2 && code <= 0xB8C0) return "f";
			if (code >= 0xB8C1 && code <= 0xB9FD) return "g";
			if (code >= 0xB9FE && code <= 0xBBF6) return "h";
			if (code >= 0xBBF7 && code <= 0xBFA5) return "j";
			if (code >= 0xBFA6 && code <= 0xC0AB) return "k";
			if (code >= 0xC0AC && code <= 0xC2E7) return "l";
			if (code >= 0xC2E8 && code <= 0xC4C2) return "m";
			if (code >= 0xC4C3 && code <= 0xC5B5) return "n";
			if (code >= 0xC5B6 && code <= 0xC5BD) return "o";
			if (code >= 0xC5BE && code <= 0xC6D9) return "p";
			if (code >= 0xC6DA && code <= 0xC8BA) return "q";
			if (code >= 0xC8BB && code <= 0xC8F5) return "r";
			if (code >= 0xC8F6 && code <= 0xCBF0) return "s";
			if (code >= 0xCBF1 && code <= 0xCDD9) return "t";
			if (code >= 0xCDDA && code <= 0xCEF3) return "w";
			if (code >= 0xCEF4 && code <= 0xD1B8) return "x";
			if (code >= 0xD1B9 && code <= 0xD4D0) return "y";
			if (code >= 0xD4D1 && code <= 0xD7F9) return "z";
		} catch (UnsupportedEncodingException ignored) {}
		// Codes outside every range, or a missing charset, give null.
		return null;
	}

	public static String getExtension(String path) {
		if (path == null) return null;
		int dot = path.lastIndexOf('.');
		// Null when there is no dot or the dot is last; otherwise the text after the last dot,
		// lowercased.
		if (dot < 0 || dot == path.length() - 1) return null;
		return path.substring(dot + 1).toLowerCase();
	}

	// ===== 适配方法：从不同来源创建 MediaItem =====

	public static MediaItem fromPoMedia(final POMediaVO media) {
		// The anonymous view reads the media fields on each call, so later changes to media show
		// through.
		return new MediaItem() {
			@Override public String getName() { return media.title; }
			@Override public String getPath() { return media.path; }
			@Override public String getParentPath() { return media.parent_path; }
			@Override public long getSize() { return media.file_size; }
			@Override public long getDuration() { return media.duration; }
			@Override public int getWidth() { return media.width; }
			@Override public int getHeight() { return media.height; }
			@Override public long getLastModified() { return media.last_modify_time; }
			@Override public String getMimeType() { return media.mime_type; }
		};
	}

	public static MediaItem fromHistory(final VideoHistoryVO vo) {
		// The href serves as the path and is also split for the parent, as in matchesDirs. The
		// MIME type is null, so MIME filtering relies on the extension; getLastModified returns
		// the last access time, so date filters match the access date.
		return new MediaItem() {
			@Override public String getName() { return vo.getName(); }
			@Override public String getPath() { return vo.getHref(); }
			@Override public String getParentPath() {
				String href = vo.getHref();
				if (href != null) {
					int idx = href.lastIndexOf("/");
					if (idx < 0) idx = href.lastIndexOf("\\");
					if (idx > 0) return href.substring(0, idx);
				}
				return null;
			}
			@Override public long getSize() { return vo.getFileSize(); }
			@Override public long getDuration() { return vo.getDuration(); }
			// Width and height are reparsed from the resolution string on each call.
			@Override public int getWidth() { return parseWidth(vo.getResolution()); }
			@Override public int getHeight() { return parseHeight(vo.getResolution()); }
			@Override public long getLastModified() { return vo.getLast_access_time(); }
			@Override public String getMimeType() { return null; }
		};
	}

	public static MediaItem fromFile(final File file) {
		// Duration, width and height are 0, so resolution filters and any positive minDuration
		// reject plain files. length() and lastModified() query the filesystem on each call and
		// return 0 for a missing file.
		return new MediaItem() {
			@Override public String getName() { return file.getName(); }
			@Override public String getPath() { return file.getAbsolutePath(); }
			@Override public String getParentPath() { return file.getParent(); }
			@Override public long getSize() { return file.length(); }
			@Override public long getDuration() { return 0; }
			@Override public int getWidth() { return 0; }
			@Override public int getHeight() { return 0; }
			@Override public long getLastModified() { return file.lastModified(); }
			@Override public String getMimeType() { return null; }
		};
	}

	/**
	 * "WxH" gives W, and "Np" gives N * 16 / 9 in integer math, so "720p" gives 1280; anything
	 * else gives 0.
	 */
	private static int parseWidth(String resolution) {
		if (resolution == null) return 0;
		try {
			if (resolution.contains("x")) {
				return Integer.parseInt(resolution.split("x")[0]);
			} else if (resolution.endsWith("p")) {
				return Integer.parseInt(resolution.replace("p", "")) * 16 / 9;
			}
		} catch (NumberFormatException ignored) {}
		return 0;
	}

	/**
	 * "WxH" gives H and "1080p" gives 1080; other or non-numeric values give 0.
	 */
	private static int parseHeight(String resolution) {
		if (resolution == null) return 0;
		try {
			if (resolution.contains("x")) {
				return Integer.parseInt(resolution.split("x")[1]);
			} else if (resolution.endsWith("p")) {
				return Integer.parseInt(resolution.replace("p", ""));
			}
		} catch (NumberFormatException ignored) {}
		return 0;
	}

	/**
	 * 搜索过滤条件
	 */
	public static class SearchFilter {
		public String keyword = "";                  // 主要关键字
		/**
		 * Null Long and String fields, and empty lists, mean that criterion is off; sizes are in
		 * bytes and durations in milliseconds.
		 */
		public Long minSize = null;
		public Long maxSize = null;
		public String resolution = null;
		public String date = null;
		public Long minDuration = null;
		public Long maxDuration = null;
		/**
		 * Entries containing '|' are OR groups; all other entries must each match.
		 */
		public List<String> keywords = new ArrayList<>();
		public List<String> excludedKeywords = new ArrayList<>();
		public List<String> directories = new ArrayList<>();  // 目录过滤
		public String mimeType = null;               // MIME 类型
		public String regex = null;                  // 正则表达式
	}
}
