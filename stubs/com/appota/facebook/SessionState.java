// Stand-in for the Facebook SDK's SessionState (sign-in stand-in, no network): the states a
// Session goes through. A session is CREATED, becomes OPENED when opened and CLOSED when closed.
package com.appota.facebook;

public enum SessionState {
	CREATED,
	OPENED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
