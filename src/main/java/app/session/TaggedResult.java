/*
 * Wraps a capture result with a tag bundle and a timestamp, all final. Only getKey is forwarded to
 * the wrapped result.
 */
package app.session;

import app.camera.impl.CaptureResultHolder;

/** A capture result carrying a use case's tag bundle and timestamp (-1 keeps the result's own). */
public final class TaggedResult implements CaptureResultHolder {
    public final CaptureResultHolder result;
    public final Object tagBundle;
    public final long timestamp;

    public TaggedResult(CaptureResultHolder result, Object tagBundle, long timestamp) {
        this.result = result;
        this.tagBundle = tagBundle;
        this.timestamp = timestamp;
    }

    @Override
    public Object getKey() {
        return result.getKey();
    }
}
