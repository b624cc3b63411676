/*
 * Marker and payload classes for the default EventBus. Subscribers match on the class, so the
 * empty classes carry their meaning through their type alone.
 */
package com.torderio.android.core;

/**
 * The SDK's own events, posted on the default EventBus.
 */
public class TordeRioEvent {

	/** Hides the floating button (a screen of the SDK is opening). */
	public static class HideSDKButton {
	}

	/** Shows the floating button again (the SDK's screens are closed). */
	public static class ShowSDKButton {
	}

	/** Closes TordeRioActivity and the screens it shows. */
	public static class FinishTordeRioActivity {
	}

	/** A user has signed in: greets them with a banner. */
	public static class Welcome {
		/**
		 * Set once in the constructor and never changed afterwards.
		 */
		private String name;
		private String avatar;

		public Welcome(String name, String avatar) {
			this.name = name;
			this.avatar = avatar;
		}

		public String getName() {
			return name;
		}

		public String getAvatar() {
			return avatar;
		}
	}
}
