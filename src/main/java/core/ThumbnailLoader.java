/*
 * Immutable pair of an int kind and an untyped source, set once in the constructor.
 */
package core;

/** Kind 27: the CameraCharacteristics behind a CameraCharacteristicsCache ({@code source}). */
public final class ThumbnailLoader {
    public final int kind;
    public final Object source;

    public ThumbnailLoader(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }
}
