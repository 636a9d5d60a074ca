/*
 * Runs one of thirteen numbered actions on a MainActivity, chosen by mode, and any other value
 * sets a fallback status text. Modes 0, 3, 4 and 5 do the slower work: startup checks, checking a
 * file's tags, asking a remote service about a tag's proof, and removing tags. They hand every
 * screen change to runOnUiThread, either as another BackgroundTask (modes 1, 2 and 6) or as a
 * StatusUiTask or ActionRunnable that carries the result. The remaining modes only change views or
 * start activities. Modes 3, 4 and 5 all work on the activity's currentFile through its
 * atagHolder.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;

import com.ixrovio.atag.ATag;

import info.evromex.atag.MainActivity;
import info.evromex.atag.OnboardingActivity;
import info.evromex.atag.R;
import info.evromex.atag.data.model.ATagStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

import tasks.ActionRunnable;
import com.upokecenter.cbor.CBORObject;
import verification.VerifyResult;

/**
 * Dispatcher for the {@link MainActivity} work that runs on a background thread or the UI thread.
 * The {@code mode} selector picks the action.
 */
public final class BackgroundTask implements Runnable {
    /**
     * Selector for the switch in run. Values 0 to 12 have their own case, and every other value
     * falls to the default status text.
     */
    public final int mode;
    public final MainActivity activity;

    public BackgroundTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                // The delegate is initialized only when a holder exists, and the same holder also
                // gates the loading path below.
                if (activity.atagHolder != null) {
                    ((ATag) activity.atagHolder.delegate).initialize(activity);
                }

                final File atagDb = new File(activity.getFilesDir(), "ATAG.db");
                // The loading path needs all three conditions: a sensor, a holder and no ATAG.db
                // in the files directory. If any one fails, the onboarding flag is checked
                // instead.
                if (activity.sensorHelper.sensor != null && activity.atagHolder != null && !atagDb.exists()) {
                    // The loading overlay (mode 1) is queued on the UI thread before the sensor
                    // reading is requested.
                    activity.runOnUiThread(new BackgroundTask(activity, 1));

                    activity.sensorHelper.requestSensorReading(new TaskArgs(activity, 0));
                } else if (!activity.getSharedPreferences("atag_prefs", Context.MODE_PRIVATE).getBoolean("onboarding_complete", false)) {
                    // A missing onboarding_complete key reads as false, so onboarding opens
                    // whenever the key was never written. Onboarding is not checked at all when
                    // the loading path was taken.
                    activity.runOnUiThread(new BackgroundTask(activity, 2));
                }

