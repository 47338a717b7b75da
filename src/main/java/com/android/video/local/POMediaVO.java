/*
 * Maps each row of the media_info table to an object through ORMLite annotations and offers static
 * queries for the video list, folders, search and cleanup. Every query except cleanupDeletedFiles
 * drops rows whose file_size is below VideoConfig.getFileMinSize(), so lists, counts and folder
 * figures agree with one another. Folder views group rows by the exact parent_path string.
 * getDirInfoBatch fills a path-keyed map of DirInfo with counts, sizes, times and the dominant
 * extension, and fillFirstThumbnails adds thumbPath to the same objects. Each query method takes
 * its DAO from the shared PODbHelper instance and, on SQLException, logs the error and keeps the
 * value it started with.
 */
package com.android.video.local;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.blankj.utilcode.util.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.nil.sdk.utils.StringUtils;
import com.daltero.dratelor.MyApp;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.dratelor.MediaUtils;
import app.dratelor.VideoConfig;

@DatabaseTable(tableName = "media_info")
@Keep
public class POMediaVO {
	public static final String TAG = POMediaVO.class.getSimpleName();

	/**
	 * Generated on insert; cleanupDeletedFiles deletes rows by this key, and fillFirstThumbnails
	 * treats the smallest _id in a folder as that folder's first file.
	 */
	@DatabaseField(generatedId = true)
	public long _id;

	@DatabaseField
	public String title;

	// 检索显示字段
	@DatabaseField
	public String title_key;

	/**
	 * getSearchFiles matches keywords anywhere in this text, getDirInfoBatch takes the part after
	 * its last '/' and '.', and cleanupDeletedFiles checks it on disk.
	 */
	@DatabaseField
	public String path;

	/**
	 * Key for every folder query, compared as an exact string, so one folder written two different
	 * ways counts as two folders; neither constructor sets it.
	 */
	@DatabaseField
	public String parent_path;

	/**
	 * Used here only as the scan order of cleanupDeletedFiles.
	 */
	@DatabaseField
	public long last_access_time;

	/**
	 * Milliseconds from File.lastModified(); it is the time order of most queries and the MAX
	 * taken in getDirInfoBatch.
	 */
	@DatabaseField
	public long last_modify_time;

	@DatabaseField
	public int duration;

	/**
	 * 断点续播的毫秒数
	 */
	@DatabaseField
	public int position;

	/**
	 * fillFirstThumbnails treats both null and empty as no thumbnail; cleanupDeletedFiles deletes
	 * this file together with the row.
	 */
	@DatabaseField
	public String thumb_path;

	/**
	 * Bytes; rows below the configured minimum are hidden from every query except the cleanup.
	 */
	@DatabaseField
	public long file_size;

	@DatabaseField
	public int width;

	@DatabaseField
	public int height;

	/**
	 * The only order key when SortOption.CUSTOM is passed to getAllSortFiles.
	 */
	@DatabaseField
	public int sort_order;

	public String mime_type;

	public int type = 0;

	/**
	 * 下载队列中状态
	 */
	public int status = -1;
	/**
	 * 下载中文件长度
	 */
	public long temp_file_size = -1;

	public POMediaVO() {
		// CRUD需要有无参数的构造方法，不能删除
	}

	/**
	 * Sets only title, path, modification time and size; a null file leaves every field at its
	 * default, and a missing file gives 0 for time and size, as File reports them.
	 */
	public POMediaVO(File file) {
		if (file == null) {
			return;
		}
		this.title = file.getName();
		this.path = file.getAbsolutePath();
		this.last_modify_time = file.lastModified();
		this.file_size = file.length();
	}

	public POMediaVO(String filePath) {
		this(new File(filePath));
	}

	@Override
	public String toString() {
		return "POMedia [_id=" + _id + ", title=" + title + ", title_key=" + title_key + ", path=" + path
				+ ", last_access_time=" + last_access_time + ", last_modify_time=" + last_modify_time + ", duration="
				+ duration + ", position=" + position + ", thumb_path=" + thumb_path + ", file_size=" + file_size
				+ ", width=" + width + ", height=" + height + ", sort_order=" + sort_order + ", mime_type=" + mime_type
				+ ", type=" + type + ", status=" + status + ", temp_file_size=" + temp_file_size + "]";
	}

