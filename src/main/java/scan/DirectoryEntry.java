/*
 * An immutable queue item: a directory and how many levels below the root it lies.
 */
package scan;

import java.io.File;

/** A directory waiting to be walked, with its depth below the scan root. */
public final class DirectoryEntry {
    public final File file;
    public final int depth;

    public DirectoryEntry(File file, int depth) {
        this.file = file;
        this.depth = depth;
    }
}
