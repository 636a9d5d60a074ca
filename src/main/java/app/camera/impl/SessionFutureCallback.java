/*
 * An abstract completion hook; each subclass decides what onDone does.
 */
package app.camera.impl;

/** A completion callback of the copied camera code; DeferredTask's default kind calls it. */
public abstract class SessionFutureCallback {
    public abstract void onDone();
}
