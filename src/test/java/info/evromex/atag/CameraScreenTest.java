/*
 * Drives CameraActivity, and MainActivity around it, through Robolectric. Screens are built with
 * setup, controls are clicked or tapped, and capture callbacks are fed events directly. The main
 * looper is idled so that posted work runs before each assertion. Helpers write real capture files
 * into the public ATag folders and pass results between screens, and the shared context is set
 * afresh for every test.
 */
package info.evromex.atag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.video.Quality;
import androidx.camera.video.RecordEvents;
import androidx.camera.video.VideoRecordEvent;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.camera.CameraQuirkUtils;
import app.media.FlashQuirkHelper;

import app.ui2.PhotoSavedCallback;
import app.ui2.RecordingEventListener;

/**
 * The camera screen without a bound camera: the CAMERA permission is not granted, so the screen
 * stays open waiting for the answer while its controls, the capture callbacks, review, retake and
 * save run as they do on a device. (With CAMERA granted, the host has no camera to bind: see
 * grantedCameraThatCannotBindEndsTheScreenWithTheSameMessage.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoderShadow.class)
public class CameraScreenTest {
    /**
     * The Robolectric application, set before each test and used for colours, preferences and the
     * package manager.
     */
    private Context context;

    @Before
    public void freshProcess() {
        // Runs before the context is read, so every test starts from the state TestSupport resets
        // rather than one left by an earlier test.
        TestSupport.resetAppState();
        context = RuntimeEnvironment.getApplication();
    }

    private static CameraActivity openCamera() {
        // setup takes the activity through create, start, resume and becoming visible, so its
        // views and listeners are ready for clicks.
        return Robolectric.buildActivity(CameraActivity.class).setup().get();
    }

    private ColorFilter tint(int colorRes) {
        // Builds the filter the screen is expected to have set; assertEquals then compares colour
        // and mode rather than object identity.
        return new PorterDuffColorFilter(context.getColor(colorRes), PorterDuff.Mode.SRC_ATOP);
    }

    private static int iconOf(ImageView view) {
        // Robolectric records the resource a drawable was created from, so icons are compared by
        // their drawable id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static File captureDir(String type) {
        // The same public folder the capture writes to; the assert fails the test if the folder
        // neither exists nor can be made.
        File dir = new File(Environment.getExternalStoragePublicDirectory(type), "ATag");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        return dir;
    }

    /** A JPEG as the capture leaves it, written by the JDK's encoder. */
    private static File realJpeg() throws Exception {
        // Every channel stays in range: x up to 63 gives red 252 and y up to 47 gives green 235,
        // so Color accepts every pixel.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, new Color(x * 4, y * 5, 128).getRGB());
            }
        }
        File file = new File(captureDir(Environment.DIRECTORY_PICTURES), "ATag_1.jpg");
        // ImageIO.write returns false when it has no writer for the format, and the assert turns
        // that into a failure instead of a test with no file.
        assertTrue(ImageIO.write(image, "jpg", file));
        return file;
    }

    /** A file that starts as an MP4 does (an ftyp box), standing for a recorded video. */
    private static File videoFile() throws Exception {
        File file = new File(captureDir(Environment.DIRECTORY_MOVIES), "ATag_2.mp4");
        // The first four bytes give the box size, 24, which is exactly the length of this array;
        // the ftyp type and the brand text follow.
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm',
                0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '2'});
        return file;
    }

    /** The main screen behind a granted licence, past onboarding. */
    private MainActivity openMainScreen() {
        TestSupport.grantLicence("2099-01-01T00:00:00Z");
        // commit, not apply, so the flag is written before MainActivity is built and reads it.
        context.getSharedPreferences("atag_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("onboarding_complete", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs whatever the screen posted while starting, so its state is settled before the test
        // clicks.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Clicks the camera card and opens the camera screen with the intent it launched. */
    private static CameraActivity openCameraFrom(MainActivity main, Intent[] launched) {
        main.findViewById(R.id.cameraItem).performClick();
        // The click starts the camera screen for a result; its intent is taken here and checked to
        // name CameraActivity.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        // Handed back to the caller because receiveResult later needs this same intent to route
        // the result.
        launched[0] = intent;
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    /** Save on the review screen, then hands the camera screen's result back to the main screen. */
    private static void saveAndReturn(MainActivity main, Intent launched, CameraActivity camera,
            File file) {
        camera.findViewById(R.id.btn_save).performClick();
        // Save must end the screen with RESULT_OK and the saved path in file_path, and it must
        // clear the camera's outputFile.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(file.getAbsolutePath(), result.getStringExtra("file_path"));
        assertNull(camera.outputFile);

        // Delivers the result to the main screen as the system would, then idles so the screen
        // loads the file before the checks.
        shadowOf(main).receiveResult(launched, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(file, main.currentFile);
        assertEquals(file.getName(), main.binding.nameText.getText().toString());
        assertEquals(View.VISIBLE, main.binding.detailsRow.getVisibility());
    }

    /** A finger's tap on the screen where the given view lies, as the window delivers it. */
    private static void tapAt(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the next frame's layout
        View target = activity.findViewById(id);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // The centre of the view in window coordinates, read after the idle above has let layout
        // place it.
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        // The events go to the decor view, so whichever view lies on top at that point receives
        // them; performClick would bypass that hit test.
        View window = activity.getWindow().getDecorView();
        // Down at time 0 and up at 10 ms at the same point make a tap, not a drag.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Back key as the device sends it (the app does not opt in to predictive back). */
    private static void pressBack(Activity activity) {
        // The activity acts on Back when a tracked press is released, so both the down and the up
        // event are sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void photoAndVideoModeButtonsSwapTheControls() {
        CameraActivity camera = openCamera();
        ImageView photo = camera.findViewById(R.id.mode_photo);
        ImageView video = camera.findViewById(R.id.mode_video);
        // Photo mode is the default: the photo icon has the primary tint, the video icon is white,
        // and the quality label is hidden.
        assertEquals(tint(R.color.atag_primary), photo.getColorFilter());
        assertEquals(tint(android.R.color.white), video.getColorFilter());
        assertEquals(View.GONE, visibility(camera, R.id.quality_label));

        video.performClick();
        // Video mode sets audioMode, dims flash and timer to 0.35 alpha, swaps the ratio label for
        // the quality label, and asks for RECORD_AUDIO.
        assertTrue(camera.audioMode);
        assertEquals(tint(android.R.color.white), photo.getColorFilter());
        assertEquals(tint(R.color.atag_primary), video.getColorFilter());
        assertEquals(View.VISIBLE, visibility(camera, R.id.quality_label));
        assertEquals(View.GONE, visibility(camera, R.id.ratio_label));
        assertEquals(0.35f, camera.findViewById(R.id.btn_flash).getAlpha(), 0f);
        assertEquals(0.35f, camera.findViewById(R.id.btn_timer).getAlpha(), 0f);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);

        photo.performClick();
        // Back in photo mode the flash returns to full opacity and the ratio label shows again.
        assertFalse(camera.audioMode);
        assertEquals(tint(R.color.atag_primary), photo.getColorFilter());
        assertEquals(View.GONE, visibility(camera, R.id.quality_label));
        assertEquals(View.VISIBLE, visibility(camera, R.id.ratio_label));
        assertEquals(1f, camera.findViewById(R.id.btn_flash).getAlpha(), 0f);
    }

    @Test
    public void flashTimerAndRatioCycleThroughTheirStates() {
        CameraActivity camera = openCamera();
        ImageView flash = camera.findViewById(R.id.btn_flash);
        ImageView timer = camera.findViewById(R.id.btn_timer);
        // Flash starts at captureMode 2, shown as off.
        assertEquals(2, camera.captureMode);

        // Each click steps captureMode down and wraps around: 2 to 1 (on, tinted), 1 to 0 (on icon
        // plus the auto label), 0 to 2 (off icon, white).
        flash.performClick();
        assertEquals(1, camera.captureMode);
        assertEquals(R.drawable.ic_flash_on_selector, iconOf(flash));
        assertEquals(tint(R.color.atag_primary), flash.getColorFilter());
        assertEquals(View.GONE, visibility(camera, R.id.flash_auto_label));
        flash.performClick();
        assertEquals(0, camera.captureMode);
        assertEquals(R.drawable.ic_flash_on_selector, iconOf(flash));
        assertEquals(View.VISIBLE, visibility(camera, R.id.flash_auto_label));
        flash.performClick();
        assertEquals(2, camera.captureMode);
        assertEquals(R.drawable.ic_flash_off_selector, iconOf(flash));
        assertEquals(tint(android.R.color.white), flash.getColorFilter());
        assertEquals(View.GONE, visibility(camera, R.id.flash_auto_label));

        // The timer cycles off, 3, 10 and back to off. Once it is off, zoomStep reads 0, the label
        // hides and the icon turns white.
        timer.performClick();
        assertEquals("3", text(camera, R.id.timer_label));
        assertEquals(View.VISIBLE, visibility(camera, R.id.timer_label));
        assertEquals(tint(R.color.atag_primary), timer.getColorFilter());
        timer.performClick();
        assertEquals("10", text(camera, R.id.timer_label));
        timer.performClick();
        assertEquals(0, camera.zoomStep);
        assertEquals(View.GONE, visibility(camera, R.id.timer_label));
        assertEquals(tint(android.R.color.white), timer.getColorFilter());

        // The ratio label toggles between 16:9 and 4:3, and lensFacing follows it: 0 after
        // switching to 4:3, 1 after switching back to 16:9.
        assertEquals("16:9", text(camera, R.id.ratio_label));
        camera.findViewById(R.id.ratio_label).performClick();
        assertEquals("4:3", text(camera, R.id.ratio_label));
        assertEquals(0, camera.lensFacing);
        camera.findViewById(R.id.ratio_label).performClick();
        assertEquals("16:9", text(camera, R.id.ratio_label));
        assertEquals(1, camera.lensFacing);
    }

    @Test
    public void selfTimerCountsDownWithTheShutterDisabled() {
        CameraActivity camera = openCamera();
        View shutter = camera.findViewById(R.id.btn_shutter);
        // One click selects the 3-second timer.
        camera.findViewById(R.id.btn_timer).performClick();

        // The shutter starts the count at 3 and stays disabled for the whole count.
        shutter.performClick();
        assertEquals("3", text(camera, R.id.countdown_text));
        assertEquals(View.VISIBLE, visibility(camera, R.id.countdown_text));
        assertFalse(shutter.isEnabled());

        // Each one-second idle runs the next posted tick: 3 becomes 2, then 1. After the third
        // tick the label hides and the shutter is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2", text(camera, R.id.countdown_text));
        assertFalse(shutter.isEnabled());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1", text(camera, R.id.countdown_text));
        assertFalse(shutter.isEnabled());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, visibility(camera, R.id.countdown_text));
        assertTrue(shutter.isEnabled());
    }

    @Test
    public void qualityMenuSavesTheChoiceWhichTheNextScreenRestores() {
        CameraActivity camera = openCamera();
        // With nothing stored, video quality starts at 1080p, which is Quality.FHD.
        assertEquals("1080p", text(camera, R.id.quality_label));
        assertSame(Quality.FHD, camera.currentQuality);

        camera.findViewById(R.id.mode_video).performClick();
        camera.findViewById(R.id.quality_label).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        Menu menu = popup.getMenu();
        // The popup lists four qualities, from highest to lowest.
        assertEquals(4, menu.size());
        String[] shown = {"4K", "1080p", "720p", "480p"};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i], menu.getItem(i).getTitle().toString());
        }

        // Picking menu item 3, 480p, stores index 0, so the stored index runs the opposite way
        // from the menu. The default of -9 makes an absent key fail the check.
        assertTrue(menu.performIdentifierAction(menu.getItem(3).getItemId(), 0));
        assertEquals("480p", text(camera, R.id.quality_label));
        assertSame(Quality.SD, camera.currentQuality);
        assertEquals(0, context.getSharedPreferences("atag_camera", Context.MODE_PRIVATE)
                .getInt("video_quality_index", -9));

        // A new screen reads the stored index back and shows the same quality.
        CameraActivity next = openCamera();
        assertEquals("480p", text(next, R.id.quality_label));
        assertSame(Quality.SD, next.currentQuality);

        // A stored index out of range is clamped to the nearest quality.
        context.getSharedPreferences("atag_camera", Context.MODE_PRIVATE).edit()
                .putInt("video_quality_index", 7).commit();
        // 7 is above the highest stored index, so it is clamped to the top, which is 4K and
        // Quality.UHD.
        CameraActivity clamped = openCamera();
        assertEquals("4K", text(clamped, R.id.quality_label));
        assertSame(Quality.UHD, clamped.currentQuality);
    }

    @Test
    public void switchTogglesTheCameraAndCloseEndsTheScreen() {
        CameraActivity camera = openCamera();
        View switchCamera = camera.findViewById(R.id.btn_switch_camera);
        // Each click swaps between the two default selectors, compared by identity, and the screen
        // stays open.
        switchCamera.performClick();
        assertSame(CameraSelector.DEFAULT_FRONT_CAMERA, camera.cameraSelector);
        switchCamera.performClick();
        assertSame(CameraSelector.DEFAULT_BACK_CAMERA, camera.cameraSelector);
        assertFalse(camera.isFinishing());

        camera.findViewById(R.id.btn_close).performClick();
        // Close ends the screen with RESULT_CANCELED, so the caller receives no file.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }

    @Test
    public void savedPhotoIsReviewedAndSavedBackToTheMainScreen() throws Exception {
        MainActivity main = openMainScreen();
        Intent[] launched = new Intent[1];
        CameraActivity camera = openCameraFrom(main, launched);
        File jpeg = realJpeg();

        // Calls the capture callback directly, as CameraX would after writing the JPEG, with null
        // for the output results. The decoded image is shown, and the video view and playback bar
        // stay hidden.
        new PhotoSavedCallback(camera, jpeg).onImageSaved(null);
        assertEquals(View.VISIBLE, visibility(camera, R.id.review_container));
        assertEquals(View.VISIBLE, visibility(camera, R.id.review_image));
        assertEquals(View.GONE, visibility(camera, R.id.review_video));
        assertEquals(View.GONE, visibility(camera, R.id.playback_bar));
        assertNotNull(((ImageView) camera.findViewById(R.id.review_image)).getDrawable());

        // Ends with the shared save-and-return checks on the same file.
        saveAndReturn(main, launched[0], camera, jpeg);
    }

    @Test
    public void finishedRecordingIsReviewedAndSavedBackToTheMainScreen() throws Exception {
        MainActivity main = openMainScreen();
        Intent[] launched = new Intent[1];
        CameraActivity camera = openCameraFrom(main, launched);
        camera.findViewById(R.id.mode_video).performClick();
        File video = videoFile();
        // One listener is built for this file and fed the start and finalize events in that order.
        RecordingEventListener events = new RecordingEventListener(camera, video);

        // The start event shows the recording bar at 0:00, hides the top, mode and quality bars,
        // and queues the ticker on mainHandler.
        events.accept(RecordEvents.start(video));
        assertEquals(View.VISIBLE, visibility(camera, R.id.recording_container));
        assertEquals("0:00", text(camera, R.id.recording_text));
        assertEquals(View.GONE, visibility(camera, R.id.top_bar));
        assertEquals(View.GONE, visibility(camera, R.id.mode_bar));
        assertEquals(View.GONE, visibility(camera, R.id.quality_label));
        // hasCallbacks shows that the ticker Runnable is queued on mainHandler.
        assertTrue(camera.mainHandler.hasCallbacks(camera.recordingTicker));

        // The finalize event removes the ticker, restores the bars and shows the video in
        // review_container with playback running.
        events.accept(RecordEvents.finalized(video));
        assertFalse(camera.mainHandler.hasCallbacks(camera.recordingTicker));
        assertEquals(View.GONE, visibility(camera, R.id.recording_container));
        assertEquals(View.VISIBLE, visibility(camera, R.id.top_bar));
        assertEquals(View.VISIBLE, visibility(camera, R.id.quality_label));
        assertEquals(View.VISIBLE, visibility(camera, R.id.review_container));
        assertEquals(View.VISIBLE, visibility(camera, R.id.review_video));
        assertEquals(View.VISIBLE, visibility(camera, R.id.playback_bar));
        assertEquals(View.GONE, visibility(camera, R.id.review_image));
        assertTrue(camera.isPlaying);
        // The review covers the controls beneath it: a tap on it reaches none of them.
        CameraSelector selector = camera.cameraSelector;
        // The tap passes through the window's hit test; the selector keeps its identity because
        // the switch button never receives the tap.
        tapAt(camera, R.id.btn_switch_camera);
        assertSame(selector, camera.cameraSelector);

        saveAndReturn(main, launched[0], camera, video);
    }

    @Test
    public void failedCapturesSayCaptureFailedAndDeleteTheirFile() throws Exception {
        CameraActivity camera = openCamera();
        View shutter = camera.findViewById(R.id.btn_shutter);
        // Disabled first so the assert below shows that onError enables it again.
        shutter.setEnabled(false);
        File jpeg = realJpeg();
        // An IO error while saving: the toast says Capture failed, the file is deleted, and
        // review_container stays hidden.
        new PhotoSavedCallback(camera, jpeg).onError(
                new ImageCaptureException(ImageCapture.ERROR_FILE_IO, "disk full", null));
        assertEquals("Capture failed", ShadowToast.getTextOfLatestToast());
        assertFalse(jpeg.exists());
        assertTrue(shutter.isEnabled());
        assertEquals(View.GONE, visibility(camera, R.id.review_container));

        // Cleared so the next check sees only the toast from this event.
        ShadowToast.reset();
        File video = videoFile();
        // A recording that ends with no valid data is handled the same way, and it also clears
        // outputFile and brings the top bar back.
        new RecordingEventListener(camera, video).accept(
                RecordEvents.failed(video, VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA));
        assertEquals("Capture failed", ShadowToast.getTextOfLatestToast());
        assertFalse(video.exists());
        assertNull(camera.outputFile);
        assertEquals(View.GONE, visibility(camera, R.id.review_container));
        assertEquals(View.VISIBLE, visibility(camera, R.id.top_bar));

        // Leaving the app mid-recording closes the camera; the clip written so far is reviewed.
        ShadowToast.reset();
        File cut = videoFile();
        new RecordingEventListener(camera, cut).accept(
                RecordEvents.failed(cut, VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE));
        // This error shows no toast; the file is kept and becomes outputFile in review_container.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(cut.exists());
        assertEquals(cut, camera.outputFile);
        assertEquals(View.VISIBLE, visibility(camera, R.id.review_container));
    }

    @Test
    public void retakeOrBackDeletesTheReviewedFileAndReturnsToThePreview() throws Exception {
        CameraActivity camera = openCamera();
        View shutter = camera.findViewById(R.id.btn_shutter);

        File first = realJpeg();
        // Disabled first so the assert below shows that retake enables it again.
        shutter.setEnabled(false);
        new PhotoSavedCallback(camera, first).onImageSaved(null);
        // Retake deletes the shown photo, clears outputFile and hides review_container.
        camera.findViewById(R.id.btn_retake).performClick();
        assertFalse(first.exists());
        assertNull(camera.outputFile);
        assertEquals(View.GONE, visibility(camera, R.id.review_container));
        assertTrue(shutter.isEnabled());

        File second = videoFile();
        new RecordingEventListener(camera, second).accept(RecordEvents.finalized(second));
        // For a finished video, Back acts like retake: the file is deleted, the playback bar hides
        // and the screen stays open.
        pressBack(camera);
        assertFalse(second.exists());
        assertEquals(View.GONE, visibility(camera, R.id.review_container));
        assertEquals(View.GONE, visibility(camera, R.id.playback_bar));
        assertFalse(camera.isFinishing());

        // Save with nothing under review returns nothing; Back on the preview leaves.
        camera.findViewById(R.id.btn_save).performClick();
        assertFalse(camera.isFinishing());
        pressBack(camera);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void deniedCameraEndsTheScreenWithItsMessage() {
        String[] camera = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // Denied for good: a dialog points to the settings, and dismissing it ends the screen.
        CameraActivity permanently = openCamera();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(permanently).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 is the camera request. Rationale is false by default here, so the denial
        // counts as permanent and a dialog offers the settings.
        permanently.onRequestPermissionsResult(1, camera, denied);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The camera screen needs camera access. Allow it in the app settings.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Open settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(permanently.isFinishing());
        // The looper is idled after the dismiss so any work the dismiss posts runs before the
        // finish is checked.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(permanently.isFinishing());

        // Denied once, or a cancelled request: a toast and the screen ends.
        shadowOf(context.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // With rationale set to true, a denial is one the user may still be asked about again, so
        // no settings dialog is offered.
        CameraActivity once = openCamera();
        // An empty result array, as a cancelled request delivers, takes the same toast-and-finish
        // path as a denial.
        once.onRequestPermissionsResult(1, camera, new int[0]);
        assertEquals("Camera unavailable: the camera permission is required",
                ShadowToast.getTextOfLatestToast());
        assertTrue(once.isFinishing());
    }

    @Test
    public void grantedCameraThatCannotBindEndsTheScreenWithTheSameMessage() {
        // The host has no camera: CameraX gives its provider, but neither bind finds a camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity camera = openCamera();
        // The screen ends only after the provider arrives and binding fails, so the test waits
        // until isFinishing holds instead of checking at once.
        TestSupport.waitUntil(camera::isFinishing);
        // A provider was obtained but no binding was kept, and the toast reuses the permission
        // message.
        assertNotNull(camera.cameraProvider);
        assertNull(camera.cameraBinding);
        assertEquals("Camera unavailable: the camera permission is required",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedMicrophoneKeepsVideoModeAndTheScreenOpen() {
        CameraActivity camera = openCamera();
        camera.findViewById(R.id.mode_video).performClick();
        Object request = shadowOf(camera).getLastRequestedPermission();
        // Request code 2 is the microphone request; its denial shows a dialog instead of ending
        // the screen.
        camera.onRequestPermissionsResult(2, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Videos are recorded without sound until microphone access is allowed in the app settings.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Dismissing the dialog leaves the screen open and video mode on.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(camera.isFinishing());
        assertTrue(camera.audioMode);

        // Video mode asks for the microphone once per screen.
        camera.findViewById(R.id.mode_photo).performClick();
        camera.findViewById(R.id.mode_video).performClick();
        // The same request object is still the latest one, so switching modes again made no new
        // permission request.
        assertSame(request, shadowOf(camera).getLastRequestedPermission());
    }

    @Test
    public void tintDrawableAppliesTheTintList() {
        ColorStateList[] applied = new ColorStateList[1];
        // Records the tint list it receives, so the test sees exactly what tintDrawable passed on.
        Drawable drawable = new ColorDrawable(context.getColor(android.R.color.white)) {
            @Override public void setTintList(ColorStateList tint) {
                applied[0] = tint;
                super.setTintList(tint);
            }
        };
        ColorStateList primary = ColorStateList.valueOf(context.getColor(R.color.atag_primary));
        CameraQuirkUtils.tintDrawable(drawable, primary, PorterDuff.Mode.SRC_IN);
        // assertSame: the list passed in must be the very one applied.
        assertSame(primary, applied[0]);
    }

    @Test
    public void flashAutoCheckSkipsRequestsThatLeaveTheExposureModeUnset() {
        // CaptureRequest.Builder has no public constructor, so it is built through reflection from
        // empty metadata.
        CaptureRequest.Builder builder = ReflectionHelpers.callConstructor(CaptureRequest.Builder.class,
                ClassParameter.from(CameraMetadataNative.class, new CameraMetadataNative()),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(int.class, -1),
                ClassParameter.from(String.class, "0"),
                ClassParameter.from(Set.class, null));
        // Built before CONTROL_AE_MODE is set, so this request lacks that key.
        CaptureRequest unset = builder.build();
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        CaptureRequest autoFlash = builder.build();
        FlashQuirkHelper quirk = new FlashQuirkHelper(true);
        // A list holding only the unset request gives false; adding one auto-flash request makes
        // the result true.
        assertFalse(quirk.hasFlashAutoRequest(new ArrayList<>(List.of(unset)), true));
        assertTrue(quirk.hasFlashAutoRequest(new ArrayList<>(List.of(unset, autoFlash)), true));
    }
}
