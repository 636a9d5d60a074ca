/*
 * An abstract audio source whose state lives in public fields that its users read and write, with
 * start and release left to subclasses. state holds an enum ordinal rather than the enum itself.
 */
package app.audio;

/**
 * The copied video code's audio source (camera-video's AudioSource, whose state the served
 * library keeps package-private), with the members DeferredTask 21 and 23 use.
 */
public abstract class AudioCapture {
    public boolean releasePending;
    /** The ordinal of the source's state. */
    public int state;
    /** The source's executor (CameraCallbacks 8 runs the release on it). */
    public java.util.concurrent.Executor executor;

    public abstract void release();

    public abstract void start();
}
