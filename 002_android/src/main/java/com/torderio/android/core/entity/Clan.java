/*
 * Holds one clan's data as plain fields filled through setters, with no logic of its own. Each
 * value is whatever the caller last set: int counts start at 0 and strings at null until a setter
 * runs.
 */
package com.torderio.android.core.entity;

/**
 * A clan of the game.
 */
public class Clan {

	private String clanId;
	private String name;
	private String image;
	private String cover;
	/**
	 * Level and the totals take any int with no range check, so a count that was never set reads
	 * as 0, the same as a real zero.
	 */
	private int level;
	private int totalMember;
	private int totalPost;
	private int totalComment;
	private int totalTip;
	private String status;
	/**
	 * memberStatus and role are kept as free text exactly as given; nothing here compares them
	 * with known values.
	 */
	private String memberStatus;
	private String role;
	private String creatorId;
	private String timeCreate;

	public String getClanId() {
		return clanId;
	}

	public void setClanId(String clanId) {
		this.clanId = clanId;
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

	public void setCover(String cover) {
		this.cover = cover;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getTotalMember() {
		return totalMember;
	}

	public void setTotalMember(int totalMember) {
		this.totalMember = totalMember;
	}

	public void setTotalPost(int totalPost) {
		this.totalPost = totalPost;
	}

	public void setTotalComment(int totalComment) {
		this.totalComment = totalComment;
	}

	public void setTotalTip(int totalTip) {
		this.totalTip = totalTip;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMemberStatus() {
		return memberStatus;
	}

	public void setMemberStatus(String memberStatus) {
		this.memberStatus = memberStatus;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public void setTimeCreate(String timeCreate) {
		this.timeCreate = timeCreate;
	}
}
