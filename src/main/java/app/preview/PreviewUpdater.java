/*
 * Abstract preview update; subclasses supply the single update step.
 */
package app.preview;

/** A preview update of the copied camera code (DeferredTask 24). */
public abstract class PreviewUpdater {
    public abstract void update();
}
