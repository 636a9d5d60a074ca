/*
 * Loads a small bitmap for one file item and hands it back through the main handler. A video is
 * thumbnailed from a sync frame near time 0, scaled so both edges fit 160 pixels. An image is
 * decoded twice: first for its bounds only, then with a power-of-two sample size. On success it
 * stores the bitmap on the item and posts a BackgroundTask carrying the owner, key, view holder
 * and bitmap; on any failure nothing is stored or posted.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import app.ui.BackgroundTask;

import java.io.File;

/**
 * Background task that loads a thumbnail for a media file.
 *
 * - Images : BitmapFactory with inSampleSize
 * - Videos : MediaMetadataRetriever.getFrameAtTime(0), scaled down to the thumbnail size
 *
 * On completion, posts back to the main handler to notify the ViewHolder.
 */
public final class ThumbnailTask2 implements Runnable {

    // largest thumbnail edge in pixels
    private static final int MAX_SIZE = 160;

    public final FileAdapter owner;
    public final boolean     isVideo;
    public final FileItem    item;
    public final String      key;
    public final FileViewHolder callback;

    public ThumbnailTask2(FileAdapter owner, boolean isVideo, FileItem item, String key, FileViewHolder callback) {
        this.owner    = owner;
        this.isVideo  = isVideo;
        this.item    = item;
        this.key      = key;
        this.callback = callback;
    }

    @Override
    public final void run() {
        FileAdapter owner = this.owner;
        Bitmap bmp = null;

        if (isVideo) {
            File file = item.file;
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(file.getAbsolutePath());
                Bitmap frame = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame != null) {
                    int width = frame.getWidth();
                    int height = frame.getHeight();
                    // A frame already within 160x160 is used as is.
                    if (width <= MAX_SIZE && height <= MAX_SIZE) {
                        bmp = frame;
                    } else {
                        // The smaller ratio keeps the aspect ratio; for a 1920x1080 frame, scale =
                        // min(160/1920, 160/1080) ≈ 0.083, giving 160x90.
                        float scale = Math.min((float) MAX_SIZE / width, (float) MAX_SIZE / height);
                        // The minimum of 1 keeps very thin frames from scaling to zero width or
                        // height.
                        Bitmap scaled = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(width * scale)),
                                Math.max(1, Math.round(height * scale)), true);
                        // createScaledBitmap can return the original bitmap, so the frame is
                        // recycled only when a new bitmap was made.
                        if (scaled != frame) {
                            frame.recycle();
                        }
                        bmp = scaled;
                    }
                }
            } catch (Exception e) {
                // the file gets no thumbnail
            } finally {
                // The retriever is released even after a failure, and any error from the release
                // itself is ignored.
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }
        } else {
            File file = item.file;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions, without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                int outWidth = options.outWidth;
                int outHeight = options.outHeight;
                // Non-positive bounds mean the file could not be decoded as an image, so no
                // thumbnail is made.
                if (outWidth > 0 && outHeight > 0) {
                    int sampleSize = 1;
                    // Doubles while both edges exceed 160; for 4000x3000, 16 still gives 250x187,
                    // so it stops at 32, giving about 125x93.
                    while (outWidth / sampleSize > MAX_SIZE && outHeight / sampleSize > MAX_SIZE) {
                        sampleSize *= 2;
                    }
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sampleSize;
                    bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                }
            } catch (Exception e) {
                // the file gets no thumbnail
            }
        }

        // A null bitmap means no thumbnail, so the view holder is not notified.
        if (bmp != null) {
            // The bitmap is stored on the item before posting, so the posted task and any later
            // reader of the item see the same bitmap.
            item.thumbnail = bmp;
            FileAdapter.MAIN_HANDLER.post(new BackgroundTask(owner, key, callback, bmp, 4));
        }
    }
}
