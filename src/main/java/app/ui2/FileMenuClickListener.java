/*
 * Turns a click on one of the main screen's controls into an action picked by an integer code at
 * construction, all acting on one MainActivity's shared state. Codes 1, 3 and 5 need the
 * activity's current file and stop when it is null, code 2 clears it, and any code outside 0 to 5
 * shares the file.
 */
package app.ui2;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.ixrovio.atag.ATag;

import info.evromex.atag.MainActivity;
import info.evromex.atag.R;

import java.io.File;

import app.ui.DialogOptionListener;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class FileMenuClickListener implements View.OnClickListener {

    public final int action;
    public final MainActivity activity;

    public FileMenuClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // Show information popup
                final View infoView = activity.getLayoutInflater().inflate(R.layout.dialog_info, null);
                final MaterialAlertDialogBuilder infoBuilder = new MaterialAlertDialogBuilder(activity);
                infoBuilder.setView(infoView);
                // A null listener means the close button only dismisses the dialog.
                infoBuilder.setPositiveButton(R.string.btn_close, null);
                infoBuilder.show();
                break;

            case 1:
                final File file = activity.currentFile;
                if (file == null) return;

                final String path = file.getAbsolutePath();
                // A file already reported as tagged goes straight to processing; an untagged one
                // goes through checkAndProcess first.
                if (((ATag) activity.atagHolder.delegate).isTagged(path)) {
                    activity.startProcessing();
                } else {
                    activity.checkAndProcess();
                }
                break;

            case 2:
                activity.currentFile = null;
                activity.pendingName = null;
                // Any exception from stopping playback is swallowed so the reset still reaches
                // showIdleState.
                try { activity.binding.videoView.stopPlayback(); } catch (Exception ignored) {}
                activity.showIdleState();
                break;

            case 3:
                if (activity.currentFile == null) return;
                final String vopath = activity.currentFile.getAbsolutePath();
                if (!((ATag) activity.atagHolder.delegate).isTagged(vopath)) {
                    activity.showError(R.drawable.ic_error,
                            R.string.fail_signed_verified, R.color.md_dynamic_muted);
                    return;
                }

                activity.showProgress(R.string.title_verifying);
                // Verification runs off the main thread as BackgroundTask action 4, after the
                // progress view is already showing.
                activity.backgroundExecutor.execute(new BackgroundTask(activity, 4));
                break;
            case 4:
                if (activity.pendingHash != null) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(activity.pendingHash));
                        activity.startActivity(i);
                    } catch (Exception e) {
                        // startActivity throws when no installed app handles the URI, and that
                        // case is reported as a toast instead.
                        Toast.makeText(activity, R.string.error_no_browser, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 5:
                if (activity.currentFile == null) break;

                final MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
                alertDialogBuilder.setTitle(R.string.delete_confirm_title);
                alertDialogBuilder.setMessage(R.string.delete_confirm_message);
                // Only the positive button deletes, through DialogOptionListener action 1; the
                // negative one just dismisses.
                alertDialogBuilder.setPositiveButton(R.string.delete_confirm_yes, new DialogOptionListener(activity, 1));
                alertDialogBuilder.setNegativeButton(R.string.delete_confirm_no, null);
                alertDialogBuilder.show();

                break;
            default:
                activity.shareFile();
        }
    }
}
