/*
 * Shows, on the UI thread, the outcome of a tag check or a tag removal for the activity's current
 * file. Mode 0 reports the verification status, and any other mode reports the removal status.
 * Both branches end in showError with an icon, message and color chosen by the status, and nothing
 * is shown once currentFile is null.
 */
package app.ui2;

import com.ixrovio.atag.ATag;

import info.evromex.atag.MainActivity;
import info.evromex.atag.data.model.ATagStatus;

/**
 * Updates the UI with a verification result (mode 0) or a tag removal result (other modes).
 */
public final class StatusUiTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final ATagStatus status;

    public StatusUiTask(MainActivity activity, ATagStatus status, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.status = status;
    }

    @Override
    public final void run() {
        final ATagStatus status = this.status;
        final MainActivity activity = this.activity;
        // A file closed with Back while its check ran gets no result on the idle screen.
        if (activity.currentFile == null) return;
        switch (this.mode) {
            case 0:
                // The size text is refreshed from the current file before the message is picked.
                activity.binding.sizeText.setText(MainActivity.formatFileSize(activity.currentFile.length()));

                switch (status) {
                    case NOT_VALID:
                        activity.showError(2131165394, 2131755338, 2131034888);
                        break;

                    case VERIFIED:
                        activity.showError(2131165396, 2131755326, 2131034890);
                        break;

                    case DOUBLE_VERIFIED:
                        activity.showError(2131165396, 2131755330, 2131034890);
                        break;

                    // Any status other than NOT_VALID, VERIFIED and DOUBLE_VERIFIED lands here.
                    default:
                        // The message depends on whether a public key is available
                        int message;
                        try {
                            if (((ATag) activity.atagHolder.delegate).getPublicKey() == null) {
                                message = 2131755341;
                            } else {
                                message = 2131755329;
                            }
                        } catch (Exception e) {
                            message = 2131755329;
                        }
                        activity.showError(2131165394, message, 2131034888);
                        break;
                }
                break;

            // Any non-zero mode reports a removal. Only SUCCESS refreshes the size text and shows
            // the success message; any other status shows the failure message.
            default:
                if (status == ATagStatus.SUCCESS) {
                    activity.binding.sizeText.setText(MainActivity.formatFileSize(activity.currentFile.length()));
                    activity.showError(2131165396, 2131755343, 2131034890);
                } else {
                    activity.showError(2131165394, 2131755340, 2131034888);
                }
                break;
        }
    }
}
