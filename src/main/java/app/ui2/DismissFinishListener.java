/*
 * Finishes the given CameraActivity as soon as the dialog it is attached to is dismissed, however
 * the dismissal happens.
 */
package app.ui2;

import android.content.DialogInterface;

import info.evromex.atag.CameraActivity;

public final class DismissFinishListener implements DialogInterface.OnDismissListener {

    public final CameraActivity activity;

    public DismissFinishListener (CameraActivity cameraActivity) {
        this.activity = cameraActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
