/*
 * Runs the main screen of a media tagging app and is gated by a demo license that is kept in
 * preferences shared through a static holder. With no key it shows an activation dialog, with an
 * expired key an expiry dialog, and with a valid key it builds the view binding, wires the
 * listeners and shows files that are shared in or picked. processAndRegister makes a tagged copy,
 * computes three perceptual hashes per frame, a SHA-256 and an audio fingerprint, signs a binary
 * payload and a canonical string, posts them as JSON and records the outcome in tagStore. Work
 * leaves the UI thread through the single-thread backgroundExecutor, and all steps share
 * currentFile and the tag flags.
 */
package info.evromex.atag;

import core.SensorHelper;
import app.capture.DeferredTask;

import app.ui.ActivityResultHandler;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.ui.DialogOptionListener;
import app.ui.MultiClickListener;
import app.ui.RegisterClickListener;

import camera.FutureUtils;

import state.MainExecutorHolder;

import androidx.activity.result.contract.ActivityResultContracts;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.activity.result.ActivityResultLauncher;

import com.ixrovio.atag.ATag;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import info.evromex.atag.data.model.ATagStatus;
import info.evromex.atag.util.EvromexSpinnerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import license.DemoStateListener;

import t2.OptionsHolder;

import app.camera.analysis.AtagUtils;
import app.media.AudioFingerprinter;
import app.media.PerceptualHash;
import app.media.TagParams;

import app.camera.AppUtils;

import status.StatusCodes;

import tasks.ActionRunnable;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import widgets.SwitchListener;


import views.MainBinding;

import store.FileScanListener;
import store.FrameHashes;
import store.RegisterResult;

import app.ui2.BackgroundTask;
import app.ui2.CompletionHandler;
import app.ui2.FileMenuClickListener;
import app.ui2.MainFragment;
import app.ui2.TaskArgs;
import app.ui2.ThumbnailTask;

public class MainActivity extends AppCompatActivity {
    public static final int ZERO = 0;
    /**
     * Assigned only in the valid-license branch of onCreate and stays null in the activation and
     * expiry branches; the UI methods below dereference it without a null check.
     */
    public MainBinding binding;

