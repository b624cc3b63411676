/*
 * Holds one NOTIFICATION_MESSAGE row: a text plus the id of the Notification it belongs to, which
 * Notification.getMessages matches on.
 */
package com.torderio.android.chat.model;

/**
 * One row of the NOTIFICATION_MESSAGE table.
 */
public class NotificationMessage {

    private Long id;
    private String message;
    /**
     * When null, the message belongs to no Notification.
     */
    private Long notificationId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(Long notificationId) {
        this.notificationId = notificationId;
    }
}
