/*
 * Loads tagged-file rows from the database on a background thread and posts them to the UI thread,
 * for one of two callers picked by the kind code. The ownedOnly flag chooses rows whose
 * owned_by_me is 1 or -1 instead of rows where it is 0, with 1000 and modifiedSince as further
 * query arguments. Every returned path is marked true in a map handed to UiUpdater together with
 * the file list. For the activity, files the query reports as pending are then verified one by one
 * and their owned_by_me column rewritten.
 */
package app.ui2;

import android.content.ContentValues;

import com.ixrovio.atag.ATag;

import info.evromex.atag.TaggedFilesActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.camera.analysis.QueryResult;
import store.FileScanListener;

/**
 * Background worker that runs a DB query off the main thread.
 * Kind 0 serves {@link FilesFragment}; any other kind serves {@link TaggedFilesActivity}.
 */
public final class FileQueryTask implements Runnable {
    public final Object target;
    public final boolean ownedOnly;
    public final long modifiedSince;

    public final int kind;
    public FileQueryTask(Object target, boolean ownedOnly, long modifiedSince, int kind) {
        this.kind = kind;
        this.target = target;
        this.ownedOnly = ownedOnly;
        this.modifiedSince = modifiedSince;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                FilesFragment t = (FilesFragment) target;

                // Try-with-resources closes the store even when the query throws, though such an
                // exception still escapes run.
                try (FileScanListener st = new FileScanListener(t.requireContext())) {
                    QueryResult rs;

                    if (ownedOnly) {
                        rs = st.query("owned_by_me IN (1, -1)", 1000, modifiedSince);
                    } else {
                        rs = st.query("owned_by_me = 0", 1000, modifiedSince);
                    }

                    final List<File> stFiles = rs.files;

                    final HashMap<String, Boolean> stCheckedPathsLocal = new HashMap<>();
                    for (File file : stFiles)
                        stCheckedPathsLocal.put(file.getAbsolutePath(), true);

                    final UiUpdater stUpdater = new UiUpdater(1, t, stFiles, stCheckedPathsLocal, ownedOnly);
                    // The fragment's binding is null after onDestroyView, so results are dropped
                    // instead of being posted to a view that no longer exists.
                    if (null != t.binding)
                        t.requireActivity().runOnUiThread(stUpdater);
                }
                return;
            }

            default: {
                TaggedFilesActivity ta = (TaggedFilesActivity) target;

                try (FileScanListener s = new FileScanListener(ta)) {
                    QueryResult r;

                    if (ownedOnly) {
                        r = s.query("owned_by_me IN (1, -1)", 1000, modifiedSince);
                    } else {
                        r = s.query("owned_by_me = 0", 1000, modifiedSince);
                    }

                    ArrayList<File> dbFiles = r.files;
                    // Pending files are rechecked only after the first results are posted, so the
                    // list is sent to the UI before any verification runs.
                    ArrayList<File> toRecheck = r.pending;

                    HashMap<String, Boolean> checkedPathsLocal = new HashMap<>();
                    for (File file : dbFiles)
                        checkedPathsLocal.put(file.getAbsolutePath(), true);

                    // Post the results to the main thread
                    ta.mainHandler.post(new UiUpdater(3, ta, dbFiles, checkedPathsLocal, ownedOnly));

                    if (!toRecheck.isEmpty()) {
                        for (File file : toRecheck) {

                            // Re-verify each pending file and store the result
                            int v = 0;
                            try {
                                // A failed or throwing verification counts as not owned, so the
                                // row is written with 0 rather than skipped.
                                v = ((ATag) ta.tagSource.delegate).verifyMySignature(file.getAbsolutePath())
                                        ? 1
                                        : 0;
                            } catch (Exception e) {
                                // Keep 0 if we can't verify
                            }

                            if (null == file)
                                continue;

                            String path;
                            try {
                                // The canonical path is used as the row key, with the absolute
                                // path as fallback when resolving it fails.
                                path = file.getCanonicalPath();
                            } catch (Exception e) {
                                path = file.getAbsolutePath();
                            }

                            ContentValues cv = new ContentValues();
                            cv.put("owned_by_me", Integer.valueOf(v));
                            try {
                                // Each update matches on path; a write error leaves that row as it
                                // was and the loop moves on to the next file.
                                s.getWritableDatabase().update(
                                        "tagged_files",
                                        cv,
                                        "path = ?",
                                        new String[]{path});
                            } catch (Exception e) {
                                // Silently ignore DB write errors
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