	/**
	 * 获取所有视频列表
	 * <p>
	 * 默认排序：title_key -> title -> 最后修改日期，均为升序
	 *
	 * @return 所有文件相关
	 */
	public static List<POMediaVO> getAllSortFiles() {
		// Starts empty, so a failed query returns an empty list rather than null.
		List<POMediaVO> mediaList = new ArrayList<POMediaVO>();
		PODbHelper.DbSQLiteHelperOrm helper = PODbHelper.getInstance();
		try {
			Dao<POMediaVO, Long> mediaDao = helper.getDao(POMediaVO.class);
			QueryBuilder<POMediaVO, Long> callQueryBuilder = mediaDao.queryBuilder();
			callQueryBuilder.where().ge("file_size", VideoConfig.getFileMinSize());
			callQueryBuilder.orderBy("title_key", true).orderBy("title", true).orderBy("last_modify_time", true);
			PreparedQuery<POMediaVO> callPq = callQueryBuilder.prepare();
			mediaList = mediaDao.query(callPq);
			LogUtils.dTag(TAG, mediaList);
		} catch (SQLException e) {
			Log.e(POMediaVO.class.getSimpleName(), e.toString());
		}
		return mediaList;
	}

	/**
	 * 功能描述: 获取所有视频列表（支持自定义排序）
	 *
	 * @param sortOption 排序选项
	 * @return 排序后的文件列表
	 */
	public static List<POMediaVO> getAllSortFiles(SortOption sortOption) {
		List<POMediaVO> mediaList = new ArrayList<POMediaVO>();
		PODbHelper.DbSQLiteHelperOrm helper = PODbHelper.getInstance();
		try {
			Dao<POMediaVO, Long> mediaDao = helper.getDao(POMediaVO.class);
			QueryBuilder<POMediaVO, Long> callQueryBuilder = mediaDao.queryBuilder();
			callQueryBuilder.where().ge("file_size", VideoConfig.getFileMinSize());

			// 使用排序选项
			if (sortOption == SortOption.CUSTOM) {
				callQueryBuilder.orderBy("sort_order", true);
			} else {
				callQueryBuilder.orderBy(sortOption.column, sortOption.ascending);
				// 添加次要排序
				if (!"title_key".equals(sortOption.column)) {
					callQueryBuilder.orderBy("title_key", true);
				}
			}

			PreparedQuery<POMediaVO> callPq = callQueryBuilder.prepare();
			mediaList = mediaDao.query(callPq);
			LogUtils.dTag(TAG, "getAllSortFiles(" + sortOption.name() + "): " + mediaList.size());
		} catch (SQLException e) {
			Log.e(POMediaVO.class.getSimpleName(), e.toString());
		}
		return mediaList;
	}

	/**
	 * 功能描述: 获取过滤后的视频总数
	 *
	 * @return 视频总数
	 */
	public static long getCountFiltered() {
		long count = 0;
		PODbHelper.DbSQLiteHelperOrm helper = PODbHelper.getInstance();
		try {
			Dao<POMediaVO, Long> mediaDao = helper.getDao(POMediaVO.class);
			QueryBuilder<POMediaVO, Long> qb = mediaDao.queryBuilder();
			qb.where().ge("file_size", VideoConfig.getFileMinSize());
			// setCountOf turns the prepared statement into a COUNT(*) query, which countOf needs.
			qb.setCountOf(true);
			count = mediaDao.countOf(qb.prepare());
		} catch (SQLException e) {
			Log.e(POMediaVO.class.getSimpleName(), e.toString());
		}
		return count;
	}

