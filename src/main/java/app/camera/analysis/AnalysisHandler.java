/*
 * Receives frames from an image reader and passes each one to the current analyzer. Subclasses
 * choose which frame to take in onImageAvailable and then call analyzeImage. analyzeImage copies
 * the analyzer, its executor, the crop and the matrix under lock, then wraps the analysis in a
 * future. clear removes the analyzer under the same lock, so later frames are closed instead of
 * analysed.
 */
package app.camera.analysis;

import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import app.capture.CameraCallbacks;

import java.util.concurrent.ExecutorService;

/**
 * The frame handler of the copied ImageAnalysisUseCase (CameraX keeps its own,
 * ImageAnalysisAbstractAnalyzer, package-private). As in the copy, {@code mirrored} is whether
 * output rotation is on and {@code backpressureStrategy} is the output image format.
 */
public abstract class AnalysisHandler implements ImageReaderProxy.OnImageAvailableListener {
    /**
     * Guards analyzer, analyzerExecutor and the updated crop and matrix, so analyzeImage reads
     * them as one consistent set.
     */
    public final Object lock = new Object();
    public volatile boolean attached;
    public boolean mirrored;
    public int rotationDegrees;
    public int backpressureStrategy;
    public boolean pixelShiftOverride;
    public Rect cropRect = new Rect();
    public Rect updatedCropRect = new Rect();
    public Matrix sensorToBufferMatrix = new Matrix();
    public Matrix updatedSensorToBufferMatrix = new Matrix();
    public CameraSession rotatedImageReader;
    public CameraCallbacks analyzer;
    public ExecutorService analyzerExecutor;

    /** Hands one frame to the analyzer on its executor (AnalyzeImageCompleter, AnalyzeFrameTask); without an analyzer the frame is closed. */
    public void analyzeImage(ImageProxy image) {
        CameraCallbacks listener;
        ExecutorService executor;
        Rect crop;
        Matrix matrix;
        // The copy is taken under the lock but used outside it. A clear that races with this call
        // still lets this one frame reach the old analyzer.
        synchronized (lock) {
            listener = analyzer;
            executor = analyzerExecutor;
            crop = updatedCropRect;
            matrix = updatedSensorToBufferMatrix;
        }
        // Nothing else will take the frame, so it is closed here to give its buffer back to the
        // reader.
        if (listener == null || executor == null) {
            image.close();
            return;
        }
        CallbackToFutureAdapter.getFuture(new AnalyzeImageCompleter(this, executor, image, matrix, image, crop, listener));
    }

    public void clear() {
        synchronized (lock) {
            analyzer = null;
            analyzerExecutor = null;
        }
    }
}
