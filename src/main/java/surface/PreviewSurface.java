/*
 * Holds the texture preview's session callback, future and surface request as mutable fields for
 * the task that releases them.
 */
package surface;

import androidx.camera.core.SurfaceRequest;

import com.google.common.util.concurrent.ListenableFuture;

import work.SessionFutureCallback;

/** The texture preview's surface state that app.ui.BackgroundTask 3 releases. */
public final class PreviewSurface {
    public SessionFutureCallback sessionCallback;
    public ListenableFuture futureValue;
    public SurfaceRequest outputHolder;
}
