package gestures;

import android.view.GestureDetector;
import android.view.MotionEvent;

import info.evromex.atag.FullScreenImageActivity;

/** Kind 2: a double tap on the full-screen image zooms to 2x, or back to 1x and centred. */
public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    public final int kind;
    public final FullScreenImageActivity activity;

    public GestureListener(int kind, FullScreenImageActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        FullScreenImageActivity a = activity;
        if (a.scale > 1f) {
            a.scale = 1f;
            a.translateX = 0f;
            a.translateY = 0f;
        } else {
            a.scale = 2f;
        }
        a.applyTransform();
        return true;
    }
}