	/**
	 * 功能说明: 展示用的文件夹信息
	 */
	public static List<POMediaVO> getAllSortDirs() {
		List<POMediaVO> mediaList = new ArrayList<POMediaVO>();
		PODbHelper.DbSQLiteHelperOrm helper = PODbHelper.getInstance();
		try {
			Dao<POMediaVO, Long> mediaDao = helper.getDao(POMediaVO.class);
			QueryBuilder<POMediaVO, Long> callQueryBuilder = mediaDao.queryBuilder();
			callQueryBuilder.where().ge("file_size", VideoConfig.getFileMinSize());
			// Returns one row per folder; its other columns come from a row SQLite picks inside
			// each group, and the descending time order applies to those picked rows, so each row
			// stands only as a sample of its folder.
			callQueryBuilder.groupBy("parent_path");
			callQueryBuilder.orderBy("last_modify_time", false);
			PreparedQuery<POMediaVO> callPq = callQueryBuilder.prepare();
			mediaList = mediaDao.query(callPq);
			LogUtils.dTag(TAG, mediaList);
		} catch (SQLException e) {
			Log.e(POMediaVO.class.getSimpleName(), e.toString());
		}
		return mediaList;

	}

	public static int getDirFilesNums(String parentPath) {
		// When noNullStr rejects the path, 0 is returned without touching the database.
		if (!StringUtils.noNullStr(parentPath)) {
			return 0;
		}
		int dirFilesNums = 0;
		PODbHelper.DbSQLiteHelperOrm helper = PODbHelper.getInstance();
		try {
			Dao<POMediaVO, Long> mediaDao = helper.getDao(POMediaVO.class);
			QueryBuilder<POMediaVO, Long> callQueryBuilder = mediaDao.queryBuilder();
			callQueryBuilder.where().ge("file_size", VideoConfig.getFileMinSize()).and()
					.eq("parent_path", parentPath);
			callQueryBuilder.setCountOf(true);
			dirFilesNums = (int) mediaDao.countOf(callQueryBuilder.prepare());
			LogUtils.dTag(TAG, dirFilesNums);
		} catch (SQLException e) {
			Log.e(POMediaVO.class.getSimpleName(), e.toString());
		}
		return dirFilesNums;
	}

	/**
	 * 批量获取多个文件夹的文件数量（单次SQL查询）
	 *
	 * @param parentPaths 文件夹路径集合
	 * @return 文件夹路径到文件数量的映射
	 */
	public static Map<String, Integer> getDirFilesNumsBatch(Collection<String> parentPaths) {
		Map<String, Integer> result = new HashMap<>();
		if (parentPaths == null || parentPaths.isEmpty()) {
			return result;
		}

		// 初始化所有路径的默认值为0
		for (String path : parentPaths) {
			result.put(path, 0);
		}

		PODbHelper.DbSQLiteHelperOrm helper = PODbHelper.getInstance();
		try {
			Dao<POMediaVO, Long> mediaDao = helper.getDao(POMediaVO.class);
			QueryBuilder<POMediaVO, Long> qb = mediaDao.queryBuilder();

			// 使用 IN 查询一次性获取所有数据
			qb.where().ge("file_size", VideoConfig.getFileMinSize()).and()
					.in("parent_path", parentPaths);

			// 选择 parent_path 和计数
			qb.selectRaw("parent_path", "COUNT(*) as cnt");
			qb.groupBy("parent_path");

			// Runs the built statement as raw SQL, since the COUNT column cannot map onto
			// POMediaVO fields.
			GenericRawResults<String[]> queryResult = mediaDao.queryRaw(qb.prepareStatementString());
			for (String[] row : queryResult.getResults()) {
				if (row.length >= 2) {
					// Keys come from the database and replace the prefilled zero for the same path
					// string.
					result.put(row[0], Integer.parseInt(row[1]));
				}
			}

			LogUtils.dTag(TAG, "getDirFilesNumsBatch: " + result.size() + " dirs");
		} catch (SQLException e) {
			Log.e(POMediaVO.class.getSimpleName(), e.toString());
		}
		return result;
	}

	/**
	 * 检索文件夹下的文件
	 */
	public static List<POMediaVO> getDirFiles(String parentPath) {
		List<POMediaVO> mediaList = new ArrayList<POMediaVO>();
		if (!StringUtils.noNullStr(parentPath)) {
			return mediaList;
		}
		PODbHelper.DbSQLiteHelperOrm helper = PODbHelper.getInstance();
		try {
			Dao<POMediaVO, Long> mediaDao = helper.getDao(POMediaVO.class);
			QueryBuilder<POMediaVO, Long> callQueryBuilder = mediaDao.queryBuilder();
			callQueryBuilder.where().ge("file_size", VideoConfig.getFileMinSize()).and()
					.eq("parent_path", parentPath);

			// Newest file first.
			callQueryBuilder.orderBy("last_modify_time", false);

			PreparedQuery<POMediaVO> callPq = callQueryBuilder.prepare();
			mediaList = mediaDao.query(callPq);
			LogUtils.d(TAG, mediaList);
		} catch (SQLException e) {
			Log.e(POMediaVO.class.getSimpleName(), e.toString());
		}
		return mediaList;
	}

