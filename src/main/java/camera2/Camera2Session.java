/*
 * Abstract camera-session handle holding two listener registries; subclasses supply the session's
 * update id and a wait that completes a completer once the session reaches a given id.
 */
package camera2;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import pipeline.ListenerRegistry;

/**
 * The camera control of ActionRunnable kinds 16, 17 and 23 (CameraX keeps these members
 * package-private). currentNanos() applies the session config and returns its update id.
 */
public abstract class Camera2Session {
    public ListenerRegistry registry;
    public ListenerRegistry pendingHolder;

    public abstract long currentNanos();

    public abstract void waitForSessionUpdateId(long id, CallbackToFutureAdapter.Completer completer);
}
