// Stand-in for the Facebook SDK's WebDialog with its RequestsDialogBuilder (sign-in stand-in, no
// network): a plain dialog showing the request's message, a field for the recipients' ids and a
// Send and a Cancel button. Send completes with a new request id ("request") and the recipients
// ("to[0]", "to[1]", ...); Cancel or back completes with a FacebookException.
package com.appota.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appota.facebook.FacebookException;
import com.appota.facebook.Session;

import java.util.UUID;

public class WebDialog extends Dialog {
	private final Bundle parameters;
	private OnCompleteListener onCompleteListener;
	private boolean completed;
	private EditText edtRecipients;

	/** Told once how the dialog ended: values on success, error when cancelled. */
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	/** Builds the dialog that sends an app request with the given parameters ("message", "to", "data"). */
	public static class RequestsDialogBuilder {
		private final Context context;
		private final Bundle parameters;
		private OnCompleteListener listener;

		/** The session stands for the sender; this stand-in sends nothing over the network. */
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			WebDialog dialog = new WebDialog(context, parameters);
			dialog.onCompleteListener = listener;
			return dialog;
		}
	}

	private WebDialog(Context context, Bundle parameters) {
		super(context);
		this.parameters = parameters;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(createContent(context));
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				complete(null, new FacebookException("User canceled the request"));
			}
		});
	}

	private View createContent(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		TextView txtMessage = new TextView(context);
		txtMessage.setText(parameters.getString("message", ""));
		layout.addView(txtMessage);

		edtRecipients = new EditText(context);
		edtRecipients.setHint("Recipient ids, comma separated");
		edtRecipients.setText(parameters.getString("to", ""));
		layout.addView(edtRecipients);

		Button btnSend = new Button(context);
		btnSend.setText("Send");
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		layout.addView(btnSend);

		Button btnCancel = new Button(context);
		btnCancel.setText("Cancel");
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		layout.addView(btnCancel);
		return layout;
	}

	private void send() {
		Bundle values = new Bundle();
		values.putString("request", UUID.randomUUID().toString());
		int index = 0;
		for (String recipient : TextUtils.split(edtRecipients.getText().toString(), ",")) {
			String id = recipient.trim();
			if (id.length() > 0) {
				values.putString("to[" + index + "]", id);
				index++;
			}
		}
		complete(values, null);
		dismiss();
	}

	private void complete(Bundle values, FacebookException error) {
		if (completed) {
			return;
		}
		completed = true;
		if (onCompleteListener != null) {
			onCompleteListener.onComplete(values, error);
		}
	}
}
