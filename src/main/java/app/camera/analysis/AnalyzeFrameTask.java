package app.camera.analysis;

import android.graphics.Matrix;
import android.graphics.Rect;

import app.capture.CameraCallbacks;
import app.media.QrDecoder;
import app.media.ShareUrlParser;
import app.ui2.ImportTask;

import cameraimpl.ImageData;

import errors.DetachedException;

import futureadapter.Completer;

import info.evromex.atag.ScanQrActivity;

import luminance.FrameLuminanceSource;

import t2.OptionsHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Runs the QR code scan on one frame and completes the analysis future.
 */
public final class AnalyzeFrameTask implements Runnable {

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
		if (analysisHandler.attached) {
			ImageData tagBundle = imageProxy.getImageInfo().getTagBundle();
			long timestamp = imageProxy.getImageInfo().getTimestamp();
			// With mirroring on, rotation is reported as 0; otherwise the handler's rotation is
			// used.
			int rotationDegrees = analysisHandler.mirrored ? 0 : analysisHandler.rotationDegrees;
			final ProxyImageInfo imageInfo = new ProxyImageInfo(tagBundle, timestamp, rotationDegrees, matrix);

			ProcessingFrame processingRequest = new ProcessingFrame(outputProxy, null, imageInfo);
			// An empty crop rect leaves the frame's default crop in place.
			if (!cropRect.isEmpty()) {
				processingRequest.setCropRect(cropRect);
			}
			OptionsHolder analyzer = (OptionsHolder) listener.target;
			ImageProxy image = processingRequest.image;
			ScanQrActivity activity = (ScanQrActivity) analyzer.owner;
			try {
				// Decoding stops once a result was found, and a frame without a backing image is
				// skipped.
				if (!activity.resultFound.get() && image.getImage() != null) {
					OptionsHolder plane = image.getPlanes()[0];
					ByteBuffer buffer = plane.getBuffer();
					int rowStride = plane.getRowStride();
					int width = processingRequest.width;
					int height = processingRequest.height;
					byte[] luminance;
					// Tightly packed rows are copied at once; padded rows are copied one by one
					// without the padding, e.g. width 640 with stride 704 keeps 640 of each row's
					// bytes.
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
							buffer.get(row, 0, rowStride);
							System.arraycopy(row, 0, luminance, offset, width);
							offset += width;
						}
					}
					String text = QrDecoder.decode(new FrameLuminanceSource(luminance, width, height, width, height));
					// compareAndSet lets only one frame start the import even if several decode a
					// valid link.
					if (text != null && ShareUrlParser.parse(text) != null && activity.resultFound.compareAndSet(false, true)) {
						activity.runOnUiThread(new ImportTask(analyzer, 3, text));
					}
				}
			} catch (Exception e) {
				e.getMessage();
			} finally {
				// The frame is closed on every path, including decode failures.
				processingRequest.close();
			}
			// The future completes only after the frame is closed; when detached it fails instead.
			completer.set(null);
		} else {
			completer.setException(new DetachedException("ImageAnalysis is detached"));
		}
	}
}
