/*
 * Two untyped mutable slots that other tasks set and read; both start null.
 */
package app.capture;

/** The copied camera code's holder of a pending open retry (DeferredTask 18). */
public final class ViewHolderCallbacks {
    public Object pendingRetry;
    /** The zoom state ActionRunnable kind 0 writes. */
    public Object zoomState;
}
