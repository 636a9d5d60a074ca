/*
 * Drives tagging from the main screen prepared by TestSupport.startMainScreenReadyToTag. A source
 * is placed in the public Pictures or Movies folder and tagged with the primary button, which
 * yields a copy under an ATag subfolder of that folder. Each test then checks the copy, the status
 * and title texts, and the store row (lookupTag's short id and classify). When the services are
 * reachable, it also checks the registration fetched under the short id. Tests that stop SERVICES
 * with after() restart it with before() in a finally block, so every later test finds it running.
 */
package info.evromex.atag;

import static info.evromex.atag.TestSupport.picture;
import static info.evromex.atag.TestSupport.status;
import static info.evromex.atag.TestSupport.tagThroughPrimaryButton;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import camera.FutureUtils;

import com.ixrovio.atag.ATag;

import info.evromex.atag.data.model.ATagStatus;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Tagging a file from the main screen: the tagged copy, its registration and the store. */
@RunWith(RobolectricTestRunner.class)
public class TaggingTest {
    @ClassRule
    public static final WebServiceStandIn SERVICES = new WebServiceStandIn();

    private MainActivity activity;
    private File pictures;

    @Before
    public void mainScreenReadyToTag() {
        activity = TestSupport.startMainScreenReadyToTag();
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    private String text(int id) {
        return activity.getString(id);
    }

    private String title() {
        return activity.binding.titleText.getText().toString();
    }

    /**
     * Lower-case hex SHA-256 of the whole file, compared with the registration's sha256 so the
     * registration is known to describe the copy's exact bytes.
     */
    private static String sha256(File file) throws Exception {
        return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    }

    /**
     * Checks that the copy is tagged (the native stand-in verifies it), listed in the store as
     * own with its short id, and registered with the services under that id; returns the
     * registration.
     */
    private JSONObject registeredOwnCopy(File copy, String mimeType) throws Exception {
        assertEquals(ATagStatus.VERIFIED, activity.atagHolder.verify(copy.getAbsolutePath()));
        // The short id read here is the key under which the registration is fetched below.
        String shortId = activity.tagStore.lookupTag(copy);
        // Twelve lower-case hex characters; the assertion message shows the id found when it does
        // not match.
        assertTrue(shortId, shortId.matches("[0-9a-f]{12}"));
        assertEquals(1, activity.tagStore.classify(copy));
        JSONObject registration = new JSONObject(TestSupport.get("https://registry.example/v/" + shortId));
        assertEquals(sha256(copy), registration.getString("sha256"));
        assertEquals(mimeType, registration.getString("mime_type"));
        return registration;
    }

    @Test
    public void imagesTaggedThroughThePrimaryButtonAreRegisteredAndStoredAsOwn() throws Exception {
        File copy = tagThroughPrimaryButton(activity, picture(pictures, "beach.png", 1));
        assertEquals(text(R.string.tag_certified), status(activity));
        // The copy keeps the source name inside Pictures/ATag.
        assertEquals(new File(pictures, "ATag/beach.png"), copy);
        JSONObject first = registeredOwnCopy(copy, "image/png");
        assertEquals(text(R.string.status_registered), title());
        assertTrue(activity.binding.tagBadge.isShown());
        TextView saved = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Saved to Pictures/ATag", saved.getText().toString());
        // Its "Open" action views the copy through the app's FileProvider.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The content URI maps the copy's path below the external root under the provider's
        // authority.
        assertEquals("content://info.evromex.atag.fileprovider/external/Pictures/ATag/beach.png", view.getDataString());
        assertEquals("image/png", view.getType());

        File second = tagThroughPrimaryButton(activity, picture(pictures, "forest.jpg", 2));
        // A second source must also reach tag_certified, not the verify status shown for an
        // already tagged source.
        assertEquals(text(R.string.tag_certified), status(activity));
        assertEquals(new File(pictures, "ATag/forest.jpg"), second);
        JSONObject other = registeredOwnCopy(second, "image/jpeg");
        // Two files get distinct short ids but share one rp_id_hash.
        assertNotEquals(first.getString("short_id"), other.getString("short_id"));
        assertEquals(first.getString("rp_id_hash"), other.getString("rp_id_hash"));
    }

    @Test
    public void aVideoTaggedThroughThePrimaryButtonIsRegisteredWithItsFrames() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File clip = TestSupport.file(movies, "clip.mp4", 50_000, System.currentTimeMillis());
        // What the host's media stand-in reads from the tagged copy: 3 s, so 3 frames.
        String copyPath = new File(movies, "ATag/clip.mp4").getAbsolutePath();
        // Set before tagging, since the copy's path is known in advance: the source name inside
        // Movies/ATag.
        TestSupport.videoFrames(new File(copyPath), 3);

        File copy = tagThroughPrimaryButton(activity, clip);
        assertEquals(text(R.string.tag_certified), status(activity));
        assertEquals(copyPath, copy.getAbsolutePath());
        JSONObject registration = registeredOwnCopy(copy, "video/mp4");
        assertEquals("video", registration.getString("kind"));
        assertEquals(3, registration.getJSONArray("frames").length());
        // Frames 0 and 2 carry different pdq_hash values.
        assertNotEquals(registration.getJSONArray("frames").getJSONObject(0).getString("pdq_hash"),
                registration.getJSONArray("frames").getJSONObject(2).getString("pdq_hash"));
    }

