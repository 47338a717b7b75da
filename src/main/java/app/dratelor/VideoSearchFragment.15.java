package app.dratelor;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import com.android.video.local.POMediaVO;
import com.android.video.local.SmService;
import com.android.video.local.SortOption;
import com.android.video.local.VideoSegTabFragment;
import com.krossovochkin.bottomsheetmenu.BottomSheetMenu;
import com.nil.sdk.ui.BaseFragmentV4;
import com.daltero.dratelor.fragment.ThemeManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@SuppressLint({"SimpleDateFormat", "DefaultLocale", "CutPasteId"})
public class VideoSearchFragment extends BaseFragmentV4
		implements SmService.ScanListener,
		VideoSegTabFragment.RefreshableChild,
		BottomSheetMenu.BottomSheetMenuListener, ThemeManager.ThemeAware,
		PlaylistTouchCallback.SwipeListener,
		VideoListAdapter.LoadListener {

	private static final String TAG;

	private RecyclerView recyclerView;

	private EmptyView adapter2;

	// -----------------------------------------------------------------------
	// Filter criteria
	// -----------------------------------------------------------------------

	static class FilterCriteria {
		String keyword = "";
		Long minSize = null;
		Long maxSize = null;
		String resolution = null;
		String sortOrder = null;
		Long minDuration = null;
		Long maxDuration = null;
		List<String> keywords = new ArrayList<>();
		List<String> excludeKeywords = new ArrayList<>();
		List<String> matchedNames = new ArrayList<>();
		String mimeType = null;
		String artist = null;

		/**
		 * Only code inside VideoSearchFragment can create instances.
		 */
		private FilterCriteria() {}
	}

	// -----------------------------------------------------------------------
	// Comparator by keyword relevance, then by a sort option
	// -----------------------------------------------------------------------

	static class OptionComparator implements Comparator<POMediaVO> {
		private final SortOption sortOption;
		private final FilterCriteria params;
		private final boolean hasKeywords;

		OptionComparator(FilterCriteria params, SortOption sortOption) {
			this.params = params;
			this.sortOption = sortOption;
			// This is fixed at construction, so a null params or an empty keyword list skips the
			// relevance step for every comparison.
			this.hasKeywords = params != null && !params.keywords.isEmpty();
		}

		@Override
		public int compare(POMediaVO a, POMediaVO b) {
			// Primary: keyword relevance — higher score first
			if (hasKeywords) {
				int scoreA = VideoSearchFragment.scoreMatch(a, params);
				int scoreB = VideoSearchFragment.scoreMatch(b, params);
				if (scoreA != scoreB) return scoreB - scoreA; // descending by score
			}

			// Secondary: sort option
			int result = 0;
			// sortOption must not be null, because a switch on null throws. Any constant not
			// listed here leaves result at 0, so those items compare equal.
			switch (sortOption) {
				case NAME_ASC:
				case NAME_DESC: {
					String ta = a.title != null ? a.title : "";
					String tb = b.title != null ? b.title : "";
					result = String.CASE_INSENSITIVE_ORDER.compare(ta, tb);
					if (!sortOption.ascending) result = -result;
					break;
				}
				case SIZE_ASC:
				case SIZE_DESC: {
					result = Long.compare(a.file_size, b.file_size);
					if (!sortOption.ascending) result = -result;
					break;
				}
				case TIME_ASC:
				case TIME_DESC: {
					result = Long.compare(a.last_modify_time, b.last_modify_time);
					if (!sortOption.ascending) result = -result;
					break;
				}
				case DURATION_ASC:
				case DURATION_DESC: {
					result = Long.compare(a.duration, b.duration);
					if (!sortOption.ascending) result = -result;
					break;
				}
			}
			return result;
		}
	}

	// -----------------------------------------------------------------------
	// Comparator by keyword relevance, then by title
	// -----------------------------------------------------------------------

	static class RelevanceComparator implements Comparator<POMediaVO> {
		private final FilterCriteria params;

		RelevanceComparator(FilterCriteria params) {
			this.params = params;
		}

		@Override
		public int compare(POMediaVO a, POMediaVO b) {
			int scoreA = relevanceScore(a);
			int scoreB = relevanceScore(b);
			if (scoreA != scoreB) return scoreB - scoreA; // descending
			// Tie-breaker: alphabetical by title
			return a.title.compareToIgnoreCase(b.title);
		}

		private int relevanceScore(POMediaVO item) {
			int score = 0;
			for (String kw : params.keywords) {
				// Keywords holding | or * add no points here, so if every keyword has one, all
				// items tie at zero and the order falls back to title alone.
				if (kw.contains("|") || kw.contains("*")) continue; // skip keywords containing | or *
				String kwLower = kw.toLowerCase();
				// Only the first tier that matches counts for each keyword, so one keyword adds at
				// most 100 plus the extension bonus. For example, title "Cat clip" and keyword
				// "cat" give 50, not 50+30.
				if (item.title != null && item.title.toLowerCase().equals(kwLower)) {
					score += 100; // exact title match
				} else if (item.title != null && item.title.toLowerCase().startsWith(kwLower)) {
					score += 50;  // starts-with match
				} else if (item.title != null && item.title.toLowerCase().contains(kwLower)) {
					score += 30;  // substring match in title
				} else if (item.title != null && matchesSearchText(item.title, kwLower)) {
					score += 20;  // match in converted title
				} else if (item.path != null && item.path.toLowerCase().contains(kwLower)) {
					score += 10;   // match in path
				}
				// Extra boost: extension matches searched keyword (e.g. keyword="mp4", ext="mp4")
				String ext = fileExtension(item.path);
				// The extension bonus stacks on top of any tier. For example, keyword "mp4" with
				// path "/v/clip.mp4" and title "Clip" scores 10 for the path plus 5 here, for 15.
				if (ext != null && ext.equalsIgnoreCase(kwLower)) {
					score += 5;
				}
			}
			return score;
		}

		// Checks whether the converted form of the text contains the keyword; any failure counts as no match
		private static boolean matchesSearchText(String text, String keyword) {
			boolean matches = false;
			try {
				String converted = SearchTextUtils.toSearchText(text);
				// Both sides are lowercased, so the match ignores case whatever the caller passes.
				if (converted != null && converted.toLowerCase().contains(keyword.toLowerCase())) {
					matches = true;
				}
				return matches;
			} catch (Exception e) {
				return false;
			}
		}

		private static String fileExtension(String path) {
			if (path == null) return null;
			int dot = path.lastIndexOf('.');
			// A trailing dot or no dot gives null, so "movie." has no extension while "movie.mp4"
			// gives "mp4". The last dot anywhere in the path is used, so "/dir.v2/file" gives
			// "v2/file".
			return (dot >= 0 && dot < path.length() - 1) ? path.substring(dot + 1) : null;
		}
	}

	// -----------------------------------------------------------------------
	// Suggestion item
	// -----------------------------------------------------------------------

	static class SuggestionItem {
		final String title;
		final String second;

		SuggestionItem(String title, String second) {
			this.title = title;
			this.second = second;
		}
	}

	// -----------------------------------------------------------------------
	// Filter option
	// -----------------------------------------------------------------------

	static class FilterOption {
		final String key;
		final String value;
		final String[][] rows;

		FilterOption(String key, String value, String[][] rows) {
			this.key = key;
			this.value = value;
			this.rows = rows;
		}
	}
}
