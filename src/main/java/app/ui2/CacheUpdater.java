/*
 * Runnable that stores one path's tag flag in the file browser's selection map and passes the same
 * flag to the adapter.
 */
package app.ui2;

import info.evromex.atag.FileBrowserActivity;

public final class CacheUpdater implements Runnable {
    public final FileBrowserActivity activity;
    public final boolean flag;
    public final String path;
    public final int requestId;

    public CacheUpdater(FileBrowserActivity fileBrowserActivity, int i, String str, boolean z) {
        this.activity = fileBrowserActivity;
        this.requestId = i;
        this.path = str;
        this.flag = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        FileBrowserActivity fileBrowserActivity = this.activity;
        // A result built for an earlier browse mode is dropped, so switching modes while this task
        // is queued leaves the new list untouched.
        if (fileBrowserActivity.browseMode == this.requestId) {
            fileBrowserActivity.selectionStates.put(this.path, Boolean.valueOf(this.flag));
            fileBrowserActivity.fileAdapter.setTagState(this.path, this.flag);
        }
    }
}
