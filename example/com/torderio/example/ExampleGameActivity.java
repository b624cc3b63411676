/*
 * Shows a title-less activity whose only view is a green full-screen label. It then sets
 * UnityPlayer.currentActivity before calling UnityHandler.Init(), the order the class comment
 * gives.
 */
package com.torderio.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import com.torderio.android.core.UnityHandler;
import com.unity3d.player.UnityPlayer;

/**
 * A game hosting the SDK the way a Unity game does: the engine sets its activity, then the game
 * calls the SDK's start.
 */
public class ExampleGameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView game = new TextView(this);
		game.setText("EXAMPLE GAME");
		game.setTextSize(32);
		game.setTextColor(Color.WHITE);
		game.setGravity(Gravity.CENTER);
		game.setBackgroundColor(Color.parseColor("#1B5E20"));
		setContentView(game);

		UnityPlayer.currentActivity = this;
		UnityHandler.Init();
	}
}
