// Stand-in for LitePal (not served by any registry): the model base class that saves itself.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.util.Date;

public class LitePalSupport {

    /** Inserts the model, or updates its row when its id is already set; the new id is written back. */
    public boolean save() {
        // Whether to update is decided from the id field and whether a row with that id exists,
        // where LitePal keeps its own record of whether the object was saved.
        long id = id();
        if (id > 0 && LitePal.where("id = ?", String.valueOf(id)).findFirst(getClass()) != null) {
            return LitePal.update(getClass(), values(), id) > 0;
        }
        long rowId = database().insert(table(), null, values());
        setId(rowId);
        return rowId > 0;
    }

    /** Updates the rows that match the conditions, or inserts the model when none does. */
    public boolean saveOrUpdate(String... conditions) {
        Object match = LitePal.where(conditions).findFirst(getClass());
        if (match == null) return save();
        String[] args = new String[conditions.length - 1];
        System.arraycopy(conditions, 1, args, 0, args.length);
        ContentValues values = values();
        values.remove("id");
        database().update(table(), values, conditions[0], args);
        return true;
    }

    private SQLiteDatabase database() {
        return LitePal.db(getClass());
    }

    private String table() {
        return getClass().getSimpleName().toLowerCase();
    }

    private ContentValues values() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : LitePal.fields(getClass())) {
                Object value = field.get(this);
                if (field.getName().equals("id") && ((Number) value).longValue() <= 0) continue;
                if (value == null) values.putNull(field.getName());
                else if (value instanceof Date) values.put(field.getName(), ((Date) value).getTime());
                else if (value instanceof Boolean) values.put(field.getName(), (Boolean) value ? 1 : 0);
                else values.put(field.getName(), value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private Field idField() {
        for (Field field : LitePal.fields(getClass())) if (field.getName().equals("id")) return field;
        return null;
    }

    private long id() {
        try {
            Field field = idField();
            return field == null ? 0 : ((Number) field.get(this)).longValue();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setId(long id) {
        try {
            Field field = idField();
            if (field == null) return;
            if (field.getType() == int.class || field.getType() == Integer.class) field.set(this, (int) id);
            else field.set(this, id);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
