/*
 * Builds a share-link QR image and stamps it onto a picture on disk. createQrBitmap encodes the
 * url with ZXing into a 512-pixel square and copies the modules row by row into a bitmap that has
 * a 64-pixel caption band below. It then paints an optional logo patch and caption. stampQr
 * decodes the target image as a mutable bitmap, scales a QR bitmap into its bottom-right corner
 * and re-encodes the result to the output file. Failures come back as null or as a StampResult
 * with success false, never as exceptions.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Locale;

/** Draws the share-link QR code and stamps it into an image file. */
public final class MainExecutorHolder {
    /**
     * Side of the square code area in pixels. The bitmap is this wide and QR_SIZE +
     * CAPTION_HEIGHT, so 576, tall.
     */
    public static final int QR_SIZE = 512;
    public static final int CAPTION_HEIGHT = 64;

    /**
     * Immutable outcome of stampQr. success is false when decoding, drawing or writing fails, and
     * also when compress itself reports failure.
     */
    public static final class StampResult {
        public final boolean success;

        public StampResult(boolean success) {
            this.success = success;
        }
    }

    /**
     * The QR code of url (error correction H, so the logo in its centre does not stop it from
     * reading), with the logo centred on it and the caption written under it; null if encoding
     * fails.
     */
    public static Bitmap createQrBitmap(String url, Bitmap logo, String caption) {
        BitMatrix matrix;
        try {
            EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // Quiet zone of two modules around the code. ZXing fits the modules plus this margin
            // into the requested 512 pixels.
            hints.put(EncodeHintType.MARGIN, 2);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // Encoding errors, such as content too long for level H, land in the catch below and
            // give null.
            matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
        } catch (Exception e) {
            return null;
        }
        // ARGB_8888 bitmaps start fully transparent, so every pixel of the code area is set below
        // and the caption band is painted white separately.
        Bitmap bitmap = Bitmap.createBitmap(QR_SIZE, QR_SIZE + CAPTION_HEIGHT, Bitmap.Config.ARGB_8888);
        // One reusable 512-int buffer: each row is filled and pushed with setPixels, so no full
        // 512 by 512 array is allocated.
        int[] row = new int[QR_SIZE];
        for (int y = 0; y < QR_SIZE; y++) {
            for (int x = 0; x < QR_SIZE; x++) {
                row[x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
            bitmap.setPixels(row, 0, QR_SIZE, 0, y, QR_SIZE, 1);
        }
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // Fills rows 512 to 575, the caption band, which would otherwise stay transparent.
        canvas.drawRect(0, QR_SIZE, QR_SIZE, QR_SIZE + CAPTION_HEIGHT, paint);
        if (logo != null) {
            // A white square a little larger than the logo, about a fifth of the code's side.
            int side = QR_SIZE / 5;
            // With QR_SIZE 512, side is 102 and left is 205. The logo covers 205 to 307 on both
            // axes, and the white patch, 6 pixels wider each way, covers 199 to 313.
            int left = (QR_SIZE - side) / 2;
            canvas.drawRect(left - 6, left - 6, left + side + 6, left + side + 6, paint);
            // A null source rectangle takes the whole logo, stretched to the 102-pixel square
            // whatever its own size or aspect ratio.
            canvas.drawBitmap(logo, null, new Rect(left, left, left + side, left + side), paint);
        }
        if (caption != null) {
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(28);
            // Center alignment makes x the horizontal middle. The baseline sits at 512 + 32 + 10 =
            // 554, ten pixels below the band's middle, so 28-pixel text appears roughly centred in
            // the band.
            canvas.drawText(caption, QR_SIZE / 2f, QR_SIZE + CAPTION_HEIGHT / 2f + 10, paint);
        }
        return bitmap;
    }

    /**
     * Draws qr into the bottom-right corner of the image in, about a third of its shorter side
     * (at least 200 px, or as much as fits in a smaller image), and writes the result to out in
     * the format its name gives (PNG, WebP or JPEG).
     */
    public static StampResult stampQr(File in, Bitmap qr, File out) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A Canvas can only draw into a mutable bitmap, so the decode must return one.
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap image = BitmapFactory.decodeFile(in.getAbsolutePath(), options);
        // A missing or undecodable input gives false before anything is written to out.
        if (image == null) {
            return new StampResult(false);
        }
        try {
            int shorter = Math.min(image.getWidth(), image.getHeight());
            // fit is the widest QR that stays within both the image's width and, at the QR's
            // aspect ratio, its height. Example with a 3000 by 2000 photo and a 512 by 576 QR:
            // shorter is 2000 and fit is min(3000, 2000 * 512 / 576 = 1777) = 1777.
            int fit = Math.min(image.getWidth(), image.getHeight() * qr.getWidth() / qr.getHeight());
            // Continuing the example: max(666, min(1777, 200)) = 666, so height is 666 * 576 / 512
            // = 749 and margin is (2000 - 666) / 20 = 66. For a 300 by 150 image, fit is 133 and
            // width is max(50, 133) = 133, so the 200-pixel floor never exceeds what fits.
            int width = Math.max(shorter / 3, Math.min(fit, 200));
            int height = width * qr.getHeight() / qr.getWidth();
            int margin = (shorter - width) / 20;
            int right = image.getWidth() - margin;
            int bottom = image.getHeight() - margin;
            Canvas canvas = new Canvas(image);
            // A null Paint draws the QR scaled into the rectangle. right - width and bottom -
            // height give its top-left corner.
            canvas.drawBitmap(qr, null, new Rect(right - width, bottom - height, right, bottom), null);

            // Locale.US keeps the lowercase conversion independent of the device locale, so ".PNG"
            // always matches. Any other extension, including ".jpg" or none, is written as JPEG.
            String name = out.getName().toLowerCase(Locale.US);
            Bitmap.CompressFormat format = name.endsWith(".png") ? Bitmap.CompressFormat.PNG
                    : name.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
            try (OutputStream os = new FileOutputStream(out)) {
                // Quality 95 matters for JPEG and WebP; PNG ignores it. The stream is closed
                // before the finally block recycles the image.
                return new StampResult(image.compress(format, 95, os));
            }
        } catch (Exception e) {
            return new StampResult(false);
        } finally {
            // The decoded image belongs to this method and is recycled on every path after
            // decoding. qr is left untouched, so the caller can reuse it.
            image.recycle();
        }
    }
}
