/*
 * Applies the result of demo registration on the thread of the handler it is posted to. Kind 0
 * closes the dialog and recreates the activity so the saved licence takes effect, and any other
 * kind restores the button and shows a network-error toast.
 */
package app.ui;

import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import info.evromex.atag.MainActivity;

import androidx.appcompat.app.AlertDialog;

public final class UiUpdateTask implements Runnable {

	public final int kind;
	public final DemoRegistrationCallback owner;

	public UiUpdateTask(DemoRegistrationCallback owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0:
				DemoRegistrationCallback ownerObj = owner;
				((AlertDialog) ownerObj.dialog).dismiss();
				((MainActivity) ownerObj.activity).recreate();
				break;

			default:
				DemoRegistrationCallback cbObj = owner;
				MaterialButton btn = (MaterialButton) cbObj.button;
				btn.setEnabled(true);
				btn.setAlpha(1f);
				// Replaces the "Starting…" label set by RegisterClickListener, together with full
				// opacity and the enabled state.
				btn.setText("Start 3-day demo");
				Toast.makeText((MainActivity) cbObj.activity,
						"Network error. Check your connection and try again.", Toast.LENGTH_LONG).show();
				break;
		}
	}

}
