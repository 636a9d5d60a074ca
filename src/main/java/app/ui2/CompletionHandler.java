/*
 * Playback-completion listener whose mode picks the screen: mode 0 resets the camera activity's
 * review player controls, and any other mode shows the main activity's play button again.
 */
package app.ui2;

import android.media.MediaPlayer;

import androidx.appcompat.app.AppCompatActivity;

import databinding.ActivityCameraBinding;
import info.evromex.atag.CameraActivity;
import info.evromex.atag.MainActivity;

public final class CompletionHandler implements MediaPlayer.OnCompletionListener {
    public final int mode;
    public final AppCompatActivity target;

    public CompletionHandler(AppCompatActivity mainActivity, int i) {
        this.mode = i;
        this.target = mainActivity;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        switch (this.mode) {
            case 0:
                CameraActivity cameraActivity = (CameraActivity) this.target;
                cameraActivity.setPlayPauseIcon(false);
                // The ticker is removed so it stops moving the seek bar now that playback has
                // ended.
                cameraActivity.mainHandler.removeCallbacks(cameraActivity.playbackTicker);
                ActivityCameraBinding binding = cameraActivity.binding;
                // The bar is set to its max and the position label copies the duration text, so
                // both read as fully played.
                binding.seekBar.setProgress(binding.seekBar.getMax());
                ActivityCameraBinding binding2 = cameraActivity.binding;
                binding2.positionText.setText(binding2.durationText.getText());
                return;
            default:
                ((MainActivity) this.target).binding.playButton.setVisibility(0);
                return;
        }
    }
}
