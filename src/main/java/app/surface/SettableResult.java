/*
 * Mutable holder for one raw CallbackToFutureAdapter completer, null until stored.
 */
package app.surface;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/** The copied camera code's settable future (CameraCallbacks 3 stores its completer). */
public final class SettableResult {
    public CallbackToFutureAdapter.Completer completer;
}
