/*
 * Mutable holder of one Runnable, null until a caller sets it.
 */
package app.pending;

/** A runnable that DeferredTask 26 runs at most once. */
public final class PendingRunnable {
    public Runnable runnable;
}
