/*
 * Robolectric tests of the checks run on a file shown by MainActivity: verification, online match
 * lookup, the anchored proof, tag removal, sharing and share-link QR codes. A class rule starts
 * the web services once, and each test starts from TestSupport's ready-to-tag main screen and
 * writes its pictures into the public Pictures folder. Files are tagged either locally with
 * tagWithOwnKey or through the primary button, which also makes a tag-store entry with a short id.
 * Background work is awaited by polling for a button to be enabled again or for a status text, and
 * results are read from the status line, title, dialogs and started intents.
 */
package info.evromex.atag;

import static info.evromex.atag.TestSupport.picture;
import static info.evromex.atag.TestSupport.status;
import static info.evromex.atag.TestSupport.tagThroughPrimaryButton;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.image.MainExecutorHolder;

import camera.FutureUtils;

import com.ixrovio.atag.ATag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The checks the main screen offers on a shown file: verify, online lookup and proof, remove, share. */
@RunWith(RobolectricTestRunner.class)
public class VerifyTest {
    @ClassRule
    public static final WebServiceStandIn SERVICES = new WebServiceStandIn();

    private MainActivity activity;
    private File pictures;

    @Before
    public void mainScreenReadyToTag() {
        activity = TestSupport.startMainScreenReadyToTag();
        // This resolves under the per-test storage folder that setup assigned to public
        // directories.
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    private String text(int id) {
        return activity.getString(id);
    }

    private boolean isTagged(File file) {
        // The engine is asked directly, apart from the tag store, whether the file still carries
        // tags.
        return ((ATag) activity.atagHolder.delegate).isTagged(file.getAbsolutePath());
    }

    /** Changes one byte of the file's content, before its tag. */
    private static void changeContentByte(File file) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Offset 200 needs a file longer than 200 bytes, which every picture written here is.
            raf.seek(200);
            int b = raf.read();
            raf.seek(200);
            // XOR with 0x40 flips one bit, so the byte always differs from before.
            raf.write(b ^ 0x40);
        }
    }

    /** A photo handed back by the camera screen, the way the main screen's camera item gets it. */
    private void takenWithTheCamera(File photo) {
        activity.findViewById(R.id.cameraItem).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Checking that the camera screen was started also yields the intent that receiveResult
        // must answer.
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("file_path", photo.getAbsolutePath()));
        // The result sets a new current file and queues a check; the enabled button marks its end.
        TestSupport.waitUntil(activity.binding.primaryButton::isEnabled);
    }

    /** Opens the file as a picked file is opened: shown, then checked (startProcessing). */
    private void open(File file) {
        activity.openFile(file);
        TestSupport.waitUntil(activity.binding.primaryButton::isEnabled);
    }

    @Test
    public void aTaggedPhotoChecksVerifiedAndAfterOneContentByteChangesNotValidLosingItsTags() throws Exception {
        File photo = TestSupport.tagWithOwnKey(picture(pictures, "photo.jpg", 1));

        // Going through the camera result path runs the automatic check, which reports verify_ok
        // for an intact tag.
        takenWithTheCamera(photo);
        assertEquals(photo, activity.currentFile);
        assertEquals(text(R.string.verify_ok), status(activity));
        assertTrue(isTagged(photo));

        // The changed byte breaks the match with the tag stored after the content.
        changeContentByte(photo);
        // The same path now reports the file as not valid, and the assertion below shows its tags
        // are removed.
        takenWithTheCamera(photo);
        assertEquals(text(R.string.verify_not_valid), status(activity));
        assertFalse(isTagged(photo));
    }

    @Test
    public void thePrimaryButtonConfirmsATaggedImageAndReportsAnAlteredOneNotValid() throws Exception {
        File photo = TestSupport.tagWithOwnKey(picture(pictures, "portrait.jpg", 8));
        activity.currentFile = photo;
        activity.displayFile(photo, false);
        // Clicking the primary button on a file already shown verifies it in place instead of
        // tagging it again.
        activity.binding.primaryButton.performClick();
        TestSupport.waitUntil(activity.binding.primaryButton::isEnabled);
        assertEquals(text(R.string.verify_tag_valid), status(activity));
        assertEquals(text(R.string.status_tag_found), activity.binding.titleText.getText().toString());

        // Altered: neither the tag nor this device's signature holds, and no original is registered.
        changeContentByte(photo);
        // Clicking again re-checks the same shown file, now with altered bytes.
        activity.binding.primaryButton.performClick();
        TestSupport.waitUntil(activity.binding.primaryButton::isEnabled);
        assertEquals(text(R.string.verify_not_valid), status(activity));
        assertEquals(text(R.string.status_tag_less), activity.binding.titleText.getText().toString());
    }

    @Test
    public void aFileClosedWithBackWhileItIsCheckedShowsNoResult() throws Exception {
        File photo = TestSupport.tagWithOwnKey(picture(pictures, "harbour.jpg", 9));
        // Closed while the check still waits for the worker, then while its result is on its way
        // to the screen.
        for (boolean beforeTheCheckRuns : new boolean[] {true, false}) {
            assertNull(TestSupport.uncaughtDuring(() -> {
                // A blocking task holds the worker, so the check queued by the camera result
                // cannot start until countDown.
                CountDownLatch busy = new CountDownLatch(1);
                activity.backgroundExecutor.execute(() -> {
                    try {
                        busy.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
                // Each pass runs the whole camera round-trip again for the same photo.
                activity.findViewById(R.id.cameraItem).performClick();
                Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
                shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
                        new Intent().putExtra("file_path", photo.getAbsolutePath()));
                // First pass: the screen is closed while the check is still queued.
                if (beforeTheCheckRuns) {
                    activity.onBackPressed();
                }
                // Releasing the latch lets the queued check run.
                busy.countDown();
                // The empty task is a marker, as in drain: once it is done, the check before it
                // has finished.
                Future<?> checked = activity.backgroundExecutor.submit(() -> { });
                while (!checked.isDone()) {
                    Thread.sleep(5);
                }
                // Second pass: the check is done, but its result still waits on the main looper
                // when the screen is closed.
                if (!beforeTheCheckRuns) {
                    activity.onBackPressed();
                }
                // Idling delivers anything the check posted; the assertions below require that
                // nothing was shown.
                shadowOf(Looper.getMainLooper()).idle();
            }));
            // Both passes must leave no current file and the info row hidden.
            assertNull(activity.currentFile);
            assertEquals(View.GONE, activity.binding.infoRow.getVisibility());
            // Closing the screen must not touch the file, so its tags stay.
            assertTrue(isTagged(photo));
        }
    }

    @Test
    public void anUntaggedCopyOfARegisteredImageIsFoundOnlineAndAnImageNeverRegisteredIsNot() throws Exception {
        File tagged = tagThroughPrimaryButton(activity, picture(pictures, "harbour.png", 2));
        assertEquals(text(R.string.tag_certified), status(activity));
        File copy = new File(pictures, "harbour-copy.png");
        Files.copy(tagged.toPath(), copy.toPath());
        // With its tags removed, the copy can only be recognised by its content through the online
        // lookup.
        activity.atagHolder.removeAllTags(copy.getAbsolutePath());
        assertFalse(isTagged(copy));

        // Opening the untagged copy finds the registration made when the original was tagged.
        open(copy);
        assertEquals(text(R.string.status_match_found), activity.binding.titleText.getText().toString());
        assertEquals(text(R.string.verify_match_found), status(activity));

        // A picture with a different seed was never registered, so the lookup finds nothing.
        open(picture(pictures, "desert.png", 3));
        assertEquals(text(R.string.status_no_tag), activity.binding.titleText.getText().toString());
        assertEquals(text(R.string.verify_no_match), status(activity));
    }

    @Test
    public void anUntaggedCopyOfARegisteredVideoIsFoundOnlineByItsFrames() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // The bytes are filler; the frames handed to the media retriever are what identify the
        // video.
        File clip = TestSupport.file(movies, "walk.mp4", 40_000, System.currentTimeMillis());
        // Frames are given for the ATag subfolder path, where the tagged copy is written and where
        // its frames are read.
        TestSupport.videoFrames(new File(movies, "ATag/walk.mp4"), 3);
        File tagged = tagThroughPrimaryButton(activity, clip);
        assertEquals(text(R.string.tag_certified), status(activity));

        File copy = new File(movies, "walk-copy.mp4");
        Files.copy(tagged.toPath(), copy.toPath());
        activity.atagHolder.removeAllTags(copy.getAbsolutePath());
        // The copy's path needs its own frames, since frames are keyed by path.
        TestSupport.videoFrames(copy, 3);
        open(copy);
        assertEquals(text(R.string.verify_match_found), status(activity));
    }

    @Test
    public void theOnlineProofOfARegisteredTagShowsItsMerkleRootAndTheQrOfItsAnchor() throws Exception {
        File tagged = tagThroughPrimaryButton(activity, picture(pictures, "bridge.jpg", 4));
        // The short id is the one the tag store recorded for the tagged file.
        String shortId = activity.tagStore.lookupTag(tagged);
        // The registry record gives rp_id_hash in hex, and the proof service below is given it in
        // Base64.
        String rpIdHash = new JSONObject(TestSupport.get("https://registry.example/v/" + shortId)).getString("rp_id_hash");
        // The test asks the proof service itself, so the expected root does not come from the app.
        JSONObject proof = TestSupport.post("https://proof-service.example/verify-proof", new JSONObject()
                .put("rp_id_hash", Base64.getEncoder().encodeToString(HexFormat.of().parseHex(rpIdHash))));
        String root = proof.getString("merkle_root");

        // The save button starts the proof fetch and stays disabled until it has finished.
        activity.binding.saveButton.performClick();
        TestSupport.waitUntil(activity.binding.saveButton::isEnabled);
        assertEquals(text(R.string.status_proof_anchored), status(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView shownRoot = dialog.findViewById(R.id.proof_merkle_root);
        // The expected display is "0x", the root's first 10 characters, three dots and its last 8;
        // a 64-character root shows as 23 characters.
        assertEquals("0x" + root.substring(0, 10) + "..." + root.substring(root.length() - 8),
                shownRoot.getText().toString());
        ImageView qr = dialog.findViewById(R.id.proof_qr);
        Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The QR bitmap is 512 pixels wide.
        assertEquals(512, code.getWidth());

        // The QR stands for the anchor's record: a tap opens it, and the record holds the root.
        qr.performClick();
        // The tap starts a view intent whose data is the record address the proof returned.
        Uri record = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals(proof.getString("polygonscan_url"), record.toString());
        // Fetching that record checks that it holds the same root the proof reported.
        assertEquals(root, new JSONObject(TestSupport.get(record.toString())).getString("merkle_root"));
    }

    @Test
    public void theOnlineProofNeedsATaggedFileWithARegistration() throws Exception {
        File plain = picture(pictures, "plain.jpg", 9);
        activity.currentFile = plain;
        activity.displayFile(plain, false);
        activity.binding.saveButton.performClick();
        // No wait is needed: for an untagged file the failure status is set immediately on the
        // click.
        assertEquals(text(R.string.fail_signed_verified), status(activity));

        // Tagged on this device but never registered: the proof service has nothing for its key.
        File local = TestSupport.tagWithOwnKey(picture(pictures, "local.jpg", 10));
        // Tagged locally with tagWithOwnKey, so the tag store holds no registration for it.
        activity.currentFile = local;
        activity.displayFile(local, false);
        activity.binding.saveButton.performClick();
        // Here the proof is fetched in the background, so the test waits for the button to be
        // enabled again.
        TestSupport.waitUntil(activity.binding.saveButton::isEnabled);
        assertEquals(text(R.string.status_proof_pending), status(activity));
        // Pending means no proof dialog was opened.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void removeTagsRestoresTheOriginalBytesAndDropsTheStoreRow() throws Exception {
        File source = picture(pictures, "meadow.png", 5);
        // Auto-save off: the copy is the source's bytes with the tag after them.
        activity.getSharedPreferences(FutureUtils.PREFS, Activity.MODE_PRIVATE).edit()
                .putBoolean(FutureUtils.KEY_AUTO_SAVE, false).commit();
        // The tagged result is a different file from the source, so both can be compared later.
        File tagged = tagThroughPrimaryButton(activity, source);
        assertTrue(isTagged(tagged));
        assertTrue(activity.tagStore.contains(tagged));

        // Removal asks for confirmation first; only the positive button starts it.
        activity.binding.secondaryButton.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Completion is detected from the status text, because removal has no button to poll.
        TestSupport.waitUntil(() -> text(R.string.remove_ok).equals(status(activity)));
        // Removal must give back exactly the source's bytes, not just a file without tags.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(tagged.toPath()));
        assertFalse(isTagged(tagged));
        assertFalse(activity.tagStore.contains(tagged));

        // A file without tags has none to remove.
        activity.binding.secondaryButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A second removal fails because the file has no tags left.
        TestSupport.waitUntil(() -> text(R.string.remove_failed).equals(status(activity)));
        // A failed removal must leave the bytes unchanged.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(tagged.toPath()));
    }

    @Test
    public void shareStartsAChooserWithTheFileContentUriAndItsVerifyLink() throws Exception {
        File tagged = tagThroughPrimaryButton(activity, picture(pictures, "valley.jpg", 6));
        String shortId = activity.tagStore.lookupTag(tagged);

        activity.binding.tertiaryButton.performClick();
        // The share goes through a chooser that wraps the real ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The inner intent is read with the typed getParcelableExtra overload.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The MIME type follows the .jpg name.
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", stream.getScheme());
        // The file is shared through the app's FileProvider and never as a file path.
        assertEquals("info.evromex.atag.fileprovider", stream.getAuthority());
        // The path shows the tagged copy in the ATag subfolder; it resolves because shared storage
        // and the public folders are the same folder.
        assertTrue(stream.getPath(), stream.getPath().endsWith("/Pictures/ATag/valley.jpg"));
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The text carries the verify link built from the short id the store recorded.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://api.tagservice.example/v/" + shortId));

        // A file the store holds no short id for links to the general verify page.
        File source = new File(pictures, "valley.jpg");
        // The untagged source has no store entry, so the share must fall back to the general page.
        activity.currentFile = source;
        activity.displayFile(source, false);
        // Sharing again starts a fresh chooser, read from the next started activity.
        activity.binding.tertiaryButton.performClick();
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The fallback link contains no short-id path.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://api.tagservice.example/verify"));
        assertFalse(send.getStringExtra(Intent.EXTRA_TEXT).contains("/v/"));
    }

    /** An image of the QR code of url, drawn by the app's own share-link QR drawing. */
    private File qrCodeImage(String name, String url) throws Exception {
        File file = new File(pictures, name);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless (the quality of 100 does not affect it), so the QR modules stay
            // sharp enough to decode.
            assertTrue(MainExecutorHolder.createQrBitmap(url, null, null).compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        return file;
    }

    @Test
    public void anUntaggedImageHoldingAShareLinkQrOffersToOpenItAndOtherQrCodesDoNot() throws Exception {
        // A link of the /v/ short-id form, which the app treats as a share link.
        String link = "https://registry.example/v/0a1b2c3d4e5f";
        open(qrCodeImage("poster.png", link));
        // The whole decoded link is kept as pendingHash.
        assertEquals(link, activity.pendingHash);
        assertEquals(View.VISIBLE, activity.binding.clearButton.getVisibility());
        // The clear button doubles as the action that opens the pending link.
        activity.binding.clearButton.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());

        // A link on the same host but without the /v/ form is neither kept nor offered.
        open(qrCodeImage("flyer.png", "https://registry.example/about"));
        assertNull(activity.pendingHash);
        assertEquals(View.GONE, activity.binding.clearButton.getVisibility());
    }
}
