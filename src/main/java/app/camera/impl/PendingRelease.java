/*
 * An abstract release action supplied by subclasses and run later.
 */
package app.camera.impl;

/** A pending release of the copied camera code; DeferredTask 11 runs it. */
public abstract class PendingRelease {
    public abstract void release();
}
