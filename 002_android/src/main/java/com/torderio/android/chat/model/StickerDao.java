/*
 * Maps Sticker objects to and from the STICKER table for the DAO base class. The base class fills
 * statements through bindValues, builds objects through readKey and readEntity, and copies new row
 * ids back with updateKeyAfterInsert. Properties, createTable, bindValues and readEntity must keep
 * the same column order.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table STICKER.
 */
public class StickerDao extends AbstractDao<Sticker, Long> {

    public static final String TABLENAME = "STICKER";

    /**
     * Properties of entity Sticker.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal equals the cursor column relative to offset and is one less than the bind
         * index. StickerPackId has ordinal 3, so it is bound at 4 and read at offset + 3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property StickerId = new Property(1, String.class, "stickerId", false, "STICKER_ID");
        public final static Property StickerUrl = new Property(2, String.class, "stickerUrl", false, "STICKER_URL");
        public final static Property StickerPackId = new Property(3, Long.class, "stickerPackId", false, "STICKER_PACK_ID");
    }

    public StickerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // STICKER_PACK_ID is a plain INTEGER with no foreign-key constraint, so deleting a pack
        // leaves its stickers in this table.
        db.execSQL("CREATE TABLE " + constraint + "\"STICKER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"STICKER_ID\" TEXT ," + // 1: stickerId
                "\"STICKER_URL\" TEXT ," + // 2: stickerUrl
                "\"STICKER_PACK_ID\" INTEGER);"); // 3: stickerPackId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Removes every stored sticker. With ifExists false, this fails if the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STICKER\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Sticker entity) {
        // Bindings persist on the reused statement, so they are cleared first; otherwise a null
        // field would keep the last row's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String stickerId = entity.getStickerId();
        if (stickerId != null) {
            stmt.bindString(2, stickerId);
        }

        String stickerUrl = entity.getStickerUrl();
        if (stickerUrl != null) {
            stmt.bindString(3, stickerUrl);
        }

        // A null stickerPackId is left unbound and stored as NULL.
        Long stickerPackId = entity.getStickerPackId();
        if (stickerPackId != null) {
            stmt.bindLong(4, stickerPackId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at offset, returning null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Sticker readEntity(Cursor cursor, int offset) {
        Sticker entity = new Sticker();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Sticker entity, int offset) {
        // Every column here is nullable, so each one is read with a null check and no field ends
        // up as 0 in place of a missing value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStickerId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStickerUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStickerPackId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(Sticker entity, long rowId) {
        // Sets the assigned row id on the object, so later updates and deletes find this row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Sticker entity) {
        // Returns null both for a null entity and for one that has not been inserted yet.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update and refresh existing STICKER rows through this
        // DAO.
        return true;
    }
}
