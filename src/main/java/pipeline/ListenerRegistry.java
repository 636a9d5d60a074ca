/*
 * Holds the two listener collections as untyped references, which users cast to their real types.
 */
package pipeline;

/** The listener collections that ActionRunnable kinds 16 and 23 remove from. */
public final class ListenerRegistry {
    public Object set;
    public Object map;
}
