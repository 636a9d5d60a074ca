/*
 * Abstract surface with a public released flag; subclasses implement tryRelease.
 */
package app.surface;

/** A surface of the copied camera code that is released once unused (DeferredTask 10). */
public abstract class ReleasableSurface {
    public boolean released;

    public abstract void tryRelease();
}
