package app.ui2;

import info.evromex.atag.MainActivity;

/**
 * Task payload holder: the activity and a selector.
 */
public final class TaskArgs {
    /**
     * Mode tells callers apart. BackgroundTask passes 0 when registering the sensor.
     */
    public final int mode;
    public final MainActivity activity;

    public TaskArgs(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
