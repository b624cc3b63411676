/*
 * Maps MessageEntity objects to and from rows of MESSAGE_ENTITY for the DAO base class. The base
 * class calls bindValues to fill insert and update statements, readKey and readEntity to turn
 * cursor rows into objects, and updateKeyAfterInsert to copy the new row id back into the object.
 * All of these depend on one column order: the order in Properties, in the CREATE TABLE text, in
 * the bind indexes and in the cursor offsets. Adding or moving a field means changing all four
 * together. The static createTable and dropTable work on the database directly and need no DAO
 * instance.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table MESSAGE_ENTITY.
 */
public class MessageEntityDao extends AbstractDao<MessageEntity, Long> {

    public static final String TABLENAME = "MESSAGE_ENTITY";

    /**
     * Properties of entity MessageEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives the ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal is the cursor column relative to offset and is one less than the
         * statement bind index: Status has ordinal 9, so it is bound at 10 and read at offset + 9.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MessageId = new Property(1, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property Text = new Property(3, String.class, "text", false, "TEXT");
        public final static Property TextColor = new Property(4, String.class, "textColor", false, "TEXT_COLOR");
        public final static Property FromUserId = new Property(5, String.class, "fromUserId", false, "FROM_USER_ID");
        public final static Property FromAliasId = new Property(6, String.class, "fromAliasId", false, "FROM_ALIAS_ID");
        public final static Property FromUserName = new Property(7, String.class, "fromUserName", false, "FROM_USER_NAME");
        public final static Property Timestamp = new Property(8, String.class, "timestamp", false, "TIMESTAMP");
        /**
         * Properties with primitive Java types (Status, Width, Height, Length) match the columns
         * declared NOT NULL in createTable.
         */
        public final static Property Status = new Property(9, int.class, "status", false, "STATUS");
        public final static Property TopicId = new Property(10, Long.class, "topicId", false, "TOPIC_ID");
        public final static Property StickerId = new Property(11, String.class, "stickerId", false, "STICKER_ID");
        public final static Property AttachmentId = new Property(12, String.class, "attachmentId", false, "ATTACHMENT_ID");
        public final static Property AttachmentUrl = new Property(13, String.class, "attachmentUrl", false, "ATTACHMENT_URL");
        public final static Property AttachmentThumb = new Property(14, String.class, "attachmentThumb", false, "ATTACHMENT_THUMB");
        public final static Property Width = new Property(15, int.class, "width", false, "WIDTH");
        public final static Property Height = new Property(16, int.class, "height", false, "HEIGHT");
        public final static Property Length = new Property(17, long.class, "length", false, "LENGTH");
    }

    /**
     * The session goes only to the base class. Unlike NotificationDao, this DAO keeps no reference
     * of its own, because MessageEntity has no related rows to load.
     */
    public MessageEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left exactly as it is, so this call never
        // adds new columns to an older table.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY AUTOINCREMENT, so inserting with a null id lets SQLite assign
        // a new id that is not reused after deletes.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MESSAGE_ID\" TEXT ," + // 1: messageId
                "\"TYPE\" TEXT ," + // 2: type
                "\"TEXT\" TEXT ," + // 3: text
                "\"TEXT_COLOR\" TEXT ," + // 4: textColor
                "\"FROM_USER_ID\" TEXT ," + // 5: fromUserId
                "\"FROM_ALIAS_ID\" TEXT ," + // 6: fromAliasId
                "\"FROM_USER_NAME\" TEXT ," + // 7: fromUserName
                "\"TIMESTAMP\" TEXT ," + // 8: timestamp
                "\"STATUS\" INTEGER NOT NULL ," + // 9: status
                "\"TOPIC_ID\" INTEGER ," + // 10: topicId
                "\"STICKER_ID\" TEXT ," + // 11: stickerId
                "\"ATTACHMENT_ID\" TEXT ," + // 12: attachmentId
                "\"ATTACHMENT_URL\" TEXT ," + // 13: attachmentUrl
                "\"ATTACHMENT_THUMB\" TEXT ," + // 14: attachmentThumb
                "\"WIDTH\" INTEGER NOT NULL ," + // 15: width
                "\"HEIGHT\" INTEGER NOT NULL ," + // 16: height
                "\"LENGTH\" INTEGER NOT NULL);"); // 17: length
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Removes every stored message. With ifExists false, this fails if the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, MessageEntity entity) {
        // The statement is reused from row to row and its bindings stay until they are cleared.
        // Without this call, a null field would keep the previous row's value instead of becoming
        // NULL.
        stmt.clearBindings();

        // Null fields are skipped, so after clearBindings they are written as NULL. A null id on
        // insert lets SQLite pick the key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(2, messageId);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(4, text);
        }

        String textColor = entity.getTextColor();
        if (textColor != null) {
            stmt.bindString(5, textColor);
        }

        String fromUserId = entity.getFromUserId();
        if (fromUserId != null) {
            stmt.bindString(6, fromUserId);
        }

        String fromAliasId = entity.getFromAliasId();
        if (fromAliasId != null) {
            stmt.bindString(7, fromAliasId);
        }

        String fromUserName = entity.getFromUserName();
        if (fromUserName != null) {
            stmt.bindString(8, fromUserName);
        }

        String timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindString(9, timestamp);
        }
        // status is bound every time, since a primitive has no null case to skip.
        stmt.bindLong(10, entity.getStatus());

        Long topicId = entity.getTopicId();
        if (topicId != null) {
            stmt.bindLong(11, topicId);
        }

        String stickerId = entity.getStickerId();
        if (stickerId != null) {
            stmt.bindString(12, stickerId);
        }

        String attachmentId = entity.getAttachmentId();
        if (attachmentId != null) {
            stmt.bindString(13, attachmentId);
        }

        String attachmentUrl = entity.getAttachmentUrl();
        if (attachmentUrl != null) {
            stmt.bindString(14, attachmentUrl);
        }

        String attachmentThumb = entity.getAttachmentThumb();
        if (attachmentThumb != null) {
            stmt.bindString(15, attachmentThumb);
        }
        // width, height and length are bound without a check. Index 18 is the last one, matching
        // the 18 columns.
        stmt.bindLong(16, entity.getWidth());
        stmt.bindLong(17, entity.getHeight());
        stmt.bindLong(18, entity.getLength());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at offset, returning null when that column is NULL, as it is
        // for no stored row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public MessageEntity readEntity(Cursor cursor, int offset) {
        // Builds a fresh object and hands it to the three-argument form, so both read paths map
        // the columns the same way.
        MessageEntity entity = new MessageEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MessageEntity entity, int offset) {
        // offset lets the row's columns start anywhere in the cursor. With offset 5, id is read
        // from column 5 and length from column 22.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessageId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTextColor(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFromUserId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFromAliasId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFromUserName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTimestamp(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        // Primitive columns are read with no null check. Their NOT NULL constraint keeps NULL out
        // of them.
        entity.setStatus(cursor.getInt(offset + 9));
        entity.setTopicId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setStickerId(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setAttachmentId(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setAttachmentUrl(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setAttachmentThumb(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setWidth(cursor.getInt(offset + 15));
        entity.setHeight(cursor.getInt(offset + 16));
        entity.setLength(cursor.getLong(offset + 17));
    }

    @Override
    protected Long updateKeyAfterInsert(MessageEntity entity, long rowId) {
        // Copies the SQLite row id into the object, so later updates and deletes of this object
        // find the right row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(MessageEntity entity) {
        // Returns null both for a null entity and for one that has not been inserted yet.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update and refresh existing MESSAGE_ENTITY rows
        // through this DAO.
        return true;
    }
}
