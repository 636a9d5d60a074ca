/*
 * Pairs a result check with one future, made once in the constructor and returned by every
 * getFuture call.
 */
package app.camera2;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import app.capture.CameraCallbacks;
import app.results.ResultCheck;
import camera2.PendingRequest;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Waits for a capture result that passes its check (camera-camera2's
 * Camera2CapturePipeline.ResultListener); CameraCallbacks 20 stores the completer of its future.
 */
public final class ResultWaiter implements PendingRequest {
    public final ResultCheck check;
    public CallbackToFutureAdapter.Completer completer;
    private final ListenableFuture future;

    public ResultWaiter(ResultCheck check) {
        this.check = check;
        // getFuture runs the attach callback at once, so completer is filled in before the
        // constructor returns. check is assigned first, so it is already set when that callback
        // runs.
        this.future = CallbackToFutureAdapter.getFuture(new CameraCallbacks(20, this));
    }

    public ListenableFuture getFuture() {
        return future;
    }
}
