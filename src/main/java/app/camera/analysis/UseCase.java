/*
 * Base for a camera use case. Subclasses supply the default config, config merging and resolution
 * choice. The base keeps the config fixed at construction and the mutable values set from outside:
 * the camera, the crop rect, the supported outputs and the transform. The camera must be set
 * before getCameraId returns anything but null. Nothing in this class calls the abstract hooks, so
 * callers decide their order.
 */
package app.camera.analysis;

import android.graphics.Matrix;
import android.graphics.Rect;

import captureoptions.CaptureOptions;
import cameraimpl.CameraConfig;
import cameraimpl.CameraInfo;
import cameraimpl.CameraInfoCompat;
import cameraimpl.Config;
import cameraimpl.ConfigProvider;
import cameraimpl.DefaultOptionValues;
import cameraimpl.MutableConfig;
import cameraimpl.OptionsMerger;

import java.util.List;

/**
 * The older CameraX UseCase API that the copied ImageAnalysisUseCase is written against (CameraX
 * 1.5's UseCase keeps these fields private and names the callbacks differently). Nothing binds
 * it to a camera: the app binds CameraX's own ImageAnalysis.
 */
public abstract class UseCase {
    public final CameraConfig mUseCaseConfig;
    public Rect viewPortCropRect;
    public DefaultOptionValues attachedValues;
    public CameraInfo camera;
    public List supportedOutputs;
    public Matrix sensorToBufferTransformMatrix;
    public boolean active;

    protected UseCase(CameraConfig config) {
        this.mUseCaseConfig = config;
    }

    public CameraInfo getCamera() {
        return camera;
    }

    /**
     * Uses the camera passed in, not the stored one, so a null argument throws
     * NullPointerException.
     */
    public int getRelativeRotation(CameraInfo camera, boolean mirroring) {
        return camera.getRelativeRotation(mirroring);
    }

    /**
     * active is only ever set to true; nothing in this class sets it back to false.
     */
    public void notifyActive() {
        active = true;
    }

    /**
     * getClass gives the runtime type, so each subclass reports its own simple name.
     */
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Returns null until a camera has been set.
     */
    public String getCameraId() {
        return camera == null ? null : camera.getCameraId();
    }

    public void setSupportedOutputs(List outputs) {
        supportedOutputs = outputs;
    }

    public void setTransform(Matrix sensorToBufferTransformMatrix) {
        this.sensorToBufferTransformMatrix = sensorToBufferTransformMatrix;
    }

    public abstract void setCropRect(Rect cropRect);

    public abstract Config getDefaultConfig(boolean applyDefaultConfig, ConfigProvider factory);

    public abstract MutableConfig toBuilder(OptionsMerger config);

    public abstract void onAttached();

    public abstract Config mergeConfig(CameraInfoCompat cameraInfo, MutableConfig configBuilder);

    public abstract DefaultOptionValues suggestResolution(CaptureOptions implementationOptions);

    public abstract DefaultOptionValues updateSuggestedResolution(DefaultOptionValues suggestedOutput, DefaultOptionValues previous);

    public abstract void onDetached();
}
