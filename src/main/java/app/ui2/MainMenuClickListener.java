/*
 * Click handler for the three home-screen entries, with mode choosing the screen to open: file
 * browser, camera, or the tagged-files list limited to the user's own files. Each screen is
 * started through a launcher owned by MainActivity, which receives the result.
 */
package app.ui2;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import info.evromex.atag.CameraActivity;
import info.evromex.atag.FileBrowserActivity;
import info.evromex.atag.MainActivity;
import info.evromex.atag.TaggedFilesActivity;

public final class MainMenuClickListener implements View.OnClickListener {
    public final int mode;
    public final MainFragment fragment;

    public MainMenuClickListener(MainFragment mainFragment, int i) {
        this.mode = i;
        this.fragment = mainFragment;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 opens the file browser, mode 1 the camera, other modes the user's tagged files.
        MainActivity activity;
        switch (this.mode) {
            case 0:
                // The cast requires the host activity to be a MainActivity.
                activity = (MainActivity) this.fragment.requireActivity();
                // Reset only on the file-browser path; the camera and tagged-files paths leave it
                // unchanged.
                activity.processNextPick = false;
                // From API 30, browsing requires all-files access, checked with
                // isExternalStorageManager; below 30 the condition is always true.
                if (Build.VERSION.SDK_INT >= 30 ? Environment.isExternalStorageManager() : true) {
                    Intent intent = new Intent(activity, FileBrowserActivity.class);
                    activity.filePickerLauncher.launch(intent);
                    return;
                } else {
                    // Without that access this click asks for it and does not open the browser.
                    activity.requestManageStorage();
                    return;
                }
            case 1:
                activity = (MainActivity) this.fragment.requireActivity();
                Intent intent2 = new Intent(activity, CameraActivity.class);
                activity.cameraLauncher.launch(intent2);
                return;
            default:
                activity = (MainActivity) this.fragment.requireActivity();
                Intent intent3 = new Intent(activity, TaggedFilesActivity.class);
                intent3.putExtra("filter_mode", "mine");
                // Reuses filePickerLauncher, so a file chosen here comes back the same way as one
                // picked in the browser; TaggedFilesCallbacks returns it as the file_path extra.
                activity.filePickerLauncher.launch(intent3);
                return;
        }
    }
}
