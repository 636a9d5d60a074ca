/*
 * A Runnable that completes the given completer when run, on whatever executor runs it.
 */
package app.capture;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * The copied camera code's completion step run on another executor (CameraCallbacks 1: a
 * LiveDataObservable fetch, kind 8; CameraCallbacks 8: an audio source release, kind 29). The
 * served library keeps the state these steps read private, so the step completes with null.
 */
public final class CompleterTask implements Runnable {
    public final Object owner;
    public final int kind;
    public final CallbackToFutureAdapter.Completer completer;

    public CompleterTask(Object owner, int kind, CallbackToFutureAdapter.Completer completer) {
        this.owner = owner;
        this.kind = kind;
        this.completer = completer;
    }

    @Override
    public void run() {
        // Every kind completes the same way: the future succeeds with a null value, whatever owner
        // holds.
        completer.set(null);
    }
}
