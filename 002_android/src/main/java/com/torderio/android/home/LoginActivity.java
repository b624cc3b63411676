/*
 * Hosts UserLoginFragment full-screen and listens on EventBus from onCreate until onDestroy,
 * finishing itself when FinishTordeRioActivity is posted.
 */
package com.torderio.android.home;

import android.os.Bundle;

import android.support.v4.app.FragmentActivity;
import com.torderio.android.core.TordeRioEvent;
import de.greenrobot.event.EventBus;

/**
 * The password login screen (UserLoginFragment), opened by the TordeRio login button of the login
 * dialog. Finishes when a login ends (FinishTordeRioActivity).
 */
public class LoginActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, UserLoginFragment.newInstance()).commit();
		}
		// Registration lasts until onDestroy, so an event posted while the activity is in the
		// background still finishes it.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	public void onEventMainThread(TordeRioEvent.FinishTordeRioActivity e) {
		finish();
	}
}
