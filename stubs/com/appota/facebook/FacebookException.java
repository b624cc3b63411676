// Stand-in for the Facebook SDK's FacebookException (sign-in stand-in, no network): the error a
// dialog reports, e.g. when the user cancels the requests dialog.
package com.appota.facebook;

public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
