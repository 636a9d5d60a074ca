/*
 * Identity pass-through: from returns the very future it receives and adds nothing.
 */
package futures;

import com.google.common.util.concurrent.ListenableFuture;

/** Wraps a future so listeners can be added (the future itself does it). */
public final class FutureCombiner {
    public static ListenableFuture from(ListenableFuture future) {
        return future;
    }
}
