/*
 * Runnable for the file browser whose mode picks the action: mode 0 shows the empty state, and any
 * other mode shows the same short toast. It touches views, so it must run on the main thread.
 */
package app.ui2;

import android.widget.Toast;

import info.evromex.atag.FileBrowserActivity;

import java.util.ArrayList;

public final class FileBrowserTask implements Runnable {
    public final int mode;
    public final FileBrowserActivity activity;

    public FileBrowserTask(FileBrowserActivity fileBrowserActivity, int i) {
        this.mode = i;
        this.activity = fileBrowserActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        FileBrowserActivity fileBrowserActivity = this.activity;
        switch (this.mode) {
            case 0:
                // Hides the progress view, empties the adapter and shows the empty view. The
                // refresh indicator is also stopped, so a pull-to-refresh that found nothing does
                // not keep spinning.
                fileBrowserActivity.binding.progressView.setVisibility(8);
                fileBrowserActivity.fileAdapter.setFiles(new ArrayList());
                fileBrowserActivity.binding.emptyView.setVisibility(0);
                fileBrowserActivity.binding.swipeRefresh.setRefreshing(false);
                return;
            case 1:
                String[] strArr = FileBrowserActivity.messagingMediaDirs;
                fileBrowserActivity.getClass();
                Toast.makeText(fileBrowserActivity, 2131755331, 0).show();
                return;
            default:
                String[] strArr2 = FileBrowserActivity.messagingMediaDirs;
                fileBrowserActivity.getClass();
                Toast.makeText(fileBrowserActivity, 2131755331, 0).show();
                return;
        }
    }
}
