/*
 * Runs once per file on a worker. Tasks share the ATag, the store and the two counters, so the
 * signature check is serialized on the ATag and the counters are atomic.
 */
package task;

import com.ixrovio.atag.ATag;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import store.FileScanListener;
import t2.OptionsHolder;

/**
 * Worker of the device scan for one tagged file. A file whose owner the store does not know yet
 * is checked against the own signature and stored; a file the store did not have at all counts as
 * newly found and the progress is posted with the running totals.
 */
public final class FileScanTask implements Runnable {
    public final int kind;
    public final ATag aTag;
    public final File file;
    public final FileScanListener store;
    public final AtomicInteger taggedCount;
    public final OptionsHolder options;
    public final AtomicInteger totalCount;

    public FileScanTask(ATag aTag, File file, FileScanListener store, AtomicInteger taggedCount,
            OptionsHolder options, AtomicInteger totalCount, int kind) {
        this.kind = kind;
        this.aTag = aTag;
        this.file = file;
        this.store = store;
        this.taggedCount = taggedCount;
        this.options = options;
        this.totalCount = totalCount;
    }

    @Override
    public final void run() {
        // Any classification other than UNKNOWN means the file was handled already, so nothing is
        // checked, stored or counted.
        if (store.classify(file) != FileScanListener.UNKNOWN) return;
        // Read before store.store below, so it reflects whether the file was present before this
        // task wrote it.
        boolean isNew = !store.contains(file);
        boolean mine;
        try {
            // Tasks that share one ATag take turns on it, so only one signature check per ATag
            // runs at a time.
            synchronized (aTag) {
                mine = aTag.verifyMySignature(file.getAbsolutePath());
            }
        } catch (Exception e) {
            // A check that throws counts as not own, so the file is still stored rather than
            // skipped.
            mine = false;
        }
        store.store(file, mine, null);
        // Only newly found files advance taggedCount; totalCount is read as it stands and never
        // changed here.
        if (isNew) {
            options.postUpdate(totalCount.get(), taggedCount.incrementAndGet());
        }
    }
}
