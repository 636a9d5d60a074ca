/*
 * A mutable holder for one zoom value.
 */
package view;

/** The zoom value that ActionRunnable kind 0 copies over; a CameraX internal with no public counterpart. */
public final class ZoomState {
    public float zoom;
}
