/*
 * Holds one file's metadata, read once at construction, for a row in the file list. It classifies
 * non-directories as image or video by lower-cased extension, checking images first, so an item is
 * at most one kind and a directory is neither. The selection and hidden flags are nullable, and
 * the thumbnail is filled in later by ThumbnailTask2.
 */
package app.ui2;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Locale;

/**
 * Represents a single row in the file list.
 */
public final class FileItem {

    public final File    file;
    public final long    length;
    public final long    lastModified;
    public final boolean isDirectory;
    public final boolean isImage;
    public final boolean isVideo;

    /**
     * A null value here means the flag was never set, not false.
     */
    public Boolean checked;

    public Boolean hidden;

    // Thumbnail bitmap (loaded asynchronously)
    public Bitmap thumbnail;

    public FileItem(File file) {
        this.file         = file;
        this.isDirectory  = file.isDirectory();
        // Length and modification time are read once here; for a file that does not exist, File
        // returns 0 for both.
        this.length       = file.length();
        this.lastModified = file.lastModified();
        if (!isDirectory) {
            // Locale.US lower-casing makes extension checks independent of the device locale, so
            // ".JPG" matches ".jpg".
            final String lower = file.getName().toLowerCase(Locale.US);
            this.isImage = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                    || lower.endsWith(".png") || lower.endsWith(".gif")
                    || lower.endsWith(".webp") || lower.endsWith(".bmp");
        } else {
            this.isImage = false;
        }
        // The video check runs only when the file is neither a directory nor an image.
        if (!isDirectory && !isImage) {
            final String lower = file.getName().toLowerCase(Locale.US);
            this.isVideo = lower.endsWith(".mp4") || lower.endsWith(".mov")
                    || lower.endsWith(".mkv") || lower.endsWith(".webm")
                    || lower.endsWith(".3gp") || lower.endsWith(".avi");
        } else {
            this.isVideo = false;
        }
    }
}
