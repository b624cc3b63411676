/*
 * Adds follow data and alias fields to the People it extends. The booleans start false and the
 * follower count at 0 until the setters fill them, and nothing here keeps them in step with each
 * other.
 */
package com.torderio.android.core.entity;

import com.torderio.android.chat.model.People;

/**
 * A player: the signed-in user or one in a list.
 */
public class Player extends People {

	private String useAlias;
	private String defaultAlias;
	private int totalFollowers;
	/**
	 * followed and followedMe are separate flags, so a mutual follow needs both set true.
	 */
	private boolean followed;
	private boolean followedMe;

	public void setUseAlias(String useAlias) {
		this.useAlias = useAlias;
	}

	public void setDefaultAlias(String defaultAlias) {
		this.defaultAlias = defaultAlias;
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

	public void setFollowedMe(boolean followedMe) {
		this.followedMe = followedMe;
	}
}
