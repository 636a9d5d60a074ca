package app.media;

import X1.a_2;
import X1.b_2;
import X1.d_2;
import X1.i_2;
import X1.k_2;
import X1.n_2;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.util.EnumMap;
import java.util.EnumSet;

/**
 * Decodes QR codes from bitmaps.
 * <br/>
 * Tries to find the QR code in the inverted bitmap, too.
 */
public abstract class QrDecoder
{
	// Only QR codes are accepted, and the decoder tries harder.
	public static final EnumMap<d_2, Object> decodeHints;
	static {
		// One shared hint map is passed to every decode call, so changing it affects all callers.
		decodeHints = new EnumMap<>(d_2.class);
		decodeHints.put(d_2.POSSIBLE_FORMATS, EnumSet.of(a_2.QR_CODE));
		decodeHints.put(d_2.TRY_HARDER, Boolean.TRUE);
	}

	//
	/// Decoder interface
	//

	public static String decodeBitmap(@NonNull Bitmap bitmap) {
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		final int[] pixels = new int[w * h];
		// Copies the whole ARGB bitmap, e.g. 4000×3000 needs 12 million ints (48 MB).
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

		final var source = new k_2(w, h, pixels);
		// The X1.g_2 wrapper is tried only when the plain source yields nothing.
		String result = decodeLuminance(source);
		if (result != null)
			return result;
		// Try again with inverted pixels
		return decodeLuminance(new X1.g_2(source));
	}

	public static String decodeLuminance(@NonNull X1.h source) {
		// Any exception, including finding no code, becomes null, so callers cannot tell a failure
		// from an empty result.
		try {
			final var binary = new b_2(new b2.g_2(source));
			final n_2 result = new i_2().a(binary, decodeHints);
			return (result != null) ? result.a : null;
		} catch (Exception ignored) {
			return null;
		}
	}
}