                break;
            }

            // Posted from mode 0 to run on the UI thread. It covers the content with the loading
            // overlay and its spinner.
            case 1: {
                activity.binding.loadingOverlay.setVisibility(View.VISIBLE);
                activity.binding.contentLayout.setVisibility(View.GONE);
                activity.binding.loadingSpinner.startAnimation();
                activity.binding.loadingText.setText(R.string.loading_initializing);
                break;
            }

            case 2: {
                // Show the onboarding activity
                activity.startActivity(new Intent(activity, OnboardingActivity.class));
                break;
            }

            case 3: {
                // The file is read once: one closed with Back before the check runs is not
                // checked, and another file opened meanwhile keeps its tags.
                final File checked = activity.currentFile;
                if (checked == null) break;
                final String appDir = activity.getFilesDir().getAbsolutePath();
                // The app directory is set on the holder before verify is given the file's
                // absolute path.
                activity.atagHolder.setAppDir(appDir);

                final ATagStatus status = activity.atagHolder.verify(checked.getAbsolutePath());

                // Only NOT_VALID strips the tags from the file. Every other status leaves the file
                // unchanged before the result is shown.
                if (status == ATagStatus.NOT_VALID) {
                    activity.atagHolder.removeAllTags(checked.getAbsolutePath());
                }

                // Selector 0 sends StatusUiTask to its verification branch, which picks the
                // message for this status.
                activity.runOnUiThread(new StatusUiTask(activity, status, 0));
                break;
            }

            case 4: {
                // Reads the tag's proof data and asks the verify-proof service whether it is
                // anchored. Every outcome, including failure, ends as a VerifyResult posted
                // through ActionRunnable, except a missing rpIdHash, which shows the mode 6 error
                // instead.
                final String file = activity.currentFile.getAbsolutePath();
                byte[] rawTag = ((ATag) activity.atagHolder.delegate).extractTag(file);
                byte[] rpIdHash = null;
                // An absent or empty tag skips decoding and leaves rpIdHash null.
                if (rawTag != null && rawTag.length != 0) {
                    try {
                        CBORObject authData = CBORObject.DecodeFromBytes(rawTag);
                        // The byte string under entry 2 of the decoded CBOR object is taken as the
                        // full ID.
                        CBORObject sig = authData.get(2);
                        if (null != sig) {
                            byte[] fullId = sig.GetByteString();
                            // The first 32 bytes of the full ID is the rpIdHash
                            if (fullId.length >= 32) {
                                // IDs shorter than 32 bytes leave rpIdHash null. Longer ones are
                                // cut, so a 37-byte ID keeps bytes 0 to 31.
                                rpIdHash = Arrays.copyOf(fullId, 32);
                            }
                        }
                    } catch (Exception e) {
                        // Unparsable tag: treated as having no rpIdHash
                    }
                }
                // No tag, an unparsable tag, a missing entry and a short ID all end here. No
                // request is made, and the UI shows mode 6.
                if (rpIdHash == null) {
                    activity.runOnUiThread(new BackgroundTask(activity, 6));
                    return;
                }

                // NO_WRAP keeps the Base64 text on one line. The 32 bytes encode to 44 characters
                // ending in one '='.
                String rpIdHashB64 = android.util.Base64.encodeToString(rpIdHash, android.util.Base64.NO_WRAP);

                VerifyResult verifyResult;
                try {
                    JSONObject json = new JSONObject();
                    json.put("rp_id_hash", rpIdHashB64);

                    HttpURLConnection conn = (HttpURLConnection)
                            new URL("https://proof-service.example" + "/verify-proof").openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    // Connect and read each wait up to 10000 ms, i.e. 10 seconds. A timeout throws
                    // and lands in the catch below as a network error.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);

                    // The JSON body is written and the stream closed before the response code is
                    // read.
                    OutputStream os = conn.getOutputStream();
                    try {
                        os.write(json.toString().getBytes(StandardCharsets.UTF_8));
                    } finally {
                        os.close();
                    }

                    int responseCode = conn.getResponseCode();
                    // A 404 maps to the not-found message. Any other non-200 code, e.g. 500,
                    // becomes 'Server error (HTTP 500)'.
                    if (responseCode == 404) {
                        verifyResult = VerifyResult.error("Credential not found or not yet anchored");
                    } else if (responseCode != 200) {
                        verifyResult = VerifyResult.error("Server error (HTTP " + responseCode + ")");
                    } else {
                        StringBuilder response = new StringBuilder();
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                        try {
                            String line;
                            // readLine drops line breaks, so a multi-line body is joined into one
                            // string before parsing.
                            while ((line = reader.readLine()) != null) {
                                response.append(line);
                            }
                        } finally {
                            reader.close();
                        }

                        // proof_valid and anchored are required: getBoolean throws if either is
                        // missing, and the catch turns that into a 'Network error' result. The
                        // other fields fall back to null or 0 when absent.
                        JSONObject resp = new JSONObject(response.toString());
                        verifyResult = new VerifyResult(
                                resp.getBoolean("proof_valid"),
                                resp.getBoolean("anchored"),
                                resp.optString("merkle_root", null),
                                resp.optString("leaf_hash", null),
                                resp.optString("merkle_proof", null),
                                resp.optLong("anchor_timestamp", 0),
                                resp.optString("tx_hash", null),
                                resp.optString("polygonscan_url", null),
                                resp.optString("contract_address", null),
                                resp.optString("chain_name", null),
                                resp.optInt("chain_id", 0),
                                null);
                    }
                } catch (Exception e) {
                    // Any exception from building the body, connecting, I/O or parsing ends here.
                    // A null message gives the text 'Network error: null'.
                    verifyResult = VerifyResult.error("Network error: " + e.getMessage());
                }

                final VerifyResult _r = verifyResult;
                // The result from any branch is handed to the UI thread via ActionRunnable with
                // selector 28.
                activity.runOnUiThread(new ActionRunnable(activity, 28, _r));
                break;
            }

            case 5: {
                // Tags are removed first. The stored row and the media scan follow only when
                // removal returns SUCCESS, but the result is shown in every case.
                final ATagStatus removed = activity.atagHolder.removeAllTags(activity.currentFile.getAbsolutePath());

                if (removed == ATagStatus.SUCCESS) {
                    final SQLiteOpenHelper tagStore = activity.tagStore;
                    final File currentFile = activity.currentFile;
                    if (currentFile != null) {
                        String canonicalPath;
                        try {
                            // The row is matched by canonical path, falling back to the absolute
                            // path when resolving the canonical path throws.
                            canonicalPath = currentFile.getCanonicalPath();
                        } catch (Exception e) {
                            canonicalPath = currentFile.getAbsolutePath();
                        }
                        try {
                            // A database failure here stops neither the media scan nor the result
                            // display.
                            tagStore.getWritableDatabase().delete("tagged_files", "path = ?", new String[]{canonicalPath});
                        } catch (Exception e) {
                            // The stored entry is best-effort only
                        }
                    }
                    // Asks the activity to rescan the changed file.
                    activity.scanMedia(activity.currentFile);
                }

                // Selector 1 sends StatusUiTask to its removal branch.
                activity.runOnUiThread(new StatusUiTask(activity, removed, 1));
                break;
            }

            // Posted from mode 4 when no rpIdHash could be read.
            case 6:
                // Not atagged file
                activity.showError(2131165394, 2131755329, 2131034888);
                break;

            // Modes 7 and 11 set the same help text, as do modes 8 and 12.
            case 7:
                activity.binding.statusText.setText(R.string.scan_file_take_video_help);
                break;

            case 8:
                activity.binding.statusText.setText(R.string.message_open);
                break;

            case 9:
                MainActivity.showPermissionDialog(activity);
                break;

            case 10:
                activity.binding.statusText.setText(R.string.scan_file_sign_help);
                break;

            case 11:
                activity.binding.statusText.setText(R.string.scan_file_take_video_help);
                break;

            case 12:
                activity.binding.statusText.setText(R.string.message_open);
                break;

            // Reached by 13 and above or by any negative selector.
            default:
                activity.binding.statusText.setText(R.string.progress_local_fallback);
                break;
        }
    }
}
