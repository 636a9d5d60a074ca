/*
 * A frame handler that takes only the newest queued image and runs its analysis on the given
 * executor.
 */
package app.camera.analysis;

import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.ImageReaderProxy;

import java.util.concurrent.Executor;

/** The default mode: only the latest frame, handed on through the background executor. */
public final class ExecutorAnalysisHandler extends AnalysisHandler {
    public final Executor executor;

    public ExecutorAnalysisHandler(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void onImageAvailable(ImageReaderProxy reader) {
        // acquireLatestImage closes older queued images, so a slow analyzer skips frames instead
        // of falling further behind.
        ImageProxy image = reader.acquireLatestImage();
        if (image != null) {
            executor.execute(() -> analyzeImage(image));
        }
    }
}
