/*
 * A single release callback, with no arguments and no result.
 */
package dialog;

/** Released after the guarded runnable of ActionRunnable kind 14 has run. */
public interface RunGuard {
    void release();
}
