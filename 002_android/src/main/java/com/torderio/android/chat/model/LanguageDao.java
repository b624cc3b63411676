/*
 * Maps Language objects to the LANGUAGE table through greenDAO. The static methods create and drop
 * the table, and AbstractDao calls the overrides to bind fields into statements and read cursor
 * rows back as entities; all of them follow the column order in Properties, with id first and
 * downloadUrl fifth.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table LANGUAGE.
 */
public class LanguageDao extends AbstractDao<Language, Long> {

    public static final String TABLENAME = "LANGUAGE";

    /**
     * Properties of entity Language.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key "_id"; each ordinal plus one is the statement parameter
         * bindValues uses, e.g. DownloadUrl's 4 binds as 5.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Flag = new Property(1, String.class, "flag", false, "FLAG");
        public final static Property Code = new Property(2, String.class, "code", false, "CODE");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property DownloadUrl = new Property(4, String.class, "downloadUrl", false, "DOWNLOAD_URL");
    }

    public LanguageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // No column besides the key is unique, so the same code can be stored in several rows.
        db.execSQL("CREATE TABLE " + constraint + "\"LANGUAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FLAG\" TEXT ," + // 1: flag
                "\"CODE\" TEXT ," + // 2: code
                "\"NAME\" TEXT ," + // 3: name
                "\"DOWNLOAD_URL\" TEXT);"); // 4: downloadUrl
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping removes every stored language; with ifExists false it fails if the table is
        // absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LANGUAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Language entity) {
        // Cleared first since the statement is reused; any null field then stays unbound and
        // stores NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, letting AUTOINCREMENT choose the key.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String flag = entity.getFlag();
        if (flag != null) {
            stmt.bindString(2, flag);
        }

        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(3, code);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }

        String downloadUrl = entity.getDownloadUrl();
        if (downloadUrl != null) {
            stmt.bindString(5, downloadUrl);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Language readEntity(Cursor cursor, int offset) {
        Language entity = new Language();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Language entity, int offset) {
        // Each null column becomes a null field rather than an empty string or 0.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFlag(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDownloadUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(Language entity, long rowId) {
        // Writes the new row id back so the entity can later be updated or deleted.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Language entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Allows AbstractDao to update existing Language rows in place.
        return true;
    }
}
