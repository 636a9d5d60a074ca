/*
 * Two independent flags, both false at first; nothing in this class stops both from being true.
 */
package app.capture;

/** Whether a processing request of the copied camera code has finished or failed. */
public final class CaptureState {
    public boolean finished;
    public boolean failed;
}
