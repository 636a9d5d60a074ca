/*
 * Exercises MainActivity once the licence gate is passed. It covers the first run, which reads the
 * accelerometer and creates ATAG.db before sending the user to onboarding, plus the
 * bottom-navigation tabs, files shared in by intent, and FullScreenImageActivity. Every test
 * resets the app and grants a far-future licence, so the gate never appears. Tests not about the
 * first run set onboarding_complete in atag_prefs so no onboarding screen is started. Shared files
 * are real PNG or JPEG images written to the public Pictures folder by image() and wrapped in
 * ACTION_SEND intents by share(). Background work is awaited with TestSupport.waitUntil or
 * TestSupport.drain, or by idling the main looper, before anything is asserted.
 */
package info.evromex.atag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.ui2.FilesFragment;
import app.ui2.MainFragment;
import app.ui2.ToolsFragment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The main screen behind the licence: first run, tabs, a shared file, the full-screen image. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The application context. The helpers use it to reach the files folder and the preferences.
     */
    private Context context;
    /**
     * Robolectric's shadow of the system SensorManager. Only sensors added with addSensor exist,
     * which is how the no-sensor test runs. Its listener list shows whether the app is currently
     * listening.
     */
    private ShadowSensorManager sensors;

    /**
     * Every test starts on a reset app holding an unexpired licence, so MainActivity goes straight
     * to its own content.
     */
    @Before
    public void behindTheGate() {
        TestSupport.resetAppState();
        TestSupport.grantLicence("2099-01-01T00:00:00Z");
        context = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * commit() writes synchronously, unlike apply(), so the flag is stored before the activity
     * that a test builds next reads it.
     */
    private void onboardingDone() {
        context.getSharedPreferences("atag_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("onboarding_complete", true).commit();
    }

    /** A width x height image written to a shared folder, padded with zeros to {@code size} bytes. */
    private static File image(String name, int width, int height, int size) throws Exception {
        // mkdirs gives the write below a folder to land in. It just returns false if the folder
        // already exists.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, name);
        // Only a .png name gives PNG; every other name is written as JPEG.
        String format = name.endsWith(".png") ? "png" : "jpg";
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, file);
        // A size of 0 keeps the encoded file untouched. Otherwise setLength pads the file with
        // zero bytes to exactly size bytes, for example 2048 bytes, which shows as "2.0 KB". The
        // assert guards against an encoding already larger than size, since setLength would then
        // truncate the image.
        if (size > 0) {
            assertTrue(file.length() <= size);
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.setLength(size);
            }
        }
        return file;
    }

    private static Intent share(File file) {
        return share(Uri.fromFile(file));
    }

    /**
     * The type is always image/jpeg, even when the stream is a PNG file. The file itself travels
     * as EXTRA_STREAM.
     */
    private static Intent share(Uri uri) {
        return new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
    }

    /**
     * No onboarding flag is set and no database exists, so this is a genuine first run. ATAG.db
     * must appear only after the sensor reading has finished.
     */
    @Test
    public void firstRunReadsTheSensorInitialisesTheEngineThenOnboardingOpensOnce() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        File db = new File(context.getFilesDir(), "ATAG.db");
        assertFalse(db.exists());

        // During the reading the loading overlay covers the content and nothing has been started.
        // The wait lasts until a sensor listener is registered.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> activity.binding.loadingOverlay.getVisibility() == View.VISIBLE
                && !sensors.getListeners().isEmpty());
        assertEquals(View.GONE, activity.binding.contentLayout.getVisibility());
        assertEquals(context.getString(R.string.loading_initializing),
                activity.binding.loadingText.getText().toString());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // About one second of readings at 200 per second; the one that reaches 1 s ends it.
        for (long ms = 0; ms <= 1000; ms += 5) {
            // Timestamps are in nanoseconds, from 0 to 1,000,000,000 in steps of 5,000,000, giving
            // 201 readings in all. x rises from 0.1 to 0.2, so no two readings are alike.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer)
                    .setValues(new float[] {0.1f + ms / 1e4f, 9.8f, 0.3f})
                    .setTimestamp(ms * 1_000_000L)
                    .build());
        }
        // The listener must already be removed when the loop ends, so the reading stops on the
        // event that reaches one second.
        assertTrue(sensors.getListeners().isEmpty());

        // Engine setup and the start of onboarding happen after the reading, so the test waits for
        // the started intent.
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(db.exists());
        assertEquals(View.GONE, activity.binding.loadingOverlay.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.contentLayout.getVisibility());
        // peek leaves the intent queued, whereas get removes it. That is why get is used only
        // here, once the intent is needed.
        Intent onboarding = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());

        // Skipping ends onboarding; once it is gone the next main screen does not open it again.
        ActivityController<OnboardingActivity> pages =
                Robolectric.buildActivity(OnboardingActivity.class, onboarding).setup();
        pages.get().findViewById(R.id.btn_skip).performClick();
        assertTrue(pages.get().isFinishing());
        // The flag is checked after the full teardown, so whichever lifecycle step writes it has
        // run by then.
        pages.pause().stop().destroy();
        assertTrue(context.getSharedPreferences("atag_prefs", Context.MODE_PRIVATE)
                .getBoolean("onboarding_complete", false));

        // On the second launch the database exists and the flag is set. Draining the background
        // executor lets any queued work finish before the test asserts that nothing was started
        // and no new reading began.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.drain(again.backgroundExecutor);
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(View.GONE, again.binding.loadingOverlay.getVisibility());
        assertTrue(sensors.getListeners().isEmpty());
    }

    /**
     * No accelerometer is added. The first run skips the reading and opens onboarding, and ATAG.db
     * is never created.
     */
    @Test
    public void withoutSensorFirstRunGoesToOnboardingAndTaggingShowsTheNoSensorError() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(OnboardingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, activity.binding.loadingOverlay.getVisibility());
        assertFalse(new File(context.getFilesDir(), "ATAG.db").exists());

        // A file shared in while the screen is open, then "Tag this file".
        controller.newIntent(share(image("photo.jpg", 64, 48, 2048)));
        assertEquals("photo.jpg", activity.binding.nameText.getText().toString());
        // Tagging without a sensor shows the progress row with the no-sensor error and its icon.
        // The primary button is enabled again so the user can retry.
        activity.binding.primaryButton.performClick();
        assertEquals(View.VISIBLE, activity.binding.progressRow.getVisibility());
        assertEquals(context.getString(R.string.error_no_sensor), activity.binding.statusText.getText().toString());
        assertEquals(View.VISIBLE, activity.binding.statusIcon.getVisibility());
        assertTrue(activity.binding.primaryButton.isEnabled());
    }

    @Test
    public void aFirstRunReadingThatEndsAfterItsScreenIsGoneIsDropped() {
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the reading has really started before tearing the screen down.
        TestSupport.waitUntil(() -> !sensors.getListeners().isEmpty());
        // Turned during the reading: this screen goes, and its reading still ends a moment later.
        controller.pause().stop().destroy();
        TestSupport.readMotion();
        // Idling the main looper runs anything posted back to the destroyed screen. The
        // still-absent database shows that the late result was dropped.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(context.getFilesDir(), "ATAG.db").exists());
    }

    @Test
    public void eachTabShowsItsFragment() throws Exception {
        onboardingDone();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Idling lets the pending fragment transactions commit before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
        assertTrue(shown instanceof MainFragment);
        assertEquals("tab_sign", shown.getTag());

        // Each row pairs a bottom-nav item id with the fragment class it must show. The last row
        // returns to the first tab, so reopening a tab that was used before is covered too.
        Object[][] tabs = {
                {R.id.nav_verify, ToolsFragment.class},
                {R.id.nav_files, FilesFragment.class},
                {R.id.nav_protect, MainFragment.class},
        };
        for (Object[] tab : tabs) {
            activity.binding.bottomNav.findViewById((int) tab[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            shown = activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
            assertEquals(tab[1], shown.getClass());
            assertTrue(shown.isResumed());
            // The fragment's view must be a direct child of mainLayout, not merely attached
            // somewhere else on screen.
            assertTrue(activity.findViewById(R.id.mainLayout) == shown.getView().getParent());
            assertEquals((int) tab[0], activity.binding.bottomNav.getSelectedItemId());
        }

        // A file on show covers the tabs: choosing a tab closes it first.
        controller.newIntent(share(image("photo.jpg", 64, 48, 2048)));
        // A shared file hides fragmentContainer.
        assertEquals(View.GONE, activity.binding.fragmentContainer.getVisibility());
        activity.binding.bottomNav.findViewById(R.id.nav_files).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A tab click clears currentFile before the tab is shown.
        assertNull(activity.currentFile);
        assertEquals(View.VISIBLE, activity.binding.fragmentContainer.getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof FilesFragment);
    }

    @Test
    public void sharedImageIsShownWithNameAndSizeAndCloseOrBackReturnsToIdle() throws Exception {
        onboardingDone();
        File photo = image("photo.jpg", 64, 48, 2048);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, share(photo)).setup();
        MainActivity activity = controller.get();

        assertEquals(photo, activity.currentFile);
        assertEquals("photo.jpg", activity.binding.nameText.getText().toString());
        // 2048 bytes divided by 1024 gives 2.0, shown to one decimal place.
        assertEquals("2.0 KB", activity.binding.sizeText.getText().toString());
        assertEquals(View.VISIBLE, activity.binding.detailsRow.getVisibility());
        assertEquals(View.GONE, activity.binding.fragmentContainer.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.imagePreview.getVisibility());
        assertEquals(context.getString(R.string.button_generic), activity.binding.primaryButton.getText().toString());

        // Closing the file returns to idle: the container shows again, and the details row and the
        // primary button are hidden.
        activity.findViewById(R.id.btn_close_file).performClick();
        assertNull(activity.currentFile);
        assertEquals(View.VISIBLE, activity.binding.fragmentContainer.getVisibility());
        assertEquals(View.GONE, activity.binding.detailsRow.getVisibility());
        assertEquals(View.GONE, activity.binding.primaryButton.getVisibility());

        // Back with a file on show returns to idle too; with none it leaves the screen.
        controller.newIntent(share(photo));
        assertEquals(photo, activity.currentFile);
        // The first back press is spent closing the file, so only the second one finishes the
        // activity.
        activity.onBackPressed();
        assertNull(activity.currentFile);
        assertEquals(View.GONE, activity.binding.detailsRow.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharesThatAreNotAReadableOutsideFileAreIgnored() throws Exception {
        onboardingDone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File photo = image("photo.jpg", 64, 48, 2048);

        // The intents are, in order: ACTION_VIEW, which is not a share; a send with no stream; and
        // a file that does not exist.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(photo)));
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"));
        activity.onNewIntent(share(new File(photo.getParentFile(), "missing.jpg")));
        // The app's own data is not taken in through a share, not even by a path that climbs out
        // and back in.
        File own = new File(context.getFilesDir(), "ATAG.db");
        own.getParentFile().mkdirs();
        own.createNewFile();
        // The app's own database, offered by its direct path.
        activity.onNewIntent(share(own));
        File pictures = photo.getParentFile();
        // relativize yields a run of ".." steps followed by the files-folder path. The Uri
        // therefore starts inside Pictures yet resolves to ATAG.db.
        activity.onNewIntent(share(new File(pictures, pictures.toPath().relativize(own.toPath()).toString())));

        // After all five intents the screen must still be idle, with no file taken.
        assertNull(activity.currentFile);
        assertEquals(View.VISIBLE, activity.binding.fragmentContainer.getVisibility());
        assertEquals(View.GONE, activity.binding.detailsRow.getVisibility());
    }

    @Test
    public void contentShareIsCopiedIntoTheAppUnderItsBaseNameOnly() throws Exception {
        onboardingDone();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Another app's document whose name tries to climb out of the app's files folder.
        Uri uri = Uri.parse("content://com.example.gallery/media/..%2Fshared_prefs%2Fphoto.jpg");
        // The Uri's last segment decodes to ../shared_prefs/photo.jpg, and its content is 2048
        // bytes. Only the base name photo.jpg may be used for the copy.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[2048]));

        controller.newIntent(share(uri));
        // The copy lands directly in the files folder at full length. Nothing may appear under
        // shared_prefs.
        File copy = new File(context.getFilesDir(), "photo.jpg");
        assertEquals(copy, activity.currentFile);
        assertEquals(2048, copy.length());
        assertEquals("photo.jpg", activity.binding.nameText.getText().toString());
        assertEquals("2.0 KB", activity.binding.sizeText.getText().toString());
        assertFalse(new File(context.getApplicationInfo().dataDir, "shared_prefs/photo.jpg").exists());
    }

    /** Another app's provider that refuses every query, as it does to an app without permission. */
    public static class RefusingProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query throws, so the app cannot learn a display name or size from this provider.
         * The other methods do nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            throw new SecurityException("Permission denial");
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aContentShareWhoseQueryIsRefusedAndWhoseReadBreaksOffLeavesNoCopy() throws Exception {
        onboardingDone();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Registered under the authority that the shared Uri uses.
        Robolectric.setupContentProvider(RefusingProvider.class, "com.example.locked");
        Uri uri = Uri.parse("content://com.example.locked/media/cut.jpg");
        // A stream that fails on its very first read.
        InputStream lost = new InputStream() {
            @Override public int read() throws IOException { throw new IOException("connection lost"); }
        };
        // 1024 readable bytes come before the failure, so a copy starts and then breaks off
        // partway. No file may be opened, and no partial cut.jpg may remain.
        shadowOf(context.getContentResolver()).registerInputStream(uri,
                new SequenceInputStream(new ByteArrayInputStream(new byte[1024]), lost));

        controller.newIntent(share(uri));
        assertNull(controller.get().currentFile);
        assertFalse(new File(context.getFilesDir(), "cut.jpg").exists());
    }

    @Test
    public void fullScreenImageOpensTheGivenPathScaledAndCloses() throws Exception {
        onboardingDone();
        // A size of 0 keeps real PNG data so the image can be decoded. 2000 by 1000 pixels is a
        // 2:1 shape.
        File photo = image("wide.png", 2000, 1000, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share(photo)).setup().get();
        // A tap on the preview starts FullScreenImageActivity, passing the file's absolute path as
        // "image_path".
        main.binding.imagePreview.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), opened.getStringExtra("image_path"));

        FullScreenImageActivity activity =
                Robolectric.buildActivity(FullScreenImageActivity.class, opened).setup().get();
        assertFalse(activity.isFinishing());
        ImageView view = activity.findViewById(R.id.full_screen_image);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The shown bitmap must be scaled so its longer side equals the display's longer side,
        // keeping the 2:1 ratio. For example, a display whose longer side is 800 gives a bitmap of
        // 800 by 400.
        int longest = Math.max(context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
        assertEquals(longest, shown.getWidth());
        assertEquals(longest / 2, shown.getHeight());

        // The close button finishes the activity.
        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());

        // Without a path there is nothing to show, and it closes at once.
        assertTrue(Robolectric.buildActivity(FullScreenImageActivity.class).setup().get().isFinishing());
    }
}
