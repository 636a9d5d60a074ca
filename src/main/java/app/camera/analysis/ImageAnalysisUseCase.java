/*
 * A camera use case that feeds frames to an AnalysisHandler, whose attached flag AnalyzeFrameTask
 * checks. The constructor picks a synchronous handler when the analysis mode is 1, otherwise an
 * executor-backed one. Each updateSuggestedResolution rebuilds the pipeline on the main thread: an
 * image reader sized to the suggested resolution, an optional second reader for rotated or
 * converted frames, and a ProcessingSurface added to a SessionBuilder. Crop rect, transform and
 * analyzer reach the handler under the handler's lock. onAttached and onDetached toggle the
 * handler's attached flag, and onDetached also cancels the error listener and closes the surface.
 */
package app.camera.analysis;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.Range;
import android.util.Size;

import androidx.camera.core.internal.compat.quirk.OnePixelShiftQuirk;

import app.camera.AppUtils;
import app.capture.CameraCallbacks;
import app.capture.OptionValuesBuilder;
import app.ui2.ImportTask;

import builders.CameraBuilder;

import cameraimpl.CameraConfig;
import cameraimpl.CameraInfo;
import cameraimpl.CameraInfoCompat;
import cameraimpl.Cancelable;
import cameraimpl.Canceller;
import cameraimpl.CaptureStreamConfig;
import cameraimpl.Config;
import cameraimpl.ConfigBuilder;
import cameraimpl.ConfigProvider;
import cameraimpl.DefaultOptionValues;
import cameraimpl.MutableConfig;
import cameraimpl.OptionsBundle;
import cameraimpl.OptionsMerger;
import cameraimpl.ProcessingSurface;
import cameraimpl.SessionBuilder;
import cameraimpl.SessionOptions;

import captureoptions.CaptureOptions;

import executors.MainExecutorHolder;

import futures.FutureCombiner;

import t2.OptionsHolder;

