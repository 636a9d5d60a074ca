/*
 * An immutable pair of a kind and the completer for one still capture. Whoever handles the request
 * finishes its future through completer.
 */
package app.camera2;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/** One still capture submitted by CameraCallbacks 18, completed through its completer. */
public final class StillCaptureRequest {
    public final CallbackToFutureAdapter.Completer completer;
    public final int kind;

    public StillCaptureRequest(CallbackToFutureAdapter.Completer completer, int kind) {
        this.completer = completer;
        this.kind = kind;
    }
}
