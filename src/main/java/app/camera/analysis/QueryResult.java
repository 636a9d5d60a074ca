/*
 * An immutable pair of file lists returned together from one query. The lists are kept exactly as
 * they were passed in.
 */
package app.camera.analysis;

import java.io.File;
import java.util.ArrayList;

/** Rows read from the store of tagged files: all of them, and those whose owner is not yet known. */
public final class QueryResult {
    public final ArrayList<File> files;
    public final ArrayList<File> pending;

    public QueryResult(ArrayList<File> files, ArrayList<File> pending) {
        this.files = files;
        this.pending = pending;
    }
}
