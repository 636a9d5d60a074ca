/*
 * Supplier that gathers files from the folders named in messagingMediaDirs under the external
 * storage root. It looks in each folder and in one level of its subfolders. Hidden names are
 * skipped, paths are deduplicated in visit order, and the list is sorted before it is returned.
 */
package app.ui2;

import android.os.Environment;

import info.evromex.atag.FileBrowserActivity;

import sorting.FileComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.function.Supplier;

public final class StorageFileScanner implements Supplier {
    @Override // java.util.function.Supplier
    public final Object get() {
        String[] strArr = FileBrowserActivity.messagingMediaDirs;
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        String[] dirs = FileBrowserActivity.messagingMediaDirs;
        // Reads exactly the first 24 entries, so messagingMediaDirs must hold at least that many.
        for (int i = 0; i < 24; i++) {
            String str = dirs[i];
            File file = new File(externalStorageDirectory, str);
            if (file.isDirectory() && file.canRead()) {
                File[] listFiles = file.listFiles();
                if (listFiles != null) {
                    for (File file2 : listFiles) {
                        // Names starting with a dot are skipped, whether file or folder. A null
                        // listing is skipped as well.
                        if (file2 != null && !file2.getName().startsWith(".")) {
                            if (file2.isDirectory()) {
                                File[] listFiles2 = file2.listFiles();
                                if (listFiles2 != null) {
                                    for (File file3 : listFiles2) {
                                        if (file3 != null && !file3.isDirectory() && !file3.getName().startsWith(".")) {
                                            linkedHashMap.putIfAbsent(file3.getAbsolutePath(), file3);
                                        }
                                    }
                                }
                            } else {
                                linkedHashMap.putIfAbsent(file2.getAbsolutePath(), file2);
                            }
                        }
                    }
                }
            }
        }
        ArrayList arrayList = new ArrayList(linkedHashMap.values());
        // The import brings in the sorting package's comparator, which is used here instead of
        // this package's FileComparator. List sorting is stable, so ties keep their visit order.
        arrayList.sort(new FileComparator(3));
        return arrayList;
    }
}
