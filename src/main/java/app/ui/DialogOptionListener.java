/*
 * Each option value is fixed per listener instance, and the click performs a single action keyed
 * on it.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import info.evromex.atag.MainActivity;
import info.evromex.atag.R;

import app.ui2.BackgroundTask;

/**
 * Handles dialog button clicks in MainActivity: opening the verification page,
 * re-processing the current file, requesting all-files access and opening the app download.
 */
public final class DialogOptionListener implements DialogInterface.OnClickListener {
    public final int option;
    public final MainActivity activity;

    public DialogOptionListener(MainActivity activity, int option) {
        this.option = option;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
		switch (option) {
			case 0:
				activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://atag.example/verify")));
				break;

			case 1:
				// With no current file the click does nothing; otherwise progress is shown before
				// BackgroundTask kind 5 runs on the background executor.
				if (activity.currentFile != null) {
					activity.showProgress(R.string.reprocessing);
					activity.backgroundExecutor.execute(new BackgroundTask(activity, 5));
				}
				break;

			case 2:
				// The settings screen is opened for this package only, and its outcome returns
				// through storagePermissionLauncher's callback.
				Intent intent = new Intent(
						Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
						Uri.parse("package:" + activity.getPackageName()));
				activity.storagePermissionLauncher.launch(intent);
				break;

			default:
				// startActivity throws when no app can handle the view intent; the exception is
				// swallowed, so the click then has no effect.
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://atag.example/download/atag.apk")));
				} catch (Exception ignored) {
				}
				break;
		}
	}
}
