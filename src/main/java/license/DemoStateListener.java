/*
 * Keeps the demo licence state. request POSTs JSON to the licence server and turns the reply into
 * an HttpResponse. saveLicense writes what the server granted into the preferences, and
 * isDemoValid reads it back to decide whether the demo may still run. All three read the public
 * fields, so preferences and baseUrl must be set before the first call. request blocks on the
 * network, so on Android it must not run on the main thread.
 */
package license;

import android.content.SharedPreferences;
import android.os.Handler;

import app.camera.AppUtils;
import app.capture.DeferredTask;
import app.ui.ActivityResultHandler;
import app.ui.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The process-wide demo licence state: the licence preferences, the executor for the licence
 * server's requests, the main-thread handler and the expiry watch of the open MainActivity.
 */
public final class DemoStateListener {

    public SharedPreferences preferences;
    public ExecutorService executor;
    public Handler handler;
    /**
     * Joined to each request path by plain concatenation, so the separator between them has to be
     * in one of the two.
     */
    public String baseUrl;
    /** DeferredTask 4, posted on handler every 5 minutes while the main screen is open. */
    public DeferredTask expiryTask;
    /** ActivityResultHandler 0 of the open MainActivity: recreates it when the licence ends. */
    public ActivityResultHandler expiryCallback;

    /**
     * POSTs body as JSON to baseUrl + path. The reply's JSON object comes back with the status;
     * a reply that is not a JSON object gives an empty one, so body is never null.
     */
    public HttpResponse request(String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Connect and read each give up after 15 seconds with a SocketTimeoutException, an
            // IOException that request passes on to its caller.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // A fixed length sets Content-Length from the UTF-8 byte count, not the character
            // count, and streams the body without buffering it first.
            connection.setFixedLengthStreamingMode(payload.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(payload);
            } finally {
                out.close();
            }

            int statusCode = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream; calling
            // getInputStream for them would throw instead.
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject json;
            try {
                json = new JSONObject(AppUtils.readStream(in));
            } catch (JSONException e) {
                // A reply that fails to parse, an empty body included, is not treated as an error:
                // the status still comes back with an empty object.
                json = new JSONObject();
            }
            return new HttpResponse(statusCode, json);
        } finally {
            // Runs on every path, also when writing or reading threw, so the connection is always
            // released.
            connection.disconnect();
        }
    }

    /** Stores what the licence server granted; expiresAt is an ISO-8601 date-time. */
    public void saveLicense(String key, String expiresAt, String email, String name) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next isDemoValid call already sees the new licence.
        preferences.edit()
                .putString("license_key", key)
                .putString("expires_at", expiresAt)
                .putString("email", email)
                .putString("name", name)
                .apply();
    }

    /**
     * A licence key is stored and its "expires_at" is still ahead. A date-time without an offset
     * is read as UTC; a missing or unreadable one counts as expired.
     */
    public boolean isDemoValid() {
        if (preferences.getString("license_key", null) == null) return false;
        String expiresAt = preferences.getString("expires_at", null);
        if (expiresAt == null) return false;
        Instant end;
        try {
            // First tries a date-time with an offset such as Z or +02:00, which fixes the instant
            // exactly.
            end = OffsetDateTime.parse(expiresAt).toInstant();
        } catch (DateTimeParseException e) {
            try {
                // Otherwise the text must be a bare date and time. A bare date without a time
                // fails both parses and counts as expired.
                end = LocalDateTime.parse(expiresAt).toInstant(ZoneOffset.UTC);
            } catch (DateTimeParseException e2) {
                return false;
            }
        }
        // The end instant itself already counts as expired, because isBefore is strict.
        return Instant.now().isBefore(end);
    }
}
