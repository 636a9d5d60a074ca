/*
 * A checkbox that, when useThemeColors is on, tints its button with a four-entry ColorStateList
 * built from theme attributes. The list is built on first use and cached in tintList, so later
 * calls reuse the same colours. onAttachedToWindow reapplies theme colours only when the flag is
 * set and no button tint is present.
 */
package app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import app.camera.AppUtils;

import info.evromex.atag.R;

/**
 * A CheckBox with optional support for toggling material theme colors.
 */
public final class MaterialThemeCheckBox extends AppCompatCheckBox {

    public boolean useThemeColors;
    /**
     * Lazily built cache, filled once by getMaterialThemeColorsTintList.
     */
    public ColorStateList tintList;

    public MaterialThemeCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // An existing tint is left in place, so a tint set elsewhere is not replaced on attach.
        if (useThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useThemeColors) {
        this.useThemeColors = useThemeColors;
        if (useThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Turning the flag off clears the button tint entirely rather than restoring an
            // earlier one.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (tintList == null) {

            int[][] states = STATE_COLORS;
            int[] colors = new int[states.length];
            // enabled holds colorControlActivated, disabled holds colorOnSurface, and
            // colorControlActivated holds colorSurface. The surface value is the first argument of
            // every AppUtils.blendAlpha call.
            int enabled = AppUtils.getViewColor(this, R.attr.colorControlActivated);
            int disabled = AppUtils.getViewColor(this, R.attr.colorOnSurface);
            int colorControlActivated = AppUtils.getViewColor(this, R.attr.colorSurface);

            // Alphas are 1.0 for enabled-checked, 0.54 for enabled-unchecked and 0.38 for both
            // disabled states, matched to STATE_COLORS by index.
            colors[0] = AppUtils.blendAlpha(colorControlActivated, 1.0F, enabled);
            colors[1] = AppUtils.blendAlpha(colorControlActivated, 0.54F, disabled);
            colors[2] = AppUtils.blendAlpha(colorControlActivated, 0.38F, disabled);
            colors[3] = AppUtils.blendAlpha(colorControlActivated, 0.38F, disabled);
            tintList = new ColorStateList(states, colors);
        }
        return tintList;
    }

    /**
     * ColorStateList uses the first spec whose states all match, and a negative id means the state
     * must be absent. This order must stay in step with the colors array in
     * getMaterialThemeColorsTintList.
     */
    public static final int[][] STATE_COLORS =
            new int[][]{
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},

                    new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}
            };
}
