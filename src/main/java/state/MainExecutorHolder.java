/*
 * A static holder: demoState stays null until something assigns it, and findChildViewById only
 * forwards to ViewBindings.
 */
package state;

import android.view.View;

import androidx.viewbinding.ViewBindings;

import license.DemoStateListener;

/** Holds the process-wide demo licence state and the view lookup that the bindings use. */
public final class MainExecutorHolder {
    public static DemoStateListener demoState;

    public static <T extends View> T findChildViewById(View root, int id) {
        return ViewBindings.findChildViewById(root, id);
    }
}
