package app.media;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;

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
	public static final EnumMap<DecodeHintType, Object> decodeHints;
	static {
		// One shared hint map is passed to every decode call, so changing it affects all callers.
		decodeHints = new EnumMap<>(DecodeHintType.class);
		decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		decodeHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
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

		final var source = new RGBLuminanceSource(w, h, pixels);
		// The inverted source is tried only when the plain source yields nothing.
		String result = decodeLuminance(source);
		if (result != null)
			return result;
		// Try again with inverted pixels
		return decodeLuminance(new com.google.zxing.InvertedLuminanceSource(source));
	}

	public static String decodeLuminance(@NonNull com.google.zxing.LuminanceSource source) {
		// Any exception, including finding no code, becomes null, so callers cannot tell a failure
		// from an empty result.
		try {
			final var binary = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
			final Result result = new MultiFormatReader().decode(binary, decodeHints);
			return (result != null) ? result.getText() : null;
		} catch (Exception ignored) {
			return null;
		}
	}
}
