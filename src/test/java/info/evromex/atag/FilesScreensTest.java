/*
 * Drives the file browser and the verify-pick grid through Robolectric, from a clean app state and
 * a fresh FileScanListener for each test. Test files are written with known sizes and modification
 * times, so the order of the listings can be checked exactly. Listings load off the main thread,
 * so each test waits on TestSupport.waitUntil or drains the executor before it reads rows. Results
 * are read from the shadows: started intents, result codes and extras, the latest dialog and the
 * latest toast. The store is shared with the activities, which lets a test seed classifications
 * before launch and read back what the browser stored.
 */
package info.evromex.atag;

import static info.evromex.atag.TestSupport.file;
import static info.evromex.atag.TestSupport.row;
import static info.evromex.atag.TestSupport.rowNames;
import static info.evromex.atag.TestSupport.tagWithOwnKey;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import store.FileScanListener;

/** The file browser (folders, tag badges, sorting, the chosen path) and the verify-pick grid. */
@RunWith(RobolectricTestRunner.class)
public class FilesScreensTest {
    /**
     * One day in milliseconds, used to space modification times so that the newest-first sort has
     * a single answer.
     */
    private static final long DAY = 86_400_000L;

    private Context context;
    /**
     * Opened on the same application context as the activities, so entries added here are the ones
     * the browser and the grid read, and entries they store can be checked here; it is closed
     * after every test.
     */
    private FileScanListener store;

    @Before
    public void freshProcess() {
        // Runs before a new store is opened, so no test sees answers or entries left by an earlier
        // one.
        TestSupport.resetAppState();
        context = RuntimeEnvironment.getApplication();
        store = new FileScanListener(context);
    }

    @After
    public void closeStore() {
        store.close();
    }

    // ── File browser ─────────────────────────────────────────────────────────

