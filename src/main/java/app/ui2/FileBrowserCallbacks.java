/*
 * A picked content Uri is given a name and handed to a background UriTask. A swipe-refresh reloads
 * whichever source browseMode points to. Tapping an item either opens a folder or returns the
 * file's path as the activity result, and the sort menu item opens a single-choice dialog. All
 * four callbacks act on the one FileBrowserActivity passed in, reading and changing its state
 * directly.
 */
package app.ui2;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.ui.DialogChoiceListener;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import info.evromex.atag.FileBrowserActivity;
import info.evromex.atag.R;

import java.io.File;

/**
 * One object serves the browser as Uri receiver, refresh callback, item selection listener
 * and menu click listener.
 */
public final class FileBrowserCallbacks implements ActivityResultCallback, FileSelectionListener, SwipeRefreshLayout.OnRefreshListener, Toolbar.OnMenuItemClickListener {
    public final FileBrowserActivity activity;

    public FileBrowserCallbacks(FileBrowserActivity fileBrowserActivity) {
        this.activity = fileBrowserActivity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        Uri uri = (Uri) obj;
        String[] strArr = FileBrowserActivity.messagingMediaDirs;
        FileBrowserActivity fileBrowserActivity = this.activity;
        fileBrowserActivity.getClass();
        // A null result does nothing.
        if (uri != null) {
            String lastPathSegment = null;
            // Set once the display name column has been read, even when its value is null
            boolean found = false;
            try {
                // The display name is read from the first row of a query on the Uri. The cursor is
                // closed on both success and failure, and an error from close is attached to the
                // original error as suppressed.
                Cursor query = fileBrowserActivity.getContentResolver().query(uri, null, null, null, null);
                if (query != null) {
                    try {
                        if (query.moveToFirst()) {
                            int columnIndex = query.getColumnIndex("_display_name");
                            if (columnIndex >= 0) {
                                lastPathSegment = query.getString(columnIndex);
                                found = true;
                            }
                        }
                        query.close();
                    } catch (Throwable th) {
                        try {
                            query.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                }
            } catch (Exception unused) {
            }
            // Falls back to the Uri's last path segment when no cursor came back, it had no rows,
            // it lacked the _display_name column, or the query threw.
            if (!found) {
                lastPathSegment = uri.getLastPathSegment();
            }
            // The name goes through sanitizeName before use. The short toast is shown at once,
            // while UriTask with mode 21 is queued on the activity's executor.
            String sanitizeName = FileBrowserActivity.sanitizeName(lastPathSegment);
            Toast.makeText(fileBrowserActivity, 2131755369, 0).show();
            fileBrowserActivity.executor.execute(new UriTask(fileBrowserActivity, uri, sanitizeName, 21));
        }
    }

    @Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
    public final void onRefresh() {
        FileBrowserActivity fileBrowserActivity = this.activity;
        // browseMode 2 rebuilds the storage scan list and browseMode 3 reloads the MediaStore
        // list; any other mode re-lists currentDir.
        int i = fileBrowserActivity.browseMode;
        if (i == 2) {
            fileBrowserActivity.openSpecialSource(2, 2131755082, new StorageFileScanner());
        } else if (i == 3) {
            fileBrowserActivity.openSpecialSource(3, 2131755090, new MediaStoreFileLoader(fileBrowserActivity));
        } else {
            File file = fileBrowserActivity.currentDir;
            if (file != null) {
                fileBrowserActivity.browseDirectory(file);
            } else {
                // With no current directory there is nothing to reload, so only the refresh
                // indicator that the swipe turned on is switched off.
                fileBrowserActivity.binding.swipeRefresh.setRefreshing(false);
            }
        }
    }

    @Override // app.ui2.FileSelectionListener
    public final void onItemChosen(File file, boolean z) {
        String[] strArr = FileBrowserActivity.messagingMediaDirs;
        FileBrowserActivity fileBrowserActivity = this.activity;
        // A directory is opened in place. A file ends the activity with RESULT_OK and its absolute
        // path under the file_path extra.
        if (z) {
            fileBrowserActivity.browseDirectory(file);
            return;
        }
        fileBrowserActivity.getClass();
        Intent intent = new Intent();
        intent.putExtra("file_path", file.getAbsolutePath());
        fileBrowserActivity.setResult(-1, intent);
        fileBrowserActivity.finish();
    }

    @Override // androidx.appcompat.widget.Toolbar.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        String[] strArr = FileBrowserActivity.messagingMediaDirs;
        FileBrowserActivity fileBrowserActivity = this.activity;
        fileBrowserActivity.getClass();
        // Only the sort item is handled; every other item is reported as unhandled by returning
        // false.
        if (menuItem.getItemId() != R.id.action_sort) {
            return false;
        }
        String[] strArr2 = {fileBrowserActivity.getString(2131755365), fileBrowserActivity.getString(2131755363), fileBrowserActivity.getString(2131755364), fileBrowserActivity.getString(2131755362)};
        // Sort mode ids 1 to 4 line up with the four labels by position.
        int[] iArr = {1, 2, 3, 4};
        int i = 0;
        int i2 = 0;
        // Finds the label index of the current sortMode so it can be preselected. For example,
        // sortMode 3 gives index 2, and an unknown mode leaves index 0 checked.
        while (true) {
            if (i2 >= 4) {
                break;
            } else if (iArr[i2] == fileBrowserActivity.sortMode) {
                i = i2;
                break;
            } else {
                i2++;
            }
        }
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(fileBrowserActivity);
        alertDialogBuilder.setTitle(R.string.sort_title);
        // The listener is given the same id array that was used to find the preselected index.
        DialogChoiceListener dialogChoiceListener = new DialogChoiceListener(fileBrowserActivity, 1, iArr);
        alertDialogBuilder.setSingleChoiceItems(strArr2, i, dialogChoiceListener);
        // Cancel has no listener, so it only dismisses the dialog.
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        alertDialogBuilder.show();
        return true;
    }
}
