/*
 * Dialog button handler that sends the user to a system settings screen for this app, chosen by
 * the kind fixed at construction. Both intents carry the app's own package URI.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Positive button of a permission dialog: opens the system settings page where the user can grant
 * it. Kind 0 opens this app's details (camera, microphone); kind 1 opens its all-files access page.
 */
public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final int kind;

    public PermissionDialogListener(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Builds package:<name>, the URI form the settings screens use to pick the app.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        switch (kind) {
            case 0:
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
                break;
            // Every kind other than 0 lands here. Kind 1 and any unexpected value both open the
            // all-files access page, an action that exists from Android 11 (API 30).
            default:
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri));
                break;
        }
    }
}
