/*
 * Builds the real CameraX ResolutionSelector once, in the constructor, from an aspect-ratio policy
 * and a resolution policy.
 */
package resolution;

import androidx.camera.core.resolutionselector.ResolutionStrategy;

/** An aspect ratio and resolution choice, as CameraX's ResolutionSelector. */
public final class ResolutionSelector {
    public final androidx.camera.core.resolutionselector.ResolutionSelector selector;

    public ResolutionSelector(AspectRatioPolicy aspectRatio, ResolutionPolicy resolution) {
        // A new ResolutionStrategy is made from the policy's current fields, so later changes to
        // the policy do not reach the built selector.
        this.selector = new androidx.camera.core.resolutionselector.ResolutionSelector.Builder()
                .setAspectRatioStrategy(aspectRatio.strategy)
                .setResolutionStrategy(new ResolutionStrategy(resolution.boundSize, resolution.fallbackRule))
                .build();
    }
}
