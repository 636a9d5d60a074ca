/*
 * Abstract surface entry whose release step subclasses implement.
 */
package app.surface;

/** A surface entry of the copied camera code (DeferredTask 12 and 17). */
public abstract class SurfaceEntry {
    public abstract void release();
}
