/*
 * Comparator that puts files flagged TRUE in the activity's itemCounts map ahead of the rest, and
 * lets the delegate order files within each group.
 */
package app.ui2;

import info.evromex.atag.FileBrowserActivity;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;

public final class FileComparator implements Comparator {
    public final FileBrowserActivity activity;
    public final Comparator delegate;

    public FileComparator(FileBrowserActivity fileBrowserActivity, Comparator comparator) {
        this.activity = fileBrowserActivity;
        this.delegate = comparator;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        File file = (File) obj;
        File file2 = (File) obj2;
        Boolean bool = Boolean.TRUE;
        HashMap hashMap = this.activity.itemCounts;
        // Lookup is by absolute path, and absent, FALSE or non-Boolean values all count as
        // unflagged. For example, with a flagged and b not, the result is -1, so a sorts first.
        boolean equals = bool.equals(hashMap.get(file.getAbsolutePath()));
        boolean equals2 = bool.equals(hashMap.get(file2.getAbsolutePath()));
        if (equals != equals2) {
            return equals2 ? 1 : -1;
        }
        return this.delegate.compare(file, file2);
    }
}
