/*
 * Maps NotificationMessage objects to and from NOTIFICATION_MESSAGE for the DAO base class. It
 * also supplies the per-notification query that Notification.getMessages calls. Binds and reads
 * follow the column order in Properties: id, message, notificationId.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.List;

/**
 * DAO for table NOTIFICATION_MESSAGE.
 */
public class NotificationMessageDao extends AbstractDao<NotificationMessage, Long> {

    public static final String TABLENAME = "NOTIFICATION_MESSAGE";

    /**
     * Properties of entity NotificationMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Message = new Property(1, String.class, "message", false, "MESSAGE");
        /**
         * NotificationId is the column that _queryNotification_Messages filters on.
         */
        public final static Property NotificationId = new Property(2, Long.class, "notificationId", false, "NOTIFICATION_ID");
    }

    public NotificationMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // NOTIFICATION_ID has no foreign-key constraint and no index. Deleting a Notification
        // therefore leaves its messages in place, and each lookup by notification has to scan the
        // table.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTIFICATION_MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MESSAGE\" TEXT ," + // 1: message
                "\"NOTIFICATION_ID\" INTEGER);"); // 2: notificationId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTIFICATION_MESSAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, NotificationMessage entity) {
        // The statement is reused, so this stops a null field from inheriting the previous row's
        // value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(2, message);
        }

        // A null notificationId is stored as NULL. Such a row never matches a lookup for a
        // non-null notification id.
        Long notificationId = entity.getNotificationId();
        if (notificationId != null) {
            stmt.bindLong(3, notificationId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public NotificationMessage readEntity(Cursor cursor, int offset) {
        NotificationMessage entity = new NotificationMessage();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, NotificationMessage entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessage(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // notificationId is read with a null check, so a message with no notification comes back
        // with null, not 0.
        entity.setNotificationId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(NotificationMessage entity, long rowId) {
        // Writes the SQLite row id into the object, so later updates and deletes find this row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(NotificationMessage entity) {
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

    /** The messages of one Notification, as Notification.getMessages() reads them. */
    public List<NotificationMessage> _queryNotification_Messages(Long notificationId) {
        // Builds and runs a new query on every call and returns an empty list when nothing
        // matches. No ordering is set, so the list comes in whatever order SQLite returns the
        // rows.
        return queryBuilder().where(Properties.NotificationId.eq(notificationId)).list();
    }
}
