/*
 * Immutable bundle of the three UI objects that a demo registration's outcome touches, plus an int
 * kind. Every field is final and set once in the constructor, so the set never changes once built.
 */
package app.ui;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;

import info.evromex.atag.MainActivity;

/**
 * What the outcome of a demo registration acts on: the activation dialog, its activity and the
 * start button. UiUpdateTask and DeliveryTask 12 read it on the main thread.
 */
public final class DemoRegistrationCallback {

	public final AlertDialog dialog;
	public final MainActivity activity;
	public final MaterialButton button;
	public final int kind;

	public DemoRegistrationCallback(AlertDialog dialog, MainActivity activity, MaterialButton button, int kind) {
		this.dialog = dialog;
		this.activity = activity;
		this.button = button;
		this.kind = kind;
	}

}
