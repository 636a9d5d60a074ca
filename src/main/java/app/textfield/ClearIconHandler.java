/*
 * Abstract clear-text icon; subclasses implement showing or hiding it.
 */
package app.textfield;

/** The copied Material clear-text end icon (package-private in the served library; DeferredTask 13). */
public abstract class ClearIconHandler {
    public abstract void setIconVisible(boolean visible);
}
