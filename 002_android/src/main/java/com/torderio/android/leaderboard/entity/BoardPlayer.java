/*
 * Holds one ranking row as parsed by LeaderboardFragment's detail listener.
 */
package com.torderio.android.leaderboard.entity;

/**
 * One row of a leaderboard's ranking: the player's rank, avatar, name and best points.
 */
public class BoardPlayer {

	/**
	 * From the server, or the row's position plus one when the server sends none.
	 */
	private int rank;
	private String avatar;
	private String fullName;
	/**
	 * Defaults to 0 when missing, and is written with the saved point unit.
	 */
	private int point;

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}
}
