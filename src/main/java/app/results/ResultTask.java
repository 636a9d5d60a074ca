/*
 * Abstract result task whose finish step subclasses implement.
 */
package app.results;

/** A result to finish, of the copied library code (DeferredTask 28). */
public abstract class ResultTask {
    public abstract void finish();
}
