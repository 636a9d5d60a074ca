package app.ui2;

import info.evromex.atag.MainActivity;

/**
 * Performs a view update for the activity carried by a {@link TaskArgs}; the {@code mode}
 * selector picks which action runs.
 */
public final class ViewUpdateTask implements Runnable {
    public final int mode;
    public final TaskArgs holder;

    public ViewUpdateTask(TaskArgs holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public final void run() {
        // These touch views, so they must run on the UI thread. Mode 1 is the only one that does
        // not return to the home screen.
        switch (this.mode) {
            case 0:
                MainActivity.showHomeScreen(this.holder.activity);
                break;

            case 1:
                this.holder.activity.binding.statusText.setText(2131755178);
                break;

            default:
                MainActivity.showHomeScreen(this.holder.activity);
                break;
        }
    }
}
