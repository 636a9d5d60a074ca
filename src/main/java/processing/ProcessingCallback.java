/*
 * Holds the kind and target that the completion callback needs; it has no behaviour of its own.
 */
package processing;

/** The completion callback handed to SurfaceOutput.provide (ActionRunnable kind 11). */
public final class ProcessingCallback {
    public final int kind;
    public final Object target;

    public ProcessingCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
