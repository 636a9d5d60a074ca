package app.ui;

import android.content.DialogInterface;

import info.evromex.atag.MainActivity;

import androidx.appcompat.app.AlertDialog;

import license.DemoStateListener;

public final class DialogShowListener implements DialogInterface.OnShowListener {

	public final AlertDialog dialog;
	public final MainActivity activity;
	public final DemoStateListener api;

	public DialogShowListener(AlertDialog dialog, MainActivity activity, DemoStateListener api) {
		this.dialog = dialog;
		this.activity = activity;
		this.api = api;
	}

	@Override
	public final void onShow(DialogInterface dialog) {
		// Gives the neutral "Send feedback" button a click handler that opens the rating dialog
		// (MultiClickListener kind 0) and keeps the expired dialog open.
		this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new MultiClickListener(this.activity, 0, this.api));
	}

}
