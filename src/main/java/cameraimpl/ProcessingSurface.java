/*
 * Owns a CameraX ImmediateSurface made from a Surface, its size and its image format; close closes
 * it, and callers wait on the termination future.
 */
package cameraimpl;

import android.util.Size;
import android.view.Surface;

import androidx.camera.core.impl.ImmediateSurface;

import com.google.common.util.concurrent.ListenableFuture;

/** The analysis input surface (CameraX's ImmediateSurface); terminationFuture completes once it is closed and no longer in use. */
public final class ProcessingSurface {
    public final ImmediateSurface surface;
    public final ListenableFuture terminationFuture;

    public ProcessingSurface(Surface surface, Size size, int format) {
        this.surface = new ImmediateSurface(surface, size, format);
        // Fetched once in the constructor, so the same future is handed out both before and after
        // close.
        this.terminationFuture = this.surface.getTerminationFuture();
    }

    public void close() {
        surface.close();
    }
}
