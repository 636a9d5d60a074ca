package app.ui;

import android.content.DialogInterface;

import info.evromex.atag.MainActivity;

import alert.DialogHandle;

import demo.DemoStateListener;

public final class DialogShowListener implements DialogInterface.OnShowListener {

	public final DialogHandle dialog;
	public final MainActivity activity;
	public final DemoStateListener api;

	public DialogShowListener(DialogHandle dialog, MainActivity activity, DemoStateListener api) {
		this.dialog = dialog;
		this.activity = activity;
		this.api = api;
	}

	@Override
	public final void onShow(DialogInterface dialog) {
		// Swaps the positive button's click handler for one that opens the rating dialog
		// (MultiClickListener kind 0).
		this.dialog.views.positive.setOnClickListener(new MultiClickListener(this.activity, 0, this.api));
	}

}
