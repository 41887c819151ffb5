/*
 * Shows a cancelable alert with a fixed title and the message given to setMessage. The message
 * lives only in a field, so setMessage must be called before the dialog is created, and a dialog
 * the system rebuilds shows no message.
 */
package com.elmetor.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class FirmwareUpdateErrorDialog extends DialogFragment {

	private String mErrorMessage;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style is applied here so it is in place before onCreateDialog builds the dialog.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light);
	}

	public void setMessage (String message) {
		mErrorMessage = message;
	}

	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setCancelable(true);
		builder.setTitle("Firmware Update Error");
		builder.setMessage(mErrorMessage);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialogInterface, int i) {
				// Cancelling also dismisses the dialog.
				getDialog().cancel();
			}
		});

		return builder.create();
	}
}
