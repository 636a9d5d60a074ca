/*
 * Opens its own store connection on the calling thread, rewrites the path column of the source's
 * row, and closes the store when it is done.
 */
package work;

import android.content.ContentValues;

import info.evromex.atag.TaggedFilesActivity;

import java.io.File;

import store.FileScanListener;

/** Moves a renamed file's row in the store of tagged files to its new path. */
public final class RenameTask implements Runnable {
    public final int kind;
    public final TaggedFilesActivity activity;
    public final File source;
    public final File target;

    public RenameTask(TaggedFilesActivity activity, File source, File target, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.source = source;
        this.target = target;
    }

    @Override
    public final void run() {
        // try-with-resources closes the store even if the update throws.
        try (FileScanListener store = new FileScanListener(activity)) {
            ContentValues cv = new ContentValues();
            cv.put("path", FileScanListener.pathOf(target));
            // Both paths go through FileScanListener.pathOf, so they match the form the store
            // keeps. If no row has the source path, nothing changes.
            store.getWritableDatabase().update(FileScanListener.TABLE, cv, "path = ?",
                    new String[]{FileScanListener.pathOf(source)});
        }
    }
}
