/*
 * Shared state of a metadata image reader: a count of images, a closed flag and a map of pending
 * results. lock is there to guard these fields. Subclasses supply how images are taken from the
 * reader and how results are paired with them.
 */
package app.camera.analysis;

import androidx.camera.core.impl.ImageReaderProxy;

import java.util.HashMap;

/**
 * The copied camera code's metadata image reader (camera-core's MetadataImageReader, whose state
 * is private), with the members CameraCallbacks and CaptureListener 2 use.
 */
public abstract class CameraFragmentHolder {
    public final Object lock = new Object();
    public int imageCount;
    public boolean closed;
    public final HashMap pendingResults = new HashMap();

    /** Takes the images now available from the reader. */
    public abstract void handleImage(ImageReaderProxy reader);

    /** Pairs the stored results with the stored images. */
    public abstract void matchResults();
}
