/*
 * Runnable that passes two counts from a scan back to TaggedFilesActivity, reached through the
 * OptionsHolder's delegate. Mode 0 only rewrites the progress text, while other modes leave the
 * loading state and then reload the list. It changes views, so it must run on the main thread.
 */
package app.ui2;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import info.evromex.atag.R;
import info.evromex.atag.TaggedFilesActivity;
import info.evromex.atag.util.EvromexSpinnerView;

import com.google.android.material.snackbar.Snackbar;

import t2.OptionsHolder;

public final class TaggedFilesCountUpdater implements Runnable {
    public final int mode;
    public final OptionsHolder task;
    /**
     * Both string resources take the two counts in the same order: shownCount first, then
     * totalCount.
     */
    public final int shownCount;
    public final int totalCount;

    public TaggedFilesCountUpdater(OptionsHolder scanTask, int i, int i2, int i3) {
        this.mode = i3;
        this.task = scanTask;
        this.shownCount = i;
        this.totalCount = i2;
    }

    @Override
    public final void run() {
        // Mode 0 updates the counter text; other modes end loading, show a snackbar and reload the list.
        switch (this.mode) {
            case 0:
                // The cast requires the OptionsHolder's delegate to be a TaggedFilesActivity.
                TaggedFilesActivity taggedFilesActivity = (TaggedFilesActivity) this.task.delegate;
                ((TextView) taggedFilesActivity.views.loadingText).setText(taggedFilesActivity.getString(R.string.tagged_files_count, Integer.valueOf(this.shownCount), Integer.valueOf(this.totalCount)));
                return;
            default:
                TaggedFilesActivity taggedFilesActivity2 = (TaggedFilesActivity) this.task.delegate;
                // The loading flag is cleared before loadFiles runs at the end of this branch.
                taggedFilesActivity2.loading = false;
                ((EvromexSpinnerView) taggedFilesActivity2.views.spinner).stopAnimation();
                ((LinearLayout) taggedFilesActivity2.views.loadingLayout).setVisibility(8);
                ((SwipeRefreshLayout) taggedFilesActivity2.views.refreshLayout).setRefreshing(false);
                // Duration -1 is Snackbar.LENGTH_SHORT.
                Snackbar.make((LinearLayout) taggedFilesActivity2.views.root, taggedFilesActivity2.getString(R.string.tagged_files_new_files_snackbar, Integer.valueOf(this.shownCount), Integer.valueOf(this.totalCount)), -1).show();
                taggedFilesActivity2.loadFiles();
                return;
        }
    }
}
