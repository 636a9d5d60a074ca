/*
 * A mutable slot that holds the preview view as a plain Object.
 */
package view;

/** Holds the PreviewView whose surface provider ActionRunnable kind 12 calls (PreviewView's own provider is not public). */
public final class PreviewHolder {
    public Object view;
}
