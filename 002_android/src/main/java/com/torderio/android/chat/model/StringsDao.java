/*
 * Maps Strings to the STRINGS table for greenDAO's AbstractDao, which calls bindValues to write an
 * entity into a prepared statement and readEntity to build one from a cursor row. Column order is
 * fixed in four places that must agree: the Properties ordinals, the CREATE TABLE list, the bind
 * indexes (ordinal plus one) and the cursor offsets (ordinal). Every column is nullable, so null
 * fields are written as SQL NULL and read back as null.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table STRINGS.
 */
public class StringsDao extends AbstractDao<Strings, Long> {

    public static final String TABLENAME = "STRINGS";

    /**
     * Properties of entity Strings.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key; its column name is _id, not a name derived from the field.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Value = new Property(2, String.class, "value", false, "VALUE");
        public final static Property Code = new Property(3, String.class, "code", false, "CODE");
        public final static Property LanguageId = new Property(4, Long.class, "languageId", false, "LANGUAGE_ID");
    }

    public StringsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT on _id means a row inserted with a null id gets a key never used before in
        // this table.
        db.execSQL("CREATE TABLE " + constraint + "\"STRINGS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEY\" TEXT ," + // 1: key
                "\"VALUE\" TEXT ," + // 2: value
                "\"CODE\" TEXT ," + // 3: code
                "\"LANGUAGE_ID\" INTEGER);"); // 4: languageId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STRINGS\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Strings entity) {
        // Bindings on a statement persist until cleared, so without this a null field below would
        // keep the value bound for the previous entity instead of becoming NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(3, value);
        }

        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(4, code);
        }

        Long languageId = entity.getLanguageId();
        if (languageId != null) {
            stmt.bindLong(5, languageId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns start; the key is the first of
        // them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Strings readEntity(Cursor cursor, int offset) {
        Strings entity = new Strings();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Strings entity, int offset) {
        // With offset 0, _id is column 0 and LANGUAGE_ID is column 4; each isNull check comes
        // first because what getLong or getString return for a NULL depends on the Cursor
        // implementation.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLanguageId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(Strings entity, long rowId) {
        // Copies the SQLite row id into the entity so getKey and later updates see it.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Strings entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
