/*
 * Two-method listener with one method per outcome, each given a single string.
 */
package com.torderio.android.core;

/**
 * Gets the signed-in user's info as the server's JSON, or the error text.
 */
public interface TordeRioUserInfoCallback {
	public void onGetUserInfoSuccess(String userInfo);

	public void onGetUserInfoError(String error);
}
