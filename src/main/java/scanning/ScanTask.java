/*
 * Lists one special source on a background thread, checks which listed files are tagged and hands
 * the listing to the UI through mainHandler. It then classifies each tagged file's owner, using a
 * stored answer when there is one and otherwise verifying the signature and storing the result. It
 * posts one CacheUpdater per file. mode ties every post to the browse mode that started the scan.
 */
package scanning;

import android.view.View;

import com.ixrovio.atag.ATag;

import info.evromex.atag.FileBrowserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import app.ui2.CacheUpdater;
import store.FileScanListener;

/**
 * Lists a special source (MediaStore or the messaging folders) off the UI thread. The listing is
 * shown if the browser still shows that source; then each tagged file's owner comes from the store
 * or from the signature check, as for a folder.
 */
public final class ScanTask implements Runnable {
    public final FileBrowserActivity activity;
    public final Supplier source;
    public final int mode;

    public ScanTask(FileBrowserActivity activity, Supplier source, int mode) {
        this.activity = activity;
        this.source = source;
        this.mode = mode;
    }

    @Override
    public final void run() {
        final FileBrowserActivity a = activity;
        final ArrayList<File> list = (ArrayList<File>) source.get();
        final HashMap<String, Boolean> tagged = new HashMap<>();
        for (File f : list) {
            try {
                // A file whose tag check throws is listed as untagged instead of ending the scan.
                tagged.put(f.getAbsolutePath(), a.atag.isTagged(f.getAbsolutePath()));
            } catch (Exception e) {
                tagged.put(f.getAbsolutePath(), false);
            }
        }
        // The listing is posted before owners are classified. The CacheUpdaters go through the
        // same handler later, so they run after it.
        a.mainHandler.post(() -> {
            if (a.browseMode != mode) return;
            a.files.clear();
            a.files.addAll(list);
            a.itemCounts.putAll(tagged);
            a.binding.progressView.setVisibility(View.GONE);
            a.updateAdapter();
        });
        try (FileScanListener store = new FileScanListener(a)) {
            for (Map.Entry<String, Boolean> e : tagged.entrySet()) {
                if (!Boolean.TRUE.equals(e.getValue())) continue;
                // Checked before each file, so a switch to another source stops the remaining
                // signature checks; the store is still closed on return.
                if (a.browseMode != mode) return;
                File file = new File(e.getKey());
                int owned = store.classify(file);
                boolean mine;
                // Only 1 and 0 are stored answers; UNKNOWN or any other value falls through to a
                // fresh check.
                if (owned == 1 || owned == 0) {
                    mine = owned == 1;
                } else {
                    try {
                        mine = ((ATag) a.atagHolder.delegate).verifyMySignature(e.getKey());
                    } catch (Exception ex) {
                        mine = false;
                    }
                    // The null short id keeps any stored one, and a check that threw is stored as
                    // not mine.
                    store.store(file, mine, null);
                }
                a.mainHandler.post(new CacheUpdater(a, mode, e.getKey(), mine));
            }
        }
    }
}
