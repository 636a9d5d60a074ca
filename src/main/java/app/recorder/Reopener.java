/*
 * Abstract scheduled reopen; subclasses implement the reopen step itself.
 */
package app.recorder;

/** A scheduled camera reopen of the copied camera code (DeferredTask 19). */
public abstract class Reopener {
    public abstract void reopen();
}
