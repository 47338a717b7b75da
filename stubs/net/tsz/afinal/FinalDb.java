// Stand-in for afinal's FinalDb (not served by any registry): stores annotated beans in SQLite, one table per class, one column per field.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Table: @Table(name), else the class name with '_' for '.'. Columns: the class's own fields but
 * static and @Transient ones, named as the field; the key is the @Id field (column @Id(column)),
 * else a field named "id" or "_id". An int or long key is numbered by SQLite and set on save.
 */
public class FinalDb {

    private static final String DB_NAME = "afinal.db";
    private static final Map<String, FinalDb> instances = new HashMap<>();

    private final SQLiteDatabase db;
    private final Set<String> checkedTables = new HashSet<>();

    private FinalDb(Context context) {
        db = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public static synchronized FinalDb create(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String path = app.getDatabasePath(DB_NAME).getPath();
        FinalDb finalDb = instances.get(path);
        if (finalDb == null) {
            finalDb = new FinalDb(app);
            instances.put(path, finalDb);
        }
        return finalDb;
    }

    public void save(Object entity) {
        String table = checkTable(entity.getClass());
        Field id = idField(entity.getClass());
        long rowId = db.insert(table, null, values(entity, isNumbered(id) ? id : null));
        // Unlike afinal, whose save leaves the key field as it was and whose saveBindId writes the
        // new row number back, this stub's save itself sets the new row number into an int or long
        // key.
        if (isNumbered(id) && rowId != -1) {
            set(id, entity, id.getType() == long.class || id.getType() == Long.class ? (Object) rowId : (Object) (int) rowId);
        }
    }

    public void update(Object entity) {
        Field id = idField(entity.getClass());
        db.update(checkTable(entity.getClass()), values(entity, id), column(id) + "=?", new String[]{String.valueOf(get(id, entity))});
    }

    public void delete(Object entity) {
        Field id = idField(entity.getClass());
        db.delete(checkTable(entity.getClass()), column(id) + "=?", new String[]{String.valueOf(get(id, entity))});
    }

    public void deleteAll(Class<?> clazz) {
        db.delete(checkTable(clazz), null, null);
    }

    public void deleteByWhere(Class<?> clazz, String strWhere) {
        db.delete(checkTable(clazz), strWhere, null);
    }

    public <T> List<T> findAll(Class<T> clazz, String orderBy) {
        return query(clazz, null, orderBy);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
        return query(clazz, strWhere, null);
    }

    private <T> List<T> query(Class<T> clazz, String where, String orderBy) {
        List<T> list = new ArrayList<>();
        try (Cursor c = db.query(checkTable(clazz), null, where, null, null, null, orderBy)) {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (c.moveToNext()) {
                T entity = constructor.newInstance();
                for (Field f : fields(clazz)) {
                    int i = c.getColumnIndex(column(f));
                    if (i >= 0) set(f, entity, read(c, i, f.getType()));
                }
                list.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    private synchronized String checkTable(Class<?> clazz) {
        Table t = clazz.getAnnotation(Table.class);
        String table = t != null ? t.name() : clazz.getName().replace('.', '_');
        if (checkedTables.add(table)) {
            Field id = idField(clazz);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table + "\" (\"" + column(id) + "\""
                    + (isNumbered(id) ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY"));
            for (Field f : fields(clazz)) {
                if (!f.equals(id)) sql.append(", \"").append(column(f)).append('"');
            }
            db.execSQL(sql.append(')').toString());
        }
        return table;
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> list = new ArrayList<>();
        for (Field f : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isAnnotationPresent(Transient.class) && !f.isSynthetic()) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static Field idField(Class<?> clazz) {
        Field named = null;
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(Id.class)) return f;
            if (named == null && (f.getName().equals("id") || f.getName().equals("_id"))) named = f;
        }
        if (named == null) throw new IllegalArgumentException(clazz + " has no @Id field and no id field");
        return named;
    }

    private static String column(Field f) {
        Id id = f.getAnnotation(Id.class);
        return id != null && !id.column().isEmpty() ? id.column() : f.getName();
    }

    private static boolean isNumbered(Field id) {
        Class<?> t = id.getType();
        return t == int.class || t == Integer.class || t == long.class || t == Long.class;
    }

    private static ContentValues values(Object entity, Field skip) {
        ContentValues values = new ContentValues();
        for (Field f : fields(entity.getClass())) {
            if (f.equals(skip)) continue;
            Object v = get(f, entity);
            // Column names here are always field names, apart from an @Id(column) key; afinal also
            // renames columns through its @Property annotation and stores @ManyToOne and
            // @OneToMany relations, which this stub has no way to do.
            String key = column(f);
            if (v == null) values.putNull(key);
            else if (v instanceof Integer) values.put(key, (Integer) v);
            else if (v instanceof Long) values.put(key, (Long) v);
            else if (v instanceof Boolean) values.put(key, (Boolean) v);
            else if (v instanceof Float) values.put(key, (Float) v);
            else if (v instanceof Double) values.put(key, (Double) v);
            else values.put(key, v.toString());
        }
        return values;
    }

    private static Object read(Cursor c, int i, Class<?> t) {
        if (c.isNull(i)) return null;
        if (t == int.class || t == Integer.class) return c.getInt(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == boolean.class || t == Boolean.class) return c.getInt(i) != 0;
        if (t == float.class || t == Float.class) return c.getFloat(i);
        if (t == double.class || t == Double.class) return c.getDouble(i);
        return c.getString(i);
    }

    private static Object get(Field f, Object entity) {
        try {
            return f.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** A null read into a primitive field leaves the field's default. */
    private static void set(Field f, Object entity, Object value) {
        if (value == null && f.getType().isPrimitive()) return;
        try {
            f.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
