/*
 * Abstract deferred update that pairs a public ready flag with process, which subclasses
 * implement.
 */
package app.layout;

/** A deferred update of the copied library code (DeferredTask 16). */
public abstract class PendingUpdate {
    public boolean ready;

    public abstract void process();
}
