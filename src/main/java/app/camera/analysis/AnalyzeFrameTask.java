/*
 * Scans one camera frame for a QR code and then completes the analysis future. When the handler is
 * attached, it rebuilds the frame's image info and wraps the output image with it and the crop
 * rect. It copies the first plane into a tightly packed luminance array and decodes it. If the
 * decoded text yields a video id, it posts an import on the UI thread, and the activity's scanning
 * flag ensures only one frame starts it. The completer always ends the task: it gets null after
 * the image is closed, or a cancellation if the handler is detached.
 */
package app.camera.analysis;

import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.SettableImageProxy;

import app.capture.CameraCallbacks;
import app.media.QrDecoder;
import app.media.ShareUrlParser;
import app.ui2.ImportTask;

import androidx.camera.core.impl.TagBundle;

import androidx.core.os.OperationCanceledException;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

import info.evromex.atag.ScanQrActivity;

import com.google.zxing.PlanarYUVLuminanceSource;

import t2.OptionsHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Runs the QR code scan on one frame and completes the analysis future.
 */
public final class AnalyzeFrameTask implements Runnable {

	/**
	 * Every field is handed over unchanged from the constructor; the completer is the one that
	 * must be signalled exactly once by run.
	 */
	public final AnalysisHandler analysisHandler;
	public final ImageProxy imageProxy;
	public final Matrix matrix;
	public final ImageProxy outputProxy;
	public final Rect cropRect;
	public final CameraCallbacks listener;
	public final Completer completer;

	public AnalyzeFrameTask(AnalysisHandler analysisHandler,
							  ImageProxy imageProxy,
							  Matrix matrix,
							  ImageProxy outputProxy,
							  Rect cropRect,
							  CameraCallbacks listener,
							  Completer completer) {
		this.analysisHandler = analysisHandler;
		this.imageProxy = imageProxy;
		this.matrix = matrix;
		this.outputProxy = outputProxy;
		this.cropRect = cropRect;
		this.listener = listener;
		this.completer = completer;
	}

	@Override
	public final void run() {
		// A detached handler skips all decoding and fails the future instead.
		if (analysisHandler.attached) {
			TagBundle tagBundle = imageProxy.getImageInfo().getTagBundle();
			long timestamp = imageProxy.getImageInfo().getTimestamp();
			// When the handler is mirrored, the rebuilt image info reports 0 degrees; otherwise it
			// reports the handler's current rotation.
			int rotationDegrees = analysisHandler.mirrored ? 0 : analysisHandler.rotationDegrees;
			final ImageInfo imageInfo = ImmutableImageInfo.create(tagBundle, timestamp, rotationDegrees, matrix, imageProxy.getImageInfo().getFlashState());

			SettableImageProxy processingRequest = new SettableImageProxy(outputProxy, null, imageInfo);
			// An empty crop rect leaves the wrapped image with its default crop.
			if (!cropRect.isEmpty()) {
				processingRequest.setCropRect(cropRect);
			}
			OptionsHolder analyzer = (OptionsHolder) listener.target;
			ImageProxy image = processingRequest;
			ScanQrActivity activity = (ScanQrActivity) analyzer.delegate;
			try {
				// Decoding is skipped while an import is already pending or when the proxy has no
				// backing image, but the proxy is still closed and the future still completes.
				if (!activity.scanning.get() && image.getImage() != null) {
					ImageProxy.PlaneProxy plane = image.getPlanes()[0];
					ByteBuffer buffer = plane.getBuffer();
					int rowStride = plane.getRowStride();
					int width = processingRequest.getWidth();
					int height = processingRequest.getHeight();
					byte[] luminance;
					// When rows carry no padding, the remaining buffer bytes are copied in one
					// step.
					if (rowStride == width) {
						luminance = new byte[buffer.remaining()];
						buffer.get(luminance);
					} else {
						// copy the luminance rows without the row padding
						luminance = new byte[width * height];
						byte[] row = new byte[rowStride];
						int offset = 0;
						for (int y = 0; y < height; y++) {
							((Buffer) buffer).position(y * rowStride);
							buffer.get(row, 0, width);
							System.arraycopy(row, 0, luminance, offset, width);
							offset += width;
						}
					}
					String text = QrDecoder.decodeLuminance(new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false));
					// The compare-and-set lets only the first qualifying frame switch scanning on
					// and post the import; concurrent frames that lose the race do nothing.
					if (text != null && ShareUrlParser.extractVideoId(text) != null && activity.scanning.compareAndSet(false, true)) {
						activity.runOnUiThread(new ImportTask(analyzer, 3, text));
					}
				}
			} catch (Exception e) {
				e.getMessage();
			} finally {
				// Closing in finally releases the frame even when reading or decoding throws.
				processingRequest.close();
			}
			// Exceptions are caught above, so an attached handler always completes the future
			// successfully.
			completer.set(null);
		} else {
			completer.setException(new OperationCanceledException("ImageAnalysis is detached"));
		}
	}
}
