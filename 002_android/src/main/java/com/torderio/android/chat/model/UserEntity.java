/*
 * Plain entity that UserEntityDao maps to one USER_ENTITY row; object fields are nullable columns,
 * and level is a primitive stored NOT NULL, so an unset level is 0.
 */
package com.torderio.android.chat.model;

/**
 * One row of the USER_ENTITY table.
 */
public class UserEntity {

    /**
     * Row key, null until an insert, when UserEntityDao.updateKeyAfterInsert fills it.
     */
    private Long id;
    private String userId;
    private String aliasId;
    private String displayName;
    private String avatar;
    private String role;
    private int level;
    /**
     * A Long, the type of TopicEntity's row id rather than of its string topicId; nothing here
     * checks that the value names an existing topic.
     */
    private Long topicId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAliasId() {
        return aliasId;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Long getTopicId() {
        return topicId;
    }

    public void setTopicId(Long topicId) {
        this.topicId = topicId;
    }
}
