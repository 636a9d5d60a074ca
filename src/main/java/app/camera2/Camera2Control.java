/*
 * An abstract camera control that extends Camera2Session with an executor and the exposure and
 * flash controls its users reach directly. It also has a hook that registers a ResultWaiter for
 * upcoming capture results.
 */
package app.camera2;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import camera2.Camera2Session;

import java.util.concurrent.Executor;

/**
 * The copied capture pipeline's camera control (camera-camera2's Camera2CameraControlImpl, whose
 * members used here are package-private), with what CameraCallbacks uses.
 */
public abstract class Camera2Control extends Camera2Session {
    public Executor executor;
    public ExposureControl exposureControl;
    public FlashControl flashControl;

    /** Registers a listener for the next capture results. */
    public abstract void addResultListener(ResultWaiter listener);

    /**
     * startPrecapture takes a completer, so the end of the precapture is reported by completing
     * that completer's future.
     */
    public interface ExposureControl {
        void startPrecapture(CallbackToFutureAdapter.Completer completer);
    }

    public interface FlashControl {
        void resume();
    }
}
