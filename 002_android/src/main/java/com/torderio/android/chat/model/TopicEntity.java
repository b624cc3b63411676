/*
 * Plain entity that TopicEntityDao maps to one TOPIC_ENTITY row, holding a topic's identity, its
 * publish and subscribe paths, its unread and notification flags, its last activity and the
 * creator, game and alias shown with it. Object fields are nullable columns; qos, unread and
 * notification are primitives and so map to NOT NULL columns, which default to 0 and false on a
 * new object.
 */
package com.torderio.android.chat.model;

/**
 * One row of the TOPIC_ENTITY table.
 */
public class TopicEntity {

    /**
     * Database row key, null until an insert, when TopicEntityDao.updateKeyAfterInsert fills it;
     * it is separate from the string topicId.
     */
    private Long id;
    private String topicId;
    private String name;
    private String image;
    private String type;
    private String subType;
    /**
     * The publish and subscribe paths are stored independently, so either may be null while the
     * other is set.
     */
    private String pathPub;
    private String pathSub;
    /**
     * Stored as INTEGER NOT NULL; an unset value is 0.
     */
    private int qos;
    /**
     * Written as 1 or 0 and read back with any non-zero value meaning true.
     */
    private boolean unread;
    /**
     * Kept as text, not as a number or date; the DAO stores it unchanged.
     */
    private String time;
    private String lastMessage;
    /**
     * Stored the same way as unread, as a 1 or 0 integer.
     */
    private boolean notification;
    private String creatorId;
    private String creatorName;
    private String creatorAvatar;
    /**
     * The game fields, like the creator and alias fields, are plain nullable text with nothing
     * tying them together.
     */
    private String gameId;
    private String gameName;
    private String gameIcon;
    private String gamePackageName;
    private String aliasId;
    private String aliasName;
    private String aliasAvatar;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getPathPub() {
        return pathPub;
    }

    public void setPathPub(String pathPub) {
        this.pathPub = pathPub;
    }

    public String getPathSub() {
        return pathSub;
    }

    public void setPathSub(String pathSub) {
        this.pathSub = pathSub;
    }

    public int getQos() {
        return qos;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }

    /**
     * Uses the get prefix rather than is; TopicEntityDao calls getUnread by this name, so a rename
     * must be made in both places.
     */
    public boolean getUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * Same naming rule as getUnread; TopicEntityDao calls getNotification.
     */
    public boolean getNotification() {
        return notification;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorAvatar() {
        return creatorAvatar;
    }

    public void setCreatorAvatar(String creatorAvatar) {
        this.creatorAvatar = creatorAvatar;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getGameIcon() {
        return gameIcon;
    }

    public void setGameIcon(String gameIcon) {
        this.gameIcon = gameIcon;
    }

    public String getGamePackageName() {
        return gamePackageName;
    }

    public void setGamePackageName(String gamePackageName) {
        this.gamePackageName = gamePackageName;
    }

    public String getAliasId() {
        return aliasId;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getAliasAvatar() {
        return aliasAvatar;
    }

    public void setAliasAvatar(String aliasAvatar) {
        this.aliasAvatar = aliasAvatar;
    }
}
