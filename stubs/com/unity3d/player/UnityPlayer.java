// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer: only the activity the engine
// runs in, which the game (or example/) sets before it calls into the SDK. No engine is rebuilt.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	/** The activity the game runs in; set by the host before UnityHandler is called. */
	public static Activity currentActivity;
}
