/*
 * Posts a scan-progress line into the Files tab: run casts the holder's delegate to FilesFragment
 * and formats the scanned and tagged counts into its progress text. kind is stored but does not
 * change what run does.
 */
package K;

import app.ui2.FilesFragment;
import info.evromex.atag.R;
import t2.OptionsHolder;

/** Kind 1: progress of the Files-tab device scan (files checked, new tagged files). */
public final class UiRunnable implements Runnable {
    public final int kind;
    public final OptionsHolder options;
    public final int scanned;
    public final int tagged;

    public UiRunnable(OptionsHolder options, int scanned, int tagged, int kind) {
        this.kind = kind;
        this.options = options;
        this.scanned = scanned;
        this.tagged = tagged;
    }

    @Override
    public final void run() {
        FilesFragment fragment = (FilesFragment) options.delegate;
        // With a null binding the update is skipped entirely, so a post that arrives after the
        // fragment has no binding does nothing.
        if (fragment.binding != null) {
            fragment.binding.progressView.setText(fragment.getString(R.string.scanning_files, scanned, tagged));
        }
    }
}
