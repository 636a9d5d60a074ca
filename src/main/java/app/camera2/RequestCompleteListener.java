/*
 * Holds the completer of the future that this listener completes.
 */
package app.camera2;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/** The copied request monitor's listener (camera-camera2's RequestMonitor.RequestCompleteListener). */
public final class RequestCompleteListener {
    public CallbackToFutureAdapter.Completer completer;
}