	/**
	 * 文件夹信息（批量查询结果）
	 */
	public static class DirInfo {
		/** 文件总数 */
		public int fileCount = 0;
		/** 总文件大小（字节） */
		public long totalSize = 0;
		/** 文件夹内最新的最后修改时间 */
		public long latestTime = 0;
		/** 占比最多的文件扩展名（大写） */
		public String extension = "";
		/** 文件夹预览图路径 */
		public String thumbPath = "";
	}

	/**
	 * 批量获取文件夹信息
	 *
	 * @param parentPaths 文件夹路径集合
	 * @return 文件夹路径到信息映射
	 */
	public static Map<String, DirInfo> getDirInfoBatch(Collection<String> parentPaths) {
		Map<String, DirInfo> result = new HashMap<>();
		if (parentPaths == null || parentPaths.isEmpty()) {
			return result;
		}

		// 初始化所有路径的默认值
		for (String path : parentPaths) {
			// Each path gets its own default DirInfo, so callers can read any input path without a
			// null check; the extension stays "" and thumbPath stays "" until filled later.
			result.put(path, new DirInfo());
		}

		PODbHelper.DbSQLiteHelperOrm helper = PODbHelper.getInstance();
		try {
			Dao<POMediaVO, Long> mediaDao = helper.getDao(POMediaVO.class);
			QueryBuilder<POMediaVO, Long> qb = mediaDao.queryBuilder();

			qb.where().ge("file_size", VideoConfig.getFileMinSize()).and()
					.in("parent_path", parentPaths);

			// 聚合：文件数量 + 总大小 + 最新修改时间
			qb.selectRaw("parent_path",
					"COUNT(*) as cnt",
					"SUM(file_size) as total_size",
					"MAX(last_modify_time) as latest_time");
			qb.groupBy("parent_path");

			GenericRawResults<String[]> queryResult = mediaDao.queryRaw(qb.prepareStatementString());
			for (String[] row : queryResult.getResults()) {
				// Expects path, count, summed size and latest time; each matched folder gets a
				// fresh DirInfo that replaces its default.
				if (row.length >= 4) {
					DirInfo info = new DirInfo();
					info.fileCount = Integer.parseInt(row[1]);
					info.totalSize = Long.parseLong(row[2]);
					info.latestTime = Long.parseLong(row[3]);
					result.put(row[0], info);
				}
			}
		} catch (SQLException e) {
			// A failure here only leaves the defaults in place; the extension query below still
			// runs.
			Log.e(TAG, "getDirInfoBatch: " + e);
		}

		// 扩展名：文件名中最后一个 '.' 之后的部分，按路径分组取频次最高
		try {
			Dao<POMediaVO, Long> mediaDao = PODbHelper.getInstance().getDao(POMediaVO.class);
			// 拼接路径为 SQL IN 子句
			StringBuilder paths = new StringBuilder();
			for (String path : parentPaths) {
				if (paths.length() > 0)
					paths.append(',');
				// Single quotes are doubled so a folder like /x/it's becomes the literal
				// '/x/it''s' inside the IN list.
				paths.append('\'').append(path.replace("'", "''")).append('\'');
			}
			// SQLite: 先用 RTRIM/REPLACE 取出文件名，再取文件名中最后一个 '.' 之后的扩展名
			// GROUP BY 分组聚合，ORDER BY cnt DESC 使同路径下频次最高的排第一
			String name = "REPLACE(path, RTRIM(path, REPLACE(path, '/', '')), '')";
			// Same trick with '.': RTRIM of clip.mp4 by the characters of clipmp4 leaves clip.,
			// and REPLACE of that yields mp4.
			String extExpr = "REPLACE(" + name + ", RTRIM(" + name + ", REPLACE(" + name + ", '.', '')), '')";
			// ORDER BY parent_path, cnt DESC puts the most frequent extension first within each
			// folder, which the loop below relies on.
			String sql = "SELECT parent_path, " +
					extExpr + " AS ext, COUNT(*) AS cnt " +
					"FROM media_info " +
					"WHERE file_size >= " + VideoConfig.getFileMinSize() +
					" AND parent_path IN (" + paths + ") " +
					"GROUP BY parent_path, ext " +
					"ORDER BY parent_path, cnt DESC";
			GenericRawResults<String[]> queryResult = mediaDao.queryRaw(sql);

			// 每个路径的第一行即为频次最高的扩展名
			Map<String, String> bestExt = new HashMap<>();
			for (String[] row : queryResult.getResults()) {
				if (row.length < 3)
					continue;
				// Only the first row per path is kept; e.g. three mp4 rows and one mkv row give
				// MP4.
				if (!bestExt.containsKey(row[0])) {
					bestExt.put(row[0], row[1].toUpperCase());
				}
			}
			// Folders without a row keep their empty extension.
			for (Map.Entry<String, DirInfo> entry : result.entrySet()) {
				String ext = bestExt.get(entry.getKey());
				if (ext != null) {
					entry.getValue().extension = ext;
				}
			}
		} catch (SQLException e) {
			Log.e(TAG, "getDirInfoBatch-fmt: " + e);
		}
		return result;
	}

