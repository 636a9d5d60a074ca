package app.ui2;

import android.media.MediaPlayer;

import app.binding.CameraBinding;
import g.g_2;
import info.evromex.atag.CameraActivity;
import info.evromex.atag.MainActivity;

/**
 * One completion listener serves two screens. Mode 0 expects target to be a CameraActivity and any
 * other mode a MainActivity; a mismatch fails the cast.
 */
public final class CompletionHandler implements MediaPlayer.OnCompletionListener {
    public final int mode;
    public final g_2 target;

    public CompletionHandler(g_2 mainActivity, int i) {
        this.mode = i;
        this.target = mainActivity;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        switch (this.mode) {
            case 0:
                CameraActivity cameraActivity = (CameraActivity) this.target;
                cameraActivity.setPlayPauseIcon(false);
                // The ticker is stopped first so a late tick cannot overwrite the final values set
                // below.
                cameraActivity.mainHandler.removeCallbacks(cameraActivity.playbackTicker);
                CameraBinding binding = cameraActivity.binding;
                // The bar is forced to full and the position label to the duration, since the last
                // tick may have fired before the end.
                binding.progressBar.setProgress(binding.progressBar.getMax());
                CameraBinding binding2 = cameraActivity.binding;
                binding2.positionText.setText(binding2.durationText.getText());
                return;
            default:
                ((MainActivity) this.target).binding.replayView.setVisibility(0);
                return;
        }
    }
}
