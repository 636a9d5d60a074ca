/*
 * Wraps a CameraX aspect-ratio strategy so that ResolutionSelector can build from it.
 */
package resolution;

import androidx.camera.core.resolutionselector.AspectRatioStrategy;

/** An aspect-ratio choice of the copied ImageAnalysis defaults; DEFAULT is 4:3 with automatic fallback. */
public final class AspectRatioPolicy {
    public static final AspectRatioPolicy DEFAULT = new AspectRatioPolicy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY);

    /**
     * Handed unchanged to the builder's setAspectRatioStrategy.
     */
    public final AspectRatioStrategy strategy;

    public AspectRatioPolicy(AspectRatioStrategy strategy) {
        this.strategy = strategy;
    }
}
