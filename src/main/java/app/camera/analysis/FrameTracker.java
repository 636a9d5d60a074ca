/*
 * Abstract flash-mode state: pending is an atomic slot that subclasses can set and clear across
 * threads, getCount reports a current value and drain acts on it.
 */
package app.camera.analysis;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The flash-mode lock of an image capture use case (CameraX ImageCapture keeps these members
 * private): pending holds the flash mode locked for a capture, getCount the current flash mode,
 * and drain applies the current mode to the camera.
 */
public abstract class FrameTracker {
    public final AtomicReference pending = new AtomicReference();

    public abstract int getCount();

    public abstract void drain();
}
