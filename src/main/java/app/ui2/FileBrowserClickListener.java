/*
 * Click listener shared by the file browser's shortcut buttons, where the index given at
 * construction picks one action. Indexes 0 and 1 load the MediaStore and storage-scan lists.
 * Indexes 2 to 6 set rootDir to a public folder and browse it, and 7 clears rootDir and browses
 * the storage root. Index 8 goes up one level, and any other index launches filePickerLauncher.
 */
package app.ui2;

import android.os.Environment;
import android.view.View;

import info.evromex.atag.FileBrowserActivity;

import java.io.File;

public final class FileBrowserClickListener implements View.OnClickListener {
    public final int index;
    public final FileBrowserActivity activity;

    public FileBrowserClickListener(FileBrowserActivity fileBrowserActivity, int i) {
        this.index = i;
        this.activity = fileBrowserActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        FileBrowserActivity fileBrowserActivity = this.activity;
        switch (this.index) {
            case 0:
                String[] strArr = FileBrowserActivity.messagingMediaDirs;
                fileBrowserActivity.getClass();
                // Mode 3 with the MediaStore loader. The refresh handler uses the same mode,
                // string and supplier, so a pull-to-refresh reloads this same list.
                fileBrowserActivity.openSpecialSource(3, 2131755090, new MediaStoreFileLoader(fileBrowserActivity));
                return;
            case 1:
                String[] strArr2 = FileBrowserActivity.messagingMediaDirs;
                // Mode 2 with a new storage scanner, matching what the refresh handler does for
                // that mode.
                fileBrowserActivity.openSpecialSource(2, 2131755082, new StorageFileScanner());
                return;
            case 2:
                String[] strArr3 = FileBrowserActivity.messagingMediaDirs;
                fileBrowserActivity.getClass();
                // rootDir is assigned before browseDirectory runs, so that call already sees the
                // new root.
                fileBrowserActivity.rootDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ATag");
                fileBrowserActivity.browseDirectory(fileBrowserActivity.rootDir);
                return;
            case 3:
                String[] strArr4 = FileBrowserActivity.messagingMediaDirs;
                fileBrowserActivity.getClass();
                fileBrowserActivity.rootDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "ATag");
                fileBrowserActivity.browseDirectory(fileBrowserActivity.rootDir);
                return;
            case 4:
                String[] strArr5 = FileBrowserActivity.messagingMediaDirs;
                fileBrowserActivity.getClass();
                // Candidate screenshot folders, tried in order: under Pictures, under the storage
                // root, then under DCIM.
                File[] fileArr = {new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots"), new File(Environment.getExternalStorageDirectory(), "Screenshots"), new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots")};
                // If none of the three exists as a directory, the DCIM path is kept anyway as the
                // default.
                File file = fileArr[2];
                int i = 0;
                while (true) {
                    if (i >= 3) {
                        break;
                    }
                    File file2 = fileArr[i];
                    // Takes the first candidate that is an existing directory. For example, if
                    // only the storage-root folder exists, index 1 is chosen.
                    if (file2 == null || !file2.isDirectory()) {
                        i++;
                    } else {
                        file = file2;
                        break;
                    }
                }
                fileBrowserActivity.rootDir = file;
                fileBrowserActivity.browseDirectory(fileBrowserActivity.rootDir);
                return;
            case 5:
                String[] strArr6 = FileBrowserActivity.messagingMediaDirs;
                fileBrowserActivity.getClass();
                fileBrowserActivity.rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                fileBrowserActivity.browseDirectory(fileBrowserActivity.rootDir);
                return;
            case 6:
                String[] strArr7 = FileBrowserActivity.messagingMediaDirs;
                fileBrowserActivity.getClass();
                fileBrowserActivity.rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                fileBrowserActivity.browseDirectory(fileBrowserActivity.rootDir);
                return;
            case 7:
                // Browsing the whole storage root runs with no root set.
                fileBrowserActivity.rootDir = null;
                fileBrowserActivity.browseDirectory(Environment.getExternalStorageDirectory());
                return;
            case 8:
                String[] strArr8 = FileBrowserActivity.messagingMediaDirs;
                // Here break ends the switch the same way return does in the other cases.
                fileBrowserActivity.navigateUp();
                break;
            default:
                // Any other index opens the picker with a single filter that accepts every type.
                fileBrowserActivity.filePickerLauncher.launch(new String[]{"*/*"});
                return;
        }
    }
}
