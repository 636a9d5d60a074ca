package encoder;

/** A listener registered on a CaptureSession (ActionRunnable kind 1). */
public interface SessionListener {
}