    private static File downloads() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The public folder may not exist in a fresh test file system, so it is created before
        // files are written into it or compared with currentDir.
        dir.mkdirs();
        return dir;
    }

    /**
     * Starts the browser on a device with its shared storage volume, as every phone has (all-files
     * access is granted unless a test withdraws it).
     */
    private static FileBrowserActivity startBrowser() {
        // Registered before buildActivity, so the volume exists by the time setup() runs the
        // activity's creation and first display.
        ShadowEnvironment.addExternalDir("emulated-0");
        return Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
    }

    private static void chooseInDialog(int position) {
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row view is built from the adapter, and its position is passed as both the position
        // and the id, which is how a real tap on the dialog list arrives.
        choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
    }

    @Test
    public void allFilesAccessIsAskedOnceAndLeadsToItsSettingsPage() {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // The errored app-op for this app's uid and package withdraws all-files access, so the
        // browser asks for it on launch.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.getApplicationInfo().uid,
                context.getPackageName(), AppOpsManager.MODE_ERRORED);
        FileBrowserActivity first = startBrowser();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button click left on the main looper before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(first).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:info.evromex.atag"), settings.getData());

        // After the dialog is cleared and the access is still withdrawn, a second launch must not
        // ask again, so the first request has to be remembered past the first activity.
        ShadowDialog.reset();
        Robolectric.buildActivity(FileBrowserActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void browsingAFolderBadgesTaggedFilesAndReturnsTheChosenPath() throws Exception {
        long now = System.currentTimeMillis();
        File plain = file(downloads(), "a-plain.jpg", 2048, now);
        File signed = tagWithOwnKey(file(downloads(), "b-signed.jpg", 2048, now));
        // Dot-files must not appear in the listing, even though this one is a normal file.
        file(downloads(), ".hidden.jpg", 10, now);
        new File(downloads(), "sub").mkdirs();

        FileBrowserActivity activity = startBrowser();
        activity.findViewById(R.id.card_downloads).performClick();
        // The signed file is classified after the rows appear, so the test waits for its entry in
        // selectionStates and not just for a row count.
        TestSupport.waitUntil(() -> activity.selectionStates.containsKey(signed.getAbsolutePath()));

        RecyclerView list = activity.binding.fileList;
        assertEquals(View.GONE, activity.binding.progressView.getVisibility());
        // Folders first, then tagged files first; dot-files are left out.
        assertEquals(Arrays.asList("sub", "b-signed.jpg", "a-plain.jpg"), rowNames(list));
        View signedRow = row(list, 1);
        assertEquals(View.VISIBLE, signedRow.findViewById(R.id.item_badge).getVisibility());
        assertEquals("ATag", ((TextView) signedRow.findViewById(R.id.item_badge_text)).getText().toString());
        // Signed with this device's key: the violet pill with its icon.
        assertEquals(View.VISIBLE, signedRow.findViewById(R.id.item_badge_icon).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.item_badge).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.item_badge).getVisibility());
        // The browser stored its classification of the tagged file.
        assertEquals(1, store.classify(signed));
        assertEquals(FileScanListener.UNKNOWN, store.classify(plain));

        // Opened again while its listing still loads (a pull to refresh), the folder is listed once.
        activity.browseDirectory(activity.currentDir);
        activity.browseDirectory(activity.currentDir);
        TestSupport.drain(activity.executor);
        assertEquals(Arrays.asList("sub", "b-signed.jpg", "a-plain.jpg"), rowNames(list));

        // Row 1 is the signed file, since the folder comes first; a tap on a file row ends the
        // activity with that path in the result.
        row(list, 1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(signed.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("file_path"));
    }

    @Test
    public void aFolderRowOpensItAndBackNeverClimbsAboveTheShortcutsFolder() throws Exception {
        File inner = file(new File(downloads(), "sub"), "inner.txt", 10, System.currentTimeMillis());

        FileBrowserActivity activity = startBrowser();
        activity.findViewById(R.id.card_downloads).performClick();
        RecyclerView list = activity.binding.fileList;
        // Downloads holds only the folder at this point, so a single row means the listing has
        // loaded.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 1);

        row(list, 0).performClick();
        // Both conditions are needed, since currentDir can change before the new rows are shown.
        TestSupport.waitUntil(() -> inner.getParentFile().equals(activity.currentDir)
                && rowNames(list).equals(List.of("inner.txt")));
        assertFalse(activity.isFinishing());
        assertEquals("sub", activity.binding.toolbar.getTitle().toString());

        activity.onBackPressed();
        TestSupport.waitUntil(() -> rowNames(list).equals(List.of("sub")));
        assertEquals(downloads(), activity.currentDir);

        // The second back leaves the shortcuts folder for the home view without ending the
        // activity; only a third back from home finishes it.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.binding.homeView.getVisibility());
        assertNull(activity.currentDir);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void choosingASortModeReordersTheListing() throws Exception {
        long now = System.currentTimeMillis();
        // The sizes and ages disagree with the names on purpose: by name the order is a, b, c; by
        // size it is b, c, a; by age, newest first, it is c, a, b.
        file(downloads(), "b.bin", 30_000, now - 3 * DAY);
        file(downloads(), "a.bin", 10, now - DAY);
        file(downloads(), "c.bin", 20_000, now);
        File signed = tagWithOwnKey(file(downloads(), "d.jpg", 50, now - 2 * DAY));

        FileBrowserActivity activity = startBrowser();
        activity.findViewById(R.id.card_downloads).performClick();
        TestSupport.waitUntil(() -> activity.selectionStates.containsKey(signed.getAbsolutePath()));
        RecyclerView list = activity.binding.fileList;
        // In the default order the tagged d.jpg comes first and the rest follow by name.
        assertEquals(Arrays.asList("d.jpg", "a.bin", "b.bin", "c.bin"), rowNames(list));

        MaterialToolbar toolbar = activity.binding.toolbar;
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_sort, 0));
        assertEquals("Name", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .getAdapter().getItem(1).toString());
        chooseInDialog(1);
        // Item 1, "Name", drops the tagged-first rule, so d.jpg falls to the end.
        assertEquals(Arrays.asList("a.bin", "b.bin", "c.bin", "d.jpg"), rowNames(list));

        toolbar.getMenu().performIdentifierAction(R.id.action_sort, 0);
        chooseInDialog(2);
        // Item 2 puts the largest first: 30,000, 20,000, 50 and then 10 bytes.
        assertEquals(Arrays.asList("b.bin", "c.bin", "d.jpg", "a.bin"), rowNames(list));

        toolbar.getMenu().performIdentifierAction(R.id.action_sort, 0);
        chooseInDialog(3);
        // Item 3 puts the newest first: now, one day, two days and then three days old.
        assertEquals(Arrays.asList("c.bin", "a.bin", "d.jpg", "b.bin"), rowNames(list));
    }

    @Test
    public void theMessagingSourceListsTheAppsMediaFoldersOneLevelDeep() throws Exception {
        long now = System.currentTimeMillis();
        File storage = Environment.getExternalStorageDirectory();
        File received = tagWithOwnKey(file(new File(storage, "Pictures/WhatsApp"), "received.jpg", 100, now));
        // Stored as classification 0 before the browser opens, which is why its row shows the
        // badge without the icon.
        store.addEntry(received, 0, null);
        File telegram = new File(storage, "Telegram/Telegram Images");
        file(new File(telegram, "chat"), "photo.jpg", 100, now);
        // One folder below the chat folder; the messaging source reads only one level under its
        // media folders, so this file must not be listed.
        file(new File(telegram, "chat/deeper"), "too-deep.jpg", 100, now);
        // A dot-file in the media folder itself, which must also be left out.
        file(telegram, ".nomedia", 0, now);
        // An image beside the WhatsApp folder but outside the messaging folders, so it must not be
        // listed.
        file(new File(storage, "Pictures/Other"), "elsewhere.jpg", 100, now);

        FileBrowserActivity activity = startBrowser();
        activity.findViewById(R.id.card_messaging).performClick();
        assertEquals("Messaging apps", activity.binding.toolbar.getTitle().toString());
        TestSupport.waitUntil(() -> activity.selectionStates.containsKey(received.getAbsolutePath()));
        RecyclerView list = activity.binding.fileList;
        // The tagged file sorts ahead of the plain one, as in a normal folder.
        assertEquals(Arrays.asList("received.jpg", "photo.jpg"), rowNames(list));
        // Tagged, and stored as signed by someone else: the grey pill without the icon.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.item_badge).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.item_badge_icon).getVisibility());

        // Back from the messaging source returns straight to the home view, since it has no parent
        // folder to climb to.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.binding.homeView.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aDocumentFromTheSystemPickerIsCopiedIntoTheCacheAndReturned() throws Exception {
        // Placed under the app's files folder, so the file URI handed back as the picked document
        // can be read in the test.
        File picked = file(new File(context.getFilesDir(), "provider"), "contract.pdf", 3000, System.currentTimeMillis());

        FileBrowserActivity activity = startBrowser();
        activity.findViewById(R.id.card_system_picker).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("*/*", pick.getType());

        // A document that cannot be read is reported and the browser stays open.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(picked.getParentFile(), "vanished.pdf"))));
        TestSupport.waitUntil(() -> context.getString(R.string.import_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.card_system_picker).performClick();
        pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestSupport.waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        File copy = new File(result.getStringExtra("file_path"));
        // The copy keeps the document's name under the cloud-tag cache folder, and cloud_name
        // carries that same name.
        assertEquals(new File(new File(context.getCacheDir(), "cloud-tag"), "contract.pdf"), copy);
        assertEquals("contract.pdf", result.getStringExtra("cloud_name"));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
    }

    // ── Verify-pick ──────────────────────────────────────────────────────────

    /** A PNG of 300 x 300 px showing the text as a QR code. */
    private static File qrImage(File dir, String name, String text, long modified) throws Exception {
        // Each module of the 300 x 300 matrix becomes one pixel, black where set and white
        // elsewhere, so the image holds a readable code.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return png(dir, name, bitmap, modified);
    }

    private static File png(File dir, String name, Bitmap bitmap, long modified) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        // The time is set after writing, since writing the file would otherwise leave it at the
        // current time and the newest-first order would depend on timing.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    @Test
    public void verifyPickOpensTheLinkInAnImagesQrAndReportsImagesWithoutOne() throws Exception {
        long now = System.currentTimeMillis();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The address only has to look like a verification link; the other QR holds a link of a
        // different form, so the two cases go down different paths.
        String link = "https://registry.example/v/0123456789ab";
        File withLink = qrImage(dir, "shared.png", link, now);
        Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        File noQr = png(dir, "blank.png", blank, now - DAY);
        File otherQr = qrImage(dir, "other.png", "https://example.org/hello", now - 2 * DAY);
        File notImage = file(dir, "notes.txt", 10, now);
        File gone = file(dir, "gone.jpg", 10, now);
        for (File f : List.of(withLink, noQr, otherQr, notImage, gone)) {
            // All five are stored with the same classification, so only existence and file type
            // decide what the grid shows.
            store.addEntry(f, 1, null);
        }
        // Deleted after its entry is stored, so the grid has to skip entries whose file is gone.
        assertTrue(gone.delete());

        VerifyPickActivity activity = Robolectric.buildActivity(VerifyPickActivity.class).setup().get();
        RecyclerView grid = activity.recyclerView;
        // Stored images that still exist, newest first.
        TestSupport.waitUntil(() -> grid.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList(Uri.fromFile(withLink), Uri.fromFile(noQr), Uri.fromFile(otherQr)),
                activity.adapter.uris);
        assertEquals(View.GONE, activity.countText.getVisibility());

        // Row 1 is the blank image with no code in it, which reports a missing signature.
        row(grid, 1).performClick();
        TestSupport.waitUntil(() -> context.getString(R.string.verify_missing_signature)
                .equals(ShadowToast.getTextOfLatestToast()));
        // Row 2 holds a code with the wrong kind of link, which is reported and opens nothing.
        row(grid, 2).performClick();
        TestSupport.waitUntil(() -> context.getString(R.string.scan_invalid_link)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // Neither failure may start an activity or end the grid.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // Only the image with a valid link opens it in a view intent and ends the grid.
        row(grid, 0).performClick();
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(link), view.getData());
        assertTrue(activity.isFinishing());
    }
}
