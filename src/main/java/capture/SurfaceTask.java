/*
 * Runnable that hands its argument, as a Surface, to the outputConfig of a SurfaceState target.
 */
package capture;

import android.view.Surface;

import processing.SurfaceState;

/** Kind 25: tells the session's surface listener about the new surface (ActionRunnable kind 11). */
public final class SurfaceTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object argument;

    public SurfaceTask(Object target, int kind, Object argument) {
        this.target = target;
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public void run() {
        ((SurfaceState) this.target).outputConfig.onSurfaceUpdate((Surface) this.argument);
    }
}
