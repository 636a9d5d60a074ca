/*
 * Sends the work of a finished sensor reading on to the activity's background executor. It first
 * checks that the activity still exists, then switches on the request mode held by listener. Its
 * own kind field does not affect which branch runs.
 */
package app.capture;

import app.media.TagParams;
import app.ui2.ImportTask;
import app.ui2.TaskArgs;

import info.evromex.atag.MainActivity;

import tasks.ActionRunnable;

/**
 * Hands a finished sensor reading on, on the UI thread, by the mode of the request: mode 0 (first
 * run) initialises the tag engine, any other mode tags the current file. Both run on the
 * activity's background executor.
 */
public final class DeferredCall implements Runnable {
    public final TaskArgs listener;
    public final int kind;
    public final TagParams params;

    public DeferredCall(TaskArgs listener, int kind, TagParams params) {
        this.listener = listener;
        this.kind = kind;
        this.params = params;
    }

    @Override
    public final void run() {
        // The activity comes from the TaskArgs, so the task acts on the screen that made the
        // request.
        MainActivity activity = listener.activity;
        // A screen that went (closed or turned) while the reading ran drops it.
        if (activity.isDestroyed()) return;
        // Only the mode decides the branch: 0 goes to the engine start, and every other value goes
        // to tagging.
        switch (listener.mode) {
            case 0:
                // ActionRunnable's codes above 28 initialise the engine.
                activity.backgroundExecutor.execute(new ActionRunnable(listener, 29, params));
                break;
            default:
                // A file closed with Back while its reading ran is not tagged.
                if (activity.currentFile == null) break;
                // ImportTask gets kind 0 and the same params; this thread does nothing beyond the
                // checks and the hand-off.
                activity.backgroundExecutor.execute(new ImportTask(listener, 0, params));
                break;
        }
    }
}
