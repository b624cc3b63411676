// Stand-in for the Facebook SDK's Settings (sign-in stand-in, no network): the set of logging
// behaviours switched on for this process.
package com.appota.facebook;

import java.util.EnumSet;

public final class Settings {
	private static final EnumSet<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

	private Settings() {
	}

	public static void addLoggingBehavior(LoggingBehavior behavior) {
		synchronized (loggingBehaviors) {
			loggingBehaviors.add(behavior);
		}
	}

	static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
		synchronized (loggingBehaviors) {
			return loggingBehaviors.contains(behavior);
		}
	}
}
