/*
 * Maps UserEntity to the USER_ENTITY table for greenDAO's AbstractDao, keeping the same column
 * order across Properties, createTable, bindValues (ordinal plus one) and readEntity (offset plus
 * ordinal). Seven columns are nullable and are skipped in bindValues when null; LEVEL is the only
 * NOT NULL column and is always bound.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table USER_ENTITY.
 */
public class UserEntityDao extends AbstractDao<UserEntity, Long> {

    public static final String TABLENAME = "USER_ENTITY";

    /**
     * Properties of entity UserEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only Id has the primary-key flag set; its column is _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
        public final static Property AliasId = new Property(2, String.class, "aliasId", false, "ALIAS_ID");
        public final static Property DisplayName = new Property(3, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property Avatar = new Property(4, String.class, "avatar", false, "AVATAR");
        public final static Property Role = new Property(5, String.class, "role", false, "ROLE");
        public final static Property Level = new Property(6, int.class, "level", false, "LEVEL");
        /**
         * TopicId is an INTEGER column, not text.
         */
        public final static Property TopicId = new Property(7, Long.class, "topicId", false, "TOPIC_ID");
    }

    public UserEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as it is; with false, a second create
        // fails.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"USER_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER_ID\" TEXT ," + // 1: userId
                "\"ALIAS_ID\" TEXT ," + // 2: aliasId
                "\"DISPLAY_NAME\" TEXT ," + // 3: displayName
                "\"AVATAR\" TEXT ," + // 4: avatar
                "\"ROLE\" TEXT ," + // 5: role
                "\"LEVEL\" INTEGER NOT NULL ," + // 6: level
                "\"TOPIC_ID\" INTEGER);"); // 7: topicId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists true turns dropping a missing table into a no-op.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UserEntity entity) {
        // Clears earlier bindings so that each null skipped below binds as NULL rather than as the
        // value from the previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            // userId is ordinal 1, so it is bound at 2 and read back at offset + 1.
            stmt.bindString(2, userId);
        }

        String aliasId = entity.getAliasId();
        if (aliasId != null) {
            stmt.bindString(3, aliasId);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(4, displayName);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(5, avatar);
        }

        String role = entity.getRole();
        if (role != null) {
            stmt.bindString(6, role);
        }
        // level is a primitive, so it is bound unconditionally at 7 into the NOT NULL LEVEL
        // column.
        stmt.bindLong(7, entity.getLevel());

        Long topicId = entity.getTopicId();
        if (topicId != null) {
            // topicId, ordinal 7, binds at 8, the last index.
            stmt.bindLong(8, topicId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor; the key is the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public UserEntity readEntity(Cursor cursor, int offset) {
        // Builds a new object and reuses the three-argument readEntity, so columns are mapped in
        // one place.
        UserEntity entity = new UserEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UserEntity entity, int offset) {
        // isNull is checked first because what getLong or getString return for a NULL depends on
        // the Cursor implementation.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAliasId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDisplayName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAvatar(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRole(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // No null check is needed, as LEVEL is NOT NULL.
        entity.setLevel(cursor.getInt(offset + 6));
        entity.setTopicId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(UserEntity entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity, so getKey returns it afterward.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UserEntity entity) {
        // A null entity gives a null key instead of throwing.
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
