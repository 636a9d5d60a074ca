/*
 * View binding for the camera screen: an immutable set of references to every view the screen
 * uses, from the top bar and mode controls to the review panes, the playback bar and the zoom bar.
 * It creates no views itself; whoever inflates the layout passes each child in, and getRoot
 * returns the root FrameLayout. GestureListener kind 1 reads previewView from it to build metering
 * points.
 */
package databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * Views of layout activity_camera, found by CameraActivity.onCreate. Field names are the
 * activity's: flipButton closes the screen and closeButton switches the camera.
 */
public final class ActivityCameraBinding implements ViewBinding {
    public final FrameLayout rootView;
    public final ImageButton flipButton;
    public final ImageButton closeButton;
    public final ImageButton playPauseButton;
    /**
     * retakeButton and saveButton are MaterialButtons while the other buttons are ImageButtons, so
     * the text and icon methods differ between them.
     */
    public final MaterialButton retakeButton;
    public final ImageButton shutterButton;
    public final MaterialButton saveButton;
    public final View spacerView;
    public final ImageButton flashButton;
    public final TextView ratioLabel;
    public final ImageButton timerButton;
    public final TextView countdownText;
    /** The flash "auto" badge. */
    public final TextView statusText;
    public final FrameLayout statusContainer;
    /** The white overlay that flashes when a photo is taken. */
    public final View flashOverlay;
    public final ImageButton photoModeButton;
    public final LinearLayout modeBar;
    public final ImageButton videoModeButton;
    /**
     * A CameraX PreviewView; its metering point factory maps screen taps to focus points for
     * GestureListener kind 1.
     */
    public final PreviewView previewView;
    public final ImageView reviewImage;
    public final FrameLayout reviewContainer;
    /**
     * A Material switch, so it carries its own checked state apart from the photo and video mode
     * buttons.
     */
    public final MaterialSwitch modeSwitch;
    public final LinearLayout settingsRow;
    /**
     * A platform VideoView; seekBar, positionText and durationText are separate views, so keeping
     * them in step with playback is up to the caller.
     */
    public final VideoView reviewVideo;
    public final TextView qualityLabel;
    /** The self-timer seconds next to the timer button. */
    public final TextView timerLabel;
    public final TextView recordingText;
    public final FrameLayout recordingContainer;
    public final LinearLayout topBar;
    public final LinearLayout playbackBar;
    public final SeekBar seekBar;
    public final TextView positionText;
    public final TextView durationText;
    /**
     * The zoom controls are typed TextView, so only TextView methods are available on them without
     * a cast.
     */
    public final TextView zoomOutButton;
    public final TextView zoomResetButton;
    public final LinearLayout zoomBar;
    public final TextView zoomInButton;

    /**
     * Arguments are stored in parameter order with no checks. Many share a type (ImageButton,
     * TextView, LinearLayout, FrameLayout), so two swapped arguments still compile and silently
     * wire the wrong views, and a null argument stays null in its field.
     */
    public ActivityCameraBinding(FrameLayout rootView, ImageButton flipButton, ImageButton closeButton,
            ImageButton playPauseButton, MaterialButton retakeButton, ImageButton shutterButton,
            MaterialButton saveButton, View spacerView, ImageButton flashButton, TextView ratioLabel,
            ImageButton timerButton, TextView countdownText, TextView statusText,
            FrameLayout statusContainer, View flashOverlay, ImageButton photoModeButton,
            LinearLayout modeBar, ImageButton videoModeButton, PreviewView previewView,
            ImageView reviewImage, FrameLayout reviewContainer, MaterialSwitch modeSwitch,
            LinearLayout settingsRow, VideoView reviewVideo, TextView qualityLabel, TextView timerLabel,
            TextView recordingText, FrameLayout recordingContainer, LinearLayout topBar,
            LinearLayout playbackBar, SeekBar seekBar, TextView positionText, TextView durationText,
            TextView zoomOutButton, TextView zoomResetButton, LinearLayout zoomBar,
            TextView zoomInButton) {
        this.rootView = rootView;
        this.flipButton = flipButton;
        this.closeButton = closeButton;
        this.playPauseButton = playPauseButton;
        this.retakeButton = retakeButton;
        this.shutterButton = shutterButton;
        this.saveButton = saveButton;
        this.spacerView = spacerView;
        this.flashButton = flashButton;
        this.ratioLabel = ratioLabel;
        this.timerButton = timerButton;
        this.countdownText = countdownText;
        this.statusText = statusText;
        this.statusContainer = statusContainer;
        this.flashOverlay = flashOverlay;
        this.photoModeButton = photoModeButton;
        this.modeBar = modeBar;
        this.videoModeButton = videoModeButton;
        this.previewView = previewView;
        this.reviewImage = reviewImage;
        this.reviewContainer = reviewContainer;
        this.modeSwitch = modeSwitch;
        this.settingsRow = settingsRow;
        this.reviewVideo = reviewVideo;
        this.qualityLabel = qualityLabel;
        this.timerLabel = timerLabel;
        this.recordingText = recordingText;
        this.recordingContainer = recordingContainer;
        this.topBar = topBar;
        this.playbackBar = playbackBar;
        this.seekBar = seekBar;
        this.positionText = positionText;
        this.durationText = durationText;
        this.zoomOutButton = zoomOutButton;
        this.zoomResetButton = zoomResetButton;
        this.zoomBar = zoomBar;
        this.zoomInButton = zoomInButton;
    }

    /**
     * Returns the narrower FrameLayout type, which still satisfies the View return of ViewBinding,
     * so callers get the root's layout type without a cast.
     */
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }
}
