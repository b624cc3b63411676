// Stand-in for the Facebook SDK's LoggingBehavior (sign-in stand-in, no network): the kinds of
// log output Settings can switch on.
package com.appota.facebook;

/**
 * Only this constant exists here, unlike the Facebook SDK, which has several more.
 */
public enum LoggingBehavior {
	/** Session writes the access token it hands out into the log. */
	INCLUDE_ACCESS_TOKENS
}
