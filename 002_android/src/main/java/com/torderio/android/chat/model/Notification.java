/*
 * Holds one NOTIFICATION row and reads its NotificationMessage rows on demand. NotificationDao
 * gives it the session when the row is loaded or inserted. getMessages then asks
 * NotificationMessageDao for the rows whose notificationId equals this id.
 */
package com.torderio.android.chat.model;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * One row of the NOTIFICATION table.
 * Its messages are the NotificationMessage rows whose notificationId is this row's id; they
 * are read through the session the row was loaded or inserted with.
 */
public class Notification {

    private Long id;
    private String topicId;

    /** Used to resolve the messages. */
    private transient DaoSession daoSession;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    /** Called by NotificationDao when the row is loaded or inserted. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    /**
     * Reads the messages of this notification from the database on each call, so messages
     * stored after the row was loaded are included.
     */
    public List<NotificationMessage> getMessages() {
        // A Notification made with new, and never loaded or inserted, has no session. Calling this
        // on it throws instead of querying.
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        return daoSession.getNotificationMessageDao()._queryNotification_Messages(id);
    }
}
