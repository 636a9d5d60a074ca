/*
 * Saves the switch's new state under the auto-save key in the app's private preferences. Whatever
 * kind holds, every change takes this same path.
 */
package widgets;

import android.content.Context;
import android.widget.CompoundButton;

import camera.FutureUtils;

import info.evromex.atag.MainActivity;

/** Switch listener selected by kind; kind 2 saves MainActivity's auto-save switch. */
public final class SwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final MainActivity activity;

    public SwitchListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so the listener returns without waiting for the disk.
        activity.getSharedPreferences(FutureUtils.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(FutureUtils.KEY_AUTO_SAVE, checked).apply();
    }
}
