// Stand-in for LitePal (not served by any registry): a small ORM over Android's SQLite. Each model
// class is a table named after the class, each field a column, and the long or int field "id" the
// row key; tables are created and widened as models are used.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LitePal {
    private static Context appContext;
    private static SQLiteDatabase database;
    private static final Set<String> readyTables = new HashSet<>();

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
        database = null;
        readyTables.clear();
    }

    public static int update(Class<?> type, ContentValues values, long id) {
        return db(type).update(table(type), values, "id = ?", new String[]{String.valueOf(id)});
    }

    public static int delete(Class<?> type, long id) {
        return db(type).delete(table(type), "id = ?", new String[]{String.valueOf(id)});
    }

    public static Query order(String order) {
        return new Query(null, null, order);
    }

    /** conditions[0] is the where clause with ? placeholders, the rest are its arguments. */
    public static Query where(String... conditions) {
        String[] args = new String[conditions.length - 1];
        System.arraycopy(conditions, 1, args, 0, args.length);
        return new Query(conditions[0], args, null);
    }

    public static final class Query {
        private final String where;
        private final String[] args;
        private final String order;

        Query(String where, String[] args, String order) {
            this.where = where;
            this.args = args;
            this.order = order;
        }

        public <T> List<T> find(Class<T> type) {
            return query(type, null);
        }

        public <T> T findFirst(Class<T> type) {
            List<T> found = query(type, "1");
            return found.isEmpty() ? null : found.get(0);
        }

        private <T> List<T> query(Class<T> type, String limit) {
            List<T> result = new ArrayList<>();
            try (Cursor cursor = db(type).query(table(type), null, where, args, null, null, order, limit)) {
                while (cursor.moveToNext()) {
                    T row = type.getDeclaredConstructor().newInstance();
                    for (Field field : fields(type)) {
                        int column = cursor.getColumnIndex(field.getName());
                        if (column >= 0 && !cursor.isNull(column)) field.set(row, read(cursor, column, field.getType()));
                    }
                    result.add(row);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return result;
        }
    }

    static String table(Class<?> type) {
        return type.getSimpleName().toLowerCase();
    }

    public static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class && !c.getName().startsWith("org.litepal"); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || columnType(field.getType()) == null) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Fields of other types, such as short, char or byte[], get no column here and are skipped on
     * save and load, though LitePal stores them.
     */
    static String columnType(Class<?> type) {
        if (type == int.class || type == long.class || type == boolean.class || type == Integer.class
                || type == Long.class || type == Boolean.class || type == Date.class) return "INTEGER";
        if (type == float.class || type == double.class || type == Float.class || type == Double.class) return "REAL";
        if (type == String.class) return "TEXT";
        return null;
    }

    static Object read(Cursor cursor, int column, Class<?> type) {
        if (type == int.class || type == Integer.class) return cursor.getInt(column);
        if (type == long.class || type == Long.class) return cursor.getLong(column);
        if (type == boolean.class || type == Boolean.class) return cursor.getInt(column) != 0;
        if (type == Date.class) return new Date(cursor.getLong(column));
        if (type == float.class || type == Float.class) return cursor.getFloat(column);
        if (type == double.class || type == Double.class) return cursor.getDouble(column);
        return cursor.getString(column);
    }

    /** The database, with the model's table created and holding a column for each field. */
    public static synchronized SQLiteDatabase db(Class<?> type) {
        // The file is always litepal.db, whereas LitePal takes the database name and version from
        // litepal.xml in the app's assets.
        if (database == null) database = appContext.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        String table = table(type);
        // Columns are only ever added here, never dropped or retyped, whereas LitePal reworks its
        // tables when the version in litepal.xml rises.
        if (readyTables.add(table)) {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT)");
            Set<String> columns = new HashSet<>();
            try (Cursor info = database.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                while (info.moveToNext()) columns.add(info.getString(1).toLowerCase());
            }
            for (Field field : fields(type)) {
                if (!columns.contains(field.getName().toLowerCase())) {
                    database.execSQL("ALTER TABLE " + table + " ADD COLUMN " + field.getName() + " " + columnType(field.getType()));
                }
            }
        }
        return database;
    }
}
