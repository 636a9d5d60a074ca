/*
 * Two mutable fields: the owning session and a stopped flag.
 */
package encoder;

/** The codec callback of ActionRunnable kinds 2, 7 and 8: its session, and whether it has stopped. */
public final class Encoder {
    public CaptureSession session;
    public boolean released;
}
