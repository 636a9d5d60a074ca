/*
 * Sorts files for the browser lists, with the kind picking the sort key.
 */
package sorting;

import java.io.File;
import java.util.Comparator;

/**
 * File orders by kind: 3 and 7 newest first, 4 and 5 by name (case ignored), 6 largest first.
 */
public final class FileComparator implements Comparator<File> {
    public final int kind;

    public FileComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(File a, File b) {
        switch (kind) {
            case 3:
            case 7:
                // The arguments are swapped for descending order. Files whose lastModified or
                // length is 0, such as missing ones, sort last.
                return Long.compare(b.lastModified(), a.lastModified());
            case 6:
                return Long.compare(b.length(), a.length());
            default:
                return a.getName().compareToIgnoreCase(b.getName());
        }
    }
}
