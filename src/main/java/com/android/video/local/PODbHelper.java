/*
 * Provides one shared ORMLite helper over the "Video.db" SQLite file, plus generic single-row
 * insert, delete and update calls that pick the DAO from each object's runtime class. Every call
 * goes through getInstance, which builds the helper lazily from the application context. The
 * helper creates the POMediaVO table on first open and migrates older schema versions on upgrade.
 * batchUpdateSortOrder rewrites the stored order of a POMediaVO list inside one transaction.
 */
package com.android.video.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.blankj.utilcode.util.Utils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class PODbHelper<T> {
    private static volatile DbSQLiteHelperOrm instance;
    /**
     * Synchronized so that concurrent first calls still create only one helper; later calls return
     * that same instance.
     */
    public static synchronized DbSQLiteHelperOrm getInstance() {
        if (instance == null) {
            instance = new DbSQLiteHelperOrm();
        }
        return instance;
    }

    /**
     * Returns the DAO's row count, or -1 when an SQLException is caught and logged. A null t
     * throws NullPointerException, which this catch does not handle.
     */
    public int insert(T t) {
        int code = -1;
        DbSQLiteHelperOrm dbHelp = getInstance();
        try {
            @SuppressWarnings("unchecked")
            Dao<T, ?> dao = dbHelp.getDao((Class<T>) t.getClass());
            code = dao.create(t);
        } catch (SQLException e) {
            Log.i(getClass().getSimpleName(), e.toString());
        }
        return code;
    }

    /**
     * Same pattern as insert: -1 means a logged SQLException, otherwise the DAO's deleted-row
     * count.
     */
    public int delete2(T t) {
        int code = -1;
        DbSQLiteHelperOrm dbHelp = getInstance();
        try {
            @SuppressWarnings("unchecked")
            Dao<T, ?> dao = dbHelp.getDao((Class<T>) t.getClass());
            code = dao.delete(t);
        } catch (SQLException e) {
            Log.i(getClass().getSimpleName(), e.toString());
        }
        return code;
    }

    public int update2(T t) {
        int code = -1;
        DbSQLiteHelperOrm dbHelp = getInstance();
        try {
            @SuppressWarnings("unchecked")
            Dao<T, ?> dao = dbHelp.getDao((Class<T>) t.getClass());
            code = dao.update(t);
        } catch (SQLException e) {
            Log.i(getClass().getSimpleName(), e.toString());
        }
        return code;
    }

    /**
     * Batch update sort_order for multiple media items in a single transaction.
     * @param list the list of POMediaVO objects to update
     * @return number of rows updated
     */
    public int batchUpdateSortOrder(List<POMediaVO> list) {
        if (list == null || list.isEmpty()) {
            return 0;
        }
        DbSQLiteHelperOrm dbHelp = getInstance();
        SQLiteDatabase db = dbHelp.getWritableDatabase();
        db.beginTransaction();
        int count = 0;
        try {
            Dao<POMediaVO, ?> dao = dbHelp.getDao(POMediaVO.class);
            for (int i = 0; i < list.size(); i++) {
                POMediaVO item = list.get(i);
                try {
                    // Each item's new sort_order is its list index, e.g. the third element gets 2.
                    // The in-memory field is set only after that row's update succeeds.
                    UpdateBuilder<POMediaVO, ?> builder = dao.updateBuilder();
                    builder.where().eq("_id", item._id);
                    builder.updateColumnValue("sort_order", i);
                    builder.update();
                    item.sort_order = i;
                    count++;
                } catch (Exception e) {
                    Log.w(getClass().getSimpleName(), "batchUpdateSortOrder error: " + e.getMessage());
                }
            }
            // Reached unless getDao throws; without this call, endTransaction would roll back
            // every row update.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.i(getClass().getSimpleName(), e.toString());
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public static class DbSQLiteHelperOrm extends OrmLiteSqliteOpenHelper {
        public DbSQLiteHelperOrm(Context context) {
            super(context, "Video.db", null, 613);
        }

        public DbSQLiteHelperOrm() {
            this(Utils.getApp());
        }

        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
            try {
                TableUtils.createTable(connectionSource, POMediaVO.class);
            } catch (SQLException e) {
                Log.e(getClass().getSimpleName(), e.toString());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
            // v613: add sort_order column
            if (oldVersion < 613) {
                try {
                    database.execSQL("ALTER TABLE media_info ADD COLUMN sort_order INTEGER DEFAULT 0");
                    Log.i(getClass().getSimpleName(), "Upgraded DB to v613: added sort_order column");
                } catch (Exception e) {
                    // A failed ALTER, such as one for an existing column, is only logged, so the
                    // upgrade continues.
                    Log.w(getClass().getSimpleName(), "sort_order column may already exist: " + e.getMessage());
                }
            }
            // before v612: drop and recreate table
            if (oldVersion < 612) {
                try {
                    TableUtils.dropTable(connectionSource, POMediaVO.class, true);
                    onCreate(database, connectionSource);
                } catch (SQLException e) {
                    Log.e(getClass().getSimpleName(), e.toString());
                }
            }
        }
    }
}
