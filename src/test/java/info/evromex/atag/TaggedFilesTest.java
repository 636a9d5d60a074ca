/*
 * Exercises the tagged-files list as three views read it: TaggedFilesActivity, its device scan,
 * and the Files tab of MainActivity. Each test resets app state, opens its own FileScanListener on
 * the application context and seeds rows with addEntry(file, classification, shortId). The tests
 * show 1 listed among own files, 0 among others' files, and -1 among own files until it is checked
 * against the own key. Lists fill in the background, so every check on them waits through
 * TestSupport.waitUntil, and rows come out newest modification time first.
 */
package info.evromex.atag;

import static info.evromex.atag.TestSupport.file;
import static info.evromex.atag.TestSupport.row;
import static info.evromex.atag.TestSupport.rowNames;
import static info.evromex.atag.TestSupport.tagWithOwnKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;

import app.ui2.FilesFragment;

import java.io.File;
import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowToast;

import store.FileScanListener;

/** The store of tagged files as the tagged-files screen, the device scan and the Files tab show it. */
@RunWith(RobolectricTestRunner.class)
public class TaggedFilesTest {
    /**
     * Milliseconds in a day, used to back-date modification times: now - 3 * DAY is three days
     * old.
     */
    private static final long DAY = 86_400_000L;

    private Context context;
    private FileScanListener store;

    @Before
    public void freshProcess() {
        // Runs before the store is opened, so the store opens on the reset state.
        TestSupport.resetAppState();
        context = RuntimeEnvironment.getApplication();
        store = new FileScanListener(context);
    }

    @After
    public void closeStore() {
        // Each test opens its own store in freshProcess, so each is closed here, which JUnit does
        // even when the test fails.
        store.close();
    }

    /**
     * A null mode sends no filter_mode extra at all, leaving the activity's default, which the
     * first test shows to be the own-files list.
     */
    private TaggedFilesActivity startTaggedFiles(String mode) {
        Intent intent = new Intent(context, TaggedFilesActivity.class);
        if (mode != null) {
            intent.putExtra("filter_mode", mode);
        }
        return Robolectric.buildActivity(TaggedFilesActivity.class, intent).setup().get();
    }

    private static File publicDir(String type) {
        File dir = Environment.getExternalStoragePublicDirectory(type);
        // mkdirs returns false when the folder already exists, so its result is not checked.
        dir.mkdirs();
        return dir;
    }

    /**
     * Depth-first search that returns the first view of the type, parents before children; a
     * non-null textPrefix casts the match to TextView, so it only suits TextView types, while a
     * null prefix matches on type alone.
     */
    private static <T extends View> T find(View view, Class<T> type, String textPrefix) {
        if (type.isInstance(view) && (textPrefix == null
                || ((TextView) view).getText().toString().startsWith(textPrefix))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, textPrefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ── Tagged-files screen ──────────────────────────────────────────────────

    @Test
    public void taggedFilesListOwnOrOthersFilesAndATapReturnsTheFile() throws Exception {
        // Three files one day apart, one stored per classification: the default list takes mine
        // (1) and pending (-1), newest first, and the others list takes theirs (0).
        long now = System.currentTimeMillis();
        File dir = new File(context.getFilesDir(), "tagged");
        File mine = file(dir, "mine.jpg", 100, now);
        File pending = tagWithOwnKey(file(dir, "pending.jpg", 100, now - DAY));
        File theirs = file(dir, "theirs.jpg", 100, now - 2 * DAY);
        store.addEntry(mine, 1, "aaaaaaaaaaaa");
        store.addEntry(pending, -1, null);
        store.addEntry(theirs, 0, "bbbbbbbbbbbb");

        TaggedFilesActivity own = startTaggedFiles(null);
        RecyclerView ownList = (RecyclerView) own.views.recyclerView;
        TestSupport.waitUntil(() -> ownList.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("mine.jpg", "pending.jpg"), rowNames(ownList));
        assertEquals("My tagged files", ((MaterialToolbar) own.views.toolbar).getTitle().toString());
        // The row whose owner was not known is checked against the own key and stored.
        TestSupport.waitUntil(() -> store.classify(pending) == 1);

        TaggedFilesActivity others = startTaggedFiles("others");
        RecyclerView othersList = (RecyclerView) others.views.recyclerView;
        TestSupport.waitUntil(() -> othersList.getAdapter().getItemCount() == 1);
        assertEquals(List.of("theirs.jpg"), rowNames(othersList));
        assertEquals("Files tagged by others", ((MaterialToolbar) others.views.toolbar).getTitle().toString());

        // A tap in the others list hands the file back: the activity finishes with RESULT_OK and
        // the absolute path in file_path.
        row(othersList, 0).performClick();
        assertTrue(others.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(others).getResultCode());
        assertEquals(theirs.getAbsolutePath(), shadowOf(others).getResultIntent().getStringExtra("file_path"));
    }

    @Test
    public void dateChipsDropFilesModifiedBeforeThePeriod() throws Exception {
        // Files aged 0, 3 and 100 days, traced through the counts below: chip 2 keeps only
        // today's, chip 3 adds the 3-day-old one, chip 4 still leaves out the 100-day-old one, and
        // chip 5 and chip 1 show all three.
        long now = System.currentTimeMillis();
        File dir = new File(context.getFilesDir(), "tagged");
        store.addEntry(file(dir, "today.jpg", 100, now), 1, null);
        store.addEntry(file(dir, "last-week.jpg", 100, now - 3 * DAY), 1, null);
        store.addEntry(file(dir, "spring.jpg", 100, now - 100 * DAY), 1, null);

        TaggedFilesActivity activity = startTaggedFiles("mine");
        RecyclerView list = (RecyclerView) activity.views.recyclerView;
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 3);

        activity.findViewById(R.id.filter_chip_2).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("today.jpg"), rowNames(list));

        activity.findViewById(R.id.filter_chip_3).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("today.jpg", "last-week.jpg"), rowNames(list));

