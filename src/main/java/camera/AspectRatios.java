package camera;

import android.util.Rational;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.internal.utils.SizeUtil;
import androidx.core.util.Preconditions;

public abstract class AspectRatios
{
	public static final Rational RATIO_4_3  = new Rational(4, 3);
	public static final Rational RATIO_3_4  = new Rational(3, 4);
	public static final Rational RATIO_16_9 = new Rational(16, 9);
	public static final Rational RATIO_9_16 = new Rational(9, 16);

	/**
	 * Checks if the camera frame size matches the requested ratio and has at least
	 * the area of the given view size.
	 */
	public static boolean isSupportedRatio(
			@NonNull  Size     frameSize,
			@Nullable Rational requestedRatio,
			@NonNull  Size     viewSize)
	{
		// No ratio requested: not supported
		if (requestedRatio == null)
			return false;
		// Rational stores reduced fractions, so a 1920×1080 frame equals RATIO_16_9 exactly.
		if (requestedRatio.equals(new Rational(frameSize.getWidth(), frameSize.getHeight())))
			return true;

		var screenSize = SizeUtil.RESOLUTION_VGA;
		// Frames with fewer pixels than viewSize are rejected before any tolerance check.
		if (frameSize.getWidth() * frameSize.getHeight() < SizeUtil.getArea(viewSize))
			return false;

		// Sides that are a multiple of 16 may be padded, so they are matched with a tolerance of 16.
		// Check both transposes of the ratio if both sides are a multiple of 16.
		int w = frameSize.getWidth();
		int h = frameSize.getHeight();
		var modRatio = new Rational(requestedRatio.getDenominator(), requestedRatio.getNumerator());
		// For example, 1920×1088 at 16:9 gives (1088 - 16) * 16 / 9 ≈ 1905.8, which lies inside
		// (1904, 1936), so it matches.
		if ((w % 16 == 0) && (h % 16 == 0)) {
			// See matchesRatio()
			return
				matchesRatio(Math.max(0, h - 16), w, requestedRatio) ||
				matchesRatio(Math.max(0, w - 16), h, modRatio);
		}
		// Only the width is a multiple of 16 here, so the height scaled by the ratio is compared
		// with the width. For example, 1078 * 16 / 9 ≈ 1916 matches 1920.
		if (w % 16 == 0)
			return matchesRatio(h, w, requestedRatio);
		if (h % 16 == 0)
			return matchesRatio(w, h, modRatio);
		return false;
	}

	/**
	 * True when value * num / den lies strictly between base - 16 (not below 0) and base + 16. The
	 * product is computed in int before the division.
	 */
	public static boolean matchesRatio(int value, int base, @NonNull Rational reference) {
		Preconditions.checkArgument(base % 16 == 0);
		int bias = 16;
		double valHigh = (double) (value * reference.getNumerator()) / reference.getDenominator();
		double lowerBound = Math.max(0, base - bias);
		double upperBound = base + bias;
		return (valHigh > lowerBound) && (valHigh < upperBound);
	}
}
