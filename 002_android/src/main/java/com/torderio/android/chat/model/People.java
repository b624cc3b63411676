/*
 * A plain value object for a user or one of their aliases: ids, name, avatar, level and vip. All
 * fields start as null or 0, and the setters store values unchanged with no checks.
 */
package com.torderio.android.chat.model;

/**
 * A player of the game as the player list shows it: a user or one of their aliases.
 */
public class People {

    private String userId;
    private String aliasId;
    private String name;
    private String avatar;
    private int level;
    /**
     * vip is an int with no range check, so any value given to setVip is kept.
     */
    private int vip;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getVip() {
        return vip;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }
}