    @Test
    public void withTheServicesStandInStoppedFilesAreTaggedOnThisDeviceOnly() throws Exception {
        // Stops the services for this test only; the finally block restarts them even if an
        // assertion fails.
        SERVICES.after();
        try {
            File copy = tagThroughPrimaryButton(activity, picture(pictures, "lake.jpg", 3));
            // Without the services, the image status reads tag_saved_only_image and the title
            // shows status_tag_found rather than status_registered.
            assertEquals(text(R.string.tag_saved_only_image), status(activity));
            assertEquals(text(R.string.status_tag_found), title());
            assertEquals(new File(pictures, "ATag/lake.jpg"), copy);
            assertEquals(ATagStatus.VERIFIED, activity.atagHolder.verify(copy.getAbsolutePath()));
            // Listed as own, without a short id.
            assertNull(activity.tagStore.lookupTag(copy));
            assertEquals(1, activity.tagStore.classify(copy));

            File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            File clip = TestSupport.file(movies, "rain.mp4", 30_000, System.currentTimeMillis());
            File clipCopy = new File(movies, "ATag/rain.mp4");
            // The one frame is set for the copy path before tagging, as in the video test.
            TestSupport.videoFrames(clipCopy, 1);
            assertEquals(clipCopy, tagThroughPrimaryButton(activity, clip));
            assertEquals(text(R.string.tag_saved_only_video), status(activity));
            assertEquals(text(R.string.status_tag_found), title());
            assertNull(activity.tagStore.lookupTag(clipCopy));
            assertEquals(1, activity.tagStore.classify(clipCopy));
        } finally {
            SERVICES.before();
        }
    }

    @Test
    public void aFileClosedWithBackWhileItsReadingRunsIsNotTagged() throws Exception {
        File source = picture(pictures, "dune.jpg", 7);
        // Back is pressed after the primary button but before the reading and the executor's
        // queued work run; the whole sequence must leave uncaughtDuring returning null.
        assertNull(TestSupport.uncaughtDuring(() -> {
            activity.currentFile = source;
            activity.displayFile(source, true);
            activity.binding.primaryButton.performClick();
            activity.onBackPressed();
            TestSupport.readMotion();
            TestSupport.drain(activity.backgroundExecutor);
        }));
        // Back cleared currentFile, and the work that ran afterwards wrote no copy.
        assertNull(activity.currentFile);
        assertFalse(new File(pictures, "ATag/dune.jpg").exists());
    }

