/*
 * A Runnable whose job is chosen by action: 0 saves a photo from the bound ImageCapture into
 * Pictures/ATag, and any other value hides the flash overlay. The capture branch plays a 220 ms
 * fade on flashOverlay and gives a second CapturePhotoTask to the fade as its end action, which
 * hides the overlay. Meanwhile takePicture writes the file and reports to a PhotoSavedCallback on
 * the main executor.
 */
package app.ui2;

import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import info.evromex.atag.CameraActivity;
import info.evromex.atag.R;

import java.io.File;

import androidx.camera.core.ImageCapture;
import androidx.core.content.ContextCompat;

public final class CapturePhotoTask implements Runnable {

    public final int action;
    public final CameraActivity activity;

    public CapturePhotoTask (CameraActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // Without a bound ImageCapture, nothing happens: no file, no overlay and no change
                // to the shutter.
                if (activity.captureUseCase == null)
                    break;
                File photoDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "ATag");
                if (!photoDir.exists() && !photoDir.mkdirs()) {
                    Toast.makeText(activity, R.string.error_create_dir, Toast.LENGTH_SHORT).show();
                    break;
                }
                File file = new File(photoDir, "ATag_" + System.currentTimeMillis() + ".jpg");
                ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).build();
                // The shutter is disabled before takePicture so a second capture can't start while
                // this one is pending. This branch does not re-enable it.
                activity.binding.shutterButton.setEnabled(false);

                // Alpha is reset to 1 first so every capture starts the fade from fully opaque,
                // even after an earlier fade left it at 0.
                activity.binding.flashOverlay.setAlpha(1f);
                activity.binding.flashOverlay.setVisibility(View.VISIBLE);
                activity.binding.flashOverlay.animate().alpha(0f)
                        .setDuration(220L)
                        .withEndAction(new CapturePhotoTask(activity, 1)).start();

                activity.captureUseCase.takePicture(outputFileOptions, ContextCompat.getMainExecutor(activity),
                        new PhotoSavedCallback(activity, file));
                break;
            default:
                activity.binding.flashOverlay.setVisibility(View.GONE);
        }
    }
}
