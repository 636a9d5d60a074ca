/*
 * Starts demo registration from the sign-up dialog's button. It validates the name and email,
 * disables the button to show that work is pending, then submits BackgroundTask kind 0 with a
 * DemoRegistrationCallback that carries the dialog, activity and button to the UI tasks that
 * report the result.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import info.evromex.atag.MainActivity;

import java.util.concurrent.ExecutorService;

import androidx.appcompat.app.AlertDialog;

import license.DemoStateListener;

public final class RegisterClickListener implements View.OnClickListener {

	public final MainActivity activity;
	public final AlertDialog dialog;
	public final TextInputEditText nameField;
	public final DemoStateListener api;
	public final MaterialButton button;
	public final TextInputEditText emailField;

	public RegisterClickListener(TextInputEditText nameField, TextInputEditText emailField,
	                             MainActivity activity, MaterialButton button, DemoStateListener api, AlertDialog dialog) {
		this.nameField = nameField;
		this.emailField = emailField;
		this.activity = activity;
		this.button = button;
		this.api = api;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		// A null Editable is treated as an empty string, and surrounding spaces are trimmed.
		String name = nameField.getText() != null ? nameField.getText().toString().trim() : "";
		String email = emailField.getText() != null ? emailField.getText().toString().trim() : "";

		if (name.isEmpty() || !email.contains("@") || !email.contains(".")) {
			Toast.makeText(activity, "Enter a name and a valid email", Toast.LENGTH_SHORT).show();
			return;
		}

		// Disabling the button stops repeated taps from sending duplicate registrations;
		// UiUpdateTask kind 1 enables it again after an exception.
		button.setEnabled(false);
		button.setAlpha(0.6f);
		button.setText("Starting…");
		((ExecutorService) api.executor).execute(new BackgroundTask(api, name, email,
        new DemoRegistrationCallback(dialog, activity, button, 0), 0));
	}

}
