/*
 * Gives login dialogs their shared services and closes them on a finish event. onCreate fills the
 * fields from the host activity and registers with EventBus, and onDestroy unregisters. Subclasses
 * can use the fields only after onCreate has run.
 */
package com.torderio.android.home;

import android.content.Context;
import android.os.Bundle;

import android.support.v4.app.DialogFragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.data.TordeRioWS;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.utility.TordeRioPreferences;

/**
 * Base of the login dialogs: sets up context, ws, pref, daoManager and language in onCreate, and
 * closes the dialog when a login ends (FinishTordeRioActivity), as the activity hosting it would
 * be finished.
 */
public abstract class BaseLoginDialogFragment extends DialogFragment {

	protected Context context;
	protected TordeRioWS ws;
	protected TordeRioPreferences pref;
	protected DaoManager daoManager;
	protected String language;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host activity serves as the context for every service set up below.
		context = getActivity();
		ws = TordeRioWS.getInstance().initialize(context);
		pref = TordeRioPreferences.getInstance().init(context);
		daoManager = DaoManager.getInstance(context);
		language = pref.getCurrentLanguage();

		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	public void onEventMainThread(TordeRioEvent.FinishTordeRioActivity e) {
		// Allowing state loss keeps the dismiss from throwing when the event arrives after the
		// activity saved its state.
		dismissAllowingStateLoss();
	}
}
