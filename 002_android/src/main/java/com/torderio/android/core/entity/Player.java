package com.torderio.android.core.entity;

/**
 * A player: the signed-in user or one in a list.
 */
public class Player {

	private String userId;
	private String aliasId;
	private String name;
	private String avatar;
	private String useAlias;
	private String defaultAlias;
	private int level;
	private int vip;
	private int totalFollowers;
	private boolean followed;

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

	public void setUseAlias(String useAlias) {
		this.useAlias = useAlias;
	}

	public void setDefaultAlias(String defaultAlias) {
		this.defaultAlias = defaultAlias;
	}

	public int getLevel() {
		return level;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public int getTotalFollowers() {
		return totalFollowers;
	}

	public void setTotalFollowers(int totalFollowers) {
		this.totalFollowers = totalFollowers;
	}

	public boolean isFollowed() {
		return followed;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}
}
