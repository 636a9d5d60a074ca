/*
 * One click listener serves several buttons. The kind chosen at construction selects the branch
 * that runs and how target is cast, so a target of the wrong type for its kind throws
 * ClassCastException on click. Most kinds just finish their activity, while kind 5 opens the
 * activity's current file in an outside viewer app.
 */
package actions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import app.ui2.TaskArgs;
import info.evromex.atag.FullScreenImageActivity;
import info.evromex.atag.MainActivity;
import info.evromex.atag.R;
import info.evromex.atag.ScanQrActivity;
import info.evromex.atag.VerifyPickActivity;

/**
 * Click handler whose action is selected by kind; target has the type its kind casts it to.
 * 4 closes FullScreenImageActivity, 5 (the "saved to" snackbar's action, target the TaskArgs of
 * the tagging) opens the saved file, 6 closes ScanQrActivity, 7 closes VerifyPickActivity.
 */
public final class SnackbarAction implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public SnackbarAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        // Kinds not listed here match no case, so a click does nothing.
        switch (this.kind) {
            case 4:
                ((FullScreenImageActivity) this.target).finish();
                break;
            case 5: {
                MainActivity activity = ((TaskArgs) this.target).activity;
                // The file is read when the button is clicked, so this opens whatever currentFile
                // holds then, not what it held when the listener was made.
                File file = activity.currentFile;
                try {
                    // The file is shared through the app's FileProvider, readable by the viewer.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The MIME type is taken from the content resolver for the provider URI, so
                    // the system chooses a viewer by the file's type.
                    intent.setDataAndType(uri, activity.getContentResolver().getType(uri));
                    // Without this grant the receiving app could not read the content URI it is
                    // handed.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.err_no_app_to_open, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 6:
                ((ScanQrActivity) this.target).finish();
                break;
            case 7:
                ((VerifyPickActivity) this.target).finish();
                break;
        }
    }
}
