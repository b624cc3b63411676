/*
 * Static helpers that build an AlertDialog, show it at once and return it so the caller can
 * dismiss it. The OK and cancel labels are looked up on every call in the local string table for
 * the user's current language. The resend and delete labels are fixed English.
 */
package com.torderio.android.chat.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.TordeRioPreferences;

/**
 * The SDK's small alert dialogs. Each is shown at once on the given activity context; the button
 * texts come from the language the user chose.
 */
public class AlertDialogManager {

	/** The options of a message that failed to send: the index 0 resends it, 1 deletes it. */
	private static final String[] MESSAGE_FAIL_OPTIONS = new String[] { "Resend", "Delete" };

	/** A message with an OK button that closes it. */
	public static AlertDialog showBasicDialog(Context context, String message) {
		// With a null listener, the OK button only dismisses the dialog.
		return new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(getString(context, "ok"), null)
				.show();
	}

	/** A message, a button with the given text that calls the listener, and a cancel button. */
	public static AlertDialog showBasicDialogWithListener(Context context, String message, String positiveText,
			DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(positiveText, listener)
				.setNegativeButton(getString(context, "cancel"), null)
				.show();
	}

	/** A list of items; the listener hears the index of the one tapped, and the dialog closes. */
	public static AlertDialog showItemsDialog(Context context, String[] items, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context)
				.setItems(items, listener)
				.show();
	}

	/** What to do with a message that failed to send: 0 resend, 1 delete. */
	public static AlertDialog showMessageFailOptionsDialog(Context context, DialogInterface.OnClickListener listener) {
		// The listener's which argument is the index into MESSAGE_FAIL_OPTIONS.
		return showItemsDialog(context, MESSAGE_FAIL_OPTIONS, listener);
	}

	/**
	 * Initialises the preferences with the given context to read the current language, then asks
	 * DaoManager for the key in that language. This runs on the calling thread each time a dialog
	 * is built.
	 */
	private static String getString(Context context, String key) {
		String language = TordeRioPreferences.getInstance().init(context).getCurrentLanguage();
		return DaoManager.getInstance(context).getStringByKey(key, language);
	}
}
