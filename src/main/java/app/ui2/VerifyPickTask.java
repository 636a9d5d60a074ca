/*
 * A Runnable whose action picks one job for VerifyPickActivity. Action 0 gathers existing image
 * files from the store and posts them as file Uris to an ImportTask on the activity's mainHandler.
 * Actions 1 and 2 show the missing-signature toast, and any other value shows the invalid-link
 * toast. A failure during the query yields an empty list rather than stopping the hand-off.
 */
package app.ui2;

import android.net.Uri;
import android.widget.Toast;

import store.FileScanListener;

import info.evromex.atag.R;
import info.evromex.atag.VerifyPickActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class VerifyPickTask implements Runnable {

    public final int action;
    public final VerifyPickActivity activity;

    public VerifyPickTask (VerifyPickActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        VerifyPickActivity verifyPickActivity;
        switch (action) {
            case 0: // collect the stored image files that still exist
                verifyPickActivity = this.activity;

                List<File> photos;
                // Any exception here is caught below, including one thrown while
                // try-with-resources closes the scanner.
                try (FileScanListener scanner = new FileScanListener(verifyPickActivity)) {
                    photos = scanner.query("1=1", 500, 0L).files;
                } catch (Exception e) {
                    // The message is read and discarded; the task carries on with an empty list,
                    // so ImportTask still runs.
                    e.getMessage();
                    photos = new ArrayList<>();
                }
                ArrayList<Uri> uris = new ArrayList<>();
                for (File file : photos) {
                    // Locale.US keeps lowercasing independent of the device locale, so IMG_1.JPG
                    // becomes img_1.jpg and matches .jpg.
                    String name = file.getName().toLowerCase(Locale.US);
                    // The extension test runs first, and exists() is called only for matching
                    // names. Files no longer on disk are dropped.
                    if ((name.endsWith(".jpg") || name.endsWith(".jpeg")
                            || name.endsWith(".png") || name.endsWith(".webp")
                            || name.endsWith(".heic") || name.endsWith(".heif"))
                            && file.exists())
                        uris.add(Uri.fromFile(file));
                }
                // Results go through mainHandler, so ImportTask runs on that handler's thread,
                // with an empty list if nothing matched.
                verifyPickActivity.mainHandler.post(
                        new ImportTask(verifyPickActivity, 6, uris));
                return;
            case 1:
                verifyPickActivity = this.activity;
                Toast.makeText(verifyPickActivity, R.string.verify_missing_signature,
                        Toast.LENGTH_SHORT).show();
                return;
            case 2:
                verifyPickActivity = this.activity;
                Toast.makeText(verifyPickActivity, R.string.verify_missing_signature,
                        Toast.LENGTH_SHORT).show();
                return;
            default:
                verifyPickActivity = this.activity;
                Toast.makeText(verifyPickActivity, R.string.scan_invalid_link,
                        Toast.LENGTH_SHORT).show();
        }
    }
}