    /**
     * Created with the binding; checkAndProcess reads its sensor field to decide whether a reading
     * can be requested.
     */
    public SensorHelper sensorHelper;
    /**
     * Records processed files with their short id (or null when only saved locally) and is queried
     * by lookupTag; onDestroy closes it.
     */
    public FileScanListener tagStore;
    /**
     * The file shown and acted on. openFile, handleIncomingIntent, the dedup step of
     * checkAndProcess and processAndRegister set it; onBackPressed clears it.
     */
    public File currentFile;
    /**
     * Optional display name for the next tagged copy; processAndRegister uses it once and sets it
     * back to null, falling back to the current file's name.
     */
    public String pendingName;
    public boolean busy;
    /**
     * Stored by displayFile and read again by showError to choose between the sign and the generic
     * label for an untagged file.
     */
    public boolean fromPicker;
    /** Set by the menus before a file pick: process the picked file right away. */
    public boolean processNextPick;
    /**
     * processAndRegister sets tagSaved when registration fails but the copy is kept, and
     * tagRegistered when the server accepts it; checkAndProcess resets both before a new sensor
     * reading.
     */
    public boolean tagSaved;
    public boolean tagRegistered;
    /**
     * Cleared by showIdleState, displayFile and the tagged branch of showError; nothing in this
     * class assigns it another value.
     */
    public String pendingHash;
    /**
     * Its delegate is cast to ATag for tag checks, the rp id hash, the integrity token and
     * signing; fileProcess runs the tagging step itself.
     */
    public final OptionsHolder atagHolder = new OptionsHolder(25);
    /**
     * A single worker thread, so tasks queued here run one at a time in submission order;
     * onDestroy shuts it down.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    // ===== Activity result launchers =====

    public final ActivityResultLauncher<Intent> filePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 2));

    /**
     * All three launchers are registered as field initialisers because the Activity Result API
     * requires registration before the activity reaches STARTED. Each passes this activity and its
     * own int to ActivityResultHandler (2 for the file picker, 4 here, 5 for the camera); variants
     * 0 and 3 of the same class serve as the expiry callback and the bottom navigation listener.
     */
    public final ActivityResultLauncher<Intent> storagePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 4));

    public final ActivityResultLauncher<Intent> cameraLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 5));

    /**
     * Decides by extension alone, lower-cased with Locale.US so lower-casing does not depend on
     * the device language; "PHOTO.JPG" matches, a null file gives false.
     */
    public static boolean isImageFile(File file) {
        if (file == null) return false;
        String name = file.getName().toLowerCase(Locale.US);
        return name.endsWith(".jpg") || name.endsWith(".jpeg")
                || name.endsWith(".png");
    }

    /**
     * Same extension test for video; these are the extensions that processAndRegister maps to MIME
     * types, with .mp4 and .m4v sharing video/mp4.
     */
    public static boolean isVideoFile(File file) {
        if (file == null) return false;
        String name = file.getName().toLowerCase(Locale.US);
        return name.endsWith(".mp4") || name.endsWith(".m4v")
                || name.endsWith(".mov") || name.endsWith(".mkv")
                || name.endsWith(".webm") || name.endsWith(".3gp");
    }

    /**
     * Hashes the whole file as a stream, so memory use does not grow with file size; the 32-byte
     * result fills the SHA-256 slot of the signed payload. An empty file yields the digest of
     * empty input, and read errors propagate to the caller.
     */
    public static byte[] computeSha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(file)) {
            // 8 KiB read buffer; r is the count actually read, so a short final read hashes only
            // the valid bytes.
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) {
                digest.update(buf, 0, r);
            }
        }
        return digest.digest();
    }

    /**
     * A non-cancelable dialog whose only way out is the positive button, handled by
     * DialogOptionListener variant 3.
     */
    public static void showPermissionDialog(MainActivity activity) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(2131755387);
        builder.setMessage(2131755386);
        builder.setCancelable(false);
        builder.setPositiveButton(2131755385, new DialogOptionListener(activity, 3));
        builder.show();
    }

    /**
     * Ends the loading state by stopping the spinner, hiding the overlay and revealing the content
     * layout, in that order.
     */
    public static void showHomeScreen(MainActivity activity) {
        activity.binding.loadingSpinner.stopAnimation();
        activity.binding.loadingOverlay.setVisibility(View.GONE);
        activity.binding.contentLayout.setVisibility(View.VISIBLE);
        // The flag defaults to false and this method never writes it, so the onboarding screen
        // starts on each call until other code stores it as true.
        if (!activity.getSharedPreferences("atag_prefs", MODE_PRIVATE).getBoolean("onboarding_complete", false)) {
            activity.startActivity(new Intent(activity, OnboardingActivity.class));
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  PROCESSING PIPELINE
    // ══════════════════════════════════════════════════════════════════════════

    public static ATagStatus processAndRegister(MainActivity activity, TagParams params) {
        // Performs disk, hashing and network work and posts its UI steps with runOnUiThread, so it
        // has to run off the main thread, where Android rejects network calls. It returns FAILED
        // when the copy, the frame hashes, the SHA-256, the rp id hash or the token cannot be
        // produced, or when the result code is 4; it returns fileProcess's status when that is not
        // SUCCESS; every other case, including a failed upload, ends as SUCCESS with the file
        // kept.
        String name = activity.pendingName;
        if (name == null) {
            name = activity.currentFile.getName();
        }
        activity.pendingName = null;

        // A file already in the tag directory is processed in place and never deleted; any other
        // file is copied first, and each failure path below deletes only that copy.
        boolean internal = AtagUtils.isInTagDirectory(activity.currentFile);
        File target;
        if (internal) {
            target = activity.currentFile;
        } else {
            target = AtagUtils.saveTaggedCopy(activity.currentFile, name, activity);
            if (target == null) {
                return ATagStatus.FAILED;
            }
        }
        // Variants 7, 8 and 9 of BackgroundTask mark the stages of this method on the UI thread.
        activity.runOnUiThread(new BackgroundTask(activity, 7));

        // perceptual hash per frame; i bitmap vengono sempre riciclati
        int size;
        FrameHashes[] hashes;
        try {
            // Any exception while extracting or hashing frames reaches the outer catch, which
            // deletes a made copy and returns FAILED.
            ArrayList<Bitmap> frames = FutureUtils.extractFrames(target);
            size = frames.size();
            hashes = new FrameHashes[size];
            try {
                for (int i = 0; i < frames.size(); i++) {
                    Bitmap bitmap = frames.get(i);
                    byte[] hash = PerceptualHash.computeHash(bitmap);
                    // Each frame gets three hashes: of the full bitmap, from hashBitmapScaled, and
                    // of a 500 centre crop, stored in that order in FrameHashes.
                    byte[] hashSq30 = PerceptualHash.hashBitmapScaled(bitmap);
                    Bitmap scaled = PerceptualHash.cropCenter(bitmap, 500);
                    byte[] hashAbs800;
                    try {
                        hashAbs800 = PerceptualHash.computeHash(scaled);
                    } finally {
                        // A separate crop is freed as soon as it is hashed; when cropCenter
                        // returns the frame itself it is left for the finally below, which frees
                        // all frames.
                        if (scaled != bitmap) {
                            scaled.recycle();
                        }
                    }
                    hashes[i] = new FrameHashes(hash, hashSq30, hashAbs800);
                }
            } finally {
                // Runs whether hashing succeeded or not; an exception from one recycle is
                // swallowed so the remaining bitmaps are still freed.
                for (Bitmap bitmap : frames) {
                    try {
                        bitmap.recycle();
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
            if (!internal) {
                target.delete();
            }
            return ATagStatus.FAILED;
        }

        String path = target.getAbsolutePath();
        OptionsHolder holder = activity.atagHolder;
        // The tagging step gets the copy's path and the request parameters; any status other than
        // SUCCESS is returned unchanged after the copy is removed.
        ATagStatus status = holder.fileProcess(path, params.mode, params.level, params.flags,
                params.primaryValues, params.secondaryValues, params.options);
        if (status != ATagStatus.SUCCESS) {
            if (!internal) {
                target.delete();
            }
            return status;
        }

        byte[] fileHash;
        try {
            // Hashed after fileProcess, so the digest covers the file as it is after tagging.
            fileHash = computeSha256(target);
        } catch (Exception e) {
            if (!internal) {
                target.delete();
            }
            return ATagStatus.FAILED;
        }

        byte[] rpIdHash = ((ATag) holder.delegate).getRpIdHash();
        if (rpIdHash == null) {
            if (!internal) {
                target.delete();
            }
            return ATagStatus.FAILED;
        }

        ATag tag = (ATag) holder.delegate;
        // The token arrives as a char array and is wiped after it is turned into a String; from
        // here on only the String copy holds it.
        char[] tokenChars = tag.buildIntegrityToken();
        if (tokenChars == null) {
            if (!internal) {
                target.delete();
            }
            return ATagStatus.FAILED;
        }
        String integrityToken = new String(tokenChars);
        Arrays.fill(tokenChars, '\0');

        Context context = tag.context;
        String deviceId;
        if (context == null) {
            deviceId = null;
        } else {
            // Settings.Secure ANDROID_ID read through the tag's context; with no context the
            // device id stays null.
            deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        }

        // Chooses the MIME type from the extension; mp4, m4v and any unlisted extension keep
        // video/mp4, so "clip.avi" is also sent as video/mp4.
        String lowerName = target.getName().toLowerCase(Locale.US);
        String mimeType = "video/mp4";
        if (!lowerName.endsWith(".mp4") && !lowerName.endsWith(".m4v")) {
            if (lowerName.endsWith(".mov")) {
                mimeType = "video/quicktime";
            } else if (lowerName.endsWith(".webm")) {
                mimeType = "video/webm";
            } else if (lowerName.endsWith(".mkv")) {
                mimeType = "video/x-matroska";
            } else if (lowerName.endsWith(".3gp")) {
                mimeType = "video/3gpp";
            }
        }

        // The short id is generated locally and goes into the payload, the canonical string, the
        // body and the stored record.
        String shortId = AppUtils.randomHexToken();
        // The fingerprint may be null; the payload then gets zero audio bytes, and the audio field
        // is left out of both the canonical string and the body.
        byte[] audio = AudioFingerprinter.computeFingerprint(target);
        activity.runOnUiThread(new BackgroundTask(activity, 8));

        RegisterResult result;
        // With no frames nothing is signed or sent; the result goes through the code checks at the
        // end like any other failure.
        if (size == 0) {
            result = RegisterResult.of("no frames provided", 0);
        } else {
            // 16 random bytes give a 24-character Base64 nonce; the timestamp is in whole seconds.
            byte[] nonceBytes = new byte[16];
            new SecureRandom().nextBytes(nonceBytes);
            String nonce = Base64.encodeToString(nonceBytes, Base64.NO_WRAP);
            long timestamp = System.currentTimeMillis() / 1000L;
            String rpIdHashB64 = Base64.encodeToString(rpIdHash, Base64.NO_WRAP);
            String sha256B64 = Base64.encodeToString(fileHash, Base64.NO_WRAP);
            byte[] audioBytes = audio != null ? audio : new byte[0];
            String audioB64 = audio != null ? Base64.encodeToString(audio, Base64.NO_WRAP) : "";

            // payload binario: short id, sha256, hash dei frame, landmark audio
            ByteBuffer buffer = ByteBuffer.allocate(size * 96 + (shortId.length() + 32) + audioBytes.length);
            // The buffer was sized as frames times 96 plus short id length plus 32 plus audio
            // length, i.e. three 32-byte hashes per frame and a 32-byte SHA-256. For example, 10
            // frames, a 16-character id and 400 audio bytes make 960 + 48 + 400 = 1408 bytes. Hex
            // ids are ASCII, so their byte count equals their length, and a longer hash than
            // assumed makes put throw BufferOverflowException.
            buffer.put(shortId.getBytes(StandardCharsets.US_ASCII));
            buffer.put(fileHash);
            for (int i = 0; i < size; i++) {
                FrameHashes frame = hashes[i];
                buffer.put(frame.pdqHash);
                buffer.put(frame.pdqHashSq30);
                buffer.put(frame.pdqHashAbs800);
            }
            buffer.put(audioBytes);
            // The buffer is filled to its exact capacity, so its backing array is the whole
            // payload in the order short id, SHA-256, frame hashes, audio.
            byte[] payload = buffer.array();
            // Fresh copies of the hash and payload are passed, so anything the signer does to its
            // arguments leaves the arrays used below unchanged.
            byte[] atagSignature = tag.signDataByRpIdHash(Arrays.copyOf(rpIdHash, rpIdHash.length), Arrays.copyOf(payload, payload.length));

            // A null or empty signature stops here, before any request is built.
            if (atagSignature == null || atagSignature.length == 0) {
                result = RegisterResult.of("atag_signature failed", 0);
            } else {
                String atagSignatureB64 = Base64.encodeToString(atagSignature, Base64.NO_WRAP);
                String[] frameTokens = new String[size];
                String[] frameJson = new String[size];
                RegisterResult frameError = null;
                // Each frame yields a colon-joined token of its three Base64 hashes for the
                // canonical string and a JSON object with the same values for the body.
                for (int i = 0; i < size; i++) {
                    FrameHashes frame = hashes[i];
                    String hashB64 = Base64.encodeToString(frame.pdqHash, Base64.NO_WRAP);
                    String hashSq30B64 = Base64.encodeToString(frame.pdqHashSq30, Base64.NO_WRAP);
                    String hashAbs800B64 = Base64.encodeToString(frame.pdqHashAbs800, Base64.NO_WRAP);
                    frameTokens[i] = hashB64 + ":" + hashSq30B64 + ":" + hashAbs800B64;
                    try {
                        JSONObject frameObject = new JSONObject();
                        frameObject.put("pdq_hash", hashB64);
                        frameObject.put("pdq_hash_sq30", hashSq30B64);
                        frameObject.put("pdq_hash_abs800", hashAbs800B64);
                        frameJson[i] = frameObject.toString();
                    } catch (Exception e) {
                        // The first frame that cannot be turned into JSON ends the loop and
                        // becomes the result, with code 6.
                        frameError = new RegisterResult("frame json: " + e.getMessage(), 6);
                        break;
                    }
                }

                if (frameError != null) {
                    result = frameError;
                } else {
                    // stringa canonica firmata dalla richiesta
                    ArrayList<String> fields = new ArrayList<>();
                    // The server checks a signature over these fields joined by "|" in exactly
                    // this order; the audio field is present only when a fingerprint exists, so
                    // the string has 10 or 11 fields and adding, removing or reordering one
                    // changes what is signed.
                    fields.add(deviceId);
                    fields.add(rpIdHashB64);
                    fields.add(shortId);
                    fields.add(sha256B64);
                    fields.add(String.join(",", frameTokens));
                    if (audio != null) {
                        fields.add(audioB64);
                    }
                    fields.add(atagSignatureB64);
                    fields.add(mimeType);
                    fields.add(String.valueOf(timestamp));
                    fields.add(nonce);
                    fields.add(integrityToken);
                    String canonical = String.join("|", fields);
                    // Signed with the same rp id hash as the payload, over the UTF-8 bytes of the
                    // canonical string.
                    byte[] requestSignature = tag.signDataByRpIdHash(Arrays.copyOf(rpIdHash, rpIdHash.length),
                            canonical.getBytes(StandardCharsets.UTF_8));

                    if (requestSignature == null || requestSignature.length == 0) {
                        result = RegisterResult.of("request signature failed", 0);
                    } else {
                        String signatureB64 = Base64.encodeToString(requestSignature, Base64.NO_WRAP);
                        try {
                            // The per-frame JSON strings are joined into array text and parsed
                            // with JSONArray, so the body carries the same Base64 values as the
                            // tokens.
                            StringBuilder framesArray = new StringBuilder("[");
                            for (int i = 0; i < size; i++) {
                                if (i > 0) {
                                    framesArray.append(',');
                                }
                                framesArray.append(frameJson[i]);
                            }
                            framesArray.append(']');

                            JSONObject body = new JSONObject();
                            body.put("device_id", deviceId);
                            body.put("rp_id_hash", rpIdHashB64);
                            body.put("short_id", shortId);
                            body.put("sha256", sha256B64);
                            body.put("frames", new JSONArray(framesArray.toString()));
                            if (audio != null) {
                                body.put("audio_landmarks", audioB64);
                            }
                            body.put("atag_signature", atagSignatureB64);
                            body.put("mime_type", mimeType);
                            body.put("timestamp", timestamp);
                            body.put("nonce", nonce);
                            body.put("integrity_token", integrityToken);
                            body.put("signature", signatureB64);

                            // A JSON POST with 10-second connect and read timeouts; the body is
                            // written with try-with-resources, so the output stream is closed
                            // before the response code is read.
                            HttpURLConnection connection = (HttpURLConnection)
                                    new URL("https://api.tagservice.example/tag/register/video").openConnection();
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Content-Type", "application/json");
                            connection.setConnectTimeout(10000);
                            connection.setReadTimeout(10000);
                            connection.setDoOutput(true);
                            try (OutputStream out = connection.getOutputStream()) {
                                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                            }

                            // Only 200 counts as success (code 1). Otherwise the error body is
                            // read, and a failure to read it leaves it null. 409 maps to 2, a 403
                            // whose body AppUtils reports as revoked to 4, 401 and other 403s go
                            // through RegisterResult.of with the HTTP code, and everything else
                            // maps to 6; for example a 500 gives 6.
                            int responseCode = connection.getResponseCode();
                            if (responseCode == 200) {
                                JSONObject response = new JSONObject(AppUtils.readStream(connection.getInputStream()));
                                response.optString("short_id", shortId);
                                response.optString("url", "https://api.tagservice.example/v/" + shortId);
                                result = new RegisterResult(null, 1);
                            } else {
                                String errorBody = null;
                                try {
                                    errorBody = AppUtils.readStream(connection.getErrorStream());
                                } catch (Exception ignored) {
                                }
                                if (responseCode == 409) {
                                    result = new RegisterResult("short_id collision", 2);
                                } else if (responseCode == 403 && AppUtils.isTokenRevoked(errorBody)) {
                                    result = new RegisterResult(errorBody, 4);
                                } else if (responseCode != 401 && responseCode != 403) {
                                    result = new RegisterResult(errorBody, 6);
                                } else {
                                    result = RegisterResult.of(errorBody, responseCode);
                                }
                            }
                        } catch (IOException e) {
                            // Network and stream failures become code 5; JSON and other exceptions
                            // fall to the next catch and become code 6.
                            result = new RegisterResult(e.getMessage(), 5);
                        } catch (Exception e) {
                            result = new RegisterResult(e.getMessage(), 6);
                        }
                    }
                }
            }
        }

        // Code 4 is the only result that removes the copy and fails the whole operation; it also
        // posts BackgroundTask variant 9.
        int code = result.code;
        if (code == 4) {
            if (!internal) {
                target.delete();
            }
            activity.runOnUiThread(new BackgroundTask(activity, 9));
            return ATagStatus.FAILED;
        }
        // Any other failed registration still keeps the tagged copy: it becomes currentFile, is
        // stored with a null short id and is given to the media scanner.
        if (code != 1) {
            // registrazione non riuscita: il file resta salvato localmente senza short id
            StatusCodes.describe(code);
            activity.tagSaved = true;
            activity.currentFile = target;
            activity.tagStore.registerFile(target, 1, null);
            activity.scanMedia(target);
            return ATagStatus.SUCCESS;
        }
        // On success the stored record holds the short id, which shareFile later turns into a
        // verification link.
        activity.currentFile = target;
        activity.tagRegistered = true;
        activity.tagStore.registerFile(target, 1, shortId);
        activity.scanMedia(target);
        return ATagStatus.SUCCESS;
    }

    /**
     * Steps through 1024-based units with one decimal and Locale.US, so the decimal mark is always
     * a dot: 500 gives "500 B", 1536 gives "1.5 KB", 5242880 gives "5.0 MB"; values past 1024 GB
     * stay in GB.
     */
    public static String formatFileSize(long bytes) {
        double kb = bytes / 1024.0;
        if (kb < 1) return bytes + " B";
        if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(Locale.US, "%.1f MB", mb);
        double gb = mb / 1024.0;
        return String.format(Locale.US, "%.1f GB", gb);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The demo state lives in a static holder, so it is built once per process and later
        // instances of this activity reuse its preferences, executor and main-looper handler.
        if (MainExecutorHolder.demoState == null) {
            DemoStateListener demoState = new DemoStateListener();
            SharedPreferences preferences;
            try {
                // The keyset comes from MasterKeys with AES256-GCM; keys are encrypted with
                // AES256-SIV and values with AES256-GCM.
                preferences = EncryptedSharedPreferences.create("demo_license_secure_prefs", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), this,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (GeneralSecurityException | IOException e) {
                // fallback a preferenze non cifrate
                preferences = getSharedPreferences("demo_license_prefs", MODE_PRIVATE);
            }
            demoState.preferences = preferences;
            demoState.baseUrl = "https://api.tagservice.example";
            demoState.executor = Executors.newSingleThreadExecutor();
            // The handler is bound to the main looper, so the expiry task below runs on the UI
            // thread.
            demoState.handler = new Handler(Looper.getMainLooper());
            MainExecutorHolder.demoState = demoState;
        }

        // The stored key picks one of three screens: none opens activation, a valid demo opens the
        // main screen, and any other case opens the expiry dialog; the first and last use a bare
        // FrameLayout and leave binding null.
        String savedKey = ((SharedPreferences) MainExecutorHolder.demoState.preferences).getString("license_key", null);

        if (savedKey == null) {
            // Key non presente → dialog di attivazione
            setContentView(new FrameLayout(this));
            DemoStateListener demoState = MainExecutorHolder.demoState;
            // The dialog cannot be cancelled; its button hands both inputs, the button, the demo
            // state and the dialog to RegisterClickListener.
            View dialogView = getLayoutInflater().inflate(2131427382, null);
            TextInputEditText licenseKeyInput = (TextInputEditText) dialogView.findViewById(2131231206);
            TextInputEditText activationInput = (TextInputEditText) dialogView.findViewById(2131231204);
            MaterialButton activateButton = (MaterialButton) dialogView.findViewById(2131231208);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setView(dialogView);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            activateButton.setOnClickListener(new RegisterClickListener(licenseKeyInput, activationInput, this,
                    activateButton, demoState, dialog));
            dialog.show();
        } else if (MainExecutorHolder.demoState.isDemoValid()) {
            // Key presente e non scaduta → mostra i bottoni
            DemoStateListener demoState = MainExecutorHolder.demoState;
            // Any expiry task left from an earlier instance is removed first, so the demo state
            // holds at most one pending expiry task.
            DeferredTask previousTask = (DeferredTask) demoState.expiryTask;
            if (previousTask != null) {
                ((Handler) demoState.handler).removeCallbacks(previousTask);
                demoState.expiryTask = null;
            }
            demoState.expiryCallback = null;

            // controllo di scadenza ogni 5 minuti
            DemoStateListener watchedState = MainExecutorHolder.demoState;
            // The callback records this activity; onDestroy compares it to decide whether the
            // pending task belongs to this instance.
            watchedState.expiryCallback = new ActivityResultHandler(this, 0);
            // postDelayed schedules a single run of this task 300000 ms (five minutes) from now.
            DeferredTask expiryTask = new DeferredTask(4, watchedState);
            watchedState.expiryTask = expiryTask;
            ((Handler) watchedState.handler).postDelayed(expiryTask, 300000L);

            // Builds the binding by hand: each child is looked up by id in turn, and the first
            // missing one leaves the labelled block with id still naming it. Three of the ids are
            // only checked for presence and are not kept in the binding.
            View view = getLayoutInflater().inflate(2131427359, null, false);
            MainBinding created = null;
            int id;
            missingId:
            {
                id = 2131230802;
                if ((LinearLayout) MainExecutorHolder.findChildViewById(view, id) == null) break missingId;
                id = 2131230830;
                BottomNavigationView bottomNav = (BottomNavigationView) MainExecutorHolder.findChildViewById(view, id);
                if (bottomNav == null) break missingId;
                id = 2131230835;
                MaterialButton pickButton = (MaterialButton) MainExecutorHolder.findChildViewById(view, id);
                if (pickButton == null) break missingId;
                id = 2131230836;
                MaterialButton scanButton = (MaterialButton) MainExecutorHolder.findChildViewById(view, id);
                if (scanButton == null) break missingId;
                id = 2131230841;
                MaterialButton primaryButton = (MaterialButton) MainExecutorHolder.findChildViewById(view, id);
                if (primaryButton == null) break missingId;
                id = 2131230842;
                MaterialButton secondaryButton = (MaterialButton) MainExecutorHolder.findChildViewById(view, id);
                if (secondaryButton == null) break missingId;
                id = 2131230846;
                MaterialButton tertiaryButton = (MaterialButton) MainExecutorHolder.findChildViewById(view, id);
                if (tertiaryButton == null) break missingId;
                id = 2131230850;
                MaterialButton saveButton = (MaterialButton) MainExecutorHolder.findChildViewById(view, id);
                if (saveButton == null) break missingId;
                id = 2131230851;
                MaterialButton clearButton = (MaterialButton) MainExecutorHolder.findChildViewById(view, id);
                if (clearButton == null) break missingId;
                id = 2131230895;
                if ((FrameLayout) MainExecutorHolder.findChildViewById(view, id) == null) break missingId;
                id = 2131230956;
                TextView sizeText = (TextView) MainExecutorHolder.findChildViewById(view, id);
                if (sizeText == null) break missingId;
                id = 2131230958;
                LinearLayout infoRow = (LinearLayout) MainExecutorHolder.findChildViewById(view, id);
                if (infoRow == null) break missingId;
                id = 2131230961;
                LinearLayout detailsRow = (LinearLayout) MainExecutorHolder.findChildViewById(view, id);
                if (detailsRow == null) break missingId;
                id = 2131230962;
                TextView nameText = (TextView) MainExecutorHolder.findChildViewById(view, id);
                if (nameText == null) break missingId;
                id = 2131230964;
                FrameLayout previewContainer = (FrameLayout) MainExecutorHolder.findChildViewById(view, id);
                if (previewContainer == null) break missingId;
                id = 2131230965;
                TextView titleText = (TextView) MainExecutorHolder.findChildViewById(view, id);
                if (titleText == null) break missingId;
                id = 2131230966;
                EvromexSpinnerView progressSpinner = (EvromexSpinnerView) MainExecutorHolder.findChildViewById(view, id);
                if (progressSpinner == null) break missingId;
                id = 2131230987;
                FragmentContainerView fragmentContainer = (FragmentContainerView) MainExecutorHolder.findChildViewById(view, id);
                if (fragmentContainer == null) break missingId;
                id = 2131231017;
                LinearLayout loadingOverlay = (LinearLayout) MainExecutorHolder.findChildViewById(view, id);
                if (loadingOverlay == null) break missingId;
                id = 2131231018;
                EvromexSpinnerView loadingSpinner = (EvromexSpinnerView) MainExecutorHolder.findChildViewById(view, id);
                if (loadingSpinner == null) break missingId;
                id = 2131231019;
                TextView loadingText = (TextView) MainExecutorHolder.findChildViewById(view, id);
                if (loadingText == null) break missingId;
                id = 2131231053;
                LinearLayout contentLayout = (LinearLayout) MainExecutorHolder.findChildViewById(view, id);
                if (contentLayout == null) break missingId;
                id = 2131231183;
                ImageView zoomIcon = (ImageView) MainExecutorHolder.findChildViewById(view, id);
                if (zoomIcon == null) break missingId;
                id = 2131231184;
                ImageView fallbackIcon = (ImageView) MainExecutorHolder.findChildViewById(view, id);
                if (fallbackIcon == null) break missingId;
                id = 2131231185;
                ImageView imagePreview = (ImageView) MainExecutorHolder.findChildViewById(view, id);
                if (imagePreview == null) break missingId;
                id = 2131231187;
                ImageView playButton = (ImageView) MainExecutorHolder.findChildViewById(view, id);
                if (playButton == null) break missingId;
                id = 2131231190;
                VideoView videoView = (VideoView) MainExecutorHolder.findChildViewById(view, id);
                if (videoView == null) break missingId;
                id = 2131231191;
                EvromexSpinnerView statusSpinner = (EvromexSpinnerView) MainExecutorHolder.findChildViewById(view, id);
                if (statusSpinner == null) break missingId;
                id = 2131231194;
                LinearLayout switchRow = (LinearLayout) MainExecutorHolder.findChildViewById(view, id);
                if (switchRow == null) break missingId;
                id = 2131231210;
                LinearLayout progressRow = (LinearLayout) MainExecutorHolder.findChildViewById(view, id);
                if (progressRow == null) break missingId;
                id = 2131231211;
                ImageView statusIcon = (ImageView) MainExecutorHolder.findChildViewById(view, id);
                if (statusIcon == null) break missingId;
                id = 2131231212;
                TextView statusText = (TextView) MainExecutorHolder.findChildViewById(view, id);
                if (statusText == null) break missingId;
                id = 2131231298;
                MaterialSwitch autoSwitch = (MaterialSwitch) MainExecutorHolder.findChildViewById(view, id);
                if (autoSwitch == null) break missingId;
                id = 2131231316;
                LinearLayout tagBadge = (LinearLayout) MainExecutorHolder.findChildViewById(view, id);
                if (tagBadge == null) break missingId;
                id = 2131231379;
                if ((ImageView) MainExecutorHolder.findChildViewById(view, id) == null) break missingId;

                created = new MainBinding((FrameLayout) view, bottomNav, pickButton, scanButton,
                        primaryButton, secondaryButton, tertiaryButton, saveButton,
                        clearButton, sizeText, infoRow, detailsRow, nameText,
                        previewContainer, titleText, progressSpinner, fragmentContainer, loadingOverlay,
                        loadingSpinner, loadingText, contentLayout, zoomIcon, fallbackIcon,
                        imagePreview, playButton, videoView, statusSpinner, switchRow,
                        progressRow, statusIcon, statusText, autoSwitch, tagBadge);
            }
            if (created == null) {
                // getResourceName turns the missing numeric id into its resource name, so the
                // exception names the view the layout lacks.
                throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
            }
            binding = created;

            // Set only after every view was found, so a layout missing a view fails before any
            // listener or helper is created.
            setContentView(view);

            // The helpers need the activity as context and exist only on this path; onDestroy
            // checks tagStore for null because of that.
            sensorHelper = new SensorHelper(this);
            tagStore = new FileScanListener(this);

            FragmentManager fm = getSupportFragmentManager();
            // During super.onCreate the FragmentManager restores fragments after recreation, so a
            // new fragment is added only when the container is still empty; otherwise a second
            // copy would stack on the restored one.
            if (fm.findFragmentById(R.id.mainLayout) == null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.mainLayout, new MainFragment(), "tab_sign");
                transaction.commit();
            }

            // Each control gets its own variant of a shared listener class; the ints select the
            // behaviour inside those classes.
            binding.bottomNav.setOnItemSelectedListener(new ActivityResultHandler(this, 3));
            binding.autoSwitch.setOnCheckedChangeListener(new SwitchListener(this, 2));
            binding.primaryButton.setOnClickListener(new FileMenuClickListener(this, 1));
            binding.scanButton.setOnClickListener(new FileMenuClickListener(this, 2));
            binding.saveButton.setOnClickListener(new FileMenuClickListener(this, 3));
            binding.clearButton.setOnClickListener(new FileMenuClickListener(this, 4));
            binding.secondaryButton.setOnClickListener(new FileMenuClickListener(this, 5));
            binding.tertiaryButton.setOnClickListener(new FileMenuClickListener(this, 6));
            binding.pickButton.setOnClickListener(new FileMenuClickListener(this, 0));

            // ── Idle state on open ─────────────────────────────────
            showIdleState();

            // Queued before any file work, so on the single-thread executor every task queued
            // later by this activity runs after it.
            backgroundExecutor.execute(new BackgroundTask(this, 0));

            // Handles the share intent that started the activity; later shares arrive through
            // onNewIntent.
            handleIncomingIntent(getIntent());

        } else {
            // Key presente ma scaduta → popup di scadenza
            setContentView(new FrameLayout(this));
            // Shown over an empty FrameLayout; binding stays null on this path.
            AtagUtils.showDemoExpiredDialog(this, MainExecutorHolder.demoState);
        }
    }

    @Override
    public final void onDestroy() {
        // After the owned expiry task is removed, tagStore is closed if it was created and the
        // executor is shut down with shutdownNow, which discards queued tasks and interrupts the
        // one that is running.
        super.onDestroy();

        // The expiry watch of this instance stops with it; the next main screen starts its own.
        DemoStateListener demoState = MainExecutorHolder.demoState;
        // Compared by identity, so a watch that belongs to another instance is left running.
        if (demoState != null && demoState.expiryCallback != null && demoState.expiryCallback.activity == this) {
            demoState.handler.removeCallbacks(demoState.expiryTask);
            demoState.expiryTask = null;
            demoState.expiryCallback = null;
        }

        // chiude il DB SQLite se aperto
        if (tagStore != null) {
            try {
                tagStore.close();
            } catch (Exception ignored) {
            }
        }

        // ferma il thread pool
        backgroundExecutor.shutdownNow();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this share instead of the launch intent.
        setIntent(intent);
        handleIncomingIntent(intent);
    }

    @Override
    public final void onBackPressed() {
        // The first back press with a file open only drops the file and returns to the idle
        // layout; only when no file is open does the default back handling run.
        if (currentFile != null) {
            currentFile = null;
            pendingName = null;
            try {
                // stopPlayback errors are ignored, for example when no video was loaded.
                binding.videoView.stopPlayback();
            } catch (Exception ignored) {
            }
            showIdleState();
        } else {
            super.onBackPressed();

        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  OPEN FILE
    // ══════════════════════════════════════════════════════════════════════════

    public final void openFile(File file) {
        // A missing or null file is ignored; otherwise it is shown with the picker label and
        // checked at once.
        if (file == null || !file.exists()) return;
        currentFile = file;
        displayFile(file, true);
        startProcessing();
    }

    public final void scanMedia(File file) {
        if (file == null) return;
        try {
            // Hands the path to the system media scanner so the file appears in media queries; the
            // null MIME types let the scanner infer them, and failures are ignored.
            MediaScannerConnection.scanFile(
                    this,
                    new String[]{file.getAbsolutePath()},
                    null, null);
        } catch (Exception ignored) {
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  SMART FLOW
    // ══════════════════════════════════════════════════════════════════════════

    public final void checkAndProcess() {

        // Without a current file nothing happens; a file the tag reader already recognises goes to
        // BackgroundTask variant 3.
        if (currentFile == null) return;

        String path = currentFile.getAbsolutePath();

        // 1. File tagged nativamente
        if (((ATag) atagHolder.delegate).isTagged(path)) {
            showProgress(R.string.status_checking);
            backgroundExecutor.execute(new BackgroundTask(this, 3));
            return;
        }

        // 2. Cerca in atag_dedup una possibile copia taggata
        String hash = AtagUtils.sha256Fingerprint(currentFile);
        // The atag_dedup preferences map a SHA-256 fingerprint to the path of a tagged copy; an
        // entry whose file is gone, or no longer reads as tagged, is ignored and the flow moves on
        // to the sensor step.
        File alreadyTaggedCopy = null;

        if (hash != null) {

            // A null fingerprint skips the lookup, so such a file always goes to the sensor step.
            String storedPath = getSharedPreferences("atag_dedup", MODE_PRIVATE)
                    .getString(hash, null);

            if (storedPath != null) {
                File copy = new File(storedPath);
                if (copy.exists()) {
                    alreadyTaggedCopy = copy;
                }
            }
        }

        if (alreadyTaggedCopy != null &&
                ((ATag) atagHolder.delegate).isTagged(alreadyTaggedCopy.getAbsolutePath())) {
            currentFile = alreadyTaggedCopy;
            displayFile(alreadyTaggedCopy, true);
            startProcessing();
            return;
        }

        // 3. Nessuna copia taggata → serve il sensore
        if ((Sensor) sensorHelper.sensor != null) {
            // Both flags are reset before the reading, so the results of the previous file cannot
            // carry over; TaskArgs variant 1 receives the reading.
            tagSaved = false;
            tagRegistered = false;
            showProgress(R.string.status_requesting_location);
            sensorHelper.requestSensorReading(new TaskArgs(this, 1));
            return;
        }
        // With no sensor the file cannot be processed, so an error is shown from the given icon,
        // text and colour resources.
        showError(2131165394, 2131755333, 2131034888);
    }

    public final void startProcessing() {

        // Without a current file nothing is queued.
        if (currentFile == null) return;

        showProgress(R.string.status_checking);

        // The file is captured now, so the task works on this file even if currentFile changes on
        // the UI thread before it runs.
        File localFileRef = currentFile;

        backgroundExecutor.execute(
                new ActionRunnable(
                        this,
                        27,
                        localFileRef
                )
        );
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  UI
    // ══════════════════════════════════════════════════════════════════════════

    public final void requestManageStorage() {
        // The explanation dialog exists only on API 30 (R) and later; on older versions the method
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

            builder.setTitle(R.string.storage_permission_required_title);
            builder.setMessage(R.string.storage_permission_explanation);
            builder.setPositiveButton(R.string.storage_permission_go_to_settings,
                    new DialogOptionListener(this, 2));

            builder.setCancelable(false);
            builder.show();
        }
    }

    public final void updateStatusUi(boolean tagged, Boolean tagRegistered) {

        // tagRegistered is three-valued: null means a check is running, TRUE a confirmed tag,
        // FALSE a rejected one. When tagged is false the second argument is ignored.
        if (!tagged) {

            binding.titleText.setText(R.string.status_no_tag);
            binding.titleText.setTextColor(getColor(R.color.white));

            binding.progressSpinner.stopAnimation();
            binding.progressSpinner.setVisibility(View.GONE);

            binding.secondaryButton.setVisibility(View.GONE);
            binding.tertiaryButton.setVisibility(View.GONE);
            return;
        }

        // Returns with the spinner running; only the TRUE and FALSE paths reach the lines that
        // stop it.
        if (tagRegistered == null) {
            // verifica in corso (stato intermedio, manteniamo spinner)
            binding.titleText.setText(R.string.status_tag_checking);
            binding.titleText.setTextColor(getColor(R.color.comment_blue));

            binding.progressSpinner.setVisibility(View.VISIBLE);
            binding.progressSpinner.startAnimation();

            binding.secondaryButton.setVisibility(View.GONE);
            binding.tertiaryButton.setVisibility(View.GONE);
            return;
        }

        if (tagRegistered) {

            // A file found in tagStore gets the registered title and any other tagged file the
            // tag-found title; both show the two follow-up buttons.
            boolean alreadySaved = (currentFile != null) && tagStore.lookupTag(currentFile) != null;

            binding.titleText.setText(alreadySaved
                    ? R.string.status_registered
                    : R.string.status_tag_found);

            binding.titleText.setTextColor(getColor(R.color.green));

            binding.secondaryButton.setVisibility(View.VISIBLE);
            binding.tertiaryButton.setVisibility(View.VISIBLE);

        } else {
            binding.titleText.setText(R.string.status_tag_less);
            binding.titleText.setTextColor(getColor(R.color.red));

            binding.secondaryButton.setVisibility(View.GONE);
            binding.tertiaryButton.setVisibility(View.GONE);
        }
        binding.progressSpinner.stopAnimation();
        binding.progressSpinner.setVisibility(View.GONE);
    }

    public final void updatePreview(File file) {

        // reset vista
        try {
            // All preview views are reset first, so an image or video from the previous file never
            // stays visible.
            binding.videoView.stopPlayback();
        } catch (Exception ignored) {
        }

        binding.imagePreview.setVisibility(View.GONE);
        binding.videoView.setVisibility(View.GONE);
        binding.playButton.setVisibility(View.GONE);
        binding.zoomIcon.setVisibility(View.GONE);
        binding.fallbackIcon.setVisibility(View.GONE);

        binding.imagePreview.setImageDrawable(null);

        // Decoding runs on the background executor through ThumbnailTask variant 1; the image and
        // zoom icon share one listener that opens the same path.
        if (isImageFile(file)) {

            binding.previewContainer.setVisibility(View.VISIBLE);
            binding.imagePreview.setVisibility(View.VISIBLE);
            binding.zoomIcon.setVisibility(View.VISIBLE);

            // async decode
            String path = file.getAbsolutePath();

            backgroundExecutor.execute(
                    new ThumbnailTask(this, path, 1)
            );

            MultiClickListener opener =
                    new MultiClickListener(this, 4, path);

            binding.imagePreview.setOnClickListener(opener);

            binding.zoomIcon.setOnClickListener(opener);

        } else if (isVideoFile(file)) {

            binding.previewContainer.setVisibility(View.VISIBLE);
            binding.videoView.setVisibility(View.VISIBLE);
            binding.playButton.setVisibility(View.VISIBLE);

            // Plays straight from a file URI; the MediaController is anchored to the video view
            // and handed to the play button's listener, and CompletionHandler variant 1 runs when
            // playback ends.
            binding.videoView.setVideoURI(Uri.fromFile(file));

            MediaController ctrl = new MediaController(this);

            ctrl.setAnchorView(binding.videoView);

            binding.videoView.setMediaController(ctrl);

            binding.videoView.setOnCompletionListener(new CompletionHandler(this, 1));

            binding.playButton.setOnClickListener(new MultiClickListener(this, 5, ctrl));

        } else {

            // Files that are neither image nor video show only the fallback icon.
            binding.previewContainer.setVisibility(View.VISIBLE);
            binding.fallbackIcon.setVisibility(View.VISIBLE);
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  SHARE
    // ══════════════════════════════════════════════════════════════════════════

    public final void shareFile() {
        // Does nothing without an existing current file.
        if (currentFile == null || !currentFile.exists()) return;

        try {
            // The authority must match a FileProvider declared in the manifest; otherwise
            // getUriForFile throws and the catch below shows the error toast.
            String authority = getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(this, authority, currentFile);

            // The resolver's type is used when known, and application/octet-stream otherwise.
            String mimeType = getContentResolver().getType(uri);
            if (mimeType == null) mimeType = "application/octet-stream";

            // A stored non-empty short id gives a link to that tag's page; otherwise the generic
            // verification link is sent.
            String existingHash = tagStore.lookupTag(currentFile);
            String verifyUrl = (existingHash != null && !existingHash.isEmpty())
                    ? "https://api.tagservice.example/v/" + existingHash
                    : "https://api.tagservice.example/verify";

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(mimeType);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject, currentFile.getName()));
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_body, verifyUrl));

            // The URI is set both as an extra and as ClipData, and the read grant is added to both
            // the share intent and the chooser, so the target app can open the content URI.
            ClipData clip = ClipData.newUri(getContentResolver(), currentFile.getName(), uri);
            share.setClipData(clip);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(share, getString(R.string.share_title));
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(chooser);

        } catch (Exception ex) {
            Toast.makeText(this, R.string.error_share, Toast.LENGTH_SHORT).show();
        }
    }

    public final void showIdleState() {

        // Restores the tab layout: fragment and navigation shown, every file-specific row and
        // button hidden.
        binding.fragmentContainer.setVisibility(View.VISIBLE);
        binding.bottomNav.setVisibility(View.VISIBLE);
        binding.detailsRow.setVisibility(View.GONE);
        binding.infoRow.setVisibility(View.GONE);
        binding.primaryButton.setVisibility(View.GONE);
        binding.clearButton.setVisibility(View.GONE);
        binding.tagBadge.setVisibility(View.GONE);
        binding.progressRow.setVisibility(View.GONE);
        binding.switchRow.setVisibility(View.GONE);
        pendingHash = null;
    }

    public final void displayFile(File file, boolean fromPicker) {

        // Label rule: tagged files get share, untagged picked files get sign, untagged shared-in
        // files get generic; the same untagged photo shows sign when picked and generic when
        // shared in.
        this.fromPicker = fromPicker;

        binding.fragmentContainer.setVisibility(View.GONE);

        binding.bottomNav.setVisibility(View.VISIBLE);
        binding.detailsRow.setVisibility(View.VISIBLE);
        binding.infoRow.setVisibility(View.VISIBLE);
        binding.primaryButton.setVisibility(View.VISIBLE);
        binding.clearButton.setVisibility(View.GONE);
        binding.progressRow.setVisibility(View.GONE);

        binding.nameText.setText(file.getName());
        binding.sizeText.setText(formatFileSize(file.length()));

        updatePreview(file);

        pendingHash = null;

        String path = file.getAbsolutePath();
        boolean isTagged = ((ATag) atagHolder.delegate).isTagged(path);

        // ── Sync bottom nav selected item with current tag state ─────────────
        int expectedNav = isTagged ? R.id.nav_verify : R.id.nav_protect;
        // The navigation item is set to verify for tagged files and protect for others, only when
        // it differs from the current selection.
        if (binding.bottomNav.getSelectedItemId() != expectedNav)
            binding.bottomNav.getMenu().findItem(expectedNav).setChecked(true);

        // ── Button label: action for THIS file's situation ───────────────────
        binding.primaryButton.setText(
                isTagged          ? R.string.button_share          :
                        this.fromPicker   ? R.string.button_sign           :
                                R.string.button_generic
        );
        // primaryButton sempre cliccabile — sign, generic o share a seconda dello stato
        binding.primaryButton.setEnabled(true);

        binding.tagBadge.setVisibility(isTagged ? View.VISIBLE : View.GONE);
        // The auto-save switch appears only for untagged images and reflects the setting read from
        // FutureUtils.
        boolean showSwitch = !isTagged && isImageFile(file);
        binding.switchRow.setVisibility(showSwitch ? View.VISIBLE : View.GONE);
        if (showSwitch) {
            binding.autoSwitch.setChecked(FutureUtils.isAutoSaveEnabled(this));
        }
        // Tagged files start in the checking state (null); untagged ones pass FALSE, which
        // updateStatusUi ignores for untagged files.
        updateStatusUi(isTagged, isTagged ? null : Boolean.FALSE);

        if (isTagged) {

            // Tagged files queue ThumbnailTask variant 0 and untagged images variant 2; for the
            // latter the spinner that updateStatusUi just stopped is started again.
            backgroundExecutor.execute(
                    new ThumbnailTask(this, file.getAbsolutePath(), 0)
            );

        } else if (isImageFile(file)) {

            String imagePath = file.getAbsolutePath();
            binding.titleText.setText(2131755162);
            binding.titleText.setTextColor(getColor(R.color.comment_blue));
            binding.progressSpinner.setVisibility(View.VISIBLE);
            binding.progressSpinner.startAnimation();

            backgroundExecutor.execute(
                    new ThumbnailTask(this, imagePath, 2)
            );
        }
    }

    public final void showProgress(int messageRes) {

        // Disables four buttons during work; the scan and tertiary buttons keep their state, and
        // showError re-enables the same four.
        binding.primaryButton.setEnabled(false);
        binding.secondaryButton.setEnabled(false);
        binding.saveButton.setEnabled(false);
        binding.clearButton.setEnabled(false);

        binding.progressRow.setVisibility(View.VISIBLE);
        binding.statusSpinner.setVisibility(View.VISIBLE);
        binding.statusSpinner.startAnimation();
        binding.statusIcon.setVisibility(View.GONE);
        binding.statusText.setText(messageRes);
        binding.statusText.setTextColor(getColor(R.color.comment_blue));
    }

    public final void showError(int iconRes, int messageRes, int colorRes) {

        // Replaces the spinner with the given icon, text and colour, re-enables the buttons that
        // showProgress disabled, and reapplies the label and badge for the current file.
        binding.progressRow.setVisibility(View.VISIBLE);
        binding.statusSpinner.stopAnimation();
        binding.statusSpinner.setVisibility(View.GONE);

        binding.statusIcon.setVisibility(View.VISIBLE);
        binding.statusIcon.setImageResource(iconRes);

        binding.statusText.setText(messageRes);
        binding.statusText.setTextColor(getColor(colorRes));

        binding.primaryButton.setEnabled(true);
        binding.secondaryButton.setEnabled(true);
        binding.saveButton.setEnabled(true);
        binding.clearButton.setEnabled(true);

        // With no current file the label, badge and clear button stay as they are.
        if (currentFile == null) return;

        String path = currentFile.getAbsolutePath();
        boolean isTagged = ((ATag) atagHolder.delegate).isTagged(path);

        binding.primaryButton.setText(
                isTagged   ? R.string.button_share  :
                        fromPicker ? R.string.button_sign    : R.string.button_generic
        );

        binding.tagBadge.setVisibility(isTagged ? View.VISIBLE : View.GONE);
        if (isTagged) {
            binding.clearButton.setVisibility(View.GONE);
            pendingHash = null;
        }
    }

    public final void copyToClipboard(String label, String url) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, url);
        cm.setPrimaryClip(clip);

        // The label serves as both the clip label and the toast text, so "Link" gives "Link
        // copied".
        String copied = label.concat(" copied");
        Toast.makeText(this, copied, Toast.LENGTH_SHORT).show();
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  INCOMING INTENT
    // ══════════════════════════════════════════════════════════════════════════

    public final void handleIncomingIntent(Intent intent) {

        // Only ACTION_SEND with a stream URI is handled; other intents and shares without a stream
        // are ignored.
        if (intent == null) return;
        if (!Intent.ACTION_SEND.equals(intent.getAction())) return;

        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (uri == null) return;

        File file = getFileFromUri(uri);
        if (file == null) return;
        currentFile = file;

        // A shared-in file is only displayed, with the generic label; nothing is processed until
        // the user acts.
        displayFile(file, false);
    }

    private File getFileFromUri(Uri uri) {

        // 1️⃣ file:// diretto
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // Resolution tries, in order, a file URI, the MediaStore DATA column, a documents id
            // and finally a private copy. A real path is returned only when it exists, is readable
            // and lies outside this app's data directory; otherwise the next step is tried.
            String filePath = uri.getPath();
            if (filePath == null) {
                return null;
            }
            File f = new File(filePath);
            if (f.exists() && f.canRead() && isOutsideAppData(f)) {
                return f;
            }
            return null;
        }

        // 2️⃣ tentativo DATA
        try (Cursor c = getContentResolver().query(
                uri,
                new String[]{MediaStore.Images.Media.DATA},
                null,
                null,
                null
        )) {
            // Providers that lack the DATA column, or throw on the query, fall through to the next
            // attempt.
            if (c != null && c.moveToFirst()) {

                int col = c.getColumnIndex(MediaStore.Images.Media.DATA);

                if (col >= 0) {
                    String path = c.getString(col);
                    if (path != null) {
                        File f = new File(path);
                        if (f.exists() && f.canRead() && isOutsideAppData(f)) {
                            return f;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // 3️⃣ tentativo DOCUMENT ID (SAF)
        try {
            // getDocumentId throws for URIs that are not document URIs; the catch moves on to the
            // copy step.
            String docId = DocumentsContract.getDocumentId(uri);

            if (docId != null) {

                // formato tipico: primary:DCIM/...
                if (docId.startsWith("primary:")) {
                    // A "primary:" id is resolved against external storage: "primary:DCIM/a.jpg"
                    // becomes the external storage directory plus "DCIM/a.jpg".
                    String path = docId.substring("primary:".length());
                    File f = new File(Environment.getExternalStorageDirectory(), path);
                    if (f.exists() && f.canRead() && isOutsideAppData(f)) return f;
                }

                // fallback generico
                if (docId.startsWith("raw:")) {
                    // A "raw:" id carries an absolute path after its 4-character prefix:
                    // "raw:/storage/x.mp4" gives "/storage/x.mp4".
                    File f = new File(docId.substring(4));
                    if (f.exists() && f.canRead() && isOutsideAppData(f)) return f;
                }
            }
        } catch (Exception ignored) {
        }

        // 4️⃣ fallback ultimo: copia locale
        String displayName = null;
        // Tracks whether the provider supplied a display name column; only when it did not is the
        // last path segment used.
        boolean hasDisplayName = false;

        // As with the earlier attempts, an exception from this query is ignored; the name then
        // comes from the URI.
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {

            if (c != null && c.moveToFirst()) {

                int nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIdx >= 0) {
                    displayName = c.getString(nameIdx);
                    hasDisplayName = true;
                }
            }
        } catch (Exception ignored) {
        }

        if (!hasDisplayName) {
            displayName = uri.getLastPathSegment();
        }

        // getName drops any directory part, so "../../x.jpg" becomes "x.jpg" and the copy cannot
        // leave the files directory; an empty name, "." or ".." falls back to "file".
        String name = "file";
        if (displayName != null) {
            String baseName = new File(displayName).getName();
            if (!baseName.isEmpty() && !baseName.equals(".") && !baseName.equals("..")) {
                name = baseName;
            }
        }

        // Copies go directly into the files directory under the chosen name, so two sources with
        // the same name map to the same file.
        File inbox = this.getFilesDir();
        File outFile = new File(inbox, name);

        // An older copy with the same name is replaced, so a new source never shows the content of
        // an earlier one.
        if (!outFile.exists() || outFile.delete()) {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                try (FileOutputStream out = new FileOutputStream(outFile)) {
                    // The output stream already created an empty file, so it is deleted when the
                    // provider returns no input stream.
                    if (in == null) {
                        outFile.delete();
                        return null;
                    }

                    // Copied in 8 KiB chunks, writing only the bytes each read returned.
                    byte[] buf = new byte[8192];
                    int r;

                    while ((r = in.read(buf)) != -1) {
                        out.write(buf, 0, r);
                    }
                }
            } catch (Exception e) {
                // An empty or partial copy is not left behind.
                outFile.delete();
                return null;
            }
        }

        return outFile;
    }

    private boolean isOutsideAppData(File f) {
        try {
            // Canonical paths resolve ".." and symbolic links before the prefix test, so a path
            // like "/sdcard/../data/..." is judged by where it really points.
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            // The trailing separator keeps a sibling directory that shares the prefix, such as
            // "pkg.other" beside "pkg", from counting as inside the data directory.
            return !f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // When a path cannot be resolved the file is treated as inside, so the caller rejects
            // it and moves on to the next attempt.
            return false;
        }
    }

}
