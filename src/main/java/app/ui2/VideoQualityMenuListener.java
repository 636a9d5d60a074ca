/*
 * Applies a choice from the quality popup built by CameraClickListener, where each item id is an
 * index into CameraActivity.VIDEO_QUALITIES.
 */
package app.ui2;

import android.content.Context;
import android.view.MenuItem;
import android.widget.PopupMenu;

import info.evromex.atag.CameraActivity;

public final class VideoQualityMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final CameraActivity activity;

    public VideoQualityMenuListener (CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        CameraActivity cameraActivity = this.activity;
        int which = item.getItemId();
        cameraActivity.currentQuality = CameraActivity.VIDEO_QUALITIES[which];
        cameraActivity.binding.qualityLabel.setText(CameraActivity.QUALITY_LABEL_IDS[which]);
        // The index is saved under video_quality_index in the atag_camera preferences; apply
        // writes it in the background.
        cameraActivity.getSharedPreferences("atag_camera", Context.MODE_PRIVATE)
                .edit().putInt("video_quality_index", which).apply();
        // During a recording the new quality is stored, but the use cases are not rebound.
        if (cameraActivity.activeRecording == null)
            cameraActivity.bindCameraUseCases();
        // Returning true marks the click as handled.
        return true;
    }
}
