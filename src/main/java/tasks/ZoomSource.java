/*
 * A mutable holder for one zoom value that other code reads.
 */
package tasks;

/** The source of the zoom value copied by ActionRunnable kind 0. */
public final class ZoomSource {
    public float zoomValue;
}