	/**
	 * 批量填充文件夹的首张预览图
	 * <p>
	 * 先取每个文件夹中 _id 最小且有缩略图的文件的 thumb_path；
	 * 未命中的文件夹再按 last_modify_time DESC（最新优先）逐个查询
	 *
	 * @param dirsMap 文件夹信息Map，key为路径，会在方法内填充 thumbPath
	 */
	public static void fillFirstThumbnails(Map<String, DirInfo> dirsMap) {
		if (dirsMap == null || dirsMap.isEmpty()) {
			return;
		}

		Set<String> parentPaths = dirsMap.keySet();
		if (parentPaths.isEmpty()) {
			return;
		}

		PODbHelper.DbSQLiteHelperOrm helper = PODbHelper.getInstance();

		// 使用子查询：对每个 parent_path 取有缩略图的最小 _id，然后取其 thumb_path
		try {
			Dao<POMediaVO, Long> mediaDao = helper.getDao(POMediaVO.class);

			// 拼接路径为 SQL IN 子句
			StringBuilder paths = new StringBuilder();
			for (String path : parentPaths) {
				if (paths.length() > 0)
					paths.append(',');
				paths.append('\'').append(path.replace("'", "''")).append('\'');
			}

			// 单次 SQL：取每个 parent_path 下 _id 最小且有缩略图的文件的 thumb_path
			String sql = "SELECT t.parent_path, t.thumb_path FROM media_info t " +
					"INNER JOIN (" +
					"  SELECT parent_path, MIN(_id) as min_id FROM media_info" +
					"  WHERE file_size >= " + VideoConfig.getFileMinSize() +
					"    AND parent_path IN (" + paths + ")" +
					"    AND thumb_path IS NOT NULL AND thumb_path != ''" +
					"  GROUP BY parent_path" +
					") sub ON t._id = sub.min_id";

			GenericRawResults<String[]> queryResult = mediaDao.queryRaw(sql);
			for (String[] row : queryResult.getResults()) {
				if (row.length >= 2 && row[1] != null && !row[1].isEmpty()) {
					DirInfo info = dirsMap.get(row[0]);
					if (info != null) {
						info.thumbPath = row[1];
					}
				}
			}
			// close() can throw IOException, which is why the outer catch also names it.
			queryResult.close();

			// 对于 batch SQL 没命中的路径（没有有缩略图的文件），fallback 到单路径查询
			for (Map.Entry<String, DirInfo> entry : dirsMap.entrySet()) {
				// Folders the join already filled are skipped; only ones still holding the empty
				// default reach the per-folder query.
				if (entry.getValue().thumbPath != null && !entry.getValue().thumbPath.isEmpty()) {
					continue;
				}
				String parentPath = entry.getKey();
				try {
					QueryBuilder<POMediaVO, Long> qb = mediaDao.queryBuilder();
					qb.where().eq("parent_path", parentPath)
							.and().ge("file_size", VideoConfig.getFileMinSize())
							.and().isNotNull("thumb_path")
							.and().ne("thumb_path", "");
					qb.orderBy("last_modify_time", false);
					// Keeps only the newest matching file.
					qb.limit(1L);
					List<POMediaVO> files = mediaDao.query(qb.prepare());
					if (files != null && !files.isEmpty() && files.get(0).thumb_path != null) {
						entry.getValue().thumbPath = files.get(0).thumb_path;
					}
				} catch (Exception e) {
					// 忽略
				}
			}

		} catch (SQLException | java.io.IOException e) {
			// Reached when getting the DAO, the batch query or close() fails; every folder is then
			// queried one by one, including any the join had already filled, which get overwritten
			// with the newest file's thumbnail.
			android.util.Log.e(TAG, "fillFirstThumbnails batch failed, fallback per-dir", e);
			// fallback: 逐个查询
			for (Map.Entry<String, DirInfo> entry : dirsMap.entrySet()) {
				String parentPath = entry.getKey();
				try {
					Dao<POMediaVO, Long> mediaDao = helper.getDao(POMediaVO.class);
					QueryBuilder<POMediaVO, Long> qb = mediaDao.queryBuilder();
					qb.where().eq("parent_path", parentPath)
							.and().ge("file_size", VideoConfig.getFileMinSize())
							.and().isNotNull("thumb_path")
							.and().ne("thumb_path", "");
					qb.orderBy("last_modify_time", false);
					qb.limit(1L);
					List<POMediaVO> files = mediaDao.query(qb.prepare());
					if (files != null && !files.isEmpty() && files.get(0).thumb_path != null) {
						entry.getValue().thumbPath = files.get(0).thumb_path;
					}
				} catch (Exception ex) {
					// 忽略
				}
			}
		}
	}

