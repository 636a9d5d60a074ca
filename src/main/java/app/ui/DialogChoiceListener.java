/*
 * Handles two dialog clicks: kind 0 clears every demo preference and recreates MainActivity so
 * that licence state is read again, and any other kind applies a chosen sort order in the file
 * browser.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import info.evromex.atag.FileBrowserActivity;
import info.evromex.atag.MainActivity;

import license.DemoStateListener;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {

	public final Object second;
	public final Object first;
	public final int kind;

	public DialogChoiceListener(Object first, int kind, Object second) {
		this.first = first;
		this.second = second;
		this.kind = kind;
	}

	@Override
	public final void onClick(DialogInterface dialog, int index) {
		switch (this.kind) {
			case 0:
				((SharedPreferences) ((DemoStateListener) this.first).preferences).edit().clear().apply();
				((MainActivity) this.second).recreate();
				break;

			default:
				FileBrowserActivity activity = (FileBrowserActivity) this.first;
				// index is the position of the clicked item and selects the sort mode from the int
				// array, which must line up with the dialog's items or the lookup throws.
				activity.sortMode = ((int[]) this.second)[index];
				activity.updateAdapter();
				dialog.dismiss();
		}
	}
}
