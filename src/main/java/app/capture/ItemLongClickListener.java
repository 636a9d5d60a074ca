/*
 * Holds a request id and that request's state flags.
 */
package app.capture;

/** The copied camera code's processing request (camera-core's ProcessingRequest, package-private). */
public final class ItemLongClickListener {
    public CaptureState state;
    public int id;
}
