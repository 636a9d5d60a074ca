/*
 * Runnable for a deferred view action. Action 0 hides the view, and any other value asks the input
 * method to show the soft keyboard for it with SHOW_IMPLICIT.
 */
package app.ui2;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

public final class ViewActionTask implements Runnable {

    public final int action;
    public final View view;

    public ViewActionTask (View view, int action) {
        this.action = action;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                view.setVisibility(View.GONE);
                return;
            default:
                ContextCompat.getSystemService(view.getContext(),
                        InputMethodManager.class).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
