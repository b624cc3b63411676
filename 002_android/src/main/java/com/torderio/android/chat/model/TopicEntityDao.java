/*
 * Maps TopicEntity to the TOPIC_ENTITY table for greenDAO's AbstractDao: createTable and dropTable
 * manage the schema, bindValues writes an entity into a prepared insert or update statement, and
 * readEntity fills one from a cursor row. The 23 columns appear in the same order in Properties,
 * the CREATE TABLE list, the bind indexes (ordinal plus one) and the cursor offsets (ordinal), and
 * all four must change together. String and Long fields may be null and become SQL NULL; qos,
 * unread and notification are primitives that are always bound, and their columns are NOT NULL,
 * with the two booleans stored as 1 or 0.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table TOPIC_ENTITY.
 */
public class TopicEntityDao extends AbstractDao<TopicEntity, Long> {

    public static final String TABLENAME = "TOPIC_ENTITY";

    /**
     * Properties of entity TopicEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the key; only this property has the primary-key flag set to true, and its
         * column is _id rather than a name built from the field.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TopicId = new Property(1, String.class, "topicId", false, "TOPIC_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Image = new Property(3, String.class, "image", false, "IMAGE");
        public final static Property Type = new Property(4, String.class, "type", false, "TYPE");
        public final static Property SubType = new Property(5, String.class, "subType", false, "SUB_TYPE");
        public final static Property PathPub = new Property(6, String.class, "pathPub", false, "PATH_PUB");
        public final static Property PathSub = new Property(7, String.class, "pathSub", false, "PATH_SUB");
        /**
         * Qos, Unread and Notification are the only primitive properties, matching the NOT NULL
         * columns in createTable.
         */
        public final static Property Qos = new Property(8, int.class, "qos", false, "QOS");
        public final static Property Unread = new Property(9, boolean.class, "unread", false, "UNREAD");
        public final static Property Time = new Property(10, String.class, "time", false, "TIME");
        public final static Property LastMessage = new Property(11, String.class, "lastMessage", false, "LAST_MESSAGE");
        public final static Property Notification = new Property(12, boolean.class, "notification", false, "NOTIFICATION");
        public final static Property CreatorId = new Property(13, String.class, "creatorId", false, "CREATOR_ID");
        public final static Property CreatorName = new Property(14, String.class, "creatorName", false, "CREATOR_NAME");
        public final static Property CreatorAvatar = new Property(15, String.class, "creatorAvatar", false, "CREATOR_AVATAR");
        public final static Property GameId = new Property(16, String.class, "gameId", false, "GAME_ID");
        public final static Property GameName = new Property(17, String.class, "gameName", false, "GAME_NAME");
        public final static Property GameIcon = new Property(18, String.class, "gameIcon", false, "GAME_ICON");
        public final static Property GamePackageName = new Property(19, String.class, "gamePackageName", false, "GAME_PACKAGE_NAME");
        public final static Property AliasId = new Property(20, String.class, "aliasId", false, "ALIAS_ID");
        public final static Property AliasName = new Property(21, String.class, "aliasName", false, "ALIAS_NAME");
        public final static Property AliasAvatar = new Property(22, String.class, "aliasAvatar", false, "ALIAS_AVATAR");
    }

    public TopicEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement is skipped when the table already exists; with
        // false, creating it a second time fails.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // QOS, UNREAD and NOTIFICATION are NOT NULL to match the primitive fields, whose binds are
        // never skipped. A new nullable column needs an object-typed field plus a null check in
        // both bindValues and readEntity, at the same position in every list.
        db.execSQL("CREATE TABLE " + constraint + "\"TOPIC_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TOPIC_ID\" TEXT ," + // 1: topicId
                "\"NAME\" TEXT ," + // 2: name
                "\"IMAGE\" TEXT ," + // 3: image
                "\"TYPE\" TEXT ," + // 4: type
                "\"SUB_TYPE\" TEXT ," + // 5: subType
                "\"PATH_PUB\" TEXT ," + // 6: pathPub
                "\"PATH_SUB\" TEXT ," + // 7: pathSub
                "\"QOS\" INTEGER NOT NULL ," + // 8: qos
                "\"UNREAD\" INTEGER NOT NULL ," + // 9: unread
                "\"TIME\" TEXT ," + // 10: time
                "\"LAST_MESSAGE\" TEXT ," + // 11: lastMessage
                "\"NOTIFICATION\" INTEGER NOT NULL ," + // 12: notification
                "\"CREATOR_ID\" TEXT ," + // 13: creatorId
                "\"CREATOR_NAME\" TEXT ," + // 14: creatorName
                "\"CREATOR_AVATAR\" TEXT ," + // 15: creatorAvatar
                "\"GAME_ID\" TEXT ," + // 16: gameId
                "\"GAME_NAME\" TEXT ," + // 17: gameName
                "\"GAME_ICON\" TEXT ," + // 18: gameIcon
                "\"GAME_PACKAGE_NAME\" TEXT ," + // 19: gamePackageName
                "\"ALIAS_ID\" TEXT ," + // 20: aliasId
                "\"ALIAS_NAME\" TEXT ," + // 21: aliasName
                "\"ALIAS_AVATAR\" TEXT);"); // 22: aliasAvatar
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists true makes dropping a missing table a no-op instead of an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TOPIC_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TopicEntity entity) {
        // Bindings persist between executions of a reused statement, so clearing first makes every
        // null skipped below bind as NULL rather than as the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are one-based: _id, ordinal 0, binds at 1.
            stmt.bindLong(1, id);
        }

        String topicId = entity.getTopicId();
        // Example: topicId is ordinal 1, so it binds at 2 and readEntity reads it at offset + 1.
        if (topicId != null) {
            stmt.bindString(2, topicId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(4, image);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }

        String subType = entity.getSubType();
        if (subType != null) {
            stmt.bindString(6, subType);
        }

        String pathPub = entity.getPathPub();
        if (pathPub != null) {
            stmt.bindString(7, pathPub);
        }

        String pathSub = entity.getPathSub();
        if (pathSub != null) {
            stmt.bindString(8, pathSub);
        }
        // qos is a primitive, so it is bound every time with no null check; it fills the NOT NULL
        // QOS column at index 9.
        stmt.bindLong(9, entity.getQos());
        // Booleans become 1 or 0. An unread value of true binds 1 at index 10, is stored as 1, and
        // readEntity reads column offset + 9 back as true.
        stmt.bindLong(10, entity.getUnread() ? 1L : 0L);

        String time = entity.getTime();
        if (time != null) {
            stmt.bindString(11, time);
        }

        String lastMessage = entity.getLastMessage();
        if (lastMessage != null) {
            stmt.bindString(12, lastMessage);
        }
        // notification follows the same 1 or 0 rule at index 13.
        stmt.bindLong(13, entity.getNotification() ? 1L : 0L);

        String creatorId = entity.getCreatorId();
        if (creatorId != null) {
            stmt.bindString(14, creatorId);
        }

        String creatorName = entity.getCreatorName();
        if (creatorName != null) {
            stmt.bindString(15, creatorName);
        }

        String creatorAvatar = entity.getCreatorAvatar();
        if (creatorAvatar != null) {
            stmt.bindString(16, creatorAvatar);
        }

        String gameId = entity.getGameId();
        if (gameId != null) {
            stmt.bindString(17, gameId);
        }

        String gameName = entity.getGameName();
        if (gameName != null) {
            stmt.bindString(18, gameName);
        }

        String gameIcon = entity.getGameIcon();
        if (gameIcon != null) {
            stmt.bindString(19, gameIcon);
        }

        String gamePackageName = entity.getGamePackageName();
        if (gamePackageName != null) {
            stmt.bindString(20, gamePackageName);
        }

        String aliasId = entity.getAliasId();
        if (aliasId != null) {
            stmt.bindString(21, aliasId);
        }

        String aliasName = entity.getAliasName();
        if (aliasName != null) {
            stmt.bindString(22, aliasName);
        }

        String aliasAvatar = entity.getAliasAvatar();
        if (aliasAvatar != null) {
            // aliasAvatar is ordinal 22, the last of the 23 columns, so it binds at 23.
            stmt.bindString(23, aliasAvatar);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns; offset lets the entity start past column
        // 0 in a cursor that holds other columns first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TopicEntity readEntity(Cursor cursor, int offset) {
        // Builds a fresh object and delegates to the three-argument readEntity, so the column
        // mapping lives in one place.
        TopicEntity entity = new TopicEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TopicEntity entity, int offset) {
        // Each nullable column is checked with isNull first, because what getLong or getString
        // return for a NULL depends on the Cursor implementation.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTopicId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImage(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSubType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPathPub(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPathSub(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        // No isNull check is needed: QOS is NOT NULL, so a value is always present.
        entity.setQos(cursor.getInt(offset + 8));
        // UNREAD is read as a short, and any non-zero value counts as true, matching the 1 or 0
        // that bindValues writes.
        entity.setUnread(cursor.getShort(offset + 9) != 0);
        entity.setTime(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setLastMessage(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        // Same rule as unread, applied to NOTIFICATION at offset + 12.
        entity.setNotification(cursor.getShort(offset + 12) != 0);
        entity.setCreatorId(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setCreatorName(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setCreatorAvatar(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setGameId(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setGameName(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setGameIcon(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setGamePackageName(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setAliasId(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setAliasName(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setAliasAvatar(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
    }

    @Override
    protected Long updateKeyAfterInsert(TopicEntity entity, long rowId) {
        // Stores the row id SQLite assigned, so the entity object now carries the key that a later
        // update or delete uses.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TopicEntity entity) {
        // A null entity yields a null key rather than an exception.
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
