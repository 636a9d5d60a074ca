/*
 * Plain mutable holders; both fields start null until something sets them.
 */
package app.cameraimpl;

/** A session output surface and the class of the use case that owns it (SortKeyComparator kind 1). */
public final class SurfaceEntry {
    public Surface surface;

    public static final class Surface {
        public Class containerClass;
    }
}
