/*
 * Shows a two-level file browser: a home screen of cards and shortcuts, and a list screen filled
 * either from a folder or from a special source chosen by browseMode. browseDirectory,
 * openSpecialSource and showHome reset the shared lists and view visibility on the main thread.
 * The first two then queue a listing task on the single worker executor, handing it this activity.
 * updateAdapter turns folders, files, itemCounts and selectionStates into the adapter's rows. Back
 * presses go through navigateUp, and onResume re-runs the current listing. onCreate must finish
 * building binding before any of these run, since each one touches its views.
 */
package info.evromex.atag;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import androidx.appcompat.app.AppCompatActivity;

import androidx.appcompat.content.res.AppCompatResources;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;

import com.ixrovio.atag.ATag;
import com.google.android.material.appbar.MaterialToolbar;

import databinding.FileBrowserBinding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import t2.OptionsHolder;

import sorting.FileComparator;

import tasks.ActionRunnable;

import scanning.ScanTask;

import app.ui2.FileAdapter;
import app.ui2.FileBrowserCallbacks;
import app.ui2.FileBrowserClickListener;
import app.ui2.MediaStoreFileLoader;
import app.ui2.PermissionDialogListener;
import app.ui2.StorageFileScanner;

public class FileBrowserActivity extends AppCompatActivity {

    /**
     * Values of browseMode; MODE_DIRECTORIES covers both the home screen and folder listings,
     * which are told apart by whether currentDir is null.
     */
    private static final int MODE_DIRECTORIES = 1;
    private static final int MODE_INTERNAL    = 2;
    private static final int MODE_MEDIA       = 3;

    /**
     * Relative paths with no leading slash, so each names a folder only once joined to a base
     * directory; they point at the media folders of several messaging apps.
     */
    public static final String[] messagingMediaDirs = {
            "Pictures/WhatsApp", "Pictures/WhatsApp Images", "Pictures/WhatsApp Video",
            "Movies/WhatsApp", "WhatsApp/Media/WhatsApp Images", "WhatsApp/Media/WhatsApp Video",
            "WhatsApp/Media/WhatsApp Documents",
            "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Images",
            "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Video",
            "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Documents",
            "Pictures/Signal", "Signal/Media",
            "Pictures/Messages", "Download/Messages",
            "Pictures/Telegram", "Movies/Telegram",
            "Telegram/Telegram Images", "Telegram/Telegram Video", "Telegram/Telegram Documents",
            "Pictures/Messenger", "Movies/Messenger",
            "Pictures/Instagram",
            "Pictures/Discord", "Movies/Discord",
    };

    public final ATag atag = new ATag();
    public final OptionsHolder atagHolder = new OptionsHolder(25);
    /**
     * One worker thread, so folder listings and scans run one at a time in the order they were
     * queued, never in parallel.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread, where views
     * may be changed.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FileBrowserBinding binding;
    public FileAdapter fileAdapter;

    /**
     * Null on the home screen and while a special source is shown; set by browseDirectory and read
     * by navigateUp and onResume.
     */
    public File currentDir;
    /**
     * When set, navigateUp treats this folder as the top and goes home instead of to its parent;
     * showHome and openSpecialSource clear it.
     */
    public File rootDir;
    public int browseMode = MODE_DIRECTORIES;
    /**
     * updateAdapter picks the file order from sortMode minus one; the default 1 maps to case 0,
     * which is the default branch.
     */
    public int sortMode = 1;

    /**
     * Raw results of the latest listing, cleared at each navigation and copied, never sorted in
     * place, by updateAdapter.
     */
    public final ArrayList<File> folders = new ArrayList<>();
    public final ArrayList<File> files   = new ArrayList<>();
    /**
     * Keyed by string and handed whole to the adapter's owned flags after each refresh.
     */
    public final HashMap<String, Boolean> itemCounts = new HashMap<>();
    /**
     * Each entry is replayed onto the adapter as a tag state after each refresh.
     */
    public final HashMap<String, Boolean> selectionStates = new HashMap<>();