	/**
	 * 内存排序媒体列表
	 * <p>
	 * 根据指定的排序选项对媒体列表进行排序。
	 *
	 * @param files      待排序的媒体列表
	 * @param sortOption 排序选项
	 * @return 排序后的新列表（原列表不变）
	 */
	public static List<POMediaVO> sortMediaList(List<POMediaVO> files, SortOption sortOption) {
		// In these cases the caller gets the input list itself, not a copy.
		if (files == null || files.isEmpty() || sortOption == null || sortOption == SortOption.CUSTOM) {
			return files;
		}

		// 创建新列表，不修改原列表
		List<POMediaVO> sorted = new ArrayList<>(files);

		// Collections.sort is stable, so items with equal keys keep their input order.
		Collections.sort(sorted, (first, second) -> {
			int result;
			switch (sortOption) {
				case NAME_DESC:
				case NAME_ASC:
					// Null titles compare as empty, so they come first ascending and last
					// descending.
					String titleA = first.title != null ? first.title : "";
					String titleB = second.title != null ? second.title : "";
					result = String.CASE_INSENSITIVE_ORDER.compare(titleA, titleB);
					// Descending options negate the ascending comparison.
					return sortOption.ascending ? result : -result;
				case TIME_DESC:
				case TIME_ASC:
					result = Long.compare(first.last_modify_time, second.last_modify_time);
					return sortOption.ascending ? result : -result;
				case SIZE_DESC:
				case SIZE_ASC:
					result = Long.compare(first.file_size, second.file_size);
					return sortOption.ascending ? result : -result;
				case DURATION_DESC:
				case DURATION_ASC:
					// duration is an int widened to long for the comparison.
					result = Long.compare(first.duration, second.duration);
					return sortOption.ascending ? result : -result;
				// Any other option compares all items equal, which leaves the input order
				// unchanged.
				default:
					return 0;
			}
		});

		return sorted;
	}

