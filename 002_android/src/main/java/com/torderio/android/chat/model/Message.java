/*
 * Base class of chat messages with the fields every list row needs: id, type, timestamp, send
 * status and the sender's ids, name and avatar. Rows return it through getMessage, and the list
 * tells rows apart by messageId.
 */
package com.torderio.android.chat.model;

/**
 * A chat message as the conversation shows it. status: 0 sent, 1 sending, 2 failed.
 */
public class Message {

    /**
     * Synthetic rows use prefixed random ids such as "divider-" or "seen-" followed by a UUID.
     */
    private String messageId;
    /**
     * Compared case-insensitively against event kinds by ActionMessageItem.
     */
    private String type;
    private String timestamp;
    /**
     * Defaults to 0, which is sent, so a new Message counts as sent until set otherwise.
     */
    private int status;
    private String fromUserId;
    private String fromAliasId;
    private String fromUserName;
    private String fromUserAvatar;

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

    public void setFromUserAvatar(String fromUserAvatar) {
        this.fromUserAvatar = fromUserAvatar;
    }
}
