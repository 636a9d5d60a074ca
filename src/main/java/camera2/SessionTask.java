/*
 * Resolver that turns a session wait into a ListenableFuture: CallbackToFutureAdapter calls
 * attachCompleter, which forwards the completer and this task's id to the session.
 */
package camera2;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/** Waits until the session reports the given update id (ActionRunnable kind 17). */
public final class SessionTask implements CallbackToFutureAdapter.Resolver {
    public final Camera2Session session;
    public final long id;

    public SessionTask(Camera2Session session, long id) {
        this.session = session;
        this.id = id;
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        session.waitForSessionUpdateId(id, completer);
        // The returned string is only a debug tag for the future; id 42 gives
        // waitForSessionUpdateId:42.
        return "waitForSessionUpdateId:" + id;
    }
}
