package app.camera.analysis;

import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.camera.core.ImageProxy;

import app.capture.CameraCallbacks;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;
import androidx.concurrent.futures.CallbackToFutureAdapter.Resolver;

import java.util.concurrent.ExecutorService;

/**
 * Adapts a Completer-based future to an executor: resolve only schedules the work, and the future
 * completes when AnalyzeFrameTask signals the completer, not when resolve returns.
 */
public final class AnalyzeImageCompleter implements Resolver {

	public final AnalysisHandler analysisHandler;
	public final ExecutorService executor;
	public final ImageProxy imageProxy;
	public final Matrix matrix;
	public final ImageProxy outputProxy;
	public final Rect cropRect;
	public final CameraCallbacks listener;


	public AnalyzeImageCompleter(AnalysisHandler analysisHandler,
								 ExecutorService executor,
								 ImageProxy imageProxy,
								 Matrix matrix,
								 ImageProxy outputProxy,
								 Rect cropRect,
								 CameraCallbacks listener) {
		this.analysisHandler = analysisHandler;
		this.executor = executor;
		this.imageProxy = imageProxy;
		this.matrix = matrix;
		this.outputProxy = outputProxy;
		this.cropRect = cropRect;
		this.listener = listener;
	}

	/**
	 * Schedules the frame analysis on the executor; the task signals the completer when done.
	 *
	 * @param completer The completer which should be used to signal completion.
	 * @return a human recognizable name for the resulting future.
	 */
	@Override
	public final Object attachCompleter(Completer completer) {
		executor.execute(new AnalyzeFrameTask(
				analysisHandler,
				imageProxy,
				matrix,
				outputProxy,
				cropRect,
				listener,
				completer) );
		// Used only as the future's description.
		return "analyzeImage";
	}
}
