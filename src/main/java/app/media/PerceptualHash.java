package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * A 32-byte perceptual hash of an image.
 *
 * <p>Algorithm (pHash):
 * <ol>
 *   <li>Resize the image to 64×64 grayscale via area-averaged block filtering.</li>
 *   <li>Apply the 64-point DCT-II in two passes (rows, then columns).</li>
 *   <li>Take the top-left 16×16 block of low-frequency coefficients
 *       (including the DC term).</li>
 *   <li>Compute the median of that 16×16 block.</li>
 *   <li>Bit = 1 if coefficient &gt; median, 0 otherwise.</li>
 * </ol>
 * This yields a 256-bit (32-byte) hash.
 */
public abstract class PerceptualHash
{
	private static final int DCT_SIZE = 64;       // Pass 1: resize to 64×64
	private static final int LOW_FREQ_SIZE = 16;  // Keep the top 16×16 low-frequency block

	// How many bytes the hash needs (one bit per coefficient of the LOW_FREQ_SIZE×LOW_FREQ_SIZE block).
	private static final int HASH_LENGTH_BYTES = 32;

	// Transform matrix
	public static final double[][] DCT_MATRIX = new double[DCT_SIZE][DCT_SIZE];

	static {
		// Row 0 of the DCT-II matrix is scaled by 1/sqrt(64) = 0.125 and every other row by
		// sqrt(2/64) ≈ 0.177, which makes the matrix orthonormal.
		double sqrtInvN = 1.0 / Math.sqrt(DCT_SIZE);
		double sqrt2ByN = Math.sqrt(2.0) / Math.sqrt(DCT_SIZE);
		for (int u=0; u<DCT_SIZE; ++u) {
			final double norm = (u == 0) ? sqrtInvN : sqrt2ByN;
			for (int x=0; x<DCT_SIZE; ++x)
				DCT_MATRIX[u][x] = norm * Math.cos(Math.PI * (2 * x + 1) * u / (2.0 * DCT_SIZE));
		}
	}

	/**
	 * Crop a square region from the center of the source bitmap.
	 * The size is clamped to [1, shorter side of the bitmap].
	 */
	public static Bitmap cropCenter(@NonNull Bitmap src, int size) {
		// For example, a 4000×3000 bitmap with size 500 keeps 500, and a 300×200 bitmap with size
		// 500 gets 200.
		size      = Math.max(1, Math.min(size, Math.min(src.getWidth(), src.getHeight())));
		// Integer halving keeps left + size within the width, e.g. 2000 - 250 = 1750 for width
		// 4000 and size 500.
		final int left   = src.getWidth()  / 2 - size / 2;
		final int top    = src.getHeight() / 2 - size / 2;
		//noinspection SuspiciousNameCombination
		return Bitmap.createBitmap(src, left, top, size, size);
	}