import threading.ThreadConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * An use case providing CPU accessible images for an app to perform image analysis on.
 *
 * <p>Frames are delivered to the analyzer set by {@link #setAnalyzer(ExecutorService, OptionsHolder)}.
 */
public final class ImageAnalysisUseCase extends UseCase {
    public static final ImageAnalysisDefaults DEFAULTS = new ImageAnalysisDefaults();

    /**
     * Starts as null; only the change from null to a value makes setAnalyzer call notifyActive.
     */
    public OptionsHolder analyzer; // if analyzer is NOT null, the analysis handler is started
    public SessionBuilder pipeline;
    public ProcessingSurface deferrableSurface;
    public Cancelable cancelable;
    /**
     * Guards the analyzer field together with the null check that decides whether to notify
     * activity.
     */
    public final Object lock = new Object();

    /**
     * Fixed for the life of the use case; only its fields change afterwards.
     */
    public final AnalysisHandler analysisHandler;

    /**
     * Creates a new image analysis use case from the given configuration.
     *
     * @param config for this use case instance
     */
    public ImageAnalysisUseCase(CameraConfig config) {
        super(config);

        CameraConfig currentConfig = (CameraConfig) mUseCaseConfig;
        // An absent analysis mode counts as 0, which selects the executor-backed handler.
        if ((Integer) currentConfig.getOption(CameraConfig.ANALYSIS_MODE, 0) == 1) {
            analysisHandler = new SyncAnalysisHandler();
        } else {
            Executor executor = (Executor) config.getOption(ThreadConfig.BACKGROUND_EXECUTOR, AtagUtils.getAppSingleton());
            analysisHandler = new ExecutorAnalysisHandler(executor);
        }
        // The backpressure strategy and mirrored flag are copied into the handler once, at
        // construction.
        analysisHandler.backpressureStrategy = getBackpressureStrategy();
        analysisHandler.mirrored = (Boolean) ((CameraConfig) mUseCaseConfig).getOption(CameraConfig.MIRRORED, Boolean.FALSE);
    }

    @Override
    public final void setCropRect(Rect cropRect) {
        this.viewPortCropRect = cropRect;
        AnalysisHandler handler = this.analysisHandler;
        synchronized (handler.lock) {
            handler.cropRect = cropRect;
            // The handler keeps both the given rect and a separate copy of it.
            handler.updatedCropRect = new Rect(handler.cropRect);
        }
    }

    public final SessionBuilder createPipeline(CameraConfig config, DefaultOptionValues suggestedOutput) {
        // Must run on the main thread.
        MainExecutorHolder.checkMainThread();
        Size resolution = suggestedOutput.resolution;

        Executor backgroundExecutor = (Executor) config.getOption(ThreadConfig.BACKGROUND_EXECUTOR, AtagUtils.getAppSingleton());
        backgroundExecutor.getClass();

        // the reader queue depends on the analysis mode
        final int imageReaderQueue;
        // Mode 1 uses the configured queue depth, defaulting to 6; every other mode uses a fixed
        // depth of 4.
        if ((Integer) ((CameraConfig) mUseCaseConfig).getOption(CameraConfig.ANALYSIS_MODE, 0) == 1) {
            imageReaderQueue = (Integer) ((CameraConfig) mUseCaseConfig).getOption(CameraConfig.QUEUE_DEPTH, 6);
        } else {
            imageReaderQueue = 4;
        }
        // a custom image reader provider is not supported
        if (config.getOption(CameraConfig.LEGACY_KEY, null) != null) {
            throw new ClassCastException();
        }

        final CameraSession finalImageReader = new CameraSession(AppUtils.createImageReader(
                resolution.getWidth(), resolution.getHeight(), mUseCaseConfig.getInputFormat(), imageReaderQueue));
        final CameraSession finalRotatedImageReader;

        // Width and height are swapped only for a bound, mirrored camera whose relative rotation
        // is 90 or 270; for example, a 640x480 resolution at 90 degrees gives a 480x640 target.
        boolean isRotationNeeded = false;
        if (getCamera() != null) {
            final CameraInfo camera = getCamera();
            isRotationNeeded =
                    (Boolean) ((CameraConfig) mUseCaseConfig).getOption(CameraConfig.MIRRORED, Boolean.FALSE) &&
                            getRelativeRotation(camera, false) % 180 != 0;
        }
        final int targetWidth = isRotationNeeded ? resolution.getHeight() : resolution.getWidth();
        final int targetHeight = isRotationNeeded ? resolution.getWidth() : resolution.getHeight();

        // Backpressure strategy 2 makes the second reader produce RGBA_8888; any other strategy
        // keeps YUV_420_888.
        final int outputImageFormat = getBackpressureStrategy() == 2 ?
                PixelFormat.RGBA_8888 : ImageFormat.YUV_420_888;
        final boolean shouldUseLegacyMirroring =
                mUseCaseConfig.getInputFormat() == ImageFormat.YUV_420_888 && getBackpressureStrategy() == 2;

        // Crop mirroring applies to YUV input when the bound camera's relative rotation is nonzero
        // or the pixel shift override is explicitly true.
        final boolean shouldUseCropMirroring =
                mUseCaseConfig.getInputFormat() == ImageFormat.YUV_420_888 &&
                        (
                                getCamera() != null && getRelativeRotation(getCamera(), false) != 0 ||
                                Boolean.TRUE.equals((Boolean) ((CameraConfig) mUseCaseConfig).getOption(CameraConfig.PIXEL_SHIFT_OVERRIDE, null))
                        );

        // a second reader receives the converted or rotated frames
        if (shouldUseLegacyMirroring || shouldUseCropMirroring) {
            // The second reader holds as many images as the first, so both queues have the same
            // depth.
            finalRotatedImageReader = new CameraSession(AppUtils.createImageReader(
                    targetWidth, targetHeight, outputImageFormat, finalImageReader.getMaxImages()));
        } else {
            finalRotatedImageReader = null;
        }
        if (finalRotatedImageReader != null) {
            AnalysisHandler handler = this.analysisHandler;
            synchronized (handler.lock) {
                handler.rotatedImageReader = finalRotatedImageReader;
            }
        }
        final CameraInfo camera = getCamera();
        if (camera != null) {
            // Without a bound camera the handler keeps its earlier rotation.
            analysisHandler.rotationDegrees = getRelativeRotation(camera, false);
        }
        // The handler receives each new image from the first reader on the background executor.
        finalImageReader.setOnImageAvailableListener(analysisHandler, backgroundExecutor);

        SessionBuilder sessionBuilder = SessionBuilder.createFrom(config, suggestedOutput.resolution);
        CaptureOptions rb = suggestedOutput.implementationOptions;
        if (rb != null) {
            sessionBuilder.captureConfig.addImplementationOptions(rb);
        }

        // The surface from an earlier call is closed before it is replaced, so repeated pipeline
        // builds do not leave old surfaces open.
        if (deferrableSurface != null) {
            deferrableSurface.close();
        }
        deferrableSurface = new ProcessingSurface(
                finalImageReader.getSurface(),
                resolution,
                mUseCaseConfig.getInputFormat());

        // Once the new surface terminates, an ImportTask holding both readers runs on the main
        // executor.
        FutureCombiner.from(deferrableSurface.terminationFuture).addListener(
                new ImportTask(finalImageReader, 10, finalRotatedImageReader), AtagUtils.getMainExecutor());

        Range<?> expectedFrameRateRange = suggestedOutput.frameRateRange;
        SessionOptions sessionOptions = sessionBuilder.captureConfig;
        ((ConfigBuilder) sessionOptions.options).put(CaptureStreamConfig.FRAME_RATE_RANGE, expectedFrameRateRange);

        sessionBuilder.addSurface(deferrableSurface, suggestedOutput.dynamicRange, -1);

        // Cancelling the old error listener means only the newest session reports errors to this
        // use case; the new one is kept so onDetached can cancel it.
        if (cancelable != null) {
            cancelable.cancel();
        }
        sessionBuilder.errorListener = cancelable = new Cancelable(new Canceller(3, this));

        return sessionBuilder;
    }

    /**
     * Returns the backpressure strategy used to deliver images.
     */
    public final int getBackpressureStrategy() {
        // An absent strategy counts as 1.
        return (Integer) ((CameraConfig) mUseCaseConfig).getOption(CameraConfig.BACKPRESSURE_STRATEGY, 1);
    }

    /**
     * Sets an analyzer to receive and analyze images.
     *
     * <p>Setting an analyzer replaces any previous analyzer.
     *
     * @param executor The executor in which the analyzer is called.
     * @param analyzer of images.
     **/
    public final void setAnalyzer(ExecutorService executor, OptionsHolder analyzer) {
        synchronized (lock) {
            AnalysisHandler handler = this.analysisHandler;
            // The analyzer is wrapped before it is stored, and the handler gets the wrapper and
            // the executor together under its lock.
            CameraCallbacks callbacks = new CameraCallbacks(27, analyzer);
            synchronized (handler.lock) {
                handler.analyzer = callbacks;
                handler.analyzerExecutor = executor;
            }
            // Passing null leaves the field null, so the next non-null analyzer calls notifyActive
            // again.
            if (this.analyzer == null) {
                notifyActive();
            }
            this.analyzer = analyzer;
        }
    }

    @Override
    public final Config getDefaultConfig(boolean applyDefaultConfig, ConfigProvider factory) {
        Config defaultConfig = ImageAnalysisDefaults.DEFAULT_CONFIG;
        // The factory's configuration for this capture type is merged with the defaults only when
        // applyDefaultConfig is true.
        OptionsMerger captureConfig = factory.getConfig(defaultConfig.getCaptureType(), 1);
        if (applyDefaultConfig) {
            captureConfig = OptionsMerger.merge(captureConfig, defaultConfig);
        }
        CameraConfig result;
        // If no configuration is left after the optional merge, the method returns null rather
        // than a config.
        if (captureConfig == null) {
            result = null;
        } else {
            CameraBuilder builder = (CameraBuilder) toBuilder(captureConfig);
            result = new CameraConfig(OptionsBundle.from(builder.options));
        }
        return result;
    }

    @Override
    public final MutableConfig toBuilder(OptionsMerger config) {
        return new CameraBuilder(ConfigBuilder.from(config), 1);
    }

    @Override
    public final void onAttached() {
        // Pending frame tasks decode only while this flag is true.
        analysisHandler.attached = true;
    }

    @Override
    public final Config mergeConfig(CameraInfoCompat cameraInfo, MutableConfig configBuilder) {
        final Boolean pixelShiftOverride =
                (Boolean) ((CameraConfig) mUseCaseConfig).getOption(CameraConfig.PIXEL_SHIFT_OVERRIDE, null);

        final boolean hasPixelShiftQuirk = cameraInfo.getCameraQuirks().contains(OnePixelShiftQuirk.class);

        // An explicit override wins over the camera quirk; for example, an override of false gives
        // false even on a camera with the quirk.
        analysisHandler.pixelShiftOverride = pixelShiftOverride != null ? pixelShiftOverride.booleanValue() : hasPixelShiftQuirk;

        synchronized (lock) {
        }

        return configBuilder.build();
    }

    @Override
    public final String toString() {
        return "ImageAnalysis:".concat(getName());
    }

    @Override
    public final DefaultOptionValues suggestResolution(CaptureOptions frameRate) {
        // Requires pipeline to have been built by updateSuggestedResolution, since it is used here
        // without a null check.
        pipeline.addImplementationOptions(frameRate);
        List outputs = new ArrayList(1);
        outputs.add(Objects.requireNonNull(pipeline.build()));
        setSupportedOutputs(Collections.unmodifiableList(outputs));
        // The result copies the attached values with only the implementation options replaced.
        OptionValuesBuilder builder = attachedValues.toBuilder();
        builder.implementationOptions = frameRate;
        return builder.build();
    }

    @Override
    public final DefaultOptionValues updateSuggestedResolution(
            DefaultOptionValues suggestedOutput, DefaultOptionValues ignored
    ) {
        CameraConfig config = (CameraConfig) mUseCaseConfig;
        getCameraId();
        // Each new suggestion replaces the whole pipeline and the single supported output.
        pipeline = createPipeline(config, suggestedOutput);
        List outputs = new ArrayList(1);
        outputs.add(Objects.requireNonNull(pipeline.build()));
        setSupportedOutputs(Collections.unmodifiableList(outputs));
        return suggestedOutput;
    }

    @Override
    public final void onDetached() {
        MainExecutorHolder.checkMainThread();
        // Both references are set to null after release, so a later createPipeline does not cancel
        // or close them a second time.
        if (cancelable != null) {
            cancelable.cancel();
            cancelable = null;
        }
        if (deferrableSurface != null) {
            deferrableSurface.close();
            deferrableSurface = null;
        }
        // Clearing the flag makes tasks that have not yet run fail their futures with a
        // cancellation.
        analysisHandler.attached = false;
        analysisHandler.clear();
    }

    @Override
    public final void setTransform(Matrix sensorToBufferTransformMatrix) {
        super.setTransform(sensorToBufferTransformMatrix);
        AnalysisHandler handler = this.analysisHandler;
        synchronized (handler.lock) {
            handler.sensorToBufferMatrix = sensorToBufferTransformMatrix;
            // As with the crop rect, the handler keeps the given matrix and a separate copy of it.
            handler.updatedSensorToBufferMatrix = new Matrix(handler.sensorToBufferMatrix);
        }
    }
}