        activity.findViewById(R.id.filter_chip_4).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        activity.findViewById(R.id.filter_chip_5).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 3);
        // Switching back from a wider chip narrows the list again.
        activity.findViewById(R.id.filter_chip_2).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        activity.findViewById(R.id.filter_chip_1).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void longPressRenamesTheFileItsStoreRowAndItsListRow() throws Exception {
        long now = System.currentTimeMillis();
        File dir = new File(context.getFilesDir(), "tagged");
        File photo = file(dir, "photo.jpg", 100, now);
        File other = file(dir, "other.jpg", 100, now - DAY);
        store.addEntry(photo, 1, "cccccccccccc");
        store.addEntry(other, 1, null);

        TaggedFilesActivity activity = startTaggedFiles("mine");
        RecyclerView list = (RecyclerView) activity.views.recyclerView;
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 2);

        // A name that is taken is refused and nothing moves.
        assertTrue(row(list, 0).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = find(dialog.getWindow().getDecorView(), EditText.class, null);
        assertEquals("photo.jpg", name.getText().toString());
        // The dialog preselects the base name, characters 0 to 5 of photo.jpg, leaving the
        // extension unselected.
        assertEquals(0, name.getSelectionStart());
        assertEquals("photo".length(), name.getSelectionEnd());
        name.setText("other.jpg");
        // other.jpg is taken by the second stored file; the toast is checked after idling the main
        // looper, and photo.jpg must still exist.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A file with that name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(photo.exists());

        assertTrue(row(list, 0).performLongClick());
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText("holiday.jpg");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File renamed = new File(dir, "holiday.jpg");
        assertTrue(renamed.exists());
        assertFalse(photo.exists());
        // The store row follows the rename: the old path loses its row, checked with waitUntil
        // since the update can lag, while the new path keeps its short id and classification 1.
        TestSupport.waitUntil(() -> store.lookupTag(photo) == null);
        assertEquals("cccccccccccc", store.lookupTag(renamed));
        assertEquals(1, store.classify(renamed));
        // holiday.jpg stays first, in photo.jpg's place, ahead of the day-older other.jpg.
        assertEquals(Arrays.asList("holiday.jpg", "other.jpg"), rowNames(list));
    }

    // ── Device scan ──────────────────────────────────────────────────────────

    @Test
    public void deviceScanStoresTaggedFilesTheStoreLackedAndReportsTheCount() throws Exception {
        // Six files: found1 and found2 (the latter in a nested DCIM/Camera/2024 folder) are tagged
        // but unstored, plain is untagged, hidden is tagged inside the dot-folder .thumbnails,
        // known is stored as own, and pending is stored as -1.
        long now = System.currentTimeMillis();
        File pictures = publicDir(Environment.DIRECTORY_PICTURES);
        File dcim = publicDir(Environment.DIRECTORY_DCIM);
        File found1 = tagWithOwnKey(file(pictures, "found1.jpg", 100, now));
        File found2 = tagWithOwnKey(file(new File(dcim, "Camera/2024"), "found2.jpg", 100, now - DAY));
        File plain = file(pictures, "plain.jpg", 100, now);
        File hidden = tagWithOwnKey(file(new File(pictures, ".thumbnails"), "hidden.jpg", 100, now));
        File known = tagWithOwnKey(file(dcim, "known.jpg", 100, now - 2 * DAY));
        File pending = tagWithOwnKey(file(dcim, "pending.jpg", 100, now - 3 * DAY));
        store.addEntry(known, 1, "dddddddddddd");
        store.addEntry(pending, -1, null);

        TaggedFilesActivity activity = startTaggedFiles("mine");
        RecyclerView list = (RecyclerView) activity.views.recyclerView;
        // Before the scan only the two stored rows, known and pending, are listed.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 2);

        // Fires the toolbar's scan item directly, as a tap on it would; the call returns true when
        // the item was handled.
        assertTrue(((MaterialToolbar) activity.views.toolbar).getMenu().performIdentifierAction(R.id.action_scan, 0));
        View screen = activity.getWindow().getDecorView();
        // The result text appears once the background scan ends, so the test waits for a TextView
        // starting with Scan finished.
        TestSupport.waitUntil(() -> find(screen, TextView.class, "Scan finished") != null);
        // Five files are seen (the dot-folder is skipped); two tagged ones were new to the store.
        assertEquals("Scan finished: 2 new tagged files among 5 files",
                find(screen, TextView.class, "Scan finished").getText().toString());
        assertEquals(1, store.classify(found1));
        assertEquals(1, store.classify(found2));
        // The scan also settles pending, stored as -1, to own; hidden and plain get no row.
        assertEquals(1, store.classify(pending));
        assertNull(store.lookupTag(plain));
        assertNull(store.lookupTag(hidden));
        assertFalse(activity.loading);

        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 4);
        // Four rows, newest first: found1 (now), found2 (1 day), known (2 days), pending (3 days);
        // plain is never stored.
        assertEquals(Arrays.asList("found1.jpg", "found2.jpg", "known.jpg", "pending.jpg"), rowNames(list));
    }

    @Test
    public void withNothingStoredTheEmptyStateOffersTheScanAndComesBackAfterIt() throws Exception {
        // A tagged file exists on the device but the store is empty, so the others list opens on
        // its empty state with the others header.
        tagWithOwnKey(file(publicDir(Environment.DIRECTORY_PICTURES), "mine.jpg", 100, System.currentTimeMillis()));

        TaggedFilesActivity activity = startTaggedFiles("others");
        TestSupport.waitUntil(() -> ((View) activity.views.contentLayout).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.tagged_files_others_header),
                ((TextView) activity.views.headerText).getText().toString());

        ((View) activity.views.actionButton).performClick();
        // Right after the click, on the same thread, loading is true and the loading layout has
        // replaced the content.
        assertTrue(activity.loading);
        assertEquals(View.GONE, ((View) activity.views.contentLayout).getVisibility());
        assertEquals(View.VISIBLE, ((View) activity.views.loadingLayout).getVisibility());
        View screen = activity.getWindow().getDecorView();
        TestSupport.waitUntil(() -> find(screen, TextView.class, "Scan finished") != null);
        // Worked count: one file seen, and it was new to the store.
        assertEquals("Scan finished: 1 new tagged files among 1 files",
                find(screen, TextView.class, "Scan finished").getText().toString());

        // The file found is this device's own, so the others' list stays empty.
        TestSupport.waitUntil(() -> ((View) activity.views.contentLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, ((View) activity.views.loadingLayout).getVisibility());
        // The adapter holds no rows even though the store now has one own row.
        assertEquals(0, activity.adapter.getItemCount());
    }

    // ── Files tab ────────────────────────────────────────────────────────────

    private FilesFragment openFilesTab() {
        // Prepares a licence with a far-off expiry and the onboarding flag before MainActivity is
        // built, then opens the Files tab from the bottom navigation.
        TestSupport.grantLicence("2099-01-01T00:00:00Z");
        // commit, unlike apply, writes before returning, so the flag is stored by the time the
        // activity is built.
        context.getSharedPreferences("atag_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("onboarding_complete", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.binding.bottomNav.findViewById(R.id.nav_files).performClick();
        // Lets posted work, such as a pending fragment transaction, run before the fragment is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (FilesFragment) activity.getSupportFragmentManager().findFragmentByTag("tab_files");
    }

    @Test
    public void filesTabSwitchesBetweenOwnAndOthersFiles() throws Exception {
        long now = System.currentTimeMillis();
        File dir = new File(context.getFilesDir(), "tagged");
        // mine (1, today) and unclassified (-1, one day old) belong on the own tab and theirs (0)
        // on the second tab; the today chip then drops the day-old unclassified row.
        store.addEntry(file(dir, "mine.jpg", 100, now), 1, null);
        store.addEntry(file(dir, "unclassified.jpg", 100, now - DAY), -1, null);
        File theirs = file(dir, "theirs.jpg", 100, now - 2 * DAY);
        store.addEntry(theirs, 0, null);

        FilesFragment files = openFilesTab();
        RecyclerView list = files.binding.recyclerView;
        // The adapter itself may not be set yet when the tab opens, hence the null check before
        // counting.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("mine.jpg", "unclassified.jpg"), rowNames(list));
        assertEquals(context.getString(R.string.section_title_copyright_owned), files.binding.titleView.getText().toString());

        files.binding.tabLayout.getTabAt(1).view.performClick();
        TestSupport.waitUntil(() -> rowNames(list).equals(List.of("theirs.jpg")));
        assertEquals(context.getString(R.string.section_title_other_files), files.binding.titleView.getText().toString());

        files.binding.tabLayout.getTabAt(0).view.performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        files.requireView().findViewById(R.id.chip_date_today).performClick();
        TestSupport.waitUntil(() -> rowNames(list).equals(List.of("mine.jpg")));

        // A tap opens the file on the main screen.
        row(list, 0).performClick();
        // The tap sets MainActivity's currentFile to the row's file.
        assertEquals("mine.jpg", ((MainActivity) files.requireActivity()).currentFile.getName());
    }

    @Test
    public void filesTabPullToRefreshScansTheDeviceEachTime() throws Exception {
        long now = System.currentTimeMillis();
        File pictures = publicDir(Environment.DIRECTORY_PICTURES);
        // Only first.jpg exists when the tab opens; second.jpg, which is newer, is added between
        // two pulls, so each pull must scan the device again.
        tagWithOwnKey(file(pictures, "first.jpg", 100, now - DAY));

        FilesFragment files = openFilesTab();
        RecyclerView list = files.binding.recyclerView;
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
        // on it acts as a released pull.
        SwipeRefreshLayout.OnRefreshListener pull = refreshListenerOf(files.binding.swipeRefresh);

        pull.onRefresh();
        // refreshing and the progress layout switch on during onRefresh itself, before the scan's
        // background work ends.
        assertTrue(files.refreshing);
        assertEquals(View.VISIBLE, files.binding.progressLayout.getVisibility());
        TestSupport.waitUntil(() -> !files.refreshing && list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, files.binding.progressLayout.getVisibility());
        assertEquals(List.of("first.jpg"), rowNames(list));

        tagWithOwnKey(file(pictures, "second.jpg", 100, now));
        pull.onRefresh();
        TestSupport.waitUntil(() -> !files.refreshing && list.getAdapter().getItemCount() == 2);
        // second.jpg is dated now and first.jpg a day earlier, so second.jpg comes first.
        assertEquals(Arrays.asList("second.jpg", "first.jpg"), rowNames(list));
    }

    /** The listener a pull on the list calls when it is released. */
    private static SwipeRefreshLayout.OnRefreshListener refreshListenerOf(SwipeRefreshLayout layout) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the library names the field otherwise.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(layout);
    }
}
