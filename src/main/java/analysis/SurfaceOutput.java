/*
 * A surface request: isClosed tells whether it can still be served, and provide hands it a Surface
 * together with an executor and a ProcessingCallback.
 */
package analysis;

import android.view.Surface;

import processing.ProcessingCallback;

import java.util.concurrent.Executor;

/** The surface request of the older encoder session in ActionRunnable kind 11 (that session class is gone from CameraX 1.5). */
public interface SurfaceOutput {
    boolean isClosed();

    void provide(Surface surface, Executor executor, ProcessingCallback callback);
}
