/*
 * Carries the game's description as plain fields set one by one; there is no logic, so strings
 * stay null and counts 0 until their setters run.
 */
package com.torderio.android.core.entity;

/**
 * The game that hosts the SDK, as the server describes it.
 */
public class Game {

	private String gameId;
	private String name;
	private String icon;
	private int totalPlayers;
	private int totalClans;
	/**
	 * The three alias fields are set separately and never checked against each other, so a partly
	 * filled alias is possible.
	 */
	private String aliasId;
	private String aliasName;
	private String aliasAvatar;

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setTotalPlayers(int totalPlayers) {
		this.totalPlayers = totalPlayers;
	}

	public void setTotalClans(int totalClans) {
		this.totalClans = totalClans;
	}

	public void setAliasId(String aliasId) {
		this.aliasId = aliasId;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public void setAliasAvatar(String aliasAvatar) {
		this.aliasAvatar = aliasAvatar;
	}
}
