/*
 * Holds one board's id, name and image string as LeaderboardFragment parses them, each defaulting
 * to an empty string.
 */
package com.torderio.android.leaderboard.entity;

/**
 * One of the game's leaderboards, as the server lists it: its id, name and icon.
 */
public class BoardItem {

	/**
	 * Passed to ws.getLeaderboardDetail to fetch this board's ranking.
	 */
	private String leaderboardId;
	private String name;
	private String image;

	public String getLeaderboardId() {
		return leaderboardId;
	}

	public void setLeaderboardId(String leaderboardId) {
		this.leaderboardId = leaderboardId;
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
}
