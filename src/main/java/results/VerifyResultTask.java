/*
 * Carries the outcome of a background signature check to the main screen, where it is applied only
 * if the checked file is still shown.
 */
package results;

import info.evromex.atag.MainActivity;

/** Shows whether the shown tagged file carries this device's own signature. */
public final class VerifyResultTask implements Runnable {
    public final MainActivity activity;
    public final String path;
    public final boolean mySignature;

    public VerifyResultTask(MainActivity activity, String path, boolean mySignature) {
        this.activity = activity;
        this.path = path;
        this.mySignature = mySignature;
    }

    @Override
    public final void run() {
        // A result for a file that is no longer shown is dropped.
        if (activity.currentFile == null || !path.equals(activity.currentFile.getAbsolutePath())) return;
        // The first argument is true here, whereas PreviewTask passes false after scanning an
        // untagged image.
        activity.updateStatusUi(true, mySignature);
    }
}
