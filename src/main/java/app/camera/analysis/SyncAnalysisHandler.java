/*
 * A frame handler that takes frames in the order they arrived and analyses each one on the thread
 * that calls onImageAvailable, skipping none.
 */
package app.camera.analysis;

import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.ImageReaderProxy;

/** Analysis mode 1: every frame in turn, as the reader queues them. */
public final class SyncAnalysisHandler extends AnalysisHandler {
    @Override
    public void onImageAvailable(ImageReaderProxy reader) {
        ImageProxy image = reader.acquireNextImage();
        if (image != null) {
            analyzeImage(image);
        }
    }
}
