/*
 * Exposes CameraX's VGA size constant as the bound size for analysis resolution choices.
 */
package sizes;

import android.util.Size;

import androidx.camera.core.internal.utils.SizeUtil;

/** The default bound size of image analysis (VGA, 640x480). */
public final class DefaultSizes {
    public static final Size DEFAULT_BOUND_SIZE = SizeUtil.RESOLUTION_VGA;
}
