/*
 * Both fields are read when a ResolutionSelector is built, so they must be set before that.
 */
package resolution;

import android.util.Size;

/** The bound size and fallback rule of a resolution choice (CameraX's ResolutionStrategy). */
public final class ResolutionPolicy {
    public Size boundSize;
    public int fallbackRule;
}
