/*
 * Routes the results of activity launches and bottom-navigation taps into MainActivity, with the
 * branch fixed by the mode given at construction. Result branches write the activity's
 * currentFile, pendingName and processNextPick fields and then hand off to displayFile,
 * startProcessing or checkAndProcess, so the activity owns all follow-up work. Mode 4 only
 * relaunches the file browser through filePickerLauncher. Navigation swaps the fragment in
 * mainLayout, and showFeedbackStatus gives a toast for a feedback attempt, which
 * DialogConfirmListener calls when no licence key is stored.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import info.evromex.atag.FileBrowserActivity;
import info.evromex.atag.MainActivity;

import java.io.File;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationBarView;

import info.evromex.atag.R;

import app.ui2.FileMenuClickListener;
import app.ui2.FilesFragment;
import app.ui2.MainFragment;
import app.ui2.ToolsFragment;


import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Handles activity results for MainActivity (captured or picked files and the
 * all-files access screen) and reports whether feedback could be sent.
 */
public final class ActivityResultHandler implements ActivityResultCallback<ActivityResult>, NavigationBarView.OnItemSelectedListener {
    /**
     * Selects the branch in onActivityResult: 0 (the licence expiry callback) recreates the
     * activity, 2 and 4 have their own handling, and any other value
     * (DialogConfirmListener passes 1) takes the default branch.
     */
    public final int mode;
    /**
     * Host activity, read and written by every branch and used as the toast context.
     */
    public final MainActivity activity;

    /**
     * One instance serves one purpose, since mode cannot change after construction.
     */
    public ActivityResultHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Each result branch checks its own preconditions in turn and leaves the activity untouched as
     * soon as one fails.
     */
    @Override
    public void onActivityResult(ActivityResult result) {
    ActivityResult activityResult = (ActivityResult) result;
    switch (mode) {
        // The demo licence has ended or was refused: onCreate decides again.
        case 0:
            activity.recreate();
            break;

        // A picked file needs RESULT_OK, non-null data, a "file_path" extra and an existing file;
        // unlike the default branch, a zero-byte file is accepted here.
        case 2:
            if (activityResult.getResultCode() == Activity.RESULT_OK) {
                Intent data2 = activityResult.getData();
                if (data2 != null) {
                    String path2 = data2.getStringExtra("file_path");
                    // The "cloud_name" extra is optional; when present it is stored as pendingName
                    // and also decides whether processing starts without the flag.
                    String name2 = data2.getStringExtra("cloud_name");
                    if (path2 != null) {
                        File file2 = new File(path2);
                        if (file2.exists()) {
                            file2.getAbsolutePath();
                            activity.currentFile = file2;
                            if (name2 != null) activity.pendingName = name2;

                            // The flag is read and cleared before displayFile, so it covers this
                            // one pick only: true gives displayFile(file, true) then
                            // startProcessing; false with a cloud name gives checkAndProcess;
                            // false without one only displays the file.
                            boolean shouldProcess1 = activity.processNextPick;
                            activity.processNextPick = false;
                            activity.displayFile(file2, shouldProcess1);

                            if (shouldProcess1) {
                                activity.startProcessing();
                            } else if (name2 != null) {
                                activity.checkAndProcess();
                            }
                        }
                    }
                }
            }
            break;

        case 4:
            // Below API 30 there is no all-files permission, so the browser opens at once; from
            // API 30 it opens only if access was granted, and a refusal does nothing and shows no
            // message.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) {
                Intent intent = new Intent(activity, FileBrowserActivity.class);
                activity.filePickerLauncher.launch(intent);
            }
            break;

        // A file must exist and have length above zero, so an empty capture is ignored entirely.
        default:
            if (activityResult.getResultCode() == Activity.RESULT_OK) {
                Intent data = activityResult.getData();
                if (data != null) {
                    String path = data.getStringExtra("file_path");
                    if (path != null) {
                        File file = new File(path);
                        if (file.exists() && file.length() > 0) {
                            file.length();
                            activity.currentFile = file;
                            // The file is shown without processing, and checkAndProcess then
                            // decides whether processing follows.
                            activity.displayFile(file, false);
                            activity.checkAndProcess();
                        }
                    }
                }
            }
            break;
    }
    }

    /**
     * Mode 3, the bottom navigation: shows the chosen tab in the main container. A file on show
     * is closed first, since it covers the container.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Fragment fragment;
        String tag;
        // Any id other than the verify and files items, including an unknown one, falls through to
        // MainFragment with tag "tab_sign".
        if (item.getItemId() == R.id.nav_verify) {
            fragment = new ToolsFragment();
            tag = "tab_verify";
        } else if (item.getItemId() == R.id.nav_files) {
            fragment = new FilesFragment();
            tag = "tab_files";
        } else {
            fragment = new MainFragment();
            tag = "tab_sign";
        }
        if (activity.currentFile != null) {
            new FileMenuClickListener(activity, 2).onClick(null);
        }
        // replace removes whatever fragment holds mainLayout, the tag lets the tab be found again
        // later, and returning true marks the item as selected.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, fragment, tag).commit();
        return true;
    }

    /**
     * Shows a short toast, with English text fixed here rather than taken from resources.
     */
    public void showFeedbackStatus(boolean succeeded) {
        String text = succeeded ? "Thanks for the feedback!" : "Couldn't send feedback";
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

}
