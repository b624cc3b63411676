/*
 * Maps StickerPack objects to and from the STICKER_PACK table for the DAO base class, using the
 * columns id, stickerPackId, name and tabIcon. The stickers list is outside this mapping: saving a
 * pack does not store its stickers, and loading one does not fill them. Properties, createTable,
 * bindValues and readEntity must keep the same column order.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table STICKER_PACK.
 */
public class StickerPackDao extends AbstractDao<StickerPack, Long> {

    public static final String TABLENAME = "STICKER_PACK";

    /**
     * Properties of entity StickerPack.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal equals the cursor column relative to offset and is one less than the bind
         * index. TabIcon has ordinal 3, so it is bound at 4 and read at offset + 3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property StickerPackId = new Property(1, String.class, "stickerPackId", false, "STICKER_PACK_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property TabIcon = new Property(3, String.class, "tabIcon", false, "TAB_ICON");
    }

    public StickerPackDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // There is no column for the stickers list, so it is lost whenever a pack is stored and
        // read back.
        db.execSQL("CREATE TABLE " + constraint + "\"STICKER_PACK\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"STICKER_PACK_ID\" TEXT ," + // 1: stickerPackId
                "\"NAME\" TEXT ," + // 2: name
                "\"TAB_ICON\" TEXT);"); // 3: tabIcon
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Removes every stored pack but not the STICKER rows that refer to them.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STICKER_PACK\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, StickerPack entity) {
        // Clears the reused statement, so a null field is written as NULL and not as the value
        // bound for the previous pack.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // The String stickerPackId goes to its own TEXT column, separate from the numeric _id key.
        String stickerPackId = entity.getStickerPackId();
        if (stickerPackId != null) {
            stmt.bindString(2, stickerPackId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String tabIcon = entity.getTabIcon();
        if (tabIcon != null) {
            stmt.bindString(4, tabIcon);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at offset, returning null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public StickerPack readEntity(Cursor cursor, int offset) {
        StickerPack entity = new StickerPack();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, StickerPack entity, int offset) {
        // Only the four columns are read, so the stickers field of the returned pack stays as it
        // was: null for a newly built object.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStickerPackId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTabIcon(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(StickerPack entity, long rowId) {
        // Copies the SQLite row id into the object, so later updates and deletes find this row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(StickerPack entity) {
        // Returns null both for a null entity and for one that has not been inserted yet.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update and refresh existing STICKER_PACK rows through
        // this DAO.
        return true;
    }
}
