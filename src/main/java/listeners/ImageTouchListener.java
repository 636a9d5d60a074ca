/*
 * Turns raw touches on the full-screen image into pan updates of the activity's shared transform
 * state, after handing each event to its scale and gesture detectors.
 */
package listeners;

import android.view.MotionEvent;
import android.view.View;

import info.evromex.atag.FullScreenImageActivity;

/**
 * Kind 1: touches on the full-screen image. Every event feeds the pinch and gesture detectors; a
 * one-finger drag pans the image while it is zoomed in.
 */
public final class ImageTouchListener implements View.OnTouchListener {
    public final int kind;
    public final FullScreenImageActivity activity;

    public ImageTouchListener(int kind, FullScreenImageActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        FullScreenImageActivity a = activity;
        // The detectors see each event first, so isInProgress below already reflects a pinch that
        // this event starts or continues.
        a.scaleDetector.onTouchEvent(event);
        a.gestureDetector.onTouchEvent(event);
        // Raw screen coordinates, since the view itself moves while it is panned.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stores the grab point relative to the current offset. With translateX 50 and a
                // touch at rawX 300, startX is 250, and a move to 320 gives translateX 70.
                a.startX = event.getRawX() - a.translateX;
                a.startY = event.getRawY() - a.translateY;
                break;
            case MotionEvent.ACTION_MOVE:
                if (a.scale > 1f && event.getPointerCount() == 1 && !a.scaleDetector.isInProgress()) {
                    a.translateX = event.getRawX() - a.startX;
                    a.translateY = event.getRawY() - a.startY;
                    a.applyTransform();
                }
                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this listener.
        return true;
    }
}
