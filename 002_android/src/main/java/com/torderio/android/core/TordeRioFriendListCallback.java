/*
 * Two-method listener with one method per outcome, each given a single string.
 */
package com.torderio.android.core;

/**
 * Gets a page of the signed-in user's friends as the server's JSON, or the error text.
 */
public interface TordeRioFriendListCallback {
	public void onGetFriendListSuccess(String friendList);

	public void onGetFriendListError(String error);
}
