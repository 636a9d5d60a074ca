/*
 * A one-method sink that passes each value it is given onward.
 */
package app.camera2;

/** Passes each observed value on (CameraCallbacks 14). */
public interface ValueRelay {
    void post(Object value);
}