    /**
     * Registered in a field initializer so it exists before the activity is started, as the
     * activity result API requires; the document Uri the user picks goes to FileBrowserCallbacks.
     */
    public final ActivityResultLauncher<String[]> filePickerLauncher = registerForActivityResult(
        new ActivityResultContracts.OpenDocument(),
        new FileBrowserCallbacks(this)
    );

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated with no parent; the root becomes the content view once every child is found.
        View root = getLayoutInflater().inflate(2131427357, null, false);
        // Each required child is looked up and checked in turn; the first missing one aborts
        // onCreate with an exception naming its resource.
        LinearLayout emptyView = (LinearLayout) ViewBindings.findChildViewById(root, 2131230944);
        if (emptyView == null) throw missingView(root, 2131230944);
        RecyclerView fileList = (RecyclerView) ViewBindings.findChildViewById(root, 2131230959);
        if (fileList == null) throw missingView(root, 2131230959);
        FrameLayout listContainer = (FrameLayout) ViewBindings.findChildViewById(root, 2131230960);
        if (listContainer == null) throw missingView(root, 2131230960);
        LinearLayout directoriesCard = (LinearLayout) ViewBindings.findChildViewById(root, 2131231161);
        if (directoriesCard == null) throw missingView(root, 2131231161);
        LinearLayout progressView = (LinearLayout) ViewBindings.findChildViewById(root, 2131231226);
        if (progressView == null) throw missingView(root, 2131231226);
        LinearLayout downloadsShortcut = (LinearLayout) ViewBindings.findChildViewById(root, 2131231253);
        if (downloadsShortcut == null) throw missingView(root, 2131231253);
        LinearLayout dcimShortcut = (LinearLayout) ViewBindings.findChildViewById(root, 2131231254);
        if (dcimShortcut == null) throw missingView(root, 2131231254);
        LinearLayout documentsShortcut = (LinearLayout) ViewBindings.findChildViewById(root, 2131231255);
        if (documentsShortcut == null) throw missingView(root, 2131231255);
        LinearLayout internalCard = (LinearLayout) ViewBindings.findChildViewById(root, 2131231256);
        if (internalCard == null) throw missingView(root, 2131231256);
        LinearLayout messagingShortcut = (LinearLayout) ViewBindings.findChildViewById(root, 2131231257);
        if (messagingShortcut == null) throw missingView(root, 2131231257);
        LinearLayout videosShortcut = (LinearLayout) ViewBindings.findChildViewById(root, 2131231258);
        if (videosShortcut == null) throw missingView(root, 2131231258);
        LinearLayout picturesShortcut = (LinearLayout) ViewBindings.findChildViewById(root, 2131231259);
        if (picturesShortcut == null) throw missingView(root, 2131231259);
        LinearLayout mediaCard = (LinearLayout) ViewBindings.findChildViewById(root, 2131231260);
        if (mediaCard == null) throw missingView(root, 2131231260);
        ScrollView homeView = (ScrollView) ViewBindings.findChildViewById(root, 2131231261);
        if (homeView == null) throw missingView(root, 2131231261);
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) ViewBindings.findChildViewById(root, 2131231297);
        if (swipeRefresh == null) throw missingView(root, 2131231297);
        MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(root, 2131231341);
        if (toolbar == null) throw missingView(root, 2131231341);

        // Built only after every child was found, so none of the views passed in here is null.
        binding = new FileBrowserBinding((LinearLayout) root, emptyView, fileList, listContainer,
                directoriesCard, progressView, downloadsShortcut, dcimShortcut,
                documentsShortcut, internalCard, messagingShortcut, videosShortcut,
                picturesShortcut, mediaCard, homeView, swipeRefresh, toolbar);
        setContentView(root);

        ((ATag) atagHolder.delegate).initialize(this);

        fileAdapter = new FileAdapter();
        // Row events go to callbacks that receive this activity.
        fileAdapter.listener = new FileBrowserCallbacks(this);
        binding.fileList.setLayoutManager(new LinearLayoutManager(this));
        binding.fileList.setAdapter(fileAdapter);

        // Fast-scroll handle for the file list
        RecyclerView list = binding.fileList;
        Context context = list.getContext();
        Drawable trackDrawable = AppCompatResources.getDrawable(context, 2131165309);
        Drawable thumbDrawable = getDrawable(2131165354);
        new FastScrollerBuilder(list).setTrackDrawable(trackDrawable).setThumbDrawable(thumbDrawable).build();

        // Each FileBrowserClickListener gets this activity and an int that picks its action: 8 for
        // the toolbar navigation icon, and 9 and 0 to 7 for the cards and shortcuts below.
        binding.toolbar.setNavigationOnClickListener(new FileBrowserClickListener(this, 8));
        binding.toolbar.inflateMenu(R.menu.menu_file_browser);
        // Sort stays hidden on the home screen; browseDirectory and openSpecialSource show it once
        // a list is visible.
        binding.toolbar.getMenu().findItem(R.id.action_sort).setVisible(false);
        binding.toolbar.setOnMenuItemClickListener(new FileBrowserCallbacks(this));

        binding.directoriesCard.setOnClickListener(new FileBrowserClickListener(this, 9));
        binding.internalCard.setOnClickListener(new FileBrowserClickListener(this, 0));
        binding.mediaCard.setOnClickListener(new FileBrowserClickListener(this, 1));
        binding.dcimShortcut.setOnClickListener(new FileBrowserClickListener(this, 2));
        binding.documentsShortcut.setOnClickListener(new FileBrowserClickListener(this, 3));
        binding.picturesShortcut.setOnClickListener(new FileBrowserClickListener(this, 4));
        binding.videosShortcut.setOnClickListener(new FileBrowserClickListener(this, 5));
        binding.messagingShortcut.setOnClickListener(new FileBrowserClickListener(this, 6));
        binding.downloadsShortcut.setOnClickListener(new FileBrowserClickListener(this, 7));

        // On Android 11 and later without all-files access, the user is asked at most once: the
        // preference flag is set as soon as the dialog is shown, whichever button is then pressed
        // or if it is dismissed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            SharedPreferences prefs = getSharedPreferences("atag_browser", MODE_PRIVATE);
            if (!prefs.getBoolean("all_files_access_asked", false)) {
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
                dialog.setTitle(R.string.permission_dialog_title);
                dialog.setMessage(R.string.permission_dialog_message);
                dialog.setPositiveButton(R.string.permission_dialog_settings, new PermissionDialogListener(this, 1));
                // A null listener means Cancel just closes the dialog.
                dialog.setNegativeButton(R.string.permission_dialog_cancel, null);
                dialog.show();
                prefs.edit().putBoolean("all_files_access_asked", true).apply();
            }
        }

        binding.swipeRefresh.setColorSchemeResources(R.color.purple_500);
        binding.swipeRefresh.setOnRefreshListener(new FileBrowserCallbacks(this));

        // Starts on the home screen with empty lists and directory mode.
        showHome();
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw missingView(...) and
     * the compiler sees that the path ends there.
     */
    private static NullPointerException missingView(View root, int id) {
        return new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloads whatever list is on screen, so a return from settings or another app shows fresh
        // contents; on the first resume after onCreate the mode is MODE_DIRECTORIES with
        // currentDir null, so nothing is loaded.
        if (browseMode == MODE_INTERNAL) {
            // A new scanner or loader is created for each reload.
            openSpecialSource(MODE_INTERNAL, R.string.menu_internal, new StorageFileScanner());
        } else if (browseMode == MODE_MEDIA) {
            openSpecialSource(MODE_MEDIA, R.string.menu_media, new MediaStoreFileLoader(this));
        } else if (currentDir != null) {
            browseDirectory(currentDir);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Queued listings and scans still finish; then the worker thread ends.
        executor.shutdown();
    }

    /**
     * Keeps only the last path segment, so the name can't point outside the target folder:
     * "../../notes.txt" becomes "notes.txt"; null, an empty result such as the one from "/", and
     * "." and ".." all become "file".
     */
    public static String sanitizeName(String name) {
        if (name == null) return "file";
        name = new File(name).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) return "file";
        return name;
    }

    /**
     * Copies the content behind uri into a cloud-tag folder in the app cache, replacing any file
     * with the same sanitized name, and returns that file; IO errors go to the caller.
     */
    public final File copyUriToCache(Uri uri, String fileName) throws IOException {
        File tempDir = new File(getCacheDir(), "cloud-tag");
        // The result of mkdirs is not checked; if the folder can't be made, opening the output
        // stream throws.
        if (!tempDir.exists()) tempDir.mkdirs();
        File outFile = new File(tempDir, sanitizeName(fileName));
        if (outFile.exists()) outFile.delete();
        // Both streams are closed by try-with-resources, even when reading or writing throws.
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(outFile)) {
            // The resolver gave no stream, so null is returned instead of a file.
            if (in == null) return null;
            // Copies in 8 KB chunks: a 20,000-byte source takes at least three reads, for example
            // 8192, 8192 and 3616 bytes, before read returns -1.
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
        }
        return outFile;
    }

    @Override
    public final void onBackPressed() {
        // Back walks up the folder tree or returns home instead of closing; the activity finishes
        // only from the home screen.
        navigateUp();
    }

    public final void browseDirectory(File dir) {
        // A null folder, such as the missing parent of a root, lands on the home screen.
        if (dir == null) {
            showHome();
            return;
        }
        currentDir = dir;

        // The storage root gets a fixed title rather than its own folder name.
        boolean isRootMode = dir.equals(Environment.getExternalStorageDirectory());

        binding.homeView.setVisibility(View.GONE);
        binding.listContainer.setVisibility(View.VISIBLE);
        binding.toolbar.getMenu().findItem(R.id.action_sort).setVisible(true);
        if (isRootMode) {
            binding.toolbar.setTitle(R.string.menu_directories);
        } else {
            binding.toolbar.setTitle(dir.getName());
        }

        // Old results are cleared before the new listing is queued, so its rows aren't mixed with
        // the previous folder's.
        folders.clear();
        files.clear();
        itemCounts.clear();
        selectionStates.clear();

        // During a pull-to-refresh the swipe spinner already shows progress, so the second
        // indicator stays hidden.
        if (!binding.swipeRefresh.isRefreshing()) {
            binding.progressView.setVisibility(View.VISIBLE);
        }
        binding.emptyView.setVisibility(View.GONE);

        // The listing runs on the worker thread with the folder passed in; browseMode is not
        // changed here.
        executor.execute(new ActionRunnable(this, 26, dir));
    }

    /**
     * Checks run in order: a special source goes home; at home, with no currentDir, the activity
     * finishes; rootDir or the storage root goes home; otherwise a readable parent opens, so
     * DCIM/Camera goes to DCIM, while an unreadable or missing parent goes home.
     */
    public final void navigateUp() {
        if (browseMode != MODE_DIRECTORIES) {
            showHome();
            return;
        }
        if (currentDir == null) {
            finish();
            return;
        }
        if (rootDir != null && currentDir.equals(rootDir)) {
            showHome();
            return;
        }
        File storageRoot = Environment.getExternalStorageDirectory();
        if (currentDir.equals(storageRoot)) {
            showHome();
            return;
        }

        File parent = currentDir.getParentFile();
        if (parent != null && parent.canRead()) {
            browseDirectory(parent);
        } else {
            showHome();
        }
    }

    /**
     * Merges the latest listing into the adapter, folders first in one fixed order and then files
     * in the order picked by sortMode; it touches views, so it must run on the UI thread.
     */
    public final void updateAdapter() {
        // Copies, so the shared lists stay unsorted and can be refilled.
        ArrayList<File> sortedFolders = new ArrayList<>(folders);
        sortedFolders.sort(new FileComparator(4));

        ArrayList<File> sortedFiles = new ArrayList<>(files);
        final FileComparator nameAsc = new FileComparator(5);
        Comparator primary;
        // sortMode 2 gives case 1 and the comparator built with 5; sortMode 3 and 4 give those
        // built with 6 and 7; 1 or any other value falls to the default, which wraps that case-1
        // comparator together with this activity.
        switch (sortMode - 1) {
            case 1:  primary = nameAsc; break;
            case 2:  primary = new FileComparator(6); break;
            case 3:  primary = new FileComparator(7); break;
            default: primary = new app.ui2.FileComparator(this, nameAsc); break;
        }
        sortedFiles.sort(primary);

        ArrayList<File> all = new ArrayList<>(sortedFolders.size() + sortedFiles.size());
        all.addAll(sortedFolders);
        all.addAll(sortedFiles);

        fileAdapter.setFiles(all);
        fileAdapter.updateOwnedFlags(itemCounts);
        for (Map.Entry<String, Boolean> e : selectionStates.entrySet()) {
            fileAdapter.setTagState(e.getKey(), e.getValue());
        }

        binding.fileList.setVisibility(View.VISIBLE);
        // The empty view shows only when both lists are empty.
        binding.emptyView.setVisibility(all.isEmpty() ? View.VISIBLE : View.GONE);
        // Ends any pull-to-refresh spinner.
        binding.swipeRefresh.setRefreshing(false);
    }

    /**
     * Resets to the starting state: home view shown, list and sort hidden, and all listing data
     * dropped, so a later onResume loads nothing.
     */
    public final void showHome() {
        currentDir = null;
        rootDir = null;
        browseMode = MODE_DIRECTORIES;
        binding.homeView.setVisibility(View.VISIBLE);
        binding.listContainer.setVisibility(View.GONE);
        binding.toolbar.setTitle(R.string.menu_directories);
        binding.toolbar.getMenu().findItem(R.id.action_sort).setVisible(false);
        folders.clear();
        files.clear();
        itemCounts.clear();
        selectionStates.clear();
    }

    /**
     * Switches to a source other than a folder: after the same view and data reset that
     * browseDirectory does, fileFinder and mode go to a ScanTask on the worker thread.
     */
    public final void openSpecialSource(int mode, int titleRes, Supplier fileFinder) {
        browseMode = mode;
        currentDir = null;
        // With currentDir null, navigateUp returns home from here rather than going to a folder.
        rootDir = null;

        binding.homeView.setVisibility(View.GONE);
        binding.listContainer.setVisibility(View.VISIBLE);
        binding.toolbar.setTitle(titleRes);
        binding.toolbar.getMenu().findItem(R.id.action_sort).setVisible(true);

        if (!binding.swipeRefresh.isRefreshing()) {
            binding.progressView.setVisibility(View.VISIBLE);
        }
        binding.emptyView.setVisibility(View.GONE);

        folders.clear();
        files.clear();
        itemCounts.clear();
        selectionStates.clear();

        executor.execute(new ScanTask(this, fileFinder, mode));
    }


}
