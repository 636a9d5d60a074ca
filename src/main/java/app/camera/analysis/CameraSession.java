/*
 * Wraps an ImageReaderProxy in CameraX's SafeCloseImageReaderProxy. release only calls safeClose,
 * which closes the reader once every image it handed out has been closed.
 */
package app.camera.analysis;

import androidx.camera.core.SafeCloseImageReaderProxy;
import androidx.camera.core.impl.ImageReaderProxy;

/** CameraX's SafeCloseImageReaderProxy under the name the copied analysis code uses; release() is its safeClose(). */
public final class CameraSession extends SafeCloseImageReaderProxy {
    public CameraSession(ImageReaderProxy reader) {
        super(reader);
    }

    public void release() {
        safeClose();
    }
}
