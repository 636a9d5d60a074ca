/*
 * Carries one finished folder listing into FileBrowserActivity. The activity's lists are replaced,
 * the tag map is merged in, the progress view is hidden and the adapter is refreshed.
 */
package view;

import android.view.View;

import info.evromex.atag.FileBrowserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/** Shows a folder listing (folders, files, path to isTagged) if that folder is still open. */
public final class ScanRunnable implements Runnable {
    public final int kind;
    public final FileBrowserActivity activity;
    public final File dir;
    public final ArrayList<File> dirs;
    public final ArrayList<File> files;
    public final HashMap<String, Boolean> tagged;

    public ScanRunnable(FileBrowserActivity activity, File dir, ArrayList<File> dirs,
            ArrayList<File> files, HashMap<String, Boolean> tagged, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dir = dir;
        this.dirs = dirs;
        this.files = files;
        this.tagged = tagged;
    }

    @Override
    public final void run() {
        FileBrowserActivity a = activity;
        // This is an identity check: a listing made for any File object other than the one now
        // open is dropped, even if it has the same path.
        if (dir != a.currentDir) return;
        // A later listing of the same folder replaces an earlier one.
        a.folders.clear();
        a.files.clear();
        a.folders.addAll(dirs);
        a.files.addAll(files);
        // The map is merged, not cleared: entries from earlier listings stay, and a path listed
        // again takes its new flag.
        a.itemCounts.putAll(tagged);
        a.binding.progressView.setVisibility(View.GONE);
        a.updateAdapter();
    }
}
