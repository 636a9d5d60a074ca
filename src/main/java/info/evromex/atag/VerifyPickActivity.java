package info.evromex.atag;

import actions.SnackbarAction;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui2.UriAdapter;
import app.ui2.VerifyPickTask;

/**
 * Shows a grid of picked images, decoding downscaled thumbnails off the main thread.
 */
public class VerifyPickActivity extends AppCompatActivity {
    public RecyclerView recyclerView;
    public TextView countText;
    public UriAdapter adapter;

    /**
     * Up to three decodes run in parallel. The initial task below also runs in this pool.
     */
    public final ExecutorService decodeExecutor = Executors.newFixedThreadPool(3);
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_verify_pick);

        this.recyclerView = this.findViewById(R.id.verify_pick_recycler_view);
        this.countText    = this.findViewById(R.id.verify_pick_count_text);
        ImageButton close = this.findViewById(R.id.verify_pick_clear_button);

        close.setOnClickListener(new SnackbarAction(7, this));

        this.recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        this.adapter = new UriAdapter(this);
        this.recyclerView.setAdapter(this.adapter);

        this.decodeExecutor.execute(new VerifyPickTask(this, 0));
    }

    /**
     * Shutdown the decode executors on destroy.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts running work and drops queued tasks, so no decode keeps going
        // after the activity is gone.
        this.decodeExecutor.shutdownNow();
        this.ioExecutor.shutdownNow();
    }

    /**
     * Decode + downscale into a small thumbnail. Bounds come from the file itself (inJustDecodeBounds),
     * and the sample size is doubled until the larger side fits the requested size.
     *
     * @param uri  The image uri
     * @param size The maximum size of the larger side
     *
     * @return The small bitmap, or null on failure
     */
    public final Bitmap decodeScaledBitmap(Uri uri, int size) {
        // Any failure to open or decode, including a null stream, ends in a null result.
        try (InputStream boundsStream = this.getContentResolver().openInputStream(uri)) {
            if (boundsStream == null) {
                return null;
            }

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This pass reads only the dimensions. If they cannot be read, both are -1, the loop
            // never runs, and sample stays 1.
            BitmapFactory.decodeStream(boundsStream, null, bounds);

            int maxDim   = Math.max(bounds.outWidth, bounds.outHeight);
            int sample   = 1;
            // Doubling keeps the sample size a power of two, as the decoder expects. For example,
            // 4000x3000 with size 256 goes 4000, 2000, 1000, 500, 250 and ends with sample 16. A
            // positive size is expected.
            while (maxDim / sample > size) {
                sample *= 2;
            }

            // The bounds pass consumed the first stream, so the image is reopened for the real
            // decode.
            try (InputStream out = this.getContentResolver().openInputStream(uri)) {
                BitmapFactory.Options decode = new BitmapFactory.Options();
                decode.inSampleSize = sample;
                decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
                return BitmapFactory.decodeStream(out, null, decode);
            }
        } catch (Exception exception) {
            return null;
        }
    }
}
