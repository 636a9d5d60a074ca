/*
 * A capture result reduced to the single key that results are matched on.
 */
package app.camera.impl;

/** A capture result of the copied capture callbacks; getKey() is the value results are matched by. */
public interface CaptureResultHolder {
    Object getKey();
}
