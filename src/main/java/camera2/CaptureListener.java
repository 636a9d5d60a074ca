/*
 * Single-method test over a TotalCaptureResult; implementations decide from the result alone.
 */
package camera2;

import android.hardware.camera2.TotalCaptureResult;

/** A pending listener; true when the capture result is the one it waits for (ActionRunnable kind 18). */
public interface CaptureListener {
    boolean matches(TotalCaptureResult result);
}
