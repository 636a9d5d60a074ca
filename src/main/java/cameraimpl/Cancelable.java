/*
 * Wraps a Runnable so that each onError runs it until cancel is called, after which errors are
 * dropped.
 */
package cameraimpl;

/** An error listener that stops forwarding once cancelled (CameraX's CloseableErrorListener). */
public final class Cancelable {
    public final Runnable listener;
    /**
     * Declared volatile so that a cancel on one thread is seen by onError on another.
     */
    public volatile boolean cancelled;

    public Cancelable(Runnable listener) {
        this.listener = listener;
    }

    public void onError() {
        if (!cancelled) {
            listener.run();
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