    @Test
    public void withAutoSaveSwitchedOffAnImageIsTaggedAsItIsWithoutRegistering() throws Exception {
        File source = picture(pictures, "field.png", 4);
        activity.currentFile = source;
        activity.displayFile(source, true);
        // Auto-save starts on; one click turns it off, as FutureUtils.isAutoSaveEnabled confirms.
        assertTrue(activity.binding.autoSwitch.isChecked());
        activity.binding.autoSwitch.performClick();
        assertFalse(FutureUtils.isAutoSaveEnabled(activity));

        File copy = tagThroughPrimaryButton(activity, source);
        // With auto-save off, the status is tag_applied and no short id is stored, yet the copy is
        // still listed as own.
        assertEquals(text(R.string.tag_applied), status(activity));
        assertEquals(new File(pictures, "ATag/field.png"), copy);
        assertEquals(text(R.string.status_tag_found), title());
        assertNull(activity.tagStore.lookupTag(copy));
        assertEquals(1, activity.tagStore.classify(copy));
        // No QR stamp: the copy is the source's bytes with the tag after them.
        byte[] original = Files.readAllBytes(source.toPath());
        assertArrayEquals(original, Arrays.copyOf(Files.readAllBytes(copy.toPath()), original.length));
        // The delegate is cast to ATag to ask isTagged directly for the copy's path.
        assertTrue(((ATag) activity.atagHolder.delegate).isTagged(copy.getAbsolutePath()));
    }

    @Test
    public void aSourceWhoseTaggedCopyStillHasItsTagShowsTheCopyInsteadOfTaggingAgain() throws Exception {
        File source = picture(pictures, "garden.jpg", 6);
        File copy = tagThroughPrimaryButton(activity, source);
        String shortId = activity.tagStore.lookupTag(copy);

        // The same source again: its tagged copy is shown and verified, no second copy is made.
        assertEquals(copy, tagThroughPrimaryButton(activity, source));
        // verify_tag_valid rather than tag_certified shows the copy was verified, not tagged
        // again, and its short id is unchanged.
        assertEquals(text(R.string.verify_tag_valid), status(activity));
        assertEquals(shortId, activity.tagStore.lookupTag(copy));

        // Once the copy has lost its tags, the source is tagged into a copy of its own name.
        assertEquals(ATagStatus.SUCCESS, activity.atagHolder.removeAllTags(copy.getAbsolutePath()));
        File again = tagThroughPrimaryButton(activity, source);
        assertEquals(text(R.string.tag_certified), status(activity));
        // ATag/garden.jpg still exists without its tag, and the new copy is written as
        // garden-tagged.jpg beside it.
        assertEquals(new File(pictures, "ATag/garden-tagged.jpg"), again);
        assertNotEquals(shortId, activity.tagStore.lookupTag(again));
    }

    @Test
    public void aRevokedIntegrityTokenDiscardsTheCopyAndShowsTheBlockedDialog() throws Exception {
        // The integrity token of this build is read from the ATag delegate and posted to the
        // revoke endpoint before any tagging.
        String token = new String(((ATag) activity.atagHolder.delegate).buildIntegrityToken());
        TestSupport.post("https://registry.example/admin/revoke", new JSONObject().put("integrity_token", token));
        try {
            File source = picture(pictures, "city.jpg", 5);
            // On failure tagThroughPrimaryButton returns the source itself, no copy remains in
            // ATag, and the store has no row for it.
            assertEquals(source, tagThroughPrimaryButton(activity, source));
            assertEquals(text(R.string.err_tagging_failed), status(activity));
            File copy = new File(pictures, "ATag/city.jpg");
            assertFalse(copy.exists());
            assertFalse(activity.tagStore.contains(copy));
            // The latest dialog must be the blocked one, checked by its alertTitle text.
            AlertDialog blocked = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(text(R.string.blocked_title),
                    ((TextView) blocked.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        } finally {
            // A fresh stand-in: the revocation would refuse every later registration of this build.
            SERVICES.after();
            SERVICES.before();
        }
    }
}