	/**
	 * Compute the perceptual hash from an already-decoded bitmap.
	 */
	public static byte[] computeHash(@NonNull Bitmap bitmap)
	{
		final int w      = bitmap.getWidth();
		final int h      = bitmap.getHeight();
		// The scale drops below 1 for images under 64 pixels on a side, and neighbouring cells
		// then reuse the same source pixels.
		final double scaleX = w / (double) DCT_SIZE;
		final double scaleY = h / (double) DCT_SIZE;

		// PASS 1: Resize to 64×64 grayscale by averaging the pixels of each block
		final double[][] gray = new double[DCT_SIZE][DCT_SIZE];
		// One block spans at most ceil(scaleY) + 1 rows, so this buffer holds any band passed to
		// getPixels.
		final int[] pixels    = new int[w * (int) Math.ceil(scaleY + 1)];

		for (int gy = 0; gy < DCT_SIZE; ++gy) {
			final int y0    = (int) Math.floor(gy * scaleY);
			// Each band covers at least one row and never runs past h, e.g. h = 100 gives rows [0,
			// 2) for gy = 0.
			final int y1    = Math.min(h, Math.max(y0 + 1, (int) Math.ceil((gy + 1) * scaleY)));
			final int rows  = y1 - y0;
			bitmap.getPixels(pixels, 0, w, 0, y0, w, rows);

			for (int gx = 0; gx < DCT_SIZE; ++gx) {
				final int x0 = (int) Math.floor(gx * scaleX);
				final int x1 = Math.min(w, Math.max(x0 + 1, (int) Math.ceil((gx + 1) * scaleX)));
				double sum   = 0;
				int    count = 0;
				for (int dy = 0; dy < rows; ++dy) {
					final int rowOff = dy * w;
					for (int dx = x0; dx < x1; ++dx) {
						final int c = pixels[rowOff + dx];
						// ITU-R BT.601 luminance
						sum += (((c >> 16) & 0xFF) * 0.299
								+ ((c >> 8) & 0xFF) * 0.587
								+ (c & 0xFF) * 0.114);
						++count;
					}
				}
				gray[gy][gx] = (count > 0) ? (sum / count) : 0;
			}
		}

		// PASS 2: Two-pass DCT
		final double[][] tmp  = new double[DCT_SIZE][DCT_SIZE];
		final double[][] dct  = new double[DCT_SIZE][DCT_SIZE];

		// Horizontal pass
		for (int y=0; y<DCT_SIZE; ++y)
			for (int u=0; u<DCT_SIZE; ++u) {
				// tmp[y][u] is frequency u of row y, so the vertical pass below reads one column
				// of tmp per u.
				final double[] vec = gray[y];
				final double[] row = DCT_MATRIX[u];
				double sum = 0;
				for (int x=0; x<DCT_SIZE; ++x)
					sum += vec[x] * row[x];
				tmp[y][u] = sum;
			}

		// Vertical pass
		for (int u=0; u<DCT_SIZE; ++u)
			for (int v=0; v<DCT_SIZE; ++v) {
				final double[] row = DCT_MATRIX[v];
				double sum = 0;
				for (int y=0; y<DCT_SIZE; ++y)
					sum += tmp[y][u] * row[y];
				// dct[v][u] holds vertical frequency v and horizontal frequency u, so rows 0 to 15
				// give the low-frequency block.
				dct[v][u] = sum;
			}

		// PASS 3: Extract hash
		// Keep the low-frequency 16×16 block of dct[][], including the DC term (0,0).
		final double[] vals = new double[LOW_FREQ_SIZE * LOW_FREQ_SIZE];
		for (int v = 0; v < LOW_FREQ_SIZE; ++v)
			System.arraycopy(dct[v], 0, vals, v * LOW_FREQ_SIZE, LOW_FREQ_SIZE);

		// Sort a copy so that vals stays in row-major order, because each bit position depends on
		// that order.
		final double[] sorted = vals.clone();
		Arrays.sort(sorted);
		final int n     = sorted.length;
		// With n = 256, the median is the mean of the 128th and 129th values, so about half the
		// bits are 1. Values equal to it give 0.
		final double median = (n % 2 == 0)
				? 0.5 * (sorted[n / 2 - 1] + sorted[n / 2])
				: sorted[n / 2];

		final byte[] out = new byte[HASH_LENGTH_BYTES];
		for (int i=0; i<vals.length; ++i) {
			if (vals[i] > median) {
				// Bit i goes to byte i / 8, most significant bit first, e.g. i = 10 sets 0x20 in
				// byte 1.
				final int idx     = i >>> 3;
				final int bit     = 7 - (i & 7);
				out[idx] |= (byte) (1 << bit);
			}
		}
		return out;
	}

	// Decode a photo from disk and return the 32-byte perceptual hash of the whole image.
	// Throws IOException if the file cannot be decoded
	public static byte[] hashFile(@NonNull File file)
	throws IOException
	{
		final Bitmap src = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (src == null)
			throw new IOException("Could not decode " + file);
		try {
			return computeHash(src);
		} finally {
			// Frees the decoded pixels even when computeHash throws.
			src.recycle();
		}
	}

	// Decode a photo from disk and return the 32-byte perceptual hash of its centre square
	// of at most 500 pixels.
	// Throws IOException if the file cannot be decoded
	public static byte[] hashFileFixedSize(@NonNull File file)
	throws IOException
	{
		final Bitmap src = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (src == null)
			throw new IOException("Could not decode " + file);
		try {
			final Bitmap bitmap = cropCenter(src, 500);
			try {
				return computeHash(bitmap);
			} finally {
				// The crop can be the same object as src, and recycling it here would free src
				// before the outer finally.
				if (bitmap != src)
					bitmap.recycle();
			}
		} finally {
			src.recycle();
		}
	}

	/**
	 * Hash of the centre square whose side is 30% of the shorter dimension
	 * of the bitmap.
	 */
	public static byte[] hashBitmapScaled(@NonNull Bitmap src) {
		// 30% of the shorter side, e.g. 1000×800 gives 240. It is at least 1 for tiny bitmaps.
		final int size = Math.max(1, (int) (Math.min(src.getWidth(), src.getHeight()) * 0.3));
		final Bitmap bitmap = cropCenter(src, size);
		try {
			return computeHash(bitmap);
		} finally {
			if (bitmap != src)
				bitmap.recycle();
		}
	}

	/**
	 * See {@link #hashBitmapScaled(Bitmap)}.
	 * Throws IOException if the file cannot be decoded.
	 */
	public static byte[] hashFileScaled(@NonNull File file)
	throws IOException
	{
		final Bitmap src = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (src == null)
			throw new IOException("Could not decode " + file);
		try {
			// hashBitmapScaled recycles only its crop, so src is released here.
			return hashBitmapScaled(src);
		} finally {
			src.recycle();
		}
	}
}
