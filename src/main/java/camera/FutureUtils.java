/*
 * Static helpers with no shared state. extractFrames samples still frames from a video with
 * MediaMetadataRetriever. isAutoSaveEnabled and canRegister read one boolean from the app's
 * private preferences. loadScaledBitmap decodes an image in two passes: first the bounds, to
 * choose a power-of-two sample size, then the pixels, which it finally scales to the exact limit.
 */
package camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import info.evromex.atag.MainActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * App helpers: the video frames that registration and lookup hash, the auto-save setting, and
 * scaled image decoding.
 */
public final class FutureUtils {
    /** Preferences file and key of the auto-save switch (written by widgets.SwitchListener 2). */
    public static final String PREFS = "atag_prefs";
    public static final String KEY_AUTO_SAVE = "auto_save";
    /** At most this many frames are taken from one video. */
    public static final int MAX_FRAMES = 10;

    /**
     * Samples one frame per second of the video (at least one, at most MAX_FRAMES, spread evenly
     * over longer videos), at times i * duration / count. Register and verify both call this, so
     * they hash the same frames. Frames that cannot be read are skipped.
     */
    public static ArrayList<Bitmap> extractFrames(File file) {
        ArrayList<Bitmap> frames = new ArrayList<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration counts as 0. A non-numeric one throws, ends in the catch, and
            // gives an empty list.
            long durationMs = d != null ? Long.parseLong(d) : 0L;
            // count is the duration in whole seconds, clamped to 1 through 10: 800 ms gives 1,
            // 4500 ms gives 4 and 25000 ms gives 10.
            int count = (int) Math.max(1L, Math.min(MAX_FRAMES, durationMs / 1000L));
            for (int i = 0; i < count; i++) {
                // getFrameAtTime takes microseconds, hence the factor 1000. For 4500 ms and count
                // 4 the times are 0, 1125000, 2250000 and 3375000 µs. The product is a long, so
                // long videos do not overflow.
                Bitmap frame = retriever.getFrameAtTime(i * durationMs * 1000L / count,
                        MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame != null) {
                    frames.add(frame);
                }
            }
        } catch (Exception e) {
            // unreadable video: the frames read so far
        } finally {
            // release sits in its own try, so a failure there cannot replace the list being
            // returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return frames;
    }

    public static boolean isAutoSaveEnabled(Context context) {
        // Defaults to true when the switch has never been written.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_SAVE, true);
    }

    /** Images are registered online only while the auto-save switch is on. */
    public static boolean canRegister(MainActivity activity) {
        return isAutoSaveEnabled(activity);
    }

    /** Decodes the image with its longer side at most maxSide pixels, or null. */
    public static Bitmap loadScaledBitmap(String path, int maxSide) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // A missing or undecodable file leaves outWidth and outHeight at -1, so max is not
        // positive and the method returns null.
        int max = Math.max(bounds.outWidth, bounds.outHeight);
        if (max <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while the halved image would still be at least maxSide. For 4000
        // by 3000 with maxSide 256, the halved sides 2000, 1000 and 500 pass and 250 fails, so
        // inSampleSize is 8 and about 500 by 375 is decoded.
        while (max / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // The decoder may round the sample size, so the actual longer side is checked again.
        if (longer <= maxSide) {
            return bitmap;
        }
        float scale = (float) maxSide / longer;
        // Continuing the example: scale 256 / 500 = 0.512 gives 256 by 192. Math.max keeps a very
        // thin side from rounding to 0.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // createScaledBitmap can return the same bitmap, and that one must not be recycled.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
