/*
 * An abstract ImageFileSource that also carries the executor its precapture work runs on.
 */
package app.camera2;

import camera2.ImageFileSource;

import java.util.concurrent.Executor;

/**
 * The copied focus-metering control whose AE precapture CameraCallbacks 21 runs on its executor
 * (through ActionRunnable 24).
 */
public abstract class PrecaptureTrigger implements ImageFileSource {
    public Executor executor;
}
