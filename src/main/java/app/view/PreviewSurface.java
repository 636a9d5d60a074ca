/*
 * Holder of a mutable SurfaceState, whose getFuture returns a raw ListenableFuture.
 */
package app.view;

/** The copied preview's surface holder: CameraCallbacks 11 returns the future of its surface state. */
public final class PreviewSurface {
    public SurfaceState surfaceState;

    public interface SurfaceState {
        com.google.common.util.concurrent.ListenableFuture getFuture();
    }
}
