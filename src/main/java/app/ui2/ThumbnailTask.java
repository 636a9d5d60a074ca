/*
 * Does work for one path and hands the result to the UI thread. Mode 0 checks the file's own
 * signature and posts a VerifyResultTask. Mode 1 loads a bitmap scaled with a limit of 1280 and
 * posts it in a PreviewTask with selector 23. Any other mode decodes the image, reads a code from
 * it, and posts text holding a video id in a PreviewTask with selector 24.
 */
package app.ui2;

import preview.PreviewTask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixrovio.atag.ATag;

import info.evromex.atag.MainActivity;

import java.io.File;

import results.VerifyResultTask;

import app.media.QrDecoder;
import app.media.ShareUrlParser;
import camera.FutureUtils;

/**
 * Per-path background work: a signature check (mode 0), a scaled image decode (mode 1) or a
 * code scan of an image file (other modes). The result is posted back to the UI thread.
 */
public final class ThumbnailTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String path;

    public ThumbnailTask(MainActivity activity, String path, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.path = path;
    }

    @Override
    public final void run() {
        final String path = this.path;
        final MainActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                final boolean myValid = ((ATag) activity.atagHolder.delegate).verifyMySignature(path);
                activity.runOnUiThread(new VerifyResultTask(activity, path, myValid));
                break;
            }

            case 1: {
                final Bitmap bitmap = FutureUtils.loadScaledBitmap(path, 1280);
                activity.runOnUiThread(new PreviewTask(activity, path, bitmap, 23));
                break;
            }

            default: {
                final File file = new File(path);
                Bitmap bitmap = null;
                String qrText = null;
                try {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    int sampleSize = 1;
                    // This first decode reads only the dimensions, so no pixels are allocated.
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                    int max = Math.max(bounds.outWidth, bounds.outHeight);
                    // A file that cannot be decoded leaves the dimensions at or below 0, so no
                    // bitmap is made and null is posted.
                    if (max > 0) {
                        // Halve the resolution until the longest side is at most 2400 pixels
                        while (max / sampleSize > 2400) {
                            sampleSize *= 2;
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = sampleSize;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        if (bitmap != null) {
                            String text = QrDecoder.decodeBitmap(bitmap);
                            // Text is kept only when ShareUrlParser finds a video id in it, and
                            // other codes post null.
                            if (text != null && ShareUrlParser.extractVideoId(text) != null) {
                                qrText = text;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Unreadable image: no result
                } finally {
                    // The bitmap is only needed for the scan, so it is recycled in every outcome,
                    // including an exception.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
                activity.runOnUiThread(new PreviewTask(activity, path, qrText, 24));
                break;
            }
        }
    }
}
