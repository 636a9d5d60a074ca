/*
 * Supplier that lists image and video files recorded in MediaStore's external volume, newest added
 * first, as readable File objects. It reads only the _data path column. It returns whatever it
 * collected, an empty list if nothing, instead of throwing.
 */
package app.ui2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import info.evromex.atag.FileBrowserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.Supplier;

public final class MediaStoreFileLoader implements Supplier {
    public final FileBrowserActivity activity;

    public MediaStoreFileLoader(FileBrowserActivity fileBrowserActivity) {
        this.activity = fileBrowserActivity;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        String[] strArr = FileBrowserActivity.messagingMediaDirs;
        Context context = this.activity;
        context.getClass();
        ArrayList arrayList = new ArrayList();
        Uri contentUri = MediaStore.Files.getContentUri("external");
        String[] strArr2 = {"_data"};
        // MediaStore media types 1 and 3 are images and videos, bound in that order to the two
        // placeholders of the selection.
        String[] strArr3 = {String.valueOf(1), String.valueOf(3)};
        try {
            Cursor query = context.getContentResolver().query(contentUri, strArr2, "media_type IN (?,?)", strArr3, "date_added DESC");
            if (query != null) {
                try {
                    int columnIndexOrThrow = query.getColumnIndexOrThrow("_data");
                    HashSet hashSet = new HashSet();
                    while (query.moveToNext()) {
                        String string = query.getString(columnIndexOrThrow);
                        // A HashSet drops repeated paths, so the first row for a path, which is
                        // the newest, wins. Null paths are skipped.
                        if (string != null && hashSet.add(string)) {
                            File file = new File(string);
                            // Rows whose file is gone, is not a regular file or cannot be read are
                            // left out.
                            if (file.isFile() && file.canRead()) {
                                arrayList.add(file);
                            }
                        }
                    }
                } catch (Throwable th) {
                    try {
                        query.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            } else {
                return arrayList;
            }
            query.close();
            return arrayList;
        } catch (Exception e) {
            e.getMessage();
            // Any failure, including a missing _data column, returns the files gathered before it.
            return arrayList;
        }
    }
}
