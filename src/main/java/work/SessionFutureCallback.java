/*
 * A single-method callback that takes no argument and returns no result.
 */
package work;

/** The preview's "surface no longer in use" listener, as app.ui.BackgroundTask 3 calls it. */
public interface SessionFutureCallback {
    void cancel();
}
