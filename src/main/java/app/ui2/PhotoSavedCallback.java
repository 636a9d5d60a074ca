/*
 * Handles the outcome of saving a photo to file. Success makes that file the reviewed output and
 * shows it in the image review, and failure undoes the attempt. Both paths touch views, so the
 * callback must be delivered on the main thread.
 */
package app.ui2;

import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import info.evromex.atag.CameraActivity;
import info.evromex.atag.R;

import java.io.File;

/**
 * Result of CapturePhotoTask's takePicture. Saved: the photo becomes the reviewed file and the
 * review screen shows it. Failed: a toast, the shutter is enabled again and the file is deleted.
 */
public final class PhotoSavedCallback implements ImageCapture.OnImageSavedCallback {
    public final CameraActivity activity;
    public final File file;

    public PhotoSavedCallback(CameraActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void onImageSaved(ImageCapture.OutputFileResults results) {
        activity.outputFile = file;
        // isPlaying is cleared here, whereas the video path in RecordingEventListener sets it.
        activity.isPlaying = false;
        activity.binding.reviewImage.setImageURI(Uri.fromFile(file));
        activity.binding.reviewImage.setVisibility(View.VISIBLE);
        // Hides any earlier video review and its playback bar, so only the image shows.
        activity.binding.reviewVideo.setVisibility(View.GONE);
        activity.binding.playbackBar.setVisibility(View.GONE);
        activity.binding.reviewContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onError(ImageCaptureException e) {
        Toast.makeText(activity, R.string.camera_capture_failed, Toast.LENGTH_SHORT).show();
        // Only this path re-enables the shutter; the success path leaves it as it is. The file is
        // then deleted and the delete result is ignored.
        activity.binding.shutterButton.setEnabled(true);
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }
}
