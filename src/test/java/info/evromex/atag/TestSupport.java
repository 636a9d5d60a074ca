/*
 * Shared helpers for the Robolectric tests. They clear process-wide demo state, seed licence and
 * onboarding preferences, build sample files, pictures and video frames, and wait for background
 * work to finish. waitUntil is the core: it idles the main looper and polls a condition every 25
 * ms, and drain, startMainScreenReadyToTag and tagThroughPrimaryButton all rely on it.
 * startMainScreenReadyToTag configures storage, signing, sensor and network before it builds
 * MainActivity, then feeds motion through readMotion until the engine file appears. get and post
 * make plain HttpURLConnection calls whose answers tests compare with what the app shows.
 */
package info.evromex.atag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrovio.atag.ATag;

import info.evromex.atag.data.model.ATagStatus;

import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import state.MainExecutorHolder;
import t2.OptionsHolder;

/** What the tests share: the app's static state, the licence a grant leaves, and waiting. */
final class TestSupport {
    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private TestSupport() {
    }

    /** The demo state is process-wide; each test starts from none, as a fresh process does. */
    static void resetAppState() {
        // Cleared at the start of each test because a static field survives between tests run in
        // the same JVM.
        MainExecutorHolder.demoState = null;
    }

    /**
     * Stores what a granted demo licence leaves in the licence preferences (the fallback file, as
     * Robolectric has no AndroidKeyStore). Only the test's own call sets it.
     */
    static void grantLicence(String expiresAt) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the keys are stored before the caller builds an activity
        // that reads them; apply would write in the background.
        context.getSharedPreferences("demo_license_prefs", Context.MODE_PRIVATE).edit()
                .putString("license_key", "granted-in-test")
                .putString("expires_at", expiresAt)
                .commit();
    }

    /** Steps of a test that may throw. */
    interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps; returns what a background thread threw meanwhile and did not catch, or null. */
    static Throwable uncaughtDuring(Steps steps) throws Exception {
        // A one-element array lets the lambda store the error, since a captured local must be
        // effectively final; if several threads throw, the last one is kept.
        Throwable[] uncaught = new Throwable[1];
        // Saved so the finally block can put it back; otherwise later tests would keep reporting
        // into this array.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Only errors that reach the default handler are seen: a task given to an ExecutorService
        // through submit keeps its exception inside the Future and never arrives here.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught[0] = error);
        try {
            steps.run();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An error thrown after the handler is restored is not reported.
        return uncaught[0];
    }

    /** Waits until everything queued on the executor so far has run, then runs what it posted. */
    static void drain(ExecutorService executor) {
        // The empty task is a marker: on an executor that runs tasks one at a time in submission
        // order, its completion means every task queued before it has finished.
        Future<?> marker = executor.submit(() -> { });
        waitUntil(marker::isDone);
        // Idling after the marker runs whatever those tasks posted to the main thread before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    static void waitUntil(BooleanSupplier condition) {
        // 1200 rounds of 25 ms sleep give roughly 30 seconds before the test fails.
        for (int i = 0; i < 1200; i++) {
            // Idling comes before each check, so results posted to the main thread are delivered
            // and a condition that already holds returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to the failure.
                break;
            }
        }
        fail("condition not reached");
    }

    /** The row view at a list position, after laying the list out as a phone screen would. */
    static View row(RecyclerView list, int position) {
        // Without a measure and layout the RecyclerView binds no rows, so the position must be one
        // that fits on this 1080 x 1920 area or no view holder is found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The names shown by the rows of a file list (FileAdapter), in list order. */
    static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // The row is looked up by position for each index up to the adapter's count.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.item_name)).getText().toString());
        }
        return names;
    }

    /** Writes a file of size bytes in dir (made if missing) and sets its modification time. */
    static File file(File dir, String name, int size, long modified) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // The content is deterministic: for name "a.txt" (length 5) the bytes run 5, 36, 67,
            // 98, then 129, which wraps to -127, so files of equal size but different name lengths
            // differ.
            bytes[i] = (byte) (i * 31 + name.length());
        }
        Files.write(file.toPath(), bytes);
        // Asserting the result makes a file system that cannot set times fail the test instead of
        // leaving the current time.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    /**
     * Tags the file with this device's own key through the app's ATag service (the native
     * stand-in; the first call makes the device identity), keeping its modification time.
     */
    static File tagWithOwnKey(File file) {
        // Four samples per axis, 5 ms apart, with y near gravity; the 4 passed below is this array
        // length.
        float[] t = {0f, 0.005f, 0.010f, 0.015f};
        float[] x = {0.12f, 0.10f, 0.15f, 0.11f};
        float[] y = {9.79f, 9.81f, 9.80f, 9.82f};
        float[] z = {0.31f, 0.29f, 0.33f, 0.30f};
        // The ATag instance is reached through the holder's delegate so its identity call can run
        // before fileProcess.
        OptionsHolder service = new OptionsHolder(25);
        ATag atag = (ATag) service.delegate;
        atag.initialize(RuntimeEnvironment.getApplication());
        // EXIST is accepted as well as SUCCESS, so a second call in the same test finds the
        // identity already made.
        ATagStatus identity = ATagStatus.fromCode(atag.initializeService(4, t, x, y, z, 200f));
        assertTrue(identity == ATagStatus.SUCCESS || identity == ATagStatus.EXIST);
        // The time is read before tagging and written back after it, so tests that set a
        // modification time through file() still see that time.
        long modified = file.lastModified();
        assertEquals(ATagStatus.SUCCESS, service.fileProcess(file.getAbsolutePath(), 4, t, x, y, z, 200f));
        assertTrue(file.setLastModified(modified));
        return file;
    }

    // ── Tagging from the main screen (TaggingTest, VerifyTest) ───────────────

    /**
     * Starts the main screen of a device ready to tag: the licence and onboarding done, shared
     * storage in one folder (so FileProvider's external-path and the public folders agree), a
     * signing certificate (the integrity token hashes it), an accelerometer, a validated internet
     * connection, and the tag engine initialised by the first-run motion reading.
     */
    static MainActivity startMainScreenReadyToTag() {
        // Everything up to buildActivity must be in place first, because the activity reads
        // preferences, storage, signing, sensors and network from its first lifecycle calls.
        resetAppState();
        // An expiry far in the future keeps the licence valid for the whole test.
        grantLicence("2099-01-01T00:00:00Z");
        Context context = RuntimeEnvironment.getApplication();
        // Marking onboarding done lets setup open the main screen directly.
        context.getSharedPreferences("atag_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("onboarding_complete", true).commit();
        // Both the external and public folders point to this one temporary folder, so shared paths
        // and FileProvider paths resolve to the same files.
        Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // The internal mutable PackageInfo is the one the package manager hands back, so the
        // signature set below is what the app reads.
        PackageInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo))
                .setSignatures(new Signature[] {new Signature("30820122300d06092a864886f70d0101")});
        // Registering the sensor makes getDefaultSensor return an accelerometer; readMotion
        // depends on that.
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Both capabilities are added, so the active network counts as a validated internet
        // connection.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        // setup drives the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File engine = new File(context.getFilesDir(), "ATAG.db");
        // The first wait ends either when the engine file already exists or when the app has
        // registered a sensor listener and is waiting for motion.
        waitUntil(() -> engine.exists() || !shadowOf(sensors).getListeners().isEmpty());
        // If no listener is registered, readMotion sends nothing, so calling it in both cases is
        // harmless.
        readMotion();
        // The engine file appearing marks the end of first-run initialisation.
        waitUntil(engine::exists);
        return activity;
    }

    /** One second of accelerometer readings, 200 a second, to whoever listens (none: nothing). */
    static void readMotion() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // From 0 to 1000 ms in 5 ms steps this sends 201 readings, stopping early once the app
        // unregisters. At 500 ms it sends x 0.15 and y 9.775, so no two readings are alike, with
        // timestamps in nanoseconds.
        for (long ms = 0; ms <= 1000 && !shadowOf(sensors).getListeners().isEmpty(); ms += 5) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer)
                    .setValues(new float[] {0.1f + ms / 1e4f, 9.8f - ms / 2e4f, 0.3f})
                    .setTimestamp(ms * 1_000_000L)
                    .build());
        }
    }

    /**
     * Shows the file as a picked file, taps the primary button (sign), gives the motion reading
     * that tagging waits for and waits until the result is shown; returns the file shown then.
     */
    static File tagThroughPrimaryButton(MainActivity activity, File file) {
        activity.currentFile = file;
        activity.displayFile(file, true);
        activity.binding.primaryButton.performClick();
        // The motion must come after the click, since readMotion only sends while the tagging step
        // is listening.
        readMotion();
        // The button being enabled again is taken as the end of tagging and its display.
        waitUntil(activity.binding.primaryButton::isEnabled);
        // The field is read back because the result can be a different file, such as the tagged
        // copy in the ATag folder.
        return activity.currentFile;
    }

    /** The text the main screen's status line shows. */
    static String status(MainActivity activity) {
        return activity.binding.statusText.getText().toString();
    }

    /**
     * Writes a 640 x 480 picture (PNG or JPEG by its name) into dir: a gradient with a few discs
     * that differ by seed, so that its perceptual hashes tell it from other pictures.
     */
    static File picture(File dir, String name, int seed) throws Exception {
        dir.mkdirs();
        // RGB without alpha, so the JPEG writer accepts it as well as PNG.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Colours follow the seed: seed 4 starts at red 80 and ends at green 200 − 120 = 80, while
        // seed 9 gives red 180 and green 200 − 70 = 130.
        g.setPaint(new GradientPaint(0, 0, new java.awt.Color(20 * seed % 256, 90, 200),
                640, 480, new java.awt.Color(250, 200 - 30 * seed % 200, 40)));
        g.fillRect(0, 0, 640, 480);
        for (int i = 0; i < 6; i++) {
            // Radii cycle through 30, 45, 60 and 75; seed 1 with i = 0 gives 30 + 1 × 15 = 45.
            int r = 30 + (seed + i) % 4 * 15;
            g.setColor(i % 2 == 0 ? java.awt.Color.BLACK : java.awt.Color.WHITE);
            // The centre x lies in 20..619 and the centre y in 20..459, so discs may run past the
            // edge and be clipped. Seed 1 with i = 0 puts the centre at 117, 73, and with r 45 the
            // box starts at 72, 28.
            g.fillOval((seed * 97 + i * 131) % 600 + 20 - r, (seed * 53 + i * 71) % 440 + 20 - r, 2 * r, 2 * r);
        }
        g.dispose();
        File file = new File(dir, name);
        // Every name not ending in .png is written as JPEG, and a false return (no writer for the
        // format) fails the test.
        assertTrue(ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", file));
        return file;
    }

    /**
     * Gives the host's media stand-in a video at the file's path: its length in seconds and, one
     * a second (the app samples one frame a second), a fresh frame whose bright bar moves along.
     */
    static void videoFrames(File video, int seconds) {
        String path = video.getAbsolutePath();
        // Duration metadata is in milliseconds, so 3 seconds is stored as "3000".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                Integer.toString(seconds * 1000));
        for (int s = 0; s < seconds; s++) {
            int[] pixels = new int[320 * 240];
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 320; x++) {
                    // The bar is the 40-pixel band with index 2s+1: columns 40..79 at s = 0,
                    // 120..159 at s = 1 and 200..239 at s = 2. From s = 4 on, the index passes the
                    // 8 bands and no bar is drawn.
                    boolean bar = x / 40 == 2 * s + 1;
                    // Away from the bar, each pixel is opaque with red rising along x, green
                    // rising along y and blue fixed at 90.
                    pixels[y * 320 + x] = bar ? 0xFFFFFFFF : 0xFF000000 | (x * 255 / 320) << 16 | (y * 255 / 240) << 8 | 90;
                }
            }
            // Frame times are in microseconds, so frame s sits at s whole seconds. Frames and
            // metadata are keyed by absolute path, so every path the app reads needs its own.
            ShadowMediaMetadataRetriever.addFrame(path, s * 1_000_000L,
                    Bitmap.createBitmap(pixels, 320, 240, Bitmap.Config.ARGB_8888));
        }
    }

    /** GETs a page of the web services stand-in. */
    static String get(String url) throws Exception {
        // No status check here: for an error status, getInputStream throws an IOException, which
        // fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** POSTs a JSON object to the web services stand-in and returns its answer. */
    static JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        // Output must be enabled before getOutputStream can be used for the body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A status other than 200 fails the test before the body is parsed.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
