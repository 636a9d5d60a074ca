package app.ui2;

import info.evromex.atag.MainActivity;

import java.io.File;

/**
 * Shows the signing result for a file once its verification outcome is known.
 */
public final class FileUpdateTask implements Runnable {
    public final MainActivity activity;
    public final File file;
    public final boolean verified;
    public final boolean doubleVerified;

    public FileUpdateTask(MainActivity activity, File file, boolean verified, boolean doubleVerified) {
        this.activity = activity;
        this.file = file;
        this.verified = verified;
        this.doubleVerified = doubleVerified;
    }

    /**
     * Ignore results for a file the user has already moved past - only the current
     * file's signature/verification state may update the UI
     */
    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        // Files are compared by absolute path. A null current file drops the result.
        if (activity.currentFile == null || !this.file.getAbsolutePath().equals(activity.currentFile.getAbsolutePath())) {
            return;
        }
        final boolean verified = this.verified;
        final boolean doubleVerified = this.doubleVerified;
        // Only a positive check is posted here, so the tag counts as confirmed. The double-verified
        // message takes precedence.
        activity.updateStatusUi(true, Boolean.TRUE);
        if (doubleVerified) {
            activity.showError(2131165396, 2131755332, 2131034891);
        } else if (verified) {
            activity.showError(2131165396, 2131755330, 2131034890);
        } else {
            activity.showError(2131165396, 2131755348, 2131034890);
        }
    }
}