	public static List<POMediaVO> getSearchFiles(String keyword) {
		List<POMediaVO> mediaList = new ArrayList<POMediaVO>();
		// Empty or rejected keywords return an empty list without a query.
		if (!StringUtils.noNullStr(keyword)) {
			return mediaList;
		}
		PODbHelper.DbSQLiteHelperOrm helper = PODbHelper.getInstance();
		try {
			Dao<POMediaVO, Long> mediaDao = helper.getDao(POMediaVO.class);
			QueryBuilder<POMediaVO, Long> callQueryBuilder = mediaDao.queryBuilder();
			callQueryBuilder.where().ge("file_size", VideoConfig.getFileMinSize()).and()
					.like("path", "%" + keyword + "%");

			callQueryBuilder.orderBy("last_modify_time", false);

			PreparedQuery<POMediaVO> callPq = callQueryBuilder.prepare();
			mediaList = mediaDao.query(callPq);
			LogUtils.dTag(TAG, mediaList);
		} catch (SQLException e) {
			Log.e(POMediaVO.class.getSimpleName(), e.toString());
		}
		return mediaList;
	}

	/**
	 * 清理数据库中物理文件已不存在的记录
	 *
	 * <p>分批查询避免大数据集 OOM，删除记录后通知 MediaStore 同步系统媒体库。
	 *
	 * @return 清理的记录数
	 */
	public static int cleanupDeletedFiles() {
		PODbHelper.DbSQLiteHelperOrm helper = PODbHelper.getInstance();
		int totalDeleted = 0;
		try {
			Dao<POMediaVO, Long> mediaDao = helper.getDao(POMediaVO.class);

			// 先获取总数，避免空库时无意义查询
			long totalCount = mediaDao.countOf();
			if (totalCount == 0) {
				return 0;
			}

			List<String> deletedPaths = new ArrayList<>();
			long offset = 0;
			final long batchSize = 200;

			while (offset < totalCount) {
				// Loads only the three columns needed for the file check, thumbnail removal and
				// delete by id; a fixed order keeps the offset arithmetic below consistent between
				// batches.
				QueryBuilder<POMediaVO, Long> qb = mediaDao.queryBuilder()
						.selectColumns("_id", "path", "thumb_path")
						.orderBy("last_access_time", true)
						.offset(offset)
						.limit(batchSize);
				List<POMediaVO> batch = qb.query();

				if (batch == null || batch.isEmpty()) {
					break;
				}

				// 过滤出物理文件已不存在的记录
				List<POMediaVO> toDelete = new ArrayList<>();
				for (POMediaVO media : batch) {
					// A null path also counts as a missing file.
					if (media.path == null || !new File(media.path).exists()) {
						toDelete.add(media);
					}
				}

				// 本批实际从表中删除的行数，用于修正下一批的偏移
				int deletedInBatch = 0;
				if (!toDelete.isEmpty()) {
					for (POMediaVO media : toDelete) {
						try {
							if (media.thumb_path != null) {
								File thumb = new File(media.thumb_path);
								if (thumb.exists()) {
									thumb.delete();
								}
							}
							// delete returns the number of rows removed; if it throws, that record
							// adds nothing to the count or to deletedPaths.
							deletedInBatch += mediaDao.delete(media);
							if (media.path != null) {
								deletedPaths.add(media.path);
							}
						} catch (Exception e) {
							LogUtils.wTag(TAG, "cleanup delete error: " + media.path, e);
						}
					}
					totalDeleted += deletedInBatch;
				}

				// Deleted rows shift later rows back; e.g. with 30 of 200 deleted, the next batch
				// starts 170 further on rather than 200, so no surviving row is skipped.
				offset += batchSize - deletedInBatch;
			}

			// 批量通知 MediaStore
			if (!deletedPaths.isEmpty()) {
				// Each removed path is passed to MediaUtils.addToGallery only after the whole
				// scan, outside the batch loop.
				Context context = MyApp.appContext;
				for (String path : deletedPaths) {
					MediaUtils.addToGallery(context, path);
				}
				LogUtils.iTag(TAG, "cleanupDeletedFiles: notified MediaStore for " + deletedPaths.size() + " paths");
			}

			if (totalDeleted > 0) {
				LogUtils.iTag(TAG, "cleanupDeletedFiles: " + totalDeleted + " records removed (total scanned: " + totalCount + ")");
			}
		} catch (SQLException e) {
			LogUtils.eTag(TAG, "cleanupDeletedFiles failed", e);
		}
		return totalDeleted;
	}
}
