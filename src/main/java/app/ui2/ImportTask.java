/*
 * Runs one job chosen by the integer kind, casting target and payload to whatever that kind needs.
 * Kind 0 tags the current media file away from the UI thread: it copies the file into the tag
 * folder, stamps a QR code, applies the tag through the options holder and, for images when
 * network and registration are available, hashes, signs and POSTs a registration request. It then
 * posts kind 1 back to the UI thread with the resulting status, and kind 1 updates the main screen
 * and banner. The other kinds bind the camera for QR scanning, open decoded URLs, refresh file and
 * URI lists, decode a QR from a picked image, and forward reader or consumer callbacks.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrovio.atag.ATag;
import com.google.android.material.snackbar.Snackbar;

import info.evromex.atag.MainActivity;
import info.evromex.atag.R;
import info.evromex.atag.ScanQrActivity;
import info.evromex.atag.VerifyPickActivity;
import info.evromex.atag.data.model.ATagStatus;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import actions.SnackbarAction;
import app.camera.AppUtils;
import app.camera.analysis.AtagUtils;
import androidx.camera.core.SafeCloseImageReaderProxy;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.core.util.Consumer;
import androidx.camera.lifecycle.ProcessCameraProvider;
import camera.FutureUtils;
import com.google.common.util.concurrent.ListenableFuture;
import t2.OptionsHolder;
import app.image.MainExecutorHolder;
import app.media.PerceptualHash;
import app.media.QrDecoder;
import app.media.ShareUrlParser;
import app.media.TagParams;
import store.RegisterResult;
import app.ui.MultiClickListener;

// Runnable whose work is selected by kind
public final class ImportTask implements Runnable {
    /**
     * Selects the branch in run: values 0 to 11 each have a case, and any other value reaches
     * default, which treats target as a Consumer and hands it payload.
     */
    public final int kind;
    /**
     * Neither field has a fixed type; each kind casts them, so pairing a kind with the wrong
     * objects fails with ClassCastException only when run executes.
     */
    public final Object target, payload;

    /**
     * Argument order is target, kind, payload, which differs from the field order; callers such as
     * the kind 1 post below follow it.
     */
    public ImportTask(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        Object payload = this.payload;
        Object target = this.target;
        switch (kind) {
            // Does blocking file and network work, so it must run off the main thread; every view
            // change goes through runOnUiThread.
            case 0: {
                TaskArgs args = (TaskArgs) target;
                // Queued on the UI thread before any work starts, so it reaches the screen ahead
                // of the stage tasks posted later.
                StepTask r = new StepTask(13, args);
                MainActivity activity = args.activity;
                activity.runOnUiThread(r);
                ATagStatus status = null;
                String appDir = activity.getFilesDir().getAbsolutePath();
                OptionsHolder optionsHolder = activity.atagHolder;
                // The app directory is set before any fileProcess call below uses the holder.
                optionsHolder.setAppDir(appDir);
                // Image registration needs an image file, a network and FutureUtils.canRegister;
                // video needs only the first two, and anything else takes the local-only branch at
                // the end.
                boolean shouldRegisterImage = MainActivity.isImageFile(activity.currentFile) &&
                        AtagUtils.isNetworkAvailable(activity) &&
                        FutureUtils.canRegister(activity);
                boolean shouldRegisterVideo = MainActivity.isVideoFile(activity.currentFile) &&
                        AtagUtils.isNetworkAvailable(activity);
                TagParams tagParams = (TagParams) payload;

                // Each break process leaves status set and jumps to the final post, so kind 1
                // always receives an outcome from these paths.
                process:
                if (shouldRegisterImage) {
                    // pendingName is used once and then cleared, so a later run falls back to the
                    // file's own name.
                    String targetName = activity.pendingName != null ? activity.pendingName : activity.currentFile.getName();
                    activity.pendingName = null;

                    // Stage 10 is posted here; stages 11 and 12 follow when hashing and signing
                    // begin.
                    activity.runOnUiThread(new BackgroundTask(activity, 10));

                    // Decides ownership: a file already in the tag folder is edited in place and
                    // never deleted, while a fresh copy is deleted on every failure path below.
                    boolean alreadyInPlace = AtagUtils.isInTagDirectory(activity.currentFile);
                    File tagFile;

                    if (alreadyInPlace) {
                        tagFile = activity.currentFile;
                    } else {
                        tagFile = AtagUtils.saveTaggedCopy(activity.currentFile, targetName, activity);
                        if (tagFile == null) {
                            status = ATagStatus.FAILED;
                            break process;
                        }
                    }

                    // An empty copy counts as failure even though saveTaggedCopy returned a file.
                    if (tagFile.length() == 0) {
                        if (!alreadyInPlace) tagFile.delete();
                        status = ATagStatus.FAILED;
                        break process;
                    }

                    // The same token goes into the share URL, the signed byte message, the request
                    // fields and, on success, the store entry.
                    String shortId = AppUtils.randomHexToken();
                    String shareUrl = "https://registry.example/v/" + shortId;

                    // The logo is recycled in the finally block whether or not QR creation throws;
                    // it may be null, hence the check there.
                    Bitmap logo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.atag_qr);
                    Bitmap qrBitmap;

                    try {
                        // Generate the QR code for the share URL
                        qrBitmap = MainExecutorHolder.createQrBitmap(shareUrl, logo, shareUrl.replaceFirst("^https?://", ""));
                    } finally {
                        if (logo != null) logo.recycle();
                    }

                    // Without a QR bitmap nothing can be stamped, so the copy is removed and the
                    // run fails.
                    if (qrBitmap == null) {
                        // QR generation failed
                        if (!alreadyInPlace) tagFile.delete();
                        status = ATagStatus.FAILED;
                        break process;
                    }

                    try {
                        // The QR is stamped into tagFile in place. A false result ends the
                        // registration path after a plain local tag, a thrown exception fails the
                        // run, and true continues to hashing.
                        if (!MainExecutorHolder.stampQr(tagFile, qrBitmap, tagFile).success) {
                            // Apply the tag locally without registering it
                            status = optionsHolder.fileProcess(tagFile.getAbsolutePath(),
                                    tagParams.mode, tagParams.level, tagParams.flags,
                                    tagParams.primaryValues, tagParams.secondaryValues, tagParams.options);
                            // On success the screen switches to the tagged file and the store
                            // entry gets a null id, marking it as not registered.
                            if (status == ATagStatus.SUCCESS) {
                                activity.currentFile = tagFile;
                                activity.tagStore.addEntry(tagFile, 1, null);
                                activity.scanMedia(tagFile);
                            } else if (!alreadyInPlace) {
                                tagFile.delete();
                            }
                            break process;
                        }
                    } catch (Exception e) {
                        e.getMessage();
                        if (!alreadyInPlace) tagFile.delete();
                        status = ATagStatus.FAILED;
                        break process;
                    } finally {
                        // Runs on all three outcomes above, including the break process exits.
                        qrBitmap.recycle();
                    }

                    // The perceptual hashes are taken from the stamped file before fileProcess
                    // runs, while the SHA-256 below covers the bytes after it.
                    byte[] pdqHash;
                    byte[] pdqSq30;
                    byte[] pdqAbs800;
                    try {
                        activity.runOnUiThread(new BackgroundTask(activity, 11));
                        // Compute PDQ hashes
                        pdqHash = PerceptualHash.hashFile(tagFile);
                        pdqSq30 = PerceptualHash.hashFileScaled(tagFile);
                        pdqAbs800 = PerceptualHash.hashFileFixedSize(tagFile);
                    } catch (Exception e) {
                        e.getMessage();
                        if (!alreadyInPlace) tagFile.delete();
                        status = ATagStatus.FAILED;
                        break process;
                    }

                    // Apply the ATag
                    status = optionsHolder.fileProcess(tagFile.getAbsolutePath(),
                            tagParams.mode, tagParams.level, tagParams.flags,
                            tagParams.primaryValues, tagParams.secondaryValues, tagParams.options);

                    // The fileProcess status is kept as is, so kind 1 can show NOT_VALID or
                    // NOT_ALIVE messages rather than a generic failure.
                    if (status != ATagStatus.SUCCESS) {
                        if (!alreadyInPlace) tagFile.delete();
                        break process;
                    }

                    byte[] imageSha256;
                    try {
                        // SHA-256 always yields 32 bytes, matching its slot in the byte message.
                        imageSha256 = MainActivity.computeSha256(tagFile);
                    } catch (Exception e) {
                        e.getMessage();
                        if (!alreadyInPlace) tagFile.delete();
                        status = ATagStatus.FAILED;
                        break process;
                    }

                    // The same hash selects the signing key for both signatures below, so without
                    // it nothing can be signed.
                    byte[] rpIdHash = ((ATag)optionsHolder.delegate).getRpIdHash();
                    if (rpIdHash == null) {
                        if (!alreadyInPlace) tagFile.delete();
                        status = ATagStatus.FAILED;
                        break process;
                    }

                    char[] tokenChars = ((ATag) optionsHolder.delegate).buildIntegrityToken();
                    if (tokenChars == null) {
                        if (!alreadyInPlace) tagFile.delete();
                        status = ATagStatus.FAILED;
                        break process;
                    }

                    String integrityToken = new String(tokenChars);
                    // The char array is zeroed once the String holds the token; the String itself
                    // is still used in the message and the request.
                    Arrays.fill(tokenChars, '\0');

                    // Compute ANDROID_ID
                    ATag aTag = (ATag) optionsHolder.delegate;
                    // Stays null when the tag object has no context.
                    String deviceId = null;

                    if (aTag.context != null) {
                        deviceId = Settings.Secure.getString(aTag.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    }

                    // Metadata for atag_signature
                    String mimeType = tagFile.getName().toLowerCase(java.util.Locale.US)
                            .endsWith(".png") ? "image/png" : "image/jpeg";

                    activity.runOnUiThread(new BackgroundTask(activity, 12));

                    // Sixteen random bytes encode to a 24-character Base64 string, the last two
                    // characters being padding.
                    byte[] nonceBytes = new byte[16];
                    new java.security.SecureRandom().nextBytes(nonceBytes);
                    String nonce = Base64.encodeToString(nonceBytes, Base64.NO_WRAP);

                    // Whole seconds since the epoch, not milliseconds.
                    long timestamp = System.currentTimeMillis() / 1000L;

                    // NO_WRAP keeps each encoding on one line, so no newline enters the JSON or
                    // the joined message.
                    String rpIdHashB64 = Base64.encodeToString(rpIdHash, Base64.NO_WRAP);
                    String imageSha256B64 = Base64.encodeToString(imageSha256, Base64.NO_WRAP);
                    String pdqHashB64 = Base64.encodeToString(pdqHash, Base64.NO_WRAP);
                    String pdqHashSq30B64 = Base64.encodeToString(pdqSq30, Base64.NO_WRAP);
                    String pdqHashAbs800B64 = Base64.encodeToString(pdqAbs800, Base64.NO_WRAP);

                    // Byte message for atag_signature: short_id_bytes || sha256 || pdq || sq30 || abs800
                    byte[] shortIdBytes = shortId.getBytes(StandardCharsets.US_ASCII);
                    // Sized as the token length plus four 32-byte slots, so each hash must be
                    // exactly 32 bytes: a longer one throws BufferOverflowException and a shorter
                    // one leaves trailing zeros. For example a 16-character token gives 144 bytes.
                    byte[] atagMsg = ByteBuffer.allocate(shortIdBytes.length + 32 + 32 + 32 + 32)
                            .put(shortIdBytes).put(imageSha256).put(pdqHash).put(pdqSq30).put(pdqAbs800).array();

                    // Arrays.copyOf passes fresh arrays, so whatever the signer does to its
                    // arguments leaves rpIdHash intact for the second signature.
                    byte[] atagSig = ((ATag) optionsHolder.delegate).signDataByRpIdHash(
                            Arrays.copyOf(rpIdHash, rpIdHash.length),
                            Arrays.copyOf(atagMsg, atagMsg.length));

                    RegisterResult result;

                    // fromCode decides the result code; any outcome other than 1 or 4 ends in the
                    // saved-only branch further down.
                    if (atagSig == null || atagSig.length == 0) {
                        result = RegisterResult.fromCode("atag_signature failed", 0);
                    } else {
                        // The request signature below covers twelve fields joined by '|' in the
                        // same order as the JSON fields; the Base64 and hex values cannot contain
                        // that separator.
                        String atagSigB64 = Base64.encodeToString(atagSig, Base64.NO_WRAP);

                        // Request signature over all fields
                        String msg = String.join("|", deviceId, rpIdHashB64, shortId, imageSha256B64,
                                pdqHashB64, pdqHashSq30B64, pdqHashAbs800B64, atagSigB64, mimeType, String.valueOf(timestamp),
                                nonce, integrityToken);

                        byte[] sig = ((ATag) optionsHolder.delegate).signDataByRpIdHash(
                                Arrays.copyOf(rpIdHash, rpIdHash.length),
                                msg.getBytes(StandardCharsets.UTF_8));

                        if (sig == null || sig.length == 0) {
                            result = RegisterResult.fromCode("request signature failed", 0);
                        } else {
                            String sigB64 = Base64.encodeToString(sig, Base64.NO_WRAP);

                            try {
                                // Field names must match the joined message; timestamp is sent as
                                // a JSON number while the message holds its decimal text.
                                JSONObject req = new JSONObject();
                                req.put("device_id", deviceId);
                                req.put("rp_id_hash", rpIdHashB64);
                                req.put("short_id", shortId);
                                req.put("sha256", imageSha256B64);
                                req.put("pdq_hash", pdqHashB64);
                                req.put("pdq_hash_sq30", pdqHashSq30B64);
                                req.put("pdq_hash_abs800", pdqHashAbs800B64);
                                req.put("atag_signature", atagSigB64);
                                req.put("mime_type", mimeType);
                                req.put("timestamp", timestamp);
                                req.put("nonce", nonce);
                                req.put("integrity_token", integrityToken);
                                req.put("signature", sigB64);

                                // Connect and read each time out after ten seconds; a timeout is
                                // an IOException and becomes code 5.
                                HttpURLConnection conn = (HttpURLConnection) new URL("https://registry.example/tag/register").openConnection();
                                conn.setRequestMethod("POST");
                                conn.setRequestProperty("Content-Type", "application/json");
                                conn.setConnectTimeout(10000);
                                conn.setReadTimeout(10000);
                                conn.setDoOutput(true);
                                // try-with-resources closes the body stream before getResponseCode
                                // sends the request and waits for the reply.
                                try (java.io.OutputStream os = conn.getOutputStream()) {
                                    os.write(req.toString().getBytes(StandardCharsets.UTF_8));
                                }

                                int responseCode = conn.getResponseCode();
                                // Only 200 counts as registered; a body that does not parse as
                                // JSON throws JSONException and ends as code 6 in the general
                                // catch.
                                if (responseCode == 200) {
                                    String body = AppUtils.readStream(conn.getInputStream());
                                    JSONObject resp = new JSONObject(body);
                                    String returnedShortId = resp.optString("short_id", shortId);
                                    String verifyUrl = resp.optString("url", "https://registry.example/v/" + shortId);
                                    result = new RegisterResult(null, 1);
                                } else {
                                    // The error body is read on a best-effort basis and stays null
                                    // if reading fails.
                                    String body = null;
                                    try {
                                        body = AppUtils.readStream(conn.getErrorStream());
                                    } catch (Exception ignored) {
                                    }
                                    // Codes map as follows: 409 gives 2, 403 with a revocation
                                    // body gives 4, 401 or any other 403 goes through fromCode,
                                    // and anything else, for example 500, gives 6.
                                    if (responseCode == 409) {
                                        result = new RegisterResult("short_id collision", 2);
                                    } else if (responseCode == 403 && AppUtils.isTokenRevoked(body)) {
                                        result = new RegisterResult(body, 4);
                                    } else if (responseCode == 401 || responseCode == 403) {
                                        result = RegisterResult.fromCode(body, responseCode);
                                    } else {
                                        result = new RegisterResult(body, 6);
                                    }
                                }
                            } catch (IOException e) {
                                e.getMessage();
                                // Network failures give code 5, and any other exception gives code
                                // 6 in the catch below.
                                result = new RegisterResult(e.getMessage(), 5);
                            } catch (Exception e) {
                                e.getMessage();
                                result = new RegisterResult(e.getMessage(), 6);
                            }
                        }
                    }

                    // Revocation fails the run even for an in-place file, which is kept but not
                    // recorded; stage 9 is posted to the UI.
                    if (result.code == 4) {
                        // 403 with a revocation reason
                        if (!alreadyInPlace) tagFile.delete();
                        activity.runOnUiThread(new BackgroundTask(activity, 9));
                        status = ATagStatus.FAILED;
                    } else if (result.code == 1) {
                        activity.currentFile = tagFile;
                        activity.tagRegistered = true;
                        activity.tagStore.addEntry(tagFile, 1, shortId);
                        activity.scanMedia(tagFile);
                        status = ATagStatus.SUCCESS;
                    } else {
                        // Any other outcome marks the tag as saved only, which kind 1 shows as a
                        // separate message.
                        activity.tagSaved = true;
                        // An in-place file already carries the applied tag, so it is kept as a
                        // local success.
                        if (alreadyInPlace) {
                            activity.currentFile = tagFile;
                            activity.tagStore.addEntry(tagFile, 1, null);
                            activity.scanMedia(tagFile);
                            status = ATagStatus.SUCCESS;
                        } else {
                            // The QR-stamped copy is discarded and a fresh copy is made from
                            // currentFile, which still points at the original because it is
                            // reassigned only on success. The tag is then applied to that copy
                            // without a QR code.
                            tagFile.delete();
                            activity.runOnUiThread(new BackgroundTask(activity, 13));
                            File savedTagFile = AtagUtils.saveTaggedCopy(activity.currentFile, targetName, activity);
                            if (savedTagFile == null) {
                                status = ATagStatus.FAILED;
                            } else {
                                status = optionsHolder.fileProcess(savedTagFile.getAbsolutePath(),
                                        tagParams.mode, tagParams.level, tagParams.flags,
                                        tagParams.primaryValues, tagParams.secondaryValues, tagParams.options);
                                // A failed second attempt removes only the second copy, since the
                                // first one is already gone.
                                if (status != ATagStatus.SUCCESS) {
                                    savedTagFile.delete();
                                } else {
                                    activity.currentFile = savedTagFile;
                                    activity.tagStore.addEntry(savedTagFile, 1, null);
                                    activity.scanMedia(savedTagFile);
                                }
                            }
                        }
                    }
                } else if (shouldRegisterVideo) {
                    // Video registration is handled entirely by MainActivity, which returns the
                    // status.
                    status = MainActivity.processAndRegister(activity, tagParams);
                } else {
                    // Local-only branch with no network call; pendingName is cleared in both
                    // sub-branches.
                    boolean alreadyInPlace = AtagUtils.isInTagDirectory(activity.currentFile);
                    File tagFile;

                    if (alreadyInPlace) {
                        tagFile = activity.currentFile;
                        activity.pendingName = null;
                    } else {
                        String targetName = activity.pendingName != null ? activity.pendingName : activity.currentFile.getName();
                        activity.pendingName = null;
                        tagFile = AtagUtils.saveTaggedCopy(activity.currentFile, targetName, activity);
                    }

                    // Null only when the copy could not be made.
                    if (tagFile == null) {
                        status = ATagStatus.FAILED;
                    } else {
                        status = optionsHolder.fileProcess(tagFile.getAbsolutePath(),
                                tagParams.mode, tagParams.level, tagParams.flags,
                                tagParams.primaryValues, tagParams.secondaryValues, tagParams.options);

                        if (status == ATagStatus.SUCCESS) {
                            activity.currentFile = tagFile;
                            activity.tagStore.addEntry(tagFile, 1, null);
                            activity.scanMedia(tagFile);
                        } else if (!alreadyInPlace) {
                            tagFile.delete();
                        }
                    }
                }

                // Hands the status back to the UI thread as kind 1 with the same arguments.
                activity.runOnUiThread(new ImportTask(args, 1, status));
                break;
            }
            // Runs on the UI thread with the status from kind 0 as payload.
            case 1: {
                TaskArgs args = (TaskArgs) target;
                MainActivity activity = args.activity;

                // File size is refreshed whatever the status, showing the tagged file on success
                // or the unchanged one otherwise.
                activity.binding.sizeText.setText(MainActivity.formatFileSize(activity.currentFile.length()));

                if ((ATagStatus)payload == ATagStatus.SUCCESS) {
                    activity.updateStatusUi(true, Boolean.TRUE);
                    activity.binding.nameText.setText(activity.currentFile.getName());
                    activity.updatePreview(activity.currentFile);
                    activity.binding.switchRow.setVisibility(View.GONE);
                    activity.binding.tagBadge.setVisibility(View.VISIBLE);

                    // The snackbar names the last two folders, for example
                    // /storage/Pictures/ATag/x.jpg gives "Pictures/ATag"; a file with no parent
                    // gets a fixed phrase.
                    File parent = activity.currentFile.getParentFile();
                    String targetDir;
                    if (parent == null) {
                        targetDir = "your ATag folder";
                    } else {
                        File grandParent = parent.getParentFile();
                        targetDir = (grandParent != null ? grandParent.getName() + "/" : "") + parent.getName();
                    }
                    String snackMessage = activity.getString(R.string.snackbar_saved_to, targetDir);

                    Snackbar snackbar = Snackbar.make(activity.binding.root, snackMessage, Snackbar.LENGTH_LONG);
                    // The snackbar action receives the same args, giving it access to the
                    // activity.
                    SnackbarAction snackbarAction = new SnackbarAction(5, args);
                    // Label of the snackbar action
                    snackbar.setAction(R.string.action_open, snackbarAction);
                    snackbar.show();
                }

                // For SUCCESS a registered tag wins over saved-only, which wins over plain
                // applied; both flags come from kind 0 and are not reset here.
                switch ((ATagStatus)payload) {
                    case SUCCESS:
                        if (activity.tagRegistered)
                            activity.showError(R.drawable.atag_ok, R.string.tag_certified, R.color.green);
                        else if (activity.tagSaved)
                            activity.showError(R.drawable.atag_ok,
                                    MainActivity.isVideoFile(activity.currentFile)
                                            ? R.string.tag_saved_only_video
                                            : R.string.tag_saved_only_image,
                                    R.color.amber);
                        else
                            activity.showError(R.drawable.atag_ok, R.string.tag_applied, R.color.green);
                        break;
                    case NOT_VALID:
                        activity.showError(R.drawable.atag_can_two, R.string.err_no_valid_endpoint, R.color.red);
                        break;
                    case NOT_ALIVE:
                        activity.showError(R.drawable.atag_can_two, R.string.err_endpoint_not_responding, R.color.amber);
                        break;
                    // Covers FAILED and any other status. A missing public key selects the
                    // revoked-or-absent text, and an exception while checking is treated as a
                    // present key, giving the generic failure text.
                    default: {
                        boolean hasKey;
                        try {
                            hasKey = ((ATag) activity.atagHolder.delegate).getPublicKey() != null;
                        } catch (Exception e) {
                            hasKey = true;
                        }
                        activity.showError(R.drawable.atag_can_two,
                                !hasKey ? R.string.err_key_revoked_or_absent : R.string.err_tagging_failed,
                                R.color.red);
                        break;
                    }
                }
                break;
            }
            // payload is the camera provider future; get() blocks until it completes.
            case 2: {
                ListenableFuture<ProcessCameraProvider> providerFuture = (ListenableFuture<ProcessCameraProvider>) payload;
                int i = ScanQrActivity.DEFAULT_CODE;
                ScanQrActivity activity = (ScanQrActivity) target;
                try {
                    ProcessCameraProvider cameraProvider = providerFuture.get();
                    Preview cameraPreview = new Preview.Builder().build();
                    cameraPreview.setSurfaceProvider(activity.previewView.getSurfaceProvider());

                    ImageAnalysis.Builder analysisOptions = new ImageAnalysis.Builder();
                    // Frames arriving while the analyzer is busy are dropped and only the newest
                    // one is kept.
                    analysisOptions.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
                    ImageAnalysis imageAnalysis = analysisOptions.build();

                    // Each frame is analysed on the activity's executor by an OptionsHolder of
                    // kind 16 wrapping the activity.
                    imageAnalysis.setAnalyzer(activity.executor, new OptionsHolder(16, activity));

                    // Bind the lifecycle
                    cameraProvider.unbindAll();
                    // unbindAll has cleared earlier use cases, so binding again does not stack old
                    // ones; preview and analysis then follow the activity's lifecycle on the back
                    // camera.
                    cameraProvider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA,
                            cameraPreview, imageAnalysis);
                } catch (Exception e) {
                    // Any failure in setup shows a toast and closes the scanner.
                    e.getMessage();
                    android.widget.Toast.makeText(activity,
                            R.string.err_camera_init, android.widget.Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
                break;
            }
            // target is an OptionsHolder whose delegate is the scan activity; the decoded URL is
            // opened and the scanner closes whether or not that works.
            case 3: {
                String url = (String)payload;
                OptionsHolder wrp = (OptionsHolder)target;
                int nm = ScanQrActivity.DEFAULT_CODE;
                ScanQrActivity activity = (ScanQrActivity) wrp.delegate;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
                    // NEW_TASK lets the viewer start as its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    android.widget.Toast.makeText(activity,
                            R.string.err_no_browser, android.widget.Toast.LENGTH_SHORT).show();
                }
                activity.finish();
                break;
            }
            // Returns without touching views when the fragment's binding is null; otherwise the
            // empty view and the list swap visibility.
            case 4: {
                MainFragment allFilesFra = (MainFragment)target;
                if (allFilesFra.binding == null) return;
                ArrayList list = (ArrayList) payload;
                boolean empty = list.isEmpty();
                ((LinearLayout) allFilesFra.binding.emptyView).setVisibility(empty ? View.VISIBLE : View.GONE);
                ((RecyclerView) allFilesFra.binding.recyclerView).setVisibility(empty ? View.GONE : View.VISIBLE);
                allFilesFra.adapter.setFiles(list);
                // The follow-up task is posted to the RecyclerView, so it runs after the new list
                // has been handed to the adapter, and only when there are files.
                if (!empty) ((RecyclerView) allFilesFra.binding.recyclerView).post(new FileLoadTask(allFilesFra, 1));
                break;
            }
            // Same flow as kind 4, for the untagged-files fragment and its own follow-up task.
            case 5: {
                ToolsFragment untaggedFra = (ToolsFragment)target;
                if (untaggedFra.binding == null) return;
                ArrayList untaggedSource = (ArrayList) payload;
                boolean noUntagged = untaggedSource.isEmpty();
                ((LinearLayout) untaggedFra.binding.emptyView).setVisibility(noUntagged ? View.VISIBLE : View.GONE);
                ((RecyclerView) untaggedFra.binding.recyclerView).setVisibility(noUntagged ? View.GONE : View.VISIBLE);
                untaggedFra.adapter.setFiles(untaggedSource);
                if (!noUntagged) ((RecyclerView) untaggedFra.binding.recyclerView).post(new UntaggedFileLoadTask(untaggedFra, 1));
                break;
            }
            case 6: {
                VerifyPickActivity activity = (VerifyPickActivity)target;

                UriAdapter adapter = activity.adapter;
                // The adapter's list is replaced outright, so a full notifyDataSetChanged is used
                // instead of item-level updates.
                ArrayList<Uri> uris = adapter.uris = (ArrayList<Uri>)payload;
                // Refresh the list
                adapter.notifyDataSetChanged();
                // countText is shown only when the new list is empty.
                activity.countText.setVisibility(uris.isEmpty() ? View.VISIBLE : View.GONE);
                break;
            }
            // Runs off the main handler and posts every result back to it.
            case 7: {
                VerifyPickActivity activity = (VerifyPickActivity)target;
                Uri uri = (Uri)payload;

                // A null bitmap posts VerifyPickTask 1, a missing QR posts 2 and an unrecognised
                // share URL posts 3.
                Bitmap bitmap = activity.decodeScaledBitmap(uri, 2400);

                Handler mainHandler = activity.mainHandler;

                if (bitmap == null) {
                    mainHandler.post(new VerifyPickTask(activity, 1));
                    break;
                }

                String decoded;
                try {
                    decoded = QrDecoder.decodeBitmap(bitmap);
                } finally {
                    // Recycled in finally, so the bitmap is freed even if decoding throws.
                    bitmap.recycle();
                }

                if (decoded == null) {
                    mainHandler.post(new VerifyPickTask(activity, 2));
                } else {
                    String videoId = ShareUrlParser.extractVideoId(decoded);
                    if (videoId == null) {
                        mainHandler.post(new VerifyPickTask(activity, 3));
                    } else {
                        // Passes the full decoded text on, not the extracted id.
                        mainHandler.post(new ImportTask(activity, 8, decoded));
                    }
                }
                break;
            }
            // Unlike kind 3, the activity finishes only after startActivity succeeds and stays
            // open when no browser can handle the URL.
            case 8: {
                String url = (String) payload;
                VerifyPickActivity activity = (VerifyPickActivity) target;

                try {
                    Intent shareIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(shareIntent);
                    activity.finish();
                } catch (Exception e) {
                    android.widget.Toast.makeText(activity,
                            R.string.err_no_browser, android.widget.Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Calls the listener held in payload with the reader held in target.
            case 9: {
                ImageReaderProxy observer = (ImageReaderProxy)target;
                ((ImageReaderProxy.OnImageAvailableListener)payload).onImageAvailable(observer);
                break;
            }
            // Closes target, then payload when it is not null.
            case 10: {
                ((SafeCloseImageReaderProxy)target).safeClose();
                SafeCloseImageReaderProxy obs = (SafeCloseImageReaderProxy) payload;
                if (obs != null)
                    obs.safeClose();
                break;
            }
            // Here payload is the Consumer and receives target; default below swaps the roles.
            case 11: {
                ((Consumer)payload).accept(target);
                break;
            }
            default:
                Consumer dispatcher = (Consumer)target;
                dispatcher.accept(payload);
        }
    }
}
