/*
 * Holds the data of one alias (id, name, number, avatar, cover, game id/name/icon, a useAlias
 * string and two flags) and lets it move between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor must handle the same fields in the same order and with the same
 * types, because a Parcel is read back by position. The platform rebuilds instances through
 * CREATOR, which delegates to that constructor.
 */
package com.torderio.android.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Alias implements Parcelable{

    private boolean isMe;
    private String aliasId;
    private String useAlias;
    private String aliasName;
    private int aliasNum;
    private String avatar;
    private String gameId;
    private String gameName;
    private String gameIcon;
    private String aliasCover;
    private boolean isChecked;

    /**
     * Leaves every field at its default (null strings, 0, false); callers fill it in through the
     * setters.
     */
    public Alias(){

    }


    /**
     * Reads the fields in exactly the order writeToParcel writes them. Moving, adding or removing
     * a field on only one side would shift every later read onto the wrong value.
     */
    public Alias(Parcel in) {
        aliasId = in.readString();
        aliasName = in.readString();
        aliasNum = in.readInt();
        avatar = in.readString();
        gameId = in.readString();
        gameName = in.readString();
        gameIcon = in.readString();
        aliasCover = in.readString();
        // The boolean travels as a single byte, and any non-zero byte reads back as true.
        isMe = in.readByte() != 0;
        useAlias = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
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

    public int getAliasNum() {
        return aliasNum;
    }

    public void setAliasNum(int aliasNum) {
        this.aliasNum = aliasNum;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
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

    public String getAliasCover() {
        return aliasCover;
    }

    public void setAliasCover(String aliasCover) {
        this.aliasCover = aliasCover;
    }

    public boolean isMe() {
        return isMe;
    }

    public void setMe(boolean me) {
        isMe = me;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(aliasId);
        dest.writeString(aliasName);
        dest.writeInt(aliasNum);
        dest.writeString(avatar);
        dest.writeString(gameId);
        dest.writeString(gameName);
        dest.writeString(gameIcon);
        dest.writeString(aliasCover);
        // Writes isMe as 1 or 0 so the byte-based read in the constructor can decode it.
        dest.writeByte((byte) (isMe ? 1 : 0));
        dest.writeString(useAlias);
    }

    /**
     * The platform uses this to recreate Alias objects and arrays when a Parcel is unpacked.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Alias createFromParcel(Parcel in) {
            return new Alias(in);
        }

        @Override
        public Alias[] newArray(int size) {
            return new Alias[size];
        }
    };


    /**
     * This selection flag lives only in memory. It is not written to or read from the Parcel, so a
     * copy rebuilt from a Parcel has it false.
     */
    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public String getUseAlias() {
        return useAlias;
    }

    public void setUseAlias(String useAlias) {
        this.useAlias = useAlias;
    }


}
