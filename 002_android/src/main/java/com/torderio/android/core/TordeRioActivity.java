/*
 * Host activity that shows the dialog fragment named by an intent extra, then reacts to bus
 * events. A finish event closes it, and a topic click stacks a conversation dialog on top. It
 * registers with the bus in onCreate before the restore check and unregisters in onDestroy, where
 * it also posts ShowSDKButton.
 */
package com.torderio.android.core;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.torderio.android.chat.ChatFragment;
import com.torderio.android.chat.ConversationFragment;
import com.torderio.android.chat.model.Event;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.home.HomeFragment;
import com.torderio.android.leaderboard.LeaderboardFragment;

import de.greenrobot.event.EventBus;

/**
 * The see-through activity the SDK's screens are shown in: it shows the dialog named by the
 * DialogType extra, closes on TordeRioEvent.FinishTordeRioActivity and brings the floating button
 * back when it closes.
 */
public class TordeRioActivity extends FragmentActivity {

	public static final String DIALOG_TYPE = "com.torderio.android.DialogType";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		// On recreation, the fragment manager restores the dialog itself, so showing it again
		// would duplicate it; registration above still happens.
		if (savedInstanceState != null)
			return;

		String type = getIntent().getStringExtra(DIALOG_TYPE);
		TordeRioLog.d(this, "TordeRioActivity " + type);
		DialogFragment dialog = null;
		// A switch on a null string throws NullPointerException, so a missing extra is mapped to
		// "" and reaches default.
		switch (type == null ? "" : type) {
		case "LEADERBOARD":
			dialog = LeaderboardFragment.newInstance();
			break;
		case "CHAT":
			dialog = ChatFragment.newInstance();
			break;
		case "HOME":
			dialog = HomeFragment.newInstance();
			break;
		default:
			break;
		}

		if (dialog == null) {
			// An unknown or missing type leaves nothing to show, so the activity closes at once.
			finish();
			return;
		}
		// The type string also becomes the fragment's tag.
		dialog.show(getSupportFragmentManager(), type);
	}

	/**
	 * The bus picks the handler by the parameter type, and the onEventMainThread name makes
	 * delivery happen on the main thread.
	 */
	public void onEventMainThread(TordeRioEvent.FinishTordeRioActivity e) {
		finish();
	}

	/** A row of a list shown here (recent chats, players, clans) opens its conversation. */
	public void onEventMainThread(Event.TopicClickEvent e) {
		Bundle args = new Bundle();
		// For example, type "user" with id "42" puts userId "42" in the arguments, and any type
		// other than user or alias is sent as topicId.
		if ("user".equals(e.getType())) {
			args.putString("userId", e.getTopicId());
		} else if ("alias".equals(e.getType())) {
			args.putString("aliasId", e.getTopicId());
		} else { // topic, clan
			args.putString("topicId", e.getTopicId());
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Any conversation already open is removed in the same transaction, so only one fragment
		// carries the CONVERSATION tag.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("CONVERSATION");
		if (prev != null) {
			ft.remove(prev);
		}
		// Back then pops the conversation and reveals the screen beneath it.
		ft.addToBackStack("CONVERSATION");
		ConversationFragment.newInstance(args).show(ft, "CONVERSATION");
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		// Posted on every destroy of this activity, whatever the cause.
		EventBus.getDefault().post(new TordeRioEvent.ShowSDKButton());
		super.onDestroy();
	}
}
