package info.evromex.atag;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import state.MainExecutorHolder;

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

    /** GETs a page of the web services stand-in. */
    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
