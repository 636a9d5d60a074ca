/*
 * Three untyped mutable slots; readers cast each one to the type they expect.
 */
package core;

/** What ActionRunnable kind 11 reads: the surface state, the completer to resolve and the surface output. */
public final class SessionFutureCallback {
    public Object surfaceState;
    public Object completer;
    public Object outputHolder;
}
