/*
 * Abstract close step that keeps a raw Completer next to a ListenableFuture. Subclasses supply
 * close.
 */
package app.surface;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

/** A closing step of the copied camera code (DeferredTask 18 and 20). */
public abstract class CloseTracker {
    public CallbackToFutureAdapter.Completer completer;
    public ListenableFuture future;

    public abstract void close();
}
