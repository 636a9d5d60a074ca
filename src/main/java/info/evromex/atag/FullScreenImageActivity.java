/*
 * Shows one image full screen from the path in the "image_path" extra, and closes at once if the
 * image can't be loaded. Touches go to a listener that feeds the scale and gesture detectors.
 * Their listeners receive this activity and can change the public scale and translation fields
 * before applyTransform pushes them to the view.
 */
package info.evromex.atag;

import camera.FutureUtils;

import actions.SnackbarAction;
import listeners.ImageTouchListener;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import app.ui2.ScaleListener;

import gestures.GestureListener;

public class FullScreenImageActivity extends Activity {

    public static final int DEFAULT_FLAGS = 0;

    public ImageView imageView;
    public float scale = 1.0f;
    public float translateX;
    public float translateY;
    public float startX;
    public float startY;

    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;

    /** Applies the current scale and translation to the ImageView. */
    public final void applyTransform() {
        imageView.setScaleX(scale);
        imageView.setScaleY(scale);
        // Panning applies only when zoomed in; at scale 1 or below the image stays centered while
        // the stored offsets are kept.
        imageView.setTranslationX(scale > 1f ? translateX : 0f);
        imageView.setTranslationY(scale > 1f ? translateY : 0f);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);

        imageView = findViewById(R.id.full_screen_image);
        findViewById(R.id.btn_close).setOnClickListener(new SnackbarAction(4, this));

        final String path = getIntent().getStringExtra("image_path");
        Bitmap bitmap = null;
        if (path != null) {
            try {
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Decodes no larger than the longer screen side, for example 2400 on a 1080 by
                // 2400 screen, which limits memory.
                final int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
                bitmap = FutureUtils.loadScaledBitmap(path, maxSize);
            } catch (Exception e) {
                // ignore
            }
        }

        // A missing extra, a load error or a null result each end the activity before any touch
        // listener is set.
        if (bitmap == null) {
            finish();
            return;
        }

        imageView.setImageBitmap(bitmap);

        scaleDetector = new ScaleGestureDetector(this, new ScaleListener(this, 1));
        gestureDetector = new GestureDetector(this, new GestureListener(2, this));

        imageView.setOnTouchListener(new ImageTouchListener(1, this));
    }

}
