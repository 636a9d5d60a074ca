package app.display;

import android.content.Context;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

import info.evromex.atag.R;

/**
 * Values resolved from the context's theme attributes at construction.
 */
public final class DisplayConfig {

    public final boolean enabled;

    public final int spanCount;

    public final int gridSpacing;

    public final int thumbnailSize;

    /** Display density multiplier ({@link android.util.DisplayMetrics#density}). */
    public final float density;

    /**
     * Math.round(5.1d) gives 5, so the radius is 5.
     */
    public static final int CORNER_RADIUS = (int) Math.round(5.1d);

    /**
     * Resolves every field from the given context: {@code enabled} is a boolean theme
     * attribute, the other values are integer theme attributes.
     */
    public DisplayConfig(final Context context) {
        this.enabled = MaterialAttributes.resolveBoolean(
                context, R.attr.elevationOverlayEnabled, false);
        this.spanCount = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        this.gridSpacing = MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0);
        this.thumbnailSize = MaterialColors.getColor(context, R.attr.colorSurface, 0);
        // Density comes from the display metrics rather than the theme, so it follows the display
        // the context is attached to.
        this.density = context.getResources().getDisplayMetrics().density;
    }
}
