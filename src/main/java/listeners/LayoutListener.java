/*
 * Reacts to layout passes of a fragment's list view by posting that fragment's row re-sizing task,
 * but only when the view's height changed.
 */
package listeners;

import android.view.View;

import app.ui2.FileLoadTask;
import app.ui2.MainFragment;
import app.ui2.ToolsFragment;
import app.ui2.UntaggedFileLoadTask;

/**
 * Re-sizes a tab's list rows when its list changes height: kind 2 for MainFragment, any other
 * kind for ToolsFragment.
 */
public final class LayoutListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object fragment;

    public LayoutListener(int kind, Object fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Width changes and moves at an unchanged height are ignored. A list going from 800 to
        // 1200 pixels high posts a task; one shifted down by 50 pixels does not.
        if (bottom - top == oldBottom - oldTop) return;
        switch (kind) {
            case 2:
                // Posting defers the task until the current layout pass has finished.
                v.post(new FileLoadTask((MainFragment) fragment, 1));
                break;
            default:
                v.post(new UntaggedFileLoadTask((ToolsFragment) fragment, 1));
                break;
        }
    }
}
