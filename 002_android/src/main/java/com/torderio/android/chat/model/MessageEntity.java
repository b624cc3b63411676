/*
 * Holds one chat message as a row of the MESSAGE_ENTITY table, filled and read by MessageEntityDao
 * through these getters and setters. The setters do no checking. Boxed fields may be null and are
 * then stored as SQL NULL. The primitive fields status, width, height and length can never be
 * null: they start at 0 on a new object, and 0 is what gets written if they are never set.
 */
package com.torderio.android.chat.model;

/**
 * One row of the MESSAGE_ENTITY table.
 */
public class MessageEntity {

    /**
     * Null on a new object. MessageEntityDao fills it with the SQLite row id after an insert, so
     * while it is null the row has not been saved through the DAO.
     */
    private Long id;
    private String messageId;
    private String type;
    private String text;
    private String textColor;
    private String fromUserId;
    private String fromAliasId;
    private String fromUserName;
    /**
     * Stored as TEXT, so sorting or comparing on this column in the database is by string, not by
     * number. For example, "9" sorts after "10".
     */
    private String timestamp;
    /**
     * A primitive, so it cannot mean "unknown": every row has a number here, and that number is 0
     * if the status was never set.
     */
    private int status;
    /**
     * This is a Long, while Notification keeps its topicId as a String, so matching the two needs
     * a conversion.
     */
    private Long topicId;
    private String stickerId;
    private String attachmentId;
    private String attachmentUrl;
    private String attachmentThumb;
    /**
     * width, height and length are primitives like status, so a message with no size set is stored
     * with 0 in each of them.
     */
    private int width;
    private int height;
    private long length;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromAliasId() {
        return fromAliasId;
    }

    public void setFromAliasId(String fromAliasId) {
        this.fromAliasId = fromAliasId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Long getTopicId() {
        return topicId;
    }

    public void setTopicId(Long topicId) {
        this.topicId = topicId;
    }

    public String getStickerId() {
        return stickerId;
    }

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public String getAttachmentThumb() {
        return attachmentThumb;
    }

    public void setAttachmentThumb(String attachmentThumb) {
        this.attachmentThumb = attachmentThumb;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
