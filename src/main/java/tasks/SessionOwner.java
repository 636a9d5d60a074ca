/*
 * Holds the licence API. refresh reads its expiryCallback at call time, so whatever callback is
 * set at that moment is the one fired.
 */
package tasks;

import app.ui.ActivityResultHandler;

import license.DemoStateListener;

/** The expiry watch's end: DelayedTask 0, 1 and 3 call refresh once the licence is over. */
public final class SessionOwner {

    public final int kind;
    public final DemoStateListener api;

    public SessionOwner(int kind, DemoStateListener api) {
        this.kind = kind;
        this.api = api;
    }

    /** The watching MainActivity (expiryCallback, ActivityResultHandler 0) is recreated and decides again. */
    public final void refresh() {
        // Read once into a local so the null check and the call use the same reference; with no
        // callback set, refresh does nothing.
        ActivityResultHandler callback = api.expiryCallback;
        if (callback != null) {
            callback.onActivityResult(null);
        }
    }
}
