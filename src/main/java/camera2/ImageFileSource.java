/*
 * Single-callback interface; the future behind the completer stays pending until the
 * implementation completes it.
 */
package camera2;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/** Runs the step of ActionRunnable kind 24 and completes the completer. */
public interface ImageFileSource {
    void load(CallbackToFutureAdapter.Completer completer);
}
