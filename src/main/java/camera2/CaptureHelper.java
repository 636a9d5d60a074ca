/*
 * A single mutable slot whose pending value is typed only as Object.
 */
package camera2;

/** Holds the pending CaptureListeners that ActionRunnable kind 18 matches against a result. */
public final class CaptureHelper {
    public Object pending;
}
