/*
 * Runs on the main thread as the last step of a background decode for one file. It applies its
 * result to MainActivity only while that file is still the one shown. The kind picks between a
 * preview bitmap and a scan result.
 */
package preview;

import android.graphics.Bitmap;
import android.view.View;

import info.evromex.atag.MainActivity;

/**
 * UI step of a background decode for the file at path, dropped if another file is shown by
 * then. Kind 23 shows the preview bitmap; kind 24 ends the QR scan of an untagged image and, when
 * the image holds a share link, keeps it in pendingHash and shows the "open link" button.
 */
public final class PreviewTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String path;
    public final Object value;

    public PreviewTask(MainActivity activity, String path, Object value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.path = path;
        this.value = value;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        // Compared by absolute path, so a task for a file that was replaced or cleared in the
        // meantime changes nothing on screen.
        boolean current = activity.currentFile != null && path.equals(activity.currentFile.getAbsolutePath());
        switch (kind) {
            case 23: {
                Bitmap bitmap = (Bitmap) value;
                if (!current) {
                    // A bitmap for a file that is no longer shown is recycled, freeing its pixel
                    // memory.
                    if (bitmap != null) bitmap.recycle();
                } else if (bitmap != null) {
                    activity.binding.imagePreview.setImageBitmap(bitmap);
                } else {
                    // A null bitmap means the decode produced nothing, so the preview is hidden
                    // and the fallback icon is shown in its place.
                    activity.binding.imagePreview.setVisibility(View.GONE);
                    activity.binding.fallbackIcon.setVisibility(View.VISIBLE);
                }
                break;
            }
            default: {
                if (!current) return;
                // The status is reset whether or not a link was found; pendingHash and clearButton
                // change only when value is set.
                activity.updateStatusUi(false, Boolean.FALSE);
                if (value != null) {
                    activity.pendingHash = (String) value;
                    activity.binding.clearButton.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }
}
