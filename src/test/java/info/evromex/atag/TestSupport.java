package info.evromex.atag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrovio.atag.ATag;

import info.evromex.atag.data.model.ATagStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import state.MainExecutorHolder;
import t2.OptionsHolder;

/** What the tests share: the app's static state, the licence a grant leaves, and waiting. */
final class TestSupport {
    private TestSupport() {
    }

    /** The demo state is process-wide; each test starts from none, as a fresh process does. */
    static void resetAppState() {
        MainExecutorHolder.demoState = null;
    }

    /**
     * Stores what a granted demo licence leaves in the licence preferences (the fallback file, as
     * Robolectric has no AndroidKeyStore). Only the test's own call sets it.
     */
    static void grantLicence(String expiresAt) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("demo_license_prefs", Context.MODE_PRIVATE).edit()
                .putString("license_key", "granted-in-test")
                .putString("expires_at", expiresAt)
                .commit();
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("condition not reached");
    }

    /** The row view at a list position, after laying the list out as a phone screen would. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The names shown by the rows of a file list (FileAdapter), in list order. */
    static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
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
            bytes[i] = (byte) (i * 31 + name.length());
        }
        Files.write(file.toPath(), bytes);
        assertTrue(file.setLastModified(modified));
        return file;
    }

    /**
     * Tags the file with this device's own key through the app's ATag service (the native
     * stand-in; the first call makes the device identity), keeping its modification time.
     */
    static File tagWithOwnKey(File file) {
        float[] t = {0f, 0.005f, 0.010f, 0.015f};
        float[] x = {0.12f, 0.10f, 0.15f, 0.11f};
        float[] y = {9.79f, 9.81f, 9.80f, 9.82f};
        float[] z = {0.31f, 0.29f, 0.33f, 0.30f};
        OptionsHolder service = new OptionsHolder(25);
        ATag atag = (ATag) service.delegate;
        atag.initialize(RuntimeEnvironment.getApplication());
        ATagStatus identity = ATagStatus.fromCode(atag.initializeService(4, t, x, y, z, 200f));
        assertTrue(identity == ATagStatus.SUCCESS || identity == ATagStatus.EXIST);
        long modified = file.lastModified();
        assertEquals(ATagStatus.SUCCESS, service.fileProcess(file.getAbsolutePath(), 4, t, x, y, z, 200f));
        assertTrue(file.setLastModified(modified));
        return file;
    }

    /** GETs a page of the web services stand-in. */
    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
