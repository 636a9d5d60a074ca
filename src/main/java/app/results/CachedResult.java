/*
 * Immutable wrapper around one CaptureResultHolder. The reference is final, so it never changes
 * after construction.
 */
package app.results;

import app.camera.impl.CaptureResultHolder;

/** A capture result stored until its image arrives (CaptureListener kind 2). */
public final class CachedResult {
    public final CaptureResultHolder result;

    public CachedResult(CaptureResultHolder result) {
        this.result = result;
    }
}
